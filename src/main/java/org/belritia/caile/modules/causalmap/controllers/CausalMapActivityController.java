/*
 * Turns causal-map edit commands from the event bus into changes on the user's map, and publishes
 * an update event after each change. Each subscribed handler ignores events for other activities,
 * takes the map-edit capability for the acting agent, calls a private do-method, and releases the
 * capability in a finally block. The do-methods build new elements with builders, pass them to the
 * reader-writer service, and publish the returned map with the service's serial number. The expert
 * map is only read: an entity may be added only if the expert map has one with the same name.
 * Start-up retains the services and registers the capability, and shut-down releases them in the
 * reverse order.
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
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.modules.causalmap.services.CausalMapReaderWriterService;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;

public class CausalMapActivityController extends
        AbstractActivityController {
    
    /**
     * Joined with the activity name in the constructor, so each activity gets its own map-edit
     * capability instead of one shared by all activities.
     */
    public static final String MAP_EDIT_CAP = "map-edit";

    private final CapabilityService capabilities;
    /**
     * Every mutating call on this service returns a CausalMap. That map is published together with
     * getMapSerialNumber(), which is read right after the call, so listeners get the map and
     * serial number from the same change.
     */
    private final CausalMapReaderWriterService userMap;
    /**
     * Reference map that supplies the allowed entity names and their plurality. This class only
     * calls findEntityByName on it.
     */
    private final CausalMap expertMap; 
    private final Capability mapEditCapability;
    
    @Inject
    public CausalMapActivityController(EventBusService bus, Activity activity,
            @UserAgent Agent userAgent,
            CausalMapReaderWriterService userMap, CapabilityService capabilities, 
            CausalMap expertMap) {
        
        super(bus, activity, userAgent);
        
        this.userMap = userMap;
        this.capabilities = capabilities;
        this.expertMap = expertMap;
        this.mapEditCapability = Capability.getInstance(activity.getName(), MAP_EDIT_CAP);
    }
    
    @Override
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
        // Sends the current map and its serial number so listeners can start from the stored
        // state.
        bus.publish(new CausalMapUpdateProtocol.CausalMapLoadedEvent(activity, userMap.getMap(), userMap.getMapSerialNumber()));
    }    
    
    @Override
    protected boolean canExit() {
        // Exit is never blocked here, and no pending work is checked.
        return true;        
    }
    
    @Override
    protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
        // Replies to the exit notice at once, because this controller has nothing to flush first.
        bus.publish(new AppLifeCycleProtocol.ReadyToExitEvent(this));
    }    

    @Override
    protected void activityControllerStartUp() throws Exception {
        // Both services are retained before the capability is registered. The capability service
        // must be live before register is called.
        userMap.retain();
        capabilities.retain();
        capabilities.register(mapEditCapability);
    }

    @Override
    protected void activityControllerShutDown() throws Exception {
        // Released in the reverse order of the retains in activityControllerStartUp.
        capabilities.release();
        userMap.release();
    }
    
    @Subscribe
    public void handleAddEntityEvent(CausalMapCommandProtocol.AddEntityEvent event) { 
        // The bus is shared, so commands for other activities also arrive here. The check is by
        // identity, so only this exact Activity instance is served.
        if (event.getActivity() != activity) {
            return;
        }        
        
        // If acquire returns false, the command is dropped without an event. The finally block
        // releases the capability even when a Preconditions check throws, and that exception still
        // leaves the handler.
        if (this.capabilities.acquire(this.mapEditCapability, event.getActor())) {
            try {
                // A name already in the user map fails with IllegalArgumentException. A name the
                // expert map lacks fails with NullPointerException on the next line.
                Preconditions.checkArgument(userMap.findEntityByName(event.getName()) == null);
                Preconditions.checkNotNull(expertMap.findEntityByName(event.getName()));
                // Plurality is copied from the expert entity of the same name, so the event cannot
                // set it.
                Entity newEntity = Entity.builder(event.getName(), event.getCenter())
                        .setPlurality(expertMap.findEntityByName(event.getName()).getPlurality())
                        .build();
                doAddEntity(event.getActor(), newEntity);
            } finally {
                this.capabilities.release(this.mapEditCapability, event.getActor());
            }
        }
    }
    
    @Subscribe
    public void handleDeleteEntityEvent(CausalMapCommandProtocol.DeleteEntityEvent event) {
        if (event.getActivity() != activity) {
            return;
        }        
        
        if (this.capabilities.acquire(this.mapEditCapability, event.getActor())) {
            try {
                // Fails early with NullPointerException if the id is not in the user map.
                // doDeleteEntity repeats the lookup as an argument check.
                Preconditions.checkNotNull(userMap.findEntity(event.getEntity().getId()));
                doDeleteEntity(event.getActor(), event.getEntity());
            } finally {
                this.capabilities.release(this.mapEditCapability, event.getActor());
            }
        }
    }
    
    @Subscribe
    public void handleAddCausalLinkEvent(CausalMapCommandProtocol.AddCausalLinkEvent event) {
        if (event.getActivity() != activity) {
            return;
        }        
        
        if (this.capabilities.acquire(this.mapEditCapability, event.getActor())) {
            try {
                // Built straight from the event fields. This handler does not check that the
                // source and target are present in the user map.
                CausalLink newLink = CausalLink.builder(event.getSource(), event.getTarget(), 
                        event.getLabel(), event.getSign(), event.getCenter())
                        .setLinkConfidence(event.getConfidence())
                        .build();
                doAddCausalLink(event.getActor(), newLink);
            } finally {
                this.capabilities.release(this.mapEditCapability, event.getActor());
            }
        }
    }
    
    @Subscribe
    public void handleDeleteCausalLinkEvent(CausalMapCommandProtocol.DeleteCausalLinkEvent event) {
        if (event.getActivity() != activity) {
            return;
        }        
        
        if (this.capabilities.acquire(this.mapEditCapability, event.getActor())) {
            try {
                // The existence check happens inside doDeleteCausalLink.
                doDeleteCausalLink(event.getActor(), event.getCausalLink());
            } finally {
                this.capabilities.release(this.mapEditCapability, event.getActor());
            }
        }
    } 
    
    @Subscribe
    public void handleChangeCausalLinkEffectEvent(CausalMapCommandProtocol.ChangeCausalLinkEffectEvent event) {
        if (event.getActivity() != activity) {
            return;
        }                
        
        if (this.capabilities.acquire(this.mapEditCapability, event.getActor())) {
            try {
                // The sign change goes through doUpdateCausalLink, which also resets confidence
                // when the sign really changes.
                doChangeCausalLinkEffect(event.getActor(), event.getCausalLink(), event.getSign());
            } finally {
                this.capabilities.release(this.mapEditCapability, event.getActor());
            }
        }
    }
    
    @Subscribe
    public void handleChangeCausalLinkLabelEvent(CausalMapCommandProtocol.ChangeCausalLinkLabelEvent event) {
        if (event.getActivity() != activity) {
            return;
        }        
        
        if (this.capabilities.acquire(this.mapEditCapability, event.getActor())) {
            try {
                // Shares doUpdateCausalLink with the sign change, so only the label differs from
                // the stored link.
                doChangeCausalLinkLabel(event.getActor(), event.getCausalLink(), event.getLabel());
            } finally {
                this.capabilities.release(this.mapEditCapability, event.getActor());
            }
        }
    }
    
    @Subscribe
    public void handleSetCausalLinkConfidence(CausalMapCommandProtocol.ChangeCausalLinkConfidenceEvent event) {
        if (event.getActivity() != activity) {
            return;
        }            

        if (this.capabilities.acquire(this.mapEditCapability, event.getActor())) {
            try {
                // The event's link is passed as given. The old confidence in the published event
                // is therefore the event's value, not one looked up in the map.
                doUpdateCausalLinkConfidence(event.getActor(), event.getLink(), 
                        event.getNewConfidence());
            } finally {
                this.capabilities.release(this.mapEditCapability, event.getActor());
            }
        }
    }

    
    @Subscribe
    public void handleMoveMapElementsRequest(CausalMapCommandProtocol.MoveCausalMapElementsEvent event) {
        if (event.getActivity() != activity) {
            return;
        }            
                
        // Moves are applied without acquiring the map-edit capability.
        doMoveMapElements(event.getActor(), event.getMovedEntities(), event.getMovedCausalLinks());        
    }    
    
    /*
     * Core action methods of controller.
     */
    
    private void doAddEntity(Agent agent, Entity entity) {
        // Repeats the expert-name rule so the check holds for any caller of this method, not just
        // the add handler.
        Preconditions.checkArgument(expertMap.findEntityByName(entity.getName()) != null);        
        CausalMap map = this.userMap.addEntity(entity);
        bus.publish(new CausalMapUpdateProtocol.EntityAddedEvent(activity, agent, entity, map, userMap.getMapSerialNumber()));        
    }
    
    private void doDeleteEntity(Agent agent, Entity entity) {
        // The stored entity is looked up by id. The event then reports the map's copy rather than
        // the copy sent by the client.
        final Entity removedEntity = this.userMap.findEntity(entity.getId());
        Preconditions.checkArgument(removedEntity != null);
        
        // The links are collected before deleteEntity runs, so the event can list every link that
        // touched the entity. The set holds a self-loop only once, even though it is found both as
        // source and as target.
        final Set<CausalLink> removedCausalLinks = Sets.newHashSet();
        removedCausalLinks.addAll(userMap.findCausalLinksBySource(removedEntity));
        removedCausalLinks.addAll(userMap.findCausalLinksByTarget(removedEntity));
        
        CausalMap map = userMap.deleteEntity(entity.getId());
        bus.publish(new CausalMapUpdateProtocol.EntityDeletedEvent(activity, agent, removedEntity, removedCausalLinks, 
                map, this.userMap.getMapSerialNumber()));
    }
        
    private void doAddCausalLink(Agent agent, CausalLink link) {
        CausalMap map = this.userMap.addCausalLink(link);
        bus.publish(new CausalMapUpdateProtocol.CausalLinkAddedEvent(activity, agent, link, map, userMap.getMapSerialNumber()));        
    }
    
    private void doDeleteCausalLink(Agent actor, CausalLink link) {
        Preconditions.checkArgument(this.userMap.findCausalLink(link.getId()) != null);
        CausalMap map = userMap.deleteCausalLink(link);        
        bus.publish(new CausalMapUpdateProtocol.CausalLinkDeletedEvent(activity, actor, link, map, userMap
                .getMapSerialNumber()));
    }

    private void doUpdateCausalLink(Agent agent, CausalLink link, String label,
            CausalLink.Sign effect) {
        // The stored link is the baseline for deciding which parts changed.
        CausalLink oldLink = this.userMap.findCausalLink(link.getId());
        Preconditions.checkArgument(oldLink != null);
        
        CausalLink newLink = CausalLink.builder(link)
                .setLabel(label)
                .setSign(effect)
                .build();
        
        // A changed sign resets confidence to UNCHECKED. For example, a checked link switched to
        // the other sign is stored as UNCHECKED, while a label-only edit keeps its confidence.
        if (!oldLink.getSign().equals(newLink.getSign())) {
            newLink = CausalLink.builder(newLink)
                    .setLinkConfidence(LinkConfidence.UNCHECKED)
                    .build();
        }
        
        // The map is written even when neither label nor sign differs. In that case no event is
        // published.
        CausalMap map = userMap.changeCausalLink(oldLink, newLink);
        
        // Each published event covers one part that actually changed. A call that changes both
        // label and sign publishes two events with the same map and serial number.
        if (!oldLink.getLabel().equals(newLink.getLabel())) {
            bus.publish(new CausalMapUpdateProtocol.CausalLinkLabelChangedEvent(activity, agent, newLink, 
                            oldLink.getLabel(), newLink.getLabel(), map, userMap.getMapSerialNumber()));
        }    
        
        if (!oldLink.getSign().equals(newLink.getSign())) {
            // Rebuilds the link for the sign event with the new label, new sign and UNCHECKED
            // confidence.
            newLink = CausalLink.builder(link)
                    .setLabel(label)
                    .setSign(effect)
                    .setLinkConfidence(LinkConfidence.UNCHECKED)
                    .build();           
            
            bus.publish(new CausalMapUpdateProtocol.CausalLinkSignChangedEvent(activity, agent, newLink, 
                            oldLink.getSign(), newLink.getSign(), map, userMap.getMapSerialNumber()));            
        }          
    }
        
    private void doChangeCausalLinkEffect(Agent agent, CausalLink link, CausalLink.Sign effect) {
        CausalLink oldLink = userMap.findCausalLink(link.getId());
        Preconditions.checkArgument(oldLink != null);        
        
        // Keeps the stored label and replaces only the sign.
        doUpdateCausalLink(agent, oldLink, oldLink.getLabel(), effect);
    }
    
    private void doChangeCausalLinkLabel(Agent agent, CausalLink link, String label) {   
        CausalLink oldLink = userMap.findCausalLink(link.getId());
        Preconditions.checkArgument(oldLink != null);        
        
        // Keeps the stored sign and replaces only the label, so confidence stays as it was.
        doUpdateCausalLink(agent, oldLink, label, oldLink.getSign());
    }
    
    private void doUpdateCausalLinkConfidence(Agent agent, CausalLink link, 
            LinkConfidence newConfidence) {
        // Read from the caller's link rather than from userMap, and this method does not check
        // that the link exists.
        final LinkConfidence oldConfidence = link.getLinkConfidence();
        
        CausalLink newLink = CausalLink.builder(link)
                .setLinkConfidence(newConfidence)
                .build();
        // The change is written as a pair of old and new links, the same form doUpdateCausalLink
        // uses.
        final CausalMap map = userMap.changeCausalLink(link, newLink);       

        bus.publish(new CausalMapUpdateProtocol.CausalLinkConfidenceChangedEvent(activity, agent, newLink, oldConfidence, 
                newConfidence, map, userMap.getMapSerialNumber()));        
    }
    
    private void doMoveMapElements(Agent actor, Map<UUID, Point> movedEntities, 
            Map<UUID, Point> movedCausalLinks) {
        
        final Map<UUID, Entity> oldEntities = Maps.newHashMap();
        final Map<UUID, Entity> newEntities = Maps.newHashMap();
        
        final Map<UUID, CausalLink> oldCausalLinks = Maps.newHashMap();
        final Map<UUID, CausalLink> newCausalLinks = Maps.newHashMap();
        
        final Map<Entity, Entity> oldNewEntities = Maps.newHashMap();
        final Map<CausalLink, CausalLink> oldNewLinks = Maps.newHashMap();
        
        // Each entity is rebuilt with only a new center. All its other fields are copied from the
        // stored entity.
        for (UUID entityID : movedEntities.keySet()) {
            final Entity oldEntity = userMap.findEntity(entityID);
            final Entity newEntity = Entity.builder(oldEntity)
                    .setCenter(movedEntities.get(entityID))
                    .build();
                    
            oldEntities.put(oldEntity.getId(), oldEntity);
            newEntities.put(newEntity.getId(), newEntity);
            oldNewEntities.put(oldEntity, newEntity);
        }
        
        // Link centers are moved one by one, independent of the entities, so moving an entity does
        // not shift its links unless their ids are also listed.
        for (UUID linkID : movedCausalLinks.keySet()) {
            final CausalLink oldLink = userMap.findCausalLink(linkID);
            final CausalLink newLink = CausalLink.builder(oldLink)
                    .setCenter(movedCausalLinks.get(linkID))
                    .build();
            
            oldCausalLinks.put(oldLink.getId(), oldLink);
            newCausalLinks.put(newLink.getId(), newLink);
            oldNewLinks.put(oldLink, newLink);
        }
        
        // All moves are applied in one call, so the whole batch gets a single map and serial
        // number.
        CausalMap map = userMap.changeMapElements(oldNewEntities, oldNewLinks);
        
        // The move event carries both before and after states, so listeners can update or undo the
        // positions.
        bus.publish(new CausalMapUpdateProtocol.MapObjectsMovedEvent(activity, actor, oldEntities, newEntities, 
                oldCausalLinks, newCausalLinks, map, userMap.getMapSerialNumber()));
    }
}
