/*
 * Picks one causal-map hint after each new quiz that is not perfect, and publishes it to the
 * blackboard under this reasoner's namespace. update spots a new quiz by its identifier, then
 * setFeedbackFlag reads the sensor's ordered incorrect links and takes one of two paths. A quiz
 * whose entity group name matches no expert group uses the single finalQuiz fields; any other quiz
 * uses the per-group maps. On either path, a hint whose link was added or deleted as suggested is
 * replaced by a new one, and an unfollowed hint is repeated or raised one level. A writeHintKeys
 * overload then publishes the link XML, level, type, group and repeat flag.
 */
package org.belritia.apps.bettysbrain.agents.mentors.its.reasoners;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.mentors.its.behaviors.DeliverITSFeedback;
import org.belritia.apps.bettysbrain.agents.mentors.its.sensors.ITSCausalMapStatisticsSensor;
import org.belritia.apps.bettysbrain.agents.sensors.causalmapquiz.LastQuiz;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.Reasoner;
import org.belritia.caile.agentkit.memory.BlackboardReader;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.EntityGroup;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.util.XmlReader;

public class ITSFeedbackReasoner implements Reasoner {
    private final Agent owner;
    private final BehaviorUtils utils;
    private final String namespace;

    /**
     * Per-group hint state. The three maps are filled and cleared together, so a group present in
     * one of them is present in all three.
     */
    private Map<EntityGroup, CausalLink> feedbackLinks;
    private Map<EntityGroup, HintType> feedbackHintTypes;
    private Map<EntityGroup, Integer> feedbackHintLevels;

    /**
     * Hint state for quizzes whose group is not in the expert map. A null link means no hint has
     * been chosen yet; the link, type and level are set or cleared together.
     */
    private CausalLink finalQuizFeedbackLink;
    private HintType finalQuizHintType;
    private Integer finalQuizHintLevel;
    /**
     * Recomputed on every feedback pass and published under REPEATED_HINT_KEY; true means the hint
     * written is the same one, at the same level, as before.
     */
    private boolean repeatedHint;

    /**
     * Cached most recent quiz. Its identifier decides whether a blackboard quiz is new, and its
     * entity group name picks the feedback path.
     */
    private QuizData lastQuiz;

    /**
     * Keys written under this reasoner's namespace. ENTITY_GROUP_KEY holds either the group's name
     * or FINAL_QUIZ_VALUE.
     */
    public static final String FEEDBACK_LINK_KEY = "feedback-link-key";
    public static final String HINT_LEVEL_KEY = "hint-level-key";
    public static final String HINT_TYPE_KEY = "hint-type-key";
    public static final String ENTITY_GROUP_KEY = "entity-group-key";
    public static final String REPEATED_HINT_KEY = "repeated-hint-key";

    public  static final String FINAL_QUIZ_VALUE = "final-quiz";

    /**
     * Levels rise with each unfollowed hint: ADD_LINK hints are capped at 4 and DELETE_LINK hints
     * at 3.
     */
    public enum  HintType {
        ADD_LINK,
        DELETE_LINK
    }

    public ITSFeedbackReasoner(Agent owner, BehaviorUtils utils) {
        this.owner = owner;
        this.utils = utils;
        namespace = getNamespaceFor(owner);

        feedbackLinks = Maps.newHashMap();
        feedbackHintTypes = Maps.newHashMap();
        feedbackHintLevels = Maps.newHashMap();
    }

    @Override
    public void initialize() {

    }

    @Override
    public void terminate() {

    }

    @Override
    public void update(BlackboardReader currentState, BlackboardWriter nextState) {
        // newQuiz must run first because it refreshes lastQuiz; the short-circuit also guarantees
        // lastQuiz is non-null before isPerfect is called. For a perfect quiz nothing is written
        // and the stored hint state is kept.
        if (newQuiz(currentState) && !lastQuiz.isPerfect()) {
            setFeedbackFlag(currentState, nextState);
        }
    }

