/*
 * Base for non-root frequency-tree nodes; its constructor only hands off to AbstractNode.
 */
package org.ellatec.cluster.tree;

import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPattern;

abstract class AbstractFrequencyNode extends AbstractNode implements FrequencyNodeInterface {

	protected SeqPattern pat;

	protected double splitThresh;
	protected AbstractFrequencyNode[] children;
	protected int numSplits;
	/**
	 * Hides AbstractNode.myRoot; the superclass constructor sets only that inherited field, so
	 * this one starts null.
	 */
	protected AbstractRootFrequencyNode myRoot;
	protected AbstractNode myPred;

	AbstractFrequencyNode(AbstractNode pred, int index, Dataset d) {
		super(pred,index,d);
		
	}
	
}
