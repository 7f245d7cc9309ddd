/*
 * Declares read-only access to one causal map: the whole map, a serial number that changes
 * whenever the map is replaced, and lookups of entities, entity groups and causal links. Each kind
 * can be fetched all at once or found by UUID or by name, and links can also be found by source,
 * target, both endpoints, or either endpoint, given as a UUID, a name or an Entity.
 * CausalMapReaderWriterService implements every method by delegating to its current map under a
 * read lock.
 */
package org.belritia.caile.modules.causalmap.services;

import java.util.Collection;
import java.util.UUID;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.EntityGroup;
import org.belritia.caile.services.RetainedService;

/**
 * Activity-oriented access to a causal map hosting.
 * 
 * 
 */
public interface CausalMapReaderService extends RetainedService
{

	// CAUSAL MAP

	CausalMap getMap();

	/**
	 * In CausalMapReaderWriterService this goes up by one each time a map version is appended to
	 * the stored history.
	 */
	long getMapSerialNumber();

	// Entities

	Collection<Entity> getEntities();

	Entity findEntity(UUID id);

	Entity findEntityByName(String name);

	// Entity groups

	Collection<EntityGroup> getEntityGroups();

	EntityGroup findEntityGroup(UUID id);

	EntityGroup findEntityGroupByName(String name);

	// Causal links

	Collection<CausalLink> getCausalLinks();

	CausalLink findCausalLink(UUID id);

	CausalLink findCausalLinkBySourceTarget(UUID sourceID, UUID targetID);

	CausalLink findCausalLinkBySourceTarget(Entity source, Entity target);

	CausalLink findCausalLinkBySourceTargetName(String sourceName, String targetName);

	Collection<CausalLink> findCausalLinksBySourceUUID(UUID sourceID);

	Collection<CausalLink> findCausalLinksBySourceName(String sourceName);

	Collection<CausalLink> findCausalLinksBySource(Entity source);

	Collection<CausalLink> findCausalLinksByTargetUUID(UUID targetID);

	Collection<CausalLink> findCausalLinksByTargetName(String targetName);

	Collection<CausalLink> findCausalLinksByTarget(Entity target);

	Collection<CausalLink> findCausalLinksByEntityUUID(UUID id);

	Collection<CausalLink> findCausalLinksByEntityName(String entityName);

	Collection<CausalLink> findCausalLinksByEntity(Entity entity);

}
