/*
 * Wraps a target behavior so that the given capabilities are acquired before it runs and released
 * after it. It does this by passing the acquire builder, the target and the release builder to
 * BeforeAndAfterDecorator.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import java.util.Set;

import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.decorators.BeforeAndAfterDecorator;
import org.belritia.caile.services.CapabilityService;

public class AcquireCapabilitiesDecorator extends BeforeAndAfterDecorator {
    public AcquireCapabilitiesDecorator(final Behavior targetBehavior,
                                                final CapabilityService capabilityService,
                                                final Set<Capability> desiredCapabilities,
                                                final Agent actor) {

        // The same desired set feeds both the acquire and the release builders, so every
        // capability that is requested is also named in the release step. AfterPolicy.ALWAYS is
        // passed here, where LockAppViewDecorator uses IF_BEFORE_SUCCEEDS.
        super(AcquireCapabilities.create(actor, desiredCapabilities, capabilityService),
                targetBehavior,
                ReleaseCapabilities.create(actor, desiredCapabilities, capabilityService),
                AfterPolicy.ALWAYS);
    }
}
