/*
 * Builds a mentor agent that gives a pre/post test under the key unit2-posttest-key. The
 * constructor retains the helper's services, adds four sensors on the helper's bus and installs
 * one root behavior. That behavior is a Sequence of steps, in order: lock the app view, switch to
 * the causal reasoning tutorial context, start a conversation, run the unit 2 posttest intro
 * dialogue, run the test, send an exit prompt and end the conversation, all wrapped in app
 * control.
 */
package org.belritia.apps.bettysbrain.agents.mentors.preposttest;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.mentors.preposttest.behaviors.AdministerPrePostTest;
import org.belritia.apps.bettysbrain.agents.mentors.preposttest.behaviors.Unit2PosttestIntroDialogueBehavior;
import org.belritia.apps.bettysbrain.agents.sensors.app.CurrentAppContext;
import org.belritia.apps.bettysbrain.agents.sensors.causalreasoningtutorial.LastProblemSubmission;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractAgentService;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;

/**
 * Unit2 posttest mentor agent service.
 */
public class Unit2PosttestMentorAgentService extends AbstractAgentService {
    /**
     * Id of the final exit Prompt; the text it shows is given inline where the prompt is created.
     */
    private static final String EXIT_INSTRUCTIONS_PROMPT = "exit-instructions-prompt";

    /**
     * Shared helper supplying the blackboard, the event bus and the behavior factories used below.
     */
    private final BehaviorUtils utils;

    @Inject
    protected Unit2PosttestMentorAgentService(
            BehaviorUtils utils,
            @Named("mentor_agent_service") Agent agent,
            @AppModule.PrePostTest List<CausalReasoningProblem> prePostCausalReasoningProblems,
            @AppModule.PrePostTest List<CausalMapQuizProblem> prePostCausalMapQuizProblems,
            @AppModule.PrePostTest List<ReadingProblem> prePostReadingProblems) {
        // The base service receives the agent and the helper's blackboard; since this call must
        // come first, utils is read before it is stored.
        super(agent, utils.blackboard);
        this.utils = utils;
        this.utils.retainServices();

        installSensor(new CurrentAppContext(utils.bus, agent));
        installSensor(new LastProblemSubmission(utils.bus, agent));
        // Fully qualified because the imported causal reasoning LastProblemSubmission already uses
        // the simple name.
        installSensor(new org.belritia.apps.bettysbrain.agents.sensors.readingtutorial.LastProblemSubmission(utils.bus, agent));
        installSensor(new org.belritia.apps.bettysbrain.agents.sensors.causalmapquiztutorial.LastProblemSubmission(utils.bus, agent));

        installBehavior(createRootBehavior(prePostCausalReasoningProblems, prePostCausalMapQuizProblems, prePostReadingProblems));
    }

    private Behavior createRootBehavior(
            List<CausalReasoningProblem> prePostCausalReasoningProblems,
            List<CausalMapQuizProblem> prePostCausalMapQuizProblems,
            List<ReadingProblem> prePostReadingProblems) {

        List<Behavior> behaviors = Lists.newArrayList();
        behaviors.add(utils.lockAppView(getAgent(), true));
        behaviors.add(utils.switchAppContext(getAgent(), "causal-reasoning-tutorial-context-name"));
        behaviors.add(utils.startConversation(getAgent()));

        // The intro dialogue is given only the causal map quiz problems.
        behaviors.add(new Unit2PosttestIntroDialogueBehavior(utils, getAgent(), prePostCausalMapQuizProblems));
        // The test step gets all three problem lists, the key unit2-posttest-key and a true flag.
        behaviors.add(new AdministerPrePostTest(utils, getAgent(), prePostCausalReasoningProblems, prePostCausalMapQuizProblems, prePostReadingProblems, "unit2-posttest-key", true));
        // Sits before endConversation, so the exit prompt goes out while the conversation started
        // above is still open.
        behaviors.add(utils.sendContinuePrompt(getAgent(), new Prompt(EXIT_INSTRUCTIONS_PROMPT, "To continue, you're going to need to click the <b>continue button</b> on this prompt and exit out of the program.")));

        behaviors.add(utils.endConversation(getAgent()));

        // Wrapping the full Sequence puts every step, view lock through conversation end, inside
        // app control.
        return utils.doWithAppControl(getAgent(), new Sequence(behaviors));
    }

    @Override
    protected void serviceStartUp() throws Exception { }

    @Override
    protected void serviceShutDown() throws Exception {
        // Matches the retainServices call in the constructor; the two must stay paired.
        utils.releaseServices();
    }

}
