package org.ellatec.bettysbrain.util.models;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.ellatec.bettysbrain.util.map.MapScorerCorrectMinusRest;

/**
 * A map structure consisting of entities connected through causal links. Also has an optional subject id and date.
 * <p>
 * The map structure offers grouping, lookup and scoring methods.
 * </p>
 */
public class CausalMap {

    // globally unique identifier and database id
    private final UUID id;
    private final int databaseId;

    // optional, may be null
    private final String subjectId;
    private final Date date;

    // entities, groups and links indexed for lookup
    private final ImmutableMap<UUID, Entity> entitiesById;
    private final ImmutableMap<String, Entity> entitiesByName;
    private final ImmutableMap<UUID, EntityGroup> entityGroupsById;
    private final ImmutableMap<String, EntityGroup> entityGroupsByName;
    private final ImmutableMap<UUID, CausalLink> causalLinksById;

    // need to lookup quickly based on (sourceId, targetId), which is why we use a Table.
    private final Table<UUID, UUID, CausalLink> causalLinksBySourceTarget;

    /**
     * Private constructor to prevent instantiation outside of a Builder.
     * 
     * @param id
     * @param databaseId
     * @param subjectId
     * @param date
     * @param entitiesById
     * @param entitiesByName
     * @param entityGroupsById
     * @param entityGroupsByName
     * @param causalLinksById
     * @param causalLinksBySourceTarget
     */
    private CausalMap(UUID id,
                      int databaseId,
                      String subjectId,
                      Date date,
                      Map<UUID, Entity> entitiesById,
                      Map<String, Entity> entitiesByName,
                      Map<UUID, EntityGroup> entityGroupsById,
                      Map<String, EntityGroup> entityGroupsByName,
                      Map<UUID, CausalLink> causalLinksById,
                      Table<UUID, UUID, CausalLink> causalLinksBySourceTarget) {
        this.id = id;
        this.databaseId = databaseId;

        this.subjectId = subjectId;
        this.date = date;

        // The maps are copied into immutable Guava collections, so later edits to a Builder never
        // reach a built map. ImmutableMap and ImmutableTable reject null keys and values, so an
        // entity or group with a null name fails here with a NullPointerException.
        this.entitiesById = ImmutableMap.copyOf(entitiesById);
        this.entitiesByName = ImmutableMap.copyOf(entitiesByName);
        this.entityGroupsById = ImmutableMap.copyOf(entityGroupsById);
        this.entityGroupsByName = ImmutableMap.copyOf(entityGroupsByName);
        this.causalLinksById = ImmutableMap.copyOf(causalLinksById);
        this.causalLinksBySourceTarget = ImmutableTable.copyOf(causalLinksBySourceTarget);
    }

    /**
     * Returns the unique identifier of this map
     * 
     * @return uuid of the map
     */
    public UUID getId() {
        return id;
    }

    /**
     * Convenience method returning the collection of entities.
     * 
     * @return collection of entities residing in the map
     */
    public Collection<Entity> getEntities() {
        // The values come from an immutable map, so callers cannot add or remove entities through
        // the returned collection.
        return entitiesById.values();
    }

    /**
     * Lookup entity by its id.
     * 
     * @param id unique identifier of the Entity
     * @return the {@link Entity}, or null if not found
     */
    public Entity findEntity(UUID id) {
        return entitiesById.get(id);
    }

    /**
     * Lookup entity by its 'name' property. Note that the name must be unique within the CausalMap instance.
     * 
     * @param name unique name of the entity
     * @return the {@link Entity}, or null if not found
     */
    public Entity findEntityByName(final String name) {
        // Names are unique because Builder.addEntity rejects a repeated name.
        return entitiesByName.get(name);
    }

    /**
     * Convenience method returning the collection of entity groups.
     * 
     * @return collection of entity groups residing in the map
     */
    public Collection<EntityGroup> getEntityGroups() {
        return entityGroupsById.values();
    }

    /**
     * Lookup entity group by its id.
     * 
     * @param id the id of the group
     * @return the {@link EntityGroup}, or null if not found
     */
    public EntityGroup findEntityGroup(UUID id) {
        return entityGroupsById.get(id);
    }

