/*
 * Shows one prompt with a continue button in a conversation activity, and finishes when continue
 * is pressed on that same prompt. createEvent builds the ShowContinuePromptEvent for the
 * PublishAndWait base. The handler compares both activity and prompt, so continue requests for
 * other prompts are ignored.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.conversation;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class SendContinuePrompt extends PublishAndWait {

   private final Activity conversationActivity;
   private final Prompt prompt;
   private final String buttonText;

   /**
    * Shorter form that labels the button "Continue".
    */
   public SendContinuePrompt(EventBusService bus,  Activity conversationActivity, Agent actor, Prompt prompt) {
      this(bus, conversationActivity, actor, prompt, "Continue");
   }

   public SendContinuePrompt(EventBusService bus,  Activity conversationActivity, Agent actor, Prompt prompt, String buttonText) {
      super(bus, actor);
      this.conversationActivity = conversationActivity;
      this.prompt = prompt;
      this.buttonText = buttonText;
   }

   @Override
   protected Event createEvent() {
      return new ConversationCommandProtocol.ShowContinuePromptEvent(conversationActivity, actor, prompt, buttonText);
   }

   @Subscribe
   public void handleContinueRequested(ConversationCommandProtocol.ContinueRequestedEvent event) {
      // Matching on the prompt lets several of these wait in one activity without a single
      // continue request ending all of them.
      if (event.getActivity().equals(conversationActivity) && event.getPrompt().equals(prompt)) {
         done();
      }
   }
}
