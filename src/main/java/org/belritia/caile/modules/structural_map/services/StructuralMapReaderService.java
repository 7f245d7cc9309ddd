/*
 * Declares the read side of the structural map service: the whole current map, its serial number,
 * and lookups of entities, entity groups, part-of links and signal links. Single elements are
 * found by UUID or by name, and links also by their source and target, given as UUIDs, Entity
 * objects or names. Queries that can match many links return collections, and the others return a
 * single value. StructuralMapReaderWriterService below implements every method by forwarding the
 * call to its current map under a read lock.
 */
package org.belritia.caile.modules.structural_map.services;

import java.util.Collection;
import java.util.UUID;

import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.EntityGroup;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;

/** A source of structural maps. */
public interface StructuralMapReaderService {
	/** Return the current map. */
	public StructuralMap getMap();
	
	/** Return the serial number of the current map, beginning at 0. */
	public long getMapSerialNumber();
	
	// Methods for entities...
	
	public Collection<Entity> getEntities();
	public Entity findEntity(UUID id);
	public Entity findEntityByName(String name);

	// Methods for entity groups...
	
	public Collection<EntityGroup> getEntityGroups();
	/**
	 * Entity groups have the same UUID and name lookups as entities, but no link queries are keyed
	 * on them.
	 */
	public EntityGroup findEntityGroup(UUID id);
	public EntityGroup findEntityGroupByName(String name);
	
	// Methods for part-of links
	
	public Collection<PartOfLink> getPartOfLinks();
	public PartOfLink findPartOfLink(UUID id);
	/**
	 * A link's source and target may be given as two UUIDs, two Entity objects or two names, and
	 * signal links offer the same three forms.
	 */
	public PartOfLink findPartOfLinkBySourceTarget(UUID sourceID, UUID targetID);
	public PartOfLink findPartOfLinkBySourceTarget(Entity sourceEntity, Entity targetEntity);
	public PartOfLink findPartOfLinkBySourceTargetName(String sourceName, String targetName);
	public Collection<PartOfLink> findPartOfLinksBySourceUUID(UUID sourceID);
	public Collection<PartOfLink> findPartOfLinksBySourceName(String name);
	public Collection<PartOfLink> findPartOfLinksBySource(Entity entity);
	public Collection<PartOfLink> findPartOfLinksByTargetUUID(UUID targetID);
	public Collection<PartOfLink> findPartOfLinksByTargetName(String name);
	public Collection<PartOfLink> findPartOfLinksByTarget(Entity entity);
	/**
	 * Beyond the source-only and target-only queries, each link kind has an Entity variant that
	 * takes the entity by UUID, by name or as an object.
	 */
	public Collection<PartOfLink> findPartOfLinksByEntityUUID(UUID entityID);
	public Collection<PartOfLink> findPartOfLinksByEntityName(String name);
	public Collection<PartOfLink> findPartOfLinksByEntity(Entity entity);
	
	// Methods for signal links
	
	public Collection<SignalLink> getSignalLinks();
	public SignalLink findSignalLink(UUID id);
	public SignalLink findSignalLinkBySourceTarget(UUID sourceID, UUID targetID);
	public SignalLink findSignalLinkBySourceTarget(Entity sourceEntity, Entity targetEntity);
	public SignalLink findSignalLinkBySourceTargetName(String sourceName, String targetName);
	public Collection<SignalLink> findSignalLinksBySourceUUID(UUID sourceID);
	public Collection<SignalLink> findSignalLinksBySourceName(String name);
	public Collection<SignalLink> findSignalLinksBySource(Entity entity);
	public Collection<SignalLink> findSignalLinksByTargetUUID(UUID targetID);
	public Collection<SignalLink> findSignalLinksByTargetName(String name);
	public Collection<SignalLink> findSignalLinksByTarget(Entity entity);
	public Collection<SignalLink> findSignalLinksByEntityUUID(UUID entityID);
	public Collection<SignalLink> findSignalLinksByEntityName(String name);
	public Collection<SignalLink> findSignalLinksByEntity(Entity entity);
}
