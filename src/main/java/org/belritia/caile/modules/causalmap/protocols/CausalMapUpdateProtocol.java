/*
 * Defines the events that record changes to a causal map: edits to entities and causal links,
 * replacement by an expert map, and loading of a map version. Each event can write itself to XML
 * and be rebuilt from XML. Edit events share BaseEditEvent, which stores the activity, the actor,
 * the resulting map and that map's version. When an edit event is read back, the map is not
 * parsed. It is fetched by version index from a caller-supplied list of map versions, so that list
 * must already hold the referenced versions. Each XML constructor reads elements in the same order
 * its writeXml writes them, base elements first and subclass elements after.
 */
package org.belritia.caile.modules.causalmap.protocols;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Holds no state of its own. It only groups the static nested event types that make up the causal
 * map update protocol.
 */
public class CausalMapUpdateProtocol
{
    /**
     * Common base for every edit event whose outcome is a new causal map version. Subclasses add
     * only what describes the edit itself. They call this class's writeXml before writing their
     * own elements, and its XML constructor before reading theirs.
     */
    public static abstract class BaseEditEvent extends Event
    {
        private final Activity activity;
        private final Agent actor;
        
        /**
         * The CausalMap resulting from applying this event to the previous version
         */
        protected final CausalMap resultingMap;
        /**
         * When the event is rebuilt from XML, this value is also the index used to fetch
         * resultingMap from the supplied version list.
         */
        private final long resultingCausalMapVersion;

        /**
         * Constructor for newly raised events. It does not pass an identifier or publish time, so
         * Event's no-argument constructor runs. The XML constructor passes both instead.
         */
        protected BaseEditEvent(Activity activity, Agent actor, CausalMap resultingMap, long resultingCausalMapVersion)
        {
            this.activity = activity;
            this.actor = actor;
            this.resultingMap = resultingMap;
            this.resultingCausalMapVersion = resultingCausalMapVersion;
        }

        /**
         * Reads the activity, actor and version elements in that order, which is the order
         * writeXml writes them. The resulting map comes from causalMapVersions, not from the XML,
         * so the list must be indexed by version before any event is read.
         */
        protected BaseEditEvent(UUID identifier, Long publishTime, XmlReader in, List<CausalMap> causalMapVersions, boolean activeEvent) throws XMLStreamException
        {
            super(identifier, publishTime);
            String activityName = in.readStringElement("activity");
            // Only the activity name is serialized, so the rebuilt Activity uses that name for
            // both constructor arguments.
            this.activity = new Activity(activityName, activityName);
            // Only the actor's role is serialized, and the Agent is recovered from it.
            this.actor = Agent.forRole(in.readStringElement("actor"));
            // The stored version is used as-is when the flag is set, otherwise it is shifted down by one
            if (activeEvent)
                this.resultingCausalMapVersion = in.readLongElement("resulting-map-version");
            else
                this.resultingCausalMapVersion = in.readLongElement("resulting-map-version") - 1;
            // Example: a stored version of 5 read with activeEvent false gives index 4, so the map
            // at list position 4 becomes resultingMap. A stored 0 with activeEvent false gives -1,
            // and List.get rejects it with IndexOutOfBoundsException.
            this.resultingMap = causalMapVersions.get((int)resultingCausalMapVersion);
        }

        public Activity getActivity()
        {
            return activity;
        }

        public Agent getActor()
        {
            return actor;
        }

        public CausalMap getResultingMap()
        {
            return resultingMap;
        }
        
        public long getResultingMapVersion()
        {
            return resultingCausalMapVersion;
        }
        
        /**
         * Writes the base Event content, then the activity name, the actor role and the version
         * number. The resulting map itself is never written. Anyone reading the XML needs the
         * separate list of map versions to recover it.
         */
        @Override
        public void writeXml(XmlWriter out, boolean summary) throws XMLStreamException
        {
            super.writeXml(out, summary);
            out.writeElement("activity", activity.getName());
            out.writeElement("actor", actor.getRole());
            out.writeElement("resulting-map-version", resultingCausalMapVersion);
        }
    }
    
