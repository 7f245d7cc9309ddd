/*
 * Stores a result set in which each added result gets a random UUID key. Results are kept in
 * insertion order under that key, and each result's feature metadata sits in a MetadataCacher
 * under the same key. Display names for feature keys are kept separately and are used only for
 * spreadsheet headers. toSpreadsheet walks the results in order, fetches each result's features
 * from the cacher and writes one delimited row per result, then an optional description block.
 * merge and prefixAllFeatures rewrite names and cached features together, and finished clears
 * everything before finishing the cacher.
 */
package org.ellatec.datatools.models;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.datatools.utils.StringHelper;

public abstract class AbstractResults<E> implements Results<E> {
	protected MetaData metadata = new MetaData();
	/**
	 * Results keyed by the UUID string from getResultKey; the LinkedHashMap keeps insertion order,
	 * which is the order of iterator and of the spreadsheet rows.
	 */
	protected LinkedHashMap<String, E> results = new LinkedHashMap<String, E>();
	/**
	 * Per-result feature metadata keyed by the same UUID strings as results; its calls can raise
	 * IOException or ELLATECException, which the methods here log or convert.
	 */
	protected MetadataCacher featureMap = new MetadataCacher(true);
	/**
	 * Lookups here depend on E's equals and hashCode, so two equal results share one key and
	 * therefore one entry in results.
	 */
	protected HashMap<E, String> resultKeyMap = new HashMap<E, String>();
	/**
	 * Feature key to display name, read through getFeatureName when writing headers; insertion
	 * order is kept.
	 */
	protected LinkedHashMap<String, String> featureNameMap = new LinkedHashMap<String, String>();
	protected String shortName = "No name available.";
	protected String genDescription = "No results generation description available.";
	protected String dataDescription = "No data description available.";
	protected String colSep = ",";
	/**
	 * Header text of the first spreadsheet column, the column holding the result strings.
	 */
	protected String resultName = "Result";

	public AbstractResults() {
	}

	@Override
	public Iterator<E> iterator() {
		return results.values().iterator();
	}

	@Override
	public int size() {
		return results.size();
	}

	public String getShortName() {
		return shortName;
	}

	public String getGenDescription() {
		return genDescription;
	}

	public String getDataDescription() {
		return dataDescription;
	}

	@Override
	public MetaData getMetadata() {
		return metadata;
	}


	@Override
	public void setMetadata(MetaData newMetadata) {
		this.metadata = newMetadata;
	}

	/**
	 * Text written in the first cell of each spreadsheet row; public and non-final, so subclasses
	 * can change the row label.
	 */
	public String getStrResult(E result) {
		return result.toString();
	}

	@Override
	public String getResultKey(E result) {
		// look up the key already assigned to this result
		String curID = resultKeyMap.get(result);
		// Keys are assigned lazily on first lookup, so even contains or getResultFeatures on an
		// unknown result creates and stores a key.
		if (curID == null) {
			// if not found, generate and store new UUID
			UUID newUUID = UUID.randomUUID();
			resultKeyMap.put(result, newUUID.toString());
			curID = newUUID.toString();
		}
		return curID;
	}

	public void toFile(String outFileStr) throws IOException {
		// Writes all feature columns, the description block and uses colSep as delimiter.
		toSpreadsheet(outFileStr, colSep, null, true);

	}

