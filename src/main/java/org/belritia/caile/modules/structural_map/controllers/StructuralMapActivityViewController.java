/*
 * Connects a structural-map editor view to the event bus. View callbacks from the Delegate
 * interface become command events on the bus, and update events for the same activity replace the
 * cached map and pass it to the view. Shared capabilities from CapabilityService work as
 * cross-user locks: an editing action acquires its capability for the local user agent before it
 * acts and releases it afterward. Listeners registered at startup disable or re-enable view
 * controls when another agent holds a capability. Creating an entity or a link spans several
 * calls: opening the dialog stores a location or endpoints in fields, and the later submit or
 * cancel callback reads them and releases the capability held since the dialog opened.
 */
package org.belritia.caile.modules.structural_map.controllers;

import static com.google.common.base.Preconditions.checkArgument;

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
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.conceptmap.models.LinkConfidence;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.Point;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapAnnotationCommandProtocol.ClearAllHighlightsEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapAnnotationCommandProtocol.ClearEntityHighlightEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapAnnotationCommandProtocol.ClearPartOfLinkHighlightEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapAnnotationCommandProtocol.ClearSignalLinkHighlightEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapAnnotationCommandProtocol.HighlightEntityEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapAnnotationCommandProtocol.HighlightPartOfLinkEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapAnnotationCommandProtocol.HighlightSignalLinkEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapAnnotationUpdateProtocol.AllHighlightsClearedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapAnnotationUpdateProtocol.EntityHighlightClearedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapAnnotationUpdateProtocol.EntityHighlightedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapAnnotationUpdateProtocol.PartOfLinkHighlightClearedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapAnnotationUpdateProtocol.PartOfLinkHighlightedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapAnnotationUpdateProtocol.SignalLinkHighlightClearedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapAnnotationUpdateProtocol.SignalLinkHighlightedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapCommandProtocol;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapCommandProtocol.AddEntityEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapCommandProtocol.ChangePartOfLinkConfidenceEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapCommandProtocol.ChangeSignalLinkConfidenceEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapCommandProtocol.DeleteEntityEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapCommandProtocol.DeletePartOfLinkEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapCommandProtocol.DeleteSignalLinkEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapCommandProtocol.MoveStructuralMapElementsEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.EntityAddedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.EntityDeletedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.ExpertMapSetEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.MapObjectsMovedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.PartOfLinkAddedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.PartOfLinkConfidenceChangedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.PartOfLinkDeletedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.SignalLinkAddedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.SignalLinkConfidenceChangedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.SignalLinkDeletedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.StructuralMapLoadedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.StructuralMapSetEvent;
import org.belritia.caile.modules.structural_map.views.StructuralMapActivityView;
import org.belritia.caile.modules.structural_map.views.StructuralMapActivityView.Delegate;
import org.belritia.caile.modules.structural_map.views.jhotdraw.JhotdrawStructuralMapView.PopupMenuItem;
import org.belritia.caile.protocols.AppLifeCycleProtocol.AppStartedEvent;
import org.belritia.caile.protocols.AppLifeCycleProtocol.AppWillExitEvent;
import org.belritia.caile.protocols.AppLifeCycleProtocol.ReadyToExitEvent;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.CapabilityService.CapabilityListener;
import org.belritia.caile.services.EventBusService;

public class StructuralMapActivityViewController extends AbstractController implements Delegate {
	/**
	 * Capability names. The constructor pairs each one with the activity's name through
	 * Capability.getInstance to build the capability object this controller uses.
	 */
	public static final String ADD_CONCEPT_CAP = "view:add-concepts";
	public static final String ADD_LINK_CAP = "view:add-links";
	public static final String DELETE_CONCEPT_CAP = "view:delete-concept-cap";
	public static final String DELETE_LINK_CAP  ="view:delete-link-cap";
	public static final String MOVE_OBJECTS_CAP = "view:move-objects-cap";
	public static final String MARK_LINK_CAP = "view:mark-links";
	
	public static enum ButtonState { SELECT, ADD_ENTITY, ADD_LINK };
	
	/**
	 * Zoom bounds. doZoomIn and doZoomOut change scale in steps of 0.1 and clamp it to the range
	 * 0.1 to 2.0, and updateZoomButtons disables the matching button at each bound.
	 */
	private static final float MIN_SCALE = 0.1f;
	private static final float MAX_SCALE = 2.0f;
	
	/**
	 * Current zoom factor, starting at 1.0. Only doZoomIn and doZoomOut change it.
	 */
	private float scale = 1.0f;
	
	/**
	 * Latest map received from an update event. It stays null until the first load, set or change
	 * event arrives, so view callbacks that look up elements need one to have arrived first.
	 * doUpdateMap replaces it as a whole; this class never edits it.
	 */
	private StructuralMap currentMap;
	
	private final CapabilityService capabilities;
	
	private final StructuralMapActivityView editorView;
	private final Activity activity;
	private final Agent userAgent;
	/**
	 * Gives the names offered when adding entities. Entities whose name already appears in
	 * currentMap are left out of those offers. handleExpertMapSet replaces it.
	 */
	private StructuralMap expertMap;
	
	/**
	 * Ids selected in the view, one set per element kind. Only ids found in currentMap are added.
	 * doClearSelection empties all three together.
	 */
	private Set<UUID> selectedEntityIds;
	private Set<UUID> selectedPartOfLinkIds;
	private Set<UUID> selectedSignalLinkIds;
	
