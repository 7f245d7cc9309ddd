/*
 * Opens only the add-links control of one causal-map activity around a target behavior. The
 * view:add-links capability is released as the before step and acquired again as the after step,
 * with AfterPolicy.ALWAYS.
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

public class UnlockAddLinkButtonDecorator extends BeforeAndAfterDecorator {
    public UnlockAddLinkButtonDecorator(Behavior target, Agent actor, Activity causalMapActivity, CapabilityService capabilities) {
        // The key string appears twice and must match in both places, or the after step would
        // acquire a different capability than the one released.
        super(new ReleaseCapability(actor, capabilities, Capability.getInstance(causalMapActivity.getName(), "view:add-links")),
                target,
                new AcquireCapability(actor, capabilities, Capability.getInstance(causalMapActivity.getName(), "view:add-links")),
                AfterPolicy.ALWAYS);
    }
}
