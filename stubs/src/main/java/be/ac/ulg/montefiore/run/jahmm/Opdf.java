/*
 * Stand-in for the interface of the same name in the jahmm HMM library (not served by Maven
 * Central). Written for this project from its callers; only the members they use.
 */
package be.ac.ulg.montefiore.run.jahmm;

import java.text.NumberFormat;
import java.util.Collection;

/**
 * An observation probability distribution: the emission distribution of one state.
 *
 * @param <O> the observation type
 */
public interface Opdf<O extends Observation> extends Cloneable {

	/** @return the probability of an observation */
	double probability(O o);

	/** Fits the distribution to observations, the i-th having the i-th weight. */
	void fit(Collection<? extends O> co, double[] weights);

	/** @return a deep copy */
	Opdf<O> clone();

	/** @return the distribution as text, numbers in the given format */
	String toString(NumberFormat numberFormat);
}
