package org.belritia.apps.bettysbrain.agents.behaviors.notebook;

import org.belritia.apps.bettysbrain.agents.behaviors.app.ReleaseCapability;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.services.CapabilityService;

public class UnlockFilterButtons {

    private UnlockFilterButtons() {}

    public static Behavior create(Activity notebookActivity, Agent actor, CapabilityService capabilities) {
        // Each call looks up the Capability anew from the activity name and the fixed string.
        return new ReleaseCapability(actor, capabilities,
                Capability.getInstance(notebookActivity.getName(), "view:notes-search"));
    }

}
