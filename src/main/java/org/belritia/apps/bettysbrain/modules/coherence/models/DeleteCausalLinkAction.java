/*
 * Models a student deleting one causal link and decides whether earlier actions justify that
 * deletion. isSupportedBy tries graded quiz explanations first and falls back to the superclass
 * rule only when they fail. The explanation path groups viewed explanations by the
 * graded-questions view they came from, then runs four checks in a fixed order. Each check hands
 * one group's question-to-grade map, the group's map and the link to a static test on
 * AbstractCausalLinkEditAction.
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

public class DeleteCausalLinkAction extends AbstractCausalLinkEditAction {

	/**
	 * Passes every argument unchanged to the superclass, which keeps the link, the map after the
	 * edit and its serial number; this class adds no state of its own.
	 */
	public DeleteCausalLinkAction(
        DateTime startTime, 
        Agent actor, 
        Effectiveness effectiveness, 
        BehaviorUtils utils, 
        CausalLink link, 
        CausalMap resultingMap, 
        long resultingMapSerialNumber)
    {
        super(
            startTime, 
            actor, 
            effectiveness, 
            utils, 
            link,
            resultingMap,
            resultingMapSerialNumber);
    }

	/**
	 * All fields are read by the superclass, so this action's XML form is exactly the
	 * superclass's.
	 */
	public DeleteCausalLinkAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
		super(in, utils);
	}

	@Override
	public String toString() {
		// Renders the source name, the sign string in parentheses, then the target name, using the
		// link held by the superclass.
		return "Delete causal link: "+link.getSource().getName()+" ("+link.getSign().toSignString()+") "+link.getTarget().getName(); 
	}

	@Override
	public boolean isSupportedBy(Set<AbstractAction> actions) {
		// Short-circuits, so when an explanation check passes the superclass rule is never
		// evaluated.
		return (isSupportedByViewGradedCausalQuestionExplanationActions(actions) ||
				super.isSupportedBy(actions));
	}

	public boolean isSupportedByViewGradedCausalQuestionExplanationActions(
			Set<AbstractAction> actions) {
		
		// Keys are the ids of the graded-questions views the explanations came from, so actions A1
		// and A2 from view q1 and A3 from view q2 form two groups, of two and one.
		ArrayListMultimap<UUID,ViewGradedCausalQuestionExplanationAction> explActionsByQuiz 
			= ArrayListMultimap.create();
		
		for(AbstractAction a : actions) {
			if (ViewGradedCausalQuestionExplanationAction.class.isInstance(a)) {
				ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction)a;
				explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
			}
		}
		
		// Checks run in this order and stop at the first that passes; with no explanations the map
		// is empty and all four return false because their loops see no keys.
		return isSupportedByIncorrectExplanationActions(explActionsByQuiz) ||
			isSupportedByIncorrectAndRightSoFarExplanationActions(explActionsByQuiz) ||
			isSupportedByIncorrectAndCorrectExplanationActions(explActionsByQuiz) ||
			isSupportedByAllExplanationActions(explActionsByQuiz);
	}

	public boolean isSupportedByAllExplanationActions(
			ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz) {
		
		// Succeeds as soon as any one quiz group passes; groups are judged independently and never
		// combined.
		for(UUID quizId : explActionsByQuiz.keySet()) {
			//gather the questions in the quiz
			Map<CausalQuestion,GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			for(ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
				// If two explanations in a group share a question, the one visited later
				// overwrites the earlier grade.
				gradedQuestions.put(action.getQuestion(),action.getGrade());
			}
			// Every key in keySet has at least one value, so next() cannot fail; the first
			// explanation's map stands for the whole group.
			CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
			if (deleteCorrectAndRightSoFarSupported(gradedQuestions, link, map)) {
				return true;
			}
		}
			
		return false;
	}

	/**
	 * Same grouping as the method above; only the static test applied to each group differs.
	 */
	public boolean isSupportedByIncorrectAndCorrectExplanationActions(
			ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz) {

		for(UUID quizId : explActionsByQuiz.keySet()) {
			//gather the questions in the quiz
			Map<CausalQuestion,GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			for(ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
				gradedQuestions.put(action.getQuestion(),action.getGrade());
			}
			CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
			if (deleteCorrectSupported(gradedQuestions, link, map)) {
				return true;
			}
		}
			
		return false;
	}
	
	public boolean isSupportedByIncorrectAndRightSoFarExplanationActions(
			ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz) {

		for(UUID quizId : explActionsByQuiz.keySet()) {
			//gather the questions in the quiz
			Map<CausalQuestion,GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			for(ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
				gradedQuestions.put(action.getQuestion(),action.getGrade());
			}
			CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
			if (deleteRightSoFarSupported(gradedQuestions, link, map)) {
				return true;
			}
		}
			
		return false;
	}
	
	/**
	 * Same grouping again, with the incorrect-only test applied to each group.
	 */
	public boolean isSupportedByIncorrectExplanationActions(
			ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz) {

		for(UUID quizId : explActionsByQuiz.keySet()) {
			//gather the questions in the quiz
			Map<CausalQuestion,GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			for(ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
				gradedQuestions.put(action.getQuestion(),action.getGrade());
			}
			CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
			if (deleteIncorrectOnlySupported(gradedQuestions, link, map)) {
				return true;
			}
		}
			
		return false;
	}
}
