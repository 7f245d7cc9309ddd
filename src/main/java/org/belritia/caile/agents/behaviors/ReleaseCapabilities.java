/*
 * Builds one composite behavior that releases several capabilities for an agent. Each capability
 * gets a ReleaseCapability child, and the children run under a Parallel with the ALL_SUCCEED
 * policy, matching the shape AcquireCapabilities builds.
 */
package org.belritia.caile.agents.behaviors;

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

    public static Behavior create(Agent actor, Collection<Capability> capabilityList,
                                  CapabilityService capabilities) {
        List<Behavior> behaviors = Lists.newArrayList();
        // A capability listed twice gets two release children.
        for (Capability c : capabilityList)
            behaviors.add(new ReleaseCapability(actor, capabilities, c));
        return new Parallel(behaviors, Parallel.CompletionPolicy.ALL_SUCCEED);
    }


}