    /**
     * Extends Event directly rather than BaseEditEvent, so it has no map version. It carries the
     * whole expert map inline, serialized with CausalMap's value writer and read back with its
     * value reader.
     */
    public static class ExpertMapSetEvent extends Event
    {
        private final Activity activity;
        private final Agent actor;
        private final CausalMap expertMap;
        
        public ExpertMapSetEvent(Activity activity, Agent actor, CausalMap expertMap)
        {
            this.activity = activity;
            this.actor = actor;
            this.expertMap = expertMap;
        }

        /**
         * Reads activity, actor and expert-map in the same order writeXml writes them. The map is
         * parsed from the XML here instead of being looked up in a version list.
         */
        public ExpertMapSetEvent(UUID identifier, Long publishTime, XmlReader in)  throws XMLStreamException
        {
            super(identifier, publishTime);
            String activityName = in.readStringElement("activity");
            this.activity = new Activity(activityName, activityName);
            this.actor = Agent.forRole(in.readStringElement("actor"));
            this.expertMap = in.readElement("expert-map", CausalMap.VALUE_READER);
        }

        public Activity getActivity()
        {
            return activity;
        }

        public Agent getActor()
        {
            return actor;
        }
        
        public CausalMap getExpertMap()
        {
            return expertMap;
        }
        
        @Override
        public void writeXml(XmlWriter out, boolean summary) throws XMLStreamException
        {
            super.writeXml(out, summary);
            out.writeElement("activity", activity.getName());
            out.writeElement("actor", actor.getRole());
            out.writeElement("expert-map", expertMap, CausalMap.VALUE_WRITER);
        }
    }

    /**
     * Adds no fields of its own. The resulting map and its version from the base class are the
     * whole payload, describing the map as it stands after being set.
     */
    public static class CausalMapSetEvent extends BaseEditEvent
    {
        public CausalMapSetEvent(Activity activity, Agent actor, CausalMap resultingMap, long resultingCausalMapVersion)
        {
            super(activity, actor, resultingMap, resultingCausalMapVersion);
        }

        /**
         * Delegates entirely to the base XML constructor, because writeXml writes nothing beyond
         * the base elements.
         */
        public CausalMapSetEvent(UUID identifier, Long publishTime, XmlReader in, List<CausalMap> causalMapVersions, boolean activeEvent) throws XMLStreamException
        {
            super(identifier, publishTime, in, causalMapVersions, activeEvent);
        }
    }
    
    
    /**
     * Records the entity that was added, alongside the map version that contains it.
     */
    public static class EntityAddedEvent extends BaseEditEvent
    {
        private final Entity entity;

        public EntityAddedEvent(Activity activity, Agent actor, Entity entity, CausalMap resultingMap, long resultingCausalMapVersion)
        {
            super(activity, actor, resultingMap, resultingCausalMapVersion);
            this.entity = entity;
        }
        
        public EntityAddedEvent(UUID identifier, Long publishTime, XmlReader in, List<CausalMap> causalMapVersions, boolean activeEvent) throws XMLStreamException
        {
            super(identifier, publishTime, in, causalMapVersions, activeEvent);
            // The entity element follows the base elements, matching writeXml, which writes it
            // right after calling the base writer.
            this.entity = in.readElement("entity", Entity.VALUE_READER);
        }

        public Entity getEntity()
        {
            return entity;
        }
        
        @Override
        public void writeXml(XmlWriter out, boolean summary) throws XMLStreamException
        {
            super.writeXml(out, summary);
            out.writeElement("entity", entity, Entity.VALUE_WRITER);
        }
    }
    
    /**
     * Records a rename as the entity plus its old and new names, so both sides of the change can
     * be read without comparing map versions.
     */
    public static class EntityNameChangedEvent extends BaseEditEvent
    {
        private final Entity entity;
        private final String oldName;
        private final String newName;

        public EntityNameChangedEvent(Activity activity, Agent actor, Entity entity, String oldName, String newName, CausalMap resultingMap, long resultingCausalMapVersion)
        {
            super(activity, actor, resultingMap, resultingCausalMapVersion);
            this.entity = entity;
            this.oldName = oldName;
            this.newName = newName;
        }
        