	public void toSpreadsheet(String outFileStr, String colDelimiter,
			List<String> mdKeys, boolean includeDescriptions)
			throws IOException {

		// null means all features
		if (mdKeys == null) {
			// Column order then follows the order the cacher reports its keys in.
			mdKeys = getAllFeatureMetaKeys();
		}

		// FileWriter replaces any existing file; the writer is closed in finally even if a row
		// fails.
		BufferedWriter writer = new BufferedWriter(new FileWriter(outFileStr));
		boolean first = true;
		try {
			for (String curID : this.results.keySet()) {
				E curResult = this.results.get(curID);
				// The header goes out just before the first row, so an empty result set gets no
				// header, only the description block if requested.
				if (first) {
					first = false;
					// write header
					writer.write(resultName);
					for (String curKey : mdKeys) {
						writer.write(colDelimiter + getFeatureName(curKey));
					}
					writer.write(System.getProperty("line.separator"));
				}
				// write this row
				String resStr = StringHelper.replaceDisallowed(
						this.getStrResult(curResult), colDelimiter, "_");
				// Example: with delimiter ",", the result string "a,b\nc" becomes "a_b__c", so
				// each row stays on one line with the right cell count.
				resStr = StringHelper.replaceDisallowed(resStr, "\n", "__");
				resStr = StringHelper.replaceDisallowed(resStr, "\r", "__");
				writer.write(resStr);
				MetaData curMD = this.featureMap.get(curID);
				// A result with no cached features gets only its first cell, so its row is shorter
				// than the header.
				if (curMD != null) {
					for (String curKey : mdKeys) {
						writer.write(colDelimiter);
						// A null value still got its delimiter above, leaving an empty cell so
						// later columns stay aligned.
						String curVal = curMD.getValStr(curKey);
						// check for empty / null value
						if (curVal != null) {
							// replace delimiters, new lines as these may disturb
							// the spreadsheet format
							curVal = StringHelper.replaceDisallowed(curVal,
									colDelimiter, "_");
							curVal = StringHelper.replaceDisallowed(curVal,
									"\n", "__");
							curVal = StringHelper.replaceDisallowed(curVal,
									"\r", "__");
							writer.write(curVal);
						}
					}
				}
				writer.write(System.getProperty("line.separator"));

			} // end for

			// Two line separators end the last row and leave one blank line before the description
			// rows.
			if (includeDescriptions) {
				// write blank line
				writer.write(System.getProperty("line.separator"));
				writer.write(System.getProperty("line.separator"));
				// write info descriptions
				writer.write("Dataset Info: " + colDelimiter + this.getDataDescription());
				writer.write(System.getProperty("line.separator"));
				writer.write("Applied Algorithm(s) Info: " + colDelimiter + this.getGenDescription());
				writer.write(System.getProperty("line.separator"));
				MetaData md = this.getMetadata();
				if (md != null && md.size() > 0) {
					// write result set metadata
					writer.write("Result Set Metadata: " + colDelimiter
							+ md.toStr(colDelimiter, null, true));
					writer.write(System.getProperty("line.separator"));
				} // end if
			}
		} catch (ELLATECException e) {
			// ELLATECException from the cacher or from metadata formatting is rethrown as an
			// IOException carrying only its message; IOExceptions from the cacher pass through
			// unchanged.
			e.printStackTrace();
			throw new IOException(e.getMessage());
		} finally {
			writer.close();
		}
	}

	@Override
	public MetaData getResultFeatures(E result) {
		MetaData md = null;
		try {
			// If the result had no key yet, getResultKey creates one and the cacher returns
			// nothing; on cacher errors a warning is logged and null is returned as well.
			md = this.featureMap.get(this.getResultKey(result));
		} catch (IOException e) {
			Debug.println(
					"WARNING: IOException resulted from MetadataCacher "
							+ "when trying to retrieve the features/metadata for a result ("
							+ result.toString() + ") in the result set ("
							+ this.getShortName() + ").", Debug.quietLevel);
			e.printStackTrace();
		} catch (ELLATECException e) {
			Debug.println(
					"WARNING: ELLATECException resulted from MetadataCacher "
							+ "when trying to retrieve the features/metadata for a result ("
							+ result.toString() + ") in the result set ("
							+ this.getShortName() + ").", Debug.quietLevel);
			e.printStackTrace();
		}
		return md;
	}

