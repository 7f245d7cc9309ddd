/*
 * Stand-in for the type of the same name in the Java-ML library (not served by Maven Central).
 * Written for this project from its callers; only the members they use.
 */
package net.sf.javaml.clustering.evaluation;

import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.Instance;

/**
 * Sum over all clusters of the squared Euclidean distances of the instances to the centroid
 * of their cluster. Lower is better.
 */
public class SumOfSquaredErrors implements ClusterEvaluation {

	public SumOfSquaredErrors() {
	}

	@Override
	public double score(Dataset[] clusters) {
		double sse = 0.0;
		for (Dataset cluster : clusters) {
			if (cluster == null || cluster.isEmpty()) {
				continue;
			}
			double[] centroid = centroid(cluster);
			for (Instance inst : cluster) {
				for (int d = 0; d < centroid.length; d++) {
					double diff = inst.value(d) - centroid[d];
					sse += diff * diff;
				}
			}
		}
		return sse;
	}

	static double[] centroid(Dataset cluster) {
		double[] centroid = new double[cluster.get(0).noAttributes()];
		for (Instance inst : cluster) {
			for (int d = 0; d < centroid.length; d++) {
				centroid[d] += inst.value(d);
			}
		}
		for (int d = 0; d < centroid.length; d++) {
			centroid[d] /= cluster.size();
		}
		return centroid;
	}
}
