/*
 * Decides at build time what progress feedback to give and returns the steps as one sequence:
 * switch to the causal map, an intro, a progress verdict, an optional shortcut-relations tip, an
 * encouragement, and finally a step that stores the current map. The verdict rests on the share of
 * the user's links that are incorrect against the expert map, compared with the same share for the
 * map stored at the last delivery when one exists. Shortcut detection asks CausalReasoner whether
 * the expert map reaches the user's effect through a short chain. The map saved at the end becomes
 * the baseline for the next delivery.
 */
package org.belritia.apps.bettysbrain.agents.mentors.control.behaviors;

import com.google.common.collect.Sets;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.modules.coherence.protocols.CoherenceModuleProtocol;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.util.MapScorer;
import org.belritia.caile.services.PersistenceException;

public class DeliverUnpromptedSupport extends DynamicBehavior {
    /**
     * Store key that holds the user's map as XML between deliveries; getEndingBehavior writes it
     * and createBehavior reads it first.
     */
    private static final String PREVIOUS_MAP_KEY = "deliver-unprompted-support-previous-map-key";
    private static final String INTRO_PROMPT = "unprompted-support-intro";
    private static final String MAP_PROGRESS_PROMPT = "map-progress-prompt";
    private static final String ENCOURAGEMENT_PROMPT = "encouragement-prompt";
    private static final String SHORTCUT_PROMPT = "shortcut-prompt";

    private final Agent actor;
    private final BehaviorUtils utils;
    /**
     * Baseline for mapProgressPrompt. When nothing is stored, it keeps the value from an earlier
     * build on this instance, which is null on the first build. getEndingBehavior overwrites it
     * with the current map.
     */
    private CausalMap previousMap;

    public DeliverUnpromptedSupport(Agent actor, BehaviorUtils utils) {
        this.actor = actor;
        this.utils = utils;
    }

    @Override
    public Behavior createBehavior() {
        try {
            String previousMapText = utils.store.getValue(PREVIOUS_MAP_KEY);
            if (previousMapText != null) {
                StringReader mapReader = new StringReader(previousMapText);
                previousMap = CausalMap.readXml(mapReader);
            }
        }
        catch (XMLStreamException | PersistenceException e) {
            // Parse and store failures are rethrown unchecked, so building the behavior fails
            // instead of giving feedback against a half-loaded baseline.
            throw new RuntimeException("Error loading previous causal map in unprompted support module");
        }

        // Argument order matters here. getIntroBehavior runs first and compares against the loaded
        // baseline; only then does getEndingBehavior replace previousMap with the current map. If
        // the two were swapped, the current map would be compared with itself.
        return utils.doInSequence(
                getIntroBehavior(),
                utils.sendContinuePrompt(actor, new Prompt(ENCOURAGEMENT_PROMPT, "Keep at it. I know you and " + utils.taName() + " can get this done!")),
                getEndingBehavior()
        );
    }

    private Behavior getIntroBehavior() {
        Prompt introPrompt = new Prompt(INTRO_PROMPT, "Alright, " + utils.userName() + ". It's time to take a look at your progress.<br /><br />Hmm.....");
        Prompt mapProgressPrompt = mapProgressPrompt();

        CausalMap currentMap = utils.userMap.getMap();

        // Counts the user's links that the expert map treats as shortcuts; see isShortcutLink.
        int numShortcuts = 0;
        for (CausalLink link : currentMap.getCausalLinks()) {
            if (isShortcutLink(link, utils.expertMap))
                numShortcuts++;
        }

        // Shortcut feedback needs at least four links and at least one shortcut. For example, a
        // three-link map with two shortcuts, or a ten-link map with none, gets only the intro and
        // progress prompts.
        if (currentMap.getCausalLinks().size() < 4 || numShortcuts == 0) {
            return utils.doInSequence(
                    utils.switchToCausalMap(actor),
                    utils.sendContinuePrompt(actor, introPrompt),
                    utils.sendContinuePrompt(actor, mapProgressPrompt));
        }
        else {
            // One to three shortcuts gives the milder "Some of the problems" wording, while four
            // or more falls through to "A lot of the problems". Both paths publish a
            // ReadSupportingFeedbackDeliveredEvent naming page-25 after the tip.
            if (numShortcuts <= 3) {
                Prompt shortcutPrompt = new Prompt(SHORTCUT_PROMPT, "Some of the problems on your map are related to <i>shortcut relations</i>. " +
                        "A shortcut relation is a <b>direct relation</b> that explains the effect of a <b>chain of relations</b>." +
                        "<br /><br />To learn more about shortcut relations, take a look at the <i>Teacher's Guide</i> page called <b>Tip #2: Be Careful About Shortcut Relations</b>.");
                return utils.doInSequence(
                        utils.switchToCausalMap(actor),
                        utils.sendContinuePrompt(actor, introPrompt),
                        utils.sendContinuePrompt(actor, mapProgressPrompt),
                        utils.sendContinuePrompt(actor, shortcutPrompt),
                        utils.publishEvent(new CoherenceModuleProtocol.ReadSupportingFeedbackDeliveredEvent(actor, Sets.newHashSet("page-25")))
                );
            }

            Prompt shortcutPrompt = new Prompt(SHORTCUT_PROMPT, "A lot of the problems on your map are related to <i>shortcut relations</i>. " +
                    "A shortcut relation is a <b>direct relation</b> that explains the effect of a <b>chain of relations</b>." +
                    "<br /><br />To learn more about shortcut relations, take a look at the <i>Teacher's Guide</i> page called <b>Tip #2: Be Careful About Shortcut Relations</b>.");

            return utils.doInSequence(
                    utils.switchToCausalMap(actor),
                    utils.sendContinuePrompt(actor, introPrompt),
                    utils.sendContinuePrompt(actor, mapProgressPrompt),
                    utils.sendContinuePrompt(actor, shortcutPrompt),
                    utils.publishEvent(new CoherenceModuleProtocol.ReadSupportingFeedbackDeliveredEvent(actor, Sets.newHashSet("page-25")))
            );
        }
    }

