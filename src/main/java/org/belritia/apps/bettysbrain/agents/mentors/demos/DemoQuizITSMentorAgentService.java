/*
 * Runs a scripted causal-map quiz demo as the mentor agent. Construction retains the shared
 * services held by utils, installs an app-context sensor and a quiz-tutorial submission sensor,
 * then installs one root behavior; shutdown releases the services. That behavior locks the view,
 * switches to the causal map quiz tutorial context, starts a conversation, runs the demo quizzing
 * tutor on the pre/post quiz problems, asks the user to continue and exit, and ends the
 * conversation, all under app control.
 */
package org.belritia.apps.bettysbrain.agents.mentors.demos;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.mentors.demos.behaviors.DemoQuizzingITS;
import org.belritia.apps.bettysbrain.agents.sensors.app.CurrentAppContext;
import org.belritia.apps.bettysbrain.agents.sensors.causalmapquiztutorial.LastProblemSubmission;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractAgentService;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;

public class DemoQuizITSMentorAgentService extends AbstractAgentService {

    private static final String EXIT_INSTRUCTIONS_PROMPT = "exit-instructions-prompt";
    private final BehaviorUtils utils;

    @Inject
    protected DemoQuizITSMentorAgentService(final BehaviorUtils utils,
            @Named("mentor_agent_service") final Agent agent,
            @AppModule.PrePostTest final List<CausalReasoningProblem> prePostCausalReasoningProblems,
            @AppModule.PrePostTest final List<CausalMapQuizProblem> prePostCausalMapQuizProblems,
            @AppModule.PrePostTest final List<ReadingProblem> prePostReadingProblems) {
        super(agent, utils.blackboard);
        this.utils = utils;

        // Balanced by releaseServices in serviceShutDown; a change to one side needs the same
        // change on the other.
        utils.retainServices();

        // Initialize behaviors and sensors
        installSensor(new CurrentAppContext(utils.bus, agent));
        installSensor(new LastProblemSubmission(utils.bus, agent));
        installBehavior(createRootBehavior(prePostCausalReasoningProblems, prePostCausalMapQuizProblems,
                prePostReadingProblems));
    }

    /**
     * Of the three problem lists, only the causal-map quiz list is handed to the tutor step.
     */
    private Behavior createRootBehavior(final List<CausalReasoningProblem> prePostCausalReasoningProblems,
            final List<CausalMapQuizProblem> prePostCausalMapQuizProblems,
            final List<ReadingProblem> prePostReadingProblems) {
        List<Behavior> behaviors = Lists.newArrayList();
        behaviors.add(utils.lockAppView(getAgent(), true));
        behaviors.add(utils.switchAppContext(getAgent(), "causal-map-quiz-tutorial-context-name"));
        behaviors.add(utils.startConversation(getAgent()));
        // Placed after startConversation and before the exit prompt, so the demo runs inside an
        // open conversation.
        behaviors.add(new DemoQuizzingITS(utils, getAgent(), prePostCausalMapQuizProblems, true));
        behaviors.add(utils.sendContinuePrompt(getAgent(), new Prompt(EXIT_INSTRUCTIONS_PROMPT,
                "To continue, you're going to need to click the <b>continue button</b> on this prompt and "
                        + "exit out of the program.")));
        behaviors.add(utils.endConversation(getAgent()));
        // The Sequence is built from the list as filled above, so reordering the add calls
        // reorders the steps.
        return utils.doWithAppControl(getAgent(), new Sequence(behaviors));
    }

    @Override
    protected void serviceStartUp() throws Exception {}

    @Override
    protected void serviceShutDown() throws Exception {
        utils.releaseServices();
    }
}
