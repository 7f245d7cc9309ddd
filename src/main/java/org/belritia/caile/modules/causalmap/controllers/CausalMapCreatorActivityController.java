/*
 * Applies edit commands to one activity's causal map and broadcasts update events on the event
 * bus. Each subscribed handler ignores events for other activities. Most handlers take the
 * map-edit capability for the acting agent before touching the map and give it back afterwards. A
 * private do-method then rebuilds the affected entities or links, writes the new map through the
 * reader/writer service, and publishes an update event carrying that map and the service's current
 * serial number. Startup retains both services and registers the capability, shutdown releases
 * both services, and app start publishes the map as loaded.
 */
package org.belritia.caile.modules.causalmap.controllers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.belritia.caile.AbstractActivityController;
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
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.AddCausalLinkEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.AddEntityEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.ChangeCausalLinkConfidenceEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.ChangeCausalLinkEffectEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.ChangeCausalLinkLabelEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.ChangeEntityNameEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.DeleteCausalLinkEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.DeleteEntityEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.MoveCausalMapElementsEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.SetCausalMapEvent;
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
import org.belritia.caile.modules.causalmap.services.CausalMapReaderWriterService;
import org.belritia.caile.protocols.AppLifeCycleProtocol.AppStartedEvent;
import org.belritia.caile.protocols.AppLifeCycleProtocol.AppWillExitEvent;
import org.belritia.caile.protocols.AppLifeCycleProtocol.ReadyToExitEvent;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;

public class CausalMapCreatorActivityController extends AbstractActivityController {
	public static final String MAP_EDIT_CAP = "map-edit";
	private final CapabilityService capabilities;
	/**
	 * Holds the current map and its serial number; every publish reads the serial number after the
	 * write, so the number sent matches the map in the same event.
	 */
	private final CausalMapReaderWriterService userMap;
	
	private Capability mapEditCapability;
	
	@Inject
	public CausalMapCreatorActivityController(EventBusService bus, Activity activity, @UserAgent
			Agent userAgent, CapabilityService capabilities, CausalMapReaderWriterService userMap) {
		super(bus, activity, userAgent);
		this.capabilities = capabilities;
		this.userMap = userMap;
		this.mapEditCapability = Capability.getInstance(activity.getName(), MAP_EDIT_CAP);
	}

	@Override
	protected void appStarted(AppStartedEvent event) {
		// Publishes whatever map the service holds at app start, with no actor, so listeners can
		// draw the initial state.
		bus.publish(new CausalMapLoadedEvent(activity, userMap.getMap(), userMap.getMapSerialNumber()));
	}

	@Override
	protected boolean canExit() {
		// Nothing here needs finishing before exit, so willExit answers at once with
		// ReadyToExitEvent.
		return true;
	}

	@Override
	protected void willExit(AppWillExitEvent event) {
		bus.publish(new ReadyToExitEvent(this));
	}
	
	@Override
	protected void activityControllerStartUp() throws Exception {
		// The retain calls here are paired with the release calls in activityControllerShutDown;
		// the capability must be registered before any handler tries to acquire it.
		capabilities.retain();
		capabilities.register(mapEditCapability);
		userMap.retain();
	}

	@Override
	protected void activityControllerShutDown() throws Exception {
		capabilities.release();
		userMap.release();
	}
	
	@Subscribe
	public void handleSetCausalMap(SetCausalMapEvent event) {
		// Activities are compared by reference, so an event for a different Activity instance is
		// ignored even if it has the same name.
		if(event.getActivity() != activity)
			return;
		// If acquire returns false, for example because another agent holds the capability, the
		// command is dropped and no event is published.
		if(capabilities.acquire(mapEditCapability, event.getActor())) {
			// setMap returns the map as stored, and that returned map is what gets published.
			CausalMap map = userMap.setMap(event.getMap());
			bus.publish(new CausalMapSetEvent(activity, event.getActor(), map, userMap.getMapSerialNumber()));
			capabilities.release(mapEditCapability, event.getActor());
		}
	}

	@Subscribe
	public void handleAddEntityEvent(AddEntityEvent event) {
		if(event.getActivity() != activity)
			return;
		if(capabilities.acquire(mapEditCapability, event.getActor())) {
			try {
				// Entity names must be unique: a name already in the map makes checkArgument throw
				// IllegalArgumentException, and the finally block still releases the capability.
				Preconditions.checkArgument(userMap.findEntityByName(event.getName()) == null);
				Entity newEntity = Entity.builder(event.getName(), event.getCenter()).build();
				doAddEntity(event.getActor(), newEntity);
			} finally {
				capabilities.release(mapEditCapability, event.getActor());
			}
		}
	}

