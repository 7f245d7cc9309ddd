package org.ellatec.util.weka;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.javaml.core.DefaultDataset;

import org.ellatec.data.DSPartition;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Builds a Weka Instances table with one numeric attribute per pattern, then the string attributes
 * SeqID and SeqName. SeqPartition follows only when built from a DSPartition, and any extra
 * attributes come last.
 */
public class wekaDSWrapper {
 
	Dataset ds = null;
	DSPartition dsPart = null;
	Attribute idAttr = null;
	Attribute nameAttr = null;
	Attribute partAttr = null;
	List<Attribute> extraAttrs = null;
	HashMap<String,Attribute> patAttrs = null; //maps from pattern unique string to its attribute,
	// and is populated by makePatAttrs()
	HashMap<String,SeqPattern> attrPtrns = null; //maps from attribute string to its
	// corresponding SeqPattern, and is populated by makePatAttrs()

	ArrayList<Attribute> wekaAttrs = null;
	Instances wData = null;
	
	public wekaDSWrapper(Dataset ds) {
		this.ds = ds;
		dsPart = null;
	}

	public wekaDSWrapper(DSPartition dsPart) {
		this.dsPart = dsPart;
		this.ds = dsPart.getFullDataset();
	}
	
	public DSPartition getDSPartition() {
		if (dsPart == null) {
			// A new partition is built on every call when none was given; it is not stored.
			return new DSPartition(ds); 
		}
		return dsPart;
	}

	//calculates a new pattern count feature set using normByLength or not,
	public Instances calcPtrnFeatures(SeqPatResults patterns, boolean normByLength, List<Attribute> emptyAttrs) {
		// Extra attributes are appended after the ID attributes but never set below, so they stay
		// missing in every instance.
		extraAttrs = emptyAttrs;
		if (extraAttrs == null) extraAttrs = new ArrayList<Attribute>();
		
		// Must run before the Instances is created, since it rebuilds wekaAttrs and both lookup
		// maps. Attribute objects from an earlier call no longer resolve.
		makePatAttrs(patterns);

		//now make the assemble the Instances object, and fill in the feature vectors
		wData = new Instances(ds.getName() + "_PatternFeatures", wekaAttrs, ds.size());
		Debug.printPrefix(Debug.quietLevel);
		Debug.print("Calculating pattern-frequency features for each sequence:", Debug.quietLevel);
		Debug.println(Debug.superverboseLevel);
		for (Sequence curSeq : ds) {
			Debug.println("Sequence: " + curSeq.getName(), Debug.superverboseLevel);
			
			Instance curInst = new DenseInstance(wekaAttrs.size());
			//loop through the attributes to fill in the feature set
			for (SeqPattern curPattern : patterns) {
				Debug.println("Pattern: " + curPattern.toString(), Debug.superverboseLevel);
				Attribute curAttr = getAttrFromPtrn(curPattern);
				if (curAttr == null) {
					Debug.print("WARNING:  In SeqToPtrnFeatures was unable to find the Weka attribute for pattern \"" + 
							curPattern.toString()	+ "\" for sequence \"" + curSeq.getName() + "\".", Debug.quietLevel);
					continue;	
				}

				// Raw count of the pattern in this sequence. With normByLength, a count of 3 in a
				// sequence of size 12 becomes 0.25. A size of 0 gives NaN or Infinity because this
				// is double division.
				Double curVal = new Double(curPattern.calcIntraSeqFreq(curSeq)); //gets the count

				//if set to, normalize based on the sequence length
				if (normByLength) curVal = curVal / new Double(curSeq.size());

				curInst.setValue(curAttr, curVal.doubleValue());
			}

			//finally add the ID and Name (and Partition name) values to curInst
			curInst.setValue(idAttr, curSeq.getID().toString());
			curInst.setValue(nameAttr, curSeq.getName());

			//also adds to curInst the class for the seq's partition, if partition isn't null
			if (dsPart != null) {
				String curPartName = dsPart.getSeqPartition(curSeq);
				curInst.setValue(partAttr, curPartName);
			}

			wData.add(curInst);

			Debug.print(".", Debug.quietLevel);
		}
		Debug.println(Debug.quietLevel); //prints a return		

		return wData;
	}

	public Instances getWekaDS() {
		return wData;
	}
	
	//converts the Weka wData from calcPtrnFeatures into a Java-ML dataset
	//missingVal is the double value used for missing values
	public net.sf.javaml.core.Dataset getJMLds(double missingVal) {
		return convertWekaJMLds(wData, missingVal); 
	}
	
	//converts the Weka wData ds from calcPtrnFeatures into Java-ML dataset objects, one for each
	// dataset partition (e.g., class) 
	public static net.sf.javaml.core.Dataset[] getJMLdsParts(Instances wData, Attribute partAttr, double missingVal) {
		if ((wData == null) || (partAttr == null)) {
			return null;
		}
		
		// Partitions are keyed by name in a HashMap, so the returned array order says nothing
		// about which partition each entry is. With no instances, the result is an empty array.
		HashMap<String,DefaultDataset> jmlDSParts = new HashMap<String,DefaultDataset>();
		for (Instance wInst : wData) {
			//get the currently DS partition this instance belongs to
			String curPart = wInst.stringValue(partAttr);
			
			//get the appropriate Java-ML DS...
			DefaultDataset jmlDS = jmlDSParts.get(curPart);
			if (jmlDS == null) {
				jmlDS = new DefaultDataset();
				jmlDSParts.put(curPart, jmlDS);
			}
			
			//and add this new Weka instance to it after converting it
			jmlDS.add(convertWekaJMLinst(wInst, missingVal));
		}
		
		
		//finally return the Java-ML DS collected for each partition
		return jmlDSParts.values().toArray(new DefaultDataset[0]);
	}

