package org.ellatec.cluster.tree;

import java.util.Arrays;

import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * The class which produces the classification at each node.
 */
public class Classifier {
	private String classificationMethod;
	private String branchingMethod;
	
	
	Classifier(String classificationMethod, String branchingMethod) {
		this.classificationMethod = classificationMethod;
		this.branchingMethod = branchingMethod;
	}


	
	/**
	 * Classification of a node using the configured classification method.
	 * @param x The node to process
	 */
	public int classify(TreeNode x, Dataset data, DecTree tree) throws ELLATECException {
		// Only "mapscore median Hi/Lo" is accepted; anything else throws.
		if ("mapscore median Hi/Lo".equals(classificationMethod)) {
			return medianHiLoClassify(x, data,tree);
		}
		else {
			throw new ELLATECException("Invalid Classification Method.");
		}
	}
	
	/* Classification Methods */
	
	/**
	 * Given x if its median mapscore > root, return 1, if < return 0, else return 2.
	 * @param x The node to be classified.
	 * @return The classification of <code>x</code>.
	 */
	private int medianHiLoClassify(TreeNode x, Dataset data, DecTree tree) throws ELLATECException {
		// Median of the "bbmap_score" values. Even count {3,5,8,10} gives .5*(5+8)=6.5; odd
		// {3,5,8} gives 5.
		int[] scores = new int[data.size()];
		int i =0;
		for (Sequence s : data) {
			scores[i] = s.getMetadata().getValInt("bbmap_score");
			i++;
		}
		Arrays.sort(scores);
		double xMedianMapscore = -1;
		int length = scores.length;
		if (length == 0) throw new ELLATECException("No sequences to classify.");
		if (length % 2 == 0){
		    xMedianMapscore = .5 * (scores[(length-1)/2] + scores[length/2]); }
		else
		    xMedianMapscore = scores[length/2];
		
		double rootMedianMapscore = tree.getMedianScore();
		// A negative median counts as unset, and both medians must be non-negative.
		if (!(xMedianMapscore >= 0 && rootMedianMapscore >= 0)) throw new ELLATECException("Mapscores not properly set.");
		
		// Result is 1 above the root median, 0 below it, 2 when equal.
		if (xMedianMapscore > rootMedianMapscore) return 1;
		if (xMedianMapscore < rootMedianMapscore) return 0;
		return 2;
	}
	
	/**
	 * Decide which Branch to put this in. Return 0 to 1 based on which child this belongs to.
	 * @param x The node currently being considered
	 * @return the index of the child upon which <code>s</code> lies
	 */
	public int decideBranch(TreeNode x, Sequence s) throws ELLATECException {
		// This string must match DataSplitter's method so classification routes like the split.
		if ("pattern frequency median Hi/Lo".equals(branchingMethod)) {
			return mapscoreHiLoBranch(x, s);
		}
		else {
			throw new ELLATECException("Invalid Branching Method.");
		}
	}
	
	int mapscoreHiLoBranch(TreeNode x, Sequence s) throws ELLATECException {
	    double xFreq = x.getSplittingValue();
	    if (!(xFreq >= 0)) throw new ELLATECException("Median Frequency does not exist.");
	    SeqPattern pat = x.getMyPatt();
	    // Counts the pattern directly, where DataSplitter reads the count stored in metadata.
	    int i = pat.calcIntraSeqFreq(s);
	    // Ties go to child 0, as in DataSplitter.median.
	    if (i <= xFreq) return 0;
	    return 1;
	}
	
	public void setClassificationMethod(String s) {
		classificationMethod = s;
	}
	
	public void setBranchingMethod(String s) {
		branchingMethod = s;
	}
}
