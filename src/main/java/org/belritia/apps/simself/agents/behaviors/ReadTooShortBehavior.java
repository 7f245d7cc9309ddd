package org.belritia.apps.simself.agents.behaviors;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.belritia.apps.simself.agents.sensors.ReadingTimeSensor;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.actions.RemoveKey;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.agentkit.behavior.conditions.ValueEquals;
import org.belritia.caile.agentkit.behavior.decorators.BeforeAndAfterDecorator;
import org.belritia.caile.conversation.behaviors.ConversationStartEndDecorator;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.services.EventBusService;

public class ReadTooShortBehavior {
  private ReadTooShortBehavior() {
    // private constructor exists for all-static class only
  }

  /**
   * Sometimes, the student clicks on several pages in a row.
   * @return A behavior. When it runs, it sends a prompt to the student asking why the clicked
   *         on several pages in a row.
   */
  public static Behavior create(EventBusService bus, final Agent addressee,
                                Activity conversationActivity,
                                Activity resourceActivity) {
    // The prompt object is what incoming choice and continue events are matched against, and its
    // name becomes the blackboard key for the stored choice, so renaming "ReadTooShort-1" changes
    // where the answer is found.
    Prompt prompt1 = new Prompt(
      "ReadTooShort-1",
      "You're reading of the previous page was too short. Why is that?");
    // NOTE: the selected choice is stored under the addressee's role as the blackboard namespace.
    List<Choice> choices = ImmutableList.of(
      new Choice("searching-choice",
        "I'm searching for a specific page."),
      new Choice("will-read-longer-choice",
        "Oh, oops. I'll read a page longer next time.")
    );

    Prompt prompt2 = new Prompt("ReadTooShort-2", "Okay. Do your best.");

    // The continue prompt is sent only after the multiple-choice step finishes, which happens once
    // the student's choice has been written to the blackboard.
    Behavior target = new Sequence(
                        new SendMultipleChoicePromptBehavior(bus, addressee, conversationActivity,
                                                             prompt1, choices, addressee.getRole()),
                        new SendContinuePromptBehavior(bus, conversationActivity, addressee, prompt2, "I will."));
    // The two prompts are wrapped as one conversation so they are shown together rather than as
    // separate exchanges.
    Behavior startEnd =
      ConversationStartEndDecorator.create(
        target,
        bus,
        addressee,
        conversationActivity);

    // Runs only when the resource activity's read-too-short flag is true; afterwards the flag is
    // removed so the same short read does not prompt again.
    return new BeforeAndAfterDecorator(
      new ValueEquals(false, resourceActivity.getName(), ReadingTimeSensor.READ_TOO_SHORT, true),
      startEnd,
      new RemoveKey(resourceActivity.getName(), ReadingTimeSensor.READ_TOO_SHORT),
      BeforeAndAfterDecorator.AfterPolicy.IF_BEFORE_SUCCEEDS);
  }}