	/**
	 * Highlight colour per element id. doClearAllHiglights walks these keys to remove each
	 * highlight from the view.
	 */
	private Map<UUID, Color> entityHighlights;
	private Map<UUID, Color> partOfLinkHighlights;
	private Map<UUID, Color> signalLinkHighlights;
	
	/**
	 * Where the last drawing popup opened. drawingPopupItemSelected uses it as the position of the
	 * entity it adds.
	 */
	private Point drawingPopupLocation;
	
	/**
	 * Dialog state. The centre is stored when the create-entity dialog opens and the endpoints
	 * when the create-link dialog opens. The submit callbacks read them later, so each dialog's
	 * fields must be set before its submit can run.
	 */
	private Point newEntityCenter;
	private Entity newLinkSource, newLinkTarget;
	
	/**
	 * Set to false while another agent holds a delete capability. They are read and written only
	 * inside synchronized(lock), both in the capability listeners and in updateDeleteButton.
	 */
	private boolean entityDeleteAllowed = true;
	private boolean partOfLinkDeleteAllowed = true;
	private boolean signalLinkDeleteAllowed = true;
	
	/**
	 * Monitor guarding the three delete flags and the delete-button decision that reads them.
	 */
	private Object lock = new Object();
	
	private final Capability addConceptCapability;
	private final Capability addLinkCapability;
	private final Capability deleteConceptCapability;
	private final Capability deleteLinkCapability;
	private final Capability moveObjectsCapability;
	private final Capability markLinksCapability;
	
	/**
	 * Stores the collaborators, creates empty selection and highlight containers, and builds the
	 * six capabilities from the activity name. Registering them with the service and adding
	 * listeners happens later, in controllerStartUp.
	 */
	@Inject
	public StructuralMapActivityViewController(EventBusService bus,
			CapabilityService capabilities,
			Activity activity,
			StructuralMapActivityView view,
			@UserAgent Agent userAgent,
			StructuralMap expertMap) {
		super(bus);
		this.capabilities = capabilities;
		this.activity = activity;
		this.editorView = view;
		this.userAgent = userAgent;
		this.expertMap = expertMap;
		
		// Starting empty lets the selection callbacks add ids without null checks.
		selectedEntityIds = Sets.newHashSet();
		selectedPartOfLinkIds = Sets.newHashSet();
		selectedSignalLinkIds = Sets.newHashSet();
		
		entityHighlights = Maps.newHashMap();
		partOfLinkHighlights = Maps.newHashMap();
		signalLinkHighlights = Maps.newHashMap();
		
		addConceptCapability = Capability.getInstance(activity.getName(), ADD_CONCEPT_CAP);
		addLinkCapability = Capability.getInstance(activity.getName(), ADD_LINK_CAP);
		deleteConceptCapability = Capability.getInstance(activity.getName(), DELETE_CONCEPT_CAP);
		deleteLinkCapability = Capability.getInstance(activity.getName(), DELETE_LINK_CAP);
		moveObjectsCapability = Capability.getInstance(activity.getName(), MOVE_OBJECTS_CAP);
		markLinksCapability = Capability.getInstance(activity.getName(), MARK_LINK_CAP);
	}

	
	//---------------------------------------------------------------------
	//  Actions triggered by view
	//---------------------------------------------------------------------
	@Override
	public void entitySelected(UUID entityId) {
		doSelectEntity(entityId);
	}
	
	/**
	 * Adds the id to the existing selection only if currentMap contains that entity, so unknown
	 * ids are ignored. The delete button is re-evaluated in both cases. Nothing is removed from
	 * the selection here; only doClearSelection empties it.
	 */
	private void doSelectEntity(UUID entityId) {
		Entity entity = currentMap.findEntity(entityId);
		if ( entity != null ) {
			selectedEntityIds.add(entity.getId());
		}
		
		updateDeleteButton();
	}
	
	@Override
	public void partOfLinkSelected(UUID partOfLinkId) {
		doSelectPartOfLink(partOfLinkId);
	}
	
	@Override
	public void signalLinkSelected(UUID signalLinkId) {
		doSelectSignalLink(signalLinkId);
	}
	
	/**
	 * Same pattern as doSelectEntity, for part-of links: only ids present in currentMap are added,
	 * then the delete button is re-evaluated.
	 */
	private void doSelectPartOfLink(UUID partOfLinkId) {
		PartOfLink link = currentMap.findPartOfLink(partOfLinkId);
		if ( link != null ) {
			selectedPartOfLinkIds.add(link.getId());
		}
		
		updateDeleteButton();
	}
	
	/**
	 * Same pattern for signal links.
	 */
	private void doSelectSignalLink(UUID signalLinkId) {
		SignalLink link = currentMap.findSignalLink(signalLinkId);
		if ( link != null ) {
			selectedSignalLinkIds.add(link.getId());
		}
		
		updateDeleteButton();
	}
	
	
	@Override
	public void selectionCleared() {
		doClearSelection();
	}
	
	/**
	 * Disables delete directly instead of calling updateDeleteButton, because with all three sets
	 * empty that method would reach its disable branch anyway.
	 */
	private void doClearSelection() {
		selectedEntityIds.clear();
		selectedPartOfLinkIds.clear();
		selectedSignalLinkIds.clear();
		editorView.disableDelete();
	}
	
