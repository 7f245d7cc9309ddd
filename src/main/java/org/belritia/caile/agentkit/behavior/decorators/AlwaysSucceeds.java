/*
 * Wraps one behavior and reports success once it finishes, whether it succeeded or failed; the
 * wrapper never reports failure itself.
 */
package org.belritia.caile.agentkit.behavior.decorators;

import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Decorator;
import org.belritia.caile.agentkit.behavior.Status;

public class AlwaysSucceeds extends Decorator {

    public AlwaysSucceeds(Behavior target) {
        super(target);
    }

    @Override
    public Status update() {
        Status targetStatus = target.tick();
        // Only finished outcomes are rewritten, so RUNNING or INVALID passes through and the
        // parent keeps ticking.
        if (targetStatus == Status.SUCCESS || targetStatus == Status.FAILURE) {
            return Status.SUCCESS;
        } else {
            return targetStatus;
        }
    }

    @Override
    public void onTerminate(Status status) {
    }
}
