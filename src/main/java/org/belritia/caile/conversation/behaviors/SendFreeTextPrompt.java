/*
 * Shows a free-text prompt and finishes once text for that prompt is entered in this activity. The
 * entered text is not stored here. The fields are protected so subclasses can match on the same
 * activity and prompt.
 */
package org.belritia.caile.conversation.behaviors;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class SendFreeTextPrompt extends PublishAndWait {
    protected final Activity conversationActivity;
    protected final Prompt prompt;

    public SendFreeTextPrompt(
            EventBusService bus,
            Agent actor,
            Activity conversationActivity,
            Prompt prompt) {
        super(bus, actor);

        this.conversationActivity = conversationActivity;
        this.prompt = prompt;
    }

    @Subscribe
    public void handleFreeTextEntered(ConversationCommandProtocol.FreeTextEnteredEvent event) {
        // Entries for other prompts or activities leave the behavior waiting; any matching entry
        // completes it, whatever the text.
        if (event.getActivity().equals(conversationActivity) &&
            event.getPrompt().equals(prompt)) {
            done();
        }
    }

    @Override
    protected Event createEvent() {
        return new ConversationCommandProtocol.ShowFreeTextPromptEvent(conversationActivity, actor, prompt);
    }
}
