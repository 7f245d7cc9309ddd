/*
 * Picks the opening mentor line for the unit 1 pre-test from stored answer keys under the fixed
 * prefix "unit1-pretest-key". No first causal reasoning key gives a first-visit welcome that names
 * the teachable agent and uses its pronoun. A stored last quiz key means the test is already done.
 * Anything else gets a welcome-back message. onInitialize retains the preference store and
 * onTerminate releases it, bracketing the reads made in createBehavior.
 */
package org.belritia.apps.bettysbrain.agents.mentors.preposttest.behaviors;

import com.google.common.base.Throwables;

import java.util.List;

import org.apache.commons.lang3.text.WordUtils;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;

public class Unit1PretestIntroDialogueBehavior extends DynamicBehavior {
    private static final String INTRO_PROMPT = "intro-prompt";

    private final BehaviorUtils utils;
    private final Agent actor;
    /**
     * Used only for its size, to build the key of the final quiz problem.
     */
    private final List<CausalMapQuizProblem> quizProblems;

    public Unit1PretestIntroDialogueBehavior(BehaviorUtils utils, Agent actor, List<CausalMapQuizProblem> quizProblems) {
        this.utils = utils;
        this.actor = actor;
        this.quizProblems = quizProblems;
    }


    /**
     * Paired with the release in onTerminate; a failure is rethrown unchecked through
     * Throwables.propagate.
     */
    @Override
    public void onInitialize() {
        super.onInitialize();
        try {
            utils.prefs.retain();
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public void onTerminate(Status status) {
        try {
            utils.prefs.release();
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public Behavior createBehavior() {
        // Problem 0 of the causal reasoning set has no stored key only before the first answer is
        // saved, so this branch marks a first visit.
        if (utils.prefs.getPref("unit1-pretest-key:causal-reasoning-problem" + Integer.toString(0)) == null) {
            return utils.sendContinuePrompt(
                    actor,
                    new Prompt(INTRO_PROMPT, "Hi " + utils.userName() + "!<br />" +
                            "Welcome to Betty's Brain. " +
                            "I'm really happy that you're going to help teach " + utils.taName() + " about some important science topics. " +
                            WordUtils.capitalize(utils.taGender().get1stPronoun()) + "'s almost ready to get started with you. But before you get started, " +
                            "I need to test your teaching and thinking skills."));
        } else if (utils.prefs.getPref("unit1-pretest-key:quiz-problem" + Integer.toString(quizProblems.size() - 1)) != null) {
            // With 4 quiz problems this checks "unit1-pretest-key:quiz-problem3"; an empty
            // quizProblems list makes the key end in "quiz-problem-1".
            return utils.sendContinuePrompt(
                    actor,
                    new Prompt(INTRO_PROMPT, "Well hey there "+ utils.userName() +". Good to see you.<br />" +
                            "Hmm...it looks like you've already completed this pre-test, so you don't need to be here."), "Oh. Oops!");
        } else {
            // Covers every partial state: the first causal key is present and the last quiz key is
            // missing.
            return utils.sendContinuePrompt(
                    actor,
                    new Prompt(INTRO_PROMPT, "Well hey there "+ utils.userName() +". Welcome back!<br />" +
                            "We need to finish testing your teaching and thinking skills."));
        }
    }
}
