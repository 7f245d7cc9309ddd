/*
 * Collects pattern instances, keyed by the superclass's result key, and attaches to each a row of
 * metadata features, then renders the rows as a delimited table. The constructors fix which
 * metadata (sequence, event, item, object) and which instance measures go into each row. addResult
 * builds that row once for each new key through SeqPatInstance.calcDefMD, lets every measure add
 * to it, stores the instance and then sets its features. toStr and toFile overwrite the shared
 * separator fields, which getStrResult reads while writing. Afterwards they reset those fields to
 * the Dataset defaults, so the fields hold per-call state.
 */
package org.ellatec.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.ellatec.datatools.models.AbstractResults;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.models.Results;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.datatools.utils.StringHelper;
import org.ellatec.seqmine.ptrninstantiation.InstanceMeasure;

public class SeqPatInstResults extends AbstractResults<SeqPatInstance>
{
	/**
	 * Separators that getStrResult reads when writing an instance's matched events; toStr and
	 * toFile set them for a single call.
	 */
	protected String eventSep = Dataset.DEFStrEventSep;
	protected String itemSep = Dataset.DEFStrItemSep;
	protected String itemDimSep = Dataset.DEFStrItemDimSep;
	protected String itemsGrpLeft = "";
	protected String itemsGrpRight = "";
	
	/**
	 * These flags choose which kinds of metadata calcDefMD merges into each row. inclObjMD only
	 * matters for a kind that no key list filters.
	 */
	protected boolean featInclSeqMD = false;
	protected boolean featInclEvMD = false;
	protected boolean featInclItemMD = false;
	protected boolean featInclObjMD = false;
	/**
	 * Key filters for sequence, event and item metadata; null means that kind of metadata is
	 * merged unfiltered.
	 */
	protected ArrayList<String> featSeqMDKeys = null;
	protected ArrayList<String> featEvMDKeys = null;
	protected ArrayList<String> featItemMDKeys = null;
	
	/**
	 * Measures applied in list order to the metadata of every newly added instance; non-null after
	 * any constructor shown, and empty by default.
	 */
	protected ArrayList<InstanceMeasure> instMeas = null;
	
	public SeqPatInstResults(String shortName, String genDescription, String dataDescription)
	{
		this.shortName = shortName;
		this.genDescription = genDescription;
		this.dataDescription = dataDescription;

		this.resultName = "Instance";
		this.featInclSeqMD = false;
		this.featInclEvMD = false;
		this.featInclItemMD = false;
		this.featInclObjMD = false;
		this.featSeqMDKeys = null;
		this.featEvMDKeys = null;
		this.featItemMDKeys = null;
		// The defaults are an empty list, so no measures run unless they are given.
		this.instMeas = new ArrayList<InstanceMeasure>(getDefInstanceMeasures());
		
		// These run only after every field is set; initFeatureNameMap leaves the name map empty.
		initFeatureNameMap();
		
		initStrSep();
	}
	
	public SeqPatInstResults(String shortName, String genDescription, String dataDescription, boolean inclSeqMD, boolean inclEvMD, boolean inclItemMD, boolean inclObjMD, List<String> seqMDKeys, List<String> evMDKeys, List<String> itemMDKeys, List<InstanceMeasure> instMeasures)
	{
		this.shortName = shortName;
		this.genDescription = genDescription;
		this.dataDescription = dataDescription;
		
		this.resultName = "Instance";
		this.featInclSeqMD = inclSeqMD;
		this.featInclEvMD = inclEvMD;
		this.featInclItemMD = inclItemMD;
		this.featInclObjMD = inclObjMD;
		this.featSeqMDKeys = null;
		// The key lists are copied, so later changes to the caller's lists do not alter this
		// object's filters.
		if (seqMDKeys != null) { this.featSeqMDKeys = new ArrayList<String>(seqMDKeys); }
		this.featEvMDKeys = null;
		if (evMDKeys != null) { this.featEvMDKeys = new ArrayList<String>(evMDKeys); }
		this.featItemMDKeys = null;
		if (itemMDKeys != null) { this.featItemMDKeys = new ArrayList<String>(itemMDKeys); }
		// A null measure list falls back to the defaults, which are empty.
		if (instMeasures != null)
		{
			this.instMeas = new ArrayList<InstanceMeasure>(instMeasures);
		}
		else
		{
			this.instMeas = new ArrayList<InstanceMeasure>(getDefInstanceMeasures());
		}
		
		initFeatureNameMap();
		
		initStrSep();
	}
	
	/**
	 * Overridable hook called from both constructors, so a subclass override runs before that
	 * subclass's own field initializers have run.
	 */
	public List<InstanceMeasure> getDefInstanceMeasures()
	{
		ArrayList<InstanceMeasure> meas = new ArrayList<InstanceMeasure>();
		
		// No measures are computed automatically by default
		
		return meas;
	}
	