    /**
     * Lookup entity group by its 'name' property.
     * 
     * @param name unique name of the entity group
     * @return the {@link EntityGroup}, or null if not found
     */
    public EntityGroup findEntityGroupByName(String name) {
        return entityGroupsByName.get(name);
    }

    /**
     * Convenience method returning the collection of causal links.
     * 
     * @return collection of causal links residing in the map
     */
    public Collection<CausalLink> getCausalLinks() {
        return causalLinksById.values();
    }

    /**
     * Lookup causal link by its id.
     * 
     * @param id the id of the link
     * @return the {@link CausalLink}, or null if not found
     */
    public CausalLink findCausalLink(UUID id) {
        return causalLinksById.get(id);
    }

    /**
     * Lookup the causal link connecting a pair of map entities by their uuids.
     * 
     * @param sourceId UUID of the source entity of the CausalLink
     * @param targetId UUID of the target entity of the CausalLink
     * @return the {@link CausalLink} or null if not found
     */
    public CausalLink findCausalLinkBySourceTarget(UUID sourceId, UUID targetId) {
        // Returns null when either id is unknown or when no link joins them in this direction. A
        // link from A to B is not found by asking for B to A.
        return causalLinksBySourceTarget.get(sourceId, targetId);
    }

    /**
     * Lookup the causal link connecting a pair of given entity objects as source and target as specified.
     * 
     * @param source entity to be used as source of the CausalLink
     * @param target entity to be used as target of the CausalLink
     * @return the {@link CausalLink} or null if not found
     */
    public CausalLink findCausalLinkBySourceTarget(Entity source, Entity target) {
        // Only the ids are used, so a different object with the same id finds the same link.
        return findCausalLinkBySourceTarget(source.getId(), target.getId());
    }

    /**
     * Lookup the causal link connecting a pair of entities by their names as source and target as specified.
     * 
     * @param sourceName unique name of entity to be used as source of the CausalLink
     * @param targetName unique name of entity to be used as target of the CausalLink
     * @return the {@link CausalLink} or null if not found
     */
    public CausalLink findCausalLinkBySourceTargetName(String sourceName, String targetName) {
        // Unlike the single-name lookups below, an unknown name here yields null instead of an
        // exception.
        Entity source = findEntityByName(sourceName);
        Entity target = findEntityByName(targetName);
        if (source != null && target != null) {
            return findCausalLinkBySourceTarget(source, target);
        }
        return null;
    }

    /**
     * Return the collection of causal links that have a source with the given uuid.
     * 
     * @param sourceID the UUID of the entity to find CausalLinks from
     * @return collection of {@link CausalLink}s starting from the given source entity
     */
    public Collection<CausalLink> findCausalLinksBySourceUUID(UUID sourceID) {
        // An unknown id gives an empty collection rather than null. The result is a read-only view
        // over the immutable table.
        return causalLinksBySourceTarget.row(sourceID).values();
    }

    /**
     * Return the collection of causal links that have a source with the given entity name. The entity must exist in the CausalMap instance.
     * 
     * @param sourceName the name of the entity to find CausalLinks from
     * @return collection of {@link CausalLink}s starting from the given source entity
     */
    public Collection<CausalLink> findCausalLinksBySourceName(String sourceName) {
        // An unknown name makes findEntityByName return null, so getId throws a
        // NullPointerException.
        return findCausalLinksBySourceUUID(findEntityByName(sourceName).getId());
    }

    /**
     * Return the collection of causal links that have the given entity as source.
     * 
     * @param source the entity to find CausalLinks from
     * @return collection of {@link CausalLink}s starting from the given source entity
     */
    public Collection<CausalLink> findCausalLinksBySource(Entity source) {
        return findCausalLinksBySourceUUID(source.getId());
    }

    /**
     * Return the collection of causal links that have a target with the given uuid.
     * 
     * @param targetID the UUID of the entity to find CausalLinks to
     * @return collection of {@link CausalLink}s ending at the given target entity
     */
    public Collection<CausalLink> findCausalLinksByTargetUUID(UUID targetID) {
        return causalLinksBySourceTarget.column(targetID).values();
    }