    private void setFeedbackFlag(BlackboardReader currentState, BlackboardWriter nextState) {
        List<CausalLink> orderedIncorrectLinks = Lists.newArrayList();
        // The sensor stores the links as XML, read as link elements inside ordered-incorrect-links
        // under a root element. An empty string leaves the list empty, and the list order decides
        // which incorrect link is preferred.
        String orderedIncorrectLinksString = currentState.get(
                ITSCausalMapStatisticsSensor.getNamespaceFor(owner), "ordered-incorrect-links-key", "");
        if (!orderedIncorrectLinksString.isEmpty()) {
            StringReader reader = new StringReader(orderedIncorrectLinksString);
            try (XmlReader xmlReader = new XmlReader(reader, "root")) {
                orderedIncorrectLinks.addAll(xmlReader.readCollectionElement("ordered-incorrect-links", "link", CausalLink.VALUE_READER));
            } catch (XMLStreamException e) {
                throw new RuntimeException("error reading the ordered incorrect links in ITSFeedbackReasoner");
            }
            reader.close();
        }

        // A null lookup means the quiz's group name is not an expert entity group, so the quiz is
        // handled with the final-quiz state.
        if (utils.expertMap.findEntityGroupByName(lastQuiz.getEntityGroupName()) == null) {
            if (finalQuizFeedbackLink == null) {

                // first feedback from the final quiz

                selectNewFeedbackLink(orderedIncorrectLinks, currentState);
                repeatedHint = false;
            } else if ((finalQuizHintType == HintType.ADD_LINK && utils.userMap.findCausalLinkBySourceTargetName(
                    finalQuizFeedbackLink.getSource().getName(), finalQuizFeedbackLink.getTarget().getName()) != null) ||
                       (finalQuizHintType == HintType.DELETE_LINK && utils.userMap.findCausalLinkBySourceTargetName(
                               finalQuizFeedbackLink.getSource().getName(), finalQuizFeedbackLink.getTarget().getName())
                        == null)) {

                // the last hint was followed: its link was added or deleted as suggested

                finalQuizFeedbackLink = null;
                finalQuizHintType = null;
                finalQuizHintLevel = null;

                selectNewFeedbackLink(orderedIncorrectLinks, currentState);
                repeatedHint = false;

            } else {
                // the last hint wasn't followed: repeat it or raise its level
                repeatedHint = false;

                // repeat the same hint if a new one was delivered less than a minute ago without edits
                String lastHintTimeString = currentState.get(DeliverITSFeedback.getNamespaceFor(owner),
                                                             "new-feedback-delivered-key", "");
                // Time of the last new hint delivered by DeliverITSFeedback. If none was recorded,
                // the hint is never repeated and always escalated.
                if (!lastHintTimeString.isEmpty()) {
                    DateTime lastHintTime = DateTime.parse(lastHintTimeString);
                    DateTime now = utils.session.getCurrentTime();
                    // Example: a hint delivered 45 s ago with 0 edits since is repeated. At 45 s
                    // with 1 edit, or at exactly 60 s with 0 edits, it is escalated instead,
                    // because the test here is a strict < 60.
                    long secondsSinceLastNewHint = new Duration(lastHintTime, now).getStandardSeconds();
                    int edits = utils.coherence.causalMapEditsSince(lastHintTime);

                    if (secondsSinceLastNewHint < 60 && edits == 0) {
                        repeatedHint = true;
                    }
                }

                if (!repeatedHint) {
                    if (finalQuizHintType == HintType.ADD_LINK) {
                        // Example: ADD_LINK at level 3 becomes 4, and at 4 stays 4. DELETE_LINK at
                        // level 3 stays 3.
                        finalQuizHintLevel = Math.min(finalQuizHintLevel + 1, 4);
                    } else if (finalQuizHintType == HintType.DELETE_LINK) {
                        finalQuizHintLevel = Math.min(finalQuizHintLevel + 1, 3);
                    }
                    repeatedHint = false;
                }
            }

            // Each branch above leaves the final-quiz link, type and level set, which
            // writeHintKeys relies on.
            writeHintKeys(nextState);
        } else {
            EntityGroup entityGroup = utils.expertMap.findEntityGroupByName(lastQuiz.getEntityGroupName());
            if (feedbackLinks.get(entityGroup) == null) {

                selectNewFeedbackLink(entityGroup, orderedIncorrectLinks);
                repeatedHint = false;

            } else {

                CausalLink feedbackLink = feedbackLinks.get(entityGroup);
                HintType hintType = feedbackHintTypes.get(entityGroup);
                // Unboxing is safe because the maps are kept in step, so a group with a link also
                // has a level.
                int hintLevel = feedbackHintLevels.get(entityGroup);

                if ((hintType == HintType.ADD_LINK && utils.userMap.findCausalLinkBySourceTargetName(
                        feedbackLink.getSource().getName(), feedbackLink.getTarget().getName()) != null) ||
                    (hintType == HintType.DELETE_LINK && utils.userMap.findCausalLinkBySourceTargetName(
                            feedbackLink.getSource().getName(), feedbackLink.getTarget().getName()) == null)) {

                    // the last hint was followed: its link was added or deleted as suggested

                    feedbackLinks.remove(entityGroup);
                    feedbackHintTypes.remove(entityGroup);
                    feedbackHintLevels.remove(entityGroup);

                    selectNewFeedbackLink(entityGroup, orderedIncorrectLinks);
                    repeatedHint = false;

                } else {
                    // Unlike the final-quiz path, timing here runs from the last quiz rather than
                    // from the last hint delivery, and the limit is inclusive: 60 s and 0 edits
                    // still repeat the hint.
                    int secondsSinceLastQuiz = utils.coherence.secondsSinceLastQuiz(lastQuiz);
                    int edits = utils.coherence.causalMapEditsBetweenQuizzes(lastQuiz);

                    if (secondsSinceLastQuiz <= 60 && edits <= 0) {

                        // if the student hasn't had 1 minute or made any edits, repeat the feedback

                        repeatedHint = true;

                    } else {
                        if (hintType == HintType.ADD_LINK) {
                            hintLevel = Math.min(hintLevel + 1, 4);
                        } else if (hintType == HintType.DELETE_LINK) {
                            hintLevel = Math.min(hintLevel + 1, 3);
                        }

                        // hintLevel is a local copy, so the raised level must be stored back for
                        // the next pass and for writeHintKeys.
                        feedbackHintLevels.put(entityGroup, hintLevel);
                        repeatedHint = false;
                    }
                }
            }

            // Every branch above leaves an entry for entityGroup in all three maps.
            writeHintKeys(entityGroup, nextState);
        }
    }

