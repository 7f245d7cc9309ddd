/*
 * Connects the causal map editing view to the event bus. User gestures reach this controller
 * through the view's Delegate callbacks. Before each editing action it acquires the matching
 * capability from CapabilityService for the local user agent, then shows a dialog or publishes a
 * command event. The capability is released either at once or when the dialog is submitted or
 * cancelled. Map changes come back as update events for this activity and replace currentMap, so
 * lookups assume such an event has arrived. Capability listeners registered in controllerStartUp
 * disable view controls while another agent holds a capability.
 */
package org.belritia.caile.modules.causalmap.controllers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.awt.Color;
import java.util.Collections;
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
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationCommandProtocol;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationUpdateProtocol;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.modules.causalmap.views.CausalMapActivityView;
import org.belritia.caile.modules.causalmap.views.jhotdraw.CausalMapView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;

/**
 * A controller for a CAUSAL_MAP activity view.
 */
public class CausalMapActivityViewController extends AbstractController implements CausalMapActivityView.Delegate {
	/**
	 * Capability names; the constructor combines each with the activity name through
	 * Capability.getInstance, so every activity gets its own set of capabilities.
	 */
	public static final String ADD_CONCEPT_CAP = "view:add-concepts";//add entities to the causal map
	public static final String ADD_LINK_CAP = "view:add-links";      //add links to the causal map
	public static final String DELETE_CONCEPT_CAP = "view:delete-concept-cap";//delete entities
	public static final String DELETE_LINK_CAP = "view:delete-link-cap";      //delete links
	public static final String MOVE_OBJECTS_CAP = "view:move-objects-cap";    //move map objects
	public static final String MARK_LINK_CORRECT = "view:mark-links-correct"; //(info markers)
	public static final String MARK_LINK_MAYBE_WRONG = "view:mark-links-maybe-wrong";
	public static final String CLEAR_LINK_MARKING = "view:clear-link-markings";
	public static final String EDIT_LINK = "view:edit-link";
	
	/**
	 * The minimum scale (magnification) for the {@link CausalMapView}.
	 */
	private static final float MIN_SCALE = 0.1f;
	/**
	 * The maximum scale (magnification) for the {@link CausalMapView}.
	 */
	private static final float MAX_SCALE = 2f;
	/**
	 * Current scale (magnification) of the {@link CausalMapView}.
	 */
	private float scale = 1;
	
	/**
	 * Latest map received from an update event, replaced as a whole by doUpdateMap; it is null
	 * until the first such event, and every lookup by id or name goes through it.
	 */
	private CausalMap currentMap;
	
	/**
	 * Arbitrates actions between agents: acquire returns false while another agent holds a
	 * capability, and listeners registered at startup report acquisitions and releases.
	 */
	private final CapabilityService capabilities;
	
	/**
	 * The view component being controlled.
	 */
	private final CausalMapActivityView editorView;
	
	/**
	 * Event handlers compare the incoming event's activity with this field by reference, so only
	 * events carrying this same instance are handled.
	 */
	private final Activity activity;
	
	/**
	 * Local user's agent; it is used for every acquire, release and published command, and
	 * listeners compare against it to tell the user's own actions from another agent's.
	 */
	private final Agent userAgent;
	
	/**
	 * Reference map whose entity names form the pool offered by the create dialog and the drawing
	 * popup, minus names already present in currentMap; ExpertMapSetEvent replaces it.
	 */
	private CausalMap expertMap;
	
	/**
	 * Ids of selected items; only ids found in currentMap are added, and selections accumulate
	 * until doClearSelection empties both sets together.
	 */
	private Set<UUID> selectedEntityIds;
	private Set<UUID> selectedCausalLinkIds;
	/**
	 * Id to colour of each highlight currently shown, kept so doClearAllHiglights can remove each
	 * one from the view.
	 */
	private Map<UUID, Color> entityHighlights;
	private Map<UUID, Color> causalLinkHighlights;
	
	/**
	 * Point where the drawing popup was opened; drawingPopupItemSelected later adds the chosen
	 * entity there.
	 */
	private Point drawingPopupLocation;
	/**
	 * Set by doShowCreateEntityDialog and read when the create dialog is submitted.
	 */
	private Point newEntityCenter;
	/**
	 * Endpoints stored by doShowCreateLinkDialog and read by causalLinkCreateDialogSubmitted,
	 * which places the new link at their midpoint.
	 */
	private Entity newCausalLinkSource;
	private Entity newCausalLinkTarget;
	
	/**
	 * Link shown in the edit dialog; on submit, the new values are compared against it so that
	 * only changed fields produce events.
	 */
	private CausalLink editedCausalLink;
	