	@Override
	public void setResultFeatures(E result, MetaData features) {
		try {
			// put returns whatever features were previously stored under this result's key.
			MetaData prevMD = this.featureMap.put(this.getResultKey(result),
					features);
			// verify there was no previous set of features
			if (prevMD != null && prevMD != features) {
				// Problem - new features overwritten previous ones
				Debug.println(
						"WARNING: New features replaced previously stored features for result ("
								+ result.toString() + ").", Debug.verboseLevel);
			}
		} catch (IOException e) {
			Debug.println(
					"WARNING: IOException resulted from MetadataCacher "
							+ "when trying to set the features/metadata for a result ("
							+ result.toString() + ") in the result set ("
							+ this.getShortName() + ").", Debug.quietLevel);
			e.printStackTrace();
		}

	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setGenDescription(String genDescription) {
		this.genDescription = genDescription;
	}

	public void setDataDescription(String dataDescription) {
		this.dataDescription = dataDescription;
	}

	public List<String> getAllFeatureMetaKeys() {
		// Delegates to the cacher, so the list reflects whatever metadata it currently holds.
		return this.featureMap.getAllMDMetaKeys();
	}

	public String getFeatureName(String key) {
		String name = this.featureNameMap.get(key);
		// Example: a key mapped to "" falls back to the key itself, as does an unmapped key.
		if (name != null && !name.isEmpty()) {
			return name;
		}
		return key;
	}

	public Map<String, String> getAllFeatureNames() {
		// Returns the live map, so changes made through it alter later headers.
		return this.featureNameMap;
	}

	public String setFeatureName(String key, String name) {
		return this.featureNameMap.put(key, name);
	}

	public void addAllFeatureNames(Map<String, String> nameMap) {
		this.featureNameMap.putAll(nameMap);
	}

	public void setAllFeatureNames(Map<String, String> nameMap) {
		this.featureNameMap.clear();
		this.featureNameMap.putAll(nameMap);
	}

	@Override
	public void addResult(E result) {
		this.results.containsKey(this.getResultKey(result));
		// getResultKey is stable for equal results, so re-adding an equal result replaces it under
		// the same key without moving its position in the LinkedHashMap.
		this.results.put(this.getResultKey(result), result);
	}

	@Override
	public void addResult(E result, MetaData features) {
		this.addResult(result);
		// Null features leave any features already cached for this result untouched.
		if (features != null) {
			setResultFeatures(result, features);
		}
	}

	public void addAllResults(Collection<E> results) {
		for (E curResult : results) {
			this.addResult(curResult);
		}
	}

	public void addAllResults(Map<E, MetaData> results) {
		for (E curResult : results.keySet()) {
			this.addResult(curResult, results.get(curResult));
		}
	}

	@Override
	public void removeResult(E result) {
		// Both removals use the same key; the key stays in resultKeyMap, so re-adding the result
		// reuses it.
		this.results.remove(this.getResultKey(result));
		try {
			// Remove result metadata as well
			this.featureMap.remove(this.getResultKey(result));
		} catch (IOException e) {
			Debug.println(
					"WARNING:  Could not remove result features from result set "
							+ "(after removing result) due to an I/O error: "
							+ e.getMessage(), Debug.quietLevel);
			e.printStackTrace();
		} catch (ELLATECException e) {
			Debug.println(
					"WARNING: ELLATECException resulted from MetadataCacher "
							+ "when trying to remove the features/metadata for a removed result ("
							+ result.toString() + ") in the result set ("
							+ this.getShortName() + ").", Debug.quietLevel);
			e.printStackTrace();
		}
	}

	public void clear() {
		// resultKeyMap is not cleared, so results added again keep their earlier keys.
		this.results.clear();
		this.featureMap.clear();
	}

	public void finished() {
		this.clear();
		this.featureMap.finished();
	}

	public boolean contains(E result) {
		// Membership is decided by E's equals and hashCode through resultKeyMap, not by identity.
		return (this.results.containsKey(this.getResultKey(result)));
	}

	public void merge(Results<E> addResults) {

		// Merge name, descriptions, and some metadata
		this.setShortName(this.getShortName() + "_" + addResults.getShortName());
		// Example: short names "A" and "B" give "A_B"; descriptions are joined with "_RS_MERGED_"
		// in the same way.
		this.setDataDescription(this.getDataDescription() + "_RS_MERGED_"
				+ addResults.getDataDescription());
		this.setGenDescription(this.getGenDescription() + "_RS_MERGED_"
				+ addResults.getGenDescription());
		try {
			// A failure merging set-level metadata is only logged, and the per-result merge below
			// still runs.
			this.metadata.merge(addResults.getMetadata(), false);
		} catch (ELLATECException e) {
			Debug.println(
					"WARNING in AbstractResults.merge(): "
							+ "Unable to merge metadata for result sets \""
							+ this.getShortName() + "\" and \""
							+ addResults.getShortName() + "\".", Debug.quietLevel);
			e.printStackTrace();
		}

		Iterator<E> resIter = addResults.iterator();
		while (resIter.hasNext()) {
			E curResult = resIter.next();
			// If this result set doesn't contain result
			if (!this.contains(curResult)) {
				// A result new to this set is added with the other set's features, which may be
				// null and are then skipped.
				this.addResult(curResult, addResults.getResultFeatures(curResult));
			} else {
				// Result exists in both - try to merge features
				MetaData curMD = this.getResultFeatures(curResult);
				// An empty MetaData stands in when this set has no features for the result, so the
				// other set's features can still be merged in and stored.
				if (curMD == null) {
					curMD = new MetaData();
				}
				MetaData otherMD = addResults.getResultFeatures(curResult);
				try {
					curMD.merge(otherMD, false);
					this.setResultFeatures(curResult, curMD);
				} catch (ELLATECException e) {
					Debug.println(
							"WARNING in AbstractResults.merge(): "
							+ "Unable to merge some result metadata for result sets \""
							+ this.getShortName() + "\" and \""
							+ addResults.getShortName() + "\".", Debug.normalLevel);
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void prefixAllFeatures(String prefix) throws ELLATECException {
		// iterate over a copy since the map is modified in the loop
		Set<String> keys = new LinkedHashSet<String>(this.featureNameMap.keySet());
		for (String curKey : keys) {
			String val = this.featureNameMap.get(curKey);
			// Example: prefix "run1" turns key "acc" named "Accuracy" into key "run1acc" named
			// "run1 Accuracy"; the name gets a space, the key does not.
			String newVal = prefix + " " +val;
			String newKey = prefix + curKey;
			this.featureNameMap.remove(curKey);
			this.featureNameMap.put(newKey, newVal);
		}
		
		// The cached metadata of every result gets the same prefix on its own keys.
		for (String curKey : this.featureMap.keySet()) {
			MetaData curMD;
			try {
				curMD = this.featureMap.get(curKey);
			} catch (IOException e) {
				// Cacher I/O errors surface as ELLATECException to match this method's signature.
				throw new ELLATECException(e.getMessage());
			}
			curMD.prefixAllKeys(prefix);
		}
	}
}
