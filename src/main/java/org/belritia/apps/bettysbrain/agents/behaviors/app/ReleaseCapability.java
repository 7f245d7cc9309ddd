/*
 * Gives one capability back for an agent as a single-tick action. It returns SUCCESS once the
 * service's release call returns, and retains the service for the action's lifetime.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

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

    public ReleaseCapability(final Agent actor, final CapabilityService capabilities, final Capability target) {
        this.actor = actor;
        this.capabilities = capabilities;
        this.target = target;
    }

    @Override
    public void onInitialize() {
        try {
            // Retains the service for the action's lifetime, matching the release in onTerminate.
            // Any failure is rethrown as an unchecked exception by Throwables.propagate.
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
        // There is no check of whether the capability is currently held; the release goes straight
        // to the service.
        capabilities.release(target, actor);
        return Status.SUCCESS;
    }
}