	@Subscribe
	public void handleEntityNameChangedEvent(ChangeEntityNameEvent event) {
		if(event.getActivity() != activity)
			return;
		// Renaming only checks that the entity exists; unlike most edits, it takes no capability.
		Preconditions.checkNotNull(userMap.findEntity(event.getEntity().getId()));
		doChangeEntityName(event.getActor(), event.getEntity(), event.getName());
	}

	/**
	 * Links hold entity objects, so a rename rebuilds every link touching the entity. For example,
	 * with links A→B and C→A, both are removed, A is replaced by A', then A'→B and C→A' are added
	 * with the same label, sign, center and confidence. The whole change goes into the service in
	 * one setMap call.
	 */
	private void doChangeEntityName(Agent actor, Entity entity, String name) {
		Entity changedEntity = userMap.findEntity(entity.getId());
		
		Set<CausalLink> affectedLinksBySource, affectedLinksByTarget;
		affectedLinksBySource = Sets.newHashSet();
		affectedLinksByTarget = Sets.newHashSet();
		
		// Links are gathered from the stored entity before the map is rebuilt, since the rebuilt
		// links must point at the renamed copy.
		affectedLinksBySource.addAll(userMap.findCausalLinksBySource(changedEntity));
		affectedLinksByTarget.addAll(userMap.findCausalLinksByTarget(changedEntity));
		
		// Starts from the caller's entity copy and replaces only the name.
		changedEntity = Entity.builder(entity).setName(name).build();
		
		// Removing the old links first means the map never holds a link whose entity has already
		// been replaced.
		CausalMap.Builder mapBuilder = CausalMap.builder(userMap.getMap());
		for(CausalLink link : affectedLinksBySource)
			mapBuilder.removeCausalLink(link);
		for(CausalLink link : affectedLinksByTarget)
			mapBuilder.removeCausalLink(link);
		mapBuilder.updateEntity(userMap.findEntity(entity.getId()), changedEntity);
		for(CausalLink link : affectedLinksBySource) {
			CausalLink newLink = CausalLink.builder(changedEntity, link.getTarget(), link.getLabel(), link.getSign(), link.getCenter()).setLinkConfidence(link.getLinkConfidence()).build();
			mapBuilder.addCausalLink(newLink);
		}
		for(CausalLink link : affectedLinksByTarget) {
			CausalLink newLink = CausalLink.builder(link.getSource(), changedEntity, link.getLabel(), link.getSign(), link.getCenter()).setLinkConfidence(link.getLinkConfidence()).build();
			mapBuilder.addCausalLink(newLink);
		}
		CausalMap map = mapBuilder.build();
		userMap.setMap(map);
		// The old name reported comes from the entity in the command, not from the stored entity.
		bus.publish(new EntityNameChangedEvent(activity, actor, entity, entity.getName(), name, map, userMap.getMapSerialNumber()));
	}

	@Subscribe
	public void handleDeleteEntityEvent(DeleteEntityEvent event) {
		if(event.getActivity() != activity)
			return;
		if(capabilities.acquire(mapEditCapability, event.getActor())) {
			try {
				// Existence is checked here and again inside doDeleteEntity; either failure
				// throws, and the finally block releases the capability.
				Preconditions.checkNotNull(userMap.findEntity(event.getEntity().getId()));
				doDeleteEntity(event.getActor(), event.getEntity());
			} finally {
				capabilities.release(mapEditCapability, event.getActor());
			}
		}
	}

	@Subscribe
	public void handleAddCausalLinkEvent(AddCausalLinkEvent event) {
		if(event.getActivity() != activity)
			return;
		if(capabilities.acquire(mapEditCapability, event.getActor())) {
			try {
				// The new link is built entirely from event fields; checks on its source and
				// target are left to the service's addCausalLink.
				CausalLink newLink = CausalLink.builder(event.getSource(), event.getTarget(), event.getLabel(), event.getSign(), event.getCenter()).setLinkConfidence(event.getConfidence()).build();
				doAddCausalLink(event.getActor(), newLink);
			} finally {
				capabilities.release(mapEditCapability, event.getActor());
			}
		}
	}

