/*
 * Publishes a null-prompt command for one prompt and finishes once the matching NullPromptShown
 * update arrives. createEvent builds the command, and the subscribed handler calls done() for the
 * confirmation.
 */
package org.belritia.caile.conversation.behaviors;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class SendNullPromptBehavior extends PublishAndWait {
    private final Activity conversationActivity;
    private final Prompt prompt;

    public SendNullPromptBehavior(EventBusService bus,
                                  Activity conversationActivity,
                                  Agent actor,
                                  Prompt prompt) {
        super(bus, actor);
        this.conversationActivity = conversationActivity;
        this.prompt = prompt;
    }

    @Override
    protected Event createEvent() {
        return new ConversationCommandProtocol.ShowNullPromptEvent(conversationActivity, actor, prompt);
    }

    @Subscribe
    public void handleNullPromptShown(ConversationUpdateProtocol.NullPromptShownEvent event) {
        // Unlike the other prompt behaviors here, actor is also compared, so a confirmation for
        // another agent with the same prompt in this activity is ignored.
        if (event.getActor().equals(actor) &&
                event.getActivity().equals(conversationActivity) &&
                event.getPrompt().equals(prompt)) {
            done();
        }
    }
}
