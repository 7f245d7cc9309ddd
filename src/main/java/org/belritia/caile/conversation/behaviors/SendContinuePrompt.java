/*
 * Shows a prompt with a continue button and completes when the user presses it. createEvent builds
 * the show command carrying the button label, and the subscribed continue handler calls done() for
 * the matching request. The shorter constructor supplies a default label.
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

/** Sends a prompt with a button that allows the user to continue to the next prompt. */
public class SendContinuePrompt extends PublishAndWait {
    private final Activity conversationActivity;
    private final Prompt prompt;
    private final String buttonText;

    public SendContinuePrompt(EventBusService bus,
                              Activity conversationActivity,
                              Agent actor,
                              Prompt prompt) {
        // Defaults the button label to Continue.
        this(bus, conversationActivity, actor, prompt, "Continue");
    }

    public SendContinuePrompt(EventBusService bus,
                              Activity conversationActivity,
                              Agent actor,
                              Prompt prompt,
                              String buttonText) {
        super(bus, actor);
        this.conversationActivity = conversationActivity;
        this.prompt = prompt;
        this.buttonText = buttonText;
    }

    @Subscribe
    public void handleContinueRequested(ConversationCommandProtocol.ContinueRequestedEvent event) {
        // Requests are matched by activity and prompt equality, so continue presses for other
        // prompts in the same conversation are ignored.
        if (event.getActivity().equals(conversationActivity) && event.getPrompt().equals(prompt)) {
            done();
        }
    }

    @Override
    protected Event createEvent() {
        // Carries the label chosen at construction, which is Continue unless another was given.
        return new ConversationCommandProtocol.ShowContinuePromptEvent(conversationActivity, actor, prompt, buttonText);
    }
}
