package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Represents the abstract class that contains the common fields for actions that edit a causal link.
 */
public abstract class AbstractCausalLinkEditAction extends AbstractAction {
    protected final CausalLink link;
    protected final CausalMap resultingMap;
    protected final long resultingMapSerialNumber;

    // ==================================================

    protected AbstractCausalLinkEditAction(DateTime time, Agent actor,
                                           AbstractAction.Effectiveness effectiveness, BehaviorUtils utils,
                                           CausalLink link, CausalMap resultingMap,
                                           long resultingMapSerialNumber) {
        // Edits are instantaneous: start and end are the same time.
        super(time, time, actor, effectiveness, utils);
        this.link = link;
        this.resultingMap = resultingMap;
        this.resultingMapSerialNumber = resultingMapSerialNumber;
    }

    protected AbstractCausalLinkEditAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        this.link = in.readElement("link", CausalLink.VALUE_READER);
        this.resultingMap = in.readElement("resulting-map", CausalMap.VALUE_READER);
        // Read order must match writeXml: link, resulting map, serial number.
        this.resultingMapSerialNumber = in.readElement("resulting-map-serial-number", XmlReader.LONG_READER);
    }

    public CausalLink getLink() {
        return link;
    }

    public CausalMap getResultingMap() {
        return resultingMap;
    }

    @Override
    public boolean supports(AbstractAction action) {
        return false;
    }

    @Override
    public boolean contradicts(AbstractAction action) {
        return false;
    }

    /**
     * @param actions
     * @return true if at least one of the given actions supports the action represented by this object,
     *         or if the given actions show the user read both entities of the link
     */
    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        for (AbstractAction a : actions) {
            if (a.supports(this)) {
                return true;
            }
        }

        return isReadSupportedBy(actions);
    }

    /**
     * @param actions
     * @return true if the user read both the source and target entity of the causal link in this action
     */
    protected boolean isReadSupportedBy(Set<AbstractAction> actions) {
        // The flags carry across all page views. Reading the source on one page and the target on
        // another still counts as support.
        boolean sourceEntityReadSupported = false;
        boolean targetEntityReadSupported = false;
        for (AbstractAction a : actions) {
            if (a instanceof ViewPageAction) {
                ViewPageAction action = (ViewPageAction)a;
                // if either the source or target entity of this link was in the page that this action
                // was recording as read, mark it as having read that entity
                for (Entity e : utils.resourcesMetaData.entitiesOnTextPage(action.getPageId())) {
                    // Entities are matched by exact name. Because of the else-if, an entity whose
                    // name matches both the source and the target marks only the source.
                    if (e.getName().equals(link.getSource().getName())) {
                        sourceEntityReadSupported = true;
                    } else if (e.getName().equals(link.getTarget().getName())) {
                        targetEntityReadSupported = true;
                    }
                }

                // This returns as soon as both entities have been seen, so the iteration order of
                // the set does not change the result.
                if (sourceEntityReadSupported && targetEntityReadSupported) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param actions
     * @return true if at least one of the contradicting actions contradicts the action represented by this object
     */
    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        for (AbstractAction a : actions) {
            // Only graded-question views, explanation views and taken quizzes can contradict a
            // link edit.
            if ((ViewGradedQuestionsAction.class.isInstance(a) ||
                    ViewGradedCausalQuestionExplanationAction.class.isInstance(a) ||
                    QuizTakenAction.class.isInstance(a)) && a.contradicts(this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param gradedQuestions Map from question to grade
     * @param link
     * @param map
     * @return true if one of the CORRECT questions had this exact link in the map
     */
    public static boolean addCorrectSupported(Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions,
                                              CausalLink link, CausalMap map) {
        // make sure a correct answer contains this link
        for (CausalQuestion question : gradedQuestions.keySet()) {
            // Links are matched by source name, target name and sign, not by identity, so a link
            // from a different map object still matches.
            if (gradedQuestions.get(question) == GradedAnswer.Grade.CORRECT) {
                for (CausalLink provenLink : CausalReasoner.getLinksInAnswer(map, question)) {
                    if (provenLink.hasSameSourceNameTargetNameSignAs(link)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * @param gradedQuestions Map from question to grade
     * @param link
     * @param map
     * @return true if one of the RIGHT_SO_FAR questions had this exact link in the map
     */
    public static boolean addRightSoFarSupported(Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions,
                                                 CausalLink link, CausalMap map) {
        // make sure a RIGHT_SO_FAR answer contains this link
        for (CausalQuestion question : gradedQuestions.keySet()) {
            if (gradedQuestions.get(question) == GradedAnswer.Grade.RIGHT_SO_FAR) {
                for (CausalLink provenLink : CausalReasoner.getLinksInAnswer(map, question)) {
                    if (provenLink.hasSameSourceNameTargetNameSignAs(link)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * @param gradedQuestions Map from question to grade
     * @param link
     * @param map
     * @return true if an INCORRECT answer proves the link incorrect, without treating any links as proven correct
     */
    public static boolean deleteIncorrectOnlySupported(Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions,
                                                       CausalLink link, CausalMap map) {
        // With nothing proven correct, only links whose own confidence is CORRECT are excluded
        // from blame.
        return deleteSupported(gradedQuestions, new ArrayList<CausalLink>(), link, map);
    }

    /**
     * @param gradedQuestions Map from question to grade
     * @param link
     * @param map
     * @return true if an INCORRECT answer proves the link incorrect, treating the links in CORRECT and
     *         RIGHT_SO_FAR answers as proven correct
     */
    public static boolean deleteCorrectAndRightSoFarSupported(Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions,
                                                              CausalLink link, CausalMap map) {
        List<CausalLink> linksProvenCorrect = Lists.newArrayList();
        for (CausalQuestion question : gradedQuestions.keySet()) {
            // Both grades count, so links in partly right answers are treated as proven correct
            // too.
            if (gradedQuestions.get(question) == GradedAnswer.Grade.CORRECT || gradedQuestions.get(question) == GradedAnswer.Grade.RIGHT_SO_FAR) {
                     linksProvenCorrect.addAll(CausalReasoner.getLinksInAnswer(map, question));
            }
        }

        return deleteSupported(gradedQuestions, linksProvenCorrect, link, map);
    }

    /**
     * @param gradedQuestions Map from question to grade
     * @param link
     * @param map
     * @return true if an INCORRECT answer proves the link incorrect, treating the links in CORRECT answers
     *         as proven correct
     */
    public static boolean deleteCorrectSupported(Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions,
                                                 CausalLink link, CausalMap map) {
        List<CausalLink> linksProvenCorrectByCorrectQuestions = Lists.newArrayList();
        for (CausalQuestion question : gradedQuestions.keySet()) {
            if (gradedQuestions.get(question) == GradedAnswer.Grade.CORRECT) {
                linksProvenCorrectByCorrectQuestions.addAll(CausalReasoner.getLinksInAnswer(map, question));
            }
        }

        return deleteSupported(gradedQuestions, linksProvenCorrectByCorrectQuestions, link, map);
    }

    /**
     * @param gradedQuestions Map from question to grade
     * @param link
     * @param map
     * @return true if an INCORRECT answer proves the link incorrect, treating the links in RIGHT_SO_FAR answers
     *         as proven correct
     */
    public static boolean deleteRightSoFarSupported(Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions,
                                                 CausalLink link, CausalMap map) {
        List<CausalLink> linksProvenCorrectByRightSoFarQuestions = Lists.newArrayList();
        for (CausalQuestion question : gradedQuestions.keySet()) {
            if (gradedQuestions.get(question) == GradedAnswer.Grade.RIGHT_SO_FAR) {
                linksProvenCorrectByRightSoFarQuestions.addAll(CausalReasoner.getLinksInAnswer(map, question));
            }
        }

        return deleteSupported(gradedQuestions, linksProvenCorrectByRightSoFarQuestions, link, map);
    }

    /**
     * @param gradedQuestions Map from question to grade
     * @param linksProvenCorrect List of links that are guarenteed to be correct
     * @param link
     * @param map
     * @return true if the questions that contain this link can be only be correct if this link is incorrect.
     */
    private static boolean deleteSupported(Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions,
                                           List<CausalLink> linksProvenCorrect, CausalLink link, CausalMap map) {
        // For each INCORRECT answer, the links that are neither proven correct nor marked CORRECT
        // are collected. If exactly one remains, it must be the wrong one. For example, if an
        // answer uses A, B and C, A is proven correct and B is marked CORRECT, then C is proven
        // incorrect. With two or more candidates left, or none, nothing is blamed.
        Set<CausalLink> linksProvenIncorrect = Sets.newHashSet();
        for (CausalQuestion question : gradedQuestions.keySet()) {
            // only consider questions graded INCORRECT
            if (gradedQuestions.get(question) == GradedAnswer.Grade.INCORRECT) {
                // find out of the links in this question if one of them is only incorrect
                List<CausalLink> notCorrectLinksInAnswer = Lists.newArrayList();
                for (CausalLink linkInAnswer : CausalReasoner.getLinksInAnswer(map, question)) {
                    // contains relies on CausalLink equality, not the name-and-sign match used in
                    // the final loop.
                    if (!linksProvenCorrect.contains(linkInAnswer) && linkInAnswer.getLinkConfidence() != LinkConfidence.CORRECT) {
                        notCorrectLinksInAnswer.add(linkInAnswer);
                    }
                }

                if (notCorrectLinksInAnswer.size() == 1) {
                    linksProvenIncorrect.add(notCorrectLinksInAnswer.get(0));
                }
            }
        }

        // A match on source name, target name and sign is enough to support deleting the given
        // link.
        for (CausalLink linkProvenIncorrect : linksProvenIncorrect) {
            if (linkProvenIncorrect.hasSameSourceNameTargetNameSignAs(link)) {
                return true;
            }
        }

        return false;
    }

    @Override
    @OverridingMethodsMustInvokeSuper public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("link", link, CausalLink.VALUE_WRITER);
        out.writeElement("resulting-map", resultingMap, CausalMap.VALUE_WRITER);
        out.writeElement("resulting-map-serial-number", resultingMapSerialNumber);
    }
}
