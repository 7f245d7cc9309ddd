/*
 * Asks a conversation activity to show a null prompt for the actor, and completes once the
 * activity confirms it with a NullPromptShownEvent. createEvent supplies the ShowNullPromptEvent
 * for the PublishAndWait base.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.conversation;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class SendNullPromptBehavior extends PublishAndWait {
   private final Activity conversationActivity;
   private final Prompt prompt;

   public SendNullPromptBehavior(EventBusService bus, Activity conversationActivity, Agent actor, Prompt prompt) {
      super(bus, actor);
      this.conversationActivity = conversationActivity;
      this.prompt = prompt;
   }

   @Override
   protected Event createEvent() {
      return new ConversationCommandProtocol.ShowNullPromptEvent(conversationActivity, actor, prompt);
   }

   @Subscribe
   public void handleNullPromptShown(ConversationUpdateProtocol.NullPromptShownEvent event) {
      // Unlike the continue-prompt handlers, this one also matches the actor, so a confirmation of
      // the same prompt for another agent in the same activity does not end this behavior.
      if (event.getActor().equals(actor) && event.getActivity().equals(conversationActivity) && event.getPrompt().equals(prompt)) {
         done();
      }
   }
}
