/*
 * Factory for a behavior that locks the conversation-request buttons. It acquires
 * AppViewController.CONVO_REQ_CAP for the agent through AcquireCapability, using its five-second
 * default timeout.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import org.belritia.apps.bettysbrain.controllers.AppViewController;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.services.CapabilityService;

public class LockConversationRequestButtons {
    private LockConversationRequestButtons() {
    }

    public static Behavior create(final Agent actor, final CapabilityService capabilities) {
        return new AcquireCapability(actor, capabilities, AppViewController.CONVO_REQ_CAP);
    }
}
