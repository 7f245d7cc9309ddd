/*
 * Builds a single step that reminds the user to quiz the teachable agent now and then, points to a
 * teacher's guide tip, and waits for the user to continue.
 */
package org.belritia.apps.bettysbrain.agents.mentors.control.behaviors;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.conversation.models.Prompt;

public class DeliverEditingWithoutQuizzingFeedback extends DynamicBehavior {
    private final String EDITING_WITHOUT_QUIZZING_PROMPT = "editing-without-quizzing-prompt";
    private final Agent owner;
    private final BehaviorUtils utils;

    public DeliverEditingWithoutQuizzingFeedback(Agent owner, BehaviorUtils utils) {
        this.owner = owner;
        this.utils = utils;
    }

    @Override
    public Behavior createBehavior() {
        // The text is assembled each time the behavior is built, so utils.taName() gives the name
        // current at that moment. The closing string is passed to sendContinuePrompt as the
        // continue reply.
        return utils.sendContinuePrompt(owner,
                new Prompt(EDITING_WITHOUT_QUIZZING_PROMPT, "Hey, just a quick reminder. It's important to take a quiz every once in a while. You want to make sure that you are teaching " +
                        utils.taName() + " the right information, and a quiz is the best way to do that. There's a page in the teacher's guide that talks about this, " +
                "<b>Tip #8: Knowing When to Quiz</b>. You should read this page for more advice."),
                "Okay. Thanks.");
    }
}
