package org.ellatec.cluster.tree;

/**
 * Tree node whose accessors return frequency-node types, with threshold computation.
 */
public interface FrequencyNodeInterface extends NodeInterface {

	/**
	 * This method computes thresholds values on the tree.
	 */
    public void computeThreshold();
	@Override
	public AbstractRootFrequencyNode getMyRoot();
	@Override
	public AbstractNode getMyPred();
	@Override
	public AbstractFrequencyNode[] getChildren();
}