	public SeqPatInstResults(SeqPatInstResults other)
	{
		this.shortName = other.shortName;
		this.genDescription = other.genDescription;
		this.dataDescription = other.dataDescription;
		this.resultName = other.resultName;
		this.metadata = other.metadata.clone();
		
		this.colSep = other.colSep;
		this.eventSep = other.eventSep;
		this.itemDimSep = other.itemDimSep;
		this.itemSep = other.itemSep;
		this.itemsGrpLeft = other.itemsGrpLeft;
		this.itemsGrpRight = other.itemsGrpRight;
		
		this.featInclSeqMD = other.featInclSeqMD;
		this.featInclEvMD = other.featInclEvMD;
		this.featInclItemMD = other.featInclItemMD;
		this.featInclObjMD = other.featInclObjMD;
		this.featSeqMDKeys = (other.featSeqMDKeys == null) ? null : (ArrayList<String>)(other.featSeqMDKeys.clone());
		this.featEvMDKeys = (other.featEvMDKeys == null) ? null : (ArrayList<String>)(other.featEvMDKeys.clone());
		this.featItemMDKeys = (other.featItemMDKeys == null) ? null : (ArrayList<String>)(other.featItemMDKeys.clone());
		// ArrayList.clone is shallow: the copy gets its own lists but shares the same
		// InstanceMeasure objects with other.
		this.instMeas = (ArrayList<InstanceMeasure>)(other.instMeas.clone());
		
		// Each instance is copied and paired with a clone of its stored feature metadata. That
		// metadata is null if none was stored or the lookup failed. The pair is then added through
		// the two-argument addResult.
		clear();
		for (SeqPatInstance curPat : other.results.values())
		{
			SeqPatInstance newPat = new SeqPatInstance(curPat);
			MetaData newMD = null;
			try
			{
				newMD = other.featureMap.get(other.getResultKey(curPat));
				if (newMD != null) { newMD = newMD.clone(); }
			}
			catch (IOException e) { e.printStackTrace(); }
			catch (ELLATECException e) { e.printStackTrace(); }
			addResult(newPat, newMD);
		}

		// The feature-name map is copied after the results are added, replacing whatever map the
		// loop left.
		this.featureNameMap = (LinkedHashMap)(other.featureNameMap.clone());
	}
	
	/**
	 * Restores every separator to the Dataset defaults, not to the values held before a toStr or
	 * toFile call.
	 */
	protected void initStrSep()
	{
		this.colSep = Dataset.DEFStrColSep;
		this.eventSep = Dataset.DEFStrEventSep;
		this.itemSep = Dataset.DEFStrItemSep;
		this.itemDimSep = Dataset.DEFStrItemDimSep;
		this.itemsGrpLeft = "";
		this.itemsGrpRight = "";
	}
	
	protected void initFeatureNameMap()
	{
		this.featureNameMap.clear();
	}
	
	/**
	 * Rebuilds every row with the current inclusion flags, key filters and measures. It clears the
	 * results and re-adds the instances in their existing order.
	 */
	public void recalcAllFeatures(Dataset ds)
	{
		// Takes a snapshot first because clear() empties the map that would otherwise be iterated.
		ArrayList<SeqPatInstance> tempResults = new ArrayList<SeqPatInstance>(this.results.values());
		this.clear();
		for (SeqPatInstance curPat : tempResults)
		{
			addResult(curPat);
		}
	}
	
	@Override
	public SeqPatInstResults deepCopy() { return (new SeqPatInstResults(this)); }
	
	@Override
	public Results<SeqPatInstance> emptyCopy()
	{
		// Built from a full deep copy, so the empty copy keeps this object's separators, flags,
		// measures and feature names.
		SeqPatInstResults copy = deepCopy();
		copy.clear();
		return copy;
	}
	
	@Override
	public void addResult(SeqPatInstance result)
	{
		// Every result added this way uses the settings stored on this object.
		addResult(result, this.featInclSeqMD, this.featInclEvMD, this.featInclItemMD, this.featInclObjMD, this.featSeqMDKeys, this.featEvMDKeys, this.featItemMDKeys, this.instMeas);
	}
	
	public void addResult(SeqPatInstance result, boolean inclSeqMD, boolean inclEvMD, boolean inclItemMD, boolean inclObjMD, List<String> seqMDKeys, List<String> evMDKeys, List<String> itemMDKeys, List<InstanceMeasure> instMeasures)
	{
		if (result != null)
		{
			// A result whose key is already present is ignored, so a duplicate keeps the first
			// metadata row.
			if (!results.containsKey(getResultKey(result)))
			{
				// Make a default set of metadata for the result
				MetaData md = result.calcDefMD(null, inclSeqMD, inclEvMD, inclItemMD, inclObjMD, seqMDKeys, evMDKeys, itemMDKeys);
				
				// Add the metadata for any instance measures that need to be computed
				if (instMeasures != null)
				{
					for (InstanceMeasure curMeas : instMeasures)
					{
						// Each measure writes into the freshly computed md with an empty key
						// prefix, in list order, before the instance is stored.
						curMeas.addMeasureToMD(result, md, "");
					}
				}
				
				// Use the generic addResult method
				super.addResult(result);
				
				// Set the result feature (key/val) pairs
				// After the metadata is calculated, the last step is to set the result features (pairs), utilizing the new default metadata
				setResultFeatures(result, md);
			}
		}
	}
	
