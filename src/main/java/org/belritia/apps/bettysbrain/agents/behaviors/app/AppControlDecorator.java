/*
 * Gates a target behavior on the app control capability. onInitialize requests the capability with
 * a timeout, and update() ticks the target only after the grant callback has moved the shared
 * AtomicInteger from 0 to 1. When the target finishes, the capability is released. A timeout sets
 * state 2, which update() reports as FAILURE.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import com.google.common.base.Throwables;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.belritia.apps.bettysbrain.controllers.AppMasterController;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Decorator;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.services.CapabilityService;

public class AppControlDecorator extends Decorator implements CapabilityService.CapabilityRequester {
    private final CapabilityService capabilities;
    private final Agent actor;

    private final long timeValue;
    private final TimeUnit timeUnit;

    /**
     * States: 0 awaiting the grant, 1 granted, 2 timed out. The service callbacks write it and
     * each tick reads it.
     */
    private AtomicInteger state;
    private Status lastTargetStatus;

    public AppControlDecorator(final Behavior targetBehavior,
                               final CapabilityService capabilities,
                               final Agent actor,
                               final long timeValue,
                               final TimeUnit timeUnit) {
        super(targetBehavior);
        this.capabilities = capabilities;
        this.actor = actor;

        this.timeValue = timeValue;
        this.timeUnit = timeUnit;
    }

    public AppControlDecorator(final Behavior targetBehavior,
                               final CapabilityService capabilities,
                               final Agent actor) {
        // Defaults to a sixty-second wait for the control capability.
        this(targetBehavior, capabilities, actor, 60, TimeUnit.SECONDS);
    }


    @Override
    public void onInitialize() {
        super.onInitialize();
        // The state is created before the request so that a callback arriving during request()
        // finds it.
        state = new AtomicInteger(0);
        lastTargetStatus = Status.INVALID;
        try {
            capabilities.retain();
            capabilities.request(AppMasterController.CONTROL_CAP, actor, timeValue, timeUnit, this);
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public Status update() {
        switch (state.get()) {
            case 0:
                return Status.RUNNING;
            case 1:
                // The target is ticked only in state 1, and either a SUCCESS or a FAILURE from it
                // leads to releasing the control capability.
                lastTargetStatus = target.tick();

                if (lastTargetStatus == Status.SUCCESS || lastTargetStatus == Status.FAILURE) {
                    // Release control cap
                    capabilities.release(AppMasterController.CONTROL_CAP, actor);
                    return Status.SUCCESS;
                }
                return Status.RUNNING;
            case 2:
                return Status.FAILURE;
            default:
                return Status.FAILURE;
        }
    }

    @Override
    public void onTerminate(Status status) {
        try {
            // Only the service reference is released here; the control capability itself is
            // released in update when the target finishes.
            capabilities.release();
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public void requestSucceeded() {
        // Guarded so that only a pending request becomes granted.
        state.compareAndSet(0, 1);
    }

    @Override
    public void requestTimedOut() {
        // This is an unconditional set, so a timeout reported after a grant still forces FAILURE
        // on the next tick.
        state.set(2);
    }

}
