/*
 * Builds a mentor agent from injected problem lists. The constructor installs sensors that watch
 * the bus and a single root behavior. That behavior keeps choosing, in priority order, among
 * unprompted support (guarded by a help-needed key), a prompted conversation (guarded by a
 * conversation-request flag equal to true) and an emotion survey (guarded by an ask-about-emotions
 * key). Each branch runs with app and conversation control and with the causal map activity view
 * locked under a "map-edit" capability. Services retained in the constructor are released at
 * shutdown.
 */
package org.belritia.apps.bettysbrain.agents.mentors.skill;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.mentors.control.behaviors.PromptedConversationBehavior;
import org.belritia.apps.bettysbrain.agents.mentors.shared.behaviors.AskAboutEmotions;
import org.belritia.apps.bettysbrain.agents.mentors.shared.sensors.AskAboutEmotionsSensor;
import org.belritia.apps.bettysbrain.agents.mentors.shared.sensors.HelpNeededSensor;
import org.belritia.apps.bettysbrain.agents.mentors.skill.behaviors.DeliverUnpromptedSupport;
import org.belritia.apps.bettysbrain.agents.sensors.app.CurrentAppContext;
import org.belritia.apps.bettysbrain.agents.sensors.causalmapquiz.LastQuiz;
import org.belritia.apps.bettysbrain.agents.sensors.causalreasoningtutorial.LastProblemSubmission;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractAgentService;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.actions.RemoveKey;
import org.belritia.caile.agentkit.behavior.composites.GuardedBehavior;
import org.belritia.caile.agentkit.behavior.composites.Selector;
import org.belritia.caile.agentkit.behavior.conditions.ValueEquals;
import org.belritia.caile.agentkit.behavior.conditions.ValueExists;
import org.belritia.caile.agentkit.behavior.decorators.Repeat;
import org.belritia.caile.conversation.sensors.ConversationRequestSensor;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;

public class SkillFeedbackMentorAgentService extends AbstractAgentService {
	/**
	 * Kept so that serviceShutDown can release the services retained in the constructor.
	 */
	private final BehaviorUtils utils;
	

	
	@Inject
	protected SkillFeedbackMentorAgentService(BehaviorUtils utils,
			@Named("mentor_agent_service") Agent agent,  List<CausalReasoningProblem> causalReasoningProblems,
			List<CausalMapQuizProblem> causalMapQuizProblems, List<ReadingProblem> readingProblems) {
		// The blackboard passed here is the one whose keys the guards below test.
		super(agent, utils.blackboard);
		this.utils = utils;
		// Paired with releaseServices in serviceShutDown.
		utils.retainServices();
		//set up sensors
		installSensor(new ConversationRequestSensor(utils.bus, agent.getRole(), agent));
		installSensor(new CurrentAppContext(utils.bus, agent));
		installSensor(new LastQuiz(utils.bus, utils.quizActivity, agent));
		installSensor(new LastProblemSubmission(utils.bus, agent));
		// Fully qualified because three sensor classes share the simple name
		// LastProblemSubmission, one per tutorial package.
		installSensor(new org.belritia.apps.bettysbrain.agents.sensors.readingtutorial.LastProblemSubmission(utils.bus, agent));
		installSensor(new org.belritia.apps.bettysbrain.agents.sensors.causalmapquiztutorial.LastProblemSubmission(utils.bus, agent));
		// The unprompted-support guard reads "help-needed-key" under this sensor's namespace.
		installSensor(new HelpNeededSensor(agent, utils));
		installSensor(new AskAboutEmotionsSensor(agent));
		//set up behaviors
		installBehavior(createRootBehavior(agent, utils, causalReasoningProblems, readingProblems, causalMapQuizProblems));
	}
	
	
	
	private Behavior createRootBehavior(final Agent agent, final BehaviorUtils utils, final List<CausalReasoningProblem> causalReasoningProblems, final List<ReadingProblem> readingProblems, final List<CausalMapQuizProblem> quizzingProblems) {
		// After the support behavior finishes, RemoveKey deletes the help-needed key so this
		// branch does not fire again until the key is set anew.
		Behavior unpromptedSupportBehavior = new GuardedBehavior(new ValueExists(false, HelpNeededSensor.getNamespaceFor(agent), "help-needed-key"), utils.doInSequence(utils.doWithAppAndConvoControl(agent, utils.doWithCapabilitiesAndLockedCausalMapActivityView(agent, new DeliverUnpromptedSupport(agent, utils, causalReasoningProblems, readingProblems, quizzingProblems), utils.causalMapCapability("map-edit")), false), new RemoveKey(HelpNeededSensor.getNamespaceFor(agent), "help-needed-key")));
		// Unlike the other two branches, this one removes no key after the conversation.
		Behavior promptedConversationBehavior = new GuardedBehavior(new ValueEquals(false, agent.getRole(), "convo-request-key", true), utils.doWithAppAndConvoControl(agent, utils.doWithCapabilitiesAndLockedCausalMapActivityView(agent, new PromptedConversationBehavior(agent, utils, "Hey there! Have a question?"), utils.causalMapCapability("map-edit")), false));
		
	// Same shape as the unprompted branch: the ask-about-emotions key is removed once the survey
	// has run.
	Behavior emotionSurveyBehavior = new GuardedBehavior(new ValueExists(false, AskAboutEmotionsSensor.getNamespaceFor(agent), "ask-about-emotions-key"), utils.doInSequence(utils.doWithAppAndConvoControl(agent, utils.doWithCapabilitiesAndLockedCausalMapActivityView(agent, new AskAboutEmotions(agent, utils), utils.causalMapCapability("map-edit")), false), new RemoveKey(AskAboutEmotionsSensor.getNamespaceFor(agent), "ask-about-emotions-key")));
		
		
		// List order sets priority: pending help outranks a conversation request, which outranks
		// the emotion survey. Repeat keeps the selection running.
		Behavior root = 
				new Repeat(new Selector(Lists.newArrayList(unpromptedSupportBehavior, promptedConversationBehavior, emotionSurveyBehavior)));
		return root;
	}



	/**
	 * Nothing to start here, since every sensor and behavior is installed in the constructor.
	 */
	@Override
	protected void serviceStartUp() {
		
		
	}

	@Override
	protected void serviceShutDown() throws Exception {
		utils.releaseServices();
		
	}
	
	

}
