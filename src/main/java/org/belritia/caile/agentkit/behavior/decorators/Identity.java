/*
 * Passes each tick straight to the wrapped behavior and returns its status unchanged, so wrapping
 * changes no outcome.
 */
package org.belritia.caile.agentkit.behavior.decorators;

import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Decorator;
import org.belritia.caile.agentkit.behavior.Status;

/**
 * Decorator that simply forwards execution to the wrapped target behavior.
 */
public class Identity extends Decorator {

    public Identity(final Behavior target) {
        super(target);
    }

    @Override
    public Status update() {
        return target.tick();
    }

    /**
     * Does nothing on termination, so the target is not cancelled here.
     */
    @Override
    public void onTerminate(Status status) {

    }
}