	@Override
	public List<String> getAllFeatureMetaKeys()
	{
		// Insertion order puts the named features first, then the superclass's keys, and drops
		// duplicates.
		LinkedHashSet<String> keys = new LinkedHashSet<String>();
		keys.addAll(this.featureNameMap.keySet());
		keys.addAll(super.getAllFeatureMetaKeys());
		return (new ArrayList<String>(keys));
	}
	
	/**
	 * Returns a text table: an optional three-line description, a header of resultName plus
	 * feature names, then one line per instance. Each instance line holds its matched events
	 * followed by its feature values.
	 */
	public String toStr(boolean verbose, String colSep, String eventSep, String itemSep, String itemDimSep, String itemsGrpLeft, String itemsGrpRight, List<String> mdKeys)
	{	
		// Temporary settings for the duration of this call
		this.colSep = colSep;
		this.eventSep = eventSep;
		this.itemSep = itemSep;
		this.itemDimSep = itemDimSep;
		this.itemsGrpLeft = itemsGrpLeft;
		this.itemsGrpRight = itemsGrpRight;
		
		// A null key list means every feature key.
		if (mdKeys == null) { mdKeys = getAllFeatureMetaKeys(); }
		StringBuffer sb = new StringBuffer();
		if (verbose)
		{
			sb.append(this.shortName);
			sb.append(System.getProperty("line.separator"));
			sb.append("Results Generation: " + this.genDescription);
			sb.append(System.getProperty("line.separator"));
			sb.append("Data: " + this.dataDescription);
			sb.append(System.getProperty("line.separator"));
		}
		boolean first = true;
		// The header is written just before the first instance, so an empty result set produces no
		// header line.
		for (SeqPatInstance curResult : this.results.values())
		{
			if (first)
			{
				first = false;
				sb.append(resultName);
				for (String curKey : mdKeys) { sb.append(this.colSep + getFeatureName(curKey)); }
				sb.append(System.getProperty("line.separator"));
			}
			sb.append(getStrResult(curResult));
			// A failed metadata lookup is logged and leaves that row holding only the instance
			// string.
			MetaData curMD = null;
			try
			{
				curMD = this.featureMap.get(getResultKey(curResult));
			}
			catch (IOException e)
			{
				Debug.println("WARNING:  Could not get metadata due to I/O error when getting text representation of a sequential pattern instance result.", Debug.quietLevel);
				e.printStackTrace();
			}
			catch (ELLATECException e)
			{
				Debug.println("WARNING:  Could not get metadata due to error when getting text representation of a sequential pattern instance result.", Debug.quietLevel);
				e.printStackTrace();
			}
			if (curMD != null)
			{
				for (String curKey : mdKeys)
				{
					// A missing value still emits the separator, keeping the columns aligned.
					sb.append(this.colSep);
					String curVal = curMD.getStr(curKey);
					if (curVal != null)
					{
						// For example, with colSep "," the value "a,b\nc" becomes "a_b__c", so the
						// value does not split its row or column.
						curVal = StringHelper.replaceDisallowed(curVal, this.colSep, "_");
						curVal = StringHelper.replaceDisallowed(curVal, "\n", "__");
						curVal = StringHelper.replaceDisallowed(curVal, "\r", "__");
						sb.append(curVal);
					}
				}
			}
			sb.append(System.getProperty("line.separator"));
		}
		
		// Initialize the temporary string formats back to the defaults
		initStrSep();
		
		return sb.toString();
	}
	
	/**
	 * Writes through the superclass's toSpreadsheet with the given separators. The finally block
	 * resets the separators to their defaults even when writing throws.
	 */
	public void toFile(String outFileStr, String colSep, String eventSep, String itemSep, String itemDimSep, String itemsGrpLeft, String itemsGrpRight, List<String> mdKeys, boolean includeDescriptions) throws IOException
	{
		// Temporary settings for the duration of this call
		this.colSep = colSep;
		this.eventSep = eventSep;
		this.itemSep = itemSep;
		this.itemDimSep = itemDimSep;
		this.itemsGrpLeft = itemsGrpLeft;
		this.itemsGrpRight = itemsGrpRight;
		
		try
		{
			// Use the superclass method to create an output file
			toSpreadsheet(outFileStr, this.colSep, mdKeys, includeDescriptions);
		}
		finally
		{
			// Initialize the temporary string formats back to the defaults
			initStrSep();
		}
	}
	
	/**
	 * Shows only the matched subsequence's events, joined with the current eventSep and itemSep.
	 */
	@Override
	public String getStrResult(SeqPatInstance result)
	{
		// Return the sub-sequence string of just the elements matching the pattern
		return result.match.toStrEventsOnly(eventSep, itemSep, null, null, null, null, null);
	}
}
