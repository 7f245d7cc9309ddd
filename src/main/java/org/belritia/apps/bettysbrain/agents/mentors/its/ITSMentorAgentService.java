/*
 * Runs the ITS mentor agent by wiring sensors and a feedback reasoner to one root behavior tree.
 * Sensors and the reasoner write keys into the shared blackboard that is passed to the superclass.
 * The root behavior repeatedly offers four guarded branches in a fixed priority order: unprompted
 * help, a learner-requested conversation, ITS feedback, and an emotion survey. Branches that react
 * to a key remove it after running, so the same trigger is not handled twice. Services retained in
 * the constructor are released on shutdown.
 */
package org.belritia.apps.bettysbrain.agents.mentors.its;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.mentors.control.behaviors.DeliverUnpromptedSupport;
import org.belritia.apps.bettysbrain.agents.mentors.control.behaviors.PromptedConversationBehavior;
import org.belritia.apps.bettysbrain.agents.mentors.its.behaviors.DeliverITSFeedback;
import org.belritia.apps.bettysbrain.agents.mentors.its.reasoners.ITSFeedbackReasoner;
import org.belritia.apps.bettysbrain.agents.mentors.its.sensors.ITSCausalMapStatisticsSensor;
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

public class ITSMentorAgentService extends AbstractAgentService {
    
    /**
     * Every sensor, the reasoner and the behavior are installed before construction ends, and
     * serviceStartUp adds nothing further.
     */
    @Inject
    protected ITSMentorAgentService(final BehaviorUtils utils, @Named("mentor_agent_service") Agent agent) {
        super(agent, utils.blackboard);
        this.utils = utils;
        // Paired with releaseServices in serviceShutDown; the two calls bracket the lifetime of
        // this service.
        this.utils.retainServices();
        // The conversation request sensor is keyed on the agent's role, and the prompted
        // conversation guard reads "convo-request-key" from that same role namespace.
        installSensor(new ConversationRequestSensor(utils.bus, agent.getRole(), agent));
        installSensor(new CurrentAppContext(utils.bus, agent));
        installSensor(new LastQuiz(utils.bus, utils.quizActivity, agent));
        installSensor(new ITSCausalMapStatisticsSensor(agent, utils));
        installSensor(new AskAboutEmotionsSensor(agent));
        installSensor(new HelpNeededSensor(agent, utils));
        
        // ITSFeedbackReasoner writes "feedback-link-key" into its own namespace, which the
        // itsHintFeedback branch watches.
        installReasoner(new ITSFeedbackReasoner(agent, utils));
        
        installBehavior(createRootBehavior(agent, utils));
    }
    
    /**
     * Each branch is a guard over a blackboard value plus the work to do when it holds. The
     * Selector tries them in list order, so help-needed beats a learner request, which beats
     * feedback, which beats the emotion survey.
     */
    private Behavior createRootBehavior(Agent agent, BehaviorUtils utils) {
        Behavior b = null;
        
        // support behavior
        Behavior unpromptedSupportBehavior = 
                new GuardedBehavior(
                        new ValueExists(false, HelpNeededSensor.getNamespaceFor(agent), "help-needed-key"), 
                        utils.doInSequence(
                                utils.doWithAppAndConvoControl(agent, utils.doWithCapabilitiesAndLockedCausalMapActivityView(agent,
                                        new DeliverUnpromptedSupport(agent, utils), utils.causalMapCapability("map-edit")), false),
                                new RemoveKey(HelpNeededSensor.getNamespaceFor(agent), "help-needed-key")));
        
        // Runs only when the conversation request key under the agent's role equals true. Unlike
        // the other branches, it removes no key afterwards.
        Behavior promptedConversationBehavior = 
                new GuardedBehavior(
                        new ValueEquals(false, agent.getRole(), "convo-request-key", true),
                        utils.doWithAppAndConvoControl(agent, utils.doWithCapabilitiesAndLockedCausalMapActivityView(agent, 
                                new PromptedConversationBehavior(agent, utils, "Hey there! Have a question?"), utils.causalMapCapability("map-edit")), false));
        
        // The feedback is delivered directly, without the app, conversation and map-view wrapper
        // the other three branches use. The key is then removed so the same feedback link is not
        // handled again.
        Behavior itsHintFeedback = utils.doGuarded(
                new ValueExists(false, ITSFeedbackReasoner.getNamespaceFor(agent), "feedback-link-key"),
                utils.doInSequence(
                        new DeliverITSFeedback(agent, utils),
                        new RemoveKey(ITSFeedbackReasoner.getNamespaceFor(agent), "feedback-link-key")));
        
        // This branch has the same shape as the help branch: it asks about emotions under locked
        // map-edit capability and app and conversation control, then clears
        // "ask-about-emotions-key".
        Behavior emotionSurveyBehavior = 
        		new GuardedBehavior(
        				new ValueExists(false, AskAboutEmotionsSensor.getNamespaceFor(agent), "ask-about-emotions-key"), 
        				utils.doInSequence(
        						utils.doWithAppAndConvoControl(agent, utils.doWithCapabilitiesAndLockedCausalMapActivityView(agent,
        								new AskAboutEmotions(agent, utils), utils.causalMapCapability("map-edit")), false),
                                    new RemoveKey(AskAboutEmotionsSensor.getNamespaceFor(agent), "ask-about-emotions-key")));
        
        // Repeat keeps re-running the Selector, so the guards are checked again on each pass and a
        // key that appears later is picked up.
        b = new Repeat(
                new Selector(
                        Lists.newArrayList(
                                unpromptedSupportBehavior, promptedConversationBehavior, itsHintFeedback, emotionSurveyBehavior)));
                  
        // The single repeating selector is wrapped in a one-child Sequence, which is what gets
        // installed as the root.
        return new Sequence(b);
    }

    @Override
    protected void serviceStartUp() {
        //nothing
    }

    @Override
    protected void serviceShutDown() throws Exception {
        // Releases the services retained in the constructor.
        utils.releaseServices();
    }
    
    private final BehaviorUtils utils;
}
