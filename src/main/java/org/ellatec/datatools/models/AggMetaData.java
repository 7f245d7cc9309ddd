/*
 * Gathers numeric metadata values per key into commons-math DescriptiveStatistics and reports them
 * as text, spreadsheet header and row cells, or new MetaData. Values arrive one at a time, from a
 * MetaData, where only keys with a double value count, or from a set of MetaData. Optional display
 * names per key and one set-wide name label the output. getStatHdrStr and getStatStr emit one cell
 * per key in brief mode and seven in verbose mode, so a header and its rows line up when given the
 * same key list.
 */
package org.ellatec.datatools.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Class that stores statistics over a set of metadata key/value pairs.
 */
public class AggMetaData {

	/**
	 * Key to running statistics; being a HashMap, its iteration order is what null-key-list output
	 * follows.
	 */
	private HashMap<String, DescriptiveStatistics> mapStats = null;
	/**
	 * Optional display names per key, used in headers and in verbose toStr.
	 */
	private HashMap<String, String> mapNames = null;
	/**
	 * Label put before each header cell and at the start of toStr; empty means no header prefix.
	 */
	private String name = null;

	/**
	 * Separator between the key and the statistic name in getStatsMD keys.
	 */
	public final static String DEFStrSuffix = "-";
	public final static String DEFStrMean = "mean";
	public final static String DEFStrSD = "sd";
	public final static String DEFStrSum = "sum";
	public final static String DEFStrMedian = "median";
	public final static String DEFStrMax = "max";
	public final static String DEFStrMin = "min";
	public final static String DEFStrN = "n";

	public AggMetaData() {
		this.mapStats = new HashMap<String, DescriptiveStatistics>();
		this.mapNames = new HashMap<String, String>();
		this.name = "";
	}

	public AggMetaData(String name) {
		this.mapStats = new HashMap<String, DescriptiveStatistics>();
		this.mapNames = new HashMap<String, String>();
		this.name = name;
	}

	private AggMetaData(AggMetaData other) {
		// HashMap.clone is shallow, so the copy shares the same DescriptiveStatistics objects and
		// values added through one show up in the other.
		this.mapStats = (HashMap<String, DescriptiveStatistics>) other.mapStats
				.clone();
		this.mapNames = (HashMap<String, String>) other.mapNames.clone();
		this.name = other.name;
	}

	public void clear() {
		this.mapStats.clear();
		// The set-wide name is kept.
		this.mapNames.clear();
	}

	public AggMetaData clone() {
		return new AggMetaData(this);
	}

	public boolean isEmpty() {
		return this.mapStats.isEmpty();
	}

	public boolean containsKey(String key) {
		return (this.mapStats.containsKey(key));
	}

	public DescriptiveStatistics getStats(String key) {
		return this.mapStats.get(key);
	}

	public DescriptiveStatistics put(String key, DescriptiveStatistics stats) {
		return this.mapStats.put(key, stats);
	}

	public void addValue(String key, Double value) {
		DescriptiveStatistics curStats = this.mapStats.get(key);
		// The first value for a key creates its statistics object.
		if (curStats == null) {
			curStats = new DescriptiveStatistics();
			this.mapStats.put(key, curStats);
		}
		curStats.addValue(value);
	}

	public void addValues(MetaData values) {
		// iterate through
		for (String curKey : values.keySet()) {
			Double curVal = null;
			// Keys whose value is not a double give null and are skipped, so non-numeric metadata
			// is ignored.
			curVal = values.getValDbl(curKey);
			// if double value
			if (curVal != null) {
				DescriptiveStatistics curStats = this.mapStats.get(curKey);
				// check if key already present
				if (curStats == null) {
					// create statistics object
					curStats = new DescriptiveStatistics();
					this.mapStats.put(curKey, curStats);
				}
				// add to stats object
				curStats.addValue(curVal);
			}

		}
	}

	public void addValues(Set<MetaData> featureSet) {
		Iterator<MetaData> iterator = featureSet.iterator();
		while (iterator.hasNext()) {
			MetaData curFeatures = iterator.next();
			this.addValues(curFeatures);
		}

	}

