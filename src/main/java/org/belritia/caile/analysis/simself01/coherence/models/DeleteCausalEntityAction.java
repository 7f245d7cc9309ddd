/*
 * Records the deletion of one causal-map entity together with the links removed alongside it, and
 * decides whether the learner's other actions justify or contradict that deletion. Support is
 * judged link by link: one action may support the whole deletion directly, or else every deleted
 * link must be backed by page views that show both of its endpoints, or by quiz-explanation views
 * grouped per graded-questions view. Partial support from a single action works the same way, or
 * by rebuilding each link as a DeleteCausalLinkAction and asking the action about it. The state
 * round-trips through XML, and writeXml emits elements in the order the XmlReader constructor
 * reads them.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Represents one deletion of one causal entity.  This contains the entity and the links that were deleted
 * as a result.
 *
 */
public class DeleteCausalEntityAction extends AbstractAction {
    private final Entity entity;
    /**
     * Immutable copy taken in both constructors, so later changes to the caller's collection do
     * not reach it; Guava's copyOf rejects null elements.
     */
    private final ImmutableList<CausalLink> deletedLinks;
    private final CausalMap resultingMap;
    /**
     * Passed unchanged, with resultingMap, to each DeleteCausalLinkAction built in
     * isPartiallySupportedBy.
     */
    private final long resultingMapSerialNumber;

    public DeleteCausalEntityAction(DateTime time, Agent actor, Effectiveness effectiveness, LessonData lessonData, Entity entity, Collection<CausalLink> deletedLinks, CausalMap resultingMap, long resultingMapSerialNumber) {
        // Start and end time are both the given time, so the deletion is recorded as an instant.
        super(time, time, actor, effectiveness, lessonData);
        this.entity = entity;
        this.deletedLinks = ImmutableList.copyOf(deletedLinks);
        this.resultingMap = resultingMap;
        this.resultingMapSerialNumber = resultingMapSerialNumber;
    }

