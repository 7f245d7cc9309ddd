/*
 * Declares the changes that can be made to the hosted causal map, each returning the resulting
 * map. In CausalMapReaderWriterService every call runs under one write lock and is stored as one
 * new history version. That includes the batch methods, which apply all pairs from a map of old to
 * new elements together.
 */
package org.belritia.caile.modules.causalmap.services;

import java.util.Map;
import java.util.UUID;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.services.RetainedService;

/**
 * Activity-oriented access to a causal map hosting.
 * 
 * 
 */
public interface CausalMapWriterService extends RetainedService
{

	/**
	 * Install the given map and return it.
	 * 
	 * @param newMap
	 */
	CausalMap setMap(CausalMap newMap);

	// ATOMIC MAP MUTATORS

	CausalMap addEntity(Entity entity);

	/**
	 * The implementation also removes every link whose source or target is that entity, and it
	 * rejects an unknown id.
	 */
	CausalMap deleteEntity(UUID entityId);

	CausalMap changeEntity(Entity oldEntity, Entity newEntity);

	CausalMap changeEntities(Map<Entity, Entity> oldNewEntities);

	CausalMap addCausalLink(CausalLink link);

	CausalMap deleteCausalLink(CausalLink link);

	CausalMap changeCausalLink(CausalLink oldLink, CausalLink newLink);

	CausalMap changeCausalLinks(Map<CausalLink, CausalLink> oldNewLinks);

	CausalMap changeMapElements(Map<Entity, Entity> oldNewEntities,
			Map<CausalLink, CausalLink> oldNewLinks);

}
