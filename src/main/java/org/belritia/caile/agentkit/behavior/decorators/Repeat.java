package org.belritia.caile.agentkit.behavior.decorators;

import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Decorator;
import org.belritia.caile.agentkit.behavior.Status;

/**
 * Decorator that repeats its child indefinitely. To change the execution policy of the Repeat decorator,
 * simply wrap it in the appropriate decorators.
 */
public class Repeat extends Decorator {

    Status lastTargetStatus = Status.INVALID;

    public Repeat(Behavior target) {
        super(target);
    }

    @Override
    public Status update() {
        // This never finishes by itself. After each SUCCESS or FAILURE the child is reset and
        // given the context again, so the next tick starts it afresh.
        lastTargetStatus = target.tick();
        if (lastTargetStatus == Status.SUCCESS || lastTargetStatus == Status.FAILURE) {
            target.reset();
            target.setContext(context);
        }
        return Status.RUNNING;
    }

    @Override
    public void onTerminate(Status status) {
        // Only a child that is still running is cancelled; a finished child was already reset.
        if (lastTargetStatus == Status.RUNNING) {
            target.cancel(status);
        }
    }
}
