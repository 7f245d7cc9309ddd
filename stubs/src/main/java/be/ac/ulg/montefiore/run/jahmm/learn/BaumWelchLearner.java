/*
 * Stand-in for the class of the same name in the jahmm HMM library (not served by Maven
 * Central). Written for this project from its callers; only the members they use.
 */
package be.ac.ulg.montefiore.run.jahmm.learn;

import java.util.ArrayList;
import java.util.List;

import be.ac.ulg.montefiore.run.jahmm.Hmm;
import be.ac.ulg.montefiore.run.jahmm.Observation;
import be.ac.ulg.montefiore.run.jahmm.Opdf;

/**
 * Baum-Welch (expectation maximisation) learning of a hidden Markov model from sequences of
 * observations, with scaled forward and backward probabilities.
 */
public class BaumWelchLearner {

	private int nbIterations = 9;

	public BaumWelchLearner() {
	}

	public void setNbIterations(int nb) {
		nbIterations = nb;
	}

	/**
	 * Runs the set number of iterations, starting from an initial model.
	 *
	 * @param initialHmm the model to start from; it is not changed
	 * @param sequences the observation sequences
	 * @return the learnt model
	 */
	public <O extends Observation> Hmm<O> learn(Hmm<O> initialHmm,
			List<? extends List<? extends O>> sequences) {
		Hmm<O> hmm = initialHmm;
		for (int it = 0; it < nbIterations; it++) {
			hmm = iterate(hmm, sequences);
		}
		return hmm;
	}

	/**
	 * One iteration: re-estimates pi, the transitions and the observation distributions.
	 */
	private <O extends Observation> Hmm<O> iterate(Hmm<O> hmm,
			List<? extends List<? extends O>> sequences) {
		int n = hmm.nbStates();
		double[] piNum = new double[n];
		double[][] aNum = new double[n][n];
		double[] aDen = new double[n];
		List<O> allObs = new ArrayList<O>();
		List<double[]> allGamma = new ArrayList<double[]>();
		int nbSeqs = 0;

		for (List<? extends O> seq : sequences) {
			int len = seq.size();
			if (len == 0) {
				continue;
			}
			nbSeqs++;
			double[][] b = new double[len][n];
			for (int t = 0; t < len; t++) {
				for (int j = 0; j < n; j++) {
					b[t][j] = hmm.getOpdf(j).probability(seq.get(t));
				}
			}
			// Scaled forward probabilities
			double[][] alpha = new double[len][n];
			double[] scale = new double[len];
			for (int t = 0; t < len; t++) {
				for (int j = 0; j < n; j++) {
					double sum;
					if (t == 0) {
						sum = hmm.getPi(j);
					} else {
						sum = 0.0;
						for (int i = 0; i < n; i++) {
							sum += alpha[t - 1][i] * hmm.getAij(i, j);
						}
					}
					alpha[t][j] = sum * b[t][j];
					scale[t] += alpha[t][j];
				}
				for (int j = 0; j < n; j++) {
					alpha[t][j] /= scale[t];
				}
			}
			// Scaled backward probabilities, with the same scale factors
			double[][] beta = new double[len][n];
			for (int i = 0; i < n; i++) {
				beta[len - 1][i] = 1.0;
			}
			for (int t = len - 2; t >= 0; t--) {
				for (int i = 0; i < n; i++) {
					double sum = 0.0;
					for (int j = 0; j < n; j++) {
						sum += hmm.getAij(i, j) * b[t + 1][j] * beta[t + 1][j];
					}
					beta[t][i] = sum / scale[t + 1];
				}
			}
			// State and transition posteriors
			for (int t = 0; t < len; t++) {
				double[] gamma = new double[n];
				for (int i = 0; i < n; i++) {
					gamma[i] = alpha[t][i] * beta[t][i];
				}
				if (t == 0) {
					for (int i = 0; i < n; i++) {
						piNum[i] += gamma[i];
					}
				}
				if (t < len - 1) {
					for (int i = 0; i < n; i++) {
						aDen[i] += gamma[i];
						for (int j = 0; j < n; j++) {
							aNum[i][j] += alpha[t][i] * hmm.getAij(i, j) * b[t + 1][j]
									* beta[t + 1][j] / scale[t + 1];
						}
					}
				}
				allObs.add(seq.get(t));
				allGamma.add(gamma);
			}
		}

		double[] pi = new double[n];
		double[][] a = new double[n][n];
		List<Opdf<O>> opdfs = new ArrayList<Opdf<O>>();
		for (int i = 0; i < n; i++) {
			pi[i] = piNum[i] / nbSeqs;
			for (int j = 0; j < n; j++) {
				a[i][j] = aNum[i][j] / aDen[i];
			}
			// Each observation weighs as much as the probability of being in state i there.
			double[] weights = new double[allObs.size()];
			double sum = 0.0;
			for (int k = 0; k < weights.length; k++) {
				weights[k] = allGamma.get(k)[i];
				sum += weights[k];
			}
			for (int k = 0; k < weights.length; k++) {
				weights[k] /= sum;
			}
			Opdf<O> opdf = hmm.getOpdf(i).clone();
			opdf.fit(allObs, weights);
			opdfs.add(opdf);
		}
		return new Hmm<O>(pi, a, opdfs);
	}
}
