/*
 * Builds a short conversation for when the My Skills survey is submitted without any changed
 * answers: the agent asks why, offers two choices, then closes with one reply. It runs only while
 * the namespace named after the survey activity holds no-new-answers equal to true, and it clears
 * that key afterwards.
 */
package org.belritia.apps.simself.agents.behaviors;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.actions.RemoveKey;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.agentkit.behavior.conditions.ValueEquals;
import org.belritia.caile.agentkit.behavior.decorators.BeforeAndAfterDecorator;
import org.belritia.caile.conversation.behaviors.ConversationStartEndDecorator;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.services.EventBusService;

public class NoNewSurveyAnswersBehavior {
  private NoNewSurveyAnswersBehavior() {}

  public static Behavior create(
      EventBusService bus,
      Agent addressee,
      Activity conversationActivity,
      Activity surveyActivity) {

    Prompt prompt1 = new Prompt("NoNewAnswers", "You didn't change any answers in the My Skills survey. " +
        "Why is that?");

    // Neither choice is mapped to its own branch; the sequence moves on to prompt2 whichever one
    // the user picks.
    List<Choice> choices = ImmutableList.of(
        new Choice("nothing-changed-choice","None of my skill levels changed since I last answered."),
        new Choice("will-retake-choice", "Oh, oops. I'll go update my skill levels.")
    );

    Prompt prompt2 = new Prompt("NoNewAnswers-End", "Okay. Do your best.");

    // The agent passed as addressee also sends both prompts, and its role is given to the
    // multiple-choice prompt.
    Behavior target = new Sequence(
        new SendMultipleChoicePromptBehavior(bus, addressee, conversationActivity,
            prompt1, choices, addressee.getRole()),
        new SendContinuePromptBehavior(bus, conversationActivity, addressee, prompt2, "I will.")
    );

    // Put this inside a conversation
    Behavior startEnd = ConversationStartEndDecorator.create(
        target,
        bus,
        addressee,
        conversationActivity);

    // Only start the behavior if no-new-answers is true, then remove the key.
    return new BeforeAndAfterDecorator(
        new ValueEquals(false, surveyActivity.getName(), "no-new-answers", true),
        startEnd,
        new RemoveKey(surveyActivity.getName(), "no-new-answers"),
        BeforeAndAfterDecorator.AfterPolicy.IF_BEFORE_SUCCEEDS
    );
  }
}