	public void remove(String key) {
		// Also drops the key's display name.
		this.mapStats.remove(key);
		this.mapNames.remove(key);
	}

	public int size() {
		return this.mapStats.size();
	}

	public Set<String> keySet() {
		return this.mapStats.keySet();
	}

	public String toString() {
		// Brief form: means only, separated by ";".
		return this.toStr(";", false);
	}

	public String setName(String key, String name) {
		return this.mapNames.put(key, name);
	}

	public void addNames(Map<String, String> nameMap) {
		this.mapNames.putAll(nameMap);
	}

	public String toStr(String statDelim, boolean verbose) {
		// Example: name "run" with key "t" holding 1 and 3, brief: "run [;Mean t = 2.0]"; the
		// delimiter comes before every entry, including the first.
		String statStr = (this.name + " [");
		Iterator<Entry<String, DescriptiveStatistics>> iterator = this.mapStats
				.entrySet().iterator();
		DescriptiveStatistics curStats;
		Entry<String, DescriptiveStatistics> curEntry;
		String curKey, curName;
		while (iterator.hasNext()) {
			curEntry = iterator.next();
			curStats = curEntry.getValue();
			curKey = curEntry.getKey();
			curName = curKey;
			if (verbose) {
				curName = this.mapNames.get(curKey);
				if (curName == null) {
					curName = curKey;
				}
			}
			statStr += statDelim + "Mean " + curName + " = " + curStats.getMean();
			if (verbose) {
				statStr += statDelim + "StdDev " + curName + " = "
						+ curStats.getStandardDeviation();
			}
		}
		statStr += "]";
		return statStr;
	}

	public String getStatStr(String statDelim, boolean verbose) {
		return this.getStatStr(null, statDelim, verbose);
	}

	public String getStatStr(List<String> keys, String statDelim,
			boolean verbose) {

		// Every cell starts with the delimiter, so the result begins with one and can be appended
		// directly after a row label.
		String statStr = "";
		DescriptiveStatistics curStats;
		// check for default case
		if (keys == null) {
			Iterator<Entry<String, DescriptiveStatistics>> iterator = this.mapStats
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, DescriptiveStatistics> curEntry = iterator.next();
				curStats = curEntry.getValue();
				statStr += statDelim + curStats.getMean();
				if (verbose) {
					statStr += statDelim + curStats.getStandardDeviation();
					statStr += statDelim + curStats.getSum();
					// The median is the 50th percentile; the cell order mean, sd, sum, median,
					// max, min, n matches the header order of getStatHdrStr.
					statStr += statDelim + curStats.getPercentile(50);
					statStr += statDelim + curStats.getMax();
					statStr += statDelim + curStats.getMin();
					statStr += statDelim + curStats.getN();
				}
			}
		} else { // take list of keys passed in

			// go through list in order, get matching metadata if possible
			for (String curKey : keys) {
				curStats = this.mapStats.get(curKey);
				if (curStats != null) {
					statStr += statDelim + curStats.getMean();
					if (verbose) {
						statStr += statDelim + curStats.getStandardDeviation();
						statStr += statDelim + curStats.getSum();
						statStr += statDelim + curStats.getPercentile(50);
						statStr += statDelim + curStats.getMax();
						statStr += statDelim + curStats.getMin();
						statStr += statDelim + curStats.getN();
					}
				} else {
					// if no matching feature, fill with empty cells
					statStr += statDelim;
					// Six more delimiters make seven empty cells, matching a present key's verbose
					// cells. Example: keys [a, b] with only a present, brief: ",<mean of a>,".
					if (verbose) {
						// fill extra cells with empty cells
						statStr += statDelim;
						statStr += statDelim;
						statStr += statDelim;
						statStr += statDelim;
						statStr += statDelim;
						statStr += statDelim;
					}
				}
			}
		}

