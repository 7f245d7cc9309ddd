package org.belritia.caile.agentkit.memory;

/**
 * Blackboard interface that associates values with namespaced keys.
 */
public interface Blackboard extends BlackboardReader, BlackboardWriter {
}
