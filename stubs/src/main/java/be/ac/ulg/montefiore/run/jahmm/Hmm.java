/*
 * Stand-in for the class of the same name in the jahmm HMM library (not served by Maven
 * Central). Written for this project from its callers; only the members they use.
 */
package be.ac.ulg.montefiore.run.jahmm;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A hidden Markov model with a discrete set of states: initial state probabilities pi,
 * state transition probabilities a and one observation distribution per state.
 *
 * @param <O> the observation type
 */
public class Hmm<O extends Observation> {

	private final double[] pi;
	private final double[][] a;
	private final List<Opdf<O>> opdfs;

	/**
	 * @param pi initial probability of each state
	 * @param a a[i][j] is the probability of going from state i to state j
	 * @param opdfs the observation distribution of each state
	 */
	public Hmm(double[] pi, double[][] a, List<? extends Opdf<O>> opdfs) {
		if (a.length != pi.length || opdfs.size() != pi.length) {
			throw new IllegalArgumentException("Wrong number of states");
		}
		this.pi = pi.clone();
		this.a = new double[a.length][];
		for (int i = 0; i < a.length; i++) {
			if (a[i].length != pi.length) {
				throw new IllegalArgumentException("Transition matrix is not square");
			}
			this.a[i] = a[i].clone();
		}
		this.opdfs = new ArrayList<Opdf<O>>(opdfs);
	}

	public int nbStates() {
		return pi.length;
	}

	public double getPi(int stateNb) {
		return pi[stateNb];
	}

	public double getAij(int i, int j) {
		return a[i][j];
	}

	public Opdf<O> getOpdf(int stateNb) {
		return opdfs.get(stateNb);
	}

	/**
	 * The natural logarithm of the probability of a sequence of observations, computed with
	 * the scaled forward algorithm.
	 *
	 * @return the logarithm; negative infinity when the sequence is impossible
	 */
	public double lnProbability(List<? extends O> oseq) {
		int n = nbStates();
		double lnP = 0.0;
		double[] alpha = new double[n];
		for (int t = 0; t < oseq.size(); t++) {
			O o = oseq.get(t);
			double[] next = new double[n];
			double scale = 0.0;
			for (int j = 0; j < n; j++) {
				double sum;
				if (t == 0) {
					sum = pi[j];
				} else {
					sum = 0.0;
					for (int i = 0; i < n; i++) {
						sum += alpha[i] * a[i][j];
					}
				}
				next[j] = sum * opdfs.get(j).probability(o);
				scale += next[j];
			}
			if (scale <= 0.0) {
				return Double.NEGATIVE_INFINITY;
			}
			for (int j = 0; j < n; j++) {
				next[j] /= scale;
			}
			lnP += Math.log(scale);
			alpha = next;
		}
		return lnP;
	}

	/**
	 * @return the probability of a sequence of observations
	 */
	public double probability(List<? extends O> oseq) {
		return Math.exp(lnProbability(oseq));
	}

	/**
	 * The most likely sequence of states for a sequence of observations (Viterbi algorithm).
	 *
	 * @return one state number per observation
	 */
	public int[] mostLikelyStateSequence(List<? extends O> oseq) {
		int n = nbStates();
		int len = oseq.size();
		int[] states = new int[len];
		if (len == 0) {
			return states;
		}
		double[] delta = new double[n];
		int[][] psi = new int[len][n];
		for (int j = 0; j < n; j++) {
			delta[j] = Math.log(pi[j]) + Math.log(opdfs.get(j).probability(oseq.get(0)));
		}
		for (int t = 1; t < len; t++) {
			double[] next = new double[n];
			for (int j = 0; j < n; j++) {
				int best = 0;
				double bestVal = Double.NEGATIVE_INFINITY;
				for (int i = 0; i < n; i++) {
					double val = delta[i] + Math.log(a[i][j]);
					if (val > bestVal) {
						bestVal = val;
						best = i;
					}
				}
				psi[t][j] = best;
				next[j] = bestVal + Math.log(opdfs.get(j).probability(oseq.get(t)));
			}
			delta = next;
		}
		int last = 0;
		for (int j = 1; j < n; j++) {
			if (delta[j] > delta[last]) {
				last = j;
			}
		}
		states[len - 1] = last;
		for (int t = len - 1; t > 0; t--) {
			states[t - 1] = psi[t][states[t]];
		}
		return states;
	}

	@Override
	public String toString() {
		return toString(new DecimalFormat("0.###"));
	}

	private String toString(NumberFormat nf) {
		StringBuilder sb = new StringBuilder("HMM with " + nbStates() + " state(s)\n");
		for (int i = 0; i < nbStates(); i++) {
			sb.append("\nState ").append(i).append("\n");
			sb.append("  Pi: ").append(nf.format(pi[i])).append("\n");
			sb.append("  Aij:");
			for (int j = 0; j < nbStates(); j++) {
				sb.append(" ").append(nf.format(a[i][j]));
			}
			sb.append("\n  Opdf: ").append(opdfs.get(i).toString(nf)).append("\n");
		}
		return sb.toString();
	}
}
