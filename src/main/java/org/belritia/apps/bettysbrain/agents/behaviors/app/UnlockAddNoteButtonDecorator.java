/*
 * Wraps a target behavior between two steps: UnlockAddNoteButton's release of the add-note
 * capability goes before it, and LockAddNoteButton's behavior goes after it.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.decorators.BeforeAndAfterDecorator;
import org.belritia.caile.services.CapabilityService;

public class UnlockAddNoteButtonDecorator extends BeforeAndAfterDecorator {
    public UnlockAddNoteButtonDecorator(Behavior target, Agent actor, CapabilityService capabilitiesService) {
        // The lock step is passed as the after behavior together with AfterPolicy.ALWAYS, and both
        // steps use the same actor and capability service.
        super(
                UnlockAddNoteButton.create(actor, capabilitiesService),
                target,
                LockAddNoteButton.create(actor, capabilitiesService),
                AfterPolicy.ALWAYS);
    }
}