    /**
     * Serialises the final-quiz hint. The level is stored as the boxed Integer and the type as its
     * enum name.
     */
    private void writeHintKeys(BlackboardWriter nextState) {
        StringWriter writer = new StringWriter();
        try {
            finalQuizFeedbackLink.writeXml(writer);
        } catch (XMLStreamException e) {
            throw new RuntimeException("error writing the feedback link to the blackboard");
        }

        nextState.set(namespace, FEEDBACK_LINK_KEY, writer.toString());
        nextState.set(namespace, HINT_LEVEL_KEY, finalQuizHintLevel);
        nextState.set(namespace, HINT_TYPE_KEY, finalQuizHintType.name());
        nextState.set(namespace, ENTITY_GROUP_KEY, FINAL_QUIZ_VALUE);
        nextState.set(namespace, REPEATED_HINT_KEY, repeatedHint);
    }

    /**
     * Chooses the group with the highest completion percentage below 1.0. A group with no stored
     * statistic reads as 0 through the 0L default, and any score below 1.0 beats the -50 sentinel.
     * Example: scores 0.4, 1.0 and 0.7 select the 0.7 group.
     */
    private void selectNewFeedbackLink(List<CausalLink> orderedIncorrectLinks, BlackboardReader currentState) {
        // The expert map needs at least one entity group, otherwise get(0) throws.
        List<EntityGroup> groups = Lists.newArrayList(utils.expertMap.getEntityGroups().iterator());
        EntityGroup group = groups.get(0);
        double highScore = -50;
        for (int i = 0; i < groups.size(); i++) {
            double score = currentState.get(
                    ITSCausalMapStatisticsSensor.getNamespaceFor(owner),
                    ITSCausalMapStatisticsSensor.createSubmapCompletionPercentageKey(groups.get(i)),
                    0L);
            if (score > highScore && score < 1.0) {
                highScore = score;
                group = groups.get(i);
            }
        }

        // highScore is still -50 only if every group scored 1.0 or more. Otherwise the first
        // incorrect link in the chosen group, in sensor order, gets a delete hint.
        if (highScore != -50) {
            for (CausalLink incorrectLink: orderedIncorrectLinks) {
                if (group.containsCausalLinkByNames(incorrectLink)) {

                    // found an incorrect link in the scope of the current group, delete this

                    finalQuizFeedbackLink = incorrectLink;
                    finalQuizHintType = HintType.DELETE_LINK;
                    finalQuizHintLevel = 1;
                    break;
                }
            }

            // Callers clear or have never set the final-quiz link before this call, so null here
            // means no incorrect link lay in the group.
            if (finalQuizFeedbackLink == null) {

                // however, if there are no incorrect links, select the first missing link in the current group

                CausalLink link = selectLinkFromGroup(group);
                finalQuizFeedbackLink = link;
                finalQuizHintType = HintType.ADD_LINK;
                finalQuizHintLevel = 1;
            }
        } else {
            // Every group is complete. The top incorrect link is used if one exists; otherwise the
            // first missing expert link in the whole map.
            if (orderedIncorrectLinks.isEmpty()) {

                // if there are no incorrect links and no more unfinished groups, do the best you can

                CausalLink link = selectLinkFromEntireMap();
                finalQuizFeedbackLink = link;
                finalQuizHintType = HintType.ADD_LINK;
                finalQuizHintLevel = 1;

            } else {

                // if there are no more entity groups to work on, just give feedback on the top incorrect link

                finalQuizFeedbackLink = orderedIncorrectLinks.get(0);
                finalQuizHintType = HintType.DELETE_LINK;
                finalQuizHintLevel = 1;
            }
        }
    }

