/*
 * Represents deleting one causal link and decides whether other actions justify it. isSupportedBy
 * first tries quiz-explanation evidence. Explanation views are grouped by the graded-questions
 * view they belong to, and each group becomes a question-to-grade map plus the causal map of its
 * first action. Four checks inherited from AbstractCausalLinkEditAction are then tried in turn,
 * and only if none holds does it fall back to the superclass's own support test. The link,
 * resulting map and serial number are held by the superclass.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.util.XmlReader;

public class DeleteCausalLinkAction extends AbstractCausalLinkEditAction {
    public DeleteCausalLinkAction(DateTime time, Agent actor,
                                  Effectiveness effectiveness, LessonData lessonData,
                                  CausalLink link, CausalMap resultingMap, long resultingMapSerialNumber) {
        super(time, actor, effectiveness, lessonData, link, resultingMap, resultingMapSerialNumber);
    }

    public DeleteCausalLinkAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
    }

    /**
     * Shows source name, sign string and target name of the inherited link on one line.
     */
    public String toString() {
        return "Delete causal link: " + link.getSource().getName() +
               " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
    }

    public boolean isSupportedBy(Set<AbstractAction> actions) {
        // Quiz-explanation evidence is checked before the superclass test, and either one is
        // enough.
        return isSupportedByViewGradedCausalQuestionExplanationActions(actions) || super.isSupportedBy(actions);
    }

    public boolean isSupportedByViewGradedCausalQuestionExplanationActions(Set<AbstractAction> actions) {
        // Keyed by the id of the graded-questions view, so explanations from separate quiz
        // attempts are never mixed; actions that are not explanation views are dropped.
        ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();

        for (AbstractAction a : actions) {
            if (ViewCausalQuizQuestionExplanationAction.class.isInstance(a)) {
                ViewCausalQuizQuestionExplanationAction action = (ViewCausalQuizQuestionExplanationAction)a;
                explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
            }
        }

        // The checks run in this order and stop at the first that holds; with no explanation
        // actions every loop is empty and the result is false.
        return isSupportedByIncorrectExplanationActions(explActionsByQuiz)
               || isSupportedByIncorrectAndRightSoFarExplanationActions(explActionsByQuiz)
               || isSupportedByIncorrectAndCorrectExplanationActions(explActionsByQuiz)
               || isSupportedByAllExplanationActions(explActionsByQuiz);
    }

    public boolean isSupportedByAllExplanationActions(ArrayListMultimap<UUID,
                                           ViewCausalQuizQuestionExplanationAction> explActionsByQuiz) {
        // Within a group, a repeated question keeps the grade of the last action in insertion
        // order, and the map comes from the group's first action; keySet yields only keys that
        // have actions, so next() does not throw.
        for (UUID quizId : explActionsByQuiz.keySet()) {
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            if (deleteCorrectAndRightSoFarSupported(gradedQuestions, link, map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same grouping as above, but the group must pass deleteCorrectSupported.
     */
    public boolean isSupportedByIncorrectAndCorrectExplanationActions(ArrayListMultimap<UUID,
                                          ViewCausalQuizQuestionExplanationAction> explActionsByQuiz ) {
        for (UUID quizId : explActionsByQuiz.keySet()) {
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            if (deleteCorrectSupported(gradedQuestions, link, map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same grouping as above, but the group must pass deleteRightSoFarSupported.
     */
    public boolean isSupportedByIncorrectAndRightSoFarExplanationActions(ArrayListMultimap<UUID,
                                                       ViewCausalQuizQuestionExplanationAction> explActionsByQuiz ) {
        for (UUID quizId : explActionsByQuiz.keySet()) {
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            if (deleteRightSoFarSupported(gradedQuestions, link, map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same grouping as above, but the group must pass deleteIncorrectOnlySupported.
     */
    public boolean isSupportedByIncorrectExplanationActions(ArrayListMultimap<UUID,
                                                       ViewCausalQuizQuestionExplanationAction> explActionsByQuiz ) {
        for (UUID quizId : explActionsByQuiz.keySet()) {
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            if (deleteIncorrectOnlySupported(gradedQuestions, link, map)) {
                return true;
            }
        }
        return false;
    }
}