        public EntityNameChangedEvent(UUID identifier, Long publishTime, XmlReader in, List<CausalMap> causalMapVersions, boolean activeEvent) throws XMLStreamException
        {
            super(identifier, publishTime, in, causalMapVersions, activeEvent);
            // Reads entity, old-name and new-name in the order writeXml writes them. Changing the
            // order in one method without the other breaks round trips.
            this.entity = in.readElement("entity", Entity.VALUE_READER);
            this.oldName = in.readStringElement("old-name");
            this.newName = in.readStringElement("new-name");
        }
        
        public Entity getEntity()
        {
            return entity;
        }

        public String getOldName()
        {
            return oldName;
        }

        public String getNewName()
        {
            return newName;
        }
        
        @Override
        public void writeXml(XmlWriter out, boolean summary) throws XMLStreamException
        {
            super.writeXml(out, summary);
            out.writeElement("entity", entity, Entity.VALUE_WRITER);
            out.writeElement("old-name", this.oldName);
            out.writeElement("new-name", this.newName);
        }
    }
    
    /**
     * Records a deleted entity together with a collection of causal links given by the caller,
     * kept as an immutable list.
     */
    public static class EntityDeletedEvent extends BaseEditEvent
    {
        private final Entity entity;
        private final ImmutableList<CausalLink> causalLinks;

        public EntityDeletedEvent(Activity activity, Agent actor, Entity entity, Collection<CausalLink> causalLinks, CausalMap resultingMap, long resultingCausalMapVersion)
        {
            super(activity, actor, resultingMap, resultingCausalMapVersion);
            this.entity = entity;
            // Guava's ImmutableList.copyOf takes a snapshot, so later changes to the caller's
            // collection do not reach this event. It throws NullPointerException if the collection
            // or any element is null.
            this.causalLinks = ImmutableList.copyOf(causalLinks);
        }
        
        public EntityDeletedEvent(UUID identifier, Long publishTime, XmlReader in, List<CausalMap> causalMapVersions, boolean activeEvent) throws XMLStreamException
        {
            super(identifier, publishTime, in, causalMapVersions, activeEvent);
            this.entity = in.readElement("entity", Entity.VALUE_READER);
            // Links are gathered in a mutable list while the causal-links container is read, then
            // frozen into an immutable list.
            List<CausalLink> links = Lists.newArrayList();
            in.enterElement("causal-links");
            // Reads causal-link children until the container has no more elements. An empty
            // container yields an empty list.
            while (in.hasMoreElements())
                links.add(in.readElement("causal-link", CausalLink.VALUE_READER));
            in.exitElement();
            this.causalLinks = ImmutableList.copyOf(links);
        }

        public Entity getEntity()
        {
            return entity;
        }

        public Collection<CausalLink> getCausalLinks()
        {
            return causalLinks;
        }
        
        @Override
        public void writeXml(XmlWriter out, boolean summary) throws XMLStreamException
        {
            super.writeXml(out, summary);
            out.writeElement("entity", entity, Entity.VALUE_WRITER);
            // The causal-links wrapper is written even when there are no links, because the reader
            // always enters that element.
            out.startElement("causal-links");
            for (CausalLink causalLink : causalLinks)
                out.writeElement("causal-link", causalLink, CausalLink.VALUE_WRITER);
            out.endElement();
        }
    }
    
    
    /**
     * Records the causal link that was added. Its XML shape is the base elements followed by a
     * single causal-link element.
     */
    public static class CausalLinkAddedEvent extends BaseEditEvent
    {
        private final CausalLink causalLink;

        public CausalLinkAddedEvent(Activity activity, Agent actor, CausalLink causalLink, CausalMap resultingMap, long resultingCausalMapVersion)
        {
            super(activity, actor, resultingMap, resultingCausalMapVersion);
            this.causalLink = causalLink;
        }
        
