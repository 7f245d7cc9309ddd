/*
 * Records the adding of one causal link and decides whether viewing graded quiz explanations
 * justifies it. Explanation-view actions in the given set are grouped by the graded-questions
 * action they belong to. Each group becomes a question-to-grade map plus one causal map, which is
 * tested first against the correct-answer rule and then against the right-so-far rule. Only if
 * both fail does the parent's own support test run.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.util.XmlReader;

public class AddCausalLinkAction extends AbstractCausalLinkEditAction {

    public AddCausalLinkAction(DateTime time, Agent actor, Effectiveness effectiveness, BehaviorUtils utils,
                               CausalLink link, CausalMap resultingMap, long resultingMapSerialNumber) {
        super(time, actor, effectiveness, utils, link, resultingMap, resultingMapSerialNumber);
    }

    public AddCausalLinkAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
    }

    @Override
    public String toString() {
        return "Add causal link: " + link.getSource().getName() +
                " (" + link.getSign().toSignString() + ") " +
                link.getTarget().getName();
    }

    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        return isSupportedByViewGradedCausalQuestionExplanationActions(actions) ||
                super.isSupportedBy(actions);
    }

    /**
     * For example, two explanation actions from quiz A and one from quiz B form groups A and B.
     * Both groups are tried with the correct rule, then both again with the right-so-far rule.
     */
    public boolean isSupportedByViewGradedCausalQuestionExplanationActions(Set<AbstractAction> actions) {
        ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz =
                ArrayListMultimap.create();

        for (AbstractAction a : actions) {
            // isInstance also admits subclasses of the explanation action; all other action types
            // are ignored.
            if (ViewGradedCausalQuestionExplanationAction.class.isInstance(a)) {
                ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) a;
                explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
            }
        }

        return isSupportedByCorrectExplanationActions(explActionsByQuiz) ||
                isSupportedByRightSoFarExplanationActions(explActionsByQuiz);
    }

    public boolean isSupportedByCorrectExplanationActions(
            ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz) {
        for (UUID quizId : explActionsByQuiz.keySet()) {
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
                // A later action for the same question overwrites the earlier grade, and which one
                // counts as later depends on the iteration order of the incoming set.
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            // keySet holds only keys with at least one value, so next() always finds an action,
            // and the causal map of the group's first action stands for the whole group.
            CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();

            if (addCorrectSupported(gradedQuestions, link, map)) {
                return true;
            }
        }

        return false;
    }

    public boolean isSupportedByRightSoFarExplanationActions(
            ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz) {
        for (UUID quizId : explActionsByQuiz.keySet()) {
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();

            if (addRightSoFarSupported(gradedQuestions, link, map)) {
                return true;
            }
        }

        return false;
    }
}
