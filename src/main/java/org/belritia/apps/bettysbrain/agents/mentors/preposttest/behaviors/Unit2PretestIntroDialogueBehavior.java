/*
 * Chooses the opening message for the unit 2 pre-test using the same three-way check as the
 * post-test intro, but with keys under the "unit2-pretest-key:" prefix. The first-visit text
 * introduces the thermoregulation topic and refers to the teachable agent by name and pronoun. The
 * resume text asks the student to finish, and the completed text tells them they need not be
 * there. The preference store is retained on start and released on termination, and createBehavior
 * reads from it between those calls.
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

public class Unit2PretestIntroDialogueBehavior extends DynamicBehavior {
    private static final String INTRO_PROMPT = "intro-prompt";

    private final BehaviorUtils utils;
    private final Agent actor;
    /**
     * Used only for its size: the completion check looks up the key for index size-1, the last
     * quiz problem.
     */
    private final List<CausalMapQuizProblem> quizProblems;

    public Unit2PretestIntroDialogueBehavior(BehaviorUtils utils, Agent actor, List<CausalMapQuizProblem> quizProblems){
        this.utils = utils;
        this.actor = actor;
        this.quizProblems = quizProblems;
    }

    @Override
    public void onInitialize() {
        super.onInitialize();
        try{
            // Holds the preference store for the life of this behavior; onTerminate releases it.
            utils.prefs.retain();
        }catch( Exception e ){
            // Checked exceptions from retain are wrapped and rethrown as unchecked ones; unchecked
            // ones pass through unchanged.
            Throwables.propagate(e);
        }
    }

    @Override
    public void onTerminate(Status status) {
        try{
            // Release runs whatever the termination status is, which balances the retain in
            // onInitialize.
            utils.prefs.release();
        }catch( Exception e){
            Throwables.propagate(e);
        }
    }

    @Override
    public Behavior createBehavior() {
        // A missing answer for causal reasoning problem 0 is taken to mean the pre-test has not
        // been started.
        if (utils.prefs.getPref("unit2-pretest-key:causal-reasoning-problem" + Integer.toString(0)) == null) {
            return utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Hi "+utils.userName()+"!<br />"
                    + "Welcome back! I hope you had a nice Thanksgiving! Now that you're back, you're going to start teaching "+ utils.taName() +" about <i>thermoregulation</i>. "
                    + WordUtils.capitalize(utils.taGender().get1stPronoun()) +" will need to know how our bodies help us stay warm when it gets cold outside. But before you begin, "
                    + "we have to see how your teaching and thinking skills have changed while you were on break. "
                    + "You'll have to answer all of the same problems you solved before you started teaching "+utils.taName()+"."));
        } else if (utils.prefs.getPref("unit2-pretest-key:quiz-problem" + Integer.toString(quizProblems.size()-1)) != null) {
            // This branch alone supplies a custom reply label; the other two use
            // sendContinuePrompt's default.
            return utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Well hey there "+utils.userName()+". Good to see you.<br />"
					+ "Hmm...it looks like you've already completed this pre-test, so you don't need to be here."), "Oh. Oops!");
        } else {
            // Covers a pre-test that was started but not finished: problem 0 has an answer and the
            // last quiz problem does not.
            return utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Well hey there "+utils.userName()+". Welcome back!<br />We need to finish testing your teaching and thinking skills."));
        }
    }
}
