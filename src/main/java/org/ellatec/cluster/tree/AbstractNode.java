/*
 * Base tree node that holds links to its parent and the root, its dataset and size, and a name
 * built from its parent's name.
 */
package org.ellatec.cluster.tree;

import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;

abstract class AbstractNode implements NodeInterface {

	protected AbstractNode myRoot;
	protected AbstractNode myPred;

	protected String name;
	protected Dataset data;
	protected int size;
	protected boolean leaf;
	protected int classification;

	protected AbstractNode[] children;

	protected SeqPatResults newPatts;
	
	AbstractNode(AbstractNode pred, int index, Dataset d) {
		classification = -1;
		if (pred == null) { // Root Node
			myPred = this;
			myRoot = this;
			name = "";
		} else { // Another node on the tree
			myPred = pred;
			myRoot = pred.myRoot;
		}
		// For a root, myPred is the node itself and its name is "", so index 0 gives "0" and that
		// root's child at index 1 is "01".
		name = myPred.name + index;
		data = d;
		size = d.size();
	}
	
}
