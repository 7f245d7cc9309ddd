/*
 * Builds, each time it runs, the menu the teachable agent shows when the user asks to talk,
 * choosing the options from the current app context on the blackboard. In the default context it
 * offers the concept question only when the user map has entities, the cause-and-effect question
 * only when it has causal links, and the quiz always; in any other context only cancel is offered.
 * The choices go to promptAndSwitch with a map from choice id to the behavior to run next.
 */
package org.belritia.apps.bettysbrain.agents.teachableagent.behaviors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.sensors.app.CurrentAppContext;
import org.belritia.apps.bettysbrain.models.AppContext;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;

/**
 * The conversation the teachable agent offers when the user asks to talk.
 */
public class PromptedConversationBehavior extends DynamicBehavior {
  
  public static final String PROMPTED_CONVERSATION_PROMPT = "ta-prompted-conversation-prompt";
  
  public static final String ENTITY_QUESTION_CHOICE = "entity-question-choice";
  public static final String CAUSAL_QUESTION_CHOICE = "causal-question-choice";
  public static final String QUIZ_CHOICE = "quiz-choice";
  public static final String CANCEL_CHOICE = "cancel-choice";
  
  private final Agent actor; 
  private final BehaviorUtils utils;
  
  public PromptedConversationBehavior(Agent actor, BehaviorUtils utils) {
    this.actor = actor;
    this.utils = utils;
  }

  @Override
  public Behavior createBehavior() {
    // Read at run time from the CurrentAppContext sensor's namespace, so the menu follows the
    // latest context.
    String currentContextName = context.blackboard
        .get(CurrentAppContext.getNamespaceFor(actor), "app-context-key")
        .asString();
    
    Prompt p = new Prompt(PROMPTED_CONVERSATION_PROMPT, "Hey, what's up?");
    List<Choice> choices = Lists.newArrayList();
    Map<String, Behavior> behaviorMap = Maps.newHashMap();
    
    // Only offer choices that apply for the current app context
    if (currentContextName.equals(AppContext.DEFAULT_NAME)) {
      if (utils.userMap.getEntities().size() > 0) {
        choices.add(new Choice(ENTITY_QUESTION_CHOICE,
            "I'd like you to tell me what you know about a concept."));
        // The follow-up behaviors are built now, whether or not the user picks them.
        behaviorMap.put(ENTITY_QUESTION_CHOICE, EntityQuestionBehavior.create(actor, utils));
      }
      if (utils.userMap.getCausalLinks().size() > 0) {
        choices.add(new Choice(CAUSAL_QUESTION_CHOICE,
            "I have a cause-and-effect question for you."));
        behaviorMap.put(CAUSAL_QUESTION_CHOICE, CausalQuestionBehavior.create(actor, utils));
      }
      choices.add(new Choice(QUIZ_CHOICE,
          "I need you to go take a quiz now, please."));
      behaviorMap.put(QUIZ_CHOICE, QuizBehavior.create(actor, utils));
    }
    // Always added last, and with no entry in behaviorMap, so no follow-up behavior is mapped to
    // it.
    choices.add(new Choice(CANCEL_CHOICE, "Nothing, nevermind."));
    
    return utils.promptAndSwitch(actor, p, choices, behaviorMap);
  }
}