        public CausalLinkAddedEvent(UUID identifier, Long publishTime, XmlReader in, List<CausalMap> causalMapVersions, boolean activeEvent) throws XMLStreamException
        {
            super(identifier, publishTime, in, causalMapVersions, activeEvent);
            this.causalLink = in.readElement("causal-link", CausalLink.VALUE_READER);
        }
        
        public CausalLink getCausalLink()
        {
            return causalLink;
        }
        
        @Override
        public void writeXml(XmlWriter out, boolean summary) throws XMLStreamException
        {
            super.writeXml(out, summary);
            out.writeElement("causal-link", causalLink, CausalLink.VALUE_WRITER);
        }
    }
    
    /**
     * Records the causal link that was removed. Its XML layout is the same as the added event's,
     * and only the class tells the two apart.
     */
    public static class CausalLinkDeletedEvent extends BaseEditEvent
    {
        private final CausalLink causalLink;

        public CausalLinkDeletedEvent(Activity activity, Agent actor, CausalLink causalLink, CausalMap resultingMap, long resultingCausalMapVersion)
        {
            super(activity, actor, resultingMap, resultingCausalMapVersion);
            this.causalLink = causalLink;
        }

        public CausalLinkDeletedEvent(UUID identifier, Long publishTime, XmlReader in, List<CausalMap> causalMapVersions, boolean activeEvent) throws XMLStreamException
        {
            super(identifier, publishTime, in, causalMapVersions, activeEvent);
            this.causalLink = in.readElement("causal-link", CausalLink.VALUE_READER);
        }
        
        public CausalLink getCausalLink()
        {
            return causalLink;
        }
        
        @Override
        public void writeXml(XmlWriter out, boolean summary) throws XMLStreamException
        {
            super.writeXml(out, summary);
            out.writeElement("causal-link", causalLink, CausalLink.VALUE_WRITER);
        }
    }
    
    
    /**
     * Records a change of a causal link's sign, keeping the link along with the old and new sign
     * values.
     */
    public static class CausalLinkSignChangedEvent extends BaseEditEvent
    {
        private final CausalLink causalLink;
        private final CausalLink.Sign oldSign, newSign;
        
        public CausalLinkSignChangedEvent(Activity activity, Agent actor, CausalLink causalLink, CausalLink.Sign oldSign, CausalLink.Sign newSign, CausalMap resultingMap, long resultingCausalMapVersion)
        {
            super(activity, actor, resultingMap, resultingCausalMapVersion);
            this.causalLink = causalLink;
            this.oldSign = oldSign;
            this.newSign = newSign;
        }

        public CausalLinkSignChangedEvent(UUID identifier, Long publishTime, XmlReader in, List<CausalMap> causalMapVersions, boolean activeEvent) throws XMLStreamException
        {
            super(identifier, publishTime, in, causalMapVersions, activeEvent);
            this.causalLink = in.readElement("causal-link", CausalLink.VALUE_READER);
            // Signs are stored as text. CausalLink.Sign.fromString must accept whatever
            // Sign.toString produces for the values to survive a write and read.
            this.oldSign = CausalLink.Sign.fromString(in.readStringElement("old-sign"));
            this.newSign = CausalLink.Sign.fromString(in.readStringElement("new-sign"));
        }

        public CausalLink getCausalLink()
        {
            return causalLink;
        }

        public CausalLink.Sign getOldSign()
        {
            return oldSign;
        }

        public CausalLink.Sign getNewSign()
        {
            return newSign;
        }
        
        @Override
        public void writeXml(XmlWriter out, boolean summary) throws XMLStreamException
        {
            super.writeXml(out, summary);
            out.writeElement("causal-link", causalLink, CausalLink.VALUE_WRITER);
            // Both signs are dereferenced here, so a null old or new sign makes writeXml throw
            // NullPointerException.
            out.writeElement("old-sign", this.oldSign.toString());
            out.writeElement("new-sign", this.newSign.toString());
        }
    }
    
    /**
     * Records a change of a causal link's label, with the previous and new label text kept beside
     * the link.
     */
    public static class CausalLinkLabelChangedEvent extends BaseEditEvent
    {
        private final CausalLink causalLink;
        private final String oldLabel;
        private final String newLabel;
        