	//for now, converts only the numerical attributes
	public static net.sf.javaml.core.Dataset convertWekaJMLds(Instances wDS, double missingVal) {
		DefaultDataset jmlDS = new DefaultDataset();
		for (Instance wInst : wDS) {
			jmlDS.add(convertWekaJMLinst(wInst, missingVal));
		}
		return jmlDS;
	}
	
	//for now, converts only the numerical attributes
	public static net.sf.javaml.core.Instance convertWekaJMLinst(Instance wInst, double missingVal) {
		// Only numeric attributes are copied, so SeqID, SeqName and SeqPartition are dropped; 5
		// patterns plus those string attributes give 5 values. Missing values, such as never-set
		// extra attributes, become missingVal.
		ArrayList<Double> instVals = new ArrayList<Double>();
		for (int curAttInd = 0; curAttInd < wInst.numAttributes(); curAttInd++) {
			Attribute curAtt = wInst.attribute(curAttInd);
			if (curAtt == null) continue; //null attributes are ignored
			if (!curAtt.isNumeric()) continue; //non-numeric attributes are skipped
			if (wInst.isMissing(curAtt)) {
				instVals.add(missingVal); //missing values are replaced by missingVal
			} else {
				double curVal = wInst.value(curAtt);
				instVals.add(curVal);
			}
		}
		
		//now transform these values to a simple double array
		double[] jmlVals = new double[instVals.size()];
		for (int i = 0; i < jmlVals.length; i++) {
			jmlVals[i] = instVals.get(i).doubleValue();
		}
		
		//and generate and return a Java-ML Dense Instance from these feature vals
		net.sf.javaml.core.DenseInstance jmlInst = new net.sf.javaml.core.DenseInstance(jmlVals);
		return jmlInst;
	}
	
	//get methods
	public Dataset getDS() {
		return ds;
	}

	public List<Attribute> getAllAttrs() {
		return wekaAttrs;
	}
	
	public Attribute getSeqNameAttr() {
		return nameAttr;
	}

	public Attribute getSeqIDAttr() {
		return idAttr;
	}

	public Attribute getSeqPartAttr() {
		return partAttr;
	}

	public int getWekaAttrIndex(Attribute attr) {
		// Returns a 1-based index. An attribute not in the list gives indexOf -1 + 1 = 0, the same
		// value as when no attributes exist yet.
		if (wekaAttrs == null) return 0;
		//weka "index" attributes start at 1, so we add one for our 0 based lists
		return wekaAttrs.indexOf(attr) + 1;
	}
	
	public Attribute getAttrFromPtrn(SeqPattern ptrn) {
		if (patAttrs == null) return null;
		return patAttrs.get(ptrn.toUniqueString());
	}
	
	public SeqPattern getPtrnFromAttr(Attribute attr) {
		if (attrPtrns == null) return null;
		return attrPtrns.get(attr.toString());
	}
	

	/**
	 * idAttr's 0-based position equals the number of pattern attributes, which is also the 1-based
	 * index of the last pattern. With 4 patterns this returns 4; with none it returns 0.
	 */
	public int getWekaAttrIndexLastPattern() {
		if ((wekaAttrs == null) || (idAttr == null)) return 0;
		//the ID attribute directly follows the last pattern attribute
		return wekaAttrs.indexOf(idAttr);
	}
	
	protected void putPatAttr(SeqPattern ptrn, Attribute attr) {
		if (patAttrs == null) patAttrs = new HashMap<String,Attribute>();
		if (attrPtrns == null) attrPtrns = new HashMap<String,SeqPattern>();
		patAttrs.put(ptrn.toUniqueString(), attr);
		// Both this put and getPtrnFromAttr key by attr.toString(), so any Attribute with the same
		// string form finds the pattern.
		attrPtrns.put(attr.toString(), ptrn);
	}
	
	protected void makePatAttrs(SeqPatResults patterns) {
		if (extraAttrs == null) extraAttrs = new ArrayList<Attribute>();
		int numIDAttr = 2;
		if (dsPart != null) numIDAttr++;
		patAttrs = new HashMap<String,Attribute>();
		attrPtrns = new HashMap<String,SeqPattern>();
		// Capacity covers the patterns, the extras and 2 or 3 ID attributes.
		wekaAttrs = new ArrayList<Attribute>(patterns.size() + extraAttrs.size() + numIDAttr);
		//first adds the frequency count feature values (each pattern seq freq)
		for (SeqPattern curPattern : patterns) {
			Attribute curAttr = new Attribute(curPattern.toString()); 
			putPatAttr(curPattern, curAttr);
			wekaAttrs.add(curAttr);
		}

		//then makes the string attributes for the sequence ID, Name, and possibly the Partition Name
		idAttr = new Attribute("SeqID", (List<String>)null);
		wekaAttrs.add(idAttr);
		nameAttr = new Attribute("SeqName", (List<String>)null);
		wekaAttrs.add(nameAttr);
		if (dsPart != null) {
			partAttr = new Attribute("SeqPartition", (List<String>)null);
			wekaAttrs.add(partAttr);
		}
		
		//finally adds any extra attributes
		for (Attribute curAttr : extraAttrs) {
			wekaAttrs.add(curAttr);
		}		
	}
}
