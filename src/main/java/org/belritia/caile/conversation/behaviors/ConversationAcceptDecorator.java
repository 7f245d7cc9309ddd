/*
 * Gates a conversation on the key convo-request-key under the addressee's role. A ValueEquals
 * check on that key runs first, and the RemoveKey cleanup runs only when that check succeeded.
 */
package org.belritia.caile.conversation.behaviors;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.actions.RemoveKey;
import org.belritia.caile.agentkit.behavior.conditions.ValueEquals;
import org.belritia.caile.agentkit.behavior.decorators.BeforeAndAfterDecorator;
import org.belritia.caile.services.EventBusService;

/* Runs a started and ended conversation only while a conversation request is pending, then clears the request. */
public class ConversationAcceptDecorator {
    /**
     * The target is wrapped in start and end conversation steps first, so the key check and key
     * removal surround the whole conversation.
     */
    public static Behavior create(Behavior target, EventBusService bus, Agent addressee, Activity conversationActivity) {

        Behavior startEnd = ConversationStartEndDecorator.create(
                target, bus, addressee, conversationActivity);

        return new BeforeAndAfterDecorator(
                new ValueEquals(false, addressee.getRole(), "convo-request-key", true),
                startEnd,
                new RemoveKey(addressee.getRole(), "convo-request-key"),
                BeforeAndAfterDecorator.AfterPolicy.IF_BEFORE_SUCCEEDS
        );
    }
}
