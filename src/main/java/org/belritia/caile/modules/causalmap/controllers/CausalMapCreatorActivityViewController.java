/*
 * Connects a causal-map editing view to the event bus: user gestures reported through the view's
 * delegate callbacks become command events, and update events for this activity replace the held
 * map and are pushed back into the view. Every gesture handler first acquires a per-activity
 * view-control capability for the user agent. Short actions release it before returning, while
 * actions that open a dialog keep it until the matching submit or cancel callback releases it. The
 * controller does not edit the map itself; currentMap changes only when an update or load event
 * arrives. Highlight command events are resolved against the current map, recorded by id, drawn in
 * the view and answered with update events, while selection, toolbar mode and zoom are kept here
 * and mirrored into the view.
 */
package org.belritia.caile.modules.causalmap.controllers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.SwingUtilities;

import org.belritia.caile.AbstractController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalLink.Sign;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationCommandProtocol.ClearAllHighlightsEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationCommandProtocol.ClearCausalLinkHighlightEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationCommandProtocol.ClearEntityHighlightEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationCommandProtocol.HighlightCausalLinkEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationCommandProtocol.HighlightEntityEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationUpdateProtocol.AllHighlightsClearedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationUpdateProtocol.CausalLinkHighlightClearedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationUpdateProtocol.CausalLinkHighlightedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationUpdateProtocol.EntityHighlightClearedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationUpdateProtocol.EntityHighlightedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.AddCausalLinkEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.AddEntityEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.ChangeCausalLinkConfidenceEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.ChangeCausalLinkEffectEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.ChangeCausalLinkLabelEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.ChangeEntityNameEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.DeleteCausalLinkEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.DeleteEntityEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.MoveCausalMapElementsEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.CausalLinkAddedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.CausalLinkConfidenceChangedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.CausalLinkDeletedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.CausalLinkLabelChangedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.CausalLinkSignChangedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.CausalMapLoadedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.CausalMapSetEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.EntityAddedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.EntityDeletedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.EntityNameChangedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.MapObjectsMovedEvent;
import org.belritia.caile.modules.causalmap.views.CausalMapActivityView;
import org.belritia.caile.modules.causalmap.views.jhotdraw.CausalMapView.PopupMenuItem;
import org.belritia.caile.protocols.AppLifeCycleProtocol.AppStartedEvent;
import org.belritia.caile.protocols.AppLifeCycleProtocol.AppWillExitEvent;
import org.belritia.caile.protocols.AppLifeCycleProtocol.ReadyToExitEvent;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;

public class CausalMapCreatorActivityViewController extends AbstractController implements CausalMapActivityView.Delegate {
	
	/**
	 * Combined with the activity name in the constructor to form the view-control capability that
	 * gates editing gestures.
	 */
	public static final String VIEW_CONTROL_CAP = "view-control";
	
	/**
	 * Zoom bounds; doZoomIn and doZoomOut step by 0.1 and clamp to this range, and
	 * updateZoomButtons disables a button once its bound is reached.
	 */
	private static final float MIN_SCALE = 0.1f;
	private static final float MAX_SCALE = 2.0f;
	/**
	 * Current zoom factor handed to the view with setScale; only the two zoom methods change it.
	 */
	private float scale = 1.0f;

	/**
	 * Toolbar mode last entered; restoreSelectMode replays it when a mode request is refused.
	 */
	private enum ButtonState {
		SELECT,
		ADD_ENTITY,
		ADD_LINK
	}
	
	/**
	 * Latest map received from an update or load event; every lookup by id goes through it, and it
	 * is null until the first such event is handled.
	 */
	private CausalMap currentMap;
	
	private final CapabilityService capabilities;
	private final CausalMapActivityView editorView;
	private final org.belritia.caile.Activity activity;
	private final Agent userAgent;
	
	/**
	 * Ids of selected entities and links; the select methods enable edit and delete only when the
	 * two sets together hold exactly one id.
	 */
	private Set<UUID> selectedEntityIds;
	private Set<UUID> selectedCausalLinkIds;

	/**
	 * Colour of each highlighted entity and link, keyed by id; doClearAllHiglights walks these
	 * keys to remove every highlight from the view.
	 */
	private Map<UUID, Color> entityHighlights;
	private Map<UUID, Color> causalLinkHighlights;
	
