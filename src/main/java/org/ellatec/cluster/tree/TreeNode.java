package org.ellatec.cluster.tree;

import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * A single node in a decision tree.
 */
public class TreeNode {

	/** Predecessor of this node */
	protected TreeNode myPred;

	/** Name of this node **/
	protected String name;

	/** Classification (0 or 1) of this node. -1 indicates internal node. */
	protected int classification = -1;

	/**
	 * Children of this node
	 */
	protected TreeNode[] children = new TreeNode[0];

	/** Splitting pattern */
	protected SeqPattern myPatt;

	/** Splitting value for this node) */
	protected double mean = -1;

	/**
	 * Default -1 until set. mean likewise holds the splitting value, as the accessors below show.
	 */
	protected double variance = -1;

	/**
	 * Create empty node
	 * 
	 * @param name
	 *            Node name
	 * @param pred
	 *            Predecessor node
	 */
	TreeNode(String name, TreeNode pred) {
		this.name = name;
		this.myPred = pred;
	}

	// ----------------------------------------------------------------------------
	/**
	 * Recursively classify down tree.
	 * 
	 * @param s
	 *            Specific sequence to classify.
	 * @throws ELLATECException
	 * @return int Class of sequence( 0 or 1)
	 * 
	 */

	public int classify(Sequence s, Classifier c) throws ELLATECException {

		// A leaf must have classification >= 0 and no children. An internal node must have
		// classification < 0 and at least one child. Any other combination throws.
		if (classification >= 0 && getNumSplits() == 0) {
			return classification;
		} else if (classification < 0 && getNumSplits() != 0) {
			try {
				// A ELLATECException from branching or deeper recursion is reported and then
				// propagated to the caller.
				return children[c.decideBranch(this, s)].classify(s, c);
			} catch (ELLATECException e) {

				e.printStackTrace();
				throw e;
			}
		} else
			throw new ELLATECException(
					"Either classification = -1, or else numSplits != 0");
	}

	public double getSplittingValue() {
		return mean;
	}

	public void setSplittingValue(double value) {
		mean = value;
	}

	public double getVariance() {
		return variance;
	}

	public void setVariance(double var) {
		variance = var;
	}
	
	public SeqPattern getMyPatt() {
		return myPatt;
	}

	public void setMyPatt(SeqPattern p) {
		myPatt = p;
	}

	public TreeNode getMyPred() {
		return myPred;
	}

	public String getName() {
		return name;
	}

	public boolean isLeaf() {
		if (children.length == 0) {
			return true;
		} else
			return false;
	}

	public void makeLeaf() {
		// Children are dropped but classification is left unchanged. classify needs it set to a
		// value >= 0 for this node.
		this.children = new TreeNode[0];
	}

	public boolean hasPred() {
		if (myPred == null) {
			return false;
		} else
			return true;
	}

	// ----------------------------------------------------------------------------
	/**
	 * Find number of branches at this node.
	 * 
	 * @return number of children at node
	 */
	public int getNumSplits() {
		// setChildren accepts null, which this method counts as zero children.
		if (children != null) {
			return children.length;
		} else
			return 0;
	}

	public TreeNode[] getChildren() {
		return children;
	}

	// ----------------------------------------------------------------------------
	/**
	 * Get index of this child, as child of it's parent, taken from the last
	 * character of the node name.
	 * 
	 * @return index of myself in my predecessor's array of children.
	 * @throws ELLATECException
	 * 
	 */
	public int getMyIndex() throws ELLATECException {
		if (myPred != null) {
			char c = name.toCharArray()[name.length() - 1];
			return c - '0';
		} else {
			throw new ELLATECException("Root node has no index.");
		}
	}

	public void setChildren(TreeNode[] children) {
		this.children = children;
	}

	public TreeNode getMyChild(int index) throws ELLATECException {
		// Bounds are checked against the existing array. These accessors never grow it.
		if (index < 0 || index >= children.length) {
			throw new ELLATECException("Invalid child index.");
		} else
			return children[index];
	}

	public void setMyChild(int index, TreeNode x) throws ELLATECException {
		if (index < 0 || index >= children.length) {
			throw new ELLATECException("Invalid child index.");
		} else
			children[index] = x;
	}

	public void setClassification(int a) {
		classification = a;
	}

	public int getClassification() {
		return classification;
	}

}
