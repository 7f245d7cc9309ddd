package org.ellatec.cluster.tree;

import java.io.IOException;
import java.util.Set;

import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.cmdline.main.SPAMcMiner;
import org.ellatec.seqmine.spam.regex.RegexException;

/**
 * This class decides the new child patterns.
 */
public class ChildPattsDecider {
	private String method;
	private float minSup;
	private int minGap;
	private int maxGap;
	private String regEx;
	private boolean doNormalize;
	private boolean doIFreq;
	
	/**
	 * Mining settings keep Java defaults (0, false, null) until setters fill them.
	 */
	ChildPattsDecider(String m) {
		method = m;
	}
	
	/**
	 * Construct a childPattsDecider
	 * @param m The method used for calculating child patterns
	 * @param minSup A pattern must have this frequency to be considered
	 * @param regEx Only include patterns matching this regular expression
	 * @param doNormalize Normalize occurrence count?
	 */
	ChildPattsDecider(String m, float minSup, int minGap, int maxGap, String regEx, boolean doNormalize, boolean doIFreq) {
		method = m;
		this.minSup = minSup;
		this.minGap = minGap;
		this.maxGap = maxGap;
		this.regEx = regEx;
		this.doNormalize = doNormalize;
		this.doIFreq = doIFreq;
	}
	
	/**
	 * @param x The node to be split
	 * @param numSplits The arity of the tree
	 * @param data The data stored at <code>x</code>
	 * @param patts The frequency patterns discovered at <code>x</code>
	 * @param childData The data corresponding to the new children of <code>x</code>
	 */
	public void decide(TreeNode x, int numSplits, Dataset data, SeqPatResults patts, Dataset[] childData) throws ELLATECException {
		// Only "child data frequency" is accepted; any other method throws.
		if ("child data frequency".equals(method)) {
			childDataFrequency(x, numSplits, data, patts, childData);
		} else {
			throw new ELLATECException("Invalid method for computing new child patts");
		}
		
		
	}
	
	/* Method */
	void childDataFrequency(TreeNode x, int numSplits, Dataset data, SeqPatResults patts, Dataset[] childData) throws ELLATECException {
		// For each child's data, mine frequent patterns. Then record each pattern's count in every
		// sequence of the parent data, not just that child's.
		SPAMcMiner sm = new SPAMcMiner();
		Set<SeqPattern> patterns = null;
		for (int j=0; j<numSplits; j++) {
			// A failed mining run is logged, not rethrown, and that child is then skipped.
			patterns = null;
			try {
				patterns = sm.calcFreqPatterns(childData[j], minSup, minGap, maxGap, regEx, doNormalize, doIFreq);
			} catch (RegexException e) {
				e.printStackTrace();
				Debug.println("WARNING: RegexException during SPM on dataset: "+e.getMessage(), Debug.quietLevel);
			} catch (ELLATECException e) {
				Debug.println("WARNING: Unable to analyze root data ", 1);
				e.printStackTrace();
			} catch (IOException e) {
				Debug.println("WARNING: Unable to analyze root data IOException ", 1);
				e.printStackTrace();
			}
			if (patterns == null) {
				continue;
			}
			for (SeqPattern p : patterns) {
				for (Sequence s : data) {
					int i = p.calcIntraSeqFreq(s);
					try{
						// The key "<sequence name> Frequency" is what DataSplitter.median reads
						// back to route sequences.
						p.getPatternSequence().getMetadata().put(s.getName()+" Frequency", i);
					} catch (ELLATECException e) {
						e.printStackTrace();
						Debug.println("WARNING: Unable to assign metadata to sequence for node "+x.getName()+" ", 1);
					}
				}
				// Set only once, so a pattern keeps the first node that found it, with "0"
				// appended.
				if (p.getPatternSequence().getMetadata().getStr("First Appeared") == null ) {
					p.getPatternSequence().getMetadata().put("First Appeared", x.getName()+"0");
				}
				// Patterns from all children accumulate in the same patts.
				patts.addResult(p);
			}
		}
		
		
	}
	
	public void setMethod(String s) {
		method = s;
	}
	
	public void setMinSup(float f) {
		minSup = f;
	}
	
	public void setMinGap(int minGap) {
		this.minGap = minGap;
	}
	
	public void setMaxGap(int maxGap) {
		this.maxGap = maxGap;
	}
	
	public void setRegEx(String s) {
		regEx = s;
	}
	
	public void setDoNormalize(boolean d) {
		doNormalize = d;
	}
	
	public void setDoIFreq(boolean d) {
		doIFreq = d;
	}
	
	public float getMinSup() {
		return minSup;
	}
	
	public int getMinGap() {
		return minGap;
	}
	
	public int getMaxGap() {
		return maxGap;
	}
	public String getRegEx() {
		return regEx;
	}
	
	public boolean getDoNormalize() {
		return doNormalize;
	}
	
	public boolean getdoIFreq() {
		return doIFreq;
	}
	
}
