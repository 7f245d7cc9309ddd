/*
 * Assembles the control mentor agent. The constructor installs seven sensors bound to the agent,
 * then installs one root behavior that loops forever over five guarded branches. Sensors set keys
 * in agent-scoped namespaces, and each branch's guard watches one of those keys, so a sensor
 * firing is what selects a branch. Four of the branches end by removing their trigger key, which
 * keeps them from rerunning until their sensor sets it again. Services retained during
 * construction are released when the service shuts down.
 */
package org.belritia.apps.bettysbrain.agents.mentors.control;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.mentors.control.behaviors.DeliverEditingWithoutQuizzingFeedback;
import org.belritia.apps.bettysbrain.agents.mentors.control.behaviors.DeliverPostQuizFeedback;
import org.belritia.apps.bettysbrain.agents.mentors.control.behaviors.DeliverUnpromptedSupport;
import org.belritia.apps.bettysbrain.agents.mentors.control.behaviors.PromptedConversationBehavior;
import org.belritia.apps.bettysbrain.agents.mentors.control.sensors.EditingWithoutQuizzingSensor;
import org.belritia.apps.bettysbrain.agents.mentors.control.sensors.PostQuizFeedbackSensor;
import org.belritia.apps.bettysbrain.agents.mentors.shared.behaviors.AskAboutEmotions;
import org.belritia.apps.bettysbrain.agents.mentors.shared.sensors.AskAboutEmotionsSensor;
import org.belritia.apps.bettysbrain.agents.mentors.shared.sensors.HelpNeededSensor;
import org.belritia.apps.bettysbrain.agents.sensors.app.CurrentAppContext;
import org.belritia.apps.bettysbrain.agents.sensors.causalmapquiz.LastQuiz;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractAgentService;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.actions.RemoveKey;
import org.belritia.caile.agentkit.behavior.composites.GuardedBehavior;
import org.belritia.caile.agentkit.behavior.composites.Selector;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.agentkit.behavior.conditions.ValueEquals;
import org.belritia.caile.agentkit.behavior.conditions.ValueExists;
import org.belritia.caile.agentkit.behavior.decorators.Repeat;
import org.belritia.caile.conversation.sensors.ConversationRequestSensor;

public class ControlMentorAgentService extends AbstractAgentService {
    /**
     * Kept so serviceShutDown can release the services that the constructor retained through this
     * same object.
     */
    private final BehaviorUtils utils;

    @Inject
    protected ControlMentorAgentService(BehaviorUtils utils, @Named("mentor_agent_service") Agent agent) {
        super(agent, utils.blackboard);
        this.utils = utils;
        // Paired with the releaseServices call in serviceShutDown, so each constructed service
        // must be matched by one shutdown.
        utils.retainServices();

        // The prompted-conversation guard looks up convo-request-key in the namespace named by
        // agent.getRole(), which is the same role value handed to this sensor.
        installSensor(new ConversationRequestSensor(utils.bus, agent.getRole(), agent));
        installSensor(new CurrentAppContext(utils.bus, agent));
        installSensor(new LastQuiz(utils.bus, utils.quizActivity, agent));
        // This sensor and the HelpNeeded, PostQuizFeedback and EditingWithoutQuizzing sensors each
        // expose, through getNamespaceFor(agent), the namespace that their guard below reads.
        installSensor(new AskAboutEmotionsSensor(agent));
        installSensor(new HelpNeededSensor(agent, utils));
        installSensor(new PostQuizFeedbackSensor(utils.bus, utils.quizActivity, agent));
        installSensor(new EditingWithoutQuizzingSensor(agent, utils));

        this.installBehavior(createRootBehavior(agent, utils));
    }