    /**
     * Reads the four elements in the order writeXml writes them, after the superclass constructor
     * has read its share of the stream.
     */
    public DeleteCausalEntityAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        this.entity = in.readElement("entity", Entity.VALUE_READER);
        this.deletedLinks = ImmutableList.copyOf(in.readCollectionElement("deleted-links", "causal-link", CausalLink.VALUE_READER));
        this.resultingMap = in.readElement("resulting-map", CausalMap.VALUE_READER);
        this.resultingMapSerialNumber = in.readElement("resulting-map-serial-number", XmlReader.LONG_READER);
    }

    /**
     * Builds a header line for the entity, then one tab-indented line per deleted link in list
     * order, with source name, sign string and target name; with no deleted links only the header
     * is returned.
     */
    public String toString() {
        String string = "Delete Entity: " + entity.getName();
        for (CausalLink link : deletedLinks) {
            string += "\n\tDelete Incident Link: " + link.getSource().getName() +
                    " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
        }
        return string;
    }

    public Entity getEntity() {
        return entity;
    }

    public ImmutableList<CausalLink> getDeletedLinks() {
        return deletedLinks;
    }

    public CausalMap getResultingMap() {
        return resultingMap;
    }

    /**
     * This action never supports another action, whatever is passed.
     */
    public boolean supports(AbstractAction action) {
        return false;
    }

    /**
     * Likewise it never contradicts another action.
     */
    public boolean contradicts(AbstractAction action) {
        return false;
    }

    public boolean isSupportedBy(Set<AbstractAction> actions) {
        // An empty link list is rejected up front because isReadSupported and
        // isExplanationSupported would both return true for zero links, since 0 == 0.
        if (deletedLinks.size() == 0) {
            return false;
        }
        // A single action that supports the deletion as a whole settles the question before the
        // per-link checks run.
        for (AbstractAction a : actions) {
            if (a.supports(this)) {
                return true;
            }
        }
        return isReadSupported(actions) || isExplanationSupported(actions);
    }

    public boolean isReadSupported(Set<AbstractAction> actions) {
        // Counts the links whose source and target names both appear among the entities of viewed
        // text pages. The flags persist across page views for one link, so the two endpoints may
        // come from different pages. Example: with links A->B and B->C and pages showing {A,B} and
        // {C}, both links count, 2 == 2, and the result is true; without the page showing C the
        // count is 1 and the result is false.
        int numLinksReadSupported = 0;
        for(CausalLink link : deletedLinks) {
            boolean sourceEntityReadSupported = false;
            boolean targetEntityReadSupported = false;
            for (AbstractAction a : actions) {
                if (a instanceof ViewPageAction) {
                    ViewPageAction action = (ViewPageAction)a;
                    // Entities are matched by name, not by identity, against the page's metadata.
                    for (Entity e : lessonData.resourcesMetaData.entitiesOnTextPage(action.getPageId())) {
                        if (e.getName().equals(link.getSource().getName())) {
                            sourceEntityReadSupported = true;
                        } else if (e.getName().equals(link.getTarget().getName())) {
                            targetEntityReadSupported = true;
                        }
                    }
                    // Both endpoints are found, so the remaining actions cannot change this link's
                    // outcome; the break leaves only the loop over actions.
                    if (sourceEntityReadSupported && targetEntityReadSupported) {
                        // once both entities are found, don't iterate any more
                        break;
                    }
                }
            }
            if (sourceEntityReadSupported && targetEntityReadSupported) {
                numLinksReadSupported++;
            }
        }
        // Every deleted link must be read-supported; a single unsupported link makes the result
        // false.
        return numLinksReadSupported == deletedLinks.size();
    }

    public boolean isExplanationSupported(Set<AbstractAction> actions) {
        // Groups explanation views by the id of the graded-questions view they came from, so each
        // quiz attempt is judged on its own; all other action types are ignored.
        ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
        for (AbstractAction a : actions) {
            if (ViewCausalQuizQuestionExplanationAction.class.isInstance(a)) {
                ViewCausalQuizQuestionExplanationAction action = (ViewCausalQuizQuestionExplanationAction)a;
                explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
            }
        }
        int numLinksExplanationSupported = 0;
        for(CausalLink link : deletedLinks) {
            // A link counts if any of the four quiz-based checks holds for any one quiz group, and
            // different links may be backed by different groups.
            if (isSupportedByIncorrectExplanationActions(explActionsByQuiz, link)
                || isSupportedByIncorrectAndRightSoFarExplanationActions(explActionsByQuiz, link)
                || isSupportedByIncorrectAndCorrectExplanationActions(explActionsByQuiz, link)
                || isSupportedByAllExplanationActions(explActionsByQuiz, link)) {
                numLinksExplanationSupported++;
            }
        }
        // As with reading, every deleted link must be supported for a true result.
        return numLinksExplanationSupported == deletedLinks.size();
    }

    /**
     * Judges a single action. It returns true if the action is a page view whose page lists both
     * endpoints of at least one deleted link, or if it supports deleting at least one of the links
     * on its own; an empty link list gives false.
     */
    public boolean isPartiallySupportedBy(AbstractAction a) {
        if (deletedLinks.size() == 0) {
            return false;
        }
        for (CausalLink link : deletedLinks) {
            boolean sourceEntityReadSupported = false;
            boolean targetEntityReadSupported = false;
            if (a instanceof ViewPageAction) {
                ViewPageAction action = (ViewPageAction)a;
                for (Entity e : lessonData.resourcesMetaData.entitiesOnTextPage(action.getPageId())) {
                    if (e.getName().equals(link.getSource().getName())) {
                        sourceEntityReadSupported = true;
                    } else if (e.getName().equals(link.getTarget().getName())) {
                        targetEntityReadSupported = true;
                    }
                }
            }
            if (sourceEntityReadSupported && targetEntityReadSupported) {
                return true;
            }
        }

        // Otherwise, check whether the action supports deleting any of the deleted links
        final Set<DeleteCausalLinkAction> deleteLinkActions = Sets.newHashSet();
        for (CausalLink link : deletedLinks) {
            // Each link is wrapped as a standalone link deletion that shares this action's start
            // time, actor, effectiveness, resulting map and serial number, so the given action's
            // own supports logic for link deletions can be reused.
            deleteLinkActions.add(new DeleteCausalLinkAction(getStartTime(), getActor(), getEffectiveness(),
                                                             lessonData, link, resultingMap, resultingMapSerialNumber));
        }
        for (DeleteCausalLinkAction action : deleteLinkActions) {
            if (a.supports(action)) {
                return true;
            }
        }
        
        return false;
    }    

    /**
     * For each quiz group, builds a question-to-grade map; a question viewed more than once keeps
     * the grade of the action that comes last in the group's insertion order. The group's causal
     * map comes from its first action, and keySet yields only keys that have at least one action,
     * so next() does not throw. Returns true as soon as one group passes
     * deleteCorrectAndRightSoFarSupported for the link.
     */
    public boolean isSupportedByAllExplanationActions(ArrayListMultimap<UUID,
                                           ViewCausalQuizQuestionExplanationAction> explActionsByQuiz, CausalLink link) {
        for (UUID quizId : explActionsByQuiz.keySet()) {
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            if (AbstractCausalLinkEditAction.deleteCorrectAndRightSoFarSupported(gradedQuestions, link, map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same grouping and map choice as isSupportedByAllExplanationActions, but a group
     * must pass deleteCorrectSupported.
     */
    public boolean isSupportedByIncorrectAndCorrectExplanationActions(ArrayListMultimap<UUID,
                                          ViewCausalQuizQuestionExplanationAction> explActionsByQuiz, CausalLink link ) {
        for (UUID quizId : explActionsByQuiz.keySet()) {
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            if (AbstractCausalLinkEditAction.deleteCorrectSupported(gradedQuestions, link, map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same grouping, but a group must pass deleteRightSoFarSupported.
     */
    public boolean isSupportedByIncorrectAndRightSoFarExplanationActions(ArrayListMultimap<UUID,
                                                       ViewCausalQuizQuestionExplanationAction> explActionsByQuiz, CausalLink link ) {
        for (UUID quizId : explActionsByQuiz.keySet()) {
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            if (AbstractCausalLinkEditAction.deleteRightSoFarSupported(gradedQuestions, link, map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same grouping, but a group must pass deleteIncorrectOnlySupported.
     */
    public boolean isSupportedByIncorrectExplanationActions(ArrayListMultimap<UUID,
                                                       ViewCausalQuizQuestionExplanationAction> explActionsByQuiz, CausalLink link ) {
        for (UUID quizId : explActionsByQuiz.keySet()) {
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            if (AbstractCausalLinkEditAction.deleteIncorrectOnlySupported(gradedQuestions, link, map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only quiz views, quiz-explanation views and quiz-taken actions are consulted, and each is
     * asked whether it contradicts this deletion. The first that does makes the result true, and
     * an empty set gives false.
     */
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        for (AbstractAction a : actions) {
            if (a instanceof ViewCausalQuizAction
                || a instanceof ViewCausalQuizQuestionExplanationAction
                || a instanceof CausalQuizTakenAction) {
                if (a.contradicts(this)) {
                    return true;
                }
            }
        }
        return false;
    }      

    /**
     * Writes the superclass part first, then the four elements in the order the XmlReader
     * constructor reads them.
     */
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("entity", entity, Entity.VALUE_WRITER);
        out.writeCollection(deletedLinks, "deleted-links", "causal-link", CausalLink.VALUE_WRITER);
        out.writeElement("resulting-map", resultingMap, CausalMap.VALUE_WRITER);
        out.writeElement("resulting-map-serial-number", resultingMapSerialNumber);
    }
}
