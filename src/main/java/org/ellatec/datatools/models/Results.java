package org.ellatec.datatools.models;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.ellatec.datatools.utils.ELLATECException;

/**
 * A collection of results of type E. Each result carries its own feature MetaData, and the
 * collection has MetaData of its own.
 */
public interface Results<E> extends Iterable<E>{

	// Operation methods: 
	public int size();
	
	// Meta methods:
	public String getShortName();
	public String getGenDescription();
	public String getDataDescription();
	public void setShortName(String shortName);
	public void setGenDescription(String genDescription);
	public void setDataDescription(String dataDescription);

	// METADATA
	public MetaData getMetadata();
	public void setMetadata(MetaData metadata);
	
	// These methods get metadata related to a result
	public MetaData getResultFeatures(E result);
	/**
	 * Replaces the feature MetaData stored for the given result.
	 */
	public void setResultFeatures(E result, MetaData metaData);
	public String getStrResult(E result);
	public String getResultKey(E result);
	
	// These methods address "features" related to the results
	public List<String> getAllFeatureMetaKeys();
	public String getFeatureName(String key);
	public Map<String, String> getAllFeatureNames();
	
	public String setFeatureName(String key, String name);
	public void addAllFeatureNames(Map<String, String> names);
	public void setAllFeatureNames(Map<String, String> names);
	
	// alter data
	public void addResult(E result);
	public void addResult(E result, MetaData metaData);
	public void addAllResults(Collection<E> results);
	public void addAllResults(Map<E, MetaData> results);
	
	public void removeResult(E result);
	
	public void clear();
	
	// util methods
	public boolean contains(E result);
	public Results<E> deepCopy();
	public Results<E> emptyCopy();
	/**
	 * Throws ELLATECException when the features cannot be renamed.
	 */
	public void prefixAllFeatures(String prefix) throws ELLATECException;
	public void merge(Results<E> mergingResults);
	public void toFile(String fileName) throws IOException;
	public void toSpreadsheet(String fileName, String header, List<String> selectedFeatures, boolean stickyDelim) throws IOException;
	
	// Caching methods
	/**
	 * Cleans up any cached data/files when you are done with the Results (ie all (non-persisted) data in the results is no longer needed).
	 * Should be last call made on an object.
	 */
	public void finished();
}
