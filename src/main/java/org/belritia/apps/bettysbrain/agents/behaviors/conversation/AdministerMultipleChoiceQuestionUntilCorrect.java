/*
 * Runs a multiple choice question in a conversation activity and keeps re-asking until the correct
 * choice is picked. The state counter starts at 1 while asking. A wrong pick republishes the
 * choices with a "Nope. Try again." prompt that repeats the question. The correct pick moves state
 * to 2 and shows a continue prompt carrying the question's correct-choice response. The behavior
 * completes when a continue request arrives in state 2.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.conversation;

import java.util.concurrent.atomic.AtomicInteger;

import org.belritia.apps.bettysbrain.models.MultipleChoiceQuestion;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.conversation.behaviors.SendMultipleChoicePrompt;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class AdministerMultipleChoiceQuestionUntilCorrect extends SendMultipleChoicePrompt {

    private static final String QUESTION_PROMPT = "question-prompt";
    private static final String CORRECT_PROMPT = "correct-prompt";
    private static final String INCORRECT_PROMPT = "incorrect-prompt";
    private final Prompt correctPrompt;
    private final Prompt incorrectPrompt;
    private final MultipleChoiceQuestion question;
    private final EventBusService bus;
    /**
     * Holds 1 while awaiting a choice and 2 after the correct answer while waiting for continue;
     * no other value is ever set.
     */
    private final AtomicInteger state;

    public AdministerMultipleChoiceQuestionUntilCorrect(EventBusService bus, Agent actor, Activity conversationActivity,
                                                        MultipleChoiceQuestion question) {
        super(bus, actor, conversationActivity,
                new Prompt(QUESTION_PROMPT, question.questionText),
                question.choices, "");
        this.bus = bus;
        state = new AtomicInteger(1);
        correctPrompt = new Prompt(CORRECT_PROMPT, question.correctChoiceResponseText);
        // The retry prompt puts the original question text after two line breaks, so the question
        // is shown again along with the same choices.
        incorrectPrompt = new Prompt(INCORRECT_PROMPT, "Nope. Try again.<br /><br />" + question.questionText);
        this.question = question;
    }

    @Override
    @Subscribe
    public void handleChoiceSelected(ConversationCommandProtocol.ChoiceSelectedEvent event) {
        // Choices arriving after the correct answer, in state 2, are ignored, so extra selections
        // cannot republish prompts.
        if (state.get() == 1 && event.getActivity().equals(conversationActivity)) {
            if (event.choice.name.equals(question.correctChoiceName)) {
                state.set(2);
                bus.publish(new ConversationCommandProtocol.ShowContinuePromptEvent(conversationActivity, actor, correctPrompt));
            } else {
                bus.publish(new ConversationCommandProtocol.ShowMultipleChoicePromptEvent(conversationActivity, actor, incorrectPrompt, choices));
            }
        }
    }

    @Subscribe
    public void handleContinueRequested(ConversationCommandProtocol.ContinueRequestedEvent event) {
        // Once state is 2 a continue request from this activity ends this; the prompt is not compared.
        if (state.get() == 2 && event.getActivity().equals(conversationActivity)) done();
    }
}
