/*
 * Holds a graph of named entities, entity groups and two kinds of directed links between entities,
 * with lookup by id, by name and by source/target pair. Instances come only from the nested
 * Builder. The Builder requires unique ids and names and link endpoints that are known entities,
 * and it allows at most one link of either kind per ordered source/target pair. Each link kind is
 * indexed twice, in an id map and in a table whose rows are source ids and columns target ids, so
 * every Builder change updates both together. readXml reads elements in the same order writeXml
 * writes them, then replays them through a Builder with entities first.
 */
package org.belritia.caile.modules.structural_map.models;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Iterables.concat;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * The map is read-only after construction; changes go through builder(m), which copies the
 * indexes, and then a new build().
 */
public class StructuralMap {
    private final UUID id;

    /**
     * Every entity appears both here and in entitiesByName, so the two maps always hold the same
     * values.
     */
    private final ImmutableMap<UUID,Entity> entitiesById;
    private final ImmutableMap<String,Entity> entitiesByName;

    private final ImmutableMap<UUID,EntityGroup> entityGroupsById;
    private final ImmutableMap<String,EntityGroup> entityGroupsByName;

    private final ImmutableMap<UUID,PartOfLink> partOfLinksById;
    /**
     * Row key is the source entity id and column key is the target entity id; a cell holds the
     * single part-of link for that ordered pair.
     */
    private final Table<UUID,UUID,PartOfLink> partOfLinksBySourceTarget;

    private final ImmutableMap<UUID,SignalLink> signalLinksById;
    private final Table<UUID,UUID,SignalLink> signalLinksBySourceTarget;

    /**
     * Each index is copied here, so later changes to the Builder that passed them in do not reach
     * this map, even when that Builder is reused after build().
     */
    private StructuralMap(
            UUID id,
            Map<UUID,Entity> entitiesById,
            Map<String,Entity> entitiesByName,
            Map<UUID,EntityGroup> entityGroupsById,
            Map<String,EntityGroup> entityGroupsByName,
            Map<UUID,PartOfLink> partOfLinksById,
            Table<UUID,UUID,PartOfLink> partOfLinksBySourceTarget,
            Map<UUID,SignalLink> signalLinksById,
            Table<UUID,UUID,SignalLink> signalLinksBySourceTarget) {
        this.id = id;
        
        this.entitiesById = ImmutableMap.copyOf(entitiesById);
        this.entitiesByName = ImmutableMap.copyOf(entitiesByName);
        
        this.entityGroupsById = ImmutableMap.copyOf(entityGroupsById);
        this.entityGroupsByName = ImmutableMap.copyOf(entityGroupsByName);

        this.partOfLinksById = ImmutableMap.copyOf(partOfLinksById);
        // The tables are copied into HashBasedTable because Guava has no ImmutableMap-style copy
        // used here; the id maps are copied into ImmutableMap.
        this.partOfLinksBySourceTarget = HashBasedTable.create(partOfLinksBySourceTarget);

        this.signalLinksById = ImmutableMap.copyOf(signalLinksById);
        this.signalLinksBySourceTarget = HashBasedTable.create(signalLinksBySourceTarget);
    }
    
    public UUID getId() {
        return id;
    }

    /**
     * Returns the same values as getEntities, typed as ImmutableCollection.
     */
    public ImmutableCollection<Entity> getConcepts() {
        return entitiesById.values();
    }

    /**
     * Builds a new list on each call with all part-of links first and then all signal links, each
     * group in its id map's iteration order.
     */
    public ImmutableCollection<Link> getLinks() {
        return ImmutableList.copyOf(
                concat(partOfLinksById.values(),signalLinksById.values()));
    }


    public Collection<Entity> getEntities() {
        return entitiesById.values();
    }

    public Entity findEntity(UUID id) {
        return entitiesById.get(id);
    }

    public Entity findEntityByName(String name) {
        return entitiesByName.get(name);
    }



    public Collection<EntityGroup> getEntityGroups() {
        return entityGroupsById.values();
    }

    public EntityGroup findEntityGroup(UUID id) {
        return entityGroupsById.get(id);
    }

    public EntityGroup findEntityGroupByName(String name) {
        return entityGroupsByName.get(name);
    }


