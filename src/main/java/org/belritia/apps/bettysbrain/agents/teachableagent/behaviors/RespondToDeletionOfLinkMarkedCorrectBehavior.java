/*
 * Builds the agent's reaction when the user deletes a link that had been marked correct. It reads
 * the deleted link from the blackboard, asks the user why, and answers according to the chosen
 * reason. Each answer id is paired with a reply in a map handed to promptAndSwitch along with the
 * choice list, and the undo answer also re-adds the link. After the exchange, both
 * LastDeletedLinkReasoner blackboard keys are removed. The whole sequence runs with the map-edit
 * capability, a locked causal map activity view, and app and conversation control set to 15
 * seconds.
 */
package org.belritia.apps.bettysbrain.agents.teachableagent.behaviors;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.reasoners.LastDeletedLinkReasoner;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;

public class RespondToDeletionOfLinkMarkedCorrectBehavior extends DynamicBehavior {

    /**
     * Prompt id shared by the question and every reply in this dialogue.
     */
    public static String RESPOND_TO_DELETION_OF_LINK_MARKED_CORRECT = "respond-to-deletion-of-link-marked-correct";
    public static String READING_CHOICE = "reading-choice";
    public static String MISTAKE_CHOICE = "mistake-choice";
    public static String QUIZ_CHOICE = "quiz-choice";
    public static String OOPS_CHOICE = "oops-choice";

    private final Agent actor;
    private final BehaviorUtils utils;

    public RespondToDeletionOfLinkMarkedCorrectBehavior(Agent actor, BehaviorUtils utils) {
        this.actor = actor;
        this.utils = utils;
    }

    @Override
    public Behavior createBehavior() {

        try {
            // The deleted link is stored as XML under the LastDeletedLinkReasoner namespace.
            // Parsing restores its source, target, sign, label and center, all of which are needed
            // if the user undoes the delete.
            String linkXml = context.blackboard.get(LastDeletedLinkReasoner.getNamespaceFor(actor),
                    "link-marked-correct").asString();

            StringReader reader = new StringReader(linkXml);
            CausalLink link = CausalLink.readXml(reader);

            Prompt whyDeleteLinkMarkedCorrect = new Prompt(RESPOND_TO_DELETION_OF_LINK_MARKED_CORRECT, "Why did you just delete the link from "
                    + link.getSource().getName()
                    + " to "
                    + link.getTarget().getName()
                    + "? You had marked it as being right.");

            Prompt responseToUserReading = new Prompt(RESPOND_TO_DELETION_OF_LINK_MARKED_CORRECT, "Oh. Okay. That makes sense.");
            Prompt responseToMistake = new Prompt(RESPOND_TO_DELETION_OF_LINK_MARKED_CORRECT, "Alright. Thanks for explaining.");
            Prompt responseToQuizRevelation = new Prompt(RESPOND_TO_DELETION_OF_LINK_MARKED_CORRECT, "Okay. But remember that if the link ever appears in a correct question, " +
                    "then it's definitely one of the right links.<br /><br />Even if the link appears in a wrong question later, it's still " +
                    "right if it appeared in just one correct question.");
            Prompt responseToUndelete = new Prompt(RESPOND_TO_DELETION_OF_LINK_MARKED_CORRECT, "Sounds good. That makes a lot of sense to me.");

            // choices and behaviorMap are filled side by side, and each choice id is also the key
            // of its reply. READING_CHOICE leads to the understanding reply, and QUIZ_CHOICE leads
            // to the reminder about links that appeared in a correct question.
            List<Choice> choices = Lists.newArrayList();
            Map<String, Behavior> behaviorMap = Maps.newHashMap();

            choices.add(new Choice(READING_CHOICE, "I did, but I read something that made me change my mind."));
            behaviorMap.put(READING_CHOICE, utils.sendContinuePrompt(actor, responseToUserReading, "Okay good."));
            choices.add(new Choice(MISTAKE_CHOICE, "I did. But I think that it was a mistake."));
            behaviorMap.put(MISTAKE_CHOICE, utils.sendContinuePrompt(actor, responseToMistake, "No problem."));
            choices.add(new Choice(QUIZ_CHOICE, "Your last quiz made me think this link is wrong."));
            behaviorMap.put(QUIZ_CHOICE, utils.sendContinuePrompt(actor, responseToQuizRevelation, "Gotcha. Thanks for the reminder."));
            choices.add(new Choice(OOPS_CHOICE, "Did I? Maybe I shouldn't have deleted it. (cancels the delete action)"));

            // Undoing the delete re-adds the link as marked correct.
            List<Behavior> behaviors = Lists.newArrayList();
            // The reply is shown first; the view then switches to the causal map, where the link
            // is rebuilt from every field parsed above.
            behaviors.add(utils.sendContinuePrompt(actor, responseToUndelete, "Yeah, me too :)"));
            behaviors.add(utils.switchToCausalMap(actor));
            behaviors.add(utils.addCausalLink(actor, link.getSource(), link.getTarget(), link.getSign(), link.getLabel(), link.getCenter(), LinkConfidence.CORRECT));

            behaviorMap.put(OOPS_CHOICE, new Sequence(behaviors));

            behaviors = Lists.newArrayList();
            behaviors.add(utils.promptAndSwitch(actor, whyDeleteLinkMarkedCorrect, choices, behaviorMap));
            // Both keys are removed only after the question and the chosen reply have run,
            // clearing the record of this deletion.
            behaviors.add(utils.removeBlackboardKey(LastDeletedLinkReasoner.getNamespaceFor(actor), "link-marked-correct-deleted"));
            behaviors.add(utils.removeBlackboardKey(LastDeletedLinkReasoner.getNamespaceFor(actor), "link-marked-correct"));

            // The capability and view-lock wrapper goes inside doWithAppAndConvoControl, which is
            // given 15 seconds and false.
            Behavior root = utils.doWithAppAndConvoControl(actor, 15, TimeUnit.SECONDS,
                    utils.doWithCapabilitiesAndLockedCausalMapActivityView(actor,
                            new Sequence(behaviors),
                            utils.causalMapCapability("map-edit")),
                    false);

            return root;
        }
        catch (XMLStreamException e) {
            // XMLStreamException is checked, so propagate always wraps and throws it; the null
            // return exists only to satisfy the compiler.
            Throwables.propagate(e);
            return null;
        }
    }
}
