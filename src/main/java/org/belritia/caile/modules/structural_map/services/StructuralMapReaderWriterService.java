/*
 * Keeps one current structural map in memory and records every version of it as XML in a
 * persistence store, so the stored list is a history whose last entry is the current map. On start
 * it retains the store and loads the last entry, or stores an empty map if the history is empty;
 * on shutdown it releases the store. Each query takes the read lock and forwards to the current
 * map. Each change takes the write lock, builds a new map from the current one and hands it to
 * appendToMapHistory, which makes it current, advances the serial number and stores it.
 */
package org.belritia.caile.modules.structural_map.services;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.EntityGroup;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.RetainedIdleService;

/** An implementation of StructuralMapReaderService that persists the map via a PersistenceService. */
public class StructuralMapReaderWriterService extends RetainedIdleService implements StructuralMapReaderService, StructuralMapWriterService
{
	/**
	 * The activity's name scopes the history key, so activities with different names keep separate
	 * histories in the store; the map itself stays unset until startUp runs loadMap.
	 */
	@Inject public StructuralMapReaderWriterService(
			PersistenceService store,
			Activity activity)
	{
		this.store = store;
		// For example, an activity named demo keeps its history under demo.structural-map-history.
		this.storeKey = activity.getName() + ".structural-map-history";
	}
	
	// Managing start/stop
	
	@Override protected void startUp() throws Exception {
		// The store is retained before loadMap reads from it, and shutDown releases it, so the two
		// calls stay paired over the service's life.
		store.retain();
		// Queries and changes rely on this having run, because until then the map field is still
		// null.
		loadMap();
	}

	@Override protected void shutDown() throws Exception {
		store.release();
	}
	
	// Querying the map
	
	private void loadMap() {
		try {
			// Every stored version is fetched, but only the last is parsed; the earlier ones stay
			// in the store as history.
			List<String> mapHistoryText = store.getValues(storeKey);
			// The serial number is the index of the current map in the history, so three stored
			// versions give 2. An empty history gives -1 here, which the append below raises to 0
			// for the seeded empty map.
			mapSerialNumber = mapHistoryText.size() - 1;
			if (mapHistoryText.isEmpty()) {
				// This initializes an empty structural map
				appendToMapHistory(StructuralMap.builder().build());
			} else {
				// The newest version is read back from its XML text and made current without
				// writing anything, so loading adds no history entry.
				StringReader reader = new StringReader(Iterables.getLast(mapHistoryText));
				this.map = StructuralMap.readXml(reader);
				reader.close();
			}
		} catch (PersistenceException e) {
			// Throwables.propagate wraps the checked persistence and XML exceptions in a
			// RuntimeException, so a failed load leaves startUp with an unchecked exception.
			throw Throwables.propagate(e);
		} catch (XMLStreamException e) {
			throw Throwables.propagate(e);
		}
	}
	
	/**
	 * Takes no lock itself: each writer below calls it while holding the write lock, and loadMap
	 * calls it during start-up.
	 */
	private void appendToMapHistory(StructuralMap map) {
		try {
			// The map and the serial number change before the XML is written, so if writing or
			// storing fails they stay advanced and the exception propagates unchecked.
			this.map = map;
			// The serial number and the stored list grow together: after the append the list holds
			// mapSerialNumber + 1 entries, which is what loadMap computes on the next start.
			mapSerialNumber += 1;
			StringWriter stringWriter = new StringWriter();
			map.writeXml(stringWriter);
			String mapText = stringWriter.toString();
			store.appendValue(storeKey, mapText);
		} catch (PersistenceException e) {
			throw Throwables.propagate(e);
		} catch (XMLStreamException e) {
			throw Throwables.propagate(e);
		}
	}
	
