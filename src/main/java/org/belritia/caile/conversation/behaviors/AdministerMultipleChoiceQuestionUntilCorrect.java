/*
 * Asks a multiple-choice question and re-asks it until the learner picks the choice named as
 * correct. It then shows the correct-answer text with a continue button and finishes when continue
 * is pressed. The parent still publishes the question, but its choice handler is overridden, so no
 * answer is written to the blackboard. Progress lives in an atomic integer that both event
 * handlers read and advance.
 */
package org.belritia.caile.conversation.behaviors;

import java.util.concurrent.atomic.AtomicInteger;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.conversation.models.MultipleChoiceQuestion;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class AdministerMultipleChoiceQuestionUntilCorrect extends SendMultipleChoicePrompt {
    private static final String QUESTION_PROMPT = "question-prompt";
    private static final String CORRECT_PROMPT = "correct-prompt";
    private static final String INCORRECT_PROMPT = "incorrect-prompt";


    private final MultipleChoiceQuestion question;
    private final Prompt correctPrompt;
    private final Prompt incorrectPrompt;

    private final EventBusService bus;
    private final AtomicInteger state;

    public AdministerMultipleChoiceQuestionUntilCorrect(
            EventBusService bus,
            Agent actor,
            Activity conversationActivity,
            MultipleChoiceQuestion question) {
        // The question text becomes the opening prompt, and the question's choices are passed on
        // unchanged.
        super(bus, actor, conversationActivity, new Prompt(QUESTION_PROMPT, question.questionText),
                question.choices, "");

        /* State 1: waiting for the correct choice; state 2: waiting for continue; state 3: finished */
        this.bus = bus;
        this.state = new AtomicInteger(1);

        this.correctPrompt = new Prompt(CORRECT_PROMPT, question.correctChoiceResponseText);
        // A wrong pick re-shows the same choices under this prompt. Its text puts the retry line
        // and two HTML breaks before the question, so a question of What is 2+2? reappears below
        // Nope. Try again.
        this.incorrectPrompt = new Prompt(INCORRECT_PROMPT,
                "Nope. Try again.<br /><br />" + question.questionText);

        this.question = question;
    }

    @Override
    @Subscribe
    public void handleChoiceSelected(ConversationCommandProtocol.ChoiceSelectedEvent event) {
        // The prompt is not compared, so a pick on the first prompt and a pick on the retry prompt
        // both count; choices that arrive after state 1 are ignored.
        if (state.get() == 1 && event.getActivity().equals(conversationActivity)) {
            if (event.choice.name.equals(question.correctChoiceName)) {
                // Moving to state 2 first means later choice events are ignored and the continue
                // handler can now finish.
                state.set(2);

                bus.publish(new ConversationCommandProtocol.ShowContinuePromptEvent(
                        conversationActivity,
                        actor,
                        correctPrompt));
            } else {
                /* Ask the same question again */
                bus.publish(new ConversationCommandProtocol.ShowMultipleChoicePromptEvent(
                        conversationActivity,
                        actor,
                        incorrectPrompt,
                        choices));
            }
        }
    }

    @Subscribe
    public void handleContinueRequested(ConversationCommandProtocol.ContinueRequestedEvent event) {
            // Continue requests are ignored while still in state 1, and only this activity's requests
            // are handled. The prompt is not checked here.
            if (event.getActivity().equals(conversationActivity) && state.compareAndSet(2, 3)) {
                // compareAndSet lets only the first matching continue request in state 2 call
                // done(); repeats find state 3 and do nothing.
                done();
            }
    }
}