	@Override
	public void mapElementsMoved(Map<UUID, Point> entities, Map<UUID, Point> partOfLinks, Map<UUID, Point> signalLinks) {
		// A move is published only if this agent can acquire the move capability, and it is
		// released right after publishing, so the hold covers just the publish call. If the
		// acquire fails, nothing is sent.
		if ( capabilities.acquire(moveObjectsCapability, userAgent) ) {
			bus.publish(new MoveStructuralMapElementsEvent(activity, userAgent, entities, partOfLinks, signalLinks));
			
			capabilities.release(moveObjectsCapability, userAgent);
		}
	}
	
	@Override
	public void entityLocationSelected(Point point) {
		// The capability is not released here. It stays held until the create dialog is submitted
		// or cancelled, or until doShowCreateEntityDialog releases it when no names remain to add.
		if ( capabilities.acquire(addConceptCapability, userAgent) ) {
			doShowCreateEntityDialog(point);
		}
	}
	

	// two entities have been selected for a new link
	@Override
	public void newLinkRequested(UUID sourceEntityId, UUID targetEntityId) {
		// As with entities, the capability stays held until the link dialog is submitted or
		// cancelled, or until doShowCreateLinkDialog releases it on a rejected request.
		if ( capabilities.acquire(addLinkCapability, userAgent) ) {
			doShowCreateLinkDialog(sourceEntityId, targetEntityId);
		}
	}
	
	/**
	 * Stores both endpoints for the submit callbacks. The dialog opens only when neither a part-of
	 * nor a signal link already exists for this source and target, and the two ids differ.
	 * Example: if a part-of link from A to B exists, the user gets a message and the capability is
	 * released. A request from A to A is released without any message.
	 */
	private void doShowCreateLinkDialog(UUID sourceEntityId, UUID targetEntityId) {
		this.newLinkSource = currentMap.findEntity(sourceEntityId);
		this.newLinkTarget = currentMap.findEntity(targetEntityId);
		if ( currentMap.findPartOfLinkBySourceTarget(newLinkSource, newLinkTarget) == null && currentMap.findSignalLinkBySourceTarget(newLinkSource, newLinkTarget) == null && !sourceEntityId.equals(targetEntityId)) {
			editorView.showLinkAddDialog(newLinkSource, newLinkTarget);
		}
		else {
			if ( currentMap.findPartOfLinkBySourceTarget(newLinkSource, newLinkTarget) != null || currentMap.findSignalLinkBySourceTarget(newLinkSource, newLinkTarget) != null ) {
				editorView.displayMessage("You already have a link from " + newLinkSource.getName() + " to " + newLinkTarget.getName());
			}
			// Every rejected path releases here, because no dialog will be open to release the
			// capability later.
			capabilities.release(addLinkCapability, userAgent);
		}
	}
	
	@Override
	public void entityPopupTriggered(UUID entityId) {
		// The popup is shown only if the delete-concept capability can be acquired, and it is
		// released as soon as the popup is shown. The delete itself arrives later through
		// entityPopupItemSelected.
		if ( capabilities.acquire(deleteConceptCapability, userAgent) ) {
			doShowEntityPopup(entityId);
			
			capabilities.release(deleteConceptCapability, userAgent);
		}
		
	}
	
	/**
	 * checkArgument throws IllegalArgumentException if the id is not in currentMap. The "delete"
	 * key must match the one entityPopupItemSelected checks.
	 */
	private void doShowEntityPopup(UUID entityId) {
		Entity entity = currentMap.findEntity(entityId);
		checkArgument(entity != null);
		
		List<PopupMenuItem> items = Lists.newArrayList();
		items.add(new PopupMenuItem("delete", "Delete this concept"));
		
		editorView.showEntityPopup(entity, items);
	}
	
	@Override
	public void partOfLinkPopupTriggered(UUID partOfLinkId) {
		doShowPartOfLinkPopup(partOfLinkId);
	}
	
	/**
	 * Throws IllegalArgumentException for an id not in currentMap. Each capability is acquired
	 * only to test whether it is free and is released before the popup shows.
	 */
	private void doShowPartOfLinkPopup(UUID partOfLinkId) {
		PartOfLink link = currentMap.findPartOfLink(partOfLinkId);
		checkArgument(link != null);
		
		List<PopupMenuItem> items = Lists.newArrayList();
		// The delete entry appears only if the delete-link capability is free at this moment.
		if ( capabilities.acquire(deleteLinkCapability, userAgent) ) {
			items.add(new PopupMenuItem("delete", "Delete this Part-Of link"));
			capabilities.release(deleteLinkCapability, userAgent);
		}
		
		// Confidence entries leave out the link's current confidence. Example: a MAYBE_WRONG link
		// gets four entries (quiz, reading, no evidence, remove marking). If neither capability
		// can be acquired, the view receives an empty item list. The keys must match those handled
		// in partOfLinkPopupItemSelected.
		if ( capabilities.acquire(markLinksCapability, userAgent) ) {
			if ( link.getLinkConfidence() != LinkConfidence.CORRECT_QUIZ_EVIDENCE ) {
				items.add(new PopupMenuItem("set_confidence_correct_quiz", "Mark as 'correct' - I saw evidence for this link in a quiz"));
			}
			if ( link.getLinkConfidence() != LinkConfidence.CORRECT_READ_EVIDENCE ) {
				items.add(new PopupMenuItem("set_confidence_correct_reading", "Mark as 'correct' - I saw evidence for this link while I was reading"));
			}
			if ( link.getLinkConfidence() != LinkConfidence.CORRECT_NO_EVIDENCE ) {
				items.add(new PopupMenuItem("set_confidence_correct", "Mark as 'correct' - I have not seen any evidence for this link"));
			}
			if ( link.getLinkConfidence() != LinkConfidence.MAYBE_WRONG ) {
				items.add(new PopupMenuItem("set_confidence_maybe_wrong", "Mark as 'could be wrong'"));
			}
			if ( link.getLinkConfidence() != LinkConfidence.UNCHECKED ) {
				items.add(new PopupMenuItem("set_confidence_not_checked", "Remove marking from link"));
			}
			capabilities.release(markLinksCapability, userAgent);
		}
		
		editorView.showPartOfLinkPopup(link, items);
	}