	/**
	 * {@link Capability} for adding causal map entities.
	 */
	private final Capability addConceptCapability;
	/**
	 * {@link Capability} for adding causal links.
	 */
	private final Capability addLinkCapability;
	/**
	 * {@link Capability} for deleting causal map entities.
	 */
	private final Capability deleteConceptCapability;
	/**
	 * {@link Capability} for deleting causal links.
	 */
	private final Capability deleteLinkCapability;
	/**
	 * {@link Capability} for moving map objects.
	 */
	private final Capability moveObjectsCapability;
	/**
	 * These three have no listeners; they are only tested while building the link popup.
	 */
	private final Capability markLinksCorrectCapability;
	private final Capability markLinksMaybeWrongCapability;
	private final Capability clearLinkMarkingsCapability;
	/**
	 * Held by the local user for as long as a link edit dialog is open.
	 */
	private final Capability editLinksCapability;
	
	/**
	 * Whether user is allowed to delete entities from the map.
	 */
	private boolean entityDeleteAllowed = true;
	
	/**
	 * Whether user is allowed to delete causal links from the map.
	 */
	private boolean causalLinkDeleteAllowed = true;
	
	/**
	 * Whether user is allowed to edit causal links.
	 */
	private boolean causalLinkEditAllowed = true;
	
	/**
	 * Lock object.
	 */
	private Object lock = new Object();

	/**
	 * Stores collaborators, starts with empty selection and highlight state and builds the
	 * activity-scoped capabilities; registering them with the service waits until
	 * controllerStartUp.
	 */
	@Inject
	public CausalMapActivityViewController(EventBusService bus, CapabilityService capabilities, Activity activity, CausalMapActivityView view, @UserAgent Agent userAgent, CausalMap expertMap) {
		super(bus);
		
		this.capabilities = capabilities;
		this.activity = activity;
		this.editorView = view;
		this.userAgent = userAgent;
		this.expertMap = expertMap;
		
		this.selectedEntityIds = Sets.newHashSet();
		this.selectedCausalLinkIds = Sets.newHashSet();
		this.entityHighlights = Maps.newHashMap();
		this.causalLinkHighlights = Maps.newHashMap();
		
		this.addConceptCapability = Capability.getInstance(activity.getName(), ADD_CONCEPT_CAP);
		this.addLinkCapability = Capability.getInstance(activity.getName(), ADD_LINK_CAP);
		this.deleteConceptCapability = Capability.getInstance(activity.getName(), DELETE_CONCEPT_CAP);
		this.deleteLinkCapability = Capability.getInstance(activity.getName(), DELETE_LINK_CAP);
		this.moveObjectsCapability = Capability.getInstance(activity.getName(), MOVE_OBJECTS_CAP);
		this.markLinksCorrectCapability = Capability.getInstance(activity.getName(), MARK_LINK_CORRECT);
		this.markLinksMaybeWrongCapability = Capability.getInstance(activity.getName(), MARK_LINK_MAYBE_WRONG);
		this.clearLinkMarkingsCapability = Capability.getInstance(activity.getName(), CLEAR_LINK_MARKING);
		this.editLinksCapability = Capability.getInstance(activity.getName(), EDIT_LINK);
	}
	
	@Override
	public void entitySelected(UUID entityId) {
		doSelectEntity(entityId);
	}
	
	/**
	 * Ids not found in the current map are ignored, but the buttons are still recomputed;
	 * selecting an entity and then a link leaves both sets non-empty, which disables both edit and
	 * delete.
	 */
	private void doSelectEntity(UUID entityId) {
		Entity entity = currentMap.findEntity(entityId);
		if (entity != null) {
			selectedEntityIds.add(entity.getId());
		}
		updateEditButton();
		updateDeleteButton();
	}
	
	@Override
	public void causalLinkSelected(UUID causalLinkId) {
		doSelectLink(causalLinkId);
	}
	
	/**
	 * Same scheme as doSelectEntity, for links.
	 */
	private void doSelectLink(UUID causalLinkId) {
		CausalLink link = currentMap.findCausalLink(causalLinkId);
		if (link != null) {
			selectedCausalLinkIds.add(link.getId());
		}
		updateEditButton();
		updateDeleteButton();
	}
	
	@Override
	public void selectionCleared() {
		doClearSelection();
	}
	
	/**
	 * Disables edit and delete directly, since with both sets empty neither update method would
	 * enable them.
	 */
	private void doClearSelection() {
		selectedEntityIds.clear();
		selectedCausalLinkIds.clear();
		editorView.disableEdit();
		editorView.disableDelete();
	}
	
	/**
	 * The move capability is held only while the command is published; if another agent holds it,
	 * acquire fails and no move event is sent.
	 */
	@Override
	public void mapElementsMoved(Map<UUID, Point> movedEntities, Map<UUID, Point> movedCausalLinks) {
		if (capabilities.acquire(moveObjectsCapability, userAgent)) {
			bus.publish(new CausalMapCommandProtocol.MoveCausalMapElementsEvent(activity, userAgent, movedEntities, movedCausalLinks));
			capabilities.release(moveObjectsCapability, userAgent);
		}
	}
	
	/**
	 * The add-concept capability stays held after this call; entityCreateDialogSubmitted or
	 * entityCreateDialogCancelled releases it, or doShowCreateEntityDialog does when no names
	 * remain.
	 */
	@Override
	public void entityLocationSelected(Point center) {
		if (capabilities.acquire(addConceptCapability, userAgent)) {
			doShowCreateEntityDialog(center);
		}
	}
	
