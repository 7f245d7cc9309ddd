/*
 * Asks for a conversation to start for one activity and actor, using PublishAndWait to publish the
 * event built by createEvent. The behavior then finishes when handleConversationStarted receives a
 * matching ConversationStartedEvent and calls done().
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

public class StartConversationBehavior extends PublishAndWait {
    private final Activity conversationActivity;

    public StartConversationBehavior(EventBusService bus, Agent actor, Activity conversationActivity) {
        super(bus, actor);
        this.conversationActivity = conversationActivity;
    }

    @Override
    protected Event createEvent() {
        return new ConversationCommandProtocol.StartConversationEvent(conversationActivity, actor);
    }

    @Subscribe
    public void handleConversationStarted(ConversationUpdateProtocol.ConversationStartedEvent event) {
        // Both activity and actor must match, so conversations started for other activities or
        // actors never complete this behavior.
        if(event.getActivity().equals(conversationActivity) && event.getActor().equals(actor)) {
            done();
        }
    }
}
