/*
 * Gives every causal-link edit its shared state and the tests for whether the edit is backed by
 * other actions. An edit never supports or contradicts anything itself. It is supported when some
 * action supports it, or when the viewed pages cover both ends of the link, and it is contradicted
 * only by quiz, explanation or quiz-taken actions. The static helpers turn quiz grades into
 * evidence: an add is supported when an answer graded CORRECT or RIGHT_SO_FAR uses a matching
 * link, and a delete is supported when an INCORRECT answer leaves the matching link as its only
 * unconfirmed one. Links are matched by source name, target name and sign.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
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
 * An action involving editing a causal link.  These actions may or may not support or contradict other actions,
 * or may be supported or contradicted by other actions.
 */
public abstract class AbstractCausalLinkEditAction extends AbstractAction {
    protected final CausalLink link;
    protected final CausalMap resultingMap;
    protected final long resultingMapSerialNumber;

    protected AbstractCausalLinkEditAction(DateTime time, Agent actor, Effectiveness effectiveness,
                                           LessonData lessonData,
                                           CausalLink link, CausalMap resultingMap, long resultingMapSerialNumber) {
        // Start and end share one instant, so these actions have zero duration.
        super(time, time, actor, effectiveness, lessonData);
        this.link = link;
        this.resultingMap = resultingMap;
        this.resultingMapSerialNumber = resultingMapSerialNumber;
    }

    protected AbstractCausalLinkEditAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        this.link = in.readElement("link", CausalLink.VALUE_READER);
        this.resultingMap = in.readElement("resulting-map", CausalMap.VALUE_READER);
        // Read in the order writeXml writes them after the common fields.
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
        // These actions never trigger other actions
        return false;
    }

    @Override
    public boolean contradicts(AbstractAction action) {
        // These actions never contradict other actions
        return false;
    }

    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        for (AbstractAction a : actions)
            if (a.supports(this))
                return true;
        // Falls back to the page-reading test only when no action explicitly supports this one.
        return isReadSupportedBy(actions);
    }

    protected boolean isReadSupportedBy(Set<AbstractAction> actions) {
        // Both flags persist across every page in the set, so the source may be found on one
        // viewed page and the target on another.
        boolean sourceEntityReadSupported = false;
        boolean targetEntityReadSupported = false;
        for (AbstractAction a : actions) {
            if (a instanceof ViewPageAction) {
                ViewPageAction action = (ViewPageAction) a;
                // Entities are matched to the ends of the link by name only.
                for (Entity e : lessonData.resourcesMetaData.entitiesOnTextPage(action.getPageId())) {
                    if (e.getName().equals(link.getSource().getName()))
                        sourceEntityReadSupported = true;
                    else if (e.getName().equals(link.getTarget().getName()))
                        targetEntityReadSupported = true;
                }
                // Checked after each viewed page, so the loop stops as soon as both ends have been
                // seen; actions other than page views are skipped.
                if (sourceEntityReadSupported && targetEntityReadSupported)
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        for (AbstractAction a : actions) {
            // Only these three action types can contradict an edit; all other types are ignored.
            if ((a instanceof ViewCausalQuizAction || a instanceof ViewCausalQuizQuestionExplanationAction ||
                    a instanceof CausalQuizTakenAction) && a.contradicts(this))
                return true;
        }
        return false;
    }

    /** Methods used by the subclasses to check whether an AddCausalLinkAction is supported. */

    public static boolean addCorrectSupported(
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions, CausalLink link, CausalMap map) {
        // Returns true as soon as a question graded CORRECT has, in the given map, an answer link
        // with the same source name, target name and sign as the link; if there is no such
        // question, it returns false.
        for (CausalQuestion question : gradedQuestions.keySet()) {
            if (gradedQuestions.get(question) == GradedAnswer.Grade.CORRECT) {
                for (CausalLink provenLink : CausalReasoner.getLinksInAnswer(map, question))
                    if (provenLink.hasSameSourceNameTargetNameSignAs(link))
                        return true;
            }
        }
        return false;
    }

    public static boolean addRightSoFarSupported(
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions, CausalLink link, CausalMap map) {
        for (CausalQuestion question : gradedQuestions.keySet()) {
            // Same test as addCorrectSupported, but for answers graded RIGHT_SO_FAR.
            if (gradedQuestions.get(question) == GradedAnswer.Grade.RIGHT_SO_FAR) {
                for (CausalLink provenLink : CausalReasoner.getLinksInAnswer(map, question))
                    if (provenLink.hasSameSourceNameTargetNameSignAs(link))
                        return true;
            }
        }
        return false;
    }

    /** Methods used by the subclasses to check whether a DeleteCausalLinkAction is supported. */

    public static boolean deleteIncorrectOnlySupported(
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions, CausalLink link, CausalMap map) {
        // With no links proven by other answers, only links whose own confidence is CORRECT are
        // discounted when looking for the single suspect link.
        return deleteSupported(gradedQuestions, new ArrayList<CausalLink>(), link, map);
    }

    public static boolean deleteCorrectAndRightSoFarSupported(
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions, CausalLink link, CausalMap map) {
        // Links from answers graded CORRECT or RIGHT_SO_FAR count as proven correct before the
        // incorrect answers are examined.
        List<CausalLink> linksProvenCorrect = Lists.newArrayList();
        for (CausalQuestion question : gradedQuestions.keySet()) {
            if (gradedQuestions.get(question) == GradedAnswer.Grade.CORRECT ||
                    gradedQuestions.get(question) == GradedAnswer.Grade.RIGHT_SO_FAR)
                linksProvenCorrect.addAll(CausalReasoner.getLinksInAnswer(map, question));
        }
        return deleteSupported(gradedQuestions, linksProvenCorrect, link, map);
    }

    public static boolean deleteCorrectSupported(
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions, CausalLink link, CausalMap map) {
        List<CausalLink> linksProvenCorrectByCorrectQuestions = Lists.newArrayList();
        for (CausalQuestion question : gradedQuestions.keySet())
            if (gradedQuestions.get(question) == GradedAnswer.Grade.CORRECT)
                linksProvenCorrectByCorrectQuestions.addAll(CausalReasoner.getLinksInAnswer(map, question));
        // Only answers graded CORRECT count as proof here.
        return deleteSupported(gradedQuestions, linksProvenCorrectByCorrectQuestions, link, map);
    }

    public static boolean deleteRightSoFarSupported(
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions, CausalLink link, CausalMap map) {
        List<CausalLink> linksProvenCorrectByRightSoFarQuestions = Lists.newArrayList();
        for (CausalQuestion question : gradedQuestions.keySet())
            if (gradedQuestions.get(question) == GradedAnswer.Grade.RIGHT_SO_FAR)
                linksProvenCorrectByRightSoFarQuestions.addAll(CausalReasoner.getLinksInAnswer(map, question));
        // Only answers graded RIGHT_SO_FAR count as proof here.
        return deleteSupported(gradedQuestions, linksProvenCorrectByRightSoFarQuestions, link, map);
    }

    /** Returns true if the link is deleted because there is a question whose answer was graded INCORRECT but
     *   must contain the deleted link because all of the other causal links in that answer were either marked
     *   CORRECT or proven correct by the given links from other questions' answers (whose grades vary by caller).
     */
    private static boolean deleteSupported(
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions, List<CausalLink> linksProvenCorrect,
            CausalLink link, CausalMap map) {
        // Example: an INCORRECT answer uses links A, B and C, where A has confidence CORRECT and B
        // is in linksProvenCorrect; C alone remains, so it is marked proven incorrect. If two
        // links remained, nothing from that answer would be marked.
        Set<CausalLink> linksProvenIncorrect = Sets.newHashSet();
        for (CausalQuestion question : gradedQuestions.keySet()) {
            if (gradedQuestions.get(question) == GradedAnswer.Grade.INCORRECT) {
                List<CausalLink> notCorrectLinksInAnswer = Lists.newArrayList();
                for (CausalLink linkInAnswer : CausalReasoner.getLinksInAnswer(map, question)) {
                    // Membership in linksProvenCorrect relies on CausalLink equality, while the
                    // final match below uses source name, target name and sign.
                    if (!linksProvenCorrect.contains(linkInAnswer) &&
                            linkInAnswer.getLinkConfidence() != LinkConfidence.CORRECT) {
                        notCorrectLinksInAnswer.add(linkInAnswer);
                    }
                }
                if (notCorrectLinksInAnswer.size() == 1)
                    linksProvenIncorrect.add(notCorrectLinksInAnswer.get(0));
            }
        }
        for (CausalLink linkProvenIncorrect : linksProvenIncorrect) {
            // The deleted link matches if any proven-incorrect link has the same source name,
            // target name and sign.
            if (linkProvenIncorrect.hasSameSourceNameTargetNameSignAs(link))
                return true;
        }
        return false;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void writeXml(XmlWriter out) throws XMLStreamException {
        // Subclass fields follow the common ones so the XmlReader constructor can read them in the
        // same order.
        super.writeXml(out);
        out.writeElement("link", this.link, CausalLink.VALUE_WRITER);
        out.writeElement("resulting-map", this.resultingMap, CausalMap.VALUE_WRITER);
        out.writeElement("resulting-map-serial-number", this.resultingMapSerialNumber);
    }
}
