package org.belritia.caile.agentkit;

import org.belritia.caile.agentkit.memory.BlackboardWriter;

/**
 * Senses aspects of the environment when an agent is being run.
 */
public interface Sensor {
    public void initialize();
    public void terminate();
    /**
     * Writes observations before any reasoner runs in the same tick.
     */
    public void sense(BlackboardWriter nextState);
}
