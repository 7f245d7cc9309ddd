/*
 * Factory for a behavior that releases the add-note capability for an actor, as a single
 * ReleaseCapability on AppViewController.ADD_NOTE_CAP.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import org.belritia.apps.bettysbrain.controllers.AppViewController;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.services.CapabilityService;

public class UnlockAddNoteButton {
    /**
     * Private, so the class is used only through create.
     */
    private UnlockAddNoteButton() {
        // no-op
    }

    public static Behavior create(Agent actor, CapabilityService capabilities) {
        return new ReleaseCapability(actor, capabilities, AppViewController.ADD_NOTE_CAP);
    }
}