    /**
     * Every branch wraps its core behavior the same way.
     * doWithCapabilitiesAndLockedCausalMapActivityView grants the map-edit capability with the
     * causal map view locked, and doWithAppAndConvoControl runs that under the agent's app and
     * conversation control.
     */
    private Behavior createRootBehavior(Agent agent, BehaviorUtils utils) {
        // Fires while the help-needed key exists. Once DeliverUnpromptedSupport has finished,
        // RemoveKey deletes the key, so the next pass of the loop skips this branch.
        Behavior unpromptedSupportBehavior = new GuardedBehavior(new ValueExists(false, HelpNeededSensor.getNamespaceFor(agent), "help-needed-key"),
                utils.doInSequence(
                        utils.doWithAppAndConvoControl(
                                agent,
                                utils.doWithCapabilitiesAndLockedCausalMapActivityView(
                                        agent, new DeliverUnpromptedSupport(agent, utils), utils.causalMapCapability("map-edit")), false),
                        new RemoveKey(HelpNeededSensor.getNamespaceFor(agent), "help-needed-key")
                )
        );
        // Unlike the other branches, this guard tests that convo-request-key equals true rather
        // than that it merely exists. No RemoveKey step follows, so this branch does not clear its
        // own trigger.
        Behavior promptedConversationBehavior =
                new GuardedBehavior(new ValueEquals(false, agent.getRole(), "convo-request-key", true),
                        utils.doWithAppAndConvoControl(
                                agent,
                                utils.doWithCapabilitiesAndLockedCausalMapActivityView(
                                        agent, new PromptedConversationBehavior(agent, utils, "Hey there! Have a question?"), utils.causalMapCapability("map-edit")), false)
                );
        // Same pattern as the help-needed branch, but triggered by the ask-about-emotions key and
        // running the shared AskAboutEmotions survey.
        Behavior emotionSurveyBehavior = new GuardedBehavior(new ValueExists(false, AskAboutEmotionsSensor.getNamespaceFor(agent), "ask-about-emotions-key"),
                utils.doInSequence(
                        utils.doWithAppAndConvoControl(
                                agent,
                                utils.doWithCapabilitiesAndLockedCausalMapActivityView(
                                        agent, new AskAboutEmotions(agent, utils), utils.causalMapCapability("map-edit")), false),
                        new RemoveKey(AskAboutEmotionsSensor.getNamespaceFor(agent), "ask-about-emotions-key")
                )
        );
        // Triggered by the post-quiz key, which is removed only after the quiz walkthrough step in
        // the sequence has run.
        Behavior postQuizBehavior = new GuardedBehavior(new ValueExists(false, PostQuizFeedbackSensor.getNamespaceFor(agent), "deliver-post-quiz-feedback-key"),
                utils.doInSequence(
                        utils.doWithAppAndConvoControl(
                                agent,
                                utils.doWithCapabilitiesAndLockedCausalMapActivityView(
                                        agent, new DeliverPostQuizFeedback(agent, utils), utils.causalMapCapability("map-edit")), false),
                        new RemoveKey(PostQuizFeedbackSensor.getNamespaceFor(agent), "deliver-post-quiz-feedback-key")
                )
        );
        Behavior editingWithoutQuizzingBehavior = new GuardedBehavior(new ValueExists(false, EditingWithoutQuizzingSensor.getNamespaceFor(agent), "deliver-editing-without-quizzing-feedback-key"),
                utils.doInSequence(
                        utils.doWithAppAndConvoControl(
                                agent,
                                utils.doWithCapabilitiesAndLockedCausalMapActivityView(
                                        agent, new DeliverEditingWithoutQuizzingFeedback(agent, utils), utils.causalMapCapability("map-edit")), false),
                        new RemoveKey(EditingWithoutQuizzingSensor.getNamespaceFor(agent), "deliver-editing-without-quizzing-feedback-key")
                )
        );
        // The selector tries the branches in list order, so the list sets priority: a pending
        // help-needed request is handled before a conversation request, and
        // editing-without-quizzing feedback comes last. Repeat restarts the selector after every
        // pass.
        Behavior root = new Repeat(new Selector(Lists.newArrayList(unpromptedSupportBehavior, promptedConversationBehavior, emotionSurveyBehavior, postQuizBehavior, editingWithoutQuizzingBehavior)));
        return new Sequence(root);
    }

    /**
     * Nothing to start here, because services were retained and sensors installed in the
     * constructor.
     */
    @Override
    protected void serviceStartUp() {

    }

    @Override
    protected void serviceShutDown() throws Exception {
        // Releases what the constructor retained through utils.retainServices.
        utils.releaseServices();
    }
}