	@Override
	public void signalLinkPopupTriggered(UUID signalLinkId) {
		doShowSignalLinkPopup(signalLinkId);
	}
	
	/**
	 * Builds the same menu as doShowPartOfLinkPopup, for a signal link. It uses the same action
	 * keys, which signalLinkPopupItemSelected maps back to commands.
	 */
	private void doShowSignalLinkPopup(UUID signalLinkId) {
		SignalLink link = currentMap.findSignalLink(signalLinkId);
		checkArgument(link != null);
		
		List<PopupMenuItem> items = Lists.newArrayList();
		if ( capabilities.acquire(deleteLinkCapability, userAgent) ) {
			items.add(new PopupMenuItem("delete", "Delete this 'Sends Signals' link"));
			capabilities.release(deleteLinkCapability, userAgent);
		}
		
		if ( capabilities.acquire(markLinksCapability, userAgent) ) {
			if ( link.getLinkConfidence() != LinkConfidence.CORRECT_QUIZ_EVIDENCE ) {
				items.add(new PopupMenuItem("set_confidence_correct_quiz", "Mark as 'correct' - I saw evidence for this link in a quiz"));
			}
			if ( link.getLinkConfidence() != LinkConfidence.CORRECT_READ_EVIDENCE ) {
				items.add(new PopupMenuItem("set_confidence_correct_reading", "Mark as 'correct' - I saw evidence for this link while I was reading"));
			}
			if ( link.getLinkConfidence() != LinkConfidence.CORRECT_NO_EVIDENCE ) {
				items.add(new PopupMenuItem("set_confidence_correct", "Mark as 'correct' - I have not seen any evidence for this link"));
			}
			if ( link.getLinkConfidence() != LinkConfidence.MAYBE_WRONG ) {
				items.add(new PopupMenuItem("set_confidence_maybe_wrong", "Mark as 'could be wrong'"));
			}
			if ( link.getLinkConfidence() != LinkConfidence.UNCHECKED ) {
				items.add(new PopupMenuItem("set_confidence_not_checked", "Remove marking from link"));
			}
			capabilities.release(markLinksCapability, userAgent);
		}
		
		editorView.showSignalLinkPopup(link, items);
	}
	
	@Override
	public void drawingPopupTriggered(Point point) {
		// Acquire and release surround only the showing of the popup. The entity itself is added
		// later through drawingPopupItemSelected.
		if ( capabilities.acquire(addConceptCapability, userAgent) ) {
			doShowDrawingPopup(point);
			
			capabilities.release(addConceptCapability, userAgent);
		}
	}
	
	/**
	 * Records the popup location before filtering. It is therefore updated even when no popup
	 * appears because every expert entity name is already in the current map.
	 */
	private void doShowDrawingPopup(Point point) {
		drawingPopupLocation = point;
		
		List<String> sortedEntityNames = Lists.newArrayList();
		// Matching is by name, not by id. Example: expert entities Pump, Valve and Heart with
		// Valve already placed give the items Heart and Pump. Each name is both the action key and
		// part of the label.
		for ( Entity entity : expertMap.getEntities() ) {
			if ( currentMap.findEntityByName(entity.getName()) == null ) {
				sortedEntityNames.add(entity.getName());
			}
		}
		
		if ( !sortedEntityNames.isEmpty() ) {
			// Collections.sort uses natural String order, which is case-sensitive: uppercase
			// letters sort before lowercase ones.
			Collections.sort(sortedEntityNames);
			
			List<PopupMenuItem> items = Lists.newArrayList();
			for ( String entityName : sortedEntityNames ) {
				items.add(new PopupMenuItem(entityName, "Add " + entityName + " here"));
			}
			
			editorView.showDrawingPopup(point, items);
		}
	}
	
	@Override
	public void entityPopupItemSelected(UUID entityId, String action) {
		// Only the "delete" action is handled. deleteApproved may ask the user to confirm when
		// links are attached, and the entity is published only if it approves.
		if ( action.equals("delete") ) {
			if ( deleteApproved(currentMap.findEntity(entityId)) ) {
				bus.publish(new DeleteEntityEvent(activity, userAgent, currentMap.findEntity(entityId)));
			}
			
		}
	}
	
