/*
 * Wraps a target behavior so that the requested capabilities are acquired before it runs and
 * released after it. It does this by passing the acquire and release composites from
 * AcquireCapabilities and ReleaseCapabilities to BeforeAndAfterDecorator with the ALWAYS
 * after-policy.
 */
package org.belritia.caile.agents.behaviors;

import java.util.Set;

import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.decorators.BeforeAndAfterDecorator;
import org.belritia.caile.services.CapabilityService;

public class AcquireCapabilitiesDecorator extends BeforeAndAfterDecorator {

    public AcquireCapabilitiesDecorator(Behavior targetBehavior, CapabilityService capabilityService, Set<Capability> requestedCapabilities, Agent actor) {
        super(
                AcquireCapabilities.create(actor, requestedCapabilities, capabilityService),
                targetBehavior,
                ReleaseCapabilities.create(actor, requestedCapabilities, capabilityService),
                BeforeAndAfterDecorator.AfterPolicy.ALWAYS
        );
    }

}