	/**
	 * Where the drawing popup was opened; drawingPopupItemSelected opens the create dialog at this
	 * point, so it relies on a prior drawingPopupTriggered call.
	 */
	private Point drawingPopupLocation;
	/**
	 * Center of the entity being created, stored when the create dialog opens and read when it is
	 * submitted.
	 */
	private Point newEntityCenter;
	
	/**
	 * Endpoints resolved when the link-create dialog opens; causalLinkCreateDialogSubmitted uses
	 * them for the new link and for its midpoint.
	 */
	private Entity newCausalLinkSource;
	private Entity newCausalLinkTarget;
	
	/**
	 * Element whose edit dialog is open; the edit submit callbacks compare the dialog values
	 * against it so only changed fields are published.
	 */
	private CausalLink editedCausalLink;
	private Entity editedEntity;
	
	private ButtonState buttonState;
	
	/**
	 * Guards buttonState; Java monitors are reentrant, so restoreSelectMode can call the enter
	 * methods while already holding it.
	 */
	private Object lock = new Object();
	
	/**
	 * Gate for editing gestures; when acquire returns false the gesture handlers do nothing,
	 * except mode requests, which restore the previous mode.
	 */
	private Capability viewControlCapability;

	/**
	 * Starts with empty selection and highlight collections; the capability is only built here and
	 * is registered later in controllerStartUp.
	 */
	@Inject
	public CausalMapCreatorActivityViewController(EventBusService bus, CapabilityService capabilities, Activity activity, CausalMapActivityView view, @UserAgent Agent userAgent) {
		super(bus);
		this.capabilities = capabilities;
		this.activity = activity;
		this.editorView = view;
		this.userAgent = userAgent;	
		selectedEntityIds = Sets.newHashSet();
		selectedCausalLinkIds = Sets.newHashSet();
		entityHighlights = Maps.newHashMap();
		causalLinkHighlights = Maps.newHashMap();
		viewControlCapability = Capability.getInstance(activity.getName(), VIEW_CONTROL_CAP);
	}
	