    /**
     * Return the collection of causal links that have a target with the given entity name. The entity must exist in the CausalMap instance.
     * 
     * @param targetName the name of the entity to find CausalLinks to
     * @return collection of {@link CausalLink}s ending at the given target entity
     */
    public Collection<CausalLink> findCausalLinksByTargetName(String targetName) {
        // An unknown name throws a NullPointerException, as in findCausalLinksBySourceName.
        return findCausalLinksByTargetUUID(findEntityByName(targetName).getId());
    }

    /**
     * Return the collection of causal links that have the given entity as target.
     * 
     * @param target the entity to find CausalLinks to
     * @return collection of {@link CausalLink}s ending at the given target entity
     */
    public Collection<CausalLink> findCausalLinksByTarget(Entity target) {
        return findCausalLinksByTargetUUID(target.getId());
    }

    /**
     * Return the collection of causal links that have a target or source with the given uuid.
     * 
     * @param entityID the UUID of the entity to find CausalLinks from/to
     * @return collection of all {@link CausalLink}s associated with the given entity
     */
    public Collection<CausalLink> findCausalLinksByEntityUUID(UUID entityID) {
        // Incoming links are listed before outgoing ones. A link whose source and target are both
        // this entity is in both views, so it appears twice.
        Collection<CausalLink> links1 = causalLinksBySourceTarget.column(entityID).values();
        Collection<CausalLink> links2 = causalLinksBySourceTarget.row(entityID).values();
        // Copying into a new list gives the caller a mutable result that is detached from the
        // table.
        Collection<CausalLink> links3 = new ArrayList<CausalLink>();
        links3.addAll(links1);
        links3.addAll(links2);
        return links3;
    }

    /**
     * Return the collection of causal links that have a source or target with the given entity name. The entity must exist in the CausalMap instance.
     * 
     * @param entityName the name of the entity to find CausalLinks from/to
     * @return collection of all {@link CausalLink}s associated with the given entity
     */
    public Collection<CausalLink> findCausalLinksByEntityName(String entityName) {
        // An unknown name throws a NullPointerException, as in findCausalLinksBySourceName.
        return findCausalLinksByEntityUUID(findEntityByName(entityName).getId());
    }

    /**
     * Return the collection of causal links that have the given entity as source or target.
     * 
     * @param entity the entity to find CausalLinks from/to
     * @return collection of all {@link CausalLink}s associated with the given entity
     */
    public Collection<CausalLink> findCausalLinksByEntity(Entity entity) {
        return findCausalLinksByEntityUUID(entity.getId());
    }

    /**
     * Method to get all the CausalLinks in a given category.
     * 
     * @param category the category of links to collect
     * @return collection of {@link CausalLink}s that are in the given category
     */
    public Collection<CausalLink> getLinksInCategory(CausalLinkCategory category) {
        // Scans every link on each call. toStr calls this once per category, so it costs
        // categories times links.
        Collection<CausalLink> linksInCategory = Sets.newHashSet();

        // TODO: optimise
        for (CausalLink link : causalLinksById.values()) {
            // A link whose getCategory() returns null makes this throw.
            if (link.getCategory().equals(category)) {
                linksInCategory.add(link);
            }
        }

        return linksInCategory;
    }

    /**
     * Returns the header line matching the columns of {@link #toStr(String)}.
     */
    public String header(String delimiter) {
        StringBuilder sb = new StringBuilder();
        // Subject and Date columns appear only when set. toStr makes the same tests, so header and
        // rows line up.
        if (subjectId != null) {
            sb.append("Subject").append(delimiter);
        }
        if (date != null) {
            sb.append("Date").append(delimiter);
        }
        // There is one column per category in enum declaration order, and toStr relies on the same
        // order.
        for (CausalLinkCategory cat : CausalLinkCategory.values()) {
            sb.append(cat.toString());
            sb.append(delimiter);
        }
        // No delimiter follows Score, which is always the last column.
        sb.append("Score");
        return sb.toString();
    }

