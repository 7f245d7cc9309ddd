/*
 * Stand-in for the type of the same name in the Java-ML library (not served by Maven Central).
 * Written for this project from its callers; only the members they use.
 */
package net.sf.javaml.core;

import java.util.Arrays;

/**
 * An instance holding all its values in an array.
 */
public class DenseInstance implements Instance {

	private final double[] values;

	public DenseInstance(double[] values) {
		this.values = values.clone();
	}

	@Override
	public int noAttributes() {
		return values.length;
	}

	@Override
	public double value(int index) {
		return values[index];
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
