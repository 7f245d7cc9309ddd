package org.ellatec.cluster.tree;

import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * The class which determines the child data for new nodes.
 */
public class DataSplitter {
	private String method;
	
	DataSplitter (String s) {
		method = s;
	}
	
	/**
	 * This figures out how to split the data at a given node, specifically <code>x</code>. 
	 * This method partitions the sequences of <code>x</code> into the datasets <code>childData</code>. 
	 * @param x The node to split data on
	 * @param data The dataset belonging to <code>x</code>
	 * @param childData The new datasets for the children of <code>x</code>
	 */
	void splitMyData(TreeNode x, Dataset data, Dataset[] childData) throws ELLATECException {
		// Only "pattern frequency median Hi/Lo" is accepted; anything else throws.
		if ("pattern frequency median Hi/Lo".equals(method)) {
			median(x, data, childData);
		} else {
			throw new ELLATECException("Invalid method for splitting dataset among children.");
		}
	}
	
	/* Methods */
	
	void median(TreeNode x, Dataset data, Dataset[] childData) throws ELLATECException {
		// A negative splitting value means it was never set.
		if (x.getSplittingValue() < 0) {
			throw new ELLATECException("Median not properly set.");
		}
		SeqPattern pat = x.getMyPatt();
		double splittingValue = x.getSplittingValue();
		for (Sequence s : data) {
			// Reads the count ChildPattsDecider stored under "<name> Frequency", so every sequence
			// in data needs one.
			int i = pat.getPatternSequence().getMetadata().getInt(s.getName()+" Frequency");
			// Counts at or below the splitting value go to child 0, the rest to child 1. With
			// value 2, counts 0–2 go low and 3 or more go high.
			if (i <= splittingValue) {
				// A failed add only logs a warning, and the sequence ends up in neither child.
				try {
					childData[0].addSequence(s);
				} catch (ELLATECException e) {
					Debug.println("WARNING: Unable to partition data 0 for node "+x.getName()+" ", 1);
					e.printStackTrace();
				}
			} else {
				try {
					childData[1].addSequence(s);
				} catch (ELLATECException e) {
					Debug.println("WARNING: Unable to partition data 1 for node "+x.getName()+" ", 1);
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setMethod(String s) {
		method = s;
	}
	
	
	
}
