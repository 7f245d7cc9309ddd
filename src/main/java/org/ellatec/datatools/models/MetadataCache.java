/*
 * Holds a map from string IDs to MetaData that can be moved between memory and a file named after
 * this cache's UUID. cache() writes the entries to that file, keeps only the entry count and the
 * union of their meta keys, and drops the map; uncache() reads the file back and deletes it. get,
 * put and remove work in either state: on a cached instance each call reads the whole file and
 * rewrites it. size and getAllMDMetaKeys answer from the saved values while cached, so they need
 * no file access.
 */
package org.ellatec.datatools.models;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Closer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.ellatec.datatools.utils.Debug;

/**
 * A cache used by a MetadataCacher to store MetaData.
 */
public class MetadataCache {

	protected UUID id;
	protected String filename;
	protected HashMap<String, MetaData> curMap;
	/**
	 * Filled only by cache(); uncache() and destroyCache() reset it to an empty set.
	 */
	protected LinkedHashSet<String> mdCachedMetaKeys;
	protected int cachedSize; // Used for the cached size (so we don't have to read in and look in curMap if the list is cached)
	
	protected boolean isCached; // true if cached (and curMap is empty), false otherwise (and cached file is deleted)
	protected boolean hasChanged;
	
	/**
	 * The same four characters are passed to both MetaData.create and toSerializedStr, so files
	 * written by saveToFile are read back in the same format.
	 */
	public static final char OPENING_STRING = '{';
	public static final char CLOSING_STRING = '}';
	public static final char EQUALS_STRING = '=';
	public static final char DELIMITER = '~';
	
	public MetadataCache() {
		this(UUID.randomUUID());
	}
	
	public MetadataCache(UUID id) {
		this.id = id;
		// A bare UUID string is a relative path, so the file is created in the process's working
		// directory.
		this.filename = id.toString();
		this.curMap = Maps.newHashMap();
		cachedSize = curMap.size();
		// A new cache starts in memory, with no file on disk.
		this.isCached = false;
		this.hasChanged = false;
		this.mdCachedMetaKeys = Sets.newLinkedHashSet();
		Debug.println("***NEW METADATA CACHE CREATED - ID: " + this.id, Debug.verboseLevel);
	}
	
	public UUID getID() {
		return this.id;
	}
	
	/**
	 * On a cached instance the lookup must happen before cache() runs again, because cache()
	 * replaces curMap with an empty map.
	 */
	public MetaData get(String mdID) throws IOException
	{
		boolean doCache = false;
		if (this.isCached) {
			this.uncache();
			doCache = true;
		}
		MetaData md = this.curMap.get(mdID);
		if (doCache) {
			this.cache();
		}
		return md; 
	}
	
	/**
	 * Returns the entry previously stored under mdID, which lets MetadataCacher.put hand back the
	 * replaced value.
	 */
	public MetaData put(String mdID, MetaData md) throws IOException
	{
		boolean doCache = false;
		if (this.isCached) {
			this.uncache();
			doCache = true;
		}
		// Update our MetaData:
		MetaData oldMD = this.curMap.put(mdID, md);
		this.hasChanged = true;
		
		if (doCache) {
			this.cache();
		}
		return oldMD;
	}
	
	public MetaData remove(String key) throws IOException {
		boolean doCache = false;
		if (this.isCached) {
			this.uncache();
			doCache = true;
		}

		MetaData md = this.curMap.remove(key);
		this.hasChanged = true;
		
		if (doCache) {
			this.cache();
		}
		return md;
	}
	
	
	/**
	 * Returns all the keys for the MetaData in this cache. 
	 */
	public LinkedHashSet<String> getAllMDMetaKeys() {
		// While cached, this returns the stored set itself; otherwise it builds a new set from the
		// current values on every call.
		LinkedHashSet<String> keys = null;
		if (this.isCached) {
			keys = this.mdCachedMetaKeys;
		}
		else {
			keys = MetadataCache.getAllMetaKeys(this.curMap.values());
		}
		return keys;
	}
	
	
	/**
	 * Cache the MetaData to a file.
	 * @throws IOException 
	 */
	public void cache() throws IOException {
		// Only the first call writes a file; calling it again while already cached just keeps
		// isCached true. Size and keys are captured before curMap is discarded.
		if (!this.isCached) {
			Debug.println("***METADATA CACHE SAVING TO FILE - ID: " + this.id, Debug.verboseLevel);
			this.cachedSize = this.curMap.size();
			this.mdCachedMetaKeys = MetadataCache.getAllMetaKeys(this.curMap.values());
			this.saveToFile();
			this.hasChanged = false;
			this.curMap = Maps.newHashMap();
		}
		this.isCached = true;
	}

