/*
 * Builds a two-step sequence that shows a multiple-choice prompt and then branches on the answer.
 */
package org.belritia.caile.conversation.behaviors;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.agentkit.behavior.conditions.Always;
import org.belritia.caile.agentkit.behavior.decorators.SwitchOnKey;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.services.EventBusService;

public class PromptAndSwitch {
    private PromptAndSwitch() {}

    public static Behavior create(
            EventBusService bus,
            Prompt p,
            Agent speaker,
            List<Choice> choices,
            Map<String, Behavior> behaviorMap,
            Activity conversationActivity,
            String namespace) {
        // The prompt step stores the chosen choice's name under namespace and the prompt's name,
        // and SwitchOnKey reads that same key, so behaviorMap keys must be choice names. For
        // example, picking choice yes on prompt q1 runs behaviorMap.get(yes). The Always(false)
        // argument is handed to SwitchOnKey as its last argument.
        final List<Behavior> behaviors = ImmutableList.of(
                new SendMultipleChoicePrompt(bus, speaker, conversationActivity, p, choices, namespace),
                new SwitchOnKey(namespace, p.getName(), behaviorMap, new Always(false)));

        return new Sequence(behaviors);
    }
}
