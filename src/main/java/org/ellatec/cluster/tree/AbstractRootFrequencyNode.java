/*
 * Root of a frequency tree that stores the initial pattern results and makes itself the root in
 * its own links.
 */
package org.ellatec.cluster.tree;

import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;

abstract class AbstractRootFrequencyNode extends AbstractRootNode implements RootFrequencyNodeInterface {

	/**
	 * Hides AbstractRootNode.numSplits, which takes the branching argument; this field is always
	 * 2.
	 */
	public final int numSplits = 2;
	protected SeqPatResults patts;
	protected SeqPattern pat;

	protected double splitThresh;
	protected AbstractFrequencyNode[] children;
	protected AbstractRootFrequencyNode myRoot;
	protected AbstractFrequencyNode myPred;

	AbstractRootFrequencyNode(int branching, SeqPatResults initial, Dataset d) {
		super(branching, initial, d);
		patts = initial;
		myRoot = this;
		// Only this class's own myPred is null; the inherited myPred still points at this node.
		myPred = null;
	}
}
