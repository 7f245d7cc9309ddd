/*
 * Holds the current causal map in memory and keeps every version as XML in a persistence service,
 * under one key per activity, by appending a new entry on each change. startUp retains the store
 * and loads the last stored entry; when the history is empty it stores the injected seed map
 * instead. shutDown releases the store. Queries take the read lock and delegate to the current
 * map. Mutators take the write lock, build a replacement from the current map and pass it to
 * appendToMapHistory, which installs it, bumps the serial number and persists it.
 */
package org.belritia.caile.modules.causalmap.services;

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
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.EntityGroup;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.RetainedIdleService;

/**
 * Basic implementation, just saves the causal map in plain XML in the application's persistence
 * service.
 * 
 * 
 */
public class CausalMapReaderWriterService extends RetainedIdleService
		implements CausalMapReaderService, CausalMapWriterService
{

	/**
	 * Null until startUp runs loadMap, so queries and mutators need the service started first;
	 * each mutator replaces it with the builder's result.
	 */
	private CausalMap map;
	/**
	 * Counts stored versions: loadMap sets it to -1 before storing the seed, so the first append
	 * makes it 0; with three stored entries it loads as 3, and the next change makes it 4.
	 */
	private long mapSerialNumber;
	/**
	 * The activity name plus a fixed suffix, so an activity named "lab" uses
	 * "lab.causal-map-history" and each activity keeps a separate history.
	 */
	private final String storeKey;
	/**
	 * Guards map and mapSerialNumber: mutators hold the write lock across building, installing and
	 * persisting, so a reader never sees a map whose history entry is still being written.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final PersistenceService store;
	/**
	 * Stored as the first history entry when the store holds nothing under storeKey.
	 */
	private final CausalMap seedMap;

	/**
	 * Only fixes the key and collaborators; nothing is read from the store until startUp.
	 */
	@Inject
	public CausalMapReaderWriterService(PersistenceService store, Activity activity,
			@SeedMap CausalMap seedMap)
	{
		this.store = store;
		this.storeKey = activity.getName() + ".causal-map-history";
		this.seedMap = seedMap;
	}

	// QUERIES

	@Override
	public CausalMap getMap()
	{
		lock.readLock().lock();
		try
		{
			return map;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public long getMapSerialNumber()
	{
		lock.readLock().lock();
		try
		{
			return mapSerialNumber;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public Collection<Entity> getEntities()
	{
		// Every query follows this pattern: take the read lock, delegate to the current map, and
		// release in finally so an exception from the map cannot leave the lock held.
		lock.readLock().lock();
		try
		{
			return map.getEntities();
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public Entity findEntity(UUID id)
	{
		lock.readLock().lock();
		try
		{
			return map.findEntity(id);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public Entity findEntityByName(String name)
	{
		lock.readLock().lock();
		try
		{
			return map.findEntityByName(name);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public Collection<EntityGroup> getEntityGroups()
	{
		lock.readLock().lock();
		try
		{
			return map.getEntityGroups();
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public EntityGroup findEntityGroup(UUID id)
	{
		lock.readLock().lock();
		try
		{
			return map.findEntityGroup(id);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public EntityGroup findEntityGroupByName(String name)
	{
		lock.readLock().lock();
		try
		{
			return map.findEntityGroupByName(name);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public Collection<CausalLink> getCausalLinks()
	{
		lock.readLock().lock();
		try
		{
			return map.getCausalLinks();
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public CausalLink findCausalLink(UUID id)
	{
		lock.readLock().lock();
		try
		{
			return map.findCausalLink(id);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public CausalLink findCausalLinkBySourceTarget(UUID sourceID, UUID targetID)
	{
		lock.readLock().lock();
		try
		{
			// Lookups by UUID, by name and by Entity all resolve against whichever map is current
			// when the read lock is taken.
			return map.findCausalLinkBySourceTarget(sourceID, targetID);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public CausalLink findCausalLinkBySourceTarget(Entity source, Entity target)
	{
		lock.readLock().lock();
		try
		{
			return map.findCausalLinkBySourceTarget(source, target);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public CausalLink findCausalLinkBySourceTargetName(String sourceName, String targetName)
	{
		lock.readLock().lock();
		try
		{
			return map.findCausalLinkBySourceTargetName(sourceName, targetName);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public Collection<CausalLink> findCausalLinksBySourceUUID(UUID sourceID)
	{
		lock.readLock().lock();
		try
		{
			return map.findCausalLinksBySourceUUID(sourceID);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public Collection<CausalLink> findCausalLinksBySourceName(String sourceName)
	{
		lock.readLock().lock();
		try
		{
			return map.findCausalLinksBySourceName(sourceName);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public Collection<CausalLink> findCausalLinksBySource(Entity source)
	{
		lock.readLock().lock();
		try
		{
			return map.findCausalLinksBySource(source);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public Collection<CausalLink> findCausalLinksByTargetUUID(UUID targetID)
	{
		lock.readLock().lock();
		try
		{
			return map.findCausalLinksByTargetUUID(targetID);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public Collection<CausalLink> findCausalLinksByTargetName(String targetName)
	{
		lock.readLock().lock();
		try
		{
			return map.findCausalLinksByTargetName(targetName);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public Collection<CausalLink> findCausalLinksByTarget(Entity target)
	{
		lock.readLock().lock();
		try
		{
			return map.findCausalLinksByTarget(target);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public Collection<CausalLink> findCausalLinksByEntityUUID(UUID entityID)
	{
		lock.readLock().lock();
		try
		{
			return map.findCausalLinksByEntityUUID(entityID);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public Collection<CausalLink> findCausalLinksByEntityName(String entityName)
	{
		lock.readLock().lock();
		try
		{
			return map.findCausalLinksByEntityName(entityName);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public Collection<CausalLink> findCausalLinksByEntity(Entity entity)
	{
		lock.readLock().lock();
		try
		{
			return map.findCausalLinksByEntity(entity);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	// MUTATORS

	@Override
	public CausalMap addEntity(Entity entity)
	{
		lock.writeLock().lock();
		try
		{
			// Assigns the field here; appendToMapHistory then assigns the same map again before
			// persisting it.
			map = CausalMap.builder(map).addEntity(entity).build();
			appendToMapHistory(map);
			return map;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public CausalMap deleteEntity(UUID entityId)
	{
		lock.writeLock().lock();
		try
		{
			// remove any links referencing this entity
			Entity removedEntity = map.findEntity(entityId);
			// An unknown id throws IllegalArgumentException before anything changes, so the map,
			// serial number and history stay as they were.
			Preconditions.checkArgument(removedEntity != null);
			// A set, so a link whose source and target are both this entity is found by both
			// queries but removed only once.
			Set<CausalLink> removedCausalLinks = Sets.newHashSet();
			removedCausalLinks.addAll(map.findCausalLinksBySource(removedEntity));
			removedCausalLinks.addAll(map.findCausalLinksByTarget(removedEntity));
			CausalMap.Builder b = CausalMap.builder(map);
			for (CausalLink l : removedCausalLinks)
			{
				b.removeCausalLink(l);
			}
			// The entity is removed after its links, so the built map keeps no link that points at
			// it.
			b.removeEntity(removedEntity);
			// This local shadows the field; the field is still updated because appendToMapHistory
			// assigns this.map.
			CausalMap map = b.build();
			appendToMapHistory(map);
			return map;

		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public CausalMap addCausalLink(CausalLink link)
	{
		lock.writeLock().lock();
		try
		{
			map = CausalMap.builder(map).addCausalLink(link).build();
			appendToMapHistory(map);
			return map;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public CausalMap deleteCausalLink(CausalLink link)
	{
		lock.writeLock().lock();
		try
		{
			map = CausalMap.builder(map).removeCausalLink(link).build();
			appendToMapHistory(map);
			return map;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public CausalMap changeCausalLink(CausalLink oldLink, CausalLink newLink)
	{
		lock.writeLock().lock();
		try
		{
			// Replacing oldLink with newLink happens in one build and produces one history entry.
			map = CausalMap.builder(map).updateCausalLink(oldLink, newLink).build();
			appendToMapHistory(map);
			return map;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public CausalMap changeEntity(Entity oldEntity, Entity newEntity)
	{
		lock.writeLock().lock();
		try
		{
			map = CausalMap.builder(map).updateEntity(oldEntity, newEntity).build();
			appendToMapHistory(map);
			return map;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public CausalMap changeEntities(Map<Entity, Entity> oldNewEntities)
	{
		lock.writeLock().lock();
		try
		{
			CausalMap.Builder b = CausalMap.builder(map);
			// All pairs go through one builder, so the batch becomes a single history entry; an
			// empty argument still appends an entry for an unchanged map.
			for (Map.Entry<Entity, Entity> entry : oldNewEntities.entrySet())
			{
				b.updateEntity(entry.getKey(), entry.getValue());
			}
			CausalMap map = b.build();
			appendToMapHistory(map);
			return map;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public CausalMap changeCausalLinks(Map<CausalLink, CausalLink> oldNewLinks)
	{
		lock.writeLock().lock();
		try
		{
			CausalMap.Builder b = CausalMap.builder(map);
			for (Map.Entry<CausalLink, CausalLink> entry : oldNewLinks.entrySet())
			{
				b.updateCausalLink(entry.getKey(), entry.getValue());
			}
			CausalMap map = b.build();
			appendToMapHistory(map);
			return map;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public CausalMap changeMapElements(Map<Entity, Entity> oldNewEntities,
			Map<CausalLink, CausalLink> oldNewLinks)
	{
		lock.writeLock().lock();
		try
		{
			CausalMap.Builder b = CausalMap.builder(map);
			// Entities are updated before links in the same builder, and the result is stored as
			// one version.
			for (Map.Entry<Entity, Entity> entry : oldNewEntities.entrySet())
			{
				b.updateEntity(entry.getKey(), entry.getValue());
			}
			for (Map.Entry<CausalLink, CausalLink> entry : oldNewLinks.entrySet())
			{
				b.updateCausalLink(entry.getKey(), entry.getValue());
			}
			CausalMap map = b.build();
			appendToMapHistory(map);
			return map;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public CausalMap setMap(CausalMap newMap)
	{
		lock.writeLock().lock();
		try
		{
			// newMap is passed through the builder rather than installed directly, and it becomes
			// current through appendToMapHistory, replacing the old map entirely.
			CausalMap map = CausalMap.builder(newMap).build();
			appendToMapHistory(map);
			return map;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	protected void startUp() throws Exception
	{
		// The store is retained before loadMap because loading reads it and may append the seed to
		// it.
		store.retain();
		loadMap();
	}

	@Override
	protected void shutDown() throws Exception
	{
		// Releases the store that startUp retained.
		store.release();
	}

	private void loadMap()
	{
		try
		{
			List<String> mapHistoryText = store.getValues(storeKey);
			// No history yet: the seed is stored as the first entry, and starting from -1 makes
			// its serial number 0.
			if (mapHistoryText.isEmpty())
			{
				mapSerialNumber = -1;
				appendToMapHistory(seedMap);
			}
			else
			{
				// The last entry is the newest version; earlier entries stay in the store
				// untouched.
				StringReader reader = new StringReader(Iterables.getLast(mapHistoryText));
				map = CausalMap.readXml(reader);
				mapSerialNumber = mapHistoryText.size();
				reader.close();
			}
		}
		catch (PersistenceException e)
		{
			// Store and XML failures are rethrown unchecked through Throwables.propagate, which
			// makes startUp fail.
			throw Throwables.propagate(e);
		}
		catch (XMLStreamException e)
		{
			throw Throwables.propagate(e);
		}
	}

	private void appendToMapHistory(CausalMap map)
	{
		try
		{
			// Installed and counted before the XML is written, so if serialising or storing fails
			// the new map is still current and the exception propagates unchecked; the calling
			// mutator's finally block then releases the write lock.
			this.map = map;
			mapSerialNumber++;
			StringWriter stringWriter = new StringWriter();
			map.writeXml(stringWriter);
			String mapText = stringWriter.toString();
			// Appends rather than overwrites, so the store keeps every version in order and
			// loadMap picks the last one.
			store.appendValue(storeKey, mapText);
		}
		catch (PersistenceException e)
		{
			throw Throwables.propagate(e);
		}
		catch (XMLStreamException e)
		{
			throw Throwables.propagate(e);
		}
	}

}
