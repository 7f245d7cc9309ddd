/*
 * Tick contract for an agent: sense writes observations into the next state, reason reads the
 * current state and writes the next one, and act carries out behavior; AgentDirectorController
 * calls these in that order.
 */
package org.belritia.caile.agentkit;

import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.memory.BlackboardReader;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.services.RetainedService;

/**
 * A service which runs an {@link org.belritia.caile.Agent}.
 */
public interface AgentService extends RetainedService {
    public Agent getAgent();
    public void sense(final BlackboardWriter nextState);
    public void reason(final BlackboardReader currentState, final BlackboardWriter nextState);
    public void act();
}
