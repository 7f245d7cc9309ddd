/*
 * Acquires one capability for an agent as a polled behavior step: the first act() sends an
 * asynchronous request to the CapabilityService, and later calls report the outcome that the
 * service's callback records. The state moves from INIT to REQUESTING on that first call, then to
 * SUCCEEDED or TIMED_OUT from the callback, and act() maps these to RUNNING, SUCCESS and FAILURE.
 * onInitialize() must run before act(), because it creates the state counter and retains the
 * service, which onTerminate() then releases.
 */
package org.belritia.caile.agents.behaviors;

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
     * Not final: each onInitialize() replaces it with a fresh counter at INIT, so a restarted
     * behavior sends its request again.
     */
    private AtomicInteger state;

    final static int INIT = 0;
    final static int REQUESTING = 1;
    final static int SUCCEEDED = 2;
    final static int TIMED_OUT = 3;

    public AcquireCapability(Agent actor, CapabilityService capabilities, Capability target,
                             long timeout, TimeUnit unit) {
        this.capabilities = capabilities;
        this.target = target;
        this.actor = actor;
        this.timeout = timeout;
        this.unit = unit;

    }

    public AcquireCapability(Agent actor, CapabilityService capabilities, Capability target) {
        this(actor, capabilities, target, 5, TimeUnit.SECONDS);
    }

    @Override
    public void onInitialize() {
        state = new AtomicInteger(INIT);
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
        if (state.compareAndSet(INIT, REQUESTING)) {
            // Captures this run's counter, so a callback that arrives after a restart updates the
            // old counter rather than the new one.
            final AtomicInteger current = state;
            capabilities.request(target, actor, timeout, unit,
                    new CapabilityService.CapabilityRequester() {
                        @Override
                        public void requestSucceeded() {
                            // compareAndSet only moves from REQUESTING, so whichever of success or
                            // timeout arrives first wins and the later one is ignored.
                            current.compareAndSet(REQUESTING, SUCCEEDED);
                        }

                        @Override
                        public void requestTimedOut() {
                            current.compareAndSet(REQUESTING, TIMED_OUT);
                        }
                    });
        } else if (state.get() == SUCCEEDED) {
            return Status.SUCCESS;
        } else if (state.get() == TIMED_OUT) {
            return Status.FAILURE;
        }
        // Reached on the first call even if the callback already fired inside request(), so the
        // result only shows on the next tick; also returned for as long as the state is
        // REQUESTING.
        return Status.RUNNING;
    }

    @Override
    public void requestSucceeded() {
        state.compareAndSet(REQUESTING, SUCCEEDED);
    }

    @Override
    public void requestTimedOut() {
        state.compareAndSet(REQUESTING, TIMED_OUT);
    }
}
