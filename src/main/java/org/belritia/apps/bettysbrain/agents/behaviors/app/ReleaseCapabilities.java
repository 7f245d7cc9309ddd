/*
 * Counterpart of AcquireCapabilities: builds one ReleaseCapability per entry and runs them
 * together under a Parallel with the ALL_SUCCEED policy.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.composites.Parallel;
import org.belritia.caile.services.CapabilityService;

public class ReleaseCapabilities {
    private ReleaseCapabilities() {

    }

    /**
     * Each child releases its capability on its first tick and returns SUCCESS, so there is no
     * pending request to wait for. An empty collection gives an empty Parallel.
     */
    public static Behavior create(final Agent actor, final Collection<Capability> capabilityList, final CapabilityService capabilities) {
        List<Behavior> behaviors = Lists.newArrayList();
        for (Capability c : capabilityList) {
            behaviors.add(new ReleaseCapability(actor, capabilities, c));
        }
        return new Parallel(behaviors, Parallel.CompletionPolicy.ALL_SUCCEED);
    }
}
