/*
 * Factory for a behavior that locks the add-note control. It acquires
 * AppViewController.ADD_NOTE_CAP for the agent through AcquireCapability, using that class's
 * five-second request timeout.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import org.belritia.apps.bettysbrain.controllers.AppViewController;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.services.CapabilityService;

public class LockAddNoteButton {
    private LockAddNoteButton() {
    }

    public static Behavior create(final Agent actor, final CapabilityService capabilities) {
        return new AcquireCapability(actor, capabilities, AppViewController.ADD_NOTE_CAP);
    }
}