    /**
     * Convenience method that provides the coded representation of a CausalMap: link counts per category and the score.
     */
    public String toStr(String delimiter) {
        // Example: with two categories and delimiter ",", a map with subject "s1", no date and
        // counts 3 and 1 gives "s1,3,1," followed by the score.
        StringBuilder sb = new StringBuilder();
        if (subjectId != null) {
            sb.append(subjectId).append(delimiter);
        }
        if (date != null) {
            sb.append(date.toString()).append(delimiter);
        }

        // Delimiters go only between counts. When a subject or date is present, the delimiter
        // before the first count has already been written.
        boolean first = true;
        // number of links in each category, in enum order
        for (CausalLinkCategory cat : CausalLinkCategory.values()) {
            Integer count = getLinksInCategory(cat).size();
            if (first) {
                first = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(count);
        }
        // SCORE SECTION
        sb.append(delimiter);
        MapScorerCorrectMinusRest scorer = new MapScorerCorrectMinusRest();
        sb.append(scorer.score(this));
        return sb.toString();
    }

    /**
     * CausalMap builder to provide flow and safe creation of CausalMap instances.
     */
    public static class Builder {

        // identifiers
        private UUID id;
        private int databaseId;

        // optional proprties
        private String subjectId;
        private Date date;

        // mutable maps of elements for setting up the map instance.
        private HashMap<UUID, Entity> entitiesById;
        private HashMap<String, Entity> entitiesByName;
        private HashMap<UUID, EntityGroup> entityGroupsById;
        private HashMap<String, EntityGroup> entityGroupsByName;
        private HashMap<UUID, CausalLink> causalLinksById;
        private Table<UUID, UUID, CausalLink> causalLinksBySourceTarget;

        /**
         * Leaves id null, and build() assigns a random one.
         */
        private Builder(int databaseId, String subjectId, Date date) {
            this.databaseId = databaseId;
            this.subjectId = subjectId;
            this.date = date;

            this.entitiesById = Maps.newHashMap();
            this.entitiesByName = Maps.newHashMap();
            this.entityGroupsById = Maps.newHashMap();
            this.entityGroupsByName = Maps.newHashMap();
            this.causalLinksById = Maps.newHashMap();
            this.causalLinksBySourceTarget = HashBasedTable.create();
        }

        /**
         * Java requires the delegating call first, so the null check on id can only follow it.
         */
        private Builder(UUID id, int databaseId, String subjectId, Date date) {
            this(databaseId, subjectId, date);
            Preconditions.checkNotNull(id);
            this.id = id;
        }

        /**
         * Copies every index into fresh mutable collections, so edits never touch m. The id is
         * carried over, so the rebuilt map keeps m's id.
         */
        private Builder(CausalMap m) {
            this.id = m.id;
            this.databaseId = m.databaseId;
            this.subjectId = m.subjectId;
            this.date = m.date;

            this.entitiesById = Maps.newHashMap(m.entitiesById);
            this.entitiesByName = Maps.newHashMap(m.entitiesByName);
            this.entityGroupsById = Maps.newHashMap(m.entityGroupsById);
            this.entityGroupsByName = Maps.newHashMap(m.entityGroupsByName);
            this.causalLinksBySourceTarget = HashBasedTable.create(m.causalLinksBySourceTarget);
            this.causalLinksById = Maps.newHashMap(m.causalLinksById);
        }

        /**
         * Add a new Entity to the map if its id and name have not been used. Entity names must be unique within a CausalMap instance because they are used to look up entities.
         * 
         * @param e The entity to add.
         * @return this (builder)
         */
        public Builder addEntity(Entity e) {
            Preconditions.checkNotNull(e, "entity must not be null");
            // Both id and name must be unused, because findEntityByName depends on unique names.
            Preconditions.checkArgument(!entitiesById.containsKey(e.getId()), "entity id already used: %s", e.getId());
            Preconditions.checkArgument(!entitiesByName.containsKey(e.getName()), "entity name already used: %s", e.getName());
            entitiesById.put(e.getId(), e);
            entitiesByName.put(e.getName(), e);

            return this;
        }

        /**
         * Remove an Entity from the map.
         * 
         * @param e the entity to remove
         * @return this (builder)
         */
        public Builder removeEntity(Entity e) {
            Preconditions.checkNotNull(e, "entity must not be null");
            // Compares by reference rather than equals. Entity.equals matches on name only, so a
            // different object with the same name would otherwise pass.
            Preconditions.checkArgument(entitiesById.get(e.getId()) == e, "entity id mapped to different object: %s", e.getId());
            entitiesById.remove(e.getId());
            entitiesByName.remove(e.getName());

            return this;
        }

        /**
         * Update an entity. Replaces the old entity with the new one in the id and name lookups. Neither entity may be null, the ids of both entities must be the same, and the old entity must be the instance stored in the builder under its id.
         * 
         * @param oldE The entity to update.
         * @param newE The entity to replace the old one.
         * @return this (builder)
         */
        public Builder updateEntity(Entity oldE, Entity newE) {
            Preconditions.checkNotNull(oldE, "oldEntity must not be null");
            Preconditions.checkNotNull(newE, "newEntity must not be null");
            Preconditions.checkArgument(oldE.getId().equals(newE.getId()), "old and new entities have different ids: %s != %s", oldE.getId(), newE.getId());
            // Reference check, for the same reason as in removeEntity.
            Preconditions.checkArgument(entitiesById.get(oldE.getId()) == oldE, "old entity id mapped to different object: %s", oldE.getId());
            // the new name may be the old one, but must not belong to another entity
            Preconditions.checkArgument(!entitiesByName.containsKey(newE.getName()) || entitiesByName.get(newE.getName()) == oldE, "entity name already used: %s", newE.getName());

            // replace old entity with new one
            entitiesById.remove(oldE.getId());
            entitiesById.put(newE.getId(), newE);

            // look up by name should also be updated
            entitiesByName.remove(oldE.getName());
            entitiesByName.put(newE.getName(), newE);

            return this;
        }

        /**
         * Add a new Entity Group to the map if its id and name have not been used.
         * 
         * @param g
         *            Group to add.
         * @return this (builder)
         */
        public Builder addEntityGroup(EntityGroup g) {
            Preconditions.checkNotNull(g, "entity group must not be null");
            Preconditions.checkArgument(!entityGroupsById.containsKey(g.getId()), "entity group id already used: %s", g.getId());
            Preconditions.checkArgument(!entityGroupsByName.containsKey(g.getName()), "entity group name already used: %s", g.getName());
            entityGroupsById.put(g.getId(), g);
            entityGroupsByName.put(g.getName(), g);
            return this;
        }

        /**
         * Remove an entity group from the map.
         * 
         * @param g the group to remove
         * @return this (builder)
         */
        public Builder removeEntityGroup(EntityGroup g) {
            Preconditions.checkNotNull(g, "entity must not be null");
            // Reference check, so only the stored instance can be removed.
            Preconditions.checkArgument(entityGroupsById.get(g.getId()) == g, "entity group id mapped to different object: %s", g.getId());
            entityGroupsById.remove(g.getId());
            entityGroupsByName.remove(g.getName());
            return this;
        }

        /**
         * Update a entity group (add/remove entities, change name, id must be the same).
         * 
         * @param oldG
         *            the group to replace
         * @param newG
         *            the group to replace it with (must have the same id)
         * @return this (builder)
         */
        public Builder updateEntityGroup(EntityGroup oldG, EntityGroup newG) {
            Preconditions.checkNotNull(oldG);
            Preconditions.checkNotNull(newG);

            Preconditions.checkArgument(oldG.getId().equals(newG.getId()), "old and new entity groups have different ids: %s != %s", oldG.getId(), newG.getId());
            Preconditions.checkArgument(entityGroupsById.get(oldG.getId()) == oldG, "old entity group not found: %s", oldG.getId());
            // ensure new name is ok (may be same - check other group with same name)
            Preconditions.checkState(oldG.getName().equals(newG.getName()) || !entityGroupsByName.containsKey(newG.getName()), "new entity group name is already taken: %s", newG.getName());

            entityGroupsById.put(oldG.getId(), newG);
            // Removing before putting keeps the entry when the old and new names are the same.
            entityGroupsByName.remove(oldG.getName());
            entityGroupsByName.put(newG.getName(), newG);
            return this;
        }

        /**
         * Adds a CausalLink to the map. Will not allow multiple links with the same source and target. Both source and target need to be present in the map builder instance, otherwise reports error.
         * 
         * @param l The CausalLink to add.
         * @return this (builder)
         */
        public Builder addCausalLink(CausalLink l) {
            Preconditions.checkNotNull(l, "link must not be null");
            // Source and target are checked by id only, so both entities must already have been
            // added with addEntity.
            Preconditions.checkArgument(entitiesById.containsKey(l.getSource().getId()), "link source entity not found: %s", l.getSource());
            Preconditions.checkArgument(entitiesById.containsKey(l.getTarget().getId()), "link target entity not found: %s", l.getTarget());
            // At most one link is allowed per ordered pair. A link from A to B and one from B to A
            // may coexist.
            Preconditions.checkArgument(!causalLinksBySourceTarget.contains(l.getSource().getId(), l.getTarget().getId()), "link with same source and target already exists: %s", l);
            causalLinksById.put(l.getId(), l);
            causalLinksBySourceTarget.put(l.getSource().getId(), l.getTarget().getId(), l);
            return this;
        }

        /**
         * Remove a CausalLink from the map.
         * 
         * @param l
         *            link to remove
         * @return this (builder)
         */
        public Builder removeCausalLink(CausalLink l) {
            Preconditions.checkNotNull(l, "link must not be null");
            // Reference check, so only the stored instance can be removed. After it, l's source
            // and target give the pair key that l is filed under.
            Preconditions.checkArgument(causalLinksById.get(l.getId()) == l, "causal link id mapped to different object: %s", l.getId());
            causalLinksById.remove(l.getId());
            causalLinksBySourceTarget.remove(l.getSource().getId(), l.getTarget().getId());
            return this;
        }

        /**
         * Update an existing CausalLink (e.g. change the category)
         * 
         * @param oldLink
         *            the link to replace
         * @param newLink
         *            the link to replace it with
         * @return this (builder)
         */
        public Builder updateCausalLink(CausalLink oldLink, CausalLink newLink) {
            Preconditions.checkNotNull(oldLink, "oldLink must not be null");
            Preconditions.checkNotNull(newLink, "newLink must not be null");

            Preconditions.checkArgument(oldLink.getId().equals(newLink.getId()), "old and new causal links have different ids: %s != %s", oldLink.getId(), newLink.getId());
            Preconditions.checkArgument(causalLinksById.get(oldLink.getId()) == oldLink, "old link not found: %s", oldLink);

            causalLinksById.put(oldLink.getId(), newLink);
            // newLink is filed under its own source and target pair, replacing oldLink's pair.
            causalLinksBySourceTarget.remove(oldLink.getSource().getId(), oldLink.getTarget().getId());
            causalLinksBySourceTarget.put(newLink.getSource().getId(), newLink.getTarget().getId(), newLink);
            return this;
        }

        public CausalMap build() {
            // create random id if none was set
            if (id == null) {
                id = UUID.randomUUID();
            }
            return new CausalMap(id, databaseId, subjectId, date, entitiesById, entitiesByName, entityGroupsById, entityGroupsByName, causalLinksById, causalLinksBySourceTarget);
        }
    }

    /**
     * Get a fresh, empty builder. A random id is assigned when the map is built.
     * 
     * @param databaseId
     * @param subjectId
     * @param date
     * @return the builder so that it can be used in a flow.
     */
    public static Builder builder(int databaseId, String subjectId, Date date) {
        return new Builder(databaseId, subjectId, date);
    }

    /**
     * Get a builder initialized with the settings of a map instance. Useful for editing of a saved or annotated map. The id is the one from the original instance, and cannot be changed in the new instance built by this builder.
     * 
     * @param m (the initial CausalMap)
     * @return the builder so that it can be used in a flow.
     */
    public static Builder builder(CausalMap m) {
        return new Builder(m);
    }

}
