/*
 * Declares the write side of the structural map service: a full reset, plus adding, deleting and
 * replacing entities, part-of links and signal links. Every method returns a StructuralMap, which
 * StructuralMapReaderWriterService above returns as the version it has just recorded as current.
 */
package org.belritia.caile.modules.structural_map.services;

import java.util.Map;
import java.util.UUID;

import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;

/** A sink for changes to structural maps. */
public interface StructuralMapWriterService {
	/** Change to a new map, representing a full reset. */
	public StructuralMap setMap(StructuralMap newMap);
	
	// Methods for entities
	
	public StructuralMap addEntity(Entity entity);
	public StructuralMap deleteEntity(UUID entityId);
	public StructuralMap changeEntity(Entity oldEntity, Entity newEntity);
	/**
	 * The map-taking methods pair each old element with its replacement, so several changes go in
	 * one call, and that implementation records each call as one version.
	 */
	public StructuralMap changeEntities(Map<Entity, Entity> oldNewEntities);
	
	// Methods for part-of links
	
	public StructuralMap addPartOfLink(PartOfLink link);
	public StructuralMap deletePartOfLink(PartOfLink link);
	public StructuralMap changePartOfLink(PartOfLink oldLink, PartOfLink newLink);
	
	// Methods for signal links
	
	public StructuralMap addSignalLink(SignalLink link);
	public StructuralMap deleteSignalLink(SignalLink link);
	public StructuralMap changeSignalLink(SignalLink oldLink, SignalLink newLink);
	
	// Multiple-object methods
	
	public StructuralMap changeLinks(Map<PartOfLink, PartOfLink> oldNewPartOfLinks, Map<SignalLink, SignalLink> oldNewSignalLinks);
	public StructuralMap changeMapElements(Map<Entity, Entity> oldNewEntities, Map<PartOfLink, PartOfLink> oldNewPartOfLinks, Map<SignalLink, SignalLink> oldNewSignalLinks);
}