	@Override
	public void partOfLinkPopupItemSelected(UUID partOfLinkId, String action) {
		// Maps each action key built in doShowPartOfLinkPopup to a command, and ignores unknown
		// keys. The link looked up by id is passed to the event as found.
		PartOfLink link = currentMap.findPartOfLink(partOfLinkId);
		
		if ( action.equals("set_confidence_correct_quiz") ) {
			bus.publish(new ChangePartOfLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.CORRECT_QUIZ_EVIDENCE));
		}
		else if ( action.equals("set_confidence_correct_reading") ) {
			bus.publish(new ChangePartOfLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.CORRECT_READ_EVIDENCE));
		}
		else if ( action.equals("set_confidence_correct") ) {
			bus.publish(new ChangePartOfLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.CORRECT_NO_EVIDENCE));
		}
		else if ( action.equals("set_confidence_maybe_wrong") ) {
			bus.publish(new ChangePartOfLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.MAYBE_WRONG));
		}
		else if ( action.equals("set_confidence_not_checked") ) {
			bus.publish(new ChangePartOfLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.UNCHECKED));
		}
		else if ( action.equals("delete") ) {
			bus.publish(new DeletePartOfLinkEvent(activity, userAgent, link));
		}
	}
	
	@Override
	public void signalLinkPopupItemSelected(UUID signalLinkId, String action) {
		// Same key-to-command mapping as partOfLinkPopupItemSelected, producing the signal-link
		// command events.
		SignalLink link = currentMap.findSignalLink(signalLinkId);
		
		if ( action.equals("set_confidence_correct_quiz") ) {
			bus.publish(new ChangeSignalLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.CORRECT_QUIZ_EVIDENCE));
		}
		else if ( action.equals("set_confidence_correct_reading") ) {
			bus.publish(new ChangeSignalLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.CORRECT_READ_EVIDENCE));
		}
		else if ( action.equals("set_confidence_correct") ) {
			bus.publish(new ChangeSignalLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.CORRECT_NO_EVIDENCE));
		}
		else if ( action.equals("set_confidence_maybe_wrong") ) {
			bus.publish(new ChangeSignalLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.MAYBE_WRONG));
		}
		else if ( action.equals("set_confidence_not_checked") ) {
			bus.publish(new ChangeSignalLinkConfidenceEvent(activity, userAgent, link, LinkConfidence.UNCHECKED));
		}
		else if ( action.equals("delete") ) {
			bus.publish(new DeleteSignalLinkEvent(activity, userAgent, link));
		}
	}
	
	@Override
	public void drawingPopupItemSelected(String action) {
		// The action is an entity name, because doShowDrawingPopup uses each name as its item key.
		// The position comes from drawingPopupLocation, which was set when that popup opened.
		bus.publish(new AddEntityEvent(activity, userAgent, action, drawingPopupLocation));
	}
	
	/**
	 * Exit is never blocked here, and willExit answers at once with ReadyToExitEvent.
	 */
	@Override
	protected boolean canExit() {
		return true;
	}
	
	@Override
	protected void willExit(AppWillExitEvent e) {
		bus.publish(new ReadyToExitEvent(this));
	}
	
	@Override
	protected void controllerStartUp() throws Exception {
		// retain here is paired with the no-argument release in controllerShutDown.
		capabilities.retain();
		
		capabilities.register(addConceptCapability);
		// When another agent acquires the capability, adding entities is disabled and the view is
		// forced into select mode. The release callback re-enables the button whoever the releaser
		// is.
		capabilities.addListener(addConceptCapability, new CapabilityListener() {
			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				// disable if another user is acquiring it
				if ( !acquirer.equals(userAgent) ) {
					editorView.disableAddEntity();
					editorView.enterSelectMode();
				}
			}
			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
				// re-enable add entity button
				editorView.enableAddEntity();
			}
		});
		
		capabilities.register(addLinkCapability);
		// Same handling for adding links: another agent's acquire disables the button, and any
		// release re-enables it.
		capabilities.addListener(addLinkCapability, new CapabilityListener() {
			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				// disable if another user is acquiring it
				if ( !acquirer.equals(userAgent) ) {
					editorView.disableAddLink();
					editorView.enterSelectMode();
				}
			}

			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
				// re-enable add link button
				editorView.enableAddLink();
			}
		});
		
		capabilities.register(deleteConceptCapability);
		capabilities.addListener(deleteConceptCapability, new CapabilityListener() {
			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				// disable if another user is acquiring it
				if ( !acquirer.equals(userAgent) ) {
					// The flag is written under lock, then updateDeleteButton re-evaluates it
					// against the current selection. updateDeleteButton takes the same lock again,
					// which works because Java monitors are reentrant.
					synchronized(lock) {
						entityDeleteAllowed = false;
					}
					updateDeleteButton();
				}
			}
			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
				// allow deleting concepts again
				synchronized(lock) {
					entityDeleteAllowed = true;
				}
				updateDeleteButton();
			}
		});
		
		capabilities.register(deleteLinkCapability);
		capabilities.addListener(deleteLinkCapability, new CapabilityListener() {
			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				// disable if another user is acquiring it
				if ( !acquirer.equals(userAgent) ) {
					// One capability gates deleting both link kinds, so both flags change
					// together.
					synchronized(lock) {
						partOfLinkDeleteAllowed = false;
						signalLinkDeleteAllowed = false;
					}
					updateDeleteButton();
				}
			}
			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
				// allow deleting links again
				synchronized(lock) {
					partOfLinkDeleteAllowed = true;
					signalLinkDeleteAllowed = true;
				}
				updateDeleteButton();
			}
		});
		
		capabilities.register(moveObjectsCapability);
		capabilities.addListener(moveObjectsCapability, new CapabilityListener() {
			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				// if someone else is moving objects, your local changes get cleared
				// the map will be re-drawn when it is informed of the new location of elements
				// but selections are cleared
				if ( !acquirer.equals(userAgent) ) {
					doClearSelection();
					editorView.clearSelection();
				}
			}

			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
			}
		});
		
		// Registered without a listener. It is only acquired briefly as a check while building
		// link popups.
		capabilities.register(markLinksCapability);
        
		// invokeAndWait runs initComponents on the Swing event thread and blocks until it
		// finishes. Swing throws an Error if it is called from that thread itself.
		SwingUtilities.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				editorView.initComponents();
			}
			
		});
		
		// Runs after the components exist, on the thread that called controllerStartUp.
		editorView.enterSelectMode();
	}
	
	@Override
	protected void appStarted(AppStartedEvent event) {
	}
	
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
		this.doZoomIn();
	}
	
	@Override
	public void zoomOutRequested() {
		this.doZoomOut();
	}

	@Override
	public void deleteSelectedRequested() {
		// The sets are checked in the order entity, part-of, signal, and the first kind with
		// exactly one selected id is deleted. Each branch acquires its capability so other agents'
		// delete controls are disabled, and releases it once the command is published.
		if ( selectedEntityIds.size() == 1 ) {
			// acquire capability (so that the delete button gets disabled for others)
			if ( capabilities.acquire(deleteConceptCapability, userAgent) ) {
				Entity selectedEntity = currentMap.findEntity(selectedEntityIds.iterator().next());
				if ( deleteApproved(selectedEntity) ) {
					// The fully qualified name refers to the same DeleteEntityEvent type that is
					// imported above.
					bus.publish(new StructuralMapCommandProtocol.DeleteEntityEvent(activity, userAgent, selectedEntity));
				}
				
				// release capability (so that it can be acquired again)
				capabilities.release(deleteConceptCapability, userAgent);
			}
		}
		else if ( selectedPartOfLinkIds.size() == 1 ) {
			if ( capabilities.acquire(deleteLinkCapability, userAgent) ) {
				PartOfLink selectedPartOfLink = currentMap.findPartOfLink(selectedPartOfLinkIds.iterator().next());
				bus.publish(new StructuralMapCommandProtocol.DeletePartOfLinkEvent(activity, userAgent, selectedPartOfLink));
				
				capabilities.release(deleteLinkCapability, userAgent);
			}
		}
		else if ( selectedSignalLinkIds.size() == 1 ) {
			if ( capabilities.acquire(deleteLinkCapability, userAgent) ) {
				SignalLink selectedSignalLink = currentMap.findSignalLink(selectedSignalLinkIds.iterator().next());
				bus.publish(new StructuralMapCommandProtocol.DeleteSignalLinkEvent(activity, userAgent, selectedSignalLink));
				
				capabilities.release(deleteLinkCapability, userAgent);
			}
		}
	}
	
	@Override
	public void entityCreateDialogSubmitted(String name) {
		// Hides the dialog and returns to select mode before publishing, then releases the
		// capability acquired in entityLocationSelected.
		editorView.hideDropdownEntityCreateDialog();
		editorView.enterSelectMode();
		
		bus.publish(new StructuralMapCommandProtocol.AddEntityEvent(activity, userAgent, name, newEntityCenter));
	
		capabilities.release(addConceptCapability, userAgent);
	}
	
	@Override
	public void entityCreateDialogCancelled() {
		editorView.hideDropdownEntityCreateDialog();
		editorView.enterSelectMode();
		
		capabilities.release(addConceptCapability, userAgent);
	}
	
	@Override
	public void partOfLinkCreateDialogSubmitted() {
		editorView.hideLinkCreateDialog();
		editorView.enterSelectMode();
		
		// The new link sits midway between the two entity centres. Example: source (0,0) and
		// target (100,40) give (50,20).
		Point newLinkCenter = new Point((newLinkSource.getCenter().getX()+newLinkTarget.getCenter().getX())/2.0, 
				(newLinkSource.getCenter().getY()+newLinkTarget.getCenter().getY())/2.0);
		
		bus.publish(new StructuralMapCommandProtocol.AddPartOfLinkEvent(activity, userAgent, newLinkSource, newLinkTarget, newLinkCenter));
	
		capabilities.release(addLinkCapability, userAgent);
	}
	
	@Override
	public void signalLinkCreateDialogSubmitted() {
		editorView.hideLinkCreateDialog();
		editorView.enterSelectMode();
		
		Point newLinkCenter = new Point((newLinkSource.getCenter().getX()+newLinkTarget.getCenter().getX())/2.0, 
				(newLinkSource.getCenter().getY()+newLinkTarget.getCenter().getY())/2.0);
		
		bus.publish(new StructuralMapCommandProtocol.AddSignalLinkEvent(activity, userAgent, newLinkSource, newLinkTarget, newLinkCenter));
	
		capabilities.release(addLinkCapability, userAgent);
	}
	
	
	@Override
	public void linkCreateDialogCancelled() {
		// Cancelling publishes nothing and only releases the capability held since
		// newLinkRequested.
		editorView.hideLinkCreateDialog();
		editorView.enterSelectMode();
		
		capabilities.release(addLinkCapability, userAgent);
	}
	

	//---------------------------------------------------------------------
	//  Actions triggered by other models
	//---------------------------------------------------------------------
	
	@Subscribe
	public void handleEntityAddedEvent(EntityAddedEvent event) {
		// Events are matched by reference to this controller's Activity object, so only events
		// carrying that same instance are handled. All the handlers below use the same filter.
		if ( event.getActivity() != activity ) {
			return;
		}
		
		// Every change event carries the whole resulting map, which replaces the cached one
		// instead of being applied as a diff.
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handleEntityDeletedEvent(EntityDeletedEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handlePartOfLinkAddedEvent(PartOfLinkAddedEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handleSignalLinkAddedEvent(SignalLinkAddedEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handlePartOfLinkDeletedEvent(PartOfLinkDeletedEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handleSignalLinkDeletedEvent(SignalLinkDeletedEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handleMapObjectsMovedEvent(MapObjectsMovedEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handlePartOfLinkConfidenceChangedEvent(PartOfLinkConfidenceChangedEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handleSignalLinkConfidenceChangedEvent(SignalLinkConfidenceChangedEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handleStructuralMapLoadedEvent(StructuralMapLoadedEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		// A loaded event exposes its map through getMap instead of getResultingMap, but it is
		// handled the same way.
		doUpdateMap(event.getMap());
	}
	
	@Subscribe
	public void handleStructuralMapSet(StructuralMapSetEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doUpdateMap(event.getResultingMap());
	}
	
	@Subscribe
	public void handleExpertMapSet(ExpertMapSetEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		// Only affects the names offered by later popups and dialogs. The view is not refreshed
		// here.
		this.expertMap = event.getExpertMap();
	}
	
	@Subscribe
	public void handleHighlightEntityEvent(HighlightEntityEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		// Highlight commands update local state and the view, and are then re-published as the
		// matching update event with the same actor.
		doHighlightEntity(event.getActor(), event.getEntity(), event.getColor());
	}
	
	@Subscribe
	public void handleHighlightPartOfLinkEvent(HighlightPartOfLinkEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doHighlightPartOfLink(event.getActor(), event.getLink(), event.getColor());
	}
	
	@Subscribe
	public void handleHighlightSignalLinkEvent(HighlightSignalLinkEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doHighlightSignalLink(event.getActor(), event.getLink(), event.getColor());
	}
	
	@Subscribe
	public void handleClearEntityHighlightEvent(ClearEntityHighlightEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doClearEntityHighlight(event.getActor(), event.getEntity());
	}
	
	@Subscribe
	public void handleClearPartOfLinkHighlightEvent(ClearPartOfLinkHighlightEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doClearPartOfLinkHighlight(event.getActor(), event.getLink());
	}
	
	@Subscribe
	public void handleClearSignalLinkHighlightEvent(ClearSignalLinkHighlightEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doClearSignalLinkHighlight(event.getActor(), event.getLink());
	}
	
	@Subscribe
	public void handleClearAllHighlightsEvent(ClearAllHighlightsEvent event) {
		if ( event.getActivity() != activity ) {
			return;
		}
		
		doClearAllHiglights(event.getActor());
	}
	
	
	/**
	 * Example: 1.0 becomes 1.1. Because 0.1f is not exact, a step may land just below 2.0; the
	 * next step then overshoots, and Math.min pins scale to exactly 2.0.
	 */
	private void doZoomIn() {
		scale = Math.min(MAX_SCALE, scale+0.1f);
		editorView.setScale(scale);
		updateZoomButtons();
	}
	
	private void doZoomOut() {
		// Mirrors doZoomIn. Math.max pins scale to exactly 0.1 once a step would go below it.
		scale = Math.max(MIN_SCALE, scale-0.1f);
		editorView.setScale(scale);
		updateZoomButtons();
	}
	
	private void updateZoomButtons() {
		// Inclusive comparisons disable each button once scale is pinned to its bound.
		if ( scale >= MAX_SCALE ) {
			editorView.disableZoomIn();
		}
		else {
			editorView.enableZoomIn();
		}
		
		if ( scale <= MIN_SCALE ) {
			editorView.disableZoomOut();
		}
		else {
			editorView.enableZoomOut();
		}
	}
	
	/**
	 * Delete is enabled only when exactly one element is selected across all three sets and that
	 * kind's flag allows it. Example: one entity plus one part-of link gives disabled. A single
	 * entity while another agent holds delete-concept also gives disabled.
	 */
	private void updateDeleteButton() {
		synchronized(lock) {
			// allow deletion if exactly one item is selected, of a deletable type
			// and if that type can be deleted
		
			if ( entityDeleteAllowed && selectedEntityIds.size() == 1 && selectedPartOfLinkIds.isEmpty() && selectedSignalLinkIds.isEmpty() ) {
				editorView.enableDelete();
			}
			else if ( partOfLinkDeleteAllowed && selectedEntityIds.isEmpty() && selectedPartOfLinkIds.size() == 1 && selectedSignalLinkIds.isEmpty() ) {
				editorView.enableDelete();
			}
			else if ( signalLinkDeleteAllowed && selectedEntityIds.isEmpty() && selectedPartOfLinkIds.isEmpty() && selectedSignalLinkIds.size() == 1 ) {
				editorView.enableDelete();
			}
			else {
				editorView.disableDelete();
			}
		}
	}
	
	/**
	 * Gathers every part-of and signal link where the entity is the source or the target into one
	 * set, so duplicates collapse under Link.equals. With no links it approves without asking.
	 * Otherwise the view asks the user to confirm, listing those links.
	 */
	private boolean deleteApproved(Entity e) {
		Set<Link> links = Sets.newHashSet();
		links.addAll(currentMap.findPartOfLinksBySource(e));
		links.addAll(currentMap.findPartOfLinksByTarget(e));
		links.addAll(currentMap.findSignalLinksBySource(e));
		links.addAll(currentMap.findSignalLinksByTarget(e));
		
		if ( links.size() == 0 ) {
			// no dependent links - go ahead and delete
			return true;
		}
		else {
			return editorView.requestDeleteConfirmation(e, links);
		}
	}

	/**
	 * Stores the centre for entityCreateDialogSubmitted. It uses the same name filter as
	 * doShowDrawingPopup, but the names stay in expert-map order, unsorted.
	 */
	private void doShowCreateEntityDialog(Point newEntityCenter) {
		this.newEntityCenter = newEntityCenter;
		
		List<String> remainingNames = Lists.newArrayList();
		for ( Entity entity : expertMap.getEntities() ) {
			if ( currentMap.findEntityByName(entity.getName()) == null ) {
				remainingNames.add(entity.getName());
			}
		}
		if ( remainingNames.size() > 0 ) {
			editorView.showDropdownEntityCreateDialog(remainingNames);
		}
		else {
			// With nothing left to add, no dialog will release the capability acquired in
			// entityLocationSelected, so it is released here.
			editorView.displayMessageDialog("There are no more concepts to add");
			editorView.enterSelectMode();
			capabilities.release(addConceptCapability, userAgent);
		}
	}
	
	/**
	 * checkArgument requires the element to exist in currentMap. The colour is stored under the
	 * id, replacing any earlier colour. The view and the published event receive currentMap's
	 * instance, not the one carried by the command.
	 */
	private void doHighlightEntity(Agent agent, Entity entity, Color color) {
		Entity highlightedEntity = currentMap.findEntity(entity.getId());
		checkArgument(highlightedEntity != null);
		
		entityHighlights.put(entity.getId(), color);
		editorView.addEntityHighlight(highlightedEntity, color);
		
		bus.publish(new EntityHighlightedEvent(activity, agent, highlightedEntity, color));
	}
	
	/**
	 * Same steps as doHighlightEntity, applied to a part-of link.
	 */
	private void doHighlightPartOfLink(Agent agent, PartOfLink link, Color color) {
		PartOfLink highlightedPartOfLink = currentMap.findPartOfLink(link.getId());
		checkArgument(highlightedPartOfLink != null);
		
		partOfLinkHighlights.put(link.getId(), color);
		editorView.addPartOfLinkHighlight(highlightedPartOfLink, color);
		
		bus.publish(new PartOfLinkHighlightedEvent(activity, agent, highlightedPartOfLink, color));
	}
	
	/**
	 * Same steps as doHighlightEntity, applied to a signal link.
	 */
	private void doHighlightSignalLink(Agent agent, SignalLink link, Color color) {
		SignalLink highlightedSignalLink = currentMap.findSignalLink(link.getId());
		checkArgument(highlightedSignalLink != null);
		
		signalLinkHighlights.put(link.getId(), color);
		editorView.addSignalLinkHighlight(highlightedSignalLink, color);
		
		bus.publish(new SignalLinkHighlightedEvent(activity, agent, highlightedSignalLink, color));
	}
	
	/**
	 * Removing an id that is not highlighted changes nothing in the map. The view is still told to
	 * clear it, and the event is still published.
	 */
	private void doClearEntityHighlight(Agent agent, Entity entity) {
		Entity highlightedEntity = currentMap.findEntity(entity.getId());
		checkArgument(highlightedEntity != null);
		
		entityHighlights.remove(entity.getId());
		editorView.clearEntityHighlight(highlightedEntity);
		
		bus.publish(new EntityHighlightClearedEvent(activity, agent, highlightedEntity));
	}
	
	/**
	 * Same steps as doClearEntityHighlight, for a part-of link.
	 */
	private void doClearPartOfLinkHighlight(Agent agent, PartOfLink link) {
		PartOfLink highlightedPartOfLink = currentMap.findPartOfLink(link.getId());
		checkArgument(highlightedPartOfLink != null);
		
		partOfLinkHighlights.remove(link.getId());
		editorView.clearPartOfLinkHighlight(highlightedPartOfLink);
		
		bus.publish(new PartOfLinkHighlightClearedEvent(activity, agent, highlightedPartOfLink));
	}
	
	/**
	 * Same steps as doClearEntityHighlight, for a signal link.
	 */
	private void doClearSignalLinkHighlight(Agent agent, SignalLink link) {
		SignalLink highlightedSignalLink = currentMap.findSignalLink(link.getId());
		checkArgument(highlightedSignalLink != null);
		
		signalLinkHighlights.remove(link.getId());
		editorView.clearSignalLinkHighlight(highlightedSignalLink);
		
		bus.publish(new SignalLinkHighlightClearedEvent(activity, agent, highlightedSignalLink));
	}
	
	private void doClearAllHiglights(Agent agent) {
		
		// Each map is fully iterated before clear() is called. Clearing during the loop would
		// throw ConcurrentModificationException.
		for ( UUID entityId : entityHighlights.keySet() ) {
			editorView.clearEntityHighlight(currentMap.findEntity(entityId));
		}
		entityHighlights.clear();
		
		for ( UUID partOfLinkId : partOfLinkHighlights.keySet() ) {
			editorView.clearPartOfLinkHighlight(currentMap.findPartOfLink(partOfLinkId));
		}
		partOfLinkHighlights.clear();
		
		for ( UUID signalLinkId : signalLinkHighlights.keySet() ) {
			editorView.clearSignalLinkHighlight(currentMap.findSignalLink(signalLinkId));
		}
		signalLinkHighlights.clear();
		
		// A single summary event is published for all the cleared highlights, not one event per
		// element.
		bus.publish(new AllHighlightsClearedEvent(activity, agent));
	}
	
	private void doUpdateMap(StructuralMap structuralMap) {
		// Selection sets and highlight maps are left untouched, so they can still hold ids that
		// are absent from the new map.
		currentMap = structuralMap;
		editorView.setStructuralMap(currentMap);
	}

	@Override
	public void saveMapRequested() {
		// Saving is done entirely by the view. No event is published.
		editorView.saveMapAsImage();
	}
}
