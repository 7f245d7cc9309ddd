package org.belritia.caile.agentkit;

import org.belritia.caile.agentkit.memory.BlackboardReader;
import org.belritia.caile.agentkit.memory.BlackboardWriter;

/**
 * Updates the agent's internal state based on new information in the environment.
 */
public interface Reasoner {
    public void initialize();
    public void terminate();
    /**
     * Reads the tick's snapshot and writes results to the live blackboard.
     */
    public void update(final BlackboardReader currentState, final BlackboardWriter nextState);
}
