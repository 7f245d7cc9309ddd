/*
 * Turns a list of prompts into a Sequence of SendContinuePrompt steps, one per prompt in list
 * order. Each step uses the default Continue button and waits for its own continue request.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.conversation;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.services.EventBusService;

public class SendContinuePrompts {

   private SendContinuePrompts() {
   }

   public static Behavior create(EventBusService bus,  Activity conversationActivity, Agent actor, List<Prompt> prompts) {
      List<Behavior> behaviors = Lists.newArrayList();

      // An empty list yields a Sequence with no children.
      for (Prompt p : prompts) {
         behaviors.add(new SendContinuePrompt(bus, conversationActivity, actor, p));
      }

      return new Sequence(behaviors);
   }

}
