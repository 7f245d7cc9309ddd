/*
 * Sets up the teachable agent: the constructor retains shared services through BehaviorUtils,
 * installs five sensors and two reasoners that feed the blackboard, and installs one behavior
 * tree. The tree waits two seconds, then repeats a Selector over three guarded behaviors: a
 * prompted conversation when a conversation request is flagged, a reply when a link marked correct
 * was deleted, and a reply when the user is idle. Each guard reads a flag that the sensors or
 * reasoners set on the blackboard. Services retained in the constructor are released in
 * serviceShutDown; serviceStartUp does nothing.
 */
package org.belritia.apps.bettysbrain.agents.teachableagent;

import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.reasoners.LastDeletedLinkReasoner;
import org.belritia.apps.bettysbrain.agents.reasoners.UserIdleReasoner;
import org.belritia.apps.bettysbrain.agents.sensors.UserActivitySensor;
import org.belritia.apps.bettysbrain.agents.sensors.app.CurrentAppContext;
import org.belritia.apps.bettysbrain.agents.sensors.causalmap.LastDeletedLink;
import org.belritia.apps.bettysbrain.agents.sensors.causalmapquiz.SelectedQuizQuestion;
import org.belritia.apps.bettysbrain.agents.teachableagent.behaviors.PromptedConversationBehavior;
import org.belritia.apps.bettysbrain.agents.teachableagent.behaviors.RespondToDeletionOfLinkMarkedCorrectBehavior;
import org.belritia.apps.bettysbrain.agents.teachableagent.behaviors.UserIdleResponseBehavior;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractAgentService;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.actions.Wait;
import org.belritia.caile.agentkit.behavior.composites.Selector;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.agentkit.behavior.conditions.ValueEquals;
import org.belritia.caile.agentkit.behavior.decorators.Repeat;
import org.belritia.caile.conversation.sensors.ConversationRequestSensor;

public class TeachableAgentService extends AbstractAgentService {

	private final BehaviorUtils utils;

	@Inject
	protected TeachableAgentService(BehaviorUtils utils, @AppModule.TeachableAgentAnnotation Agent agent) {
		super(agent, utils.blackboard);
		this.utils = utils;

		// Paired with releaseServices in serviceShutDown; removing either side unbalances the
		// shared services' retain count.
		utils.retainServices();

		// Install sensors.
		installSensor(new ConversationRequestSensor(utils.bus, agent.getRole(), agent));
		installSensor(new LastDeletedLink(utils.bus, utils.causalMapActivity, agent));
		installSensor(new CurrentAppContext(utils.bus, agent));
		installSensor(new SelectedQuizQuestion(utils.bus, utils.quizActivity, agent));
		installSensor(new UserActivitySensor(utils.bus, utils.userAgent, utils.session, agent));

		// Install reasoners.
		installReasoner(new LastDeletedLinkReasoner(agent));
		// The threshold passed is 300*1000 + 60*1000 = 360000.
		installReasoner(new UserIdleReasoner(/*5 minutes*/300*1000 + /*60 seconds*/60*1000, utils.session, agent));

		// Install top-level behavior.
		installBehavior(createRootBehavior(utils));
	}

	private Behavior createRootBehavior(final BehaviorUtils utils) {
		// Runs only while "convo-request-key" is true for this agent, wrapping the conversation in
		// app and conversation control.
		Behavior promptedConversationBehavior = utils.doGuarded(
			utils.testValueEquals(getAgent(), "convo-request-key", true),
			utils.doWithAppAndConvoControl(
				getAgent(),
				new PromptedConversationBehavior(getAgent(), utils),
				false));
		
		// Guard reads the "link-marked-correct-deleted" flag from the namespace of
		// LastDeletedLinkReasoner installed above.
		Behavior respondToDeletionOfLinkMarkedCorrectBehavior = utils.doGuarded(
				new ValueEquals(false, LastDeletedLinkReasoner.getNamespaceFor(getAgent()),
						"link-marked-correct-deleted", true),
				new RespondToDeletionOfLinkMarkedCorrectBehavior(getAgent(), utils));

		// Guard reads the "user-is-idle" flag written in UserIdleReasoner's namespace.
		Behavior userIdleResponseBehavior = utils.doGuarded(
				new ValueEquals(false, UserIdleReasoner.getNamespaceFor(getAgent()), "user-is-idle", true),
				UserIdleResponseBehavior.create(getAgent(), utils));

		// The Selector's list order sets priority: a pending conversation request is tried before
		// the deletion reply, and both before the idle reply; Repeat keeps reevaluating them.
		Behavior psh = new Repeat(
			new Selector(
				Lists.newArrayList(
					promptedConversationBehavior,
					respondToDeletionOfLinkMarkedCorrectBehavior,
					userIdleResponseBehavior)));
		
		// The two-second Wait runs once before the repeating selector starts.
		return new Sequence(Lists.newArrayList(new Wait(2, TimeUnit.SECONDS), psh));
	}

	@Override
	protected void serviceStartUp() throws Exception {
	}

	@Override
	protected void serviceShutDown() throws Exception {
		utils.releaseServices();
	}

}
