/*
 * Builds the walkthrough given after the user's first quiz. It opens with an intro prompt and then
 * asks each question in MultipleChoiceQuestions.QUIZ_QUESTIONS through
 * AdministerMultipleChoiceQuestionUntilCorrect. It closes with two prompts: one on reading about
 * the concepts behind wrong answers, and one on clicking a question to see the links used. All
 * steps run in order as one Sequence, and every prompt shares one prompt id.
 */
package org.belritia.apps.bettysbrain.agents.mentors.control.behaviors;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.behaviors.conversation.AdministerMultipleChoiceQuestionUntilCorrect;
import org.belritia.apps.bettysbrain.models.MultipleChoiceQuestion;
import org.belritia.apps.bettysbrain.models.MultipleChoiceQuestions;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.conversation.models.Prompt;

public class DeliverPostQuizFeedback extends DynamicBehavior {
    private final String POST_QUIZ_FEEDBACK_PROMPT = "post-quiz-feedback-prompt";
    private final Agent owner;
    private final BehaviorUtils utils;

    public DeliverPostQuizFeedback(Agent owner, BehaviorUtils utils) {
        this.owner = owner;
        this.utils = utils;
    }

    @Override
    public Behavior createBehavior() {
        // Steps are collected in display order, and the Sequence returned at the end runs them in
        // that same order.
        List<Behavior> behaviors = Lists.newArrayList();

        // Only this opening prompt passes an explicit continue reply; the two closing prompts use
        // the overload without one.
        behaviors.add(utils.sendContinuePrompt(owner,
                new Prompt(POST_QUIZ_FEEDBACK_PROMPT, "Alright, you've just finished your first quiz. Let's go over the basics of using quizzes."),
                "Okay."));

        // Each question gets its own step, in list order, run over the conversation activity. If
        // the list were empty, the walkthrough would go straight from the opening prompt to the
        // closing ones.
        for (MultipleChoiceQuestion question : MultipleChoiceQuestions.QUIZ_QUESTIONS) {
            behaviors.add(new AdministerMultipleChoiceQuestionUntilCorrect(utils.bus, owner, utils.conversationActivity, question));
        }

        // Both the name and the subject pronoun are read from utils when the behavior is built,
        // not when the prompt is shown.
        behaviors.add(utils.sendContinuePrompt(owner,
                new Prompt(POST_QUIZ_FEEDBACK_PROMPT, "Now, remember that you're trying to teach " + utils.taName() + " the right links. So, when " +
                        utils.taGender().get1stPronoun() + " answers questions incorrectly, you should read about the concepts that are a part of those questions.")));

        behaviors.add(utils.sendContinuePrompt(owner,
                new Prompt(POST_QUIZ_FEEDBACK_PROMPT, "To see which links " + utils.taName() + " used to answer a question, just click on the question.")));

        return new Sequence(behaviors);
    }
}
