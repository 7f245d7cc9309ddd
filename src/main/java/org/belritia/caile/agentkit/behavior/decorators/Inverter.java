/*
 * Wraps one behavior and swaps its finished outcome, turning success into failure and failure into
 * success.
 */
package org.belritia.caile.agentkit.behavior.decorators;

import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Decorator;
import org.belritia.caile.agentkit.behavior.Status;

public class Inverter extends Decorator {

    public Inverter(Behavior target) {
        super(target);
    }

    @Override
    public Status update() {
        Status targetStatus = target.tick();
        if (targetStatus == Status.SUCCESS) {
            return Status.FAILURE;
        } else if (targetStatus == Status.FAILURE) {
            return Status.SUCCESS;
        }
        // Any other status, such as RUNNING, passes through unchanged, so the wrapper runs exactly
        // as long as its target.
        return targetStatus;
    }

    @Override
    public void onTerminate(Status status) {
    }
}