        public CausalLinkLabelChangedEvent(Activity activity, Agent actor, CausalLink causalLink, String oldLabel, String newLabel, CausalMap resultingMap, long resultingCausalMapVersion)
        {
            super(activity, actor, resultingMap, resultingCausalMapVersion);
            this.causalLink = causalLink;
            this.oldLabel = oldLabel;
            this.newLabel = newLabel;
        }
        
        public CausalLinkLabelChangedEvent(UUID identifier, Long publishTime, XmlReader in, List<CausalMap> causalMapVersions, boolean activeEvent) throws XMLStreamException
        {
            super(identifier, publishTime, in, causalMapVersions, activeEvent);
            // Reads causal-link, old-label and new-label in the order writeXml writes them.
            this.causalLink = in.readElement("causal-link", CausalLink.VALUE_READER);
            this.oldLabel = in.readStringElement("old-label");
            this.newLabel = in.readStringElement("new-label");
        }
        
        public CausalLink getCausalLink()
        {
            return causalLink;
        }

        public String getOldLabel()
        {
            return oldLabel;
        }

        public String getNewLabel()
        {
            return newLabel;
        }
        
        @Override
        public void writeXml(XmlWriter out, boolean summary) throws XMLStreamException
        {
            super.writeXml(out, summary);
            out.writeElement("causal-link", causalLink, CausalLink.VALUE_WRITER);
            out.writeElement("old-label", oldLabel);
            out.writeElement("new-label", newLabel);
        }
        
    }

    /**
     * This event will be triggered when a batch of entities and causal links are moved.
     * The old and new positions of all the entities and causalLinks will be maintained by dictionaries,
     * using the UUID of each component as the key.
     */
    public static class MapObjectsMovedEvent extends BaseEditEvent
    {
        /**
         * Dictionaries to store moved entities' positions
         */
        private final Map<UUID, Entity> oldEntities;
        /**
         * Holds the same entities as oldEntities under the same UUID keys, each carrying its
         * position after the move.
         */
        private final Map<UUID, Entity> newEntities;

        /**
         * Dictionaries to store moved causal links' positions
         */
        private final Map<UUID, CausalLink> oldCausalLinks;
        /**
         * Holds the same causal links as oldCausalLinks under the same UUID keys, each carrying
         * its center after the move.
         */
        private final Map<UUID, CausalLink> newCausalLinks;


        /**
         * Each map is copied with Guava's ImmutableMap.copyOf, so getters return unmodifiable
         * snapshots. The copy throws NullPointerException on any null key or value.
         */
        public MapObjectsMovedEvent(Activity activity, Agent actor, Map<UUID, Entity> oldEntities,
                                    Map<UUID, Entity> newEntities, Map<UUID, CausalLink> oldCausalLinks,
                                    Map<UUID, CausalLink> newCausalLinks, CausalMap resultingMap, long resultingCausalMapVersion)
        {
            super(activity, actor, resultingMap, resultingCausalMapVersion);
            this.oldEntities = ImmutableMap.copyOf(oldEntities);
            this.newEntities = ImmutableMap.copyOf(newEntities);
            this.oldCausalLinks = ImmutableMap.copyOf(oldCausalLinks);
            this.newCausalLinks = ImmutableMap.copyOf(newCausalLinks);
        }

