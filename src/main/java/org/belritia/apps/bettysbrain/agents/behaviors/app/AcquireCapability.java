/*
 * Turns a single capability request into a ticked action. On the first tick it asks the
 * CapabilityService for the target capability with a timeout, and later ticks report the outcome.
 * An AtomicInteger holds the progress (0 not requested, 1 pending, 2 granted, 3 timed out), so
 * service callbacks can update it while act() polls. The service reference is retained in
 * onInitialize and released in onTerminate, so those calls bracket every act().
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import com.google.common.base.Throwables;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Action;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.services.CapabilityService;

public class AcquireCapability extends Action implements CapabilityService.CapabilityRequester {
    private final CapabilityService capabilities;
    private final Capability target;
    private final Agent actor;
    private final long timeout;
    private final TimeUnit unit;

    /**
     * Recreated in onInitialize, so each run starts from state 0 and does not inherit the outcome
     * of a previous run.
     */
    private AtomicInteger state;



    public AcquireCapability(final Agent actor, final CapabilityService capabilities, final Capability target, final long timeout, final TimeUnit unit) {
        this.capabilities = capabilities;
        this.target = target;
        this.actor = actor;
        this.timeout = timeout;
        this.unit = unit;

    }

    /**
     * Defaults to a five-second request timeout.
     */
    public AcquireCapability(final Agent actor, final CapabilityService capabilities, final Capability target) {
        this(actor, capabilities, target, 5, TimeUnit.SECONDS);
    }

    @Override
    public void onInitialize() {
        state = new AtomicInteger(0);
        try {
            capabilities.retain();
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public void onTerminate(Status status) {
        try {
            capabilities.release();
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public Status act() {
        // compareAndSet lets the request fire only once per run. That first tick still returns
        // RUNNING, even if the callback lands during request().
        if (state.compareAndSet(0, 1)) {
            // The callback captures this run's counter. A late callback from an earlier run
            // therefore changes only the old object once onInitialize has created a new one.
            final AtomicInteger current = state;
            capabilities.request(target, actor, timeout, unit, new CapabilityService.CapabilityRequester() {
                @Override
                public void requestSucceeded() {
                    current.compareAndSet(1, 2);
                }

                @Override
                public void requestTimedOut() {
                    current.compareAndSet(1, 3);
                }
            });
        }
        else if (state.get() == 2) {
            return Status.SUCCESS;
        }
        else if (state.get() == 3) {
            return Status.FAILURE;
        }
        return Status.RUNNING;
    }

    /**
     * These outer callbacks move the same shared state as the anonymous requester. The guarded
     * transitions ignore any callback that arrives after the state has left 1.
     */
    @Override
    public void requestSucceeded() {
        state.compareAndSet(1, 2);
    }

    @Override
    public void requestTimedOut() {
        state.compareAndSet(1, 3);
    }
}
