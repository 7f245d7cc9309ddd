/*
 * Builds a behavior that acquires, for the given actor, the "view:notes-search" capability keyed
 * by the notebook activity's name, by wrapping it in an AcquireCapability behavior.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.notebook;

import org.belritia.apps.bettysbrain.agents.behaviors.app.AcquireCapability;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.services.CapabilityService;

public class LockFilterButtons {

    private LockFilterButtons() {}

    /**
     * UnlockFilterButtons builds its capability from the same activity name and string, so the two
     * form a matching pair.
     */
    public static Behavior create(Activity notebookActivity, Agent actor, CapabilityService capabilities) {
        return new AcquireCapability(actor, capabilities,
                Capability.getInstance(notebookActivity.getName(), "view:notes-search"));
    }

}
