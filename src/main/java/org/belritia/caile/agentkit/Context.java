package org.belritia.caile.agentkit;

import org.belritia.caile.agentkit.behavior.Scheduler;
import org.belritia.caile.agentkit.memory.Blackboard;

/**
 * Utility class for bundling the context of execution together.
 */
public class Context {
    /**
     * Behaviors sharing this context see the same scheduler and blackboard.
     */
    public final Scheduler scheduler;
    public final Blackboard blackboard;

    public Context(Scheduler scheduler, Blackboard blackboard) {
        this.scheduler = scheduler;
        this.blackboard = blackboard;
    }
}