	@Subscribe
	public void handleDeleteCausalLinkEvent(DeleteCausalLinkEvent event) {
		if(event.getActivity() != activity)
			return;
		if(capabilities.acquire(mapEditCapability, event.getActor())) {
			try {
				doDeleteCausalLink(event.getActor(), event.getCausalLink());
			} finally {
				capabilities.release(mapEditCapability, event.getActor());
			}
		}
	}

	@Subscribe
	public void handleChangeCausalLinkEffectEvent(ChangeCausalLinkEffectEvent event) {
		if(event.getActivity() != activity)
			return;
		if(capabilities.acquire(mapEditCapability, event.getActor())) {
			try {
				doChangeCausalLinkEffect(event.getActor(), event.getCausalLink(), event.getSign());
			} finally {
				capabilities.release(mapEditCapability, event.getActor());
			}
		}
	}

	@Subscribe
	public void handleChangeCausalLinkLabelEvent(ChangeCausalLinkLabelEvent event) {
		if(event.getActivity() != activity)
			return;
		if(capabilities.acquire(mapEditCapability, event.getActor())) {
			try {
				doChangeCausalLinkLabel(event.getActor(), event.getCausalLink(), event.getLabel());
			} finally {
				capabilities.release(mapEditCapability, event.getActor());
			}
		}
	}

	@Subscribe
	public void handleSetCausalLinkConfidence(ChangeCausalLinkConfidenceEvent event) {
		if(event.getActivity() != activity)
			return;
		if(capabilities.acquire(mapEditCapability, event.getActor())) {
			try {
				doUpdateCausalLinkConfidence(event.getActor(), event.getLink(), event.getNewConfidence());
			} finally {
				capabilities.release(mapEditCapability, event.getActor());
			}
		}
	}

	@Subscribe
	public void handleMoveMapElementsRequest(MoveCausalMapElementsEvent event) {
		if(event.getActivity() != activity)
			return;
		// Moves take no capability, unlike most edits.
		doMoveMapElements(event.getActor(), event.getMovedEntities(), event.getMovedCausalLinks());
	}

	private void doAddEntity(Agent agent, Entity entity) {
		CausalMap map = userMap.addEntity(entity);
		bus.publish(new EntityAddedEvent(activity, agent, entity, map, userMap.getMapSerialNumber()));
	}

	private void doDeleteEntity(Agent agent, Entity entity) {
		// The stored entity, not the caller's copy, is what the deletion event reports.
		Entity removedEntity = userMap.findEntity(entity.getId());
		Preconditions.checkArgument(removedEntity != null);
		
		// Links are collected before deleteEntity changes the map, so the event can list every
		// link that was attached to the entity as source or target.
		Set<CausalLink> removedCausalLinks = Sets.newHashSet();
		removedCausalLinks.addAll(userMap.findCausalLinksBySource(removedEntity));
		removedCausalLinks.addAll(userMap.findCausalLinksByTarget(removedEntity));
		
		CausalMap map = userMap.deleteEntity(entity.getId());
		bus.publish(new EntityDeletedEvent(activity, agent, removedEntity, removedCausalLinks, map, userMap.getMapSerialNumber()));
	}

	private void doAddCausalLink(Agent agent, CausalLink link) {
		CausalMap map = userMap.addCausalLink(link);
		bus.publish(new CausalLinkAddedEvent(activity, agent, link, map, userMap.getMapSerialNumber()));
	}

	private void doDeleteCausalLink(Agent actor, CausalLink link) {
		// Throws IllegalArgumentException when the link's id is not in the map, before any change
		// is made.
		Preconditions.checkArgument(userMap.findCausalLink(link.getId()) != null);
		CausalMap map = userMap.deleteCausalLink(link);
		bus.publish(new CausalLinkDeletedEvent(activity, actor, link, map, userMap.getMapSerialNumber()));
	}

	/**
	 * Builds the new link from the given link with label and sign replaced, writes it in place of
	 * the stored one, then publishes one event per field that actually differs. Both, one or none
	 * may fire; if neither changed, the map is still written but nothing is published.
	 */
	private void doUpdateCausalLink(Agent agent, CausalLink link, String label, Sign effect) {
		CausalLink oldLink = userMap.findCausalLink(link.getId());
		Preconditions.checkArgument(oldLink != null);
		
		CausalLink newLink = CausalLink.builder(link).setLabel(label).setSign(effect).build();
		
		CausalMap map = userMap.changeCausalLink(oldLink, newLink);
		
		if(!oldLink.getLabel().equals(newLink.getLabel())) {
			bus.publish(new CausalLinkLabelChangedEvent(activity, agent, newLink, oldLink.getLabel(), newLink.getLabel(), map, userMap.getMapSerialNumber()));
		}
		if(!oldLink.getSign().equals(newLink.getSign())) {
			// For a sign change, the link carried by the event is rebuilt with confidence
			// UNCHECKED after the map write.
			newLink = CausalLink.builder(link).setLabel(label).setSign(effect).setLinkConfidence(LinkConfidence.UNCHECKED).build();
			bus.publish(new CausalLinkSignChangedEvent(activity, agent, newLink, oldLink.getSign(), newLink.getSign(), map, userMap.getMapSerialNumber()));
		}
	}
	
