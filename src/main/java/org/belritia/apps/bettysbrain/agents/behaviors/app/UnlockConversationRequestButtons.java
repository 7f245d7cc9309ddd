/*
 * Factory for a behavior that releases the conversation-request capability
 * (AppViewController.CONVO_REQ_CAP) for an actor, through one ReleaseCapability.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import org.belritia.apps.bettysbrain.controllers.AppViewController;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.services.CapabilityService;

public class UnlockConversationRequestButtons {
    /**
     * Private, because only the static create method is meant to be called.
     */
    private UnlockConversationRequestButtons() {
        // no-op
    }

    public static Behavior create(Agent actor, CapabilityService capabilities) {
        return new ReleaseCapability(actor, capabilities, AppViewController.CONVO_REQ_CAP);
    }
}