		return statStr;
	}

	// NOTE: Stat keys are built as key + suffix + stat name, so they may
	// collide with real keys of the same form
	public MetaData getStatsMD(List<String> keys, boolean verbose)
			throws ELLATECException {

		// Example: key "t" gives "t-mean", and in verbose mode also "t-sd", "t-sum", "t-median",
		// "t-max", "t-min" and "t-n".
		MetaData statsMD = new MetaData();
		DescriptiveStatistics curStats;
		// check for default case
		if (keys == null) {
			Iterator<Entry<String, DescriptiveStatistics>> iterator = this.mapStats
					.entrySet().iterator();
			Entry<String, DescriptiveStatistics> curEntry;
			String curKey;
			while (iterator.hasNext()) {
				curEntry = iterator.next();
				curStats = curEntry.getValue();
				curKey = curEntry.getKey();
				statsMD.put(curKey + DEFStrSuffix + DEFStrMean,
						curStats.getMean());
				if (verbose) {
					statsMD.put(curKey + DEFStrSuffix + DEFStrSD,
							curStats.getStandardDeviation());
					statsMD.put(curKey + DEFStrSuffix + DEFStrSum,
							curStats.getSum());
					statsMD.put(curKey + DEFStrSuffix + DEFStrMedian,
							curStats.getPercentile(50));
					statsMD.put(curKey + DEFStrSuffix + DEFStrMax,
							curStats.getMax());
					statsMD.put(curKey + DEFStrSuffix + DEFStrMin,
							curStats.getMin());
					statsMD.put(curKey + DEFStrSuffix + DEFStrN,
							curStats.getN());
				}
			}
		} else { // take list of keys passed in

			// go through list in order, get matching metadata if possible
			for (String curKey : keys) {
				// Unlike getStatStr, a missing key adds nothing here rather than empty entries.
				curStats = this.mapStats.get(curKey);
				if (curStats != null) {
					statsMD.put(curKey + DEFStrSuffix + DEFStrMean,
							curStats.getMean());
					if (verbose) {
						statsMD.put(curKey + DEFStrSuffix + DEFStrSD,
								curStats.getStandardDeviation());
						statsMD.put(curKey + DEFStrSuffix + DEFStrSum,
								curStats.getSum());
						statsMD.put(curKey + DEFStrSuffix + DEFStrMedian,
								curStats.getPercentile(50));
						statsMD.put(curKey + DEFStrSuffix + DEFStrMax,
								curStats.getMax());
						statsMD.put(curKey + DEFStrSuffix + DEFStrMin,
								curStats.getMin());
						statsMD.put(curKey + DEFStrSuffix + DEFStrN,
								curStats.getN());
					}
				}
			}
		}

		return statsMD;
	}

	public String getStatHdrStr(String statDelim, boolean verbose) {
		return this.getStatHdrStr(null, statDelim, verbose);
	}

	public String getStatHdrStr(List<String> keys, String statDelim,
			boolean verbose) {

		String headStr = "";
		String namePrefix = "";
		// Example: name "run" and key "t" named "Time" give the cell ",run Mean Time".
		if (this.name.length() > 0) {
			namePrefix = this.name + " ";
		}
		// check for default case
		List<String> keyList = keys;
		if (keys == null) {
			// With a null key list the header follows the map's iteration order, the same walk
			// getStatStr does for a null list, as long as the map is not changed between the two
			// calls.
			keyList = new ArrayList<String>(this.mapStats.keySet());
		}
		String curName;
		for (String curKey : keyList) {
			curName = this.mapNames.get(curKey);
			if (curName == null) {
				curName = curKey;
			}
			headStr += statDelim + namePrefix + "Mean " + curName;
			if (verbose) {
				headStr += statDelim + namePrefix + "StdDev " + curName;
				headStr += statDelim + namePrefix + "Sum " + curName;
				headStr += statDelim + namePrefix + "Median " + curName;
				headStr += statDelim + namePrefix + "Max " + curName;
				headStr += statDelim + namePrefix + "Min " + curName;
				headStr += statDelim + namePrefix + "Count " + curName;
			}
		}
		return headStr;
	}

}