    // A link that is not in the expert map counts as a shortcut when the expert map
    // produces the same effect through a chain of at most five links.
    private boolean isShortcutLink(CausalLink testLink, CausalMap criterionMap) {
        CausalLink expertLink = criterionMap.findCausalLinkBySourceTargetName(testLink.getSource().getName(), testLink.getTarget().getName());
        // A link matching an expert link in source name, target name and sign is correct, so it is
        // not a shortcut. A same-named expert link with the opposite sign is tested like a missing
        // link.
        if (expertLink != null && testLink.hasSameSourceNameTargetNameSignAs(expertLink)) {
            return false;
        }
        else {
            // Any sign other than INCREASE is treated as a decrease.
            CausalQuestion.Effect userEffect = null;
            if (testLink.getSign().equals(CausalLink.Sign.INCREASE))
                userEffect = CausalQuestion.Effect.INCREASES;
            else
                userEffect = CausalQuestion.Effect.DECREASES;

            // The question always asks whether the source increases the target. The answer's
            // direction, INCREASE or DECREASE, is then checked against the user's sign.
            AnsweredQuestion.Answer expertAnswer = CausalReasoner.getAnswer(criterionMap, new CausalQuestion(criterionMap.findEntityByName(testLink.getSource().getName()),
                    criterionMap.findEntityByName(testLink.getTarget().getName()), CausalQuestion.Effect.INCREASES));

            // Example: the user links A to C with increase, and the expert map has A increases B
            // and B increases C. The expert answer is INCREASE, which matches the user's sign, and
            // the answer uses two links, which is no more than five, so the link counts as a
            // shortcut. A six-link chain would not count.
            if (((expertAnswer.equals(AnsweredQuestion.Answer.INCREASE) && userEffect.equals(CausalQuestion.Effect.INCREASES)) ||
                    (expertAnswer.equals(AnsweredQuestion.Answer.DECREASE) && userEffect.equals(CausalQuestion.Effect.DECREASES))) &&
                    CausalReasoner.getLinksInAnswer(criterionMap, new CausalQuestion(criterionMap.findEntityByName(testLink.getSource().getName()),
                            criterionMap.findEntityByName(testLink.getTarget().getName()), CausalQuestion.Effect.INCREASES)).size() <= 5) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Serializes the user's map now, at build time, so the stored XML is the map as it stood
     * before the prompts were shown; the returned step only writes that string. previousMap is
     * also set to this map.
     */
    private Behavior getEndingBehavior() {
        try {
            previousMap = utils.userMap.getMap();
            StringWriter mapWriter = new StringWriter();
            previousMap.writeXml(mapWriter);

            return utils.setPersistenceValue(PREVIOUS_MAP_KEY, mapWriter.toString());
        }
        catch (XMLStreamException e) {
            throw new RuntimeException("Error saving causal map in unprompted support module");
        }
    }

    /**
     * Picks one verdict from the current map's incorrect-link share and, when a baseline exists,
     * the previous map's share. Shares fall into three bands: above 0.66, from 0.33 to 0.66
     * inclusive, and below 0.33. For example, 4 of 6 incorrect is about 0.667, which is above 0.66
     * and so in the top band.
     */
    private Prompt mapProgressPrompt() {
        CausalMap currentMap = utils.userMap.getMap();

        // Maps with fewer than four links get a "work to do" message before any ratio is taken,
        // which also keeps the division below away from zero links.
        if (currentMap.getCausalLinks().isEmpty()) {
            return new Prompt(MAP_PROGRESS_PROMPT, "You don't have any links on " + utils.taName() + "'s map yet. It looks like you have quite a bit of work to do!.");
        }
        else if (currentMap.getCausalLinks().size() < 4) {
            return new Prompt(MAP_PROGRESS_PROMPT, "You don't have very many links on " + utils.taName() + "'s map yet. It looks like you have quite a bit of work to do!");
        }

        // Share of links counted incorrect against the expert map; for example, 3 incorrect out of
        // 10 gives 0.3, the lowest band.
        double currentMapIncorrectLinkPercentage = (double)MapScorer.getNumIncorrectLinks(currentMap, utils.expertMap) / currentMap.getCausalLinks().size();
        // An empty previous map gives no ratio to compare against
        if (previousMap == null || previousMap.getCausalLinks().isEmpty()) {
            // With no usable baseline, the verdict depends on the current band alone.
            if (currentMapIncorrectLinkPercentage > 0.66) {
                return new Prompt(MAP_PROGRESS_PROMPT, "Well...it looks like " + utils.taName() + "'s map has a lot of incorrect links on it.");
            }
            else if (currentMapIncorrectLinkPercentage >= 0.33) {
                return new Prompt(MAP_PROGRESS_PROMPT, "Not bad. There are some incorrect links on " + utils.taName() + "'s map, but there are also some correct links.");
            }
            else {
                return new Prompt(MAP_PROGRESS_PROMPT, "This is looking pretty good! A lot of the links on " + utils.taName() + "'s map are correct. You're making good progress.");
            }
        }

        // The divisor is non-zero here, because an empty previous map has already returned above.
        double previousMapIncorrectLinkPercentage = (double)MapScorer.getNumIncorrectLinks(previousMap, utils.expertMap) / previousMap.getCausalLinks().size();

        // The outer tests pick the current band and the inner tests pick the previous band, giving
        // nine verdicts.
        if (currentMapIncorrectLinkPercentage > 0.66) {
            if (previousMapIncorrectLinkPercentage > 0.66) {
                return new Prompt(MAP_PROGRESS_PROMPT, "Well...it looks like " + utils.taName() + "'s map still has a lot of incorrect links on it.");
            }
            else if (previousMapIncorrectLinkPercentage >= 0.33) {
                return new Prompt(MAP_PROGRESS_PROMPT, "Uh oh. It looks like " + utils.taName() + "'s map has been getting worse! " +
                        "A lot of the links on " + utils.taGender().getOwnerPronoun() + " map are wrong.");
            }
            else {
                return new Prompt(MAP_PROGRESS_PROMPT, "Uh oh. It looks like " + utils.taName() + "'s map has been getting a lot worse! " +
                        "Most of the links on " + utils.taGender().getOwnerPronoun() + " map are wrong.");
            }
        }
        else if (currentMapIncorrectLinkPercentage >= 0.33) {
            if (previousMapIncorrectLinkPercentage > 0.66) {
                // Example: previous 8 of 10 incorrect (0.8) and current 5 of 10 (0.5) land here,
                // moving from the top band to the middle one.
                return new Prompt(MAP_PROGRESS_PROMPT, "Well...it looks like " + utils.taName() + "'s map has gotten a bit better. Nice work!");
            }
            else if (previousMapIncorrectLinkPercentage >= 0.33) {
                return new Prompt(MAP_PROGRESS_PROMPT, "Well...it looks like " + utils.taName() + "'s map is still pretty good. There are some correct links and some incorrect links " +
                        "on it.");
            }
            else {
                // Middle band now but lowest before, so the share of incorrect links has risen.
                return new Prompt(MAP_PROGRESS_PROMPT, "Well...it looks like " + utils.taName() + "'s map has gotten a bit worse.");
            }
        }
        else {
            if (previousMapIncorrectLinkPercentage > 0.66) {
                // Lowest band now after the top band before, the largest improvement the bands can
                // show.
                return new Prompt(MAP_PROGRESS_PROMPT, "Well...it looks like " + utils.taName() + "'s map has gotten a lot better! That's awesome!");
            }
            else if (previousMapIncorrectLinkPercentage >= 0.33) {
                return new Prompt(MAP_PROGRESS_PROMPT, "Well...it looks like " + utils.taName() + "'s map has gotten a bit better. Nice work!");
            }
            else {
                return new Prompt(MAP_PROGRESS_PROMPT, "Well...it looks like " + utils.taName() + "'s map is still in very good shape. Good.");
            }
        }
    }
}
