package org.belritia.apps.simself.agents.behaviors;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.services.EventBusService;

/**
 * A conversation where the agent says hello.
 */
public class HelloWorldConversation {
  /**
   * Only the static build method is meant to be used.
   */
  private HelloWorldConversation() {}

  /**
   * Build an instance of the hello world conversation.
   *
   * The agent opens by saying hello, and the user presses continue.
   */
  public static Behavior build(EventBusService bus, Activity conversationActivity, Agent actor) {
    // A single prompt, not wrapped in ConversationStartEndDecorator, unlike the other
    // conversations in this package.
    Prompt prompt = new Prompt("HelloWorld", "Oh! Hello there, world!");
    return new SendContinuePromptBehavior(bus, conversationActivity, actor, prompt, "Continue");
  }
}
