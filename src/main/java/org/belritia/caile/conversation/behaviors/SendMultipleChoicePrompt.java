/*
 * Shows a multiple-choice prompt and waits for a selection on it. It then records the chosen
 * choice's name on the blackboard under the namespace and prompt name before finishing.
 * PromptAndSwitch reads that entry to branch, and AdministerMultipleChoiceQuestionUntilCorrect
 * extends this class with its own choice handler.
 */
package org.belritia.caile.conversation.behaviors;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class SendMultipleChoicePrompt extends PublishAndWait {
    protected final Activity conversationActivity;
    protected final Prompt prompt;
    protected final ImmutableList<Choice> choices;
    protected final String namespace;

    public SendMultipleChoicePrompt(
            EventBusService bus,
            Agent actor,
            Activity conversationActivity,
            Prompt prompt,
            List<Choice> choices,
            String namespace) {
        super(bus, actor);

        this.conversationActivity = conversationActivity;
        this.prompt = prompt;
        // copyOf gives an immutable list, so later changes to the caller's list do not alter the
        // choices sent.
        this.choices = ImmutableList.copyOf(choices);
        this.namespace = namespace;
    }

    @Subscribe
    public void handleChoiceSelected(ConversationCommandProtocol.ChoiceSelectedEvent event) {
        if (event.getActivity().equals(conversationActivity) && event.getPrompt().equals(prompt)) {
            /* Record the chosen answer under the prompt's name */
            context.blackboard.set(namespace, prompt.getName(), event.getChoice().getName());
            done();
        }
    }

    @Override
    protected Event createEvent() {
        return new ConversationCommandProtocol.ShowMultipleChoicePromptEvent(conversationActivity, actor, prompt,
                choices);
    }
}
