/*
 * Runs a dialog in which the teachable agent tells the user what it knows about one concept in the
 * user's causal map. create builds a sequence of switching to the causal map, asking which
 * concept, and answering, wrapped with the "map-edit" causal map capability and a locked causal
 * map view. The first nested behavior offers every entity name plus a cancel option; the user's
 * pick is then read from the blackboard under the actor's role and ASK_FOR_CONCEPT_PROMPT by the
 * second, which builds highlight steps and continue prompts listing the links that end at the
 * entity, then those that start from it. Both nested behaviors are dynamic, so each builds its
 * steps from the map as it is when the behavior runs.
 */
package org.belritia.apps.bettysbrain.agents.teachableagent.behaviors;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.belritia.apps.bettysbrain.Presentation;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;

public class EntityQuestionBehavior {
  /**
   * Also serves as the blackboard key from which the chosen answer is read back when the answer is
   * built.
   */
  public static final String ASK_FOR_CONCEPT_PROMPT = "ask-for-concept-prompt";

  /**
   * The answer sequence begins by testing that the reply is not this value, so picking "Nevermind"
   * stops the sequence there.
   */
  public static final String CANCEL_CHOICE = "cancel";

  private static String ANSWER_CONCEPT_QUESTION_PROMPT_NOTHING = "answer-concept-question-prompt-nothing";
  private static String ANSWER_CONCEPT_QUESTION_PROMPT_INTRO = "answer-concept-question-prompt-intro";
  private static String ANSWER_CONCEPT_QUESTION_PROMPT_CONT = "answer-concept-question-prompt-continued";
  
  public static Behavior create(Agent actor, BehaviorUtils utils) {
    return utils.doWithCapabilitiesAndLockedCausalMapActivityView(actor,
        utils.doInSequence(
            utils.switchToCausalMap(actor),
            new GetMapEntityFromUserBehavior(actor, utils),
            new AnswerConceptQuestionBehavior(actor, utils)),
        utils.causalMapCapability("map-edit"));
  }

  private static class GetMapEntityFromUserBehavior extends DynamicBehavior {
    private final Agent actor;
    private final BehaviorUtils utils;
    
    public GetMapEntityFromUserBehavior(Agent actor, BehaviorUtils utils) {
      this.actor = actor;
      this.utils = utils;
    }

    @Override
    public Behavior createBehavior() {
      // Read when the behavior runs, so entities added since create was called are offered.
      CausalMap map = utils.userMap.getMap();
      Prompt p = new Prompt(ASK_FOR_CONCEPT_PROMPT, "Okay. Which concept?");
      List<String> entityNames = Lists.newArrayList();
      for (Entity e : map.getEntities()) {
        entityNames.add(e.getName());
      }
      // Natural String order is case-sensitive, so "Water" sorts before "algae".
      Collections.sort(entityNames);
      List<Choice> choices = Lists.newArrayList();
      // The cancel choice is always first; each entity choice uses its name as id, so the stored
      // answer is the name that findEntityByName later looks up.
      choices.add(new Choice(CANCEL_CHOICE, "Nevermind"));
      for (String name : entityNames) {
        choices.add(new Choice(name, name));
      }
      
      return utils.sendMultipleChoicePrompt(actor, p, choices);
    }
    

    @Override
    public void onInitialize() {
      try {
        // Retained here and released in onTerminate so the user map stays held while the prompt is
        // open; a checked failure is rethrown unchecked.
        utils.userMap.retain();
      } catch (Exception e) {
        Throwables.propagate(e);
      }
      super.onInitialize();
    }

    @Override
    public void onTerminate(Status status) {
      try {
        // Matches the retain in onInitialize, whatever status the behavior ends with.
        utils.userMap.release();
      } catch (Exception e) {
        Throwables.propagate(e);
      }
      super.onTerminate(status);
    }
  }

  private static class AnswerConceptQuestionBehavior extends DynamicBehavior {
    private final Agent actor;
    private final BehaviorUtils utils;
    
    public AnswerConceptQuestionBehavior(Agent actor, BehaviorUtils utils) {
      this.actor = actor;
      this.utils = utils;
    }
    
