/*
 * Stand-in for the interface of the same name in the jahmm HMM library (not served by Maven
 * Central). Written for this project from its callers; only the members they use.
 */
package be.ac.ulg.montefiore.run.jahmm;

/**
 * Makes observation distributions.
 *
 * @param <D> the distribution type
 */
public interface OpdfFactory<D extends Opdf<?>> {

	/** @return a new distribution */
	D factor();
}
