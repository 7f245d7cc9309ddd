/*
 * Releases one capability held by an agent, keeping the CapabilityService retained from
 * onInitialize() until onTerminate() releases it.
 */
package org.belritia.caile.agents.behaviors;

import com.google.common.base.Throwables;

import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Action;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.services.CapabilityService;

public class ReleaseCapability extends Action {

    private final CapabilityService capabilities;
    private final Capability target;
    private final Agent actor;

    public ReleaseCapability(Agent actor, CapabilityService capabilities, Capability target) {
        this.actor = actor;
        this.capabilities = capabilities;
        this.target = target;
    }

    @Override
    public void onInitialize() {
        try {
            capabilities.retain();
        } catch (Exception e) {
            // Throwables.propagate rethrows the failure, wrapping it in a RuntimeException when it
            // is checked, so a failed retain aborts initialization.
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
        // Completes in a single tick: the release call is made on every act(), and the result is
        // always SUCCESS unless release throws.
        capabilities.release(target, actor);
        return Status.SUCCESS;
    }
}
