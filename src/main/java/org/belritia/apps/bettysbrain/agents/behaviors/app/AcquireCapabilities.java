/*
 * Builds one behavior that acquires several capabilities for an agent at once. It wraps each entry
 * of the collection in its own AcquireCapability and runs them together under a Parallel
 * composite.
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

public class AcquireCapabilities {
    private AcquireCapabilities() {
    }

    public static Behavior create(final Agent actor, final Collection<Capability> capabilityList, final CapabilityService capabilities) {
        List<Behavior> behaviors = Lists.newArrayList();
        for (Capability c : capabilityList) {
            behaviors.add(new AcquireCapability(actor, capabilities, c));
        }
        // The ALL_SUCCEED completion policy is applied across the per-capability children. An
        // empty collection yields a Parallel with no children.
        return new Parallel(behaviors, Parallel.CompletionPolicy.ALL_SUCCEED);
    }
}