        /**
         * The XML stores only each moved object's UUID and its old and new centers. Every other
         * attribute comes from the resulting map, so it must contain each listed entity and causal
         * link.
         */
        public MapObjectsMovedEvent(UUID identifier, Long publishTime, XmlReader in,
                                       List<CausalMap> causalMapVersions, boolean activeEvent) throws XMLStreamException
        {
            super(identifier, publishTime, in, causalMapVersions, activeEvent);
            // The maps are created as mutable HashMaps here because they are filled entry by entry
            // in the loops below. Maps built by this constructor therefore stay modifiable through
            // the getters.
            this.oldEntities = Maps.newHashMap();
            this.newEntities = Maps.newHashMap();
            this.oldCausalLinks = Maps.newHashMap();
            this.newCausalLinks = Maps.newHashMap();
            // Read old and new positions for moved entities
            in.enterElement("moved-entities");
            while (in.hasMoreElements()) {
                in.enterElement("entity");
                UUID uuid = UUID.fromString(in.readStringElement("uuid"));
                Point oldCenter = Point.fromString(in.readStringElement("old-center"));
                Point newCenter = Point.fromString(in.readStringElement("new-center"));
                in.exitElement();

                // Both the old and the new entity are built from the entity in the resulting map,
                // differing only in center. Any attribute change other than position is not
                // represented by this event.
                Entity entity = this.resultingMap.findEntity(uuid);
                this.oldEntities.put(uuid, Entity.builder(entity).setCenter(oldCenter).build());
                this.newEntities.put(uuid, Entity.builder(entity).setCenter(newCenter).build());
            }
            in.exitElement();
            // Read old and new positions for moved causal links
            in.enterElement("moved-causal-links");
            while (in.hasMoreElements()) {
                in.enterElement("causal-link");
                UUID uuid = UUID.fromString(in.readStringElement("uuid"));
                Point oldCenter = Point.fromString(in.readStringElement("old-center"));
                Point newCenter = Point.fromString(in.readStringElement("new-center"));
                in.exitElement();

                // The same rebuild applies to causal links: the link from the resulting map is
                // copied twice, once with the old center and once with the new one.
                CausalLink causalLink = this.resultingMap.findCausalLink(uuid);
                this.oldCausalLinks.put(uuid, CausalLink.builder(causalLink).setCenter(oldCenter).build());
                this.newCausalLinks.put(uuid, CausalLink.builder(causalLink).setCenter(newCenter).build());
            }
            in.exitElement();
        }

        public Map<UUID, Entity> getOldEntities()
        {
            return oldEntities;
        }

        public Map<UUID, Entity> getNewEntities()
        {
            return newEntities;
        }

        public Map<UUID, CausalLink> getOldCausalLinks()
        {
            return oldCausalLinks;
        }

        public Map<UUID, CausalLink> getNewCausalLinks()
        {
            return newCausalLinks;
        }

        /**
         * Writes one element per UUID in oldEntities and oldCausalLinks and looks up the new
         * center under the same key. Every key in an old map must also be in the matching new map,
         * or get returns null and getCenter throws.
         */
        @Override
        public void writeXml(XmlWriter out, boolean summary) throws XMLStreamException {
            super.writeXml(out, summary);
            out.startElement("moved-entities");
            for (UUID uuid : oldEntities.keySet()) {
                out.startElement("entity");
                out.writeElement("uuid", uuid.toString());
                // Centers are written through Point.toString and read back with Point.fromString,
                // so those two must round-trip.
                out.writeElement("old-center", oldEntities.get(uuid).getCenter().toString());
                out.writeElement("new-center", newEntities.get(uuid).getCenter().toString());
                out.endElement();
            }
            out.endElement();
            out.startElement("moved-causal-links");
            for (UUID uuid : oldCausalLinks.keySet()) {
                out.startElement("causal-link");
                out.writeElement("uuid", uuid.toString());
                out.writeElement("old-center", oldCausalLinks.get(uuid).getCenter().toString());
                out.writeElement("new-center", newCausalLinks.get(uuid).getCenter().toString());
                out.endElement();
            }
            out.endElement();
        }
    }

    /**
     * Records a change of a causal link's confidence. The old confidence may be null when the link
     * had none before, while the new confidence is always written.
     */
    public static class CausalLinkConfidenceChangedEvent extends BaseEditEvent {
        private final CausalLink link;
        private final LinkConfidence oldConfidence;
        private final LinkConfidence newConfidence;

        public CausalLinkConfidenceChangedEvent(Activity activity, Agent actor, CausalLink link, LinkConfidence oldConfidence, LinkConfidence newConfidence, CausalMap resultingMap, long resultingCausalMapVersion) {
            super(activity, actor, resultingMap, resultingCausalMapVersion);
            this.link = link;
            this.oldConfidence = oldConfidence;
            this.newConfidence = newConfidence;
        }

