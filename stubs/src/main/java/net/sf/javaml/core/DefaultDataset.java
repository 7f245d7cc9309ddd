/*
 * Stand-in for the type of the same name in the Java-ML library (not served by Maven Central).
 * Written for this project from its callers; only the members they use.
 */
package net.sf.javaml.core;

import java.util.ArrayList;

/**
 * A dataset kept in an array list.
 */
public class DefaultDataset extends ArrayList<Instance> implements Dataset {

	private static final long serialVersionUID = 1L;

	public DefaultDataset() {
		super();
	}
}