	public void uncache() throws IOException {
		// On an instance that was never cached this only clears the flag, which is how
		// MetadataCacher prepares a fresh cache. The file is deleted once read, so it exists only
		// while the instance is cached.
		if (this.isCached) {
			Debug.println("***METADATA CACHE RESTORING FROM FILE - ID: " + this.id, Debug.verboseLevel);
			this.curMap = Maps.newHashMap();
			this.readFromFile();
			this.cachedSize = this.curMap.size();
			this.mdCachedMetaKeys = Sets.newLinkedHashSet();
			this.hasChanged = false;
			this.destroyFile();
		}
		this.isCached = false;
	}

	/**
	 * Discards all entries in both states: it deletes any file and empties the map.
	 */
	public void destroyCache() throws IOException {
		Debug.println("***METADATA CACHE BEING DESTROYED - ID: " + this.id, Debug.verboseLevel);
		this.destroyFile();
		this.curMap = Maps.newHashMap();
		this.cachedSize = this.curMap.size();
		this.mdCachedMetaKeys = Sets.newLinkedHashSet();
		this.isCached = false;
		this.hasChanged = false;
	}

	

	/**
	 * Reads the file as two-line pairs: an ID line, then that entry's serialized MetaData. Reading
	 * stops at the first pair whose second line is missing.
	 */
	protected void readFromFile() throws IOException {
		Closer closer = Closer.create();
		try {
			BufferedReader in = closer.register(new BufferedReader(new FileReader(filename)));
			String idLine = in.readLine();
			String mdLine = in.readLine();
			while (mdLine != null) {
				Debug.println("***MD CACHE READING MD LINE:  " + mdLine, Debug.superverboseLevel);
				MetaData curMD = MetaData.create(mdLine, OPENING_STRING, CLOSING_STRING, EQUALS_STRING, DELIMITER, true);
				if (curMD == null || curMD.isEmpty()) {
					Debug.println("WARNING: Empty metadata created from cache for ID (" + idLine + ") with metadata string (" + mdLine + ").", Debug.normalLevel);
				}
				// Metadata is marked immutable while in the cache file, so mark it mutable again as it is read in:
				curMD.setMutable(true);
				this.curMap.put(idLine, curMD);
				idLine = in.readLine();
				mdLine = in.readLine();
			}
		} 
		catch (Throwable e) {
			// Guava's Closer rethrows IOException and unchecked exceptions unchanged and wraps
			// other throwables; close() then closes the reader without hiding that exception.
			throw closer.rethrow(e);
		} 
		finally {
			closer.close();
		}
	}

	/**
	 * FileWriter truncates any existing file. toSerializedStr must yield a single line, or
	 * readFromFile's pairing of ID and data lines falls out of step.
	 */
	protected void saveToFile() throws IOException {
		Closer closer = Closer.create();
		try { 
			BufferedWriter out = closer.register(new BufferedWriter(new FileWriter(filename)));
			for (String curID : curMap.keySet()) {
				MetaData curMD = curMap.get(curID);
				out.write(curID.toString());
				out.write(System.getProperty("line.separator"));
				out.write(curMD.toSerializedStr(OPENING_STRING, CLOSING_STRING, EQUALS_STRING, DELIMITER, null, true, true));
				out.write(System.getProperty("line.separator"));
				// Mark this metadata as immutable while it is held in the cache file
				curMD.setMutable(false);
			}
		}
		catch (Throwable e) {
			throw closer.rethrow(e);
		} finally {
			closer.close();
		}
		
	}

	protected void destroyFile() throws IOException {
		Debug.println("***METADATA CACHE ABOUT TO DELETE FILE - ID: " + this.id, Debug.verboseLevel);
		// The existence check makes deleting the file of a never-cached instance a no-op rather
		// than a NoSuchFileException.
		if (Files.exists(Paths.get(this.filename))) {
			Files.delete(Paths.get(this.filename));
			Debug.println("***METADATA CACHE DELETED FILE - ID: " + this.id, Debug.verboseLevel);
		}
	}

	public int size() throws IOException
	{
		int size = 0;
		if (this.isCached) {
			 size = this.cachedSize;
		}
		else {
			size = this.curMap.size();
		}
		
		return size;
	}

	/**
	 * Does no checking for null MetaData entries in the collection passed in.
	 */
	public static LinkedHashSet<String> getAllMetaKeys(Collection<MetaData> md) {
		// Keys keep the order of their first appearance across the values; a null collection
		// yields an empty set.
		LinkedHashSet<String> allKeys = Sets.newLinkedHashSet();
		if (md != null) {
			for (MetaData curMD : md)
			{
				allKeys.addAll(curMD.keySet());
			}
			
			return allKeys;
		}
		return allKeys;
	}
	
	
	/**
	 * Runs only when the garbage collector finalizes the object, so the file's deletion time is
	 * not predictable.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		this.destroyCache();
		super.finalize();
	}
}
