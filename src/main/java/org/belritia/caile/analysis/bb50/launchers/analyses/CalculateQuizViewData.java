/*
 * Computes, per unit and per subject, how long a learner spent on graded quiz result views and on
 * the graded explanation views tied to them, writing one CSV row per subject. main loads each
 * subject's ordered action list and passes it, with the lesson's expert map where needed, to eight
 * static calculators. The plain calculators split durations at a threshold. The potential
 * calculators replay the actions to rebuild the learner's map at each quiz view and ask
 * viewGeneratesPotential whether the graded results disagree with it. The support variants also
 * require a later non-page action within five minutes that the view supports.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedCausalQuestionExplanationAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedQuestionsAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewPageAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;

public class CalculateQuizViewData {
	/**
	 * The threshold is strict: long views need a duration above 2000 ms and short views one below
	 * it, so a view of exactly 2000 ms lands in neither column.
	 */
	public static Duration minViewTime = new Duration(2000); //2 seconds
	
	public static void main(String[] args) {
		try{
			DataManager data = new DataManager("data", "content", "tutorial-problems");
			for(Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change","thermo"))){
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
				// The header order must match the order of the eight values appended for each
				// subject below.
				data.createResultsFile("quiz-view-data-"+u.offeringName+".csv", Lists.newArrayList(
						"subject_id","username",
						"Time Viewing Graded Questions (ms - < 2s per view)",
						"Time Viewing Graded Questions (ms - >= 2s per view)", 
						"Time Viewing Graded Questions that Generated Potential (ms - >= 2s per view)", 
						"Time Viewing Graded Questions that Supported an Edit or Annotation (ms - >= 2s per view)", 
						"Time Viewing Graded Explanations (ms - < 2s per view)", 
						"Time Viewing Graded Explanations (ms - >= 2s per view)", 
						"Time Viewing Graded Explanations that Generated Potential (ms - >= 2s per view)", 
						"Time Viewing Graded Explanations that Supported an Edit or Annotation (ms - >= 2s per view)")); 
				// The finally closes each unit's results file even if a subject fails, but the
				// exception still reaches the outer catch and skips every remaining unit.
				try{
				for(Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")){
					data.loadCoherenceGraph(u, s);
					List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName);
					nextLine.add(Long.toString(calcGradedQuestionsViewTimeFromShortViews(data.coherenceGraph, minViewTime).getMillis()));
					nextLine.add(Long.toString(calcGradedQuestionsViewTimeFromLongViews(data.coherenceGraph, minViewTime).getMillis()));
					nextLine.add(Long.toString(calcPotentialGeneratingGradedQuestionsViewTime(data.coherenceGraph, data.findExpertMapByLessonName(u.lessonName), minViewTime).getMillis()));
					nextLine.add(Long.toString(calcPotentialGeneratingGradedQuestionsViewTimeThatProvidesSupport(data.coherenceGraph, data.findExpertMapByLessonName(u.lessonName), minViewTime).getMillis()));
					// The two short and long explanation columns pass a fixed 2000 ms rather than
					// minViewTime, so changing minViewTime does not move them.
					nextLine.add(Long.toString(calcGradedExplanationsViewTimeFromShortViews(data.coherenceGraph, new Duration(2000)).getMillis()));
					nextLine.add(Long.toString(calcGradedExplanationsViewTimeFromLongViews(data.coherenceGraph, new Duration(2000)).getMillis()));
					nextLine.add(Long.toString(calcPotentialGeneratingGradedExplanationsViewTime(data.coherenceGraph, data.findExpertMapByLessonName(u.lessonName), minViewTime).getMillis()));
					nextLine.add(Long.toString(calcPotentialGeneratingGradedExplanationsViewTimeThatProvidesSupport(data.coherenceGraph, data.findExpertMapByLessonName(u.lessonName), minViewTime).getMillis()));
					data.writeResultsLine(nextLine);
				}
				}finally{
					data.closeResultsFile();
				}
			}
			System.out.println("Analysis Complete");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * For each quiz view, gathers its explanation views lasting over minViewTime and derives from
	 * their grades which links are proven correct or incorrect. It adds all their durations only
	 * when those results disagree with the learner's map at that point and some later action is
	 * supported by the explanations together.
	 */
	public static Duration calcPotentialGeneratingGradedExplanationsViewTimeThatProvidesSupport(List<AbstractAction> graph, CausalMap expertMap, Duration minViewTime){
		Duration duration = new Duration(0);
		// ArrayListMultimap.get returns an empty list for a quiz with no explanations, so such
		// quizzes fall through the isEmpty check without a null check.
		ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
		//index explanation views by the quiz view they belong to
		for(AbstractAction a : graph){
			if(ViewGradedCausalQuestionExplanationAction.class.isInstance(a)){
				ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction)a;
				explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
			}
		}
		CausalMap currentMap = CausalMap.builder().build();
		for(int i=0; i<graph.size(); i++){
			AbstractAction a = graph.get(i);
			// The map is advanced before the type check, so at a quiz view it reflects every
			// action up to and including that one; explanation views are judged against this
			// state, not against their own position in the list.
			currentMap = Functions.getMapAfterAction(a, currentMap);
			if(ViewGradedQuestionsAction.class.isInstance(a)){
				List<ViewGradedCausalQuestionExplanationAction> explViews = explActionsByQuiz.get(a.getId());
				//keep only the long explanation views
				List<ViewGradedCausalQuestionExplanationAction> longExplViews = Lists.newArrayList();
				for(ViewGradedCausalQuestionExplanationAction explView : explViews){
					if(explView.getDuration().isLongerThan(minViewTime))
						longExplViews.add(explView);
				}
				if(!longExplViews.isEmpty()){
					// If two long views share a question, the later one's grade overwrites the
					// earlier one.
					Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
					for(ViewGradedCausalQuestionExplanationAction action : longExplViews)
						gradedQuestions.put(action.getQuestion(), action.getGrade());
					// Only the first long view's map is used to evaluate the grades of all the
					// long views.
					CausalMap quizMap = longExplViews.iterator().next().getMap();
					Set<CausalLink> linksProvenCorrect = Functions.getLinksProvenCorrect(gradedQuestions, quizMap);
					Set<CausalLink> linksProvenIncorrect = Functions.getLinksProvenIncorrect(gradedQuestions, linksProvenCorrect, quizMap);
					//add the view time if the views generate potential and provide support
					List<AbstractAction> actions = Lists.newArrayList();
					actions.addAll(longExplViews);
					// Support is tested only when potential holds, passing the quiz view's index i
					// together with the long explanation views.
					if(viewGeneratesPotential(currentMap, linksProvenCorrect, linksProvenIncorrect, expertMap) &&
							actionsProvideSupport(graph, actions, i)){
						for(ViewGradedCausalQuestionExplanationAction explView : longExplViews)
							duration = duration.plus(explView.getDuration());
					}
				}
			}
		}
		return duration;
	}
	
	/**
	 * Sums the durations of quiz views longer than minViewTime that both generate potential
	 * against the replayed map and support at least one action in the following five minutes.
	 */
	public static Duration calcPotentialGeneratingGradedQuestionsViewTimeThatProvidesSupport(List<AbstractAction> graph, CausalMap expertMap, Duration minViewTime){
		Duration duration = new Duration(0);
		CausalMap currentMap = CausalMap.builder().build();
		for(int i=0; i<graph.size(); i++){
			AbstractAction a = graph.get(i);
			currentMap = Functions.getMapAfterAction(a, currentMap);
			if(ViewGradedQuestionsAction.class.isInstance(a)){
				// Here the proven links are read from the quiz view itself, whereas the
				// explanation calculators derive them from the explanation grades.
				ViewGradedQuestionsAction action = (ViewGradedQuestionsAction)a;
				//count the view time if the potential generating criteria is met
				if(minViewTime.isShorterThan(a.getDuration())
						&& viewGeneratesPotential(currentMap, action.linksProvenCorrect, action.linksProvenIncorrect, expertMap)
						&& actionProvidesSupport(graph, action, i))
					duration = duration.plus(a.getDuration());
			}
		}
		return duration;
	}
	
	/**
	 * Returns true on the first action in the five-minute window after the action at index that is
	 * not a page view and that action.supports accepts; returns false when there is no such
	 * action, including when the window is empty.
	 */
	public static boolean actionProvidesSupport(List<AbstractAction> graph, AbstractAction action, int index){
		//only non-page-view actions in the following five minutes count
		Duration fiveMins = new Duration(300000);
		List<AbstractAction> possibleSupportedActions = Functions.getActionsInTimeWindowAfterAction(graph, action, index, fiveMins);
		for(AbstractAction a : possibleSupportedActions){
			if(!ViewPageAction.class.isInstance(a))
				if(action.supports(a))
					return true;
		}
		return false;	
	}
	
	/**
	 * Like actionProvidesSupport, but the window is anchored on the last of actions and each
	 * candidate is asked whether the whole set of actions supports it. Iterables.getLast throws on
	 * an empty list; its only caller passes a non-empty one.
	 */
	public static boolean actionsProvideSupport(List<AbstractAction> graph, List<AbstractAction> actions, int index){
		//only non-page-view actions in the following five minutes count
		Duration fiveMins = new Duration(300000);
		List<AbstractAction> possibleSupportedActions = Functions.getActionsInTimeWindowAfterAction(graph, Iterables.getLast(actions), index, fiveMins);
		for(AbstractAction a : possibleSupportedActions){
			if(!ViewPageAction.class.isInstance(a))
				if(a.isSupportedBy(Sets.newHashSet(actions)))
					return true;
		}
		return false;	
	}
	
	
	/**
	 * Same as the support variant without the later-support requirement, so for the same inputs
	 * its total is never smaller.
	 */
	public static Duration calcPotentialGeneratingGradedExplanationsViewTime(List<AbstractAction> graph, CausalMap expertMap, Duration minViewTime){
		Duration duration = new Duration(0);
		ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
		//index explanation views by the quiz view they belong to
		for(AbstractAction a : graph){
			if(ViewGradedCausalQuestionExplanationAction.class.isInstance(a)){
				ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction)a;
				explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
			}
		}
		CausalMap currentMap = CausalMap.builder().build();
		for(AbstractAction a : graph){
			currentMap = Functions.getMapAfterAction(a, currentMap);
			if(ViewGradedQuestionsAction.class.isInstance(a)){
				List<ViewGradedCausalQuestionExplanationAction> explViews = explActionsByQuiz.get(a.getId());
				//keep only the long explanation views
				List<ViewGradedCausalQuestionExplanationAction> longExplViews = Lists.newArrayList();
				for(ViewGradedCausalQuestionExplanationAction explView : explViews){
					if(explView.getDuration().isLongerThan(minViewTime))
						longExplViews.add(explView);
				}
				if(!longExplViews.isEmpty()){
					Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
					for(ViewGradedCausalQuestionExplanationAction action : longExplViews)
						gradedQuestions.put(action.getQuestion(), action.getGrade());
					CausalMap quizMap = longExplViews.iterator().next().getMap();
					Set<CausalLink> linksProvenCorrect = Functions.getLinksProvenCorrect(gradedQuestions, quizMap);
					Set<CausalLink> linksProvenIncorrect = Functions.getLinksProvenIncorrect(gradedQuestions, linksProvenCorrect, quizMap);
					if(viewGeneratesPotential(currentMap, linksProvenCorrect, linksProvenIncorrect, expertMap))
						for(ViewGradedCausalQuestionExplanationAction explView : longExplViews)
							duration = duration.plus(explView.getDuration());
				}
			}
		}
		return duration;
	}
	
	/**
	 * Sums the durations of quiz views above minViewTime whose own proven links disagree with the
	 * learner's map as replayed up to that view.
	 */
	public static Duration calcPotentialGeneratingGradedQuestionsViewTime(List<AbstractAction> graph, CausalMap expertMap, Duration minViewTime){
		Duration duration = new Duration(0);
		CausalMap currentMap = CausalMap.builder().build();
		for(AbstractAction a : graph){
			currentMap = Functions.getMapAfterAction(a, currentMap);
			if(ViewGradedQuestionsAction.class.isInstance(a)){
				ViewGradedQuestionsAction action = (ViewGradedQuestionsAction)a;
				//count the view time if the potential generating criteria is met
				if(minViewTime.isShorterThan(a.getDuration())
						&& viewGeneratesPotential(currentMap, action.linksProvenCorrect, action.linksProvenIncorrect, expertMap))
					duration = duration.plus(a.getDuration());
			}
		}
		return duration;
	}
	
	/**
	 * Returns true as soon as one graded result would change the map. That happens when a link
	 * proven correct is missing from the learner's map, has another sign there, or has a
	 * confidence other than CORRECT. It also happens when a link proven incorrect is present with
	 * the same sign. Links are matched by source and target names. Example: proven correct A to B
	 * positive while the learner has A to B negative gives true. Two empty collections give false.
	 */
	public static boolean viewGeneratesPotential(CausalMap currentMap, Collection<CausalLink> linksProvenCorrect,
		Collection<CausalLink> linksProvenIncorrect, CausalMap expertMap){
		// If any of the links proven correct are different from the current map
		for(CausalLink linkProvenCorrect : linksProvenCorrect){
			CausalLink userLink = currentMap.findCausalLinkBySourceTargetName(
					linkProvenCorrect.getSource().getName(), 
					linkProvenCorrect.getTarget().getName());
			if(userLink == null || linkProvenCorrect.getSign() != userLink.getSign() || 
					userLink.getLinkConfidence() != LinkConfidence.CORRECT)
				return true;
		}
		// Or any of the links proven incorrect are in the current map with the same sign
		for(CausalLink linkProvenIncorrect : linksProvenIncorrect){
			CausalLink userLink = currentMap.findCausalLinkBySourceTargetName(
					linkProvenIncorrect.getSource().getName(), 
					linkProvenIncorrect.getTarget().getName());
			if(userLink != null && userLink.getSign() == linkProvenIncorrect.getSign())
				return true;
		}
		return false;
	}

	/**
	 * Sums quiz view durations strictly below maxViewTime; with views of 1500, 2000 and 3000 ms
	 * and a 2000 ms limit the result is 1500 ms.
	 */
	public static Duration calcGradedQuestionsViewTimeFromShortViews(List<AbstractAction> graph, Duration maxViewTime){
		Duration duration = new Duration(0);
		for(AbstractAction a : graph)
			if(ViewGradedQuestionsAction.class.isInstance(a))
				if(a.getDuration().isShorterThan(maxViewTime))
					duration = duration.plus(a.getDuration());
		return duration;
	}
	
	/**
	 * Sums quiz view durations strictly above minViewTime; with the same 1500, 2000 and 3000 ms
	 * views and a 2000 ms limit the result is 3000 ms.
	 */
	public static Duration calcGradedQuestionsViewTimeFromLongViews(List<AbstractAction> graph, Duration minViewTime){
		Duration duration = new Duration(0);
		for(AbstractAction a : graph)
			if(ViewGradedQuestionsAction.class.isInstance(a))
				if(minViewTime.isShorterThan(a.getDuration()))
					duration = duration.plus(a.getDuration());
		return duration;
	}
	
	/**
	 * Applies the same strict short-view rule to explanation views only.
	 */
	public static Duration calcGradedExplanationsViewTimeFromShortViews(List<AbstractAction> graph, Duration maxViewTime){
		Duration duration = new Duration(0);
		for(AbstractAction a : graph)
			if(ViewGradedCausalQuestionExplanationAction.class.isInstance(a))
				if(a.getDuration().isShorterThan(maxViewTime))
					duration = duration.plus(a.getDuration());
		return duration;
	}
	
	/**
	 * Applies the same strict long-view rule to explanation views only.
	 */
	public static Duration calcGradedExplanationsViewTimeFromLongViews(List<AbstractAction> graph, Duration minViewTime){
		Duration duration = new Duration(0);
		for(AbstractAction a : graph)
			if(ViewGradedCausalQuestionExplanationAction.class.isInstance(a))
				if(minViewTime.isShorterThan(a.getDuration()))
					duration = duration.plus(a.getDuration());
		return duration;
	}

}
