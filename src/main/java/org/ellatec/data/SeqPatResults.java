package org.ellatec.data;

import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.ellatec.datatools.models.AbstractResults;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.models.Results;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.datatools.utils.StringHelper;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EmptyConstraint;

/**
 * Results object for a set (ResultsSet) of sequential patterns.
 */
public class SeqPatResults 
extends AbstractResults<SeqPattern> {
	
	
	//---------------
	// ATTRIBUTES
	//---------------
	
	
	// Default keys for internal frequency related stats features.
	public static String DEFISupKey   = "ISupport";        // Support (or mean of inner s-seq. frequency)
	public static String DEFIFreqSDKey = "IFrequencyStdDev"; // Std deviation of s-sequence support
	public static String DEFIFreqKey   = "IFrequency";     // Internal frequency
	public static String DEFSFreqKey  = "SFrequency";      // Sequential frequency
	public static String DEFSSupKey   = "SSupport";        // Sequential support
		
	
	// Default headers for internal frequency related stats features. These
	// are used to display the values in the text file output.
	public static String DEFISupHdr   = "I-Support (I-Frequency Mean)";        // Support (or mean of inner s-seq. frequency)
	public static String DEFIFreqSDHdr = "I-Frequency Std Dev"; // Std deviation of s-sequence support
	public static String DEFIFreqHdr   = "I-Frequency Total";     // Internal frequency
	public static String DEFSFreqHdr  = "S-Frequency Total";      // Sequential frequency
	public static String DEFSSupHdr   = "S-Support (S-Frequency %)";        // Sequential support
		
	
	// Event, item, and item dimension separation and grouping markers 
	// used for the text output. toStr() and toFile() can accept user 
	// values as well as defaults.
	protected String eventSep = Dataset.DEFStrEventSep;
	protected String itemSep = Dataset.DEFStrItemSep;
	protected String itemDimSep = Dataset.DEFStrItemDimSep;
	protected String itemsGrpLeft = "";
	protected String itemsGrpRight = "";
	
	// Provides access to the s-patterns via an equivalent string 
	// (the results of their toUniqueString() method).
	protected HashMap<String, SeqPattern> strToPtrnMap = 
			new HashMap<String, SeqPattern>();
	
	
	//---------------
	// CONSTRUCTORS
	//---------------
	
	
	/**
	 * Create a new, empty s-sequence pattern results set.
	 * 
	 * @param shortName
	 * @param genDescription
	 * @param dataDescription
	 */
	public SeqPatResults(String shortName, String genDescription, 
						  String dataDescription) {
		
		super();
		
		this.shortName       = shortName;
		this.genDescription  = genDescription;
		this.dataDescription = dataDescription;
		
		// resultName becomes the first column header in the text output.
		resultName = "Pattern";
		
		// The header map is cleared and refilled in a fixed order. That order becomes the leading
		// column order in getAllFeatureMetaKeys().
		initFeatureNameMap();
		initStrSep();
	}
	
	
	/**
	 * Copy constructor.
	 * 
	 * Strings and immutable objects are not duplicated, but simply 
	 * passed to the new object.  The patterns and their metadata 
	 * are copied.
	 * 
	 * @param other
	 */
	public SeqPatResults(SeqPatResults other) {
		
		super();
		
		shortName       = other.shortName;
		genDescription  = other.genDescription;
		dataDescription = other.dataDescription;		
		
		resultName = other.resultName;
		
		metadata = other.metadata.clone();
		
		colSep = other.colSep;
		eventSep = other.eventSep;
		itemDimSep = other.itemDimSep;
		itemSep = other.itemSep;
		
		itemsGrpLeft = other.itemsGrpLeft;
		itemsGrpRight = other.itemsGrpRight;
		
		// The copy starts empty, so only patterns from other are present. Each one is a new
		// SeqPattern paired with a clone of its feature metadata.
		clear();
		for (SeqPattern curPat : other.results.values()) {
			
			SeqPattern newPat = new SeqPattern(curPat);
			
			MetaData newMD = null;
			try {
				// If the lookup fails, the pattern is still added, but with null metadata.
				newMD = other.featureMap.get(other.getResultKey(curPat));
				if(newMD!=null)
					newMD=newMD.clone();				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ELLATECException e) {
				e.printStackTrace();
			}
			
			addResult(newPat, newMD);
		}
		
		// The cloned header map replaces the defaults that this constructor would otherwise leave
		// unset.
		featureNameMap = 
			(LinkedHashMap<String, String>)other.featureNameMap.clone();
	}
	
	
	
	
	
	//---------------
	// METHODS
	//---------------
	
	
	/**
	 * Set the default string formatting parameters.
	 */
	protected void initStrSep() {
		colSep = Dataset.DEFStrColSep;
		eventSep = Dataset.DEFStrEventSep;
		itemSep  = Dataset.DEFStrItemSep;
		itemDimSep = Dataset.DEFStrItemDimSep;
		itemsGrpLeft  = "";
		itemsGrpRight = "";
	}
	
	
	/**
	 * Initialize the feature (metadata) name map of this results object.
	 */
	protected void initFeatureNameMap() {
		featureNameMap.clear();
		featureNameMap.put(DEFISupKey, DEFISupHdr);
		featureNameMap.put(DEFIFreqSDKey, DEFIFreqSDHdr);
		featureNameMap.put(DEFIFreqKey, DEFIFreqHdr);
		featureNameMap.put(DEFSFreqKey, DEFSFreqHdr);
		featureNameMap.put(DEFSSupKey, DEFSSupHdr);
	}
	
	
	/**
	 * Recalculate all the features (statistics, etc) associated with this results object.
	 * 
	 * @param ds
	 */
	public void recalcAllFeatures(Dataset ds) {
		// The values are copied before clear() empties the results. A LinkedHashSet keeps their
		// order, and re-adding rebuilds each feature set from the recalculated statistics.
		LinkedHashSet<SeqPattern> tempResults = new LinkedHashSet<SeqPattern>(results.values());
		clear();
		for (SeqPattern curPat : tempResults) {
			curPat.calcAllStats(ds);
			addResult(curPat);
		}
	}
	
	/**
	 * Clear all internal data structures of this object.
	 */
	@Override
	public void clear() {	
		// strToPtrnMap must be cleared together with the results. Otherwise addResult() would
		// treat cleared patterns as duplicates and refuse to add them again.
		strToPtrnMap.clear();
		super.clear();
	}
	
	
	/**
	 * Create and return an object equivalent to this one.
	 */
	@Override
	public SeqPatResults deepCopy() {
		return new SeqPatResults(this);
	}
	
	@Override
	public SeqPatResults emptyCopy() {
		// Because of the deep copy, names, metadata, separators and feature headers are kept, and
		// only the patterns are removed.
		SeqPatResults copy = deepCopy();
		copy.clear();
		return copy;
	}
	
	
	
	/**
	 * Load s-sequential patterns from a file with a sequence column, 
	 * an optional ID column and optional metadata columns.
	 * 
	 * The caller can supply constraints to use to skip lines in the 
	 * input file.
	 * 
	 * In this context, a pattern id should be unique(not checked).
	 * 
	 * @param inFileStr
	 * @param headRows
	 * @param keyRowNum - may be null
	 * @param colSepRX
	 * @param evSepRX
	 * @param itemSepRX
	 * @param idCol - may be null, uses s-sequence as ID if that is case.
	 * @param seqCol
	 * @param lineConstraint - may be null
	 * @param minGapSize - may be null
	 * @param maxGapSize - may be null
	 * @return
	 * @throws ELLATECException 
	 * @throws IOException 
	 */
	public static SeqPatResults loadPatterns(String inFileStr, 
											  Integer headRows, 
											  Integer keyRowNum, 
											  String colSepRX, 
											  String evSepRX, 
											  String itemSepRX, 
											  Integer idCol, 
											  Integer seqCol, 
											  Constraint<String[]> lineConstraint,
											  Integer minGapSize, Integer maxGapSize) 
											  throws ELLATECException, IOException {
		
		SeqPatResults patterns = 
			new SeqPatResults(inFileStr, "Loaded from file: " + inFileStr, "");
		
		Preconditions.checkNotNull(inFileStr, "SeqPatResults.loadPatterns - required parameter (%s) is null.", "inFileStr");
		Preconditions.checkArgument( (!inFileStr.isEmpty()), "SeqPatResults.loadPatterns - required parameter (%s) is empty.", "inFileStr");
		
		Preconditions.checkNotNull(colSepRX, "SeqPatResults.loadPatterns - required parameter (%s) is null.", "colSepRX");
		Preconditions.checkNotNull(evSepRX, "SeqPatResults.loadPatterns - required parameter (%s) is null.", "evSepRX");
		Preconditions.checkNotNull(itemSepRX, "SeqPatResults.loadPatterns - required parameter (%s) is null.", "itemSepRX");
		Preconditions.checkNotNull(seqCol, "SeqPatResults.loadPatterns - required parameter (%s) is null.", "seqCol");
		
		if(headRows==null) headRows=0;
		if(lineConstraint==null) lineConstraint = new EmptyConstraint<String[]>();
		// null ID is OK
		if(minGapSize==null) minGapSize=0;
		if(maxGapSize==null) maxGapSize=0;
		
		boolean getMD = true;
		// Metadata headers can only come from a row among the header rows. A key row index of
		// headRows or more, for example 2 when headRows is 2, disables metadata columns entirely.
		if(keyRowNum==null || (keyRowNum>=headRows)) getMD = false;

		// The sequence column and ID column are kept out of each pattern's metadata.
		HashSet<Integer> ignoreMDCols = new HashSet<Integer>();
		ignoreMDCols.add(seqCol);
		if(idCol!=null) ignoreMDCols.add(idCol);
		

		try (BufferedReader reader = new BufferedReader(new FileReader(inFileStr))) {
			
			int lineNum = 0;
			List<String> hdrs = new ArrayList<String>();
			for(int r=0; r<headRows; r++) {
				
				String curLine = reader.readLine();
				if( getMD && (r == keyRowNum) ) {
					hdrs = Arrays.asList(curLine.split(colSepRX));
				}
				
				lineNum++;
			}
			
			
			// lineNum counts lines read so far, so it is the 1-based line number of aLine. With
			// headRows 2, the first data line is reported as line 3.
			String aLine = reader.readLine();
			lineNum++;
			while(aLine != null) {
				
				// String.split() drops trailing empty columns, so a short line can still pass if
				// the sequence column is present.
				String[] columns = aLine.split(colSepRX);
				
				// A line that has too few columns to hold the sequence aborts the whole load, even
				// if the constraint would have skipped it.
				if(columns.length<=seqCol)
					throw new ELLATECException("Invalid input file: Not enough columns in line " + lineNum);
				
				if( lineConstraint.check(columns) ) {
					String seqStr = columns[seqCol];
					String patID = seqStr;
					// If the ID column is beyond the end of this line, the sequence string is used
					// as the ID.
					if(idCol!=null  &&  columns.length>idCol) patID = columns[idCol];
					
					Debug.println("Line " + lineNum + " (ID: " + patID + ") meets constraint.", Debug.verboseLevel);
					
					Sequence seq = null;
					seq = new Sequence(patID, seqStr, evSepRX, itemSepRX, null, null);
					
					SeqPattern seqPtrn = 
						new SeqPattern(seq, minGapSize, maxGapSize);
					
					MetaData md = null;
					if(getMD) {
						md = new MetaData(hdrs, columns, ignoreMDCols);
					}

					if(md==null) {
						patterns.addResult(seqPtrn);
					} else {
						patterns.addResult(seqPtrn, md);
					}
				}
				
				aLine = reader.readLine();
				lineNum++;
			}

		} catch (IOException e) {
			throw e;
		}
		
		return patterns;
	}
	
	
	/**
	 * Merge the other results set with this one.
	 * 
	 * Patterns not yet present are added with their features; for 
	 * patterns already present the features are merged.
	 * 
	 * Through the use of the Pattern methods in the class (i.e. - contains(), add(), 
	 * etc) we handle pattern comparison in a way that ignores ID numbers.  This 
	 * is because we keep a lookup map of patterns (strToPtrnMap) that is used in 
	 * these methods.  That map is in terms of the patterns toUniqueString() method.
	 * 
	 * @param addResults
	 */
	@Override
	public void merge(Results<SeqPattern> addResults) {
		
		setShortName( getShortName() + "_" + addResults.getShortName() );
		setDataDescription( getDataDescription() + "_RS_MERGED_" 
				+ addResults.getDataDescription() );
		setGenDescription( getGenDescription() + "_RS_MERGED_" 
				+ addResults.getGenDescription() );
		
		try {
			metadata.merge(addResults.getMetadata(), false);
		} catch (ELLATECException e) {
			Debug.println("WARNING in "
					+"AbstractResults.merge(): "
					+"Unable to merge metadata for result sets \""
					+getShortName()+"\" and \""+addResults.getShortName()+"\".", Debug.quietLevel);
			e.printStackTrace();
		}
		
		HashSet<String> patStrs = new HashSet<String>();
		for (SeqPattern curResult : addResults) {
			// Matching uses toUniqueString(), so a pattern with a different ID but the same
			// content has its features merged instead of being added twice.
			String curPatStr = curResult.toUniqueString();
			if(patStrs.contains(curPatStr)	||	contains(curResult)) {
				
				MetaData curMD   = getResultFeatures(curResult);
				MetaData otherMD = addResults.getResultFeatures(curResult);
				try {
					curMD.merge(otherMD, false);
					setResultFeatures(curResult, curMD);
				} catch (ELLATECException e) {
					Debug.println("WARNING in "
							+"AbstractResults.merge(): "
							+"Unable to merge some result metadata for result sets \""
							+getShortName()+"\" and \""+addResults.getShortName()+"\".", Debug.normalLevel);
					e.printStackTrace();
				}
				
			} else {
				addResult(curResult, addResults.getResultFeatures(curResult));
			}
		}
	}
	
	
	/**
	 * Add a new result.
	 * 
	 * Supports/frequencies in percent (float) and absolute (int) are added to 
	 * the metadata with the keys DEFSSupKey and DEFSFreqKey, respectively, IF 
	 * they are not null.  This is true for internal frequency related stats 
	 * as well, with keys DEFIFreqKey, DEFIFreqSDKey, and DEFISupKey.
	 * 
	 * Duplicate result patterns (ignoring the pattern ID) are not added.
	 *  
	 */
	@Override
	public void addResult(SeqPattern result) {
		
		// Patterns are identified by toUniqueString(), which ignores the pattern ID. A pattern
		// whose string is already stored is dropped here, so its features are never recomputed or
		// overwritten.
		if(result!=null && !strToPtrnMap.containsKey(result.toUniqueString())) {
			
			MetaData md = new MetaData();
			try {
				
				// The statistics are mapped to keys as follows: mean to ISupport, standard
				// deviation to IFrequencyStdDev, and sum to IFrequency. For example, inner
				// frequencies 2, 4 and 6 give 4, 2 and 12.
				DescriptiveStatistics intraStats = result.getIntraStats();
				if(intraStats!=null) {
					md.put(DEFISupKey, intraStats.getMean());
					md.put(DEFIFreqSDKey, intraStats.getStandardDeviation());
					md.put(DEFIFreqKey, intraStats.getSum());
				}
				
				Integer supAbs = result.getSupportAbs();
				Double supRel = null;
				Float supRelFlt = result.getSupportRel();
				// A NaN relative support is left out, so DEFSSupKey is absent rather than NaN. The
				// float is widened to double before storing.
				if(supRelFlt != null  &&  !supRelFlt.isNaN())
					supRel = (double)supRelFlt;
				
				if(supAbs!=null)		md.put(SeqPatResults.DEFSFreqKey, supAbs);				
				if(supRel!=null)		md.put(SeqPatResults.DEFSSupKey, supRel);
				
			} catch (ELLATECException e) {
				Debug.println("WARNING unable to add some features of result pattern ("
						+result.toString()+") in result set.", Debug.quietLevel);
				e.printStackTrace();
			}
	     	// The pattern must be stored (and entered in strToPtrnMap) before its features are
	     	// set. setResultFeatures() resolves its argument through getEquivPattern(), which only
	     	// finds stored patterns.
	     	addResultNoMD(result);
	     	setResultFeatures(result, md);
		}
	}
	
	
	/**
	 * Add a new result but without any metadata.
	 * 
	 * Use this method with care, preferably only when loading from a file 
	 * and associating features with results after the fact.
	 * 
	 * Duplicate result patterns (ignoring the pattern ID) are not added.
	 * 
	 * @param result
	 */
	public void addResultNoMD(SeqPattern result) {
		
		// The duplicate check is repeated here because this method is public and can be called
		// directly.
		if(result!=null && !strToPtrnMap.containsKey(result.toUniqueString())) {
			super.addResult(result);
			strToPtrnMap.put(result.toUniqueString(), result);
		}
	}
	
	
	
	
	
	
	
	
	
	//--------------------------------------------------------
	// UTILITY METHODS - for directly accessing s-patterns by
	// using their toUniqueString() return value in a map
	//--------------------------------------------------------
	
	
	
	/**
	 * Return the matching metadata, given a result.
	 * 
	 * The s-pattern object passed in may not be the same reference 
	 * as the object that is in the results set map.  For the result 
	 * set to know that this is the result, we use the String map to 
	 * get the reference to that s-pattern object.
	 * 
	 */
	@Override
	public MetaData getResultFeatures(SeqPattern result) {
		return super.getResultFeatures(getEquivPattern(result));
	}
	
	
	/**
	 * Store the supplied metadata for the given result.
	 * 
	 * The s-pattern object passed in may not be the same reference 
	 * as the object that is in the results set map.  For the result 
	 * set to know that this is the result, we use the String map to 
	 * get the reference to that s-pattern object.
	 */
	@Override
	public void setResultFeatures(SeqPattern result, MetaData features) {
		super.setResultFeatures(getEquivPattern(result), features);
	}
	
	/**
	 * Add a result with the supplied metadata.
	 * 
	 * The s-pattern object passed in may not be the same reference 
	 * as the object that is in the results set map.  For the result 
	 * set to know that this is the result, we use the String map to 
	 * get the reference to that s-pattern object.
	 */
	@Override
	public void addResult(SeqPattern result, MetaData features) {
		// The pattern is resolved to the stored instance with the same unique string, so the
		// features attach to that instance rather than to an equal copy.
		super.addResult(getEquivPattern(result), features);
	}

	
	/**
	 * Remove the given pattern from the results set.
	 * 
	 * The s-pattern object passed in may not be the same reference 
	 * as the object that is in the results set map.  For the result 
	 * set to know that this is the result, we use the String map to 
	 * get the reference to that s-pattern object.
	 */
	@Override
	public void removeResult(SeqPattern result) {
		super.removeResult(getEquivPattern(result));
	}
	
	/**
	 * Is this object equivalent to an object in the results collection?  
	 * 
	 * The s-pattern object passed in may not be the same reference 
	 * as the object that is in the results set map.  For the result 
	 * set to know that this is the result, we use the String map to 
	 * get the reference to that s-pattern object.
	 * 
	 * @return - true if contained
	 */
	@Override
	public boolean contains(SeqPattern result) {
		return super.contains(getEquivPattern(result));
	}
	
	
	/**
	 * Return the stored pattern equivalent to the supplied s-sequence 
	 * pattern object, or the supplied object itself if none is stored.
	 * 
	 * In this context, one pattern is equivalent to another if and only if 
	 * the result of their toUniqueString() methods are the same.
	 * 
	 * @param pat
	 * @return
	 */
	protected SeqPattern getEquivPattern(SeqPattern pat) {
		// A null pattern gives null. A pattern with no stored equivalent is returned unchanged, so
		// callers then act on the object they passed in.
		SeqPattern equivPat = null;
		if(pat!=null) {
			equivPat = strToPtrnMap.get(pat.toUniqueString());
		}
		if(equivPat==null) equivPat = pat;
		return equivPat;
	}
	
	
	/**
	 * Are the patterns of this results set and the other the same.
	 * 
	 * In this context, one pattern is equivalent to another if and only if 
	 * the result of their toUniqueString() methods are the same.
	 * 
	 * @param other
	 * @return
	 */
	public boolean equivPatterns(SeqPatResults other) {
		boolean equiv = true;
		
		// Patterns are unique by string within each set, so equal sizes plus containment in one
		// direction means both sets hold the same patterns.
		if(this.size()!=other.size())
			return false;
		
		for (SeqPattern curPtrn : other) {
			if(contains(curPtrn)==false) {
				equiv=false;
				break;
			}
		}
		
		return equiv;
	}

	
	
	
	
	
	
	//---------------
	// ACCESSORS
	//---------------
	
	
	// accessing metadata
	
	@Override
	public List<String> getAllFeatureMetaKeys() {
		
		// keep the default keys first, in order, without duplicates
		LinkedHashSet<String> keys = new LinkedHashSet<String>();
		keys.addAll(featureNameMap.keySet());
		keys.addAll(super.getAllFeatureMetaKeys());
		
		return new ArrayList<String>(keys);
	}
	
	
	
	
	// string representation of the object
	
	@Override
	public String toString() {
		
		return toStr(true, Dataset.DEFStrColSep, Dataset.DEFStrEventSep, Dataset.DEFStrItemSep, 
				     Dataset.DEFStrItemDimSep, "", "", null);
	}
	
	
	/**
	 * Return a string representation of the s-patterns: if verbose, the 
	 * name and descriptions, followed by a table of pattern and feature values.
	 * 
	 * @param verbose - include name and descriptions
	 * @param colSep
	 * @param eventSep
	 * @param itemSep
	 * @param itemDimSep
	 * @param itemsGrpLeft
	 * @param itemsGrpRight
	 * @param mdKeys - may be null
	 * @return
	 */
	public String toStr(boolean verbose, 
						 String colSep, String eventSep, String itemSep, String itemDimSep, 
			             String itemsGrpLeft, String itemsGrpRight, List<String> mdKeys) {
		
		// The separators are stored on the object because getStrResult() reads them from fields.
		// They are reset to the defaults at the end.
		this.colSep   = colSep;
		this.eventSep = eventSep;
		this.itemSep  = itemSep;
		this.itemDimSep  = itemDimSep;
		this.itemsGrpLeft  = itemsGrpLeft;
		this.itemsGrpRight = itemsGrpRight;
		
		if(mdKeys==null)
			mdKeys = getAllFeatureMetaKeys();
		
		
		StringBuffer sb = new StringBuffer();
		
		if(verbose) {
			sb.append(shortName);
			sb.append( System.getProperty("line.separator") );
			sb.append("Results Generation: " + genDescription);
			sb.append( System.getProperty("line.separator") );
			sb.append("Data: " + dataDescription);
			sb.append( System.getProperty("line.separator") );
		}
		
		// The header row is written only before the first pattern, so an empty result set produces
		// no header row.
		boolean first = true;
		for (SeqPattern curResult : results.values()) {
				
			if(first) {
				first=false;
				sb.append(resultName);
					
				for (String curKey : mdKeys) {
					sb.append(colSep + getFeatureName(curKey));
				}
				
				sb.append( System.getProperty("line.separator") );
			}
			
			sb.append( getStrResult(curResult) );
			
			MetaData curMD = null;
			try {
				curMD = featureMap.get( getResultKey(curResult) );
			} catch (IOException e) {
				Debug.println("WARNING:  Could not get metadata due to I/O error when getting text representation of a sequential pattern result.", Debug.quietLevel);
				e.printStackTrace();
			} catch (ELLATECException e) {
				Debug.println("WARNING:  Could not get metadata due to error when getting text representation of a sequential pattern result.", Debug.quietLevel);
				e.printStackTrace();
			}
			
			// A pattern with no metadata gets no feature columns at all. A missing value for a
			// single key still gets its separator, which keeps the columns aligned.
			if(curMD != null) {			
				for (String curKey : mdKeys) {
					sb.append( colSep );
					String curVal = curMD.getValStr(curKey);
					if(curVal!=null) {
						// Column separators and line breaks inside values are replaced so that
						// each value stays in one cell and each pattern stays on one line.
						curVal = StringHelper.replaceDisallowed(curVal, colSep, "_");
						curVal = StringHelper.replaceDisallowed(curVal, "\n", "__");
						curVal = StringHelper.replaceDisallowed(curVal, "\r", "__");
						sb.append( curVal );
					}
				}
			}
			
			sb.append( System.getProperty("line.separator") );
		}
		
		// Resetting the separators means custom separators last only for this call.
		initStrSep();
		return sb.toString();
	}
	
	
	/**
	 * Write the results as a spreadsheet using the given separators, then 
	 * restore the default separators.
	 */
	public void toFile(String outFileStr, 
						String colSep, String eventSep, String itemSep, String itemDimSep, 
			   			String itemsGrpLeft, String itemsGrpRight, List<String> mdKeys, boolean includeDescriptions) 
	throws IOException {

		// These are set on the object so that getStrResult() uses them while the file is written.
		this.colSep   = colSep;
		this.eventSep = eventSep;
		this.itemSep  = itemSep;
		this.itemDimSep  = itemDimSep;
		this.itemsGrpLeft  = itemsGrpLeft;
		this.itemsGrpRight = itemsGrpRight;


		try {
			toSpreadsheet(outFileStr, this.colSep, mdKeys, includeDescriptions);
		} finally {
			// The default separators are restored after writing.
			initStrSep();
		}
	}
	
	
	/**
	 * Overrides method in AbstractResults to use this object's symbol string for the result  
	 * translation process instead of the Dataset defaults.
	 */
	@Override
	public String getStrResult(SeqPattern result) {
		// itemDimSep is not passed to the pattern here.
		return result.toStr(itemsGrpLeft, itemsGrpRight, itemSep, eventSep);
	}	
	
}// end of class
