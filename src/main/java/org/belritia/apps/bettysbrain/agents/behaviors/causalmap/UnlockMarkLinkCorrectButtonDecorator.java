/*
 * Opens only the mark-links-correct control of one causal-map activity around a target behavior.
 * The capability is released before the target and acquired again after it, with
 * AfterPolicy.ALWAYS.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmap;

import org.belritia.apps.bettysbrain.agents.behaviors.app.AcquireCapability;
import org.belritia.apps.bettysbrain.agents.behaviors.app.ReleaseCapability;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.decorators.BeforeAndAfterDecorator;
import org.belritia.caile.services.CapabilityService;

public class UnlockMarkLinkCorrectButtonDecorator extends BeforeAndAfterDecorator {
    public UnlockMarkLinkCorrectButtonDecorator(Behavior target, Agent actor, Activity causalMapActivity, CapabilityService capabilities) {
        // The before and after steps share the activity name and the view:mark-links-correct key,
        // so they act on the same capability. That key is also in the full-view lock and unlock
        // lists.
        super(new ReleaseCapability(actor, capabilities, Capability.getInstance(causalMapActivity.getName(), "view:mark-links-correct")),
                target,
                new AcquireCapability(actor, capabilities, Capability.getInstance(causalMapActivity.getName(), "view:mark-links-correct")),
                AfterPolicy.ALWAYS);
    }
}
