/*
 * Declares the write side of the blackboard: storing a Scalar, string, long, double or boolean
 * under a namespace and key, or removing that entry.
 */
package org.belritia.caile.agentkit.memory;

/**
 * Interface for writing values to the blackboard.
 */
public interface BlackboardWriter {
    void set(String namespace, String key, Scalar value);

    void set(String namespace, String key, String value);

    void set(String namespace, String key, long value);

    void set(String namespace, String key, double value);

    void set(String namespace, String key, boolean value);

    void remove(String namespace, String key);
}
