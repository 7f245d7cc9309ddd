/*
 * Records adding a causal link and decides whether the addition is backed by quiz explanations the
 * learner viewed. The support check gathers ViewCausalQuizQuestionExplanationAction instances,
 * groups them by the id of the graded-questions view they came from, builds a question-to-grade
 * map per group, and asks the inherited addCorrectSupported and then addRightSoFarSupported
 * whether that evidence, against the group's map, backs this link. If neither does, it falls back
 * to the parent's isSupportedBy. Construction, fields and XML handling come from
 * AbstractCausalLinkEditAction.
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

public class AddCausalLinkAction extends AbstractCausalLinkEditAction {

    public AddCausalLinkAction(DateTime time,
                               Agent actor,
                               Effectiveness effectiveness,
                               LessonData lessonData,
                               CausalLink link,
                               CausalMap resultingMap,
                               long resultingMapSerialNumber) {
        super(time, actor, effectiveness, lessonData, link, resultingMap, resultingMapSerialNumber);
    }

    public AddCausalLinkAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
    }

    @Override public String toString() {
        // Shows source, sign and target, for example "Add causal link: A (+) B" if toSignString
        // yields "+".
        return "Add causal link: " + link.getSource().getName() +
                " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
    }

    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        // The explanation-based check runs first; because || short-circuits, the parent check runs
        // only when it returns false.
        return isSupportedByViewGradedCausalQuestionExplanationActions(actions) || super.isSupportedBy(actions);
   }

    public boolean isSupportedByViewGradedCausalQuestionExplanationActions(Set<AbstractAction> actions) {
        // An ArrayListMultimap keeps every action under its key, so several explanations from the
        // same quiz view stay together in iteration order.
        ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
        for (AbstractAction a: actions) {
            if (ViewCausalQuizQuestionExplanationAction.class.isInstance(a)) {
                ViewCausalQuizQuestionExplanationAction action = (ViewCausalQuizQuestionExplanationAction)a;
                // For example, three explanation actions where two carry id A and one carries id B
                // yield keys A and B with lists of two and one.
                explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
            }
        }

        // The correct-answer criterion is tried before the right-so-far criterion; either one is
        // enough.
        return isSupportedByCorrectExplanationActions(explActionsByQuiz) ||
               isSupportedByRightSoFarExplanationActions(explActionsByQuiz);
    }

    public boolean isSupportedByCorrectExplanationActions(
            ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz
    ) {
        // Returns true at the first quiz group whose grades back the link; an empty multimap gives
        // false.
        for (UUID quizId : explActionsByQuiz.keySet()) {
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
                // If two actions in a group share a question, the one iterated last overwrites the
                // earlier grade.
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }

            // The group's map comes from its first action only; an ArrayListMultimap never keeps a
            // key with no values, so next() always finds one.
            CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            if (addCorrectSupported(gradedQuestions, this.link, map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same grouping as the previous method, but judged by addRightSoFarSupported instead of
     * addCorrectSupported.
     */
    public boolean isSupportedByRightSoFarExplanationActions(
            ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz
    ) {
        for (UUID quizId : explActionsByQuiz.keySet()) {
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }

            CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            if (addRightSoFarSupported(gradedQuestions, this.link, map)) {
                return true;
            }
        }
        return false;
    }
}