	/**
	 * Keeps the add-link capability on success; doShowCreateLinkDialog or the link create dialog
	 * callbacks release it.
	 */
	@Override
	public void linkSelected(UUID sourceEntityId, UUID targetEntityId) {
		if (capabilities.acquire(addLinkCapability, userAgent)) {
			doShowCreateLinkDialog(sourceEntityId, targetEntityId);
		}
	}
	
	/**
	 * Three outcomes: a new pair with distinct endpoints opens the dialog and keeps the
	 * capability; an existing link shows a message and releases it; a link from an entity to
	 * itself is dropped silently and releases it. The existing-link test comes first, so an
	 * existing self-link gets the message.
	 */
	private void doShowCreateLinkDialog(UUID sourceEntityId, UUID targetEntityId) {
		newCausalLinkSource = currentMap.findEntity(sourceEntityId);
		newCausalLinkTarget = currentMap.findEntity(targetEntityId);
		
		if (currentMap.findCausalLinkBySourceTarget(newCausalLinkSource, newCausalLinkTarget) == null &&
				!sourceEntityId.equals(targetEntityId)) {
			editorView.showCausalLinkCreateDialog(newCausalLinkSource, newCausalLinkTarget);
		} else if (currentMap.findCausalLinkBySourceTarget(newCausalLinkSource, newCausalLinkTarget) != null) {
			editorView.displayMessage("You already have a link from " + newCausalLinkSource.getName() + " to " + newCausalLinkTarget.getName());
			capabilities.release(addLinkCapability, userAgent);
		} else {
			capabilities.release(addLinkCapability, userAgent);
		}
	}
	
	/**
	 * The capability is held only while the popup is built and shown; the chosen item arrives
	 * later through entityPopupItemSelected.
	 */
	@Override
	public void entityPopupTriggered(UUID entityId) {
		if (capabilities.acquire(deleteConceptCapability, userAgent)) {
			doShowEntityPopup(entityId);
			capabilities.release(deleteConceptCapability, userAgent);
		}
	}
	
	/**
	 * checkArgument throws IllegalArgumentException when the id is not in the current map.
	 */
	private void doShowEntityPopup(UUID entityId) {
		Entity entity = currentMap.findEntity(entityId);
		
		Preconditions.checkArgument(entity != null);
		
		List<CausalMapView.PopupMenuItem> items = Lists.newArrayList();
		
		items.add(new CausalMapView.PopupMenuItem("delete", "Delete this concept"));
		
		editorView.showEntityPopup(entity, items);
	}
	
	/**
	 * No capability is taken here; doShowLinkPopup gates each menu item separately.
	 */
	@Override
	public void causalLinkPopupTriggered(UUID causalLinkId) {
		doShowLinkPopup(causalLinkId);
	}
	
	/**
	 * Each item acquires and releases its capability only to test whether it is free, so actions
	 * held by another agent are left out. Example: an INCREASE link marked CORRECT with all
	 * capabilities free gets change to decrease, delete, edit, could be wrong, and remove correct
	 * marking. The action strings must match causalLinkPopupItemSelected.
	 */
	private void doShowLinkPopup(UUID causalLinkId) {
		CausalLink link = currentMap.findCausalLink(causalLinkId);
		
		Preconditions.checkArgument(link != null);
		
		List<CausalMapView.PopupMenuItem> items = Lists.newArrayList();
		
		if (capabilities.acquire(editLinksCapability, userAgent)) {
			// Only the opposite sign is offered, so the item toggles the effect.
			if (link.getSign() == CausalLink.Sign.INCREASE) {
				items.add(new CausalMapView.PopupMenuItem("change_decrease", "Change to decrease"));
			} else {
				items.add(new CausalMapView.PopupMenuItem("change_increase", "Change to increase"));
			}
			
			capabilities.release(editLinksCapability, userAgent);
		}
		
		if (capabilities.acquire(deleteLinkCapability, userAgent)) {
			items.add(new CausalMapView.PopupMenuItem("delete", "Delete this causal link"));
			
			capabilities.release(deleteLinkCapability, userAgent);
		}
		
		if (capabilities.acquire(editLinksCapability, userAgent)) {
			items.add(new CausalMapView.PopupMenuItem("edit", "Edit this causal link"));
		
			capabilities.release(editLinksCapability, userAgent);
		}
		
		if (capabilities.acquire(markLinksCorrectCapability, userAgent)) {
			if (link.getLinkConfidence() != LinkConfidence.CORRECT) {
				items.add(new CausalMapView.PopupMenuItem("set_confidence_correct", "Mark as 'correct'"));
			}
			
			capabilities.release(markLinksCorrectCapability, userAgent);
		}
		
		if (capabilities.acquire(markLinksMaybeWrongCapability, userAgent)) {
			if (link.getLinkConfidence() != LinkConfidence.MAYBE_WRONG) {
				items.add(new CausalMapView.PopupMenuItem("set_confidence_maybe_wrong", "Mark as 'could be wrong'"));
			}
			
			capabilities.release(markLinksMaybeWrongCapability, userAgent);
		}
		
		// A clear item appears only when the link carries one of the two markings; for any other
		// confidence nothing is added.
		if (capabilities.acquire(clearLinkMarkingsCapability, userAgent)) {
			if (link.getLinkConfidence() == LinkConfidence.CORRECT) {
				items.add(new CausalMapView.PopupMenuItem("set_confidence_not_checked", "Remove 'correct' marking"));
			} else if (link.getLinkConfidence() == LinkConfidence.MAYBE_WRONG) {
				items.add(new CausalMapView.PopupMenuItem("set_confidence_not_checked", "Remove 'could be wrong' marking"));
			}
			
			capabilities.release(clearLinkMarkingsCapability, userAgent);
		}
		
		editorView.showCausalLinkPopup(link, items);
	}
	