	@Override
	public StructuralMap getMap() {
		// Each getter holds the read lock only while reading the field or calling the current map,
		// so it never runs during a write. What the map returns is used after the lock is
		// released.
		lock.readLock().lock();
		try {
			return map;
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public long getMapSerialNumber() {
		// Read under a separate lock acquisition from getMap, so a write can land between the two
		// calls; each value is consistent only on its own.
		lock.readLock().lock();
		try {
			return mapSerialNumber;
		} finally {
			lock.readLock().unlock();
		}
	}
	
	// Managing entities
	
	@Override
	public Collection<Entity> getEntities() {
		lock.readLock().lock();
		try {
			return map.getEntities();
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Entity findEntity(UUID id) {
		lock.readLock().lock();
		try {
			// Lookups resolve against whichever map is current when the lock is taken; a write
			// that follows replaces the field but does not change which map this call used.
			return map.findEntity(id);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Entity findEntityByName(String name) {
		lock.readLock().lock();
		try {
			return map.findEntityByName(name);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	// Managing entity groups
	
	@Override
	public Collection<EntityGroup> getEntityGroups() {
		lock.readLock().lock();
		try {
			return map.getEntityGroups();
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public EntityGroup findEntityGroup(UUID id) {
		lock.readLock().lock();
		try {
			return map.findEntityGroup(id);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public EntityGroup findEntityGroupByName(String name) {
		lock.readLock().lock();
		try {
			return map.findEntityGroupByName(name);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	// Managing part-of-links
	
	@Override
	public Collection<PartOfLink> getPartOfLinks() {
		lock.readLock().lock();
		try {
			return map.getPartOfLinks();
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public PartOfLink findPartOfLink(UUID id) {
		lock.readLock().lock();
		try {
			return map.findPartOfLink(id);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	/**
	 * The UUID, Entity and name overloads each forward to the matching overload on the map, and no
	 * names are resolved here.
	 */
	@Override
	public PartOfLink findPartOfLinkBySourceTarget(UUID sourceID, UUID targetID) {
		lock.readLock().lock();
		try {
			return map.findPartOfLinkBySourceTarget(sourceID, targetID);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public PartOfLink findPartOfLinkBySourceTarget(Entity sourceEntity, Entity targetEntity) {
		lock.readLock().lock();
		try {
			return map.findPartOfLinkBySourceTarget(sourceEntity, targetEntity);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public PartOfLink findPartOfLinkBySourceTargetName(String sourceName, String targetName) {
		lock.readLock().lock();
		try {
			return map.findPartOfLinkBySourceTargetName(sourceName, targetName);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<PartOfLink> findPartOfLinksBySourceUUID(UUID sourceID) {
		lock.readLock().lock();
		try {
			return map.findPartOfLinksBySourceUUID(sourceID);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<PartOfLink> findPartOfLinksBySourceName(String name) {
		lock.readLock().lock();
		try {
			return map.findPartOfLinksBySourceName(name);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<PartOfLink> findPartOfLinksBySource(Entity entity) {
		lock.readLock().lock();
		try {
			return map.findPartOfLinksBySource(entity);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<PartOfLink> findPartOfLinksByTargetUUID(UUID targetID) {
		lock.readLock().lock();
		try {
			return map.findPartOfLinksByTargetUUID(targetID);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<PartOfLink> findPartOfLinksByTargetName(String name) {
		lock.readLock().lock();
		try {
			return map.findPartOfLinksByTargetName(name);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<PartOfLink> findPartOfLinksByTarget(Entity entity) {
		lock.readLock().lock();
		try {
			return map.findPartOfLinksByTarget(entity);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	/**
	 * The Entity queries forward to the map's own Entity methods, while deleteEntity below
	 * combines the source and target queries itself.
	 */
	@Override
	public Collection<PartOfLink> findPartOfLinksByEntityUUID(UUID entityID) {
		lock.readLock().lock();
		try {
			return map.findPartOfLinksByEntityUUID(entityID);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<PartOfLink> findPartOfLinksByEntityName(String entityName) {
		lock.readLock().lock();
		try {
			return map.findPartOfLinksByEntityName(entityName);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<PartOfLink> findPartOfLinksByEntity(Entity entity) {
		lock.readLock().lock();
		try {
			return map.findPartOfLinksByEntity(entity);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	// Managing signal-links
	
	@Override
	public Collection<SignalLink> getSignalLinks() {
		lock.readLock().lock();
		try {
			return map.getSignalLinks();
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public SignalLink findSignalLink(UUID id) {
		lock.readLock().lock();
		try {
			return map.findSignalLink(id);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public SignalLink findSignalLinkBySourceTarget(UUID sourceID, UUID targetID) {
		lock.readLock().lock();
		try {
			return map.findSignalLinkBySourceTarget(sourceID, targetID);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public SignalLink findSignalLinkBySourceTarget(Entity sourceEntity, Entity targetEntity) {
		lock.readLock().lock();
		try {
			return map.findSignalLinkBySourceTarget(sourceEntity, targetEntity);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public SignalLink findSignalLinkBySourceTargetName(String sourceName, String targetName) {
		lock.readLock().lock();
		try {
			return map.findSignalLinkBySourceTargetName(sourceName, targetName);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	/**
	 * Signal-link queries follow the same forwarding pattern as the part-of queries above.
	 */
	@Override
	public Collection<SignalLink> findSignalLinksBySourceUUID(UUID sourceID) {
		lock.readLock().lock();
		try {
			return map.findSignalLinksBySourceUUID(sourceID);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<SignalLink> findSignalLinksBySourceName(String name) {
		lock.readLock().lock();
		try {
			return map.findSignalLinksBySourceName(name);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<SignalLink> findSignalLinksBySource(Entity entity) {
		lock.readLock().lock();
		try {
			return map.findSignalLinksBySource(entity);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public Collection<SignalLink> findSignalLinksByTargetUUID(UUID targetID) {
		lock.readLock().lock();
		try {
			return map.findSignalLinksByTargetUUID(targetID);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<SignalLink> findSignalLinksByTargetName(String name) {
		lock.readLock().lock();
		try {
			return map.findSignalLinksByTargetName(name);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<SignalLink> findSignalLinksByTarget(Entity entity) {
		lock.readLock().lock();
		try {
			return map.findSignalLinksByTarget(entity);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<SignalLink> findSignalLinksByEntityUUID(UUID entityID) {
		lock.readLock().lock();
		try {
			return map.findSignalLinksByEntityUUID(entityID);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<SignalLink> findSignalLinksByEntityName(String name) {
		lock.readLock().lock();
		try {
			return map.findSignalLinksByEntityName(name);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public Collection<SignalLink> findSignalLinksByEntity(Entity entity) {
		lock.readLock().lock();
		try {
			return map.findSignalLinksByEntity(entity);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	// Updating the map
	
	@Override
	public StructuralMap setMap(StructuralMap newMap) {
		// Records a map rebuilt from newMap through the builder and returns that rebuilt map
		// rather than the argument. Earlier versions stay in the store, so a reset is one more
		// history entry.
		lock.writeLock().lock();
		try {
			StructuralMap map = StructuralMap.builder(newMap).build();
			appendToMapHistory(map);
			return map;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	@Override
	public StructuralMap addEntity(Entity entity) {
		lock.writeLock().lock();
		try {
			// The field is assigned here and again inside appendToMapHistory, and the returned map
			// is the one just recorded.
			this.map = StructuralMap.builder(this.map)
					.addEntity(entity)
					.build();
			appendToMapHistory(this.map);
			return this.map;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	@Override
	public StructuralMap deleteEntity(UUID entityId) {
		lock.writeLock().lock();
		try {
			// The id is resolved against the current map; an unknown id makes checkArgument throw
			// IllegalArgumentException before anything is built or stored.
			Entity removedEntity = this.map.findEntity(entityId);
			Preconditions.checkArgument(removedEntity != null);
			
			// Compute the set of part-of links where the entity to be removed is the source or target.
			Set<PartOfLink> removedPartOfLinks = Sets.newHashSet();
			// A set drops duplicates: a link whose source and target are both this entity is
			// returned by both queries but removed only once.
			removedPartOfLinks.addAll(this.map.findPartOfLinksBySource(removedEntity));
			removedPartOfLinks.addAll(this.map.findPartOfLinksByTarget(removedEntity));
			
			// Compute the set of signal links where the entity to be removed is the source or target.
			Set<SignalLink> removedSignalLinks = Sets.newHashSet();
			removedSignalLinks.addAll(this.map.findSignalLinksBySource(removedEntity));
			removedSignalLinks.addAll(this.map.findSignalLinksByTarget(removedEntity));
			
			// Remove the links and the entity itself.
			StructuralMap.Builder b = StructuralMap.builder(this.map);
			// Every link naming the entity as source or target is removed before the entity
			// itself, so the built map keeps none of them.
			for (PartOfLink l : removedPartOfLinks) {
				b.removePartOfLink(l);
			}
			for (SignalLink l : removedSignalLinks) {
				b.removeSignalLink(l);
			}
			b.removeEntity(removedEntity);
			StructuralMap map = b.build();
			// A single history entry covers the entity and all its links, so the serial number
			// rises by exactly one.
			appendToMapHistory(map);
			return map;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	@Override
	public StructuralMap changeEntity(Entity oldEntity, Entity newEntity) {
		lock.writeLock().lock();
		try {
			this.map = StructuralMap.builder(this.map)
					.updateEntity(oldEntity, newEntity)
					.build();
			appendToMapHistory(this.map);
			return this.map;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	@Override
	public StructuralMap changeEntities(Map<Entity, Entity> oldNewEntities) {
		lock.writeLock().lock();
		try {
			StructuralMap.Builder b = StructuralMap.builder(this.map);
			// All pairs go into one builder in the map's iteration order and become one version.
			// An empty map still appends an unchanged copy and bumps the serial number.
			for (Map.Entry<Entity, Entity> entry : oldNewEntities.entrySet()) {
				b.updateEntity(entry.getKey(), entry.getValue());
			}
			StructuralMap map = b.build();
			appendToMapHistory(map);
			return map;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	@Override
	public StructuralMap addPartOfLink(PartOfLink link) {
		lock.writeLock().lock();
		try {
			this.map = StructuralMap.builder(this.map)
					.addPartOfLink(link)
					.build();
			appendToMapHistory(this.map);
			return this.map;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Each single-link change below follows the same steps: one builder call, one build, one new
	 * history entry.
	 */
	@Override
	public StructuralMap deletePartOfLink(PartOfLink link) {
		lock.writeLock().lock();
		try {
			this.map = StructuralMap.builder(this.map)
					.removePartOfLink(link)
					.build();
			appendToMapHistory(this.map);
			return this.map;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	@Override
	public StructuralMap changePartOfLink(PartOfLink oldLink, PartOfLink newLink) {
		lock.writeLock().lock();
		try {
			this.map = StructuralMap.builder(this.map)
					.updatePartOfLink(oldLink, newLink)
					.build();
			appendToMapHistory(this.map);
			return this.map;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	@Override
	public StructuralMap addSignalLink(SignalLink link) {
		lock.writeLock().lock();
		try {
			// If the builder throws, the field and the store are left as they were, because the
			// map is only replaced after build succeeds.
			this.map = StructuralMap.builder(this.map)
					.addSignalLink(link)
					.build();
			appendToMapHistory(this.map);
			return this.map;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	@Override
	public StructuralMap deleteSignalLink(SignalLink link) {
		lock.writeLock().lock();
		try {
			this.map = StructuralMap.builder(this.map)
					.removeSignalLink(link)
					.build();
			appendToMapHistory(this.map);
			return this.map;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	@Override
	public StructuralMap changeSignalLink(SignalLink oldLink, SignalLink newLink) {
		lock.writeLock().lock();
		try {
			this.map = StructuralMap.builder(this.map)
					.updateSignalLink(oldLink, newLink)
					.build();
			appendToMapHistory(this.map);
			return this.map;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	@Override
	public StructuralMap changeLinks(
			Map<PartOfLink, PartOfLink> oldNewPartOfLinks,
			Map<SignalLink, SignalLink> oldNewSignalLinks)
	{
		lock.writeLock().lock();
		try {
			// Part-of updates are applied before signal updates on one builder, so the batch is
			// stored as one version and readers never see only some pairs applied.
			StructuralMap.Builder b = StructuralMap.builder(this.map);
			for (Map.Entry<PartOfLink, PartOfLink> entry : oldNewPartOfLinks.entrySet()) {
				b.updatePartOfLink(entry.getKey(), entry.getValue());
			}
			for (Map.Entry<SignalLink, SignalLink> entry : oldNewSignalLinks.entrySet()) {
				b.updateSignalLink(entry.getKey(), entry.getValue());
			}
			StructuralMap map = b.build();
			appendToMapHistory(map);
			return map;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	@Override
	public StructuralMap changeMapElements(
			Map<Entity, Entity> oldNewEntities,
			Map<PartOfLink, PartOfLink> oldNewPartOfLinks,
			Map<SignalLink, SignalLink> oldNewSignalLinks)
	{
		lock.writeLock().lock();
		try {
			StructuralMap.Builder b = StructuralMap.builder(this.map);
			// Works like changeLinks, with the entity updates applied first; empty maps are
			// allowed and still record a new version.
			for (Map.Entry<Entity, Entity> entry : oldNewEntities.entrySet()) {
				b.updateEntity(entry.getKey(), entry.getValue());
			}
			for (Map.Entry<PartOfLink, PartOfLink> entry : oldNewPartOfLinks.entrySet()) {
				b.updatePartOfLink(entry.getKey(), entry.getValue());
			}
			for (Map.Entry<SignalLink, SignalLink> entry : oldNewSignalLinks.entrySet()) {
				b.updateSignalLink(entry.getKey(), entry.getValue());
			}
			StructuralMap map = b.build();
			appendToMapHistory(map);
			return map;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	// Underlying services we use/manage.
	
	private StructuralMap map;
	/**
	 * Index of the current map in the stored history; it becomes 0 for the first stored version
	 * and rises by one per write.
	 */
	private long mapSerialNumber;
	/**
	 * Key of the history list in the store, fixed at construction.
	 */
	private final String storeKey;
	/**
	 * Guards map and mapSerialNumber, so readers can run together while a writer excludes all
	 * readers and other writers.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Holds the history list; it is retained in startUp and released in shutDown.
	 */
	private final PersistenceService store;
}
