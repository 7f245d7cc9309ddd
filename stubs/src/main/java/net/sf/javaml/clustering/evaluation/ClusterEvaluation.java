/*
 * Stand-in for the type of the same name in the Java-ML library (not served by Maven Central).
 * Written for this project from its callers; only the members they use.
 */
package net.sf.javaml.clustering.evaluation;

import net.sf.javaml.core.Dataset;

/**
 * A measure of the quality of a clustering.
 */
public interface ClusterEvaluation {

	/**
	 * @param clusters the clusters, one dataset each; null entries are skipped
	 * @return the score of the clustering
	 */
	double score(Dataset[] clusters);
}
