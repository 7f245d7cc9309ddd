/*
 * Root node that records the branching factor, the initial pattern results and the dataset size,
 * with itself as its parent.
 */
package org.ellatec.cluster.tree;

import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;

abstract class AbstractRootNode extends AbstractNode implements RootNodeInterface {

	public final int numSplits;
	protected final int branching;
	protected SeqPatResults patts;
	protected int dataSize;
	
	AbstractRootNode(int n, SeqPatResults p, Dataset d) {
		// A null parent makes AbstractNode treat this node as a root named "0".
		super(null, 0, d);
		numSplits = n;
		branching = n;
		patts = p;
		myPred = this;
		dataSize = d.size();
	}
	
}
