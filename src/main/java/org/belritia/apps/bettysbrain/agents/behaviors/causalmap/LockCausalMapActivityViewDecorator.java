/*
 * Wraps a target behavior with the whole causal-map view lock. LockCausalMapActivityView's acquire
 * behavior goes before the target and UnlockCausalMapActivityView's release behavior goes after
 * it, under AfterPolicy.ALWAYS, all for the same activity and actor.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmap;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.decorators.BeforeAndAfterDecorator;
import org.belritia.caile.services.CapabilityService;

public class LockCausalMapActivityViewDecorator extends BeforeAndAfterDecorator {
    public LockCausalMapActivityViewDecorator(Behavior target, Activity causalMapActivity, Agent actor, CapabilityService capabilities) {
        super(LockCausalMapActivityView.create(causalMapActivity, actor, capabilities),
                target,
                UnlockCausalMapActivityView.create(causalMapActivity, actor, capabilities),
                AfterPolicy.ALWAYS);
    }
}