	/**
	 * Add-concept is held only while the popup is shown; the chosen item is handled by
	 * drawingPopupItemSelected.
	 */
	@Override
	public void drawingPopupTriggered(Point point) {
		if (capabilities.acquire(addConceptCapability, userAgent)) {
			doShowDrawingPopup(point);
			capabilities.release(addConceptCapability, userAgent);
		}
	}
	
	/**
	 * Offers expert entities missing from the current map, matched by name and sorted
	 * alphabetically. Each item's action is the name itself, which drawingPopupItemSelected uses
	 * as the new entity's name. When no names remain, no popup appears.
	 */
	private void doShowDrawingPopup(Point point) {
		drawingPopupLocation = point;
		
		List<String> sortedEntityNames = Lists.newArrayList();
		for (Entity entity : expertMap.getEntities()) {
			if (currentMap.findEntityByName(entity.getName()) == null) {
				sortedEntityNames.add(entity.getName());
			}
		}
		
		if (!sortedEntityNames.isEmpty()) {
			Collections.sort(sortedEntityNames);
			List<CausalMapView.PopupMenuItem> items = Lists.newArrayList();
			
			for (String entityName : sortedEntityNames) {
				items.add(new CausalMapView.PopupMenuItem(entityName, "Add " + entityName + " here"));
			}
			
			editorView.showDrawingPopup(point, items);
		}
	}
	
	/**
	 * Only delete is handled; deleteApproved asks the user to confirm when links are attached to
	 * the entity.
	 */
	@Override
	public void entityPopupItemSelected(UUID entityId, String action) {
		if (action.equals("delete") && deleteApproved(currentMap.findEntity(entityId))) {
			bus.publish(new CausalMapCommandProtocol.DeleteEntityEvent(activity, userAgent, currentMap.findEntity(entityId)));
		}
	}
	