    /**
     * Same keys as the final-quiz overload, but the values come from the maps entry for
     * entityGroup, and the group's name is written.
     */
    private void writeHintKeys(EntityGroup entityGroup, BlackboardWriter nextState) {
        StringWriter writer = new StringWriter();
        try {
            feedbackLinks.get(entityGroup).writeXml(writer);
        } catch (XMLStreamException e) {
            throw new RuntimeException("error writing the feedback link to the blackboard");
        }

        nextState.set(namespace, FEEDBACK_LINK_KEY, writer.toString());
        nextState.set(namespace, HINT_LEVEL_KEY, feedbackHintLevels.get(entityGroup));
        nextState.set(namespace, HINT_TYPE_KEY, feedbackHintTypes.get(entityGroup).name());
        nextState.set(namespace, ENTITY_GROUP_KEY, entityGroup.getName());
        nextState.set(namespace, REPEATED_HINT_KEY, repeatedHint);
    }

    /**
     * Same preference as the final-quiz selection: a delete hint for the first incorrect link
     * inside the group, else an add hint for its first missing expert link. Both start at level 1.
     */
    private void selectNewFeedbackLink(EntityGroup entityGroup, List<CausalLink> orderedIncorrectLinks) {
        for (CausalLink incorrectLink: orderedIncorrectLinks) {
            if (entityGroup.containsCausalLinkByNames(incorrectLink)) {
                feedbackLinks.put(entityGroup, incorrectLink);
                feedbackHintTypes.put(entityGroup, HintType.DELETE_LINK);
                feedbackHintLevels.put(entityGroup, 1);
                break;
            }
        }

        // Only reached with no entry for this group, because callers call this when the group has
        // none or after removing it.
        if (feedbackLinks.get(entityGroup) == null) {
            CausalLink link = selectLinkFromGroup(entityGroup);
            feedbackLinks.put(entityGroup, link);
            feedbackHintTypes.put(entityGroup, HintType.ADD_LINK);
            feedbackHintLevels.put(entityGroup, 1);
        }
    }

    /**
     * The first expert link in iteration order that lies in the group and is absent from the user
     * map. If none is missing, the first expert link overall is returned. An empty expert map
     * makes next() throw.
     */
    private CausalLink selectLinkFromGroup(EntityGroup entityGroup) {
        // find the first link that is missing in the submap
        CausalLink link = utils.expertMap.getCausalLinks().iterator().next();
        for (CausalLink expertLink: utils.expertMap.getCausalLinks()) {
            if (entityGroup.containsCausalLinkByNames(expertLink)) {
                CausalLink userLink = utils.userMap.findCausalLinkBySourceTargetName(
                        expertLink.getSource().getName(), expertLink.getTarget().getName());
                if (userLink == null) {
                    link = expertLink;
                    break;
                }
            }
        }

        return link;
    }

    /**
     * Like selectLinkFromGroup without the group filter, with the same fallback to the first
     * expert link.
     */
    private CausalLink selectLinkFromEntireMap() {
        // find the first link that is missing in the entire map
        CausalLink link = utils.expertMap.getCausalLinks().iterator().next();
        for (CausalLink expertLink: utils.expertMap.getCausalLinks()) {
            CausalLink userLink = utils.userMap.findCausalLinkBySourceTargetName(
                    expertLink.getSource().getName(), expertLink.getTarget().getName());
            if (userLink == null) {
                link = expertLink;
                break;
            }
        }

        return link;
    }

    /**
     * True only when the blackboard quiz's identifier differs from the cached one, and the new
     * quiz is then cached. An empty value returns false and keeps the cache, and a parse failure
     * becomes a RuntimeException.
     */
    private boolean newQuiz(BlackboardReader currentState) {
        String lastQuizXml = currentState.get(LastQuiz.getNamespaceFor(owner), "latest-quiz-key", "");
        if (lastQuizXml.isEmpty()) {
            return false;
        }

        try {
            QuizData newQuiz = QuizData.readXml(new StringReader(lastQuizXml));
            if (lastQuiz == null || !lastQuiz.getIdentifier().equals(newQuiz.getIdentifier())) {
                lastQuiz = newQuiz;
                return true;
            } else {
                return false;
            }
        } catch (XMLStreamException e) {
            throw new RuntimeException("Error reading quiz from blackboard: ITSFeedbackReasoner");
        }
    }

    /**
     * Example: an agent with role "mentor" gets "mentor:its-feedback-reasoner", the namespace
     * under which the hint keys are written.
     */
    public static String getNamespaceFor(Agent agent) {
        return Joiner.on(":").join(agent.getRole(), "its-feedback-reasoner");
    }
}