    public Collection<PartOfLink> getPartOfLinks() {
        return partOfLinksById.values();
    }

    public PartOfLink findPartOfLink(UUID id) {
        return partOfLinksById.get(id);
    }

    /**
     * Returns null when no part-of link runs from sourceId to targetId; the pair is ordered, so
     * swapping the arguments looks up the reverse direction.
     */
    public PartOfLink findPartOfLinkBySourceTarget(UUID sourceId, UUID targetId) {
        return partOfLinksBySourceTarget.get(sourceId, targetId);
    }

    public PartOfLink findPartOfLinkBySourceTarget(Entity source, Entity target) {
        return findPartOfLinkBySourceTarget(source.getId(), target.getId());
    }

    /**
     * Unlike the name-based collection lookups below, this returns null instead of failing when
     * either name is unknown.
     */
    public PartOfLink findPartOfLinkBySourceTargetName(String sourceName, String targetName) {
        Entity source = findEntityByName(sourceName);
        Entity target = findEntityByName(targetName);
        if((source != null) && (target != null))
        {
            return findPartOfLinkBySourceTarget(source, target);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the values of the table's row view for sourceID, which is empty, not null, when the
     * entity has no outgoing part-of links.
     */
    public Collection<PartOfLink> findPartOfLinksBySourceUUID(UUID sourceID) {
        return partOfLinksBySourceTarget.row(sourceID).values();
    }

    /**
     * The name must belong to an entity in the map; otherwise findEntityByName returns null and
     * getId throws NullPointerException.
     */
    public Collection<PartOfLink> findPartOfLinksBySourceName(String sourceName) {
        return findPartOfLinksBySourceUUID(findEntityByName(sourceName).getId());
    }

    public Collection<PartOfLink> findPartOfLinksBySource(Entity source) {
        return findPartOfLinksBySourceUUID(source.getId());
    }

    /**
     * Uses the column view, so the result holds links whose target is targetID, one per distinct
     * source.
     */
    public Collection<PartOfLink> findPartOfLinksByTargetUUID(UUID targetID) {
        return partOfLinksBySourceTarget.column(targetID).values();
    }

    public Collection<PartOfLink> findPartOfLinksByTargetName(String targetName) {
        return findPartOfLinksByTargetUUID(findEntityByName(targetName).getId());
    }

    public Collection<PartOfLink> findPartOfLinksByTarget(Entity target) {
        return findPartOfLinksByTargetUUID(target.getId());
    }

    /**
     * Gathers incoming links from the column view and outgoing links from the row view into a new
     * list. A link from an entity to itself sits in both views, so it is added twice.
     */
    public Collection<PartOfLink> findPartOfLinksByEntityUUID(UUID entityID) {
        Collection<PartOfLink> links1,links2,links3;

        links1 = partOfLinksBySourceTarget.column(entityID).values();
        links2 = partOfLinksBySourceTarget.row(entityID).values();

        links3 = new ArrayList<PartOfLink>();

        // Incoming links come before outgoing ones in the returned list.
        links3.addAll(links1);
        links3.addAll(links2);

        return links3;
    }

    public Collection<PartOfLink> findPartOfLinksByEntityName(String entityName) {
        return findPartOfLinksByEntityUUID(findEntityByName(entityName).getId());
    }

    public Collection<PartOfLink> findPartOfLinksByEntity(Entity entity) {
        return findPartOfLinksByEntityUUID(entity.getId());
    }


    public Collection<SignalLink> getSignalLinks() {
        return signalLinksById.values();
    }

    public SignalLink findSignalLink(UUID id) {
        return signalLinksById.get(id);
    }

    public SignalLink findSignalLinkBySourceTarget(UUID sourceId, UUID targetId) {
        return signalLinksBySourceTarget.get(sourceId, targetId);
    }

    public SignalLink findSignalLinkBySourceTarget(Entity source, Entity target) {
        return findSignalLinkBySourceTarget(source.getId(), target.getId());
    }

    /**
     * Same lookup as findPartOfLinkBySourceTargetName, against the signal-link table.
     */
    public SignalLink findSignalLinkBySourceTargetName(String sourceName, String targetName) {
        Entity source = findEntityByName(sourceName);
        Entity target = findEntityByName(targetName);
        if((source != null) && (target != null))
        {
            return findSignalLinkBySourceTarget(source, target);
        }
        else
        {
            return null;
        }
    }

    /**
     * Row view of the signal table: signal links leaving sourceID, empty when there are none.
     */
    public Collection<SignalLink> findSignalLinksBySourceUUID(UUID sourceID) {
        return signalLinksBySourceTarget.row(sourceID).values();
    }

    /**
     * Like the part-of variant, an unknown name leads to a NullPointerException from getId.
     */
    public Collection<SignalLink> findSignalLinksBySourceName(String sourceName) {
        return findSignalLinksBySourceUUID(findEntityByName(sourceName).getId());
    }

    public Collection<SignalLink> findSignalLinksBySource(Entity source) {
        return findSignalLinksBySourceUUID(source.getId());
    }

    public Collection<SignalLink> findSignalLinksByTargetUUID(UUID targetID) {
        return signalLinksBySourceTarget.column(targetID).values();
    }

    public Collection<SignalLink> findSignalLinksByTargetName(String targetName) {
        return findSignalLinksByTargetUUID(findEntityByName(targetName).getId());
    }

    public Collection<SignalLink> findSignalLinksByTarget(Entity target) {
        return findSignalLinksByTargetUUID(target.getId());
    }

    /**
     * Same merge as findPartOfLinksByEntityUUID: incoming then outgoing, with a self-link listed
     * twice.
     */
    public Collection<SignalLink> findSignalLinksByEntityUUID(UUID entityID) {
        Collection<SignalLink> links1,links2,links3;

        links1 = signalLinksBySourceTarget.column(entityID).values();
        links2 = signalLinksBySourceTarget.row(entityID).values();

        links3 = new ArrayList<SignalLink>();

        links3.addAll(links1);
        links3.addAll(links2);

        return links3;
    }

    public Collection<SignalLink> findSignalLinksByEntityName(String entityName) {
        return findSignalLinksByEntityUUID(findEntityByName(entityName).getId());
    }

    public Collection<SignalLink> findSignalLinksByEntity(Entity entity) {
        return findSignalLinksByEntityUUID(entity.getId());
    }


    /**
     * Writes the id, then entities, entity groups, part-of links and signal links in that order;
     * readXml(XmlReader) expects exactly this order.
     */
    public void writeXml(XmlWriter out) throws XMLStreamException {
        out.writeElement("id", id.toString());
        out.writeCollection(entitiesById.values(), "entities", "entity", Entity.VALUE_WRITER);
        out.writeCollection(entityGroupsById.values(), "entity-groups", "entity-group", EntityGroup.VALUE_WRITER);
        out.writeCollection(partOfLinksById.values(), "partof-links", "partof-link", PartOfLink.VALUE_WRITER);
        out.writeCollection(signalLinksById.values(), "signal-links", "signal-link", SignalLink.VALUE_WRITER);
    }

    /**
     * Wraps the stream in an XmlWriter with root element "structural-map", the same name
     * readXml(Reader) opens, and closes that XmlWriter when done.
     */
    public void writeXml(Writer out) throws XMLStreamException {
        XmlWriter xmlOut = new XmlWriter(out, "structural-map");
        writeXml(xmlOut);
        xmlOut.close();
    }

    /**
     * Reads all four collections first, then adds them to a Builder. The Builder's checks run
     * during this replay, so duplicate ids or names, or links to unknown entities, in the XML
     * raise IllegalArgumentException.
     */
    public static StructuralMap readXml(XmlReader in) throws XMLStreamException {
        UUID id = UUID.fromString(in.readStringElement("id"));
        Collection<Entity> entities = in.readCollectionElement("entities", "entity", Entity.VALUE_READER);
        Collection<EntityGroup> entityGroups = in.readCollectionElement("entity-groups", "entity-group", EntityGroup.VALUE_READER);
        Collection<PartOfLink> partOfLinks = in.readCollectionElement("partof-links", "partof-link", PartOfLink.VALUE_READER);
        Collection<SignalLink> signalLinks = in.readCollectionElement("signal-links", "signal-link", SignalLink.VALUE_READER);

        // The Builder is seeded with the stored id, so build() keeps it instead of drawing a
        // random one.
        Builder b = new Builder(id);
        for(Entity e : entities) {
            b.addEntity(e);
        }

        for(EntityGroup g : entityGroups) {
            b.addEntityGroup(g);
        }

        // Links are added only after all entities because addPartOfLink and addSignalLink reject
        // endpoints that are not yet in entitiesById.
        for(PartOfLink l : partOfLinks) {
            b.addPartOfLink(l);
        }

        for(SignalLink l : signalLinks) {
            b.addSignalLink(l);
        }

        return b.build();
    }

    /**
     * Counterpart of writeXml(Writer): opens the "structural-map" root, reads one map, then closes
     * the XmlReader before returning.
     */
    public static StructuralMap readXml(Reader in) throws XMLStreamException {
        XmlReader xmlIn = new XmlReader(in, "structural-map");
        StructuralMap map = readXml(xmlIn);
        xmlIn.close();
        return map;
    }

    /**
     * Adapter that lets a map be passed wherever an XmlWriter.ValueWriter is taken, as
     * writeCollection takes one for entities above.
     */
    public static final XmlWriter.ValueWriter<StructuralMap> VALUE_WRITER = new XmlWriter.ValueWriter<StructuralMap>()
    {
        public void writeXml(XmlWriter out, StructuralMap m) throws XMLStreamException {
            m.writeXml(out);
        }
    };

    /**
     * Reading counterpart of VALUE_WRITER, delegating to readXml(XmlReader).
     */
    public static final XmlReader.ValueReader<StructuralMap> VALUE_READER = new XmlReader.ValueReader<StructuralMap>()
    {
        public StructuralMap readXml(XmlReader in) throws XMLStreamException {
            return StructuralMap.readXml(in);
        }
    };

    /**
     * Mutable staging area for a StructuralMap. Every add, remove and update checks its arguments
     * before changing anything, so a failed check leaves the Builder as it was. Each method
     * returns this for chaining.
     */
    public static class Builder {
        private UUID id;

        private HashMap<UUID,Entity> entitiesById;
        private HashMap<String,Entity> entitiesByName;

        private HashMap<UUID,EntityGroup> entityGroupsById;
        private HashMap<String,EntityGroup> entityGroupsByName;

        private HashMap<UUID,PartOfLink> partOfLinksById;
        private Table<UUID,UUID,PartOfLink> partOfLinksBySourceTarget;

        private HashMap<UUID,SignalLink> signalLinksById;
        private Table<UUID,UUID,SignalLink> signalLinksBySourceTarget;

        /**
         * Leaves id null so build() draws a random UUID; used by builder() and emptyMap().
         */
        private Builder() {
            this.entitiesById = Maps.newHashMap();
            this.entitiesByName = Maps.newHashMap();

            this.entityGroupsById = Maps.newHashMap();
            this.entityGroupsByName = Maps.newHashMap();

            this.partOfLinksById = Maps.newHashMap();
            this.partOfLinksBySourceTarget = HashBasedTable.create();

            this.signalLinksById = Maps.newHashMap();
            this.signalLinksBySourceTarget = HashBasedTable.create();
        }

        /**
         * Calls this() first so all index fields exist, then fixes the id that build() will keep.
         */
        private Builder(UUID id) {
            this();

            checkNotNull(id);
            this.id = id;
        }

        /**
         * Copies every index of m into new mutable collections, so edits here never change m.
         */
        private Builder(StructuralMap m) {
            this.id = m.id;

            this.entitiesById = Maps.newHashMap(m.entitiesById);
            this.entitiesByName = Maps.newHashMap(m.entitiesByName);

            this.entityGroupsById = Maps.newHashMap(m.entityGroupsById);
            this.entityGroupsByName = Maps.newHashMap(m.entityGroupsByName);

            this.partOfLinksById = Maps.newHashMap(m.partOfLinksById);
            this.partOfLinksBySourceTarget = HashBasedTable.create(m.partOfLinksBySourceTarget);

            this.signalLinksById = Maps.newHashMap(m.signalLinksById);
            this.signalLinksBySourceTarget = HashBasedTable.create(m.signalLinksBySourceTarget);
        }

        /**
         * Both ids and names must be new; for example, adding a second entity named "A" fails even
         * with a fresh id.
         */
        public Builder addEntity(Entity e) {
            checkNotNull(e, "entity must not be null");
            checkArgument(!entitiesById.containsKey(e.getId()), "entity id already used: %s", e.getId());
            checkArgument(!entitiesByName.containsKey(e.getName()), "entity name already used: %s", e.getName());

            entitiesById.put(e.getId(), e);
            entitiesByName.put(e.getName(), e);
            return this;
        }

        /**
         * The entity passed must be the very object stored under its id (identity, not equals),
         * which keeps a stale copy from removing a newer one.
         */
        public Builder removeEntity(Entity e) {
            checkNotNull(e, "entity must not be null");
            checkArgument(entitiesById.get(e.getId()) == e, "entity id mapped to different object: %s", e.getId());

            entitiesById.remove(e.getId());
            entitiesByName.remove(e.getName());
            // Links to or from the entity go with it, so no link is left pointing at a missing entity.
            for (PartOfLink l : partOfLinksBySourceTarget.row(e.getId()).values())
                partOfLinksById.remove(l.getId());
            // The id-map removals run before the views are cleared, since clearing first would
            // empty these views and leave the link ids behind in the id maps.
            for (PartOfLink l : partOfLinksBySourceTarget.column(e.getId()).values())
                partOfLinksById.remove(l.getId());
            partOfLinksBySourceTarget.row(e.getId()).clear();
            partOfLinksBySourceTarget.column(e.getId()).clear();
            for (SignalLink l : signalLinksBySourceTarget.row(e.getId()).values())
                signalLinksById.remove(l.getId());
            for (SignalLink l : signalLinksBySourceTarget.column(e.getId()).values())
                signalLinksById.remove(l.getId());
            signalLinksBySourceTarget.row(e.getId()).clear();
            signalLinksBySourceTarget.column(e.getId()).clear();
            return this;
        }

        /**
         * Replaces an entity while keeping its id. Links already stored keep whatever entity
         * objects they were built with; only the entity indexes change here.
         */
        public Builder updateEntity(Entity oldE, Entity newE) {
            checkNotNull(oldE, "oldEntity must not be null");
            checkNotNull(newE, "newEntity must not be null");

            checkArgument(oldE.getId().equals(newE.getId()), "old and new entities have different ids: %s != %s", oldE.getId(), newE.getId());
            checkArgument(entitiesById.get(oldE.getId()) == oldE, "old entity id mapped to different object: %s", oldE.getId());
            // The new name may be free or still owned by oldE. Renaming "A" to "B" fails if
            // another entity already holds "B", while keeping the name "A" passes.
            checkArgument(!entitiesByName.containsKey(newE.getName()) || entitiesByName.get(newE.getName()) == oldE, "new entity name is already taken: %s", newE.getName());

            // Removing the old name before putting the new one keeps the swap correct when both
            // names are the same: put then remove would delete the new entry.
            entitiesById.remove(oldE.getId());
            entitiesById.put(newE.getId(), newE);

            entitiesByName.remove(oldE.getName());
            entitiesByName.put(newE.getName(), newE);

            return this;
        }

        /**
         * Same uniqueness rules as addEntity, applied to groups.
         */
        public Builder addEntityGroup(EntityGroup g) {
            checkNotNull(g, "entity group must not be null");
            checkArgument(!entityGroupsById.containsKey(g.getId()), "entity group id already used: %s", g.getId());
            checkArgument(!entityGroupsByName.containsKey(g.getName()), "entity group name already used: %s", g.getName());

            entityGroupsById.put(g.getId(), g);
            entityGroupsByName.put(g.getName(), g);
            return this;
        }

        /**
         * Drops only the group itself; entities and links are left untouched.
         */
        public Builder removeEntityGroup(EntityGroup g) {
            checkNotNull(g, "entity must not be null");
            checkArgument(entityGroupsById.get(g.getId()) == g, "entity group id mapped to different object: %s", g.getId());

            entityGroupsById.remove(g.getId());
            entityGroupsByName.remove(g.getName());
            return this;
        }

        public Builder updateEntityGroup(EntityGroup oldG, EntityGroup newG) {
            checkNotNull(oldG);
            checkNotNull(newG);

            checkArgument(oldG.getId().equals(newG.getId()), "old and new entity groups have different ids: %s != %s", oldG.getId(), newG.getId());
            checkArgument(entityGroupsById.get(oldG.getId()) == oldG, "old entity group not found: %s", oldG.getId());

            // This name check uses checkState, so a clash surfaces as IllegalStateException rather
            // than the IllegalArgumentException the other checks raise.
            checkState(oldG.getName().equals(newG.getName()) || !entityGroupsByName.containsKey(newG.getName()), "new entity group name is already taken: %s", newG.getName());

            // put under the same id overwrites the old group, so no remove is needed on the id
            // map; the name map still needs one because the name may change.
            entityGroupsById.put(oldG.getId(), newG);
            entityGroupsByName.remove(oldG.getName());
            entityGroupsByName.put(newG.getName(), newG);

            return this;
        }

        /**
         * Both endpoints must already be entities, and the ordered pair must be free in both
         * tables, so a part-of and a signal link never share the same source and target.
         */
        public Builder addPartOfLink(PartOfLink l) {
            checkNotNull(l, "link must not be null");
            checkArgument(entitiesById.containsKey(l.getSource().getId()), "link source entity not found: %s", l.getSource());
            checkArgument(entitiesById.containsKey(l.getTarget().getId()), "link target entity not found: %s", l.getTarget());
            // Only the exact direction is checked: with A→B present, B→A can still be added.
            checkArgument(!partOfLinksBySourceTarget.contains(l.getSource().getId(), l.getTarget().getId()), "part of link with same source and target already exists: %s", l);
            checkArgument(!signalLinksBySourceTarget.contains(l.getSource().getId(), l.getTarget().getId()), "signal link with same source and target already exists: %s", l);

            partOfLinksById.put(l.getId(), l);
            partOfLinksBySourceTarget.put(l.getSource().getId(), l.getTarget().getId(), l);
            return this;
        }

        /**
         * Identity check as in removeEntity; the table cell is then found through this link's own
         * endpoints.
         */
        public Builder removePartOfLink(PartOfLink l) {
            checkNotNull(l, "link must not be null");
            checkArgument(partOfLinksById.get(l.getId()) == l, "link id mapped to different object: %s", l.getId());

            partOfLinksById.remove(l.getId());
            partOfLinksBySourceTarget.remove(l.getSource().getId(), l.getTarget().getId());
            return this;
        }

        /**
         * Replaces a part-of link under the same id. The new endpoints may differ from the old
         * ones, but they must not collide with another part-of link or with any signal link.
         */
        public Builder updatePartOfLink(PartOfLink oldLink, PartOfLink newLink) {
            checkNotNull(oldLink, "oldLink must not be null");
            checkNotNull(newLink, "newLink must not be null");

            checkArgument(oldLink.getId().equals(newLink.getId()), "old and new links have different ids: %s != %s", oldLink.getId(), newLink.getId());
            checkArgument(partOfLinksById.get(oldLink.getId()) == oldLink, "old link not found: %s", oldLink);
            // An existing link at the new endpoints is allowed only when it is oldLink itself,
            // which is the case when the endpoints are unchanged.
            PartOfLink existing = partOfLinksBySourceTarget.get(newLink.getSource().getId(), newLink.getTarget().getId());
            checkArgument(existing == null || existing == oldLink, "part of link with same source and target already exists: %s", newLink);
            checkArgument(!signalLinksBySourceTarget.contains(newLink.getSource().getId(), newLink.getTarget().getId()), "signal link with same source and target already exists: %s", newLink);

            // put on the same id overwrites the old entry in place.
            partOfLinksById.put(oldLink.getId(), newLink);
            // The old cell is cleared and the new link is stored under its own source and target.
            partOfLinksBySourceTarget.remove(oldLink.getSource().getId(), oldLink.getTarget().getId());
            // Putting after the remove matters when endpoints are unchanged: with the opposite
            // order the remove would erase the newly stored link from the shared cell.
            partOfLinksBySourceTarget.put(newLink.getSource().getId(), newLink.getTarget().getId(), newLink);

            return this;
        }

        /**
         * Mirrors addPartOfLink with the signal indexes; the same pair checks in both tables keep
         * the two link kinds from sharing an ordered pair.
         */
        public Builder addSignalLink(SignalLink l) {
            checkNotNull(l, "link must not be null");
            checkArgument(entitiesById.containsKey(l.getSource().getId()), "link source entity not found: %s", l.getSource());
            checkArgument(entitiesById.containsKey(l.getTarget().getId()), "link target entity not found: %s", l.getTarget());
            checkArgument(!partOfLinksBySourceTarget.contains(l.getSource().getId(), l.getTarget().getId()), "part of link with same source and target already exists: %s", l);
            checkArgument(!signalLinksBySourceTarget.contains(l.getSource().getId(), l.getTarget().getId()), "signal link with same source and target already exists: %s", l);

            signalLinksById.put(l.getId(), l);
            signalLinksBySourceTarget.put(l.getSource().getId(), l.getTarget().getId(), l);
            return this;
        }

        /**
         * Identity check on the stored link, then removal from both signal indexes.
         */
        public Builder removeSignalLink(SignalLink l) {
            checkNotNull(l, "link must not be null");
            checkArgument(signalLinksById.get(l.getId()) == l, "link id mapped to different object: %s", l.getId());

            signalLinksById.remove(l.getId());
            signalLinksBySourceTarget.remove(l.getSource().getId(), l.getTarget().getId());
            return this;
        }

        /**
         * Mirrors updatePartOfLink for signal links, with the same rules on ids and endpoints.
         */
        public Builder updateSignalLink(SignalLink oldLink, SignalLink newLink) {
            checkNotNull(oldLink, "oldLink must not be null");
            checkNotNull(newLink, "newLink must not be null");

            checkArgument(oldLink.getId().equals(newLink.getId()), "old and new links have different ids: %s != %s", oldLink.getId(), newLink.getId());
            checkArgument(signalLinksById.get(oldLink.getId()) == oldLink, "old link not found: %s", oldLink);
            // Allowed when this cell is empty or holds oldLink, meaning the endpoints did not
            // change.
            SignalLink existing = signalLinksBySourceTarget.get(newLink.getSource().getId(), newLink.getTarget().getId());
            checkArgument(existing == null || existing == oldLink, "signal link with same source and target already exists: %s", newLink);
            checkArgument(!partOfLinksBySourceTarget.contains(newLink.getSource().getId(), newLink.getTarget().getId()), "part of link with same source and target already exists: %s", newLink);

            signalLinksById.put(oldLink.getId(), newLink);
            // The old cell is cleared and the new link is stored under its own source and target.
            signalLinksBySourceTarget.remove(oldLink.getSource().getId(), oldLink.getTarget().getId());
            // Must follow the remove for the same reason as in updatePartOfLink.
            signalLinksBySourceTarget.put(newLink.getSource().getId(), newLink.getTarget().getId(), newLink);

            return this;
        }

        /**
         * Can be called more than once. Each call produces a separate map from the current
         * contents, since the constructor copies every index.
         */
        public StructuralMap build() {
            // The drawn id is stored in the field, so later build() calls on this Builder reuse it
            // instead of drawing another.
            if (id == null) {
                id = UUID.randomUUID();
            }

            return new StructuralMap(
                    id,
                    entitiesById,
                    entitiesByName,
                    entityGroupsById,
                    entityGroupsByName,
                    partOfLinksById,
                    partOfLinksBySourceTarget,
                    signalLinksById,
                    signalLinksBySourceTarget
            );
        }
    }

    /**
     * Starts an empty Builder whose map gets a random id at build().
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a Builder holding a copy of m, with m's id, for deriving a changed map.
     */
    public static Builder builder(StructuralMap m) {
        return new Builder(m);
    }

    /**
     * Each call returns a new map with no contents and a fresh random id.
     */
    public static StructuralMap emptyMap() {
        return builder().build();
    }


}
