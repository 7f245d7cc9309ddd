/*
 * Turns command events from the bus into edits of the user's structural map, held by
 * StructuralMapReaderWriterService, and publishes one update event per edit. Each event carries
 * the changed elements, the resulting map and the serial number read after the change. Each
 * handler drops events for another activity, and most of them act only if the actor acquires this
 * activity's map-edit capability. The capability is released after the edit. New entities must
 * exist by name in the injected expert map. Startup retains both services and registers the
 * capability, and shutdown releases them.
 */
package org.belritia.caile.modules.structural_map.controllers;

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
import org.belritia.caile.modules.conceptmap.models.LinkConfidence;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.Point;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapCommandProtocol;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol;
import org.belritia.caile.modules.structural_map.services.StructuralMapReaderWriterService;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;

public class StructuralMapActivityController extends AbstractActivityController {

    public static final String MAP_EDIT_CAP = "map-edit";

    private final CapabilityService capabilities;
    private final StructuralMapReaderWriterService userMap;
    /**
     * The reference map: it is only read here, to decide which entity names may be added and to
     * copy their plurality.
     */
    private final StructuralMap expertMap;

    private final Capability mapEditCapability;

    @Inject
    public StructuralMapActivityController(EventBusService bus, Activity activity, @UserAgent Agent userAgent,
            StructuralMapReaderWriterService userMap, CapabilityService capabilities, StructuralMap expertMap) {
        super(bus, activity, userAgent);

        this.userMap = userMap;
        this.capabilities = capabilities;
        this.expertMap = expertMap;

        this.mapEditCapability = Capability.getInstance(activity.getName(), MAP_EDIT_CAP);
    }

    /* Protocol handlers */

