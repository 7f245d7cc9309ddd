package org.belritia.caile.modules.conceptmap.controllers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.SwingUtilities;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.ConceptMap;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.conceptmap.models.Point;
import org.belritia.caile.modules.conceptmap.protocols.ConceptMapCommandProtocol;
import org.belritia.caile.modules.conceptmap.protocols.ConceptMapUpdateProtocol;
import org.belritia.caile.modules.conceptmap.views.ConceptMapActivityView;
import org.belritia.caile.modules.conceptmap.views.jhotdraw.ConceptMapView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

/**
 * Controller used to bind to the UI of the concept map activity. This component is responsible for
 * putting up necessary dialog boxes and navigating the user through a particular series of steps;
 * it eventually performs some action that translates into publishing a particular command on the
 * bus.
 */
public class ConceptMapActivityViewController extends AbstractActivityController
        implements ConceptMapActivityView.Delegate {
    /** The view controlled by this controller. */
    private final ConceptMapActivityView view;
    /** The current concept map. */
    private ConceptMap currentMap;
    /** The user's currently selected concepts. */
    private Set<UUID> selectedConceptIds;
    /** The user's currently selected links. */
    private Set<UUID> selectedLinkIds;
    /** The current location of a right click in open space. */
    private Point drawingPopupLocation;
    /** The center point of a new concept. */
    private Point newConceptCenter;
    /** The source Concept for a new link. */
    private Concept newLinkSource;
    /** The target Concept for a new link. */
    private Concept newLinkTarget;
    /** The link being edited, if any. */
    private Link editedLink;
    /** The concept being edited, if any. */
    private Concept editedConcept;
    /** The current scale factor. */
    private float scale = 1.0f;
    /** The smallest allowable scale factor. */
    private static final float MIN_SCALE = .1f;
    /** The largest allowable scale factor. */
    private static final float MAX_SCALE = 2.0f;

    /**
     * Construct a new {@link ConceptMapActivityViewController}.
     * @param bus The {@link EventBusService}.
     * @param view The {@link ConceptMapActivityView}.
     * @param activity The {@link Activity}.
     * @param userAgent The {@link Agent} annotated with {@link UserAgent}.
     */
    @Inject
    public ConceptMapActivityViewController(EventBusService bus, ConceptMapActivityView view, Activity activity,
            @UserAgent Agent userAgent) {
        super(bus, activity, userAgent);
        this.view = view;

        // Sets keep ids unique, so selecting the same element twice does not change the counts the
        // button rules depend on.
        selectedConceptIds = Sets.newHashSet();
        selectedLinkIds = Sets.newHashSet();
    }

    /** {@inheritDoc} */
    @Override
    public void conceptSelected(UUID conceptId) {
        // An id not found in the current map is not added, but the buttons are still re-evaluated
        // against the existing selection.
        Concept concept = currentMap.findConcept(conceptId);
        if (concept != null) {
            selectedConceptIds.add(concept.getId());
        }

        // Edit is enabled only for exactly one concept and no links. Delete is enabled for exactly
        // one element of either kind. For example, one concept plus one link disables both.
        if (selectedConceptIds.size() == 1 && selectedLinkIds.isEmpty()) {
            view.enableEdit();
        } else {
            view.disableEdit();
        }

        if (selectedConceptIds.size() + selectedLinkIds.size() == 1) {
            view.enableDelete();
        } else {
            view.disableDelete();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void linkSelected(UUID causalLinkId) {
        Link link = currentMap.findLink(causalLinkId);
        if (link != null) {
            selectedLinkIds.add(link.getId());
        }

        // This mirrors the concept rule: exactly one link and no concepts enables edit.
        if (selectedConceptIds.isEmpty() && selectedLinkIds.size() == 1) {
            view.enableEdit();
        } else {
            view.disableEdit();
        }

        if (selectedConceptIds.size() + selectedLinkIds.size() == 1) {
            view.enableDelete();
        } else {
            view.disableDelete();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void selectionCleared() {
        // Both sets are emptied together, so the counts used by the button rules start again from
        // zero.
        selectedConceptIds.clear();
        selectedLinkIds.clear();
        view.disableEdit();
        view.disableDelete();
    }

    /** {@inheritDoc} */
    @Override
    public void mapElementsMoved(Map<UUID, Point> movedEntities, Map<UUID, Point> movedCausalLinks) {
        // Movement is published as a command; positions are redrawn from the map carried by
        // MapObjectsMovedEvent.
        bus.publish(new ConceptMapCommandProtocol.MoveConceptMapElementsEvent(activity, userAgent, movedEntities,
                movedCausalLinks));
    }

    /** {@inheritDoc} */
    @Override
    public void conceptLocationSelected(Point center) {
        doShowCreateConceptDialog(center);
    }

    /** {@inheritDoc} */
    @Override
    public void linkSelected(final UUID sourceConceptId, final UUID targetConceptId) {
        newLinkSource = currentMap.findConcept(sourceConceptId);
        newLinkTarget = currentMap.findConcept(targetConceptId);

        // Source and target are stored even when they are the same concept, but no dialog is
        // offered for a link from a concept to itself.
        if (!sourceConceptId.equals(targetConceptId)) {
            view.showLinkCreateDialog(newLinkSource, newLinkTarget);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void conceptPopupTriggered(UUID conceptId) {
        Concept concept = currentMap.findConcept(conceptId);
        // A popup for an id missing from the current map fails with IllegalArgumentException.
        Preconditions.checkArgument(concept != null);

        List<ConceptMapView.PopupMenuItem> items = Lists.newArrayList();
        items.add(new ConceptMapView.PopupMenuItem("edit", "Edit this concept"));
        items.add(new ConceptMapView.PopupMenuItem("delete", "Delete this concept"));
        view.showConceptPopup(concept, items);
    }

    /** {@inheritDoc} */
    @Override
    public void linkPopupTriggered(UUID causalLinkId) {
        Link link = currentMap.findLink(causalLinkId);
        // A popup for an id missing from the current map fails with IllegalArgumentException.
        Preconditions.checkArgument(link != null);

        List<ConceptMapView.PopupMenuItem> items = Lists.newArrayList();
        items.add(new ConceptMapView.PopupMenuItem("edit", "Edit this link"));
        items.add(new ConceptMapView.PopupMenuItem("delete", "Delete this link"));
        view.showLinkPopup(link, items);
    }

    /** {@inheritDoc} */
    @Override
    public void drawingPopupTriggered(Point point) {
        // This location is kept for drawingPopupItemSelected, which runs after the user picks an
        // item.
        drawingPopupLocation = point;

        Preconditions.checkArgument(point != null);

        List<ConceptMapView.PopupMenuItem> items = Lists.newArrayList();
        items.add(new ConceptMapView.PopupMenuItem("add concept", "Add a new concept here"));
        view.showDrawingPopup(point, items);
    }

    /** {@inheritDoc} */
    @Override
    public void conceptPopupItemSelected(UUID conceptId, String action) {
        // The confirmation dialog is reached only for "delete", because the && short-circuits. The
        // concept is deleted only if it has no links or the user confirms.
        if (action.equals("delete") && deleteApproved(currentMap.findConcept(conceptId))) {
            bus.publish(new ConceptMapCommandProtocol.DeleteConceptEvent(activity, userAgent,
                    currentMap.findConcept(conceptId)));
        }

        // These action strings must match the ids given to the popup items in
        // conceptPopupTriggered.
        if (action.equals("edit")) {
            editedConcept = currentMap.findConcept(conceptId);
            // A fresh list is handed to the dialog, separate from the collection returned by the
            // map.
            List<Concept> mutableConceptList = Lists.newArrayList();
            mutableConceptList.addAll(currentMap.getConcepts());
            view.showConceptEditDialog(mutableConceptList, editedConcept);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void linkPopupItemSelected(UUID causalLinkId, String action) {
        Link link = currentMap.findLink(causalLinkId);
        if (action.equals("edit")) {
            editedLink = link;
            view.showLinkEditDialog(link);
        } else if (action.equals("delete")) {
            // Unlike concepts, links are deleted without confirmation.
            bus.publish(new ConceptMapCommandProtocol.DeleteLinkEvent(activity, userAgent, link));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void drawingPopupItemSelected(String action) {
        // The action string must match the item id added in drawingPopupTriggered. The location
        // stored there becomes the new concept's center.
        if (action.equals("add concept")) {
            doShowCreateConceptDialog(drawingPopupLocation);
        }
    }

    @Override
    public void saveMapAsImageRequested() {
        view.saveMapAsImage();
    }

    /** {@inheritDoc} */
    @Override
    protected void activityControllerStartUp() throws Exception {
        // invokeAndWait blocks until the components exist on the event dispatch thread, so
        // enterSelectMode below runs on a built view. It throws if called from the event dispatch
        // thread itself, and its checked exceptions propagate through this method.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                view.initComponents();
            }
        });

        view.enterSelectMode();
    }

    /** {@inheritDoc} */
    @Override
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
    }

    /** {@inheritDoc} */
    @Override
    protected boolean canExit() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
        // Nothing needs saving here, so readiness to exit is signalled at once; canExit always
        // returns true.
        bus.publish(new AppLifeCycleProtocol.ReadyToExitEvent(this));
    }

    /** {@inheritDoc} */
    @Override
    protected void activityControllerShutDown() throws Exception {
    }

    /** {@inheritDoc} */
    @Override
    public void selectModeRequested() {
        view.enterSelectMode();
    }

    /** {@inheritDoc} */
    @Override
    public void conceptAddModeRequested() {
        view.enterConceptAddMode();
    }

    /** {@inheritDoc} */
    @Override
    public void linkAddModeRequested() {
        view.enterLinkAddMode();
    }

    /** {@inheritDoc} */
    @Override
    public void zoomInRequested() {
        doZoomIn();
    }

    /** {@inheritDoc} */
    @Override
    public void zoomOutRequested() {
        doZoomOut();
    }

    /** {@inheritDoc} */
    @Override
    public void editSelectedRequested() {
        // Editing requires exactly one selected element, the same condition that enables the edit
        // control.
        if (selectedLinkIds.size() == 1 && selectedConceptIds.isEmpty()) {
            // edit that link
            editedLink = currentMap.findLink(selectedLinkIds.iterator().next());
            view.showLinkEditDialog(editedLink);
        } else if (selectedLinkIds.isEmpty() && selectedConceptIds.size() == 1) {
            // edit that concept
            editedConcept = currentMap.findConcept(selectedConceptIds.iterator().next());
            // A fresh list is handed to the dialog, separate from the collection returned by the
            // map.
            List<Concept> mutableConceptList = Lists.newArrayList();
            mutableConceptList.addAll(currentMap.getConcepts());
            view.showConceptEditDialog(mutableConceptList, editedConcept);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void deleteSelectedRequested() {
        // Deleting requires exactly one selected element. Only concepts go through deleteApproved.
        if (selectedConceptIds.size() == 1 && selectedLinkIds.size() == 0) {
            Concept selectedConcept = currentMap.findConcept(selectedConceptIds.iterator().next());
            if (deleteApproved(selectedConcept)) {
                bus.publish(new ConceptMapCommandProtocol.DeleteConceptEvent(activity, userAgent, selectedConcept));
            }
        } else if (selectedLinkIds.size() == 1 && selectedConceptIds.size() == 0) {
            Link selectedCausalLink = currentMap.findLink(selectedLinkIds.iterator().next());
            bus.publish(new ConceptMapCommandProtocol.DeleteLinkEvent(activity, userAgent, selectedCausalLink));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void conceptCreateDialogSubmitted(String name) {
        view.hideConceptCreateDialog();
        view.enterSelectMode();
        // newConceptCenter was set by doShowCreateConceptDialog, either from an add-mode click or
        // from the open-space popup.
        bus.publish(new ConceptMapCommandProtocol.AddConceptEvent(activity, userAgent, name, newConceptCenter));
    }

    /** {@inheritDoc} */
    @Override
    public void conceptEditDialogSubmitted(String name) {
        view.hideConceptEditDialog();
        // A command is published only when the name actually changed. editedConcept comes from the
        // popup or from editSelectedRequested.
        if (!editedConcept.getName().equals(name)) {
            bus.publish(new ConceptMapCommandProtocol.ChangeConceptNameEvent(activity, userAgent, editedConcept, name));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void linkCreateDialogSubmitted(String label) {
        view.hideLinkCreateDialog();
        view.enterSelectMode();
        // the new link is placed at the midpoint between its source and target
        Point newLinkCenter = Point.create(
                (newLinkSource.getCenter().getX() + newLinkTarget.getCenter().getX()) / 2.0,
                (newLinkSource.getCenter().getY() + newLinkTarget.getCenter().getY()) / 2.0);
        // Only a command is published here; the displayed map changes when the matching
        // LinkAddedEvent comes back.
        bus.publish(new ConceptMapCommandProtocol.AddLinkEvent(activity, userAgent, newLinkSource, newLinkTarget, label,
                newLinkCenter));
    }

    /** {@inheritDoc} */
    @Override
    public void linkEditDialogSubmitted(String label) {
        view.hideLinkEditDialog();
        // As with concepts, an unchanged label publishes nothing.
        if (!editedLink.getLabel().equals(label)) {
            bus.publish(new ConceptMapCommandProtocol.ChangeLinkLabelEvent(activity, userAgent, editedLink, label));
        }
    }

    /**
     * Handle a {@link ConceptMapUpdateProtocol.ConceptAddedEvent} by updating the client display.
     * @param event The event to handle.
     */
    @Subscribe
    public void handleConceptAddedEvent(ConceptMapUpdateProtocol.ConceptAddedEvent event) {
        // Events arrive for every activity on the shared bus. The reference comparison keeps only
        // those for this controller's own activity, so maps from other activities never replace
        // the one shown here.
        if (event.activity != activity) {
            return;
        }
        doUpdateMap(event.getResultingMap());
    }

    /**
     * Handle a {@link ConceptMapUpdateProtocol.ConceptNameChangedEvent} by updating the client display.
     * @param event The event to handle.
     */
    @Subscribe
    public void handleConceptNameChangedEvent(ConceptMapUpdateProtocol.ConceptNameChangedEvent event) {
        if (event.activity != activity) {
            return;
        }
        doUpdateMap(event.getResultingMap());
    }

    /**
     * Handle a {@link ConceptMapUpdateProtocol.ConceptDeletedEvent} by updating the client display.
     * @param event The event to handle.
     */
    @Subscribe
    public void handleConceptDeletedEvent(ConceptMapUpdateProtocol.ConceptDeletedEvent event) {
        if (event.activity != activity) {
            return;
        }
        doUpdateMap(event.getResultingMap());
    }

    /**
     * Handle a {@link ConceptMapUpdateProtocol.LinkAddedEvent} by updating the client display.
     * @param event The event to handle.
     */
    @Subscribe
    public void handleLinkAddedEvent(ConceptMapUpdateProtocol.LinkAddedEvent event) {
        if (event.activity != activity) {
            return;
        }
        doUpdateMap(event.getResultingMap());
    }

    /**
     * Handle a {@link ConceptMapUpdateProtocol.LinkDeletedEvent} by updating the client display.
     * @param event The event to handle.
     */
    @Subscribe
    public void handleLinkDeletedEvent(ConceptMapUpdateProtocol.LinkDeletedEvent event) {
        if (event.activity != activity) {
            return;
        }
        doUpdateMap(event.getResultingMap());
    }

    /**
     * Handle a {@link ConceptMapUpdateProtocol.LinkLabelChangedEvent} by updating the client display.
     * @param event The event to handle.
     */
    @Subscribe
    public void handleLinkLabelChangedEvent(ConceptMapUpdateProtocol.LinkLabelChangedEvent event) {
        if (event.activity != activity) {
            return;
        }
        doUpdateMap(event.getResultingMap());
    }

    /**
     * Handle a {@link ConceptMapUpdateProtocol.MapObjectsMovedEvent} by updating the client display.
     * @param event The event to handle.
     */
    @Subscribe
    public void handleMapObjectsMovedEvent(ConceptMapUpdateProtocol.MapObjectsMovedEvent event) {
        if (event.activity != activity) {
            return;
        }
        doUpdateMap(event.getResultingMap());
    }

    /**
     * Handle a {@link ConceptMapUpdateProtocol.ConceptMapLoadedEvent} by updating the client display.
     * @param event The event to handle.
     */
    @Subscribe
    public void handleConceptMapLoadedEvent(ConceptMapUpdateProtocol.ConceptMapLoadedEvent event) {
        if (event.activity != activity) {
            return;
        }
        doUpdateMap(event.getConceptMap());
    }

    /**
     * Zoom the view in by a single step.
     */
    private void doZoomIn() {
        // Each step is 0.1, clamped to [MIN_SCALE, MAX_SCALE]. Float addition is inexact, so after
        // several steps the scale may sit slightly off a tenth. If it lands just short of a bound,
        // one more step clamps it exactly.
        scale = Math.min(MAX_SCALE, scale + 0.1f);
        view.setScale(scale);
        updateZoomButtons();
    }

    /**
     * Zoom the view out by a single step.
     */
    private void doZoomOut() {
        scale = Math.max(MIN_SCALE, scale - 0.1f);
        view.setScale(scale);
        updateZoomButtons();
    }

    /**
     * Enable or disable the zoom buttons if necessary.
     */
    private void updateZoomButtons() {
        // The >= and <= comparisons match the clamped values, so a button is disabled exactly when
        // its bound has been reached.
        if (scale >= MAX_SCALE) {
            view.disableZoomIn();
        } else {
            view.enableZoomIn();
        }

        if (scale <= MIN_SCALE) {
            view.disableZoomOut();
        } else {
            view.enableZoomOut();
        }
    }

    /**
     * Return {@code true} if there are no connected links for the given concept, or if the user
     * responds affirmatively to a confirmation dialog if there are connected links.
     * @param concept The {@link Concept} to verify.
     * @return {@code true} if there are no connected links for the given concept, or if the user
     *         responds affirmatively to a confirmation dialog if there are connected links.
     */
    private boolean deleteApproved(Concept concept) {
        // Collecting into a set keeps a link found by both the source and the target lookup only
        // once, as far as Link's equals and hashCode allow. This matters because only the
        // emptiness of the set and its contents reach the dialog.
        Set<Link> links = Sets.newHashSet();
        links.addAll(currentMap.findLinksBySource(concept));
        links.addAll(currentMap.findLinksByTarget(concept));

        // A concept with no connected links is deleted without asking.
        if (links.size() == 0) {
            return true;
        }

        return view.requestDeleteConfirmation(concept, links);
    }

    /**
     * Show a dialog allowing the user to enter the name of a new concept to appear at the given
     * location.
     * @param center The center {@link Point} of the new {@link Concept}.
     */
    private void doShowCreateConceptDialog(Point center) {
        newConceptCenter = center;
        view.showConceptCreateDialog(currentMap.getConcepts());
    }

    /**
     * Update the map being displayed.
     * @param causalMap The new map to display.
     */
    private void doUpdateMap(ConceptMap causalMap) {
        // The map is replaced as a whole on every update event. All lookups in the delegate
        // callbacks go through currentMap, so they rely on at least one update having arrived
        // first; before that it is null.
        currentMap = causalMap;
        view.setConceptMap(currentMap);
    }
}
