/*
 * Holds a snapshot of a causal map: entities and entity groups indexed by both id and name, and
 * causal links indexed by id and by their source and target entity ids. All edits go through the
 * nested Builder, which copies the current indexes, keeps each pair of indexes in step on every
 * add, remove and update, and enforces unique ids and names and at most one link per ordered
 * entity pair. build hands the builder's collections to the private constructor, which copies
 * them, and assigns a random id when none was given. XML output lists entities, groups and links
 * in that order, and reading replays them through the Builder in the same order so every link's
 * endpoints exist before it is added.
 */
package org.belritia.caile.modules.causalmap.models;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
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

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalMap {
  private final UUID id;
  /**
   * entitiesById and entitiesByName hold the same entities; every Builder edit changes both
   * together.
   */
  private final ImmutableMap<UUID, Entity> entitiesById;
  private final ImmutableMap<String, Entity> entitiesByName;
  private final ImmutableMap<UUID, EntityGroup> entityGroupsById;
  private final ImmutableMap<String, EntityGroup> entityGroupsByName;
  /**
   * causalLinksById and causalLinksBySourceTarget hold the same links, each link sitting in the
   * cell of its own source and target ids.
   */
  private final ImmutableMap<UUID, CausalLink> causalLinksById;
  private final Table<UUID, UUID, CausalLink> causalLinksBySourceTarget;  // source entity is row, target entity is column

  private CausalMap(UUID id,
                    Map<UUID, Entity> entitiesById, Map<String, Entity> entitiesByName,
                    Map<UUID, EntityGroup> entityGroupsById, Map<String, EntityGroup> entityGroupsByName,
                    Map<UUID, CausalLink> causalLinksById, Table<UUID, UUID, CausalLink> causalLinksBySourceTarget) {
    this.id = id;
    this.entitiesById = ImmutableMap.copyOf(entitiesById);
    this.entitiesByName = ImmutableMap.copyOf(entitiesByName);
    this.entityGroupsById = ImmutableMap.copyOf(entityGroupsById);
    this.entityGroupsByName = ImmutableMap.copyOf(entityGroupsByName);
    this.causalLinksById = ImmutableMap.copyOf(causalLinksById);
    this.causalLinksBySourceTarget = HashBasedTable.create(causalLinksBySourceTarget);
  }

  public UUID getId() {
    return id;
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

  public Collection<CausalLink> getCausalLinks() {
    return causalLinksById.values();
  }

  public CausalLink findCausalLink(UUID id) {
    return causalLinksById.get(id);
  }

  /**
   * Direction matters: a link A to B is found only with (A, B), and an empty cell gives null.
   */
  public CausalLink findCausalLinkBySourceTarget(UUID sourceId, UUID targetId) {
    return causalLinksBySourceTarget.get(sourceId,targetId);
  }

  public CausalLink findCausalLinkBySourceTarget(Entity source, Entity target) {
    return findCausalLinkBySourceTarget(source.getId(), target.getId());
  }

  /**
   * Returns null when either name is unknown instead of failing.
   */
  public CausalLink findCausalLinkBySourceTargetName(String sourceName, String targetName) {
    Entity source = findEntityByName(sourceName);
    Entity target = findEntityByName(targetName);
    if (source == null || target == null)
      return null;
    return findCausalLinkBySourceTarget(source, target);
  }

  /**
   * The table row holds the outgoing links of the entity; an unknown id gives an empty collection.
   */
  public Collection<CausalLink> findCausalLinksBySourceUUID(UUID sourceID) {
    return causalLinksBySourceTarget.row(sourceID).values();
  }

  /**
   * The name must belong to an entity in this map, because the looked-up entity is dereferenced
   * without a null check; the same holds for the other by-name lookups that return collections.
   */
  public Collection<CausalLink> findCausalLinksBySourceName(String sourceName) {
    return findCausalLinksBySourceUUID(findEntityByName(sourceName).getId());
  }

  public Collection<CausalLink> findCausalLinksBySource(Entity source) {
    return findCausalLinksBySourceUUID(source.getId());
  }

  /**
   * The table column holds the incoming links of the entity.
   */
  public Collection<CausalLink> findCausalLinksByTargetUUID(UUID targetID) {
    return causalLinksBySourceTarget.column(targetID).values();
  }

  public Collection<CausalLink> findCausalLinksByTargetName(String targetName) {
    return findCausalLinksByTargetUUID(findEntityByName(targetName).getId());
  }

  public Collection<CausalLink> findCausalLinksByTarget(Entity target) {
    return findCausalLinksByTargetUUID(target.getId());
  }

  /**
   * Gathers incoming links first, then outgoing ones, into a new list; an entity with two incoming
   * links and one outgoing link yields three links in that order. No link appears twice, since
   * CausalLink.Builder refuses matching source and target ids, so no cell has the same row and
   * column.
   */
  public Collection<CausalLink> findCausalLinksByEntityUUID(UUID entityID) {
    Collection<CausalLink> links1 = causalLinksBySourceTarget.column(entityID).values();
    Collection<CausalLink> links2 = causalLinksBySourceTarget.row(entityID).values();
    Collection<CausalLink> links3 = new ArrayList<CausalLink>();
    links3.addAll(links1);
    links3.addAll(links2);
    return links3;
  }

  public Collection<CausalLink> findCausalLinksByEntityName(String entityName) {
    return findCausalLinksByEntityUUID(findEntityByName(entityName).getId());
  }

  public Collection<CausalLink> findCausalLinksByEntity(Entity entity) {
    return findCausalLinksByEntityUUID(entity.getId());
  }

  /**
   * Mutable working copy of the indexes; each edit method runs all its Preconditions checks before
   * changing anything, so a failed check leaves the builder as it was.
   */
  public static class Builder {
    private UUID id;
    private HashMap<UUID, Entity> entitiesById;
    private HashMap<String, Entity> entitiesByName;
    private HashMap<UUID, EntityGroup> entityGroupsById;
    private HashMap<String, EntityGroup> entityGroupsByName;
    private HashMap<UUID, CausalLink> causalLinksById;
    private Table<UUID, UUID, CausalLink> causalLinksBySourceTarget;

    /**
     * Leaves id null so build generates a fresh one.
     */
    private Builder() {
      entitiesById = Maps.newHashMap();
      entitiesByName = Maps.newHashMap();
      entityGroupsById = Maps.newHashMap();
      entityGroupsByName = Maps.newHashMap();
      causalLinksById = Maps.newHashMap();
      causalLinksBySourceTarget = HashBasedTable.create();
    }
    /**
     * Used by readXml so the stored map id is kept.
     */
    private Builder(UUID id) {
      this();
      Preconditions.checkNotNull(id);
      this.id = id;
    }
    /**
     * Copies each index into a fresh mutable collection so edits never reach the source map; the
     * entity, group and link objects themselves are shared.
     */
    private Builder(CausalMap m) {
      this.id = m.id;
      this.entitiesById = Maps.newHashMap(m.entitiesById);
      this.entitiesByName = Maps.newHashMap(m.entitiesByName);
      this.entityGroupsById = Maps.newHashMap(m.entityGroupsById);
      this.entityGroupsByName = Maps.newHashMap(m.entityGroupsByName);
      this.causalLinksBySourceTarget = HashBasedTable.create(m.causalLinksBySourceTarget);
      this.causalLinksById = Maps.newHashMap(m.causalLinksById);
    }

    /**
     * A repeated id or a repeated name raises IllegalArgumentException and neither index is
     * touched.
     */
    public Builder addEntity(Entity e) {
      Preconditions.checkNotNull(e, "entity must not be null");
      Preconditions.checkArgument(!entitiesById.containsKey(e.getId()),
                                  "entity id already used: %s", e.getId());
      Preconditions.checkArgument(!entitiesByName.containsKey(e.getName()),
                                  "entity name already used: %s", e.getName());
      entitiesById.put(e.getId(), e);
      entitiesByName.put(e.getName(), e);
      return this;
    }
    /**
     * The entity must be the very object stored under its id, checked with == rather than equals.
     * Every link leaving or entering it goes too: the row and column are walked first to drop
     * those ids from causalLinksById, and only then cleared, because clearing first would leave
     * nothing to walk.
     */
    public Builder removeEntity(Entity e) {
      Preconditions.checkNotNull(e, "entity must not be null");
      Preconditions.checkArgument(entitiesById.get(e.getId()) == e,
                                  "entity id mapped to different object: %s", e.getId());
      entitiesById.remove(e.getId());
      entitiesByName.remove(e.getName());
      for (CausalLink l : causalLinksBySourceTarget.row(e.getId()).values())
        causalLinksById.remove(l.getId());
      for (CausalLink l : causalLinksBySourceTarget.column(e.getId()).values())
        causalLinksById.remove(l.getId());
      causalLinksBySourceTarget.row(e.getId()).clear();
      causalLinksBySourceTarget.column(e.getId()).clear();
      return this;
    }
    /**
     * Replaces an entity with a new object of the same id; the name may stay or change to one not
     * already in use.
     */
    public Builder updateEntity(Entity oldE, Entity newE) {
      Preconditions.checkNotNull(oldE,"oldEntity must not be null");
      Preconditions.checkNotNull(newE,"newEntity must not be null");
      Preconditions.checkArgument(oldE.getId().equals(newE.getId()),
                                  "old and new entities have different ids: %s != %s",
                                  oldE.getId(),newE.getId());
      Preconditions.checkArgument(entitiesById.get(oldE.getId()) == oldE,
                                  "old entity id mapped to different object: %s", oldE.getId());
      // Keeping the same name passes even though it is in entitiesByName, because that entry is
      // the old entity's own.
      Preconditions.checkArgument(oldE.getName().equals(newE.getName()) ||
                                  !entitiesByName.containsKey(newE.getName()),
                                  "entity name already used: %s", newE.getName());
      entitiesById.remove(oldE.getId());
      entitiesById.put(newE.getId(), newE);
      entitiesByName.remove(oldE.getName());
      entitiesByName.put(newE.getName(), newE);
      return this;
    }

    /**
     * Group names are checked only against other groups, not against entity names.
     */
    public Builder addEntityGroup(EntityGroup g) {
      Preconditions.checkNotNull(g, "entity group must not be null");
      Preconditions.checkArgument(!entityGroupsById.containsKey(g.getId()),
                                  "entity group id already used: %s", g.getId());
      Preconditions.checkArgument(!entityGroupsByName.containsKey(g.getName()),
                                  "entity group name already used: %s", g.getName());
      entityGroupsById.put(g.getId(), g);
      entityGroupsByName.put(g.getName(), g);
      return this;
    }
    public Builder removeEntityGroup(EntityGroup g) {
      Preconditions.checkNotNull(g, "entity must not be null");
      Preconditions.checkArgument(entityGroupsById.get(g.getId()) == g,
                                  "entity group id mapped to different object: %s", g.getId());
      entityGroupsById.remove(g.getId());
      entityGroupsByName.remove(g.getName());
      return this;
    }
    /**
     * Same contract as updateEntity, except a name clash raises IllegalStateException from
     * checkState rather than IllegalArgumentException.
     */
    public Builder updateEntityGroup(EntityGroup oldG, EntityGroup newG) {
      Preconditions.checkNotNull(oldG);
      Preconditions.checkNotNull(newG);
      Preconditions.checkArgument(oldG.getId().equals(newG.getId()),
                                  "old and new entity groups have different ids: %s != %s",
                                  oldG.getId(), newG.getId());
      Preconditions.checkArgument(entityGroupsById.get(oldG.getId()) == oldG,
                                  "old entity group not found: %s", oldG.getId());
      Preconditions.checkState(oldG.getName().equals(newG.getName()) ||
                               !entityGroupsByName.containsKey(newG.getName()),
                               "new entity group name is already taken: %s", newG.getName());
      // A put under the same id overwrites the old group, while the name index needs remove then
      // put so a renamed group leaves no stale entry.
      entityGroupsById.put(oldG.getId(), newG);
      entityGroupsByName.remove(oldG.getName());
      entityGroupsByName.put(newG.getName(), newG);
      return this;
    }

    /**
     * Endpoints are checked by id only, so the link may carry a different Entity object than the
     * stored one; links A to B and B to A can coexist because they occupy separate cells.
     */
    public Builder addCausalLink(CausalLink l) {
      Preconditions.checkNotNull(l, "link must not be null");
      Preconditions.checkArgument(entitiesById.containsKey(l.getSource().getId()),
                                  "link source entity not found: %s", l.getSource());
      Preconditions.checkArgument(entitiesById.containsKey(l.getTarget().getId()),
                                  "link target entity not found: %s", l.getTarget());
      Preconditions.checkArgument(!causalLinksBySourceTarget.contains(l.getSource().getId(), l.getTarget().getId()),
                                  "link with same source and target already exists: %s", l);
      causalLinksById.put(l.getId(), l);
      causalLinksBySourceTarget.put(l.getSource().getId(), l.getTarget().getId(), l);
      return this;
    }
    /**
     * Uses the same identity check as removeEntity; the cell removed is the one at the link's own
     * source and target ids.
     */
    public Builder removeCausalLink(CausalLink l) {
      Preconditions.checkNotNull(l, "link must not be null");
      Preconditions.checkArgument(causalLinksById.get(l.getId()) == l,
                                  "causal link id mapped to different object: %s", l.getId());
      causalLinksById.remove(l.getId());
      causalLinksBySourceTarget.remove(l.getSource().getId(), l.getTarget().getId());
      return this;
    }
    /**
     * Lets a link move to new endpoints as long as both exist and their cell is empty or already
     * holds oldLink itself.
     */
    public Builder updateCausalLink(CausalLink oldLink, CausalLink newLink) {
      Preconditions.checkNotNull(oldLink, "oldLink must not be null");
      Preconditions.checkNotNull(newLink, "newLink must not be null");
      Preconditions.checkArgument(oldLink.getId().equals(newLink.getId()),
                                  "old and new causal links have different ids: %s != %s",
                                  oldLink.getId(), newLink.getId());
      Preconditions.checkArgument(causalLinksById.get(oldLink.getId()) == oldLink,
                                  "old link not found: %s", oldLink);
      UUID sourceId = newLink.getSource().getId();
      UUID targetId = newLink.getTarget().getId();
      Preconditions.checkArgument(entitiesById.containsKey(sourceId),
                                  "link source entity not found: %s", newLink.getSource());
      Preconditions.checkArgument(entitiesById.containsKey(targetId),
                                  "link target entity not found: %s", newLink.getTarget());
      Preconditions.checkArgument(!causalLinksBySourceTarget.contains(sourceId, targetId) ||
                                  causalLinksBySourceTarget.get(sourceId, targetId) == oldLink,
                                  "link with same source and target already exists: %s", newLink);
      causalLinksById.put(oldLink.getId(), newLink);
      // The new link is stored in its own source/target cell, and the old cell is cleared.
      causalLinksBySourceTarget.remove(oldLink.getSource().getId(), oldLink.getTarget().getId());
      // The put must come after the remove: when source and target are unchanged both name the
      // same cell, and putting first would let the remove erase newLink.
      causalLinksBySourceTarget.put(sourceId, targetId, newLink);
      return this;
    }

    /**
     * The id is generated once and stored, so repeated build calls on one builder share that id.
     */
    public CausalMap build() {
      if (id == null)
        id = UUID.randomUUID();
      return new CausalMap(id, entitiesById, entitiesByName, entityGroupsById, entityGroupsByName, causalLinksById, causalLinksBySourceTarget);
    }
  }
  public static Builder builder() {
    return new Builder();
  }
  public static Builder builder(CausalMap m) {
    return new Builder(m);
  }

  /**
   * Entities come first, then groups, then links; readXml relies on this order so that links are
   * added after their endpoints.
   */
  public void writeXml(XmlWriter out) throws XMLStreamException {
    out.writeElement("id", id.toString());
    out.writeCollection(entitiesById.values(), "entities", "entity", Entity.VALUE_WRITER);
    out.writeCollection(entityGroupsById.values(), "entity-groups", "entity-group", EntityGroup.VALUE_WRITER);
    out.writeCollection(causalLinksById.values(), "causal-links", "causal-link", CausalLink.VALUE_WRITER);
  }

  /**
   * Wraps the content in a "causal-map" root element and closes the XmlWriter afterwards.
   */
  public void writeXml(Writer out) throws XMLStreamException {
    XmlWriter xmlOut = new XmlWriter(out, "causal-map");
    writeXml(xmlOut);
    xmlOut.close();
  }

  public static CausalMap readXml(XmlReader in) throws XMLStreamException {
    UUID id = UUID.fromString(in.readStringElement("id"));
    Collection<Entity> entities = in.readCollectionElement("entities", "entity", Entity.VALUE_READER);
    Collection<EntityGroup> entityGroups = in.readCollectionElement("entity-groups", "entity-group", EntityGroup.VALUE_READER);
    Collection<CausalLink> causalLinks = in.readCollectionElement("causal-links", "causal-link", CausalLink.VALUE_READER);
    // Replaying through the Builder re-checks unique ids and names and link endpoints, so a
    // document with duplicates or dangling links throws IllegalArgumentException instead of
    // loading.
    Builder b = new Builder(id);
    for (Entity e : entities) {
      b.addEntity(e);
    }
    for (EntityGroup g : entityGroups) {
      b.addEntityGroup(g);
    }
    for (CausalLink l : causalLinks) {
      b.addCausalLink(l);
    }
    return b.build();
  }

  public static CausalMap readXml(Reader in) throws XMLStreamException {
    XmlReader xmlIn = new XmlReader(in, "causal-map");
    CausalMap map = readXml(xmlIn);
    xmlIn.close();
    return map;
  }
  /**
   * Adapters exposing writeXml and readXml through the XmlWriter and XmlReader value interfaces.
   */
  public static final XmlWriter.ValueWriter<CausalMap> VALUE_WRITER = new XmlWriter.ValueWriter<CausalMap>() {
    @Override
    public void writeXml(XmlWriter out, CausalMap map) throws XMLStreamException {
      map.writeXml(out);
    }
  };
  public static final XmlReader.ValueReader<CausalMap> VALUE_READER = new XmlReader.ValueReader<CausalMap>() {
      @Override
      public CausalMap readXml(XmlReader in) throws XMLStreamException {
        return CausalMap.readXml(in);
      }
    };
}