	/**
	 * Maps the action strings built by doShowLinkPopup to command events; unknown actions are
	 * ignored. Only edit acquires a capability here, and keeps it until the edit dialog is
	 * submitted or cancelled.
	 */
	@Override
	public void causalLinkPopupItemSelected(UUID causalLinkId, String action) {
		CausalLink link = currentMap.findCausalLink(causalLinkId);
		
		if (action.equals("set_confidence_correct")) {
			bus.publish(new CausalMapCommandProtocol.ChangeCausalLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.CORRECT));
		} else if (action.equals("set_confidence_maybe_wrong")) {
			bus.publish(new CausalMapCommandProtocol.ChangeCausalLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.MAYBE_WRONG));
		} else if (action.equals("set_confidence_not_checked")) {
			bus.publish(new CausalMapCommandProtocol.ChangeCausalLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.UNCHECKED));
		} else if (action.equals("change_decrease")) {
			bus.publish(new CausalMapCommandProtocol.ChangeCausalLinkEffectEvent(activity, userAgent, link, CausalLink.Sign.DECREASE));
		} else if (action.equals("change_increase")) {
			bus.publish(new CausalMapCommandProtocol.ChangeCausalLinkEffectEvent(activity, userAgent, link, CausalLink.Sign.INCREASE));
		} else if (action.equals("edit")) {
			if (capabilities.acquire(editLinksCapability, userAgent)) {
				editedCausalLink = link;
				editorView.showCausalLinkEditDialog(link);
			}
		} else if (action.equals("delete")) {
			bus.publish(new CausalMapCommandProtocol.DeleteCausalLinkEvent(activity, userAgent, link));
		}
	}
	
	/**
	 * The action is the entity name from the drawing popup; the position is the one recorded when
	 * that popup was shown.
	 */
	@Override
	public void drawingPopupItemSelected(String action) {
		bus.publish(new CausalMapCommandProtocol.AddEntityEvent(activity, userAgent, action, drawingPopupLocation));
	}
	
	@Override
	protected boolean canExit() {
		return true;
	}
	
	/**
	 * Nothing is pending on exit, so readiness is reported at once.
	 */
	@Override
	protected void willExit(AppLifeCycleProtocol.AppWillExitEvent e) {
		bus.publish(new AppLifeCycleProtocol.ReadyToExitEvent(this));
	}
	
	/**
	 * Retains the service and registers each capability, attaching listeners to most. Listeners
	 * ignore acquisitions by the local user so that opening a dialog does not disable the user's
	 * own controls, while any release, including the user's own, enables them again.
	 */
	@Override
	protected void controllerStartUp() throws Exception {
		capabilities.retain();
		
		capabilities.register(addConceptCapability);
		// When another agent starts adding a concept, the local user is forced back into select
		// mode and cannot start adding.
		capabilities.addListener(addConceptCapability, new CapabilityService.CapabilityListener() {

			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				if (!acquirer.equals(userAgent)) {
					editorView.disableAddEntity();
					editorView.enterSelectMode();
				}
			}

			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
				editorView.enableAddEntity();
			}
			
		});
		
		capabilities.register(addLinkCapability);
		capabilities.addListener(addLinkCapability, new CapabilityService.CapabilityListener() {

			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				if (!acquirer.equals(userAgent)) {
					editorView.disableAddLink();
					editorView.enterSelectMode();
				}
			}

			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
				editorView.enableAddLink();
			}
			
		});
		
		// The delete flags are written under lock, the same lock that updateDeleteButton and
		// updateEditButton hold while reading them.
		capabilities.register(deleteConceptCapability);
		capabilities.addListener(deleteConceptCapability, new CapabilityService.CapabilityListener() {

			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				if (!acquirer.equals(userAgent)) {
					synchronized (lock) {
						entityDeleteAllowed = false;
					}
					updateDeleteButton();
				}
			}

			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
				synchronized (lock) {
					entityDeleteAllowed = true;
				}
				updateDeleteButton();
			}
			
		});
		
		capabilities.register(deleteLinkCapability);
		capabilities.addListener(deleteLinkCapability, new CapabilityService.CapabilityListener() {

			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				if (!acquirer.equals(userAgent)) {
					synchronized (lock) {
						causalLinkDeleteAllowed = false;
					}
					updateDeleteButton();
				}
			}

			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
				synchronized (lock) {
					causalLinkDeleteAllowed = true;
				}
				updateDeleteButton();
			}
			
		});
		
		// When another agent moves objects, the local selection is cleared both in this controller
		// and in the view.
		capabilities.register(moveObjectsCapability);
		capabilities.addListener(moveObjectsCapability, new CapabilityService.CapabilityListener() {

			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				if (!acquirer.equals(userAgent)) {
					doClearSelection();
					editorView.clearSelection();
				}
			}

			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
			}
			
		});
		
		// Registered without listeners; their availability is only checked while the link popup is
		// built.
		capabilities.register(markLinksCorrectCapability);
		capabilities.register(markLinksMaybeWrongCapability);
		capabilities.register(clearLinkMarkingsCapability);
		
		capabilities.register(editLinksCapability);
		capabilities.addListener(editLinksCapability, new CapabilityService.CapabilityListener() {

			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				if (!acquirer.equals(userAgent)) {
					synchronized (lock) {
						causalLinkEditAllowed = false;
					}
					updateEditButton();
				}
			}

			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
				synchronized (lock) {
					causalLinkEditAllowed = true;
				}
				updateEditButton();
			}
			
		});
		
		// invokeAndWait blocks until initComponents has run on the Swing event thread, so the view
		// exists before select mode is entered; its checked exceptions pass out through the throws
		// clause.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				editorView.initComponents();
			}
		});
		editorView.enterSelectMode();
	}
	
	@Override
	protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
		
	}
	
	/**
	 * Counterpart of the retain call in controllerStartUp.
	 */
	@Override
	protected void controllerShutDown() throws Exception {
		capabilities.release();
	}
	
	@Override
	public void selectModeRequested() {
		editorView.enterSelectMode();
	}
	
	@Override
	public void entityAddModeRequested() {
		editorView.enterEntityAddMode();
	}
	
	@Override
	public void linkAddModeRequested() {
		editorView.enterLinkAddMode();
	}
	
	@Override
	public void zoomInRequested() {
		doZoomIn();
	}
	
	@Override
	public void zoomOutRequested() {
		doZoomOut();
	}
	
	/**
	 * With exactly one link selected, the dialog opens and the capability stays held until the
	 * dialog closes; otherwise it is released at once.
	 */
	@Override
	public void editSelectedRequested() {
		if (capabilities.acquire(editLinksCapability, userAgent)) {
			if (selectedCausalLinkIds.size() == 1) {
				editedCausalLink = currentMap.findCausalLink(selectedCausalLinkIds.iterator().next());
				editorView.showCausalLinkEditDialog(editedCausalLink);
			} else {
				capabilities.release(editLinksCapability, userAgent);
			}
		}
	}
	
	/**
	 * The entity case is tested first, so with one entity selected the link selection is not
	 * considered. The capability is held through the confirmation dialog and the publish.
	 */
	@Override
	public void deleteSelectedRequested() {
		if (selectedEntityIds.size() == 1) {
			if (capabilities.acquire(deleteConceptCapability, userAgent)) {
				Entity selectedEntity = currentMap.findEntity(selectedEntityIds.iterator().next());
				
				if (deleteApproved(selectedEntity)) {
					bus.publish(new CausalMapCommandProtocol.DeleteEntityEvent(activity, userAgent, selectedEntity));
				}
				
				capabilities.release(deleteConceptCapability, userAgent);
			}
		} else if (selectedCausalLinkIds.size() == 1) {
			if (capabilities.acquire(deleteLinkCapability, userAgent)) {
				CausalLink selectedCausalLink = currentMap.findCausalLink(selectedCausalLinkIds.iterator().next());
				
				bus.publish(new CausalMapCommandProtocol.DeleteCausalLinkEvent(activity, userAgent, selectedCausalLink));
				
				capabilities.release(deleteLinkCapability, userAgent);
			}
		}
	}
	
	/**
	 * Releases the capability acquired in entityLocationSelected, after the entity is requested at
	 * newEntityCenter.
	 */
	@Override
	public void entityCreateDialogSubmitted(String name) {
		editorView.hideDropdownEntityCreateDialog();
		editorView.enterSelectMode();
		bus.publish(new CausalMapCommandProtocol.AddEntityEvent(activity, userAgent, name, newEntityCenter));
		capabilities.release(addConceptCapability, userAgent);
	}
	
	@Override
	public void entityEditDialogSubmitted(String name) {
		
	}
	
	@Override
	public void entityCreateDialogCancelled() {
		editorView.hideDropdownEntityCreateDialog();
		editorView.enterSelectMode();
		capabilities.release(addConceptCapability, userAgent);
	}
	
	/**
	 * Example: a source at (100, 40) and a target at (300, 120) place the link's center at (200,
	 * 80).
	 */
	@Override
	public void causalLinkCreateDialogSubmitted(String label, CausalLink.Sign sign) {
		editorView.hideCausalLinkCreateDialog();
		editorView.enterSelectMode();
		Point newLinkCenter = new Point((newCausalLinkSource.getCenter().getX() + newCausalLinkTarget.getCenter().getX())/2.0,
				(newCausalLinkSource.getCenter().getY() + newCausalLinkTarget.getCenter().getY())/2.0);
		bus.publish(new CausalMapCommandProtocol.AddCausalLinkEvent(activity, userAgent, newCausalLinkSource, newCausalLinkTarget, sign, label, newLinkCenter));
		capabilities.release(addLinkCapability, userAgent);
	}
	
	@Override
	public void causalLinkCreateDialogCancelled() {
		editorView.hideCausalLinkCreateDialog();
		editorView.enterSelectMode();
		capabilities.release(addLinkCapability, userAgent);
	}
	
	/**
	 * Only changed fields are published; when label and sign both match, no event is sent, but the
	 * capability is still released.
	 */
	@Override
	public void causalLinkEditDialogSubmitted(String label, CausalLink.Sign sign) {
		editorView.hideCausalLinkEditDialog();
		editorView.enterSelectMode();
		
		if (!editedCausalLink.getLabel().equals(label)) {
			bus.publish(new CausalMapCommandProtocol.ChangeCausalLinkLabelEvent(activity, userAgent, editedCausalLink, label));
		}
		
		if (!editedCausalLink.getSign().equals(sign)) {
			bus.publish(new CausalMapCommandProtocol.ChangeCausalLinkEffectEvent(activity, userAgent, editedCausalLink, sign));
		}
		
		capabilities.release(editLinksCapability, userAgent);
	}
	
	@Override
	public void causalLinkEditDialogCancelled() {
		editorView.hideCausalLinkEditDialog();
		editorView.enterSelectMode();
		capabilities.release(editLinksCapability, userAgent);
	}
	
	/**
	 * Every map update handler follows this pattern: drop events for other activities, then adopt
	 * the resulting map as a whole.
	 */
	@Subscribe
	public void handleEntityAddedEvent(CausalMapUpdateProtocol.EntityAddedEvent e) {
		if (e.getActivity() != activity) return;
		
		doUpdateMap(e.getResultingMap());
	}
	
	@Subscribe
	public void handleEntityDeletedEvent(CausalMapUpdateProtocol.EntityDeletedEvent e) {
		if (e.getActivity() != activity) return;
	
		doUpdateMap(e.getResultingMap());
	}

	@Subscribe
	public void handleCausalLinkAddedEvent(CausalMapUpdateProtocol.CausalLinkAddedEvent e) {
		if (e.getActivity() != activity) return;
		
		doUpdateMap(e.getResultingMap());
	}
	
	@Subscribe
	public void handleCausalLinkDeletedEvent(CausalMapUpdateProtocol.CausalLinkDeletedEvent e) {
		if (e.getActivity() != activity) return;
		
		doUpdateMap(e.getResultingMap());
	}
	
	@Subscribe
	public void handleCausalLinkEffectChangedEvent(CausalMapUpdateProtocol.CausalLinkSignChangedEvent e) {
		if (e.getActivity() != activity) return;
		
		doUpdateMap(e.getResultingMap());
	}
	
	@Subscribe
	public void handleCausalLinkLabelChangedEvent(CausalMapUpdateProtocol.CausalLinkLabelChangedEvent e) {
		if (e.getActivity() != activity) return;
		
		doUpdateMap(e.getResultingMap());
	}
	
	@Subscribe
	public void handleMapObjectsMovedEvent(CausalMapUpdateProtocol.MapObjectsMovedEvent e) {
		if (e.getActivity() != activity) return;
		
		doUpdateMap(e.getResultingMap());
	}
	
	@Subscribe
	public void handleCausalLinkConfidenceChangedEvent(CausalMapUpdateProtocol.CausalLinkConfidenceChangedEvent e) {
		if (e.getActivity() != activity) return;
		
		doUpdateMap(e.getResultingMap());
	}
	
	/**
	 * A loaded map comes through getMap rather than getResultingMap.
	 */
	@Subscribe
	public void handleCausalMapLoadedEvent(CausalMapUpdateProtocol.CausalMapLoadedEvent e) {
		if (e.getActivity() != activity) return;
		
		doUpdateMap(e.getMap());
	}
	
	@Subscribe
	public void handleCausalMapSet(CausalMapUpdateProtocol.CausalMapSetEvent e) {
		if (e.getActivity() != activity) return;
		
		doUpdateMap(e.getResultingMap());
	}
	
	/**
	 * Only later dialogs and popups see the new expert map; the current map is left as it is.
	 */
	@Subscribe
	public void handleExpertMapSet(CausalMapUpdateProtocol.ExpertMapSetEvent e) {
		if (e.getActivity() != activity) {
			return;
		}
		
		this.expertMap = e.getExpertMap();
	}
	
	/**
	 * Highlight commands are applied locally and then re-published as annotation update events by
	 * the do-methods below.
	 */
	@Subscribe
	public void handleHighlightEntityEvent(CausalMapAnnotationCommandProtocol.HighlightEntityEvent e) {
		if (e.getActivity() != activity) {
			return;
		}
		
		doHighlightEntity(e.getActor(), e.getEntity(), e.getColor());
	}
	
	@Subscribe
	public void handleHighlightCausalLinkEvent(CausalMapAnnotationCommandProtocol.HighlightCausalLinkEvent e) {
		if (e.getActivity() != activity) {
			return;
		}
		
		doHighlightCausalLink(e.getActor(), e.getLink(), e.getColor());
	}
	
	@Subscribe
	public void handleClearEntityHighlightEvent(CausalMapAnnotationCommandProtocol.ClearEntityHighlightEvent e) {
		if (e.getActivity() != activity) {
			return;
		}
		
		doClearEntityHighlight(e.getActor(), e.getEntity());
	}
	
	@Subscribe
	public void handleClearCausalLinkHighlightEvent(CausalMapAnnotationCommandProtocol.ClearCausalLinkHighlightEvent e) {
		if (e.getActivity() != activity) {
			return;
		}
		
		doClearCausalLinkHighlight(e.getActor(), e.getLink());
	}
	
	@Subscribe
	public void handleClearAllHighlightsEvent(CausalMapAnnotationCommandProtocol.ClearAllHighlightsEvent e) {
		if (e.getActivity() != activity) {
			return;
		}
		
		doClearAllHiglights(e.getActor());
	}
	
	/**
	 * Zooms in on the map, if possible.
	 */
	private void doZoomIn() {
		// Steps by 0.1 and clamps; from 1.95, min(2, 2.05) gives exactly 2, which disables zoom
		// in.
		scale = Math.min(MAX_SCALE, scale + 0.1f);
		editorView.setScale(scale);
		updateZoomButtons();
	}
	
	/**
	 * Zooms out on the map, if possible.
	 */
	private void doZoomOut() {
		// From 0.15, max(0.1, 0.05) gives exactly 0.1, which disables zoom out.
		scale = Math.max(MIN_SCALE, scale - 0.1f);
		editorView.setScale(scale);
		updateZoomButtons();
	}
	
	/**
	 * The >= and <= tests work because clamping sets the scale to exactly the limit.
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
	 * Delete is enabled only for a single entity alone or a single link alone, and only while its
	 * flag allows it; one entity plus one link disables it.
	 */
	private void updateDeleteButton() {
		synchronized (lock) {
			if (entityDeleteAllowed && selectedEntityIds.size() == 1 && selectedCausalLinkIds.isEmpty()) {
				editorView.enableDelete();
			} else if (causalLinkDeleteAllowed && selectedEntityIds.isEmpty() && selectedCausalLinkIds.size() == 1) {
				editorView.enableDelete();
			} else {
				editorView.disableDelete();
			}
		}
	}
	
	/**
	 * Edit applies only to a single selected link with no entities selected.
	 */
	private void updateEditButton() {
		synchronized (lock) {
			if (causalLinkEditAllowed && selectedEntityIds.isEmpty() && selectedCausalLinkIds.size() == 1) {
				editorView.enableEdit();
			} else {
				editorView.disableEdit();
			}
		}
	}
	
	/**
	 * Collects the links with e as source or target; with none, deletion is approved without
	 * asking, otherwise the view's confirmation answer decides.
	 */
	private boolean deleteApproved(Entity e) {
		Set<CausalLink> linksToDelete = Sets.newHashSet();
		linksToDelete.addAll(currentMap.findCausalLinksBySource(e));
		linksToDelete.addAll(currentMap.findCausalLinksByTarget(e));
		
		if (linksToDelete.size() == 0) {
			return true;
		} else {
			return editorView.requestDeleteConfirmation(e, linksToDelete);
		}
	}
	
	/**
	 * Uses the same filter as the drawing popup, but keeps expert map order. When every name is
	 * already used, it shows a message, returns to select mode and releases the capability taken
	 * by entityLocationSelected.
	 */
	private void doShowCreateEntityDialog(Point center) {
		newEntityCenter = center;
		
		List<String> remainingNames = Lists.newArrayList();
		for (Entity entity : expertMap.getEntities()) {
			if (currentMap.findEntityByName(entity.getName()) == null) {
				remainingNames.add(entity.getName());
			}
		}
		
		if (remainingNames.size() > 0) {
			editorView.showDropdownEntityCreateDialog(remainingNames);
		} else {
			editorView.displayMessageDialog("There are no more concepts to add");
			editorView.enterSelectMode();
			capabilities.release(addConceptCapability, userAgent);
		}
	}
	
	/**
	 * The entity must exist in the current map. Its colour is recorded by id, so a second
	 * highlight replaces the first, and the published event carries the current map's instance and
	 * the acting agent.
	 */
	private void doHighlightEntity(Agent agent, Entity e, Color c) {
		Entity highlightedEntity = currentMap.findEntity(e.getId());
		
		Preconditions.checkArgument(highlightedEntity != null);
		
		entityHighlights.put(e.getId(), c);
		editorView.addEntityHighlight(highlightedEntity, c);
		
		bus.publish(new CausalMapAnnotationUpdateProtocol.EntityHighlightedEvent(activity, agent, highlightedEntity, c));
	}
	
	private void doHighlightCausalLink(Agent agent, CausalLink l, Color c) {
		CausalLink highlightedCausalLink = currentMap.findCausalLink(l.getId());
		
		Preconditions.checkArgument(highlightedCausalLink != null);
		
		causalLinkHighlights.put(l.getId(), c);
		editorView.addCausalLinkHighlight(highlightedCausalLink, c);
		
		bus.publish(new CausalMapAnnotationUpdateProtocol.CausalLinkHighlightedEvent(activity, agent, highlightedCausalLink, c));
	}
	
	/**
	 * Removes the recorded colour and the view highlight, then announces the change for the acting
	 * agent.
	 */
	private void doClearEntityHighlight(Agent agent, Entity e) {
		Entity highlightedEntity = currentMap.findEntity(e.getId());
		
		Preconditions.checkArgument(highlightedEntity != null);
		
		entityHighlights.remove(e.getId());
		editorView.clearEntityHighlight(highlightedEntity);
		bus.publish(new CausalMapAnnotationUpdateProtocol.EntityHighlightClearedEvent(activity, agent, highlightedEntity));
	}
	
	private void doClearCausalLinkHighlight(Agent agent, CausalLink l) {
		CausalLink highlightedCausalLink = currentMap.findCausalLink(l.getId());
		
		Preconditions.checkArgument(highlightedCausalLink != null);
		
		causalLinkHighlights.remove(l.getId());
		editorView.clearCausalLinkHighlight(highlightedCausalLink);
		bus.publish(new CausalMapAnnotationUpdateProtocol.CausalLinkHighlightClearedEvent(activity, agent, highlightedCausalLink));
	}
	
	/**
	 * Each recorded highlight is removed from the view by looking its id up in the current map,
	 * then the records are emptied; the event is published even when nothing was highlighted.
	 */
	private void doClearAllHiglights(Agent agent) {
		for (UUID id : entityHighlights.keySet()) {
			editorView.clearEntityHighlight(currentMap.findEntity(id));
		}
		entityHighlights.clear();
		
		for (UUID id : causalLinkHighlights.keySet()) {
			editorView.clearCausalLinkHighlight(currentMap.findCausalLink(id));
		}
		causalLinkHighlights.clear();
		
		bus.publish(new CausalMapAnnotationUpdateProtocol.AllHighlightsClearedEvent(activity, agent));
	}
	
	/**
	 * All map update handlers end here, and the view receives the whole new map each time.
	 */
	private void doUpdateMap(CausalMap causalMap) {
		this.currentMap = causalMap;
		editorView.setCausalMap(currentMap);
	}

	@Override
	public void saveMapRequested() {
		editorView.saveMapAsImage();
	}
	
	public static enum ButtonState { SELECT, ADD_ENTITY, ADD_LINK }

}
