/*
 * Stand-in for the type of the same name in the Java-ML library (not served by Maven Central).
 * Written for this project from its callers; only the members they use.
 */
package net.sf.javaml.core;

import java.util.List;

/**
 * A list of instances.
 */
public interface Dataset extends List<Instance> {
}
