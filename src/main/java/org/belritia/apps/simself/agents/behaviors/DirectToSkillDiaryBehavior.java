/*
 * Builds the conversation that sends the student to the skill diary after finishing a plan step.
 * create assembles a sequence: a congratulation the user acknowledges, then a yes/no question
 * whose answer picks one of two follow-up prompts, then a switch to the skill diary tab. That
 * sequence runs inside a conversation start/end wrapper. It is guarded by a key in the
 * DirectToSkillDiaryReasoner namespace for the actor, and the key is removed after a run, so the
 * conversation waits until the reasoner sets it again.
 */
package org.belritia.apps.simself.agents.behaviors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.belritia.apps.simself.agents.reasoners.DirectToSkillDiaryReasoner;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.actions.RemoveKey;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.agentkit.behavior.conditions.ValueExists;
import org.belritia.caile.agentkit.behavior.decorators.BeforeAndAfterDecorator;
import org.belritia.caile.conversation.behaviors.ConversationStartEndDecorator;
import org.belritia.caile.conversation.behaviors.PromptAndSwitch;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.services.EventBusService;

/**
 * A small conversation to direct the student to their skill diary.
 */
public class DirectToSkillDiaryBehavior {
  /**
   * Only the static factory is meant to be used; no instances are created.
   */
  private DirectToSkillDiaryBehavior() {}

  public static Behavior create(
      EventBusService bus,
      AgentAvatarService avatars,
      Agent actor,
      Agent user,
      Activity conversationActivity,
      Activity skillDiaryActivity) {
    Prompt prompt1 = new Prompt("direct-to-skill-diary-1",
        "Nice! You just finished a step of your plan. Great work!");

    Prompt prompt2 = new Prompt("direct-to-skill-diary-2",
        "Now's a good time to think about how your plan is going. " +
            "Do you think you are making progress towards your goal?");

    Prompt prompt3a = new Prompt("direct-to-skill-diary-3a",
        "That's great! Why don't you think about that a little bit. As you think, you " +
            "should update your skill diary. This will help you think about how to make " +
            "even better plans in the future.");

    Prompt prompt3b = new Prompt("direct-to-skill-diary-3b",
        "Oh no, I'm sorry to hear that! When this happens, it's a good idea to " +
        "think about why you're having trouble. As you think, you " +
          "should update your skill diary. This will help you think about how to make " +
          "better plans in the future.");
    // Choice ids must match the keys of behaviorMap below, because PromptAndSwitch receives both
    // and pairs each choice with its branch by id.
    List<Choice> choices = Lists.newArrayList(
        new Choice("choice-yes", "I think I am!"),
        new Choice("choice-no", "I don't think so...")
    );
    Map<String, Behavior> behaviorMap = Maps.newHashMap();

    // Both answers end with the same "Okay" reply; they differ only in the encouragement text of
    // prompt3a and prompt3b.
    behaviorMap.put("choice-yes", new SendContinuePromptBehavior(
        bus,
        conversationActivity,
        actor,
        prompt3a,
        "Okay"
    ));

    behaviorMap.put("choice-no", new SendContinuePromptBehavior(
        bus,
        conversationActivity,
        actor,
        prompt3b,
        "Okay"
    ));

    // Steps run in order, so the tab switch comes only after the chosen follow-up prompt is
    // acknowledged, and it happens whichever answer was picked.
    Behavior target = new Sequence(
        new SendContinuePromptBehavior(bus, conversationActivity, actor, prompt1, "Thanks!"),
        PromptAndSwitch.create(bus, prompt2, actor, choices, behaviorMap, conversationActivity, actor.getRole()),
        new SwitchTab(bus, actor, skillDiaryActivity)
    );

    Behavior startEnd = ConversationStartEndDecorator.create(
        target,
        bus,
        actor,
        conversationActivity);

    // Only have this behavior run if the reasoner set its key, then remove the key
    return new BeforeAndAfterDecorator(
        new ValueExists(false, DirectToSkillDiaryReasoner.getNamespaceFor(actor), "key"),
        startEnd,
        new RemoveKey(DirectToSkillDiaryReasoner.getNamespaceFor(actor), "key"),
        BeforeAndAfterDecorator.AfterPolicy.IF_BEFORE_SUCCEEDS
    );
  }
}
