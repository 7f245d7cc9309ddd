/*
 * Builds the agent's check-in when the user has gone idle. It asks whether the user is still
 * there, offering three apologetic answers. The same follow-up then comes whichever answer is
 * chosen, since sendMultipleChoicePrompt is given no per-choice branch. Both prompts run in
 * sequence under the map-edit capability with the causal map activity view locked. That is wrapped
 * in app and conversation control, given 20 seconds, 15 seconds and false.
 */
package org.belritia.apps.bettysbrain.agents.teachableagent.behaviors;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;

public class UserIdleResponseBehavior {

    public static String USER_IDLE_RESPONSE_PROMPT = "user-idle-response-prompt";
    public static String DISTRACTED_CHOICE = "distracted-choice";
    public static String READING_CHOICE = "reading-choice";
    public static String LEFT_COMPUTER_CHOICE = "left-computer-choice";

    public static Behavior create(Agent actor, BehaviorUtils utils) {

        // The user's name is read when create runs, so it is fixed into the prompt text at build
        // time.
        Prompt idlePrompt = new Prompt(USER_IDLE_RESPONSE_PROMPT, utils.userName() + "? Are you still there? We have work to do.");

        Prompt followUpPrompt = new Prompt(USER_IDLE_RESPONSE_PROMPT, "Okay. I just want to make sure we have time to go through" +
                " everything I need to learn.");

        List<Choice> choices = Lists.newArrayList();
        choices.add(new Choice(DISTRACTED_CHOICE, "Sorry, I got distracted."));
        choices.add(new Choice(READING_CHOICE, "Sorry, I was reading."));
        choices.add(new Choice(LEFT_COMPUTER_CHOICE, "Sorry, I had to leave the computer for a few minutes."));


        Behavior root =
                utils.doWithAppAndConvoControl(actor, 20, TimeUnit.SECONDS, 15, TimeUnit.SECONDS,
                utils.doWithCapabilitiesAndLockedCausalMapActivityView(actor,
                        utils.doInSequence(
                                utils.sendMultipleChoicePrompt(actor, idlePrompt, choices),
                                utils.sendContinuePrompt(actor, followUpPrompt, "Don't worry! We'll get everything done.")),
                        utils.causalMapCapability("map-edit")),
                false);

        return root;
    }
}
