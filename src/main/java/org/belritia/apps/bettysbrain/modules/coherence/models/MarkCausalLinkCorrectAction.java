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

/**
 * An agent marking a link as correct. Besides the default check, support can come from viewing
 * explanations of graded causal questions.
 */
public class MarkCausalLinkCorrectAction extends AbstractCausalLinkConfidenceEditAction {

	/**
	 * Record that the agent marked a link as correct.
	 */
	public MarkCausalLinkCorrectAction(DateTime time, Agent actor, Effectiveness effectiveness, 
			BehaviorUtils utils, CausalLink link, CausalMap resultingMap, long resultingMapSerialNumber) {
		super(time, actor, effectiveness, utils, link, resultingMap, resultingMapSerialNumber);
	}
	
	/**
	 * Read an action from an XML stream.
	 * <p>Careful!  This method doesn't know how to read every
	 * kind of action.  You have to know that the element being
	 * parsed is the right kind.
	 */
	public MarkCausalLinkCorrectAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
		super(in, utils);
	}

	@Override
	public String toString() {
		return "Mark link correct: " + link.getSource().getName() + " (" +
			link.getSign().toSignString() + ") " + link.getTarget().getName();
	}

	@Override
	public boolean isSupportedBy(Set<AbstractAction> actions) {
		// Prior graded causal question explanation views count as support;
		// otherwise fall back to the default check.
		return isSupportedByViewGradedCausalQuestionExplanationActions(actions) ||
			super.isSupportedBy(actions);
	}
	
	/**
	 * Views are grouped by the id of their graded-quiz view, so grades from different quizzes are
	 * never mixed. An empty set gives false.
	 */
	public boolean isSupportedByViewGradedCausalQuestionExplanationActions(
			Set<AbstractAction> actions) {
		// First, extract all of the graded question-explanation actions in
		// the given actions, and sort them by which quiz they belong to.
		ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> 
			explActionsByQuiz = ArrayListMultimap.create();
		for (AbstractAction a : actions) {
			if (ViewGradedCausalQuestionExplanationAction.class.isInstance(a)) {
				ViewGradedCausalQuestionExplanationAction action =
					(ViewGradedCausalQuestionExplanationAction)a;
				explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
			}
		}
		
		return isSupportedByCorrectExplanationActions(explActionsByQuiz) ||
			isSupportedByRightSoFarExplanationActions(explActionsByQuiz);
	}
	
	/**
	 * If the same question was viewed more than once in a quiz, the last view put into the map
	 * sets its grade. The causal map is taken from the first view in the group, so all views of
	 * one quiz are treated as sharing that map. Every key in keySet has at least one value, so
	 * next() cannot fail.
	 */
	public boolean isSupportedByCorrectExplanationActions(ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> 
			explActionsByQuiz) {
		for (UUID quizId : explActionsByQuiz.keySet()) {
			// Construct a set of (just) grades
			Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions =
				Maps.newHashMap();
			for (ViewGradedCausalQuestionExplanationAction action :
					explActionsByQuiz.get(quizId)) {
				gradedQuestions.put(action.getQuestion(), action.getGrade());
			}
			
			// Are questions asked about the link?
			CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
			
			if (AbstractCausalLinkEditAction.addCorrectSupported(gradedQuestions, this.link, map)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same grouping as the correct-explanation check, but it applies the right-so-far rule. It
	 * runs only after that check has failed.
	 */
	public boolean isSupportedByRightSoFarExplanationActions(ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> 
	   		explActionsByQuiz) {
		for (UUID quizId : explActionsByQuiz.keySet()) {
			// Construct a set of (just) grades
			Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions =
				Maps.newHashMap();
			for (ViewGradedCausalQuestionExplanationAction action :
					explActionsByQuiz.get(quizId)) {
				gradedQuestions.put(action.getQuestion(), action.getGrade());
			}
			
			// Are questions asked about the link?
			CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
			
			if (AbstractCausalLinkEditAction.addRightSoFarSupported(gradedQuestions, this.link, map)) {
				return true;
			}
		}
		return false;
	}
		
}
