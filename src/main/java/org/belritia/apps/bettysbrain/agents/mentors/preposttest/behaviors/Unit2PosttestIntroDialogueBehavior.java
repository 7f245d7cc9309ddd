/*
 * Chooses one of three opening messages for the unit 2 post-test from the answers already saved in
 * the preference store. No saved answer for the first causal reasoning problem means a fresh
 * start. A saved answer for the last quiz problem means the test is finished. Anything else means
 * the student is resuming. The store is retained in onInitialize and released in onTerminate, so
 * the lookups in createBehavior run while it is held.
 */
package org.belritia.apps.bettysbrain.agents.mentors.preposttest.behaviors;

import com.google.common.base.Throwables;

import java.util.List;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;

public class Unit2PosttestIntroDialogueBehavior extends DynamicBehavior {
    private static final String INTRO_PROMPT = "intro-prompt";

    private final BehaviorUtils utils;
    private final Agent actor;
    /**
     * Only the size of this list is used, to build the key of the last quiz problem: with 12
     * problems the key ends in "quiz-problem11".
     */
    private final List<CausalMapQuizProblem> quizProblems;

    public Unit2PosttestIntroDialogueBehavior(BehaviorUtils utils, Agent actor, List<CausalMapQuizProblem> quizProblems){
        this.utils = utils;
        this.actor = actor;
        this.quizProblems = quizProblems;
    }

    @Override
    public void onInitialize() {
        super.onInitialize();
        try {
            // Retain is paired with the release in onTerminate; createBehavior reads preferences
            // between the two calls.
            utils.prefs.retain();
        } catch (Exception e) {
            // Guava's propagate rethrows unchecked exceptions as they are and wraps checked ones
            // in a RuntimeException.
            Throwables.propagate(e);
        }
    }

    @Override
    public void onTerminate(Status status) {
        try{
            utils.prefs.release();
        }catch( Exception e){
            Throwables.propagate(e);
        }
    }

    @Override
    public Behavior createBehavior() {
        // Only index 0 of the causal reasoning problems is checked, so one saved answer there is
        // enough to skip the first-visit greeting.
        if (utils.prefs.getPref("unit2-posttest-key:causal-reasoning-problem" + Integer.toString(0)) == null) {
            return utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Hi " + utils.userName() + "!<br />"
                    + "Welcome back! I hope you had fun teaching " + utils.taName() + " about Thermoregulation. Now that you've finished, we need to see how your teaching and thinking skills have changed. "
                    + "You'll have to answer all of the same problems you solved before you started teaching " + utils.taName() + "."));
        } else if (utils.prefs.getPref("unit2-posttest-key:quiz-problem" + Integer.toString(quizProblems.size()-1)) != null) {
            // This is the only branch that passes its own reply label, "Oh. Oops!", to
            // sendContinuePrompt.
            return utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Well hey there " + utils.userName() + ". Good to see you.<br />"
					+ "Hmm...it looks like you've already completed this post-test, so you don't need to be here."), "Oh. Oops!");
        } else {
            // Reached when the first problem has an answer but the last quiz problem does not,
            // meaning the test was started and left unfinished.
            return utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Well hey there " + utils.userName() + ". "
                    + "Welcome back!<br />We need to finish testing your teaching and thinking skills."));
        }
    }
}
