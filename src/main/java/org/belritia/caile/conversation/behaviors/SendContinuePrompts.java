/*
 * Turns a list of prompts into a sequence of continue-prompt steps, one per prompt, run in list
 * order.
 */
package org.belritia.caile.conversation.behaviors;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.services.EventBusService;

public class SendContinuePrompts {
    private SendContinuePrompts() {}

    public static Behavior create(
            EventBusService bus,
            Activity conversationActivity,
            Agent actor,
            List<Prompt> prompts) {
        final List<Behavior> behaviors = Lists.newArrayList();
        // Each step uses the default Continue label and waits for its own prompt, so a continue
        // press only advances the step whose prompt it names.
        for (Prompt p : prompts) {
            behaviors.add(new SendContinuePrompt(bus, conversationActivity, actor, p));
        }
        return new Sequence(behaviors);
    }
}
