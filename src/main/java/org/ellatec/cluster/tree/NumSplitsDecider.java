package org.ellatec.cluster.tree;

import org.ellatec.data.Dataset;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Creates stopping condition for {@link DecTree}. Only the "relative size"
 * condition is supported.
 */
public class NumSplitsDecider {
	/**
	 * Method to use for deciding on leaf
	 */
	private String condition;

	/**
	 * Proportion of total training data which must be in node in order to be
	 * split
	 */
	private Double cutoff;

	// ----------------------------------------------------------------------------
	/**
	 * Set cutoff leaf method
	 * 
	 * @param cutoffR
	 *            Number to specify the proportion of the training data needed
	 *            in a node in order for it to be leaf splittable
	 */
	NumSplitsDecider(String condition, double cutoffR) {
		// cutoff is a fraction of the root dataset size, not a count.
		this.condition = condition;
		this.cutoff = cutoffR;
	}

	/**
	 * Leaves cutoff null, so relativeSize throws until setCutoff is called.
	 */
	NumSplitsDecider(String condition) {
		this.condition = condition;
	}

	public void overwriteCondition(String c) {
		condition = c;
	}

	// ----------------------------------------------------------------------------
	/**
	 * Deciding function - allow appropriate decision method to be called.
	 * 
	 * @param x
	 *            Node
	 * @param data
	 *            Dataset on node
	 * @param tree
	 *            Decision tree
	 * @return 0 for no splits, 2 for one split
	 * @throws ELLATECException
	 */
	public int decide(TreeNode x, Dataset data, DecTree tree)
			throws ELLATECException {
		// Checked before the condition, so a node with at most one sequence returns 0 even when
		// the condition name is invalid.
		if (data.size() <= 1) {
			return 0;
		} else if ("relative size".equals(condition)) {
			return relativeSize(x, data, tree);
		}

		else
			throw new ELLATECException("Invalid conditing for deciding leaf");
	}

	// ----------------------------------------------------------------------------
	/**
	 * Releative leaf method
	 * 
	 * @param x
	 *            Node
	 * @param data
	 *            Dataset on node
	 * @param tree
	 *            Decision tree
	 * @return 0 for no splits, 2 for one split
	 * @throws ELLATECException
	 */
	int relativeSize(TreeNode x, Dataset data, DecTree tree)
			throws ELLATECException {

		if (cutoff != null) {
			int xSize = data.size();
			int rootSize = tree.getRootData().size();

			// A strict comparison. With 100 root sequences and cutoff 0.1, a node of 10 is not
			// split and a node of 11 is.
			if (xSize > rootSize * cutoff) {
				return 2;
			} else
				return 0;
		}

		else
			throw new ELLATECException(
					"Need to specify a relative leaf cutoff value");
	}

	public void setCondition(String s) {
		condition = s;
	}

	/**
	 * Set the cutoff fraction
	 * 
	 * @param cutoff
	 */
	public void setCutoff(double cutoff) {
		this.cutoff = cutoff;
	}
}
