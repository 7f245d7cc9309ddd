/*
 * Shows a multiple-choice prompt in a conversation and waits for the student's pick. createEvent
 * builds the show-prompt command for the PublishAndWait base, and handleChoiceSelected ends the
 * wait once a selection for the same activity and prompt arrives. The chosen choice's name is
 * written to the blackboard before done() is called, so later behaviors can read it under the
 * given namespace, with the prompt's name as key.
 */
package org.belritia.apps.simself.agents.behaviors;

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

public class SendMultipleChoicePromptBehavior extends PublishAndWait {

    final private Activity conversationActivity;
    final private Prompt prompt;
    final private ImmutableList<Choice> choices;
    /**
     * Namespace under which to store the selected choice.
     * The name of the prompt is used as the key.
     */
    final private String namespace;

    public SendMultipleChoicePromptBehavior(EventBusService bus, Agent actor,
                                            Activity conversationActivity,
                                            Prompt prompt, List<Choice> choices, String namespace) {
        super(bus, actor);
        this.conversationActivity = conversationActivity;
        this.prompt = prompt;
        // Guava copies the list here, so later edits to the caller's list do not change the
        // choices shown; a null element throws at this point.
        this.choices = ImmutableList.copyOf(choices);
        this.namespace = namespace;
    }

    @Subscribe
    public void handleChoiceSelected(
            ConversationCommandProtocol.ChoiceSelectedEvent event) {
        // A selection on another conversation or another prompt is ignored and leaves this
        // behavior waiting.
        if (event.getActivity().equals(conversationActivity) && event.getPrompt().equals(prompt)) {
            this.context.blackboard.set(namespace,
                    this.prompt.getName(),
                    event.getChoice().getName());
            this.done();
        }
    }

    @Override
    protected Event createEvent() {
        return new ConversationCommandProtocol.ShowMultipleChoicePromptEvent(conversationActivity, actor,
                prompt, choices);
    }

}