        public CausalLinkConfidenceChangedEvent(UUID identifier, Long publishTime, XmlReader in,
                                                List<CausalMap> causalMapVersions, boolean activeEvent) throws XMLStreamException {
            super(identifier, publishTime, in, causalMapVersions, activeEvent);
            // The causal-link element comes right after the base elements, before the confidence
            // elements, matching writeXml.
            this.link = in.readElement("causal-link", CausalLink.VALUE_READER);
            // old-confidence can be null if the link doesn't have a confidence assigned prior
            LinkConfidence oldConfidence;
            // writeXml omits old-confidence when it is null. Any XMLStreamException raised while
            // reading it is therefore taken to mean no prior confidence, and oldConfidence becomes
            // null.
            try {
                oldConfidence = LinkConfidence.fromString(in.readStringElement("old-confidence"));
            } catch (XMLStreamException e) {
                oldConfidence = null;
            }
            this.oldConfidence = oldConfidence;
            // The new confidence is read with no fallback, so a missing new-confidence element
            // propagates the XMLStreamException to the caller.
            this.newConfidence = LinkConfidence.fromString(in.readStringElement("new-confidence"));
        }

        public CausalLink getLink() {
            return link;
        }

        public LinkConfidence getOldConfidence() {
            return oldConfidence;
        }

        public LinkConfidence getNewConfidence() {
            return newConfidence;
        }

        @Override
        public void writeXml(XmlWriter out, boolean summary) throws XMLStreamException {
            super.writeXml(out, summary);
            out.writeElement("causal-link", this.link, CausalLink.VALUE_WRITER);
            // old_confidence can be null
            if (this.oldConfidence != null)
                out.writeElement("old-confidence", this.oldConfidence.toString());
            // Unlike the old value, the new confidence is dereferenced unconditionally and must
            // not be null when writing.
            out.writeElement("new-confidence", this.newConfidence.toString());
        }
    }
    
    /**
     * Extends Event directly and has no actor. It records which activity loaded which map, and the
     * map is identified by version number rather than serialized.
     */
    public static class CausalMapLoadedEvent extends Event
    {
        private final Activity activity;
        private final CausalMap map;
        private final long causalMapVersion;
        
        public CausalMapLoadedEvent(Activity activity, CausalMap map, long causalMapVersion)
        {
            this.activity = activity;
            this.map = map;
            this.causalMapVersion = causalMapVersion;
        }
        
        /**
         * The map is fetched from causalMapVersions by the adjusted version, so the list must be
         * populated before this event is read.
         */
        public CausalMapLoadedEvent(UUID identifier, Long publishTime, XmlReader in, List<CausalMap> causalMapVersions) throws XMLStreamException
        {
            super(identifier, publishTime);
            String activityName = in.readStringElement("activity");
            this.activity = new Activity(activityName, activityName);
            // Version 0 is kept as-is; any later version is shifted down by one
            long causalMapVersion = in.readLongElement("causal-map-version");
            // Example: a stored 3 becomes index 2 and a stored 1 becomes index 0, while a stored 0
            // stays 0. This way a stored 0 never yields -1.
            if (causalMapVersion != 0)
                causalMapVersion = causalMapVersion - 1;
            this.causalMapVersion = causalMapVersion;
            // The long version is cast to int for List.get. An index at or beyond the list size
            // throws IndexOutOfBoundsException.
            this.map = causalMapVersions.get((int)causalMapVersion);
        }
        
        public Activity getActivity()
        {
            return activity;
        }

        public CausalMap getMap()
        {
            return map;
        }
        
        public long getCausalMapVersion()
        {
            return causalMapVersion;
        }
        
        @Override
        public void writeXml(XmlWriter out, boolean summary) throws XMLStreamException
        {
            // Writes the base Event content, the activity name and the version. The loaded map is
            // not serialized, matching the reader, which recovers it from the version list.
            super.writeXml(out, summary);
            out.writeElement("activity", activity.getName());
            out.writeElement("causal-map-version", causalMapVersion);
        }
    }
}
