/*
 * Opens only the add-concepts control of one causal-map activity around a target behavior. A
 * ReleaseCapability for that capability is the before step, and an AcquireCapability for the same
 * capability is the after step, with AfterPolicy.ALWAYS.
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

public class UnlockAddConceptButtonDecorator extends BeforeAndAfterDecorator {
    public UnlockAddConceptButtonDecorator(Behavior target, Agent actor, Activity causalMapActivity, CapabilityService capabilities) {
        // Both steps build the capability from the same activity name and the same key, so the
        // capability released before the target is the one acquired back after it.
        super(new ReleaseCapability(actor, capabilities, Capability.getInstance(causalMapActivity.getName(), "view:add-concepts")),
                target,
                new AcquireCapability(actor, capabilities, Capability.getInstance(causalMapActivity.getName(), "view:add-concepts")),
                AfterPolicy.ALWAYS);
    }
}