	/**
	 * Shows the usual gesture pattern: acquire the capability, act, and release it within the same
	 * call.
	 */
	@Override
	public void entitySelected(UUID entityId) {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			doSelectEntity(entityId);
			capabilities.release(viewControlCapability, userAgent);
		}
	}
	
	/**
	 * Adds the id only if the entity exists in the current map, then recomputes edit and delete
	 * availability from both sets. Example: with one entity already selected, selecting a link
	 * makes the total two, so edit and delete are disabled.
	 */
	private void doSelectEntity(UUID entityId) {
		Entity entity = currentMap.findEntity(entityId);
		if (entity != null) {
			selectedEntityIds.add(entity.getId());
		} 
		if (selectedEntityIds.size() + selectedCausalLinkIds.size() == 1) {
			editorView.enableEdit();
			editorView.enableDelete();
		} else {
			editorView.disableEdit();
			editorView.disableDelete();
		}
	}
	
	@Override
	public void causalLinkSelected(UUID causalLinkId) {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			doSelectLink(causalLinkId);
			capabilities.release(viewControlCapability, userAgent);
		}
	}
	
	
	/**
	 * Counterpart of doSelectEntity for links; an unknown id leaves the sets unchanged but still
	 * refreshes the edit and delete state.
	 */
	private void doSelectLink(UUID causalLinkId) {
		CausalLink link = currentMap.findCausalLink(causalLinkId);
		if (link != null) {
			selectedCausalLinkIds.add(link.getId());
		}
		if (selectedEntityIds.size() + selectedCausalLinkIds.size() == 1) {
			editorView.enableEdit();
			editorView.enableDelete();
		} else {
			editorView.disableEdit();
			editorView.disableDelete();
		}
	}
	
	@Override
	public void selectionCleared() {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			doClearSelection();
			capabilities.release(viewControlCapability, userAgent);
		}
	}

	/**
	 * With nothing selected, edit and delete are disabled to match the empty sets.
	 */
	private void doClearSelection() {
		selectedEntityIds.clear();
		selectedCausalLinkIds.clear();
		editorView.disableEdit();
		editorView.disableDelete();
	}

	/**
	 * Publishes all new positions as one command; the map held here changes only when the
	 * resulting MapObjectsMovedEvent is handled.
	 */
	@Override
	public void mapElementsMoved(Map<UUID, Point> movedEntities, Map<UUID, Point> movedCausalLinks) {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			bus.publish(new MoveCausalMapElementsEvent(activity, userAgent, movedEntities, movedCausalLinks));
			capabilities.release(viewControlCapability, userAgent);
		}
	}

	/**
	 * Leaves the capability held on purpose: entityCreateDialogSubmitted or
	 * entityCreateDialogCancelled releases it.
	 */
	@Override
	public void entityLocationSelected(Point center) {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			doShowCreateEntityDialog(center);
		}
	}
	
	/**
	 * Keeps the capability only if doShowCreateLinkDialog opens the dialog; its other branches
	 * release it themselves.
	 */
	@Override
	public void linkSelected(UUID sourceEntityId, UUID targetEntityId) {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			doShowCreateLinkDialog(sourceEntityId, targetEntityId);
		}
	}
	
	/**
	 * A dialog opens only for two distinct entities with no link from source to target yet, and
	 * the capability then stays held for the dialog's submit or cancel. Example: A to B with an
	 * existing A to B link shows a message and releases; A to A with no such link releases
	 * silently.
	 */
	private void doShowCreateLinkDialog(UUID sourceEntityId, UUID targetEntityId) {
		newCausalLinkSource = currentMap.findEntity(sourceEntityId);
		newCausalLinkTarget = currentMap.findEntity(targetEntityId);
		if (currentMap.findCausalLinkBySourceTarget(newCausalLinkSource, newCausalLinkTarget) == null && !sourceEntityId.equals(targetEntityId)) {
			editorView.showCausalLinkCreateDialog(newCausalLinkSource, newCausalLinkTarget);
		} else if (currentMap.findCausalLinkBySourceTarget(newCausalLinkSource, newCausalLinkTarget) != null) {
			editorView.displayMessage("You already have a link from " + newCausalLinkSource.getName() + " to " + newCausalLinkTarget.getName());
			capabilities.release(viewControlCapability, userAgent);
		} else {
			capabilities.release(viewControlCapability, userAgent);
		}
	}
	
	@Override
	public void entityPopupTriggered(UUID entityId) {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			doShowEntityPopup(entityId);
			capabilities.release(viewControlCapability, userAgent);
		}
	}
	
	/**
	 * Throws IllegalArgumentException for an id not in the current map. The item ids "delete" and
	 * "edit" are the action strings that entityPopupItemSelected matches.
	 */
	private void doShowEntityPopup(UUID entityId) {
		Entity entity = currentMap.findEntity(entityId);
		Preconditions.checkArgument(entity != null);
		List<PopupMenuItem> items = Lists.newArrayList();
		items.add(new PopupMenuItem("delete", "Delete this concept"));
		items.add(new PopupMenuItem("edit", "Edit this concept"));
		editorView.showEntityPopup(entity, items);
	}
	
	@Override
	public void causalLinkPopupTriggered(UUID causalLinkId) {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			doShowLinkPopup(causalLinkId);
			capabilities.release(viewControlCapability, userAgent);
		}
	}

	/**
	 * Offers the opposite sign, then delete and edit, then every confidence mark except the
	 * current one. Example: an UNCHECKED link with sign INCREASE gets change to decrease, delete,
	 * edit, mark correct, mark incorrect and mark could be wrong; any sign other than INCREASE is
	 * offered change to increase.
	 */
	private void doShowLinkPopup(UUID causalLinkId) {
		CausalLink link = currentMap.findCausalLink(causalLinkId);
		Preconditions.checkArgument(link != null);
		List<PopupMenuItem> items = Lists.newArrayList();
		if (link.getSign() == Sign.INCREASE) {
			items.add(new PopupMenuItem("change_decrease", "Change to decrease"));
		} else {
			items.add(new PopupMenuItem("change_increase", "Change to increase"));
		}
		items.add(new PopupMenuItem("delete", "Delete this causal link"));
		items.add(new PopupMenuItem("edit", "Edit this causal link"));
		if (link.getLinkConfidence() != LinkConfidence.CORRECT) {
			items.add(new PopupMenuItem("set_confidence_correct", "Mark correct"));
		}
		if (link.getLinkConfidence() != LinkConfidence.INCORRECT) {
			items.add(new PopupMenuItem("set_confidence_incorrect", "Mark incorrect"));
		}
		if (link.getLinkConfidence() != LinkConfidence.MAYBE_WRONG) {
			items.add(new PopupMenuItem("set_confidence_maybe_wrong", "Mark could be wrong"));
		}
		if (link.getLinkConfidence() != LinkConfidence.UNCHECKED) {
			items.add(new PopupMenuItem("set_confidence_not_checked", "Remove correctness mark"));
		}
		editorView.showCausalLinkPopup(link, items);
	}

	@Override
	public void drawingPopupTriggered(Point point) {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			doShowDrawingPopup(point);
			capabilities.release(viewControlCapability, userAgent);
		}
	}	
	
	/**
	 * Remembers the point for drawingPopupItemSelected, which ignores the chosen action and opens
	 * the create dialog at this location.
	 */
	private void doShowDrawingPopup(Point point) {
		drawingPopupLocation = point;
		List<PopupMenuItem> items = Lists.newArrayList();
		items.add(new PopupMenuItem("add_concept", "Add a concept here"));
		editorView.showDrawingPopup(point, items);
	}

	/**
	 * Delete asks for confirmation only when the entity has links, publishes on approval and
	 * releases either way; edit keeps the capability for entityEditDialogSubmitted; any other
	 * action releases at once.
	 */
	@Override
	public void entityPopupItemSelected(UUID entityId, String action) {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			if (action.equals("delete")) {
				if (deleteApproved(currentMap.findEntity(entityId))) {
					bus.publish(new DeleteEntityEvent(activity, userAgent, currentMap.findEntity(entityId)));
				}
				capabilities.release(viewControlCapability, userAgent);
			} else if (action.equals("edit")) {
				editedEntity = currentMap.findEntity(entityId);
				// Copies the entities into a new list so the dialog gets its own mutable list
				// instead of the map's collection.
				List<Entity> mutableEntityList = Lists.newArrayList();
				mutableEntityList.addAll(currentMap.getEntities());
				editorView.showTextfieldEntityEditDialog(mutableEntityList, editedEntity);
			} else {
				capabilities.release(viewControlCapability, userAgent);
			}
		}
	}
	
	/**
	 * Each mark, sign and delete action publishes one command and releases the capability; edit
	 * instead keeps it until causalLinkEditDialogSubmitted or causalLinkEditDialogCancelled
	 * releases it.
	 */
	@Override
	public void causalLinkPopupItemSelected(UUID causalLinkId, String action) {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			CausalLink link = currentMap.findCausalLink(causalLinkId);
			if (action.equals("set_confidence_correct")) {
				bus.publish(new ChangeCausalLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.CORRECT));
				capabilities.release(viewControlCapability, userAgent);
			} else if (action.equals("set_confidence_maybe_wrong")) {
				bus.publish(new ChangeCausalLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.MAYBE_WRONG));
				capabilities.release(viewControlCapability, userAgent);
			} else if (action.equals("set_confidence_incorrect")) {
				bus.publish(new ChangeCausalLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.INCORRECT));
				capabilities.release(viewControlCapability, userAgent);
			} else if (action.equals("set_confidence_not_checked")) {
				bus.publish(new ChangeCausalLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.UNCHECKED));
				capabilities.release(viewControlCapability, userAgent);
			} else if (action.equals("change_decrease")) {
				bus.publish(new ChangeCausalLinkEffectEvent(activity, userAgent, link, Sign.DECREASE));
				capabilities.release(viewControlCapability, userAgent);
			} else if (action.equals("change_increase")) {
				bus.publish(new ChangeCausalLinkEffectEvent(activity, userAgent, link, Sign.INCREASE));
				capabilities.release(viewControlCapability, userAgent);
			} else if (action.equals("edit")) {
				editedCausalLink = link;
				editorView.showCausalLinkEditDialog(link);
			} else if (action.equals("delete")) {
				bus.publish(new DeleteCausalLinkEvent(activity, userAgent, link));
				capabilities.release(viewControlCapability, userAgent);
			}
		}
	}
	
	/**
	 * The action string is not checked; the only item doShowDrawingPopup offers is add_concept.
	 * The capability stays held for the create dialog.
	 */
	@Override
	public void drawingPopupItemSelected(String action) {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			doShowCreateEntityDialog(drawingPopupLocation);
		}
	}
	
	@Override
	protected boolean canExit() {
		return true;
	}

	/**
	 * Replies at once, and canExit returns true, so this controller does not hold up application
	 * exit.
	 */
	@Override
	protected void willExit(AppWillExitEvent event) {
		bus.publish(new ReadyToExitEvent(this));
	}

	@Override
	protected void appStarted(AppStartedEvent event) {
		
	}

	/**
	 * Order matters: the service is retained and the capability registered before gestures can
	 * acquire it, the view is built, and select mode is entered last, which gives buttonState its
	 * first value.
	 */
	@Override
	protected void controllerStartUp() throws Exception {

		capabilities.retain();
		
		capabilities.register(viewControlCapability);
		
		// invokeAndWait blocks until initComponents has run on the Swing event dispatch thread,
		// and a failure there surfaces as an exception that this method's throws clause passes on.
		SwingUtilities.invokeAndWait(new Runnable() {
			
			@Override
			public void run() {
				editorView.initComponents();
			}
			
		});
		
		enterSelectMode();
	}

	/**
	 * Balances the retain made in controllerStartUp.
	 */
	@Override
	protected void controllerShutDown() throws Exception {
		capabilities.release();
	}

	/**
	 * When the capability is refused, the view is put back into the mode recorded in buttonState,
	 * so it shows the last mode this controller entered rather than the requested one.
	 */
	@Override
	public void selectModeRequested() {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			enterSelectMode();
			capabilities.release(viewControlCapability, userAgent);
		} else {
			restoreSelectMode();
		}
	}

	@Override
	public void entityAddModeRequested() {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			enterAddEntityMode();
			capabilities.release(viewControlCapability, userAgent);
		} else {
			restoreSelectMode();
		}
	}

	@Override
	public void linkAddModeRequested() {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			enterAddLinkMode();
			capabilities.release(viewControlCapability, userAgent);
		} else {
			restoreSelectMode();
		}
	}

	/**
	 * Zooming does not touch the capability, so it works while another action, such as an open
	 * dialog, holds it.
	 */
	@Override
	public void zoomInRequested() {
		doZoomIn();
	}

	@Override
	public void zoomOutRequested() {
		doZoomOut();
	}

	/**
	 * A single selected link is checked before a single selected entity, so with one of each the
	 * link dialog opens. Either dialog keeps the capability until its submit callback releases it;
	 * with no single selection it is released at once.
	 */
	@Override
	public void editSelectedRequested() {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			if (selectedCausalLinkIds.size() == 1) {
				editedCausalLink = currentMap.findCausalLink(selectedCausalLinkIds.iterator().next());
				editorView.showCausalLinkEditDialog(editedCausalLink); // will release the cap
			} else if (selectedEntityIds.size() == 1) {
				editedEntity = currentMap.findEntity(selectedEntityIds.iterator().next());
				List<Entity> mutableEntityList = Lists.newArrayList();
				mutableEntityList.addAll(currentMap.getEntities());
				editorView.showTextfieldEntityEditDialog(mutableEntityList, editedEntity);
			} else {
				capabilities.release(viewControlCapability, userAgent);
			}
		}
	}

	/**
	 * The entity case is checked first here, the reverse of editSelectedRequested. Entity deletion
	 * goes through deleteApproved while link deletion is published directly, and the capability is
	 * released in every case.
	 */
	@Override
	public void deleteSelectedRequested() {
		if (capabilities.acquire(viewControlCapability, userAgent)) {
			if (selectedEntityIds.size() == 1) {
				Entity selectedEntity = currentMap.findEntity(selectedEntityIds.iterator().next());
				if (deleteApproved(selectedEntity)) {
					bus.publish(new DeleteEntityEvent(activity, userAgent, selectedEntity));
				}
				
			} else if (selectedCausalLinkIds.size() == 1) {
				CausalLink selectedCausalLink = currentMap.findCausalLink(selectedCausalLinkIds.iterator().next());
				bus.publish(new DeleteCausalLinkEvent(activity, userAgent, selectedCausalLink));
			} 
			capabilities.release(viewControlCapability, userAgent);
		}
	}

	/**
	 * Ends the flow begun by entityLocationSelected or drawingPopupItemSelected: publishes the add
	 * at the center stored by doShowCreateEntityDialog and releases the capability held since the
	 * dialog opened.
	 */
	@Override
	public void entityCreateDialogSubmitted(String name) {
		editorView.hideTextfieldEntityCreateDialog();
		enterSelectMode();
		bus.publish(new AddEntityEvent(activity, userAgent, name, newEntityCenter));
		capabilities.release(viewControlCapability, userAgent);
	}

	/**
	 * Publishes a rename only when the name differs, so resubmitting the same name sends nothing;
	 * the capability kept by the edit path is released either way.
	 */
	@Override
	public void entityEditDialogSubmitted(String name) {
		editorView.hideTextfieldEntityCreateDialog();
		if (!editedEntity.getName().equals(name)) {
			bus.publish(new ChangeEntityNameEvent(activity, userAgent, editedEntity, name));
		}
		capabilities.release(viewControlCapability, userAgent);
	}

	@Override
	public void entityCreateDialogCancelled() {
		editorView.hideTextfieldEntityCreateDialog();
		enterSelectMode();
		capabilities.release(viewControlCapability, userAgent);
	}
	
	/**
	 * The new link is placed midway between its endpoints' centers. Example: source (0, 0) and
	 * target (100, 40) give (50, 20).
	 */
	@Override
	public void causalLinkCreateDialogSubmitted(String label, Sign sign) {
		editorView.hideCausalLinkCreateDialog();
		enterSelectMode();
		Point newLinkCenter = new Point(
			(newCausalLinkSource.getCenter().getX() + newCausalLinkTarget.getCenter().getX()) / 2,
			(newCausalLinkSource.getCenter().getY() + newCausalLinkTarget.getCenter().getY()) / 2
		);
		bus.publish(new AddCausalLinkEvent(activity, userAgent, newCausalLinkSource, newCausalLinkTarget, sign, label, newLinkCenter));
		capabilities.release(viewControlCapability, userAgent);
	}

	@Override
	public void causalLinkCreateDialogCancelled() {
		editorView.hideCausalLinkCreateDialog();
		enterSelectMode();
		capabilities.release(viewControlCapability, userAgent);
	}

	/**
	 * Label and sign are compared separately, so changing both publishes two commands, label
	 * first, and changing neither publishes none.
	 */
	@Override
	public void causalLinkEditDialogSubmitted(String label, Sign sign) {
		editorView.hideCausalLinkEditDialog();
		enterSelectMode();
		if (!editedCausalLink.getLabel().equals(label)) {
			bus.publish(new ChangeCausalLinkLabelEvent(activity, userAgent, editedCausalLink, label));
		}
		if (!editedCausalLink.getSign().equals(sign)) {
			bus.publish(new ChangeCausalLinkEffectEvent(activity, userAgent, editedCausalLink, sign));
		}
		capabilities.release(viewControlCapability, userAgent);
	}

	@Override
	public void causalLinkEditDialogCancelled() {
		editorView.hideCausalLinkEditDialog();
		enterSelectMode();
		capabilities.release(viewControlCapability, userAgent);
	}

	
	/**
	 * Events are matched by identity of the activity object, so events for any other activity
	 * instance are ignored. Each map update handler below follows this pattern and swaps in the
	 * map carried by the event.
	 */
	@Subscribe
	public void handleCausalMapSet(CausalMapSetEvent event) {
		if (event.getActivity() != activity) {
			return;
		}	
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe 
	public void handleEntityAddedEvent(EntityAddedEvent event) {
		if (event.getActivity() != activity) {
			return;
		}	
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handleEntityNameChanged(EntityNameChangedEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handleEntityDeletedEvent(EntityDeletedEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handleCausalLinkAddedEvent(CausalLinkAddedEvent event)  {
		if (event.getActivity() != activity) {
			return;
		}
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handleCausalLinkDeletedEvent(CausalLinkDeletedEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handleCausalLinkEffectChangedEvent(CausalLinkSignChangedEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handleCausalLinkLabelChangedEvent(CausalLinkLabelChangedEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		doUpdateMap(event.getResultingMap());
	}

	@Subscribe
	public void handleMapObjectsMovedEvent(MapObjectsMovedEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		doUpdateMap(event.getResultingMap());		
	}
	
	@Subscribe
	public void handleCausalLinkConfidenceChangedEvent(CausalLinkConfidenceChangedEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		doUpdateMap(event.getResultingMap());		
	}
	
	/**
	 * Same pattern as the update handlers, but the map comes from getMap.
	 */
	@Subscribe
	public void handleCausalMapLoadedEvent(CausalMapLoadedEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		doUpdateMap(event.getMap());
	}
	
	/**
	 * Highlight commands are applied here; the do methods answer each one with a matching update
	 * event.
	 */
	@Subscribe
	public void handleHighlightEntityEvent(HighlightEntityEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		doHighlightEntity(event.getActor(), event.getEntity(), event.getColor());
	}
	
	@Subscribe
	public void handleHighlightCausalLinkEvent(HighlightCausalLinkEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		doHighlightCausalLink(event.getActor(), event.getLink(), event.getColor());
	}
	
	@Subscribe
	public void handleClearEntityHighlightEvent(ClearEntityHighlightEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		doClearEntityHighlight(event.getActor(), event.getEntity());		
	}
	
	@Subscribe
	public void handleClearCausalLinkHighlightEvent(ClearCausalLinkHighlightEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		doClearCausalLinkHighlight(event.getActor(), event.getLink());
	}
	
	@Subscribe
	public void handleClearAllHighlightsEvent(ClearAllHighlightsEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		doClearAllHiglights(event.getActor());
	}
	
	/**
	 * Steps up by 0.1 but never past MAX_SCALE. Example: from 1.0 the scale becomes about 1.1 and
	 * both zoom buttons stay enabled.
	 */
	private void doZoomIn() {
		scale = Math.min(MAX_SCALE, scale + 0.1f);
		editorView.setScale(scale);
		updateZoomButtons();
	}

	/**
	 * Steps down by 0.1 with MIN_SCALE as the floor, then refreshes the view and the buttons.
	 */
	private void doZoomOut() {
		scale = Math.max(MIN_SCALE, scale - 0.1f);
		editorView.setScale(scale);
		updateZoomButtons();
	}


	/**
	 * Each bound disables only its own button, so at MAX_SCALE zoom out stays available and at
	 * MIN_SCALE zoom in does.
	 */
	private void updateZoomButtons() {
		if (scale >= MAX_SCALE) {
			editorView.disableZoomIn();
		} else {
			editorView.enableZoomIn();
		}
		
		if (scale <= MIN_SCALE) {
			editorView.disableZoomOut();
		} else {
			editorView.enableZoomOut();
		}		
	}

	/**
	 * Approves at once when no link has the entity as source or target; otherwise the view is
	 * shown those links and its confirmation answer is returned.
	 */
	private boolean deleteApproved(Entity entity) {
		Set<CausalLink> links = Sets.newHashSet();
		links.addAll(currentMap.findCausalLinksBySource(entity));
		links.addAll(currentMap.findCausalLinksByTarget(entity));
		if (links.size() == 0) {
			return true;
		}
		return editorView.requestDeleteConfirmation(entity, links);
	}
	
	/**
	 * Stores the center for entityCreateDialogSubmitted and gives the view an immutable snapshot
	 * of the current entities.
	 */
	private void doShowCreateEntityDialog(Point center) {
		newEntityCenter = center;
		editorView.showTextfieldEntityCreateDialog(ImmutableList.copyOf(currentMap.getEntities()));
	}

	/**
	 * The entity from the event is resolved by id against the current map, so the view and the
	 * published event get the map's own object; an unknown id throws IllegalArgumentException
	 * before any state changes. Highlighting an already highlighted entity replaces its colour in
	 * entityHighlights.
	 */
	private void doHighlightEntity(Agent agent, Entity entity, Color color) {
		Entity highlightedEntity = currentMap.findEntity(entity.getId());
		Preconditions.checkArgument(highlightedEntity != null);
		entityHighlights.put(entity.getId(), color);
		editorView.addEntityHighlight(highlightedEntity, color);
		bus.publish(new EntityHighlightedEvent(activity, agent, highlightedEntity, color));
	}
	
	/**
	 * Same steps as doHighlightEntity, applied to links and causalLinkHighlights.
	 */
	private void doHighlightCausalLink(Agent agent, CausalLink link, Color color) {
		CausalLink highlightedCausalLink = currentMap.findCausalLink(link.getId());
		Preconditions.checkArgument(highlightedCausalLink != null);
		causalLinkHighlights.put(link.getId(), color);
		editorView.addCausalLinkHighlight(highlightedCausalLink, color);
		bus.publish(new CausalLinkHighlightedEvent(activity, agent, highlightedCausalLink, color));
	}
	
	/**
	 * The entity must still be in the current map; its recorded colour is removed, the view
	 * cleared and the clear announced with the command's agent.
	 */
	private void doClearEntityHighlight(Agent agent, Entity entity) {
		Entity highlightedEntity = currentMap.findEntity(entity.getId());
		Preconditions.checkArgument(highlightedEntity != null);
		entityHighlights.remove(entity.getId());
		editorView.clearEntityHighlight(highlightedEntity);
		bus.publish(new EntityHighlightClearedEvent(activity, agent, highlightedEntity));
	}
	
	/**
	 * Same steps as doClearEntityHighlight, applied to links.
	 */
	private void doClearCausalLinkHighlight(Agent agent, CausalLink link) {
		CausalLink highlightedCausalLink = currentMap.findCausalLink(link.getId());
		Preconditions.checkArgument(highlightedCausalLink != null);
		causalLinkHighlights.remove(link.getId());
		editorView.clearCausalLinkHighlight(highlightedCausalLink);
		bus.publish(new CausalLinkHighlightClearedEvent(activity, agent, highlightedCausalLink));
	}
	
	/**
	 * Clears each recorded highlight in the view before emptying the maps, then publishes one
	 * event for the whole clear even when nothing was highlighted.
	 */
	private void doClearAllHiglights(Agent agent) {
		for (UUID entityId : entityHighlights.keySet()) {
			editorView.clearEntityHighlight(currentMap.findEntity(entityId));
		}
		entityHighlights.clear();
		for (UUID causalLinkId : causalLinkHighlights.keySet()) {
			editorView.clearCausalLinkHighlight(currentMap.findCausalLink(causalLinkId));
		}
		causalLinkHighlights.clear();
		bus.publish(new AllHighlightsClearedEvent(activity, agent));
	}

	/**
	 * The only place currentMap changes; the view receives the same map object that is stored.
	 */
	private void doUpdateMap(CausalMap causalMap) {
		currentMap = causalMap;
		editorView.setCausalMap(currentMap);
	}

	/**
	 * Saves whatever map is currently held, without taking the capability.
	 */
	@Override
	public void saveMapRequested() {
		editorView.saveMapAsXml(currentMap);
	}

	/**
	 * Only the assignment is under the lock; the view call runs after it is released.
	 */
	private void enterSelectMode() {
		synchronized(lock) {
			buttonState = ButtonState.SELECT;
		}
		editorView.enterSelectMode();
	}
	
	private void enterAddEntityMode() {
		synchronized(lock) {
			buttonState = ButtonState.ADD_ENTITY;
		}
		editorView.enterEntityAddMode();
	}
	
	private void enterAddLinkMode() {
		synchronized(lock) {
			buttonState = ButtonState.ADD_LINK;
		}
		editorView.enterLinkAddMode();
	}
	
	/**
	 * Re-enters the mode already stored in buttonState, which refreshes the view to that mode and
	 * leaves buttonState unchanged.
	 */
	private void restoreSelectMode() {
		synchronized(lock) {
			switch (buttonState) {
			case SELECT:
				enterSelectMode();
				break;
			case ADD_ENTITY:
				enterAddEntityMode();
				break;
			case ADD_LINK:
				enterAddLinkMode();
				break;
			default:
				// ignore
			}
		}
	}
}
