/*
 * Stand-in for the type of the same name in the Java-ML library (not served by Maven Central).
 * Written for this project from its callers; only the members they use.
 */
package net.sf.javaml.core;

/**
 * A data point: a vector of numeric attribute values.
 */
public interface Instance {

	/** @return the number of attribute values */
	int noAttributes();

	/** @return the value of the attribute at an index */
	double value(int index);
}
