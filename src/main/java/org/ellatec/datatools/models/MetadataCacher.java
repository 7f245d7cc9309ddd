/*
 * Spreads MetaData entries across MetadataCache instances holding up to numPerCache entries each,
 * so that most of them can sit in files instead of memory. cacheLocMap records which cache owns
 * each ID. get, put and remove first call makeReadable or makeWriteable, which load the target
 * cache and spill the previously current one. They then call doneReading or doneWriting, which
 * spill the target again unless it is now the current read or write cache. With doCaching false
 * nothing is spilled, and put never starts a second cache.
 */
package org.ellatec.datatools.models;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * A class used to cache MetaData to files on disk (in MetadataCache's) to limit memory use.
 */
public class MetadataCacher {

	/**
	 * Once the write cache holds this many entries, put moves to another cache; a null argument is
	 * replaced by DEFNumPerCache.
	 */
	protected Integer numPerCache;
	
	protected boolean doCaching;
	
	/**
	 * Maps each item ID to the UUID of the cache holding it; keySet() returns this map's live key
	 * view.
	 */
	protected HashMap<String, UUID> cacheLocMap;
	protected HashMap<UUID, MetadataCache> caches;
	protected MetadataCache curReadCache;
	protected MetadataCache curWriteCache;
	/**
	 * The cache most recently created by makeNewWriteCache. put refills it while it is under the
	 * limit instead of creating yet another cache.
	 */
	protected MetadataCache recentWriteCache;

	
	public static final int DEFNumPerCache = 100000;
	
	public MetadataCacher(boolean doCaching) {
		this(doCaching, DEFNumPerCache);
	}
	
	/**
	 * All three cache references start on one in-memory cache, the same state clear() rebuilds.
	 */
	public MetadataCacher(boolean doCaching, Integer numPerCache) {
		this.doCaching = doCaching;	
		this.numPerCache = numPerCache;
		if (this.numPerCache == null) {
			this.numPerCache = DEFNumPerCache;
		}
		this.cacheLocMap = Maps.newHashMap();
		this.caches = Maps.newHashMap();
		MetadataCache firstCache =  new MetadataCache();
		try {
			firstCache.uncache();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.caches.put(firstCache.getID(), firstCache);
		this.curReadCache = firstCache;
		this.curWriteCache = firstCache;
		this.recentWriteCache = firstCache;
	}
	
	
	public MetaData put(String id, MetaData md) throws IOException
	{
		MetaData oldMD = null;
		UUID oldCacheID = this.cacheLocMap.get(id);
		// Replacing keeps the entry in the cache that already owns it, so that cache's count is
		// unchanged and no rollover check is needed.
		if (oldCacheID != null) {
			MetadataCache oldCache = this.makeWriteable(oldCacheID);
			oldMD = oldCache.put(id, md);
			this.doneWriting(oldCacheID);
			return oldMD;
		}
		
		// For example, with numPerCache 2 the third new ID finds the write cache at size 2. It
		// then switches to recentWriteCache if that holds fewer than 2 entries, or else to a new
		// cache.
		if (this.doCaching && this.curWriteCache.size() >= this.numPerCache) {
			if (this.recentWriteCache.getID() != this.curWriteCache.getID()) {
				// See if we have a cache recently written to that is not full, so that we don't keep spawning new caches:
				this.recentWriteCache.uncache();
				if (this.recentWriteCache.size() < this.numPerCache) {
					this.curWriteCache = this.makeWriteable(this.recentWriteCache.getID());
				}
				else {
					this.doneReading(this.recentWriteCache.getID());
					this.curWriteCache = this.makeNewWriteCache();
				}
			}
			else {
				this.curWriteCache = this.makeNewWriteCache();
			}
		}
		
		this.curWriteCache.put(id, md);
		// Recording the location after the put lets later get and remove calls find the owning
		// cache.
		this.cacheLocMap.put(id, this.curWriteCache.getID());
		return oldMD;
	}
	
	/**
	 * The cache is registered in caches first because makeWriteable looks it up there and returns
	 * null for unknown UUIDs.
	 */
	public MetadataCache makeNewWriteCache() throws IOException {
		MetadataCache newWriteCache = new MetadataCache();
		this.caches.put(newWriteCache.getID(), newWriteCache);
		this.curWriteCache = this.makeWriteable(newWriteCache.getID());
		this.recentWriteCache = newWriteCache;
		return newWriteCache;
	}
	
	/**
	 * Returns null for unknown IDs; the exception arises only when cacheLocMap names a UUID
	 * missing from caches.
	 */
	public MetaData get(String id) throws IOException, ELLATECException
	{
		MetaData md = null;
		UUID cacheID = this.cacheLocMap.get(id);
		if (cacheID != null) {
			MetadataCache cache = this.makeReadable(cacheID);
			if (cache == null) {
				throw new ELLATECException("ERROR: Could not find cache " + cacheID + " in metadata cacher for item ID " + id);
			}
			md = cache.get(id);
			this.doneReading(cacheID);
		}
		return md;
	}
	
	/**
	 * get all the metadata keys for every metadata in this cacher.
	 */
	public List<String> getAllMDMetaKeys() {
		// Spilled caches answer from their stored key sets without reading files. The HashSet
		// removes duplicates across caches but loses their order.
		HashSet<String> curKeys = Sets.newHashSet();
		for (MetadataCache curCache : this.caches.values()) {
			curKeys.addAll(curCache.getAllMDMetaKeys());
		}
		return new ArrayList<String>(curKeys);
	}
	
	public Set<String> keySet() {
		return this.cacheLocMap.keySet();
	}
	
	public MetaData remove(String key) throws IOException, ELLATECException {
		UUID cacheID = this.cacheLocMap.get(key);
		if (cacheID == null) {
			return null;
		}
		
		MetadataCache cache = this.makeWriteable(cacheID);
		if (cache == null) {
			throw new ELLATECException("ERROR: Could not find cache " + cacheID + " in metadata cacher for item key " + key);
		}
		MetaData md = cache.remove(key);
		this.doneWriting(cacheID);
		// The location is dropped only after the cache removal succeeds; if that throws, the ID
		// stays mapped.
		this.cacheLocMap.remove(key);
		return md;
	}
	
	/**
	 * Each cache is destroyed separately; a failed file deletion is logged and the loop moves on
	 * to the next cache.
	 */
	public void clear() {
		// Remove and cache files (for the cached files):
		for (MetadataCache curCache : this.caches.values()) {
			try {
				curCache.destroyCache();
			} 
			catch (IOException e) {
				Debug.println("WARNING:  Could not remove cached metadata file when clearing metadata caches: " + e.getMessage(), Debug.quietLevel);
				e.printStackTrace();
			}
		}
		
		this.cacheLocMap = Maps.newHashMap();
		this.caches = Maps.newHashMap();
		MetadataCache newCache =  new MetadataCache();
		try {
			newCache.uncache();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.caches.put(newCache.getID(), newCache);
		this.curReadCache = newCache;
		this.curWriteCache = newCache;
		this.recentWriteCache = newCache;
	}
	
	/**
	 * Call this after done using this cacher to clear everything else out to keep things as memory efficient as possible.
	 */
	public void finished()
	{
		// After clear(), curReadCache is the fresh empty cache, so destroying it removes no stored
		// entries.
		this.clear();
		
		try {
			this.curReadCache.destroyCache();
		} 
		catch (IOException e) {
			Debug.println("WARNING:  Could not remove cached metadata file when clearing metadata caches: " + e.getMessage(), Debug.quietLevel);
			e.printStackTrace();
		} 
	}
	
	
	/**
	 * The target is loaded before the old read cache is spilled. The old one stays in memory when
	 * it is also the current write cache.
	 */
	protected MetadataCache makeReadable(UUID cacheID) throws IOException {
		if (this.curReadCache.getID() != cacheID) {
			MetadataCache cache = this.caches.get(cacheID);
			if (cache == null) {
				return null;
			}
			// First, uncache the new cache, then cache the old one:
			cache.uncache();
			if (this.doCaching && this.curReadCache.getID() != this.curWriteCache.getID()) {
				this.curReadCache.cache();
			}
			this.curReadCache = cache;
		}
		return this.curReadCache;
	}

	
	/**
	 * The target is loaded before the old write cache is spilled, and that spill happens only when
	 * the read and write caches differ.
	 */
	protected MetadataCache makeWriteable(UUID cacheID) throws IOException {
		if (this.curWriteCache.getID() != cacheID) {
			MetadataCache cache = this.caches.get(cacheID);
			if (cache == null) {
				return null;
			}
			// First, uncache the new cache, then cache the old one:
			cache.uncache();
			if (this.doCaching && this.curReadCache.getID() != this.curWriteCache.getID()) {
				this.curWriteCache.cache();
			}
			this.curWriteCache = cache;
		}
		return this.curWriteCache;
	}
	
	
	/**
	 * Re-caches a cache that was loaded only for this call; the current read and write caches stay
	 * in memory.
	 */
	protected void doneReading(UUID cacheID) throws IOException {
		// Re-cache cache, if need be:
		if (this.doCaching && cacheID != null && cacheID != this.curWriteCache.getID() && cacheID != this.curReadCache.getID()) {
			MetadataCache cache = this.caches.get(cacheID);
			cache.cache();
		}
	}
	
	/**
	 * Applies the same rule as doneReading after a put or remove.
	 */
	protected void doneWriting(UUID cacheID) throws IOException {
		// Re-cache cache, if need be:
		if (this.doCaching && cacheID != null && cacheID != this.curWriteCache.getID() && cacheID != this.curReadCache.getID()) {
			MetadataCache cache = this.caches.get(cacheID);
			cache.cache();
		}
	}
}