    @Override
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
        // On app start, listeners receive the whole current map and its serial number, so they can
        // build their initial state before any edit events arrive.
        bus.publish(new StructuralMapUpdateProtocol.StructuralMapLoadedEvent(activity, userMap.getMap(), userMap
                .getMapSerialNumber()));
    }

    @Override
    protected boolean canExit() {
        return true;
    }

    @Override
    protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
        // Nothing has to be saved or awaited here, so the controller reports readiness at once.
        bus.publish(new AppLifeCycleProtocol.ReadyToExitEvent(this));
    }

    @Override
    protected void activityControllerStartUp() throws Exception {
        // Both services are retained before the capability is registered on the capability
        // service. Shutdown releases them in the reverse order.
        userMap.retain();
        capabilities.retain();

        capabilities.register(mapEditCapability);
    }

    @Override
    protected void activityControllerShutDown() throws Exception {
        capabilities.release();
        userMap.release();
    }

    /* Command handlers */

    @Subscribe
    public void handleAddEntityEvent(StructuralMapCommandProtocol.AddEntityEvent event) {
        // Reference comparison: only events built with the exact Activity instance bound by this
        // activity's module are handled, and other activities sharing the bus are skipped.
        if (event.getActivity() != activity) {
            return;
        }
        // When acquire returns false the event is dropped silently. The finally block releases the
        // capability even when a precondition throws, so a rejected edit does not leave the actor
        // holding it.
        if (capabilities.acquire(mapEditCapability, event.getActor())) {
            try {
                // A name already in the user map fails with IllegalArgumentException, and a name
                // missing from the expert map fails with NullPointerException. For example, adding
                // "X" twice fails the second time; nothing is changed or published, and the
                // capability is still released.
                Preconditions.checkArgument(userMap.findEntityByName(event.getName()) == null);
                Preconditions.checkNotNull(expertMap.findEntityByName(event.getName()));
                // Only the name and center come from the event; plurality is taken from the expert
                // map's entity of the same name.
                Entity newEntity = Entity.builder(event.getName(), event.getCenter())
                        .setPlurality(expertMap.findEntityByName(event.getName()).getPlurality()).build();
                doAddEntity(event.getActor(), newEntity);
            } finally {
                capabilities.release(mapEditCapability, event.getActor());
            }
        }
    }

    @Subscribe
    public void handleDeleteEntityEvent(StructuralMapCommandProtocol.DeleteEntityEvent event) {
        if (event.getActivity() != activity) {
            return;
        }
        if (capabilities.acquire(mapEditCapability, event.getActor())) {
            try {
                // Existence is checked by id, so the event's entity object need not be the same
                // instance as the stored one.
                Preconditions.checkNotNull(userMap.findEntity(event.getEntity().getId()));
                doDeleteEntity(event.getActor(), event.getEntity());
            } finally {
                capabilities.release(mapEditCapability, event.getActor());
            }
        }
    }

    @Subscribe
    public void handleAddPartOfLinkEvent(StructuralMapCommandProtocol.AddPartOfLinkEvent event) {
        if (event.getActivity() != activity) {
            return;
        }
        if (capabilities.acquire(mapEditCapability, event.getActor())) {
            // The link is built from the event's source, target, center and confidence and passed
            // straight on; no lookup of the endpoints is made here.
            PartOfLink newLink = PartOfLink.builder(event.getSource(), event.getTarget(), event.getCenter())
                    .setLinkConfidence(event.getConfidence()).build();
            doAddPartOfLink(event.getActor(), newLink);
            capabilities.release(mapEditCapability, event.getActor());
        }
    }

    @Subscribe
    public void handleAddSignalLinkEvent(StructuralMapCommandProtocol.AddSignalLinkEvent event) {
        if (event.getActivity() != activity) {
            return;
        }
        if (capabilities.acquire(mapEditCapability, event.getActor())) {
            SignalLink newLink = SignalLink.builder(event.getSource(), event.getTarget(), event.getCenter())
                    .setLinkConfidence(event.getConfidence()).build();
            doAddSignalLink(event.getActor(), newLink);
            capabilities.release(mapEditCapability, event.getActor());
        }
    }

    @Subscribe
    public void handleDeletePartOfLinkEvent(StructuralMapCommandProtocol.DeletePartOfLinkEvent event) {
        if (event.getActivity() != activity) {
            return;
        }
        if (capabilities.acquire(mapEditCapability, event.getActor())) {
            try {
                doDeletePartOfLink(event.getActor(), event.getPartOfLink());
            } finally {
                capabilities.release(mapEditCapability, event.getActor());
            }
        }
    }

    @Subscribe
    public void handleDeleteSignalLinkEvent(StructuralMapCommandProtocol.DeleteSignalLinkEvent event) {
        if (event.getActivity() != activity) {
            return;
        }
        if (capabilities.acquire(mapEditCapability, event.getActor())) {
            try {
                doDeleteSignalLink(event.getActor(), event.getSignalLink());
            } finally {
                capabilities.release(mapEditCapability, event.getActor());
            }
        }
    }

    @Subscribe
    public void handleSetPartOfLinkConfidence(StructuralMapCommandProtocol.ChangePartOfLinkConfidenceEvent event) {
        if (event.getActivity() != activity) {
            return;
        }
        // The edit is made from the link object carried by the event; see
        // doUpdatePartOfLinkConfidence for how the replacement is built.
        if (capabilities.acquire(mapEditCapability, event.getActor())) {
            doUpdatePartOfLinkConfidence(event.getActor(), event.getLink(), event.getNewConfidence());
            capabilities.release(mapEditCapability, event.getActor());
        }
    }

    @Subscribe
    public void handleSetSignalLinkConfidence(StructuralMapCommandProtocol.ChangeSignalLinkConfidenceEvent event) {
        if (event.getActivity() != activity) {
            return;
        }
        if (capabilities.acquire(mapEditCapability, event.getActor())) {
            doUpdateSignalLinkConfidence(event.getActor(), event.getLink(), event.getNewConfidence());
            capabilities.release(mapEditCapability, event.getActor());
        }
    }

    @Subscribe
    public void handleMoveMapElementsRequest(StructuralMapCommandProtocol.MoveStructuralMapElementsEvent event) {
        if (event.getActivity() != activity) {
            return;
        }
        // Moves are not guarded by the map-edit capability.
        doMoveMapElements(event.getActor(), event.getMovedEntities(), event.getMovedPartOfLinks(), event
                .getMovedSignalLinks());
    }

    /* Private helpers */

    private void doAddEntity(Agent agent, Entity entity) {
        // Repeats the expert-map check made by the handler, so this helper also rejects unknown
        // names when called on its own.
        Preconditions.checkArgument(expertMap.findEntityByName(entity.getName()) != null);

        // The service returns the resulting map, and the serial number is read after the change,
        // so the event describes the state the edit produced.
        StructuralMap map = userMap.addEntity(entity);
        bus.publish(new StructuralMapUpdateProtocol.EntityAddedEvent(activity, agent, entity, map, userMap
                .getMapSerialNumber()));
    }

    /**
     * The event reports the stored entity found by id rather than the caller's object.
     */
    private void doDeleteEntity(Agent agent, Entity entity) {
        Entity removedEntity = userMap.findEntity(entity.getId());
        Preconditions.checkArgument(removedEntity != null);

        // Links touching the entity are gathered before deleteEntity changes the map, so the event
        // can report them along with the entity. Sets merge any link that is returned by both the
        // source lookup and the target lookup.
        Set<PartOfLink> removedPartOfLinks = Sets.newHashSet();
        removedPartOfLinks.addAll(userMap.findPartOfLinksBySource(removedEntity));
        removedPartOfLinks.addAll(userMap.findPartOfLinksByTarget(removedEntity));
        Set<SignalLink> removedSignalLinks = Sets.newHashSet();
        removedSignalLinks.addAll(userMap.findSignalLinksBySource(removedEntity));
        removedSignalLinks.addAll(userMap.findSignalLinksByTarget(removedEntity));

        StructuralMap map = userMap.deleteEntity(entity.getId());
        bus.publish(new StructuralMapUpdateProtocol.EntityDeletedEvent(activity, agent, removedEntity,
                removedPartOfLinks, removedSignalLinks, map, userMap.getMapSerialNumber()));
    }

    private void doAddPartOfLink(Agent agent, PartOfLink link) {
        StructuralMap map = userMap.addPartOfLink(link);
        bus.publish(new StructuralMapUpdateProtocol.PartOfLinkAddedEvent(activity, agent, link, map, userMap
                .getMapSerialNumber()));
    }

    private void doAddSignalLink(Agent agent, SignalLink link) {
        StructuralMap map = userMap.addSignalLink(link);
        bus.publish(new StructuralMapUpdateProtocol.SignalLinkAddedEvent(activity, agent, link, map, userMap
                .getMapSerialNumber()));
    }

    private void doDeletePartOfLink(Agent actor, PartOfLink link) {
        // Deleting a link that is not in the user map (by id) fails with IllegalArgumentException,
        // before any change is made.
        Preconditions.checkArgument(userMap.findPartOfLink(link.getId()) != null);

        StructuralMap map = userMap.deletePartOfLink(link);
        bus.publish(new StructuralMapUpdateProtocol.PartOfLinkDeletedEvent(activity, actor, link, map,
                userMap.getMapSerialNumber()));
    }

    private void doDeleteSignalLink(Agent actor, SignalLink link) {
        Preconditions.checkArgument(userMap.findSignalLink(link.getId()) != null);

        StructuralMap map = userMap.deleteSignalLink(link);
        bus.publish(new StructuralMapUpdateProtocol.SignalLinkDeletedEvent(activity, actor, link, map,
                userMap.getMapSerialNumber()));
    }

    private void doUpdatePartOfLinkConfidence(Agent agent, PartOfLink link, LinkConfidence newConfidence) {
        // The old confidence is read from the incoming link before the replacement is built, so
        // the event carries both values. For example, the old confidence taken from the link and
        // the new one from the command are both placed in the event.
        LinkConfidence oldConfidence = link.getLinkConfidence();
        PartOfLink newLink = PartOfLink.builder(link).setLinkConfidence(newConfidence).build();
        // The service swaps the old link for a copy that differs only in confidence; the event
        // still carries the old link as its subject.
        StructuralMap map = userMap.changePartOfLink(link, newLink);

        bus.publish(new StructuralMapUpdateProtocol.PartOfLinkConfidenceChangedEvent(activity, agent, link,
                oldConfidence, newConfidence, map, userMap.getMapSerialNumber()));
    }

    private void doUpdateSignalLinkConfidence(Agent agent, SignalLink link, LinkConfidence newConfidence) {
        LinkConfidence oldConfidence = link.getLinkConfidence();
        // Same replace-by-copy scheme as for part-of links: a builder copy with only the
        // confidence changed is swapped in for the old link.
        SignalLink newLink = SignalLink.builder(link).setLinkConfidence(newConfidence).build();
        StructuralMap map = userMap.changeSignalLink(link, newLink);

        bus.publish(new StructuralMapUpdateProtocol.SignalLinkConfidenceChangedEvent(activity, agent, link,
                oldConfidence, newConfidence, map, userMap.getMapSerialNumber()));
    }

    /**
     * Each moved id is looked up in the user map and rebuilt with its new center. The id-keyed old
     * and new maps go into the event, and the old-to-new maps go to the service, so all moves are
     * applied in one changeMapElements call. For example, moving entity A to a new point gives
     * oldEntities {A's id: A}, newEntities {the copy's id: the copy} and oldNewEntities {A: the
     * copy}.
     */
    private void doMoveMapElements(Agent actor, Map<UUID, Point> movedEntities, Map<UUID, Point> movedPartOfLinks,
            Map<UUID, Point> movedSignalLinks) {
        Map<UUID, Entity> oldEntities = Maps.newHashMap();
        Map<UUID, Entity> newEntities = Maps.newHashMap();
        Map<UUID, PartOfLink> oldPartOfLinks = Maps.newHashMap();
        Map<UUID, PartOfLink> newPartOfLinks = Maps.newHashMap();
        Map<UUID, SignalLink> oldSignalLinks = Maps.newHashMap();
        Map<UUID, SignalLink> newSignalLinks = Maps.newHashMap();
        Map<Entity, Entity> oldNewEntities = Maps.newHashMap();
        Map<PartOfLink, PartOfLink> oldNewPartOfLinks = Maps.newHashMap();
        Map<SignalLink, SignalLink> oldNewSignalLinks = Maps.newHashMap();
        for (UUID entityID : movedEntities.keySet()) {
            Entity oldEntity = userMap.findEntity(entityID);
            Entity newEntity = Entity.builder(oldEntity).setCenter(movedEntities.get(entityID)).build();
            oldEntities.put(oldEntity.getId(), oldEntity);
            newEntities.put(newEntity.getId(), newEntity);
            oldNewEntities.put(oldEntity, newEntity);
        }
        for (UUID linkID : movedPartOfLinks.keySet()) {
            PartOfLink oldLink = userMap.findPartOfLink(linkID);
            PartOfLink newLink = PartOfLink.builder(oldLink).setCenter(movedPartOfLinks.get(linkID)).build();
            oldPartOfLinks.put(oldLink.getId(), oldLink);
            newPartOfLinks.put(newLink.getId(), newLink);
            oldNewPartOfLinks.put(oldLink, newLink);
        }
        for (UUID linkId : movedSignalLinks.keySet()) {
            SignalLink oldLink = userMap.findSignalLink(linkId);
            SignalLink newLink = SignalLink.builder(oldLink).setCenter(movedSignalLinks.get(linkId)).build();
            oldSignalLinks.put(oldLink.getId(), oldLink);
            newSignalLinks.put(newLink.getId(), newLink);
            oldNewSignalLinks.put(oldLink, newLink);
        }
        // A single service call for all three kinds of element, so listeners see one update with
        // one serial number rather than one per element.
        StructuralMap map = userMap.changeMapElements(oldNewEntities, oldNewPartOfLinks, oldNewSignalLinks);
        bus.publish(new StructuralMapUpdateProtocol.MapObjectsMovedEvent(activity, actor, oldEntities, newEntities,
                oldPartOfLinks, newPartOfLinks, oldSignalLinks, newSignalLinks, map, userMap.getMapSerialNumber()));
    }
}
