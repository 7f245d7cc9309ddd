/*
 * Stand-in for the type of the same name in the Java-ML library (not served by Maven Central).
 * Written for this project from its callers; only the members they use.
 */
package net.sf.javaml.clustering.evaluation;

import net.sf.javaml.core.Dataset;

/**
 * Bayesian information criterion of a clustering, each cluster taken as a spherical Gaussian
 * around its centroid, all with the same variance (as in X-means):
 * BIC = -2 ln L + p ln n, where n is the number of instances, d the number of attributes,
 * K the number of clusters, the variance is SSE / (d (n - K)),
 * ln L = sum over clusters of n_k ln(n_k / n) - n_k d / 2 ln(2 pi variance) - d (n_k - 1) / 2,
 * and p = (K - 1) + K d + 1 free parameters. Lower is better.
 */
public class BICScore implements ClusterEvaluation {

	public BICScore() {
	}

	@Override
	public double score(Dataset[] clusters) {
		int n = 0;
		int k = 0;
		int d = 0;
		for (Dataset cluster : clusters) {
			if (cluster == null || cluster.isEmpty()) {
				continue;
			}
			n += cluster.size();
			k++;
			d = cluster.get(0).noAttributes();
		}
		if (n <= k || d == 0) {
			return Double.NaN;
		}
		double sse = new SumOfSquaredErrors().score(clusters);
		double variance = sse / ((double) d * (n - k));
		double lnL = 0.0;
		for (Dataset cluster : clusters) {
			if (cluster == null || cluster.isEmpty()) {
				continue;
			}
			int nk = cluster.size();
			lnL += nk * Math.log((double) nk / n) - nk * d / 2.0 * Math.log(2 * Math.PI * variance)
					- d * (nk - 1) / 2.0;
		}
		double params = (k - 1) + k * d + 1;
		return -2 * lnL + params * Math.log(n);
	}
}
