/*
 * Wires the mentor agent: the constructor installs sensors on the event bus, a reasoner, and a
 * single behavior tree for the agent to run. The tree repeats a selector that offers the prompted
 * conversation first and the skill-diary redirect second. The redirect runs only when
 * DirectToSkillDiaryReasoner has set the key that DirectToSkillDiaryBehavior checks, so the
 * reasoner and that behavior must agree on the namespace for this agent.
 */
package org.belritia.apps.simself.agents;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import org.belritia.apps.simself.SimModule;
import org.belritia.apps.simself.agents.behaviors.DirectToSkillDiaryBehavior;
import org.belritia.apps.simself.agents.behaviors.PromptedConversationBehavior;
import org.belritia.apps.simself.agents.reasoners.DirectToSkillDiaryReasoner;
import org.belritia.apps.simself.agents.sensors.CurrentActivitySensor;
import org.belritia.apps.simself.agents.sensors.StepFinishedSensor;
import org.belritia.apps.simself.agents.sensors.SurveySameAnswersSensor;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.agentkit.AbstractAgentService;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.composites.Selector;
import org.belritia.caile.agentkit.behavior.decorators.Repeat;
import org.belritia.caile.agentkit.memory.BlackboardService;
import org.belritia.caile.conversation.behaviors.ConversationAcceptDecorator;
import org.belritia.caile.conversation.sensors.ConversationRequestSensor;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.modules.survey.models.Survey;
import org.belritia.caile.services.EventBusService;

public class MentorAgentService extends AbstractAgentService {
  @Inject protected MentorAgentService(@SimModule.MentorAgent Agent agent, BlackboardService blackboard,
      EventBusService bus,
      @UserAgent Agent userAgent,
      @Named("CONVERSATION") Activity conversationActivity,
      @SimModule.SkillDiary Activity surveyActivity,
      @Named("science_resources") Activity scienceResourcesActivity,
      @Named("notebook") Activity notebookActivity,
      @SimModule.FlowLineAnnotation Activity flowlineActivity,
      @SimModule.SkillDiary Survey survey,
      AgentAvatarService avatars) {
    super(agent, blackboard);

    // StepFinishedSensor and DirectToSkillDiaryReasoner both receive the flow-line activity. The
    // reasoner also gets the survey activity, which the redirect behavior later switches the user
    // to.
    installSensor(new ConversationRequestSensor(bus, agent.getRole(), agent));
    installSensor(new SurveySameAnswersSensor(bus, surveyActivity, userAgent));
    installSensor(new CurrentActivitySensor(bus));
    installSensor(new StepFinishedSensor(bus, flowlineActivity, agent));

    installReasoner(new DirectToSkillDiaryReasoner(agent, flowlineActivity, surveyActivity));

    // The prompted conversation is wrapped in ConversationAcceptDecorator with the same bus, agent
    // and conversation activity that the inner behavior uses.
    Behavior promptedConvo = ConversationAcceptDecorator.create(
        new PromptedConversationBehavior(agent, bus, conversationActivity), bus, agent, conversationActivity);
    Behavior directToSkillDiary = DirectToSkillDiaryBehavior.create(bus, avatars, agent, userAgent,
        conversationActivity, surveyActivity);

    // Repeat restarts the selector after each pass, and the selector tries promptedConvo before
    // directToSkillDiary, so the argument order sets priority between the two conversations.
    Behavior root = new Repeat(
        new Selector(promptedConvo, directToSkillDiary)
    );
    installBehavior(root);
  }

  @Override protected void serviceStartUp() throws Exception {

  }

  @Override protected void serviceShutDown() throws Exception {

  }
}
