/*
 * Asks for a conversation to end and waits for the confirmation. createEvent builds the end
 * command for this activity and actor, and the subscribed handler calls done() when the matching
 * ended event arrives.
 */
package org.belritia.caile.conversation.behaviors;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class EndConversationBehavior extends PublishAndWait {
    private final Activity conversationActivity;

    public EndConversationBehavior(EventBusService bus, Agent actor, Activity conversationActivity) {
        super(bus, actor);
        this.conversationActivity = conversationActivity;
    }

    @Override
    protected Event createEvent() {
        return new ConversationCommandProtocol.EndConversationEvent(conversationActivity, actor);
    }

    @Subscribe
    public void handleConversationEnded(ConversationUpdateProtocol.ConversationEndedEvent event) {
        // Both activity and actor must match, so another agent ending the same activity does not
        // finish this behavior.
        if (event.getActivity().equals(conversationActivity) && event.getActor().equals(actor)) {
            done();
        }
    }
}
