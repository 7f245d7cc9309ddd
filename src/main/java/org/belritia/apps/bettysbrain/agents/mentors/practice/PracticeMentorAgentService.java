/*
 * Builds the practice mentor agent: on construction it retains the shared services, installs three
 * sensors and one root behavior, and on shutdown it releases the services. The root behavior first
 * runs the program training under app control, then repeats a conversation behavior guarded by the
 * conversation-request value in the agent's role namespace.
 */
package org.belritia.apps.bettysbrain.agents.mentors.practice;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.mentors.control.behaviors.PromptedConversationBehavior;
import org.belritia.apps.bettysbrain.agents.mentors.practice.behaviors.TrainUserOnProgramBehavior;
import org.belritia.apps.bettysbrain.agents.sensors.app.CurrentAppContext;
import org.belritia.apps.bettysbrain.agents.sensors.causalmapquiz.LastQuiz;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractAgentService;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.composites.GuardedBehavior;
import org.belritia.caile.agentkit.behavior.conditions.ValueEquals;
import org.belritia.caile.agentkit.behavior.decorators.Repeat;
import org.belritia.caile.conversation.sensors.ConversationRequestSensor;

public class PracticeMentorAgentService extends AbstractAgentService {

    private final BehaviorUtils utils;

    @Inject
    protected PracticeMentorAgentService(BehaviorUtils utils, @Named("mentor_agent_service") Agent agent) {
        super(agent, utils.blackboard);

        this.utils = utils;

        // Retained before any sensor or behavior is built and released in serviceShutDown, so the
        // two calls stay paired over the service's life.
        utils.retainServices();

        installSensor(new ConversationRequestSensor(utils.bus, agent.getRole(), agent));
        installSensor(new CurrentAppContext(utils.bus, agent));
        installSensor(new LastQuiz(utils.bus, utils.quizActivity, agent));

        installBehavior(createRootBehavior(agent, utils));

    }

    private Behavior createRootBehavior(Agent agent, BehaviorUtils utils) {
        // The guard reads "convo-request-key" under the agent's role, and the conversation runs
        // with app and conversation control and with the "map-edit" causal map capability.
        Behavior promptedConversationBehavior =
                new GuardedBehavior(new ValueEquals(false, agent.getRole(), "convo-request-key",
                                                    true), utils.doWithAppAndConvoControl(agent, utils
                        .doWithCapabilitiesAndLockedCausalMapActivityView(agent, new PromptedConversationBehavior(agent,
                                                                                                                  utils,
                                                                                                                  "Hey there! Have a question?"), utils
                                .causalMapCapability("map-edit")), false));

        Behavior trainingBehavior = new TrainUserOnProgramBehavior(utils, getAgent());

        // Training comes first in the sequence, so the repeated conversation behavior only runs
        // after trainingBehavior.
        return utils.doInSequence(utils.doWithAppControl(getAgent(), trainingBehavior), new Repeat(
                promptedConversationBehavior));

    }

    @Override
    protected void serviceStartUp() {}

    @Override
    protected void serviceShutDown() throws Exception {
        utils.releaseServices();
    }

}