	private void doChangeCausalLinkEffect(Agent agent, CausalLink link, Sign effect) {
		CausalLink oldLink = userMap.findCausalLink(link.getId());
		Preconditions.checkArgument(oldLink != null);
		// Passes the stored link and its stored label, so only the sign changes.
		doUpdateCausalLink(agent, oldLink, oldLink.getLabel(), effect);
	}

	private void doChangeCausalLinkLabel(Agent agent, CausalLink link, String label) {
		CausalLink oldLink = userMap.findCausalLink(link.getId());
		Preconditions.checkArgument(oldLink != null);
		// Passes the stored link and its stored sign, so only the label changes.
		doUpdateCausalLink(agent, oldLink, label, oldLink.getSign());
	}

	private void doUpdateCausalLinkConfidence(Agent agent, CausalLink link,
			LinkConfidence newConfidence) {
		// The old confidence and the link replaced in the map both come from the link in the
		// command, not from a lookup in the service.
		LinkConfidence oldConfidence = link.getLinkConfidence();
		CausalLink newLink = CausalLink.builder(link).setLinkConfidence(newConfidence).build();
		CausalMap map = userMap.changeCausalLink(link, newLink);
		bus.publish(new CausalLinkConfidenceChangedEvent(activity, agent, newLink, oldConfidence, newConfidence, map, userMap.getMapSerialNumber()));
	}
	
	/**
	 * Builds a moved copy of each listed entity and link with the new center and keeps two views
	 * of them. The old and new maps keyed by id go into the event, and the old-to-new maps go to
	 * the service. For example, movedEntities {id1 → (10,20)} gives oldEntities {id1 → stored
	 * entity} and newEntities {id1 → same entity centered at (10,20)}.
	 */
	private void doMoveMapElements(Agent actor, Map<UUID, Point> movedEntities, Map<UUID, Point> movedCausalLinks) {
		Map<UUID, Entity> oldEntities, newEntities;
		Map<UUID, CausalLink> oldCausalLinks, newCausalLinks;
		oldEntities = Maps.newHashMap();
		newEntities = Maps.newHashMap();
		oldCausalLinks = Maps.newHashMap();
		newCausalLinks = Maps.newHashMap();
		
		Map<Entity, Entity> oldNewEntities = Maps.newHashMap();
		Map<CausalLink, CausalLink> oldNewLinks = Maps.newHashMap();
		
		for(UUID entityID : movedEntities.keySet()) {
			Entity oldEntity, newEntity;
			
			// Ids are looked up in the current map, and the stored entity becomes the old value.
			oldEntity = userMap.findEntity(entityID);
			newEntity = Entity.builder(oldEntity).setCenter(movedEntities.get(entityID)).build();
			
			oldEntities.put(oldEntity.getId(), oldEntity);
			newEntities.put(newEntity.getId(), newEntity);
			
			oldNewEntities.put(oldEntity, newEntity);
		}
		for(UUID linkID : movedCausalLinks.keySet()) {
			CausalLink oldLink, newLink;
			
			oldLink = userMap.findCausalLink(linkID);
			// Only the center is replaced; label, sign, endpoints and confidence are copied from
			// the stored link.
			newLink = CausalLink.builder(oldLink).setCenter(movedCausalLinks.get(linkID)).build();
			
			oldCausalLinks.put(oldLink.getId(), oldLink);
			newCausalLinks.put(newLink.getId(), newLink);
			
			oldNewLinks.put(oldLink, newLink);
		}
		
		// Every moved entity and link is applied in a single call, and one event then reports them
		// all together with the resulting map.
		CausalMap map = userMap.changeMapElements(oldNewEntities, oldNewLinks);
		
		bus.publish(new MapObjectsMovedEvent(activity, actor, oldEntities, newEntities,
				oldCausalLinks, newCausalLinks, map, userMap.getMapSerialNumber()));

	}
}
