/*
 * Wraps any behavior so that a start-conversation step runs before it and an end-conversation step
 * runs after it, both for the same actor and activity.
 */
package org.belritia.caile.conversation.behaviors;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.decorators.BeforeAndAfterDecorator;
import org.belritia.caile.services.EventBusService;

public class ConversationStartEndDecorator {
    private ConversationStartEndDecorator() {}

    /**
     * With IF_BEFORE_SUCCEEDS, the end step depends on a successful start, so a conversation that
     * never started is not ended.
     */
    public static Behavior create(Behavior target, EventBusService bus, Agent actor, Activity conversationActivity) {
        Behavior before = new StartConversationBehavior(bus, actor, conversationActivity);
        Behavior after = new EndConversationBehavior(bus, actor, conversationActivity);
        return new BeforeAndAfterDecorator(
                before, target, after, BeforeAndAfterDecorator.AfterPolicy.IF_BEFORE_SUCCEEDS);
    }
}
