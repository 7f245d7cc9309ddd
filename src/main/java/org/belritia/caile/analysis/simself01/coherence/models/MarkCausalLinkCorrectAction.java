/*
 * Records a user marking a causal link as correct, and decides whether that mark is backed by
 * explanations the user viewed. isSupportedBy first tries the explanation-based check and then
 * falls back to the superclass's rule. The explanation check groups
 * ViewCausalQuizQuestionExplanationAction instances by the id of their graded-questions view. Each
 * group then becomes one question-to-grade map, which is tested with the "correct" rule and then
 * the "right so far" rule from AbstractCausalLinkEditAction.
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

public class MarkCausalLinkCorrectAction extends AbstractCausalLinkConfidenceEditAction {
	
	
	public MarkCausalLinkCorrectAction(DateTime time, Agent actor, Effectiveness effectiveness, LessonData lessonData, 
			CausalLink link, CausalMap resultingMap, long resultingMapSerialNumber) {
		super(time, actor, effectiveness, lessonData, link, resultingMap, resultingMapSerialNumber);
	}
	
	public MarkCausalLinkCorrectAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
	}
	
	@Override
	public String toString() {
		// Builds a line like "Mark link correct: A (sign) B" from the link's endpoint names and
		// sign string.
		return "Mark link correct: " + this.link.getSource().getName() + " (" + this.link.getSign().toSignString() + ") " + 
				this.link.getTarget().getName();
	}
	
	@Override
	public boolean isSupportedBy(Set<AbstractAction> actions) {
		// The explanation check is tried first and short-circuits, so the superclass rule only
		// runs when no explanation group supports the link.
		return isSupportedByViewGradedCausalQuestionExplanationActions(actions) || super.isSupportedBy(actions);
	}
	
	public boolean isSupportedByViewGradedCausalQuestionExplanationActions(Set<AbstractAction> actions) {
		//Partition the actions into different classes, storing all actions corresponding to the same UUID in an ArrayList
		ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
		// Actions of other types are skipped. An empty set yields an empty multimap, so both
		// checks below return false.
		for(AbstractAction a: actions) {
			if(ViewCausalQuizQuestionExplanationAction.class.isInstance(a)) {
				ViewCausalQuizQuestionExplanationAction action = (ViewCausalQuizQuestionExplanationAction) a;
				explActionsByQuiz.put(action.getViewGradedQuestionsActionId(),  action);
			}
		}
		
		// Both rules scan all groups. A link counts as supported if any one group passes either
		// rule.
		return isSupportedByCorrectExplanationActions(explActionsByQuiz) || isSupportedByRightSoFarExplanationActions(explActionsByQuiz);
	}
	
	public boolean isSupportedByCorrectExplanationActions(ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz) {
		// keySet only holds ids with at least one action, so the iterator().next() call below
		// always has an element.
		for(UUID quizId : explActionsByQuiz.keySet()) {
			//store action data in a Map, which can be given to AbstractCausalLinkEditAction.addCorrectSupported
			Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			
			// A question repeated within one group keeps only the grade that was put last. That
			// depends on the iteration order of the incoming Set.
			for(ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
				gradedQuestions.put(action.getQuestion(), action.getGrade());
			}
			
			// The causal map comes from the first action in the group. All actions of a group are
			// treated as sharing it.
			CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
			if(AbstractCausalLinkEditAction.addCorrectSupported(gradedQuestions, this.link, map)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isSupportedByRightSoFarExplanationActions(ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz) {
		// Same grouping walk as the correct-answer check, but tested with the right-so-far rule
		// instead.
		for(UUID quizId : explActionsByQuiz.keySet()) {
			//store action data in a Map, which can be given to AbstractCausalLinkEditAction.addRightSoFarSupported
			Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			
			for(ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
				gradedQuestions.put(action.getQuestion(), action.getGrade());
			}
			
			// As above, the first action's map stands in for the whole group.
			CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
			if(AbstractCausalLinkEditAction.addRightSoFarSupported(gradedQuestions, this.link, map)) {
				return true;
			}
		}
		
		return false;
	}
}
