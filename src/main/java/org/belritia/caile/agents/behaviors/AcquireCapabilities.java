/*
 * Builds one composite behavior that acquires several capabilities for an agent at once. Each
 * capability gets its own AcquireCapability child, and all the children run under a Parallel with
 * the ALL_SUCCEED policy.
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

public class AcquireCapabilities {

    private AcquireCapabilities() {
    }

    public static Behavior create(Agent actor, Collection<Capability> capabilityList,
                                  CapabilityService capabilities) {
        // There is one child per element, so a collection that holds a capability twice issues two
        // acquisition requests for it.
        List<Behavior> behaviors = Lists.newArrayList();
        for (Capability c : capabilityList)
            behaviors.add(new AcquireCapability(actor, capabilities, c));
        return new Parallel(behaviors, Parallel.CompletionPolicy.ALL_SUCCEED);
    }

}