    public Behavior createBehavior() {
      CausalMap map = utils.userMap.getMap();
      // The reply stored under the prompt id is the choice id: either an entity name or the cancel
      // value.
      Entity entity = map.findEntityByName(context.blackboard.get(actor.getRole(), ASK_FOR_CONCEPT_PROMPT).asString());
      List<Behavior> behaviors = Lists.newArrayList();
      
      // Every branch starts with the cancel test and a clearing of existing highlights.
      behaviors.add(utils.testValueNotEquals(actor, ASK_FOR_CONCEPT_PROMPT, CANCEL_CHOICE));
      behaviors.add(utils.clearCausalMapHighlights(actor));
      
      // With no matching entity, the sequence only tests for cancel and clears highlights.
      if (entity == null) {
        Behavior b = new Sequence(behaviors);
        b.setContext(context);
        return b;
      } else if (map.findCausalLinksByEntityName(entity.getName()).size() == 0) {
        Prompt prompt = new Prompt(ANSWER_CONCEPT_QUESTION_PROMPT_NOTHING,
            Presentation.addHtmlTags("You haven't taught me anything about <b>" + entity.getName() + "</b> yet."));
        behaviors.add(utils.highlightEntity(actor, entity));
        behaviors.add(utils.sendContinuePrompt(actor, prompt));
        behaviors.add(utils.clearCausalMapHighlights(actor));
        Behavior b = new Sequence(behaviors);
        b.setContext(context);
        return b;
      } else {
        behaviors.add(utils.highlightEntity(actor, entity));
        
        String text = "Here's what I know about " + entity.getName() + ":<br />";
        Prompt prompt = new Prompt(ANSWER_CONCEPT_QUESTION_PROMPT_INTRO, Presentation.addHtmlTags(text));
        behaviors.add(utils.sendContinuePrompt(actor, prompt));
        
        // Numbering runs on across both loops: with two incoming links and one outgoing link the
        // lines are numbered 1, 2 and 3.
        int index = 1;
        for (CausalLink link : map.findCausalLinksByTarget(entity)) {
          // Reads as "<source> <causes> <entity> to <effect>", with the effect text colored by the
          // link's sign and always in plural form.
          text = 
              Integer.toString(index++) + ". " + 
              link.getSource().getName() + " "+
              Presentation.causes(link.getSource().getPlurality()) + " " +
              entity.getName() + " to " +
              Presentation.formatWithColor(
                  Presentation.getEffectString(link.getSign(), Entity.Plurality.PLURAL),
                  Presentation.getEffectColor(link.getSign()));
          prompt = new Prompt(ANSWER_CONCEPT_QUESTION_PROMPT_CONT, Presentation.addHtmlTags(text));
          // For incoming links the source is highlighted before the link; for outgoing links
          // below, the link comes before the target.
          behaviors.add(utils.highlightEntity(actor, link.getSource()));
          behaviors.add(utils.highlightCausalLink(actor, link));
          behaviors.add(utils.sendContinuePrompt(actor, prompt));
        }
        for (CausalLink link : map.findCausalLinksBySource(entity)) {
          text = 
              Integer.toString(index++) + ". " + 
              entity.getName() + " " +
              Presentation.causes(entity.getPlurality()) + " " +
              link.getTarget().getName() + " to " +
              Presentation.formatWithColor(
                  Presentation.getEffectString(link.getSign(), Entity.Plurality.PLURAL),
                  Presentation.getEffectColor(link.getSign()));
          prompt = new Prompt(ANSWER_CONCEPT_QUESTION_PROMPT_CONT, Presentation.addHtmlTags(text));
          behaviors.add(utils.highlightCausalLink(actor, link));
          behaviors.add(utils.highlightEntity(actor, link.getTarget()));
          behaviors.add(utils.sendContinuePrompt(actor, prompt));
        }
        
        // A closing message follows the link list, then all highlights are cleared.
        prompt = new Prompt(ANSWER_CONCEPT_QUESTION_PROMPT_CONT,
            Presentation.addHtmlTags("And that's everything I know about " + entity.getName() + "."));
        behaviors.add(utils.sendContinuePrompt(actor, prompt));
        
        behaviors.add(utils.clearCausalMapHighlights(actor));

        return new Sequence(behaviors);
      }
    }
  }

}
