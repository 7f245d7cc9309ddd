/*
 * Stand-in for the class of the same name in the jahmm HMM library (not served by Maven
 * Central). Written for this project from its callers; only the members they use.
 */
package be.ac.ulg.montefiore.run.jahmm;

import java.text.NumberFormat;

/**
 * An observation a hidden Markov model emits.
 */
public abstract class Observation {

	/**
	 * @param numberFormat format for the numbers in the text, if any
	 * @return the observation as text
	 */
	public abstract String toString(NumberFormat numberFormat);

	@Override
	public String toString() {
		return toString(NumberFormat.getInstance());
	}
}
