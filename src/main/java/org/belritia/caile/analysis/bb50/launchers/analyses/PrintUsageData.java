/*
 * Builds one CSV of usage statistics per unit, with one row per subject, from each subject's
 * chronological list of logged actions. For every unit, main collects the lesson and teacher-guide
 * pages, writes a header whose column order must match the order in which row values are later
 * appended, then loads each subject's action list and id-to-action map through the DataManager and
 * fills a row. The static helpers each scan that action list once. They count actions of a type,
 * sum durations, or replay app-start, exit and context events to measure session and context time.
 * The support helpers look up an action's supporting or supported action ids in the map and apply
 * a time window, so they need the list and the map from the same loaded subject.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.models.AppContext;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction.Effectiveness;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddEntityAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddNoteAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AppExitedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AppStartedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalMapElementsMovedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalMapQuizProblemShownAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalMapQuizProblemSolutionSubmittedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalReasoningProblemShownAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalReasoningProblemSolutionSubmittedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeCausalLinkLabelAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeCausalLinkSignAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeNoteTagsAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeNoteTextAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ClearCausalLinkCorrectnessMarkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ClearCausalLinkMaybeWrongMarkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ClearScienceResourcesSearchResultsAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ClearTeacherGuideSearchResultsAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ContextLoadedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ContextSwitchAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteEntityAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteNoteAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.EditSupportingFeedbackAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.LinkCorrectnessFeedbackAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.MarkCausalLinkCorrectAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.MarkCausalLinkMaybeWrongAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.QuizTakenAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ReadSupportingFeedbackAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ReadingProblemShownAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ReadingProblemSolutionSubmittedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.RequestConversationAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.RespondToCausalQuestionPromptAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.RespondToContinuePromptAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.RespondToMultipleChoicePromptAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.SearchScienceResourcesAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.SearchTeacherGuideAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewCausalMapAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedCausalQuestionExplanationAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedQuestionsAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewNotesAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewPageAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewUngradedCausalQuestionExplanationAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.models.Section;

/**
 * Entry point plus stateless static helpers; the only shared state is the DataManager fields that
 * main reads after each subject is loaded.
 */
public class PrintUsageData {

	/**
	 * Any exception, including the ones thrown by calculateContextTime and calculateSystemTime on
	 * out-of-order events, jumps to the single catch below, which prints the trace and ends the
	 * whole run, skipping every remaining subject and unit.
	 */
	public static void main(String[] args) {
		try {
			// The three strings are the directories the DataManager is built from; the same
			// instance is reused for every unit and subject.
			DataManager dataManager = new DataManager("data", "content", "tutorial-problems");
			// Get the unit
			for(Unit u : dataManager.units.units) {
				// Sets the unit's store to the same key that later selects subjects, so only
				// subjects holding that key get a row.
				dataManager.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
				// Load pages
				List<Page> content = Lists.newArrayList();
				// Lesson resource pages come first and teacher guide pages second; the page
				// columns in the header and the page values in each row both iterate this one
				// list, which keeps them aligned.
				for(Section section : dataManager.findResourcesByLessonName(u.lessonName).getSections()) {
					content.addAll(section.getPages());
				}
				for(Section section : dataManager.teacherGuide.getSections()) {
					content.addAll(section.getPages());
				}
				// Set up CSV file
				List<String> columnNames = Lists.newArrayList("subject_id", "username", "total_system_time_ms", "num_map_moves", "num_quiz_problems_shown", 
						"num_quiz_problem_solutions_submitted", "num_causal_reasoning_problems_shown", "num_causal_reasoning_problem_solutions_submitted", "num_causal_link_label_changes", 
						"num_causal_link_sign_changes", "num_causal_link_sign_changes_effective", "num_causal_link_sign_changes_ineffective", "num_causal_link_sign_changes_supported_120s", 
						"num_causal_link_sign_changes_read_supported_120s",  
						"num_causal_link_sign_changes_graded_questions_supported_120s", 
						"num_causal_link_sign_changes_feedback_supported_120s", "num_note_tag_changes", "num_note_text_changes", 
						"num_correct_mark_clears", "num_correct_mark_clears_supported_120s", 
						"num_correct_mark_clears_graded_questions_supported_120s", 
						"num_correct_mark_clears_feedback_supported_120s", "num_maybe_wrong_mark_clears", 
						"num_maybe_wrong_mark_clears_supported_120s", "num_maybe_wrong_mark_clears_graded_questions_supported_120s", 
						"num_maybe_wrong_mark_clears_feedback_supported_120s", "num_science_resource_searches_cleared", "num_teacher_guide_searches_cleared", 
						"time_in_default_context_ms", "time_in_causal_reasoning_tutorial_ms", "time_in_reading_tutorial_ms", "time_in_quiz_tutorial_ms", 
						"num_causal_link_deletions", "num_causal_link_deletions_effective", "num_causal_link_deletions_ineffective", 
						"num_causal_link_deletions_supported_120s", "num_causal_link_deletions_read_supported_120s", 
						"num_causal_link_deletions_graded_questions_supported_120s", "num_causal_link_deletions_feedback_supported_120s", 
						"num_entity_deletions", "num_entity_deletions_no_links", 
						"num_entity_deletions_with_links", "num_entity_deletions_with_links_effective", "num_entity_deletions_with_links_ineffective",
						"num_entity_deletions_with_links_supported_120s", 
						"num_entity_deletions_with_links_read_supported_120s", "num_entity_deletions_with_links_questions_supported_120s", 
						"num_entity_deletions_with_links_feedback_supported_120s", "num_note_deletions", "num_correct_marks", 
						"num_correct_marks_effective", "num_correct_marks_ineffective", "num_correct_marks_supported_120s", "num_correct_marks_graded_questions_supported_120s", 
						"num_correct_marks_feedback_supported_120s", 
						"num_maybe_wrong_marks", "num_maybe_wrong_marks_supported_120s", "num_maybe_wrong_marks_graded_questions_supported_120s", 
						"num_maybe_wrong_marks_feedback_supported_120s", 
						"num_quizzes_taken", "num_quizzes_generating_info", "num_quizzes_providing_support_120s",
						"num_reading_problems_shown", "num_reading_problem_solutions_submitted", 
						"num_mentor_convo_requests", "num_ta_convo_requests", "time_with_prompts_displayed", "num_science_book_searches", "num_teacher_guide_searches", 
						"time_viewing_concept_map_ms", "time_viewing_graded_questions_ms", "time_viewing_graded_explanations_ms", "time_viewing_ungraded_explanations_ms",
						"time_viewing_notes_ms", "time_viewing_science_book_ms", 
						"num_science_book_page_views", "num_science_book_page_views_supported_120s", "num_science_book_page_views_under_1s", 
						"time_viewing_teacher_guide_ms", 
						"num_teacher_guide_page_views", "num_teacher_guide_page_views_supported_120s", "num_teacher_guide_page_views_under_1s");
				// One duration column per collected page, titled by the page; the row fills these
				// with calculateTimeViewingPage in the same list order.
				for(Page page : content) {
					columnNames.add("time_viewing_" + page.getTitle() + "_ms");
				}
				// These trailing columns must stay in step with the appends after the per-page
				// loop; adding or moving a header without moving the matching line.add shifts
				// every later value into the wrong column.
				columnNames.addAll(Lists.newArrayList("num_causal_link_adds", "num_causal_link_adds_effective", "num_causal_link_adds_ineffective", 
						"num_causal_link_adds_supported_120s", "num_causal_link_adds_read_supported_120s", "num_causal_link_adds_graded_questions_supported_120s", "num_causal_link_adds_feedback_supported_120s",
						"num_entity_adds", "num_note_adds",
						"time_inactive_ms_300s_threshold", 
						"num_5s_page_views", "num_5s_page_views_providing_support_120s", 
						"num_graded_questions_views", "num_graded_questions_views_providing_support_120s",
						"num_graded_expl_views", "num_graded_expl_views_providing_support_120s"));
				// One results file per unit, named by the unit's offering name, so units sharing
				// an offering name would target the same file.
				dataManager.createResultsFile("usage-data-" + u.offeringName + ".csv", columnNames);
				// Go through subjects and analyze data
				for(Subject subject : dataManager.getSubjectsWithStoreKey("default.coherence-graph")) {
					// Every value in the row is read from dataManager.coherenceGraph and
					// dataManager.coherenceActionMap, so all calculations must come after this
					// load for the current subject.
					dataManager.loadCoherenceGraph(u, subject);
					// Add data to CSV file
					List<String> line = Lists.newArrayList(subject.subjectId, subject.userName);
					// The first two cells are the subject id and user name; each later cell is a
					// decimal count or a millisecond total, appended in header order.
					line.add(Long.toString(calculateSystemTime(dataManager.coherenceGraph).getMillis()));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, CausalMapElementsMovedAction.class)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, CausalMapQuizProblemShownAction.class)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, CausalMapQuizProblemSolutionSubmittedAction.class)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, CausalReasoningProblemShownAction.class)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, CausalReasoningProblemSolutionSubmittedAction.class)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, ChangeCausalLinkLabelAction.class)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, ChangeCausalLinkSignAction.class)));
					// Effective and ineffective counts test getEffectiveness against each value
					// separately, so they need not add up to the plain count above them.
					line.add(Integer.toString(calculateNumEffectiveActions(dataManager.coherenceGraph, ChangeCausalLinkSignAction.class)));
					line.add(Integer.toString(calculateNumIneffectiveActions(dataManager.coherenceGraph, ChangeCausalLinkSignAction.class)));
					// calculateNumSupportedActions uses its own fixed 300-second window and
					// 10-second reading minimum, not the MAX_SUPPORT_BEFORE_TIME and
					// MIN_SUPPORT_TIME constants passed to the other support counts.
					line.add(Integer.toString(calculateNumSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, ChangeCausalLinkSignAction.class)));
					// Counts sign changes preceded, within 120 seconds, by page views totalling at
					// least 5 seconds.
					line.add(Integer.toString(calculateNumReadSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, ChangeCausalLinkSignAction.class, MAX_SUPPORT_BEFORE_TIME, MIN_SUPPORT_TIME)));
					// Graded-question support counts an action if a graded-questions view, graded
					// explanation view or quiz ended less than 120 seconds before it.
					line.add(Integer.toString(calculateNumGradedQuestionsSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, ChangeCausalLinkSignAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(calculateNumFeedbackSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, ChangeCausalLinkSignAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, ChangeNoteTagsAction.class)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, ChangeNoteTextAction.class)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, ClearCausalLinkCorrectnessMarkAction.class)));
					line.add(Integer.toString(calculateNumSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, ClearCausalLinkCorrectnessMarkAction.class)));
					line.add(Integer.toString(calculateNumGradedQuestionsSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, ClearCausalLinkCorrectnessMarkAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(calculateNumFeedbackSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, ClearCausalLinkCorrectnessMarkAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, ClearCausalLinkMaybeWrongMarkAction.class)));
					line.add(Integer.toString(calculateNumSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, ClearCausalLinkMaybeWrongMarkAction.class)));
					line.add(Integer.toString(calculateNumGradedQuestionsSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, ClearCausalLinkMaybeWrongMarkAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(calculateNumFeedbackSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, ClearCausalLinkMaybeWrongMarkAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, ClearScienceResourcesSearchResultsAction.class)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, ClearTeacherGuideSearchResultsAction.class)));
					// Context time is measured by name, from each context load or switch to the
					// next switch, app exit or app restart, and summed over the whole action list.
					line.add(Long.toString(calculateContextTime(dataManager.coherenceGraph, AppContext.DEFAULT_NAME).getMillis()));
					line.add(Long.toString(calculateContextTime(dataManager.coherenceGraph, "causal-reasoning-tutorial-context-name").getMillis()));
					line.add(Long.toString(calculateContextTime(dataManager.coherenceGraph, "reading-tutorial-context-name").getMillis()));
					line.add(Long.toString(calculateContextTime(dataManager.coherenceGraph, "causal-map-quiz-tutorial-context-name").getMillis()));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, DeleteCausalLinkAction.class)));
					line.add(Integer.toString(calculateNumEffectiveActions(dataManager.coherenceGraph, DeleteCausalLinkAction.class)));
					line.add(Integer.toString(calculateNumIneffectiveActions(dataManager.coherenceGraph, DeleteCausalLinkAction.class)));
					line.add(Integer.toString(calculateNumSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, DeleteCausalLinkAction.class)));
					line.add(Integer.toString(calculateNumReadSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, DeleteCausalLinkAction.class, MAX_SUPPORT_BEFORE_TIME, MIN_SUPPORT_TIME)));
					line.add(Integer.toString(calculateNumGradedQuestionsSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, DeleteCausalLinkAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(calculateNumFeedbackSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, DeleteCausalLinkAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, DeleteEntityAction.class)));
					// No-link and with-link deletion counts split DeleteEntityAction on whether
					// getDeletedLinks is empty, so together they equal the total deletion count in
					// the previous cell.
					line.add(Integer.toString(calculateNumEntityDeletionsWithoutLinks(dataManager.coherenceGraph)));
					line.add(Integer.toString(calculateNumEntityDeletionsWithLinks(dataManager.coherenceGraph)));
					line.add(Integer.toString(calculateNumEffectiveEntityDeletionsWithLinks(dataManager.coherenceGraph)));
					line.add(Integer.toString(calculateNumIneffectiveEntityDeletionsWithLinks(dataManager.coherenceGraph)));
					line.add(Integer.toString(calculateNumSupportedEntityDeletionsWithLinks(dataManager.coherenceGraph, dataManager.coherenceActionMap)));
					line.add(Integer.toString(calculateNumReadSupportedEntityDeletionsWithLinks(dataManager.coherenceGraph, dataManager.coherenceActionMap, MAX_SUPPORT_BEFORE_TIME, MIN_SUPPORT_TIME)));
					line.add(Integer.toString(calculateNumGradedQuestionsSupportedEntityDeletionsWithLinks(dataManager.coherenceGraph, dataManager.coherenceActionMap, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(calculateNumFeedbackSupportedEntityDeletionsWithLinks(dataManager.coherenceGraph, dataManager.coherenceActionMap, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, DeleteNoteAction.class)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, MarkCausalLinkCorrectAction.class)));
					line.add(Integer.toString(calculateNumEffectiveActions(dataManager.coherenceGraph, MarkCausalLinkCorrectAction.class)));
					line.add(Integer.toString(calculateNumIneffectiveActions(dataManager.coherenceGraph, MarkCausalLinkCorrectAction.class)));
					line.add(Integer.toString(calculateNumSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, MarkCausalLinkCorrectAction.class)));
					line.add(Integer.toString(calculateNumGradedQuestionsSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, MarkCausalLinkCorrectAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(calculateNumFeedbackSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, MarkCausalLinkCorrectAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, MarkCausalLinkMaybeWrongAction.class)));
					line.add(Integer.toString(calculateNumSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, MarkCausalLinkMaybeWrongAction.class)));
					line.add(Integer.toString(calculateNumGradedQuestionsSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, MarkCausalLinkMaybeWrongAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(calculateNumFeedbackSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, MarkCausalLinkMaybeWrongAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, QuizTakenAction.class)));
					// Counts only quizzes whose generatesEvidence returns true, a subset of the
					// quizzes counted just before.
					line.add(Integer.toString(calculateNumQuizzesGeneratingInfo(dataManager.coherenceGraph)));
					// Looks forward rather than backward: a quiz counts if at least one action it
					// supports started less than 120 seconds after the quiz ended.
					line.add(Integer.toString(calculateNumActionsProvidingSupport(dataManager.coherenceGraph, dataManager.coherenceActionMap, QuizTakenAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, ReadingProblemShownAction.class)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, ReadingProblemSolutionSubmittedAction.class)));
					// Conversation requests are split by the addressee's role string, so a request
					// to any other role appears in neither column.
					line.add(Integer.toString(calculateNumConvoRequests(dataManager.coherenceGraph, "mentoragent")));
					line.add(Integer.toString(calculateNumConvoRequests(dataManager.coherenceGraph, "teachableagent")));
					// Prompt time adds, for each prompt response, the span from when the prompt
					// was displayed to when the response started.
					line.add(Long.toString(calculateConversationTime(dataManager.coherenceGraph).getMillis()));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, SearchScienceResourcesAction.class)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, SearchTeacherGuideAction.class)));
					// View times sum each matching action's own duration, so overlapping views
					// would be counted twice.
					line.add(Long.toString(calculateTimeOfActions(dataManager.coherenceGraph, ViewCausalMapAction.class).getMillis()));
					line.add(Long.toString(calculateTimeOfActions(dataManager.coherenceGraph, ViewGradedQuestionsAction.class).getMillis()));
					line.add(Long.toString(calculateTimeOfActions(dataManager.coherenceGraph, ViewGradedCausalQuestionExplanationAction.class).getMillis()));
					line.add(Long.toString(calculateTimeOfActions(dataManager.coherenceGraph, ViewUngradedCausalQuestionExplanationAction.class).getMillis()));
					line.add(Long.toString(calculateTimeOfActions(dataManager.coherenceGraph, ViewNotesAction.class).getMillis()));
					line.add(Long.toString(calculateTimeViewingScienceBook(dataManager.coherenceGraph).getMillis()));
					line.add(Integer.toString(calculateNumScienceBookPageViews(dataManager.coherenceGraph)));
					line.add(Integer.toString(calculateNumSupportedScienceBookPageViews(dataManager.coherenceGraph, dataManager.coherenceActionMap)));
					// A page view is short when its duration is strictly below one second; exactly
					// 1000 ms is not counted.
					line.add(Integer.toString(calculateNumShortScienceBookPageViews(dataManager.coherenceGraph, MAX_SHORT_PAGE_VIEW_TIME)));
					line.add(Long.toString(calculateTimeViewingTeacherGuide(dataManager.coherenceGraph).getMillis()));
					line.add(Integer.toString(calculateNumTeacherGuidePageViews(dataManager.coherenceGraph)));
					line.add(Integer.toString(calculateNumSupportedTeacherGuidePageViews(dataManager.coherenceGraph, dataManager.coherenceActionMap)));
					line.add(Integer.toString(calculateNumShortTeacherGuidePageViews(dataManager.coherenceGraph, MAX_SHORT_PAGE_VIEW_TIME)));
					// Same list and order as the header's page columns; a page never viewed yields
					// 0.
					for(Page page : content) {
						line.add(Long.toString(calculateTimeViewingPage(dataManager.coherenceGraph, page.id).getMillis()));
					}
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, AddCausalLinkAction.class)));
					line.add(Integer.toString(calculateNumEffectiveActions(dataManager.coherenceGraph, AddCausalLinkAction.class)));
					line.add(Integer.toString(calculateNumIneffectiveActions(dataManager.coherenceGraph, AddCausalLinkAction.class)));
					line.add(Integer.toString(calculateNumSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, AddCausalLinkAction.class)));
					line.add(Integer.toString(calculateNumReadSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, AddCausalLinkAction.class, MAX_SUPPORT_BEFORE_TIME, MIN_SUPPORT_TIME)));
					line.add(Integer.toString(calculateNumGradedQuestionsSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, AddCausalLinkAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(calculateNumFeedbackSupportedActions(dataManager.coherenceGraph, dataManager.coherenceActionMap, AddCausalLinkAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, AddEntityAction.class)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, AddNoteAction.class)));
					// Only user-role actions are considered, and a gap counts only when it exceeds
					// 300 seconds, in which case the whole gap, not the excess, is added.
					line.add(Long.toString(calculateInactiveTime(dataManager.coherenceGraph, INACTIVE_THRESHOLD).getMillis()));
					// Counts every page view longer than 5 seconds, across both science resources
					// and teacher guide.
					line.add(Integer.toString(calculateNumPageViews(dataManager.coherenceGraph, MIN_PAGE_VIEW_TIME)));
					line.add(Integer.toString(calculateNumPageViewsProvidingSupport(dataManager.coherenceGraph, dataManager.coherenceActionMap, MAX_SUPPORT_BEFORE_TIME, MIN_PAGE_VIEW_TIME)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, ViewGradedQuestionsAction.class)));
					line.add(Integer.toString(calculateNumActionsProvidingSupport(dataManager.coherenceGraph, dataManager.coherenceActionMap, ViewGradedQuestionsAction.class, MAX_SUPPORT_BEFORE_TIME)));
					line.add(Integer.toString(Functions.countActionsOfType(dataManager.coherenceGraph, ViewGradedCausalQuestionExplanationAction.class)));
					line.add(Integer.toString(calculateNumActionsProvidingSupport(dataManager.coherenceGraph, dataManager.coherenceActionMap, ViewGradedCausalQuestionExplanationAction.class, MAX_SUPPORT_BEFORE_TIME)));
					// The row is written only after all cells are added, so an exception mid-row
					// leaves no partial line for that subject.
					dataManager.writeResultsLine(line);
				}
				// Reached only when every subject of the unit completed; an exception skips this
				// and the completion message.
				dataManager.closeResultsFile();
				System.out.println("***Analysis of " + u.name + " complete***");
			}
			System.out.println("Analysis Complete");
		} catch (Exception e) {
			// Printing the trace is the only error handling; nothing is retried.
			e.printStackTrace();
		}
	}

	/**
	 * Strictly longer than minPageViewTime: with a 5-second minimum, a 5000 ms view is not counted
	 * but a 5001 ms view is.
	 */
	private static int calculateNumPageViews(List<AbstractAction> graph, Duration minPageViewTime) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(ViewPageAction.class.isInstance(a) && a.getDuration().isLongerThan(minPageViewTime)) {
				numActions++;
			}
		}
		return numActions;
	}

	/**
	 * Looks at every QuizTakenAction in the list and keeps those whose generatesEvidence returns
	 * true.
	 */
	private static int calculateNumQuizzesGeneratingInfo(List<AbstractAction> graph) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(QuizTakenAction.class.isInstance(a)) {
				QuizTakenAction action = (QuizTakenAction) a;
				// The decision whether a quiz yields evidence belongs entirely to the action; this
				// method only counts.
				if(action.generatesEvidence()) {
					numActions++;
				}
			}
		}
		return numActions;
	}

	/**
	 * Same test as calculateNumActionsProvidingSupport, but limited to page views longer than
	 * minPageViewTime rather than to a class.
	 */
	private static int calculateNumPageViewsProvidingSupport(List<AbstractAction> graph, Map<UUID,AbstractAction> actionMap, 
			Duration window, Duration minPageViewTime) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(ViewPageAction.class.isInstance(a) && a.getDuration().isLongerThan(minPageViewTime)) {
				// getSupportedActions holds ids of later actions this view supports; each id is
				// resolved through actionMap, and the result is used without a null check.
				for(UUID actionID : a.getSupportedActions()) {
					AbstractAction supportedAction = actionMap.get(actionID);
					// Gap from the end of the page view to the start of the supported action; for
					// example, a view ending at 10 s and a supported edit starting at 70 s gives
					// 60 s.
					Duration supportTime = new Duration(a.getEndTime(), supportedAction.getStartTime());
					// The window must be strictly longer than the gap, so with 120 s the 60 s
					// example counts and a gap of exactly 120 s does not.
					if(window.isLongerThan(supportTime)) {
						numActions++;
						// Stops after the first qualifying supported action so each page view adds
						// at most one to the count.
						break;
					}
				}
				
			}
		}
		return numActions;
	}

	/**
	 * Replays user-role actions in list order and adds every gap between consecutive ones that is
	 * strictly longer than inactiveThreshold; gaps spanning an app exit are skipped.
	 */
	private static Duration calculateInactiveTime(List<AbstractAction> graph, Duration inactiveThreshold) {
		Duration inactiveTime = new Duration(0);
		// appStarted starts false so the first user action only opens a session; lastAction is
		// still null then and is never dereferenced because no gap is checked.
		boolean appStarted = false;
		AbstractAction lastAction = null;
		for(AbstractAction a : graph) {
			// Actions by any other role neither add gaps nor become lastAction, so agent activity
			// does not shorten a student's idle gap.
			if(a.getActor().getRole().equals("user")) {
				Duration duration;
				boolean checkForInactive = true;
				// Update app started status
				if(AppExitedAction.class.isInstance(a)) {
					appStarted = false;
					checkForInactive = false;
				}else {
					// Takes the previous session state before setting it, so a gap is measured
					// only when the app was already running; any non-exit action, including
					// AppStartedAction, marks it running.
					checkForInactive = appStarted;
					appStarted = true;
				}
				if(appStarted && checkForInactive) {
					// After a view action the gap runs from the view's start, so time spent inside
					// a long view counts toward inactivity; after other actions it runs from their
					// end.
					if(ViewCausalMapAction.class.isInstance(lastAction) || ViewGradedCausalQuestionExplanationAction.class.isInstance(lastAction) || 
							ViewGradedQuestionsAction.class.isInstance(lastAction) || ViewNotesAction.class.isInstance(lastAction) || ViewPageAction.class.isInstance(lastAction)) {
						// Example: a ViewPageAction starting at 0 s followed by the next user
						// action at 400 s gives a 400 s gap, which exceeds 300 s and is added
						// whole.
						duration = new Duration(lastAction.getStartTime(), a.getStartTime());
						// Strict comparison, so a gap of exactly the threshold adds nothing.
						if(duration.isLongerThan(inactiveThreshold)) {
							inactiveTime = inactiveTime.plus(duration);
						}
					}else {
						// Example: an edit ending at 100 s and the next action starting at 350 s
						// gives 250 s, below the threshold, so nothing is added.
						duration = new Duration(lastAction.getEndTime(), a.getStartTime());
						if(duration.isLongerThan(inactiveThreshold)) {
							inactiveTime = inactiveTime.plus(duration);
						}
					}
				}
				// Updated for every user action, including exits, so the action after an exit sees
				// the exit as lastAction even though that gap is not checked.
				lastAction = a;
			}
		}
		return inactiveTime;
	}

	/**
	 * Teacher guide views are those whose activity name is "teacher_guide"; duration must be
	 * strictly shorter than maxDuration.
	 */
	private static int calculateNumShortTeacherGuidePageViews(List<AbstractAction> graph, Duration maxDuration) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(ViewPageAction.class.isInstance(a) && ((ViewPageAction)a).getActivityName().equals("teacher_guide") && a.getDuration().isShorterThan(maxDuration)) {
				numActions++;
			}
		}
		return numActions;
	}

	/**
	 * Science book views are those whose activity name is "science_resources"; duration must be
	 * strictly shorter than maxDuration.
	 */
	private static int calculateNumShortScienceBookPageViews(List<AbstractAction> graph, Duration maxDuration) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(ViewPageAction.class.isInstance(a) && ((ViewPageAction)a).getActivityName().equals("science_resources") && 
					a.getDuration().isShorterThan(maxDuration)) {
				numActions++;
			}
		}
		return numActions;
	}

	/**
	 * Uses the combined support test with a fixed 300-second window and a 10-second minimum
	 * page-reading total.
	 */
	private static int calculateNumSupportedTeacherGuidePageViews(List<AbstractAction> graph, Map<UUID,AbstractAction> actionMap) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			// Short-circuit order means the support lookup runs only for teacher guide page views.
			if(ViewPageAction.class.isInstance(a) && ((ViewPageAction)a).getActivityName().equals("teacher_guide") && actionIsSupported(a, actionMap, new Duration(300 * 1000), new Duration(10 * 1000))) {
				numActions++;
			}
		}
		return numActions;
	}

	private static int calculateNumSupportedScienceBookPageViews(List<AbstractAction> graph, Map<UUID,AbstractAction> actionMap) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(ViewPageAction.class.isInstance(a) && ((ViewPageAction)a).getActivityName().equals("science_resources") && 
					actionIsSupported(a, actionMap, new Duration(300 * 1000), new Duration(10 * 1000))) {
				numActions++;
			}
		}
		return numActions;
	}

	/**
	 * Counts every teacher guide page view regardless of duration or support, giving the base the
	 * short and supported counts are drawn from.
	 */
	private static int calculateNumTeacherGuidePageViews(List<AbstractAction> graph) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(ViewPageAction.class.isInstance(a) && ((ViewPageAction)a).getActivityName().equals("teacher_guide")) {
				numActions++;
			}
		}
		return numActions;
	}

	/**
	 * Counts every science resources page view regardless of duration or support.
	 */
	private static int calculateNumScienceBookPageViews(List<AbstractAction> graph) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(ViewPageAction.class.isInstance(a) && ((ViewPageAction)a).getActivityName().equals("science_resources")) {
				numActions++;
			}
		}
		return numActions;
	}

	/**
	 * Sums the durations of all page views whose page id equals pageId, whatever activity they
	 * belong to.
	 */
	private static Duration calculateTimeViewingPage(List<AbstractAction> graph, String pageId) {
		Duration duration = new Duration(0);
		for(AbstractAction a : graph) {
			if(ViewPageAction.class.isInstance(a)) {
				ViewPageAction action = (ViewPageAction) a;
				// Calls equals on the logged page id, so a view logged without a page id would
				// throw here and end the run.
				if(action.getPageId().equals(pageId)) {
					duration = duration.plus(a.getDuration());
				}
			}
		}
		return duration;
	}

	/**
	 * Total time on teacher guide pages, the sum of durations of all page views with the
	 * "teacher_guide" activity name.
	 */
	private static Duration calculateTimeViewingTeacherGuide(List<AbstractAction> graph) {
		Duration duration = new Duration(0);
		for(AbstractAction a : graph) {
			if(ViewPageAction.class.isInstance(a)) {
				ViewPageAction action = (ViewPageAction) a;
				if(action.getActivityName().equals("teacher_guide")) {
					duration = duration.plus(a.getDuration());
				}
			}
		}
		return duration;
	}

	/**
	 * Total time on science resources pages, the sum of durations of all page views with the
	 * "science_resources" activity name.
	 */
	private static Duration calculateTimeViewingScienceBook(List<AbstractAction> graph) {
		Duration duration = new Duration(0);
		for(AbstractAction a : graph) {
			if(ViewPageAction.class.isInstance(a)) {
				ViewPageAction action = (ViewPageAction) a;
				if(action.getActivityName().equals("science_resources")) {
					duration = duration.plus(a.getDuration());
				}
			}
		}
		return duration;
	}

	/**
	 * isInstance also matches subclasses of actionType, so their durations are included in the
	 * sum.
	 */
	private static Duration calculateTimeOfActions(List<AbstractAction> graph, Class<? extends AbstractAction> actionType) {
		Duration duration = new Duration(0);
		for(AbstractAction a : graph) {
			if(actionType.isInstance(a)) {
				duration = duration.plus(a.getDuration());
			}
		}
		return duration;
	}

	/**
	 * Sums, over the three prompt-response types, the span from getPromptDisplayTime to the
	 * response's start time; other actions add nothing.
	 */
	private static Duration calculateConversationTime(List<AbstractAction> graph) {
		Duration duration = new Duration(0);
		for(AbstractAction a : graph) {
			if(RespondToCausalQuestionPromptAction.class.isInstance(a)) {
				RespondToCausalQuestionPromptAction action = (RespondToCausalQuestionPromptAction) a;
				// Example: a prompt displayed at 30 s and answered starting at 42 s adds 12 s.
				duration = duration.plus(new Duration(action.getPromptDisplayTime(), action.getStartTime()));
			}else if(RespondToContinuePromptAction.class.isInstance(a)) {
				RespondToContinuePromptAction action = (RespondToContinuePromptAction) a;
				duration = duration.plus(new Duration(action.getPromptDisplayTime(), action.getStartTime()));
			}else if(RespondToMultipleChoicePromptAction.class.isInstance(a)) {
				RespondToMultipleChoicePromptAction action = (RespondToMultipleChoicePromptAction) a;
				duration = duration.plus(new Duration(action.getPromptDisplayTime(), action.getStartTime()));
			}
		}
		return duration;
	}

	/**
	 * Matches agentRole exactly against the addressee's role, as the two calls in main do with
	 * their two role strings.
	 */
	private static int calculateNumConvoRequests(List<AbstractAction> graph, String agentRole) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(RequestConversationAction.class.isInstance(a)) {
				RequestConversationAction action = (RequestConversationAction) a;
				if(action.getAddressee().getRole().equals(agentRole)) {
					numActions++;
				}
			}
		}
		return numActions;
	}

	/**
	 * Counts actions of actionType that support at least one later action whose start is less than
	 * window after their own end.
	 */
	private static int calculateNumActionsProvidingSupport(List<AbstractAction> graph, Map<UUID,AbstractAction> actionMap, 
			Class<? extends AbstractAction> actionType, Duration window) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(actionType.isInstance(a)) {
				// The map result is dereferenced directly, so every supported id is expected to be
				// present in actionMap.
				for(UUID actionID : a.getSupportedActions()) {
					AbstractAction supportedAction = actionMap.get(actionID);
					Duration supportTime = new Duration(a.getEndTime(), supportedAction.getStartTime());
					// A supported action that started before this one ended yields a negative gap,
					// which is always shorter than the window and so counts.
					if(window.isLongerThan(supportTime)) {
						numActions++;
						break;
					}
				}
			}
		}
		return numActions;
	}

	/**
	 * Entity deletions that removed at least one link and had feedback support within the window.
	 */
	private static int calculateNumFeedbackSupportedEntityDeletionsWithLinks(List<AbstractAction> graph, Map<UUID,AbstractAction> actionMap, Duration window) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(DeleteEntityAction.class.isInstance(a)) {
				DeleteEntityAction action = (DeleteEntityAction) a;
				if(!action.getDeletedLinks().isEmpty() && supportedByFeedback(a, actionMap, window)) {
					numActions++;
				}
			}
		}
		return numActions;
	}

	/**
	 * Entity deletions that removed at least one link and had graded-questions, explanation or
	 * quiz support within the window.
	 */
	private static int calculateNumGradedQuestionsSupportedEntityDeletionsWithLinks(List<AbstractAction> graph, Map<UUID,AbstractAction> actionMap, Duration window) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(DeleteEntityAction.class.isInstance(a)) {
				DeleteEntityAction action = (DeleteEntityAction) a;
				if(!action.getDeletedLinks().isEmpty() && supportedByGradedQuestions(a, actionMap, window)) {
					numActions++;
				}
			}
		}
		return numActions;
	}

	/**
	 * Entity deletions that removed at least one link and were preceded, within the window, by
	 * page views totalling at least minReadDuration.
	 */
	private static int calculateNumReadSupportedEntityDeletionsWithLinks(List<AbstractAction> graph, Map<UUID,AbstractAction> actionMap, Duration window, Duration minReadDuration) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(DeleteEntityAction.class.isInstance(a)) {
				DeleteEntityAction action = (DeleteEntityAction) a;
				if(!action.getDeletedLinks().isEmpty() && supportedByViewPageAction(a, actionMap, window, minReadDuration)) {
					numActions++;
				}
			}
		}
		return numActions;
	}

	/**
	 * Combined support test with the fixed 300-second window and 10-second reading minimum,
	 * restricted to deletions that removed links.
	 */
	private static int calculateNumSupportedEntityDeletionsWithLinks(List<AbstractAction> graph, Map<UUID,AbstractAction> actionMap) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(DeleteEntityAction.class.isInstance(a)) {
				DeleteEntityAction action = (DeleteEntityAction) a;
				if(!action.getDeletedLinks().isEmpty() && actionIsSupported(a, actionMap, new Duration(300 * 1000), new Duration(10 * 1000))) {
					numActions++;
				}
			}
		}
		return numActions;
	}

	/**
	 * Deletions that removed links and are marked INEFFECTIVE.
	 */
	private static int calculateNumIneffectiveEntityDeletionsWithLinks(List<AbstractAction> graph) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(DeleteEntityAction.class.isInstance(a)) {
				DeleteEntityAction action = (DeleteEntityAction) a;
				if(!action.getDeletedLinks().isEmpty() && action.getEffectiveness().equals(Effectiveness.INEFFECTIVE)) {
					numActions++;
				}
			}
		}
		return numActions;
	}

	/**
	 * Deletions that removed links and are marked EFFECTIVE.
	 */
	private static int calculateNumEffectiveEntityDeletionsWithLinks(List<AbstractAction> graph) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(DeleteEntityAction.class.isInstance(a)) {
				DeleteEntityAction action = (DeleteEntityAction) a;
				if(!action.getDeletedLinks().isEmpty() && action.getEffectiveness().equals(Effectiveness.EFFECTIVE)) {
					numActions++;
				}
			}
		}
		return numActions;
	}

	/**
	 * The complement of calculateNumEntityDeletionsWithoutLinks over all DeleteEntityAction
	 * entries.
	 */
	private static int calculateNumEntityDeletionsWithLinks(List<AbstractAction> graph) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(DeleteEntityAction.class.isInstance(a)) {
				DeleteEntityAction action = (DeleteEntityAction) a;
				if(!action.getDeletedLinks().isEmpty()) {
					numActions++;
				}
			}
		}
		return numActions;
	}

	/**
	 * A deletion with an empty deleted-link collection removed an entity that had no links
	 * attached.
	 */
	private static int calculateNumEntityDeletionsWithoutLinks(List<AbstractAction> graph) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(DeleteEntityAction.class.isInstance(a)) {
				DeleteEntityAction action = (DeleteEntityAction) a;
				if(action.getDeletedLinks().isEmpty()) {
					numActions++;
				}
			}
		}
		return numActions;
	}

	/**
	 * Generic counterpart of the entity-deletion feedback count, applied to any action class.
	 */
	private static int calculateNumFeedbackSupportedActions(List<AbstractAction> graph, Map<UUID,AbstractAction> actionMap,
			Class<? extends AbstractAction> actionType, Duration window) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(actionType.isInstance(a) && supportedByFeedback(a, actionMap, window)) {
				numActions++;
			}
		}
		return numActions;
	}

	/**
	 * Generic counterpart of the entity-deletion graded-questions count, applied to any action
	 * class.
	 */
	private static int calculateNumGradedQuestionsSupportedActions(List<AbstractAction> graph, Map<UUID,AbstractAction> actionMap,
			Class<? extends AbstractAction> actionType, Duration window) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(actionType.isInstance(a) && supportedByGradedQuestions(a, actionMap, window)) {
				numActions++;
			}
		}
		return numActions;
	}

	/**
	 * Generic counterpart of the entity-deletion reading count, applied to any action class.
	 */
	private static int calculateNumReadSupportedActions(List<AbstractAction> graph, Map<UUID,AbstractAction> actionMap,
			Class<? extends AbstractAction> actionType, Duration window, Duration minReadDuration) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(actionType.isInstance(a) && supportedByViewPageAction(a, actionMap, window, minReadDuration)) {
				numActions++;
			}
		}
		return numActions;
	}

	/**
	 * Counts actions of the given type passing actionIsSupported; the 300 s and 10 s values are
	 * fixed here, not parameters.
	 */
	private static int calculateNumSupportedActions(List<AbstractAction> graph, Map<UUID,AbstractAction> actionMap,
			Class<? extends AbstractAction> actionType) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			// Example: a link added 200 s after a 12 s page view counts here, though it would fail
			// the 120 s checks used for the other support columns.
			if(actionType.isInstance(a) && actionIsSupported(a, actionMap, new Duration(300 * 1000), new Duration(10 * 1000))) {
				numActions++;
			}
		}
		return numActions;
	}

	/**
	 * Sums the durations of supporting page views that ended less than window before the action
	 * started and compares the total with minSupportTime.
	 */
	private static boolean supportedByViewPageAction(AbstractAction action, Map<UUID,AbstractAction> actionMap, Duration window, Duration minSupportTime) {
		Duration supportTime = new Duration(0);
		// getSupportingActions yields several id sets; every id in every set is examined, and no
		// set is preferred.
		for(Set<UUID> supportSet : action.getSupportingActions()) {
			for(UUID supportingActionId : supportSet) {
				AbstractAction supportingAction = actionMap.get(supportingActionId);
				// Ids with no entry in actionMap are skipped, so missing records lower the total
				// rather than fail.
				if(supportingAction != null) {
					Duration supportDistance = new Duration(0);
					// Distance from the supporting action's end to this action's start; the first
					// assignment above is immediately replaced.
					supportDistance = new Duration(supportingAction.getEndTime(), action.getStartTime());
					// Non-page supporting actions are ignored here, since graded questions and
					// feedback have their own tests.
					if(supportDistance.isShorterThan(window) && ViewPageAction.class.isInstance(supportingAction)) {
						supportTime = supportTime.plus(supportingAction.getDuration());
					}
				}
			}
		}
		// Inclusive minimum: with 5 s required, views of 3 s and 2 s within the window give
		// exactly 5 s and pass, while one 4.9 s view fails.
		return supportTime.isLongerThan(minSupportTime) || supportTime.isEqual(minSupportTime);
	}

	/**
	 * True as soon as one supporting graded-questions view, graded explanation view or quiz ended
	 * less than window before the action began.
	 */
	private static boolean supportedByGradedQuestions(AbstractAction action, Map<UUID,AbstractAction> actionMap, Duration window) {
		for(Set<UUID> supportSet : action.getSupportingActions()) {
			for(UUID supportingActionId : supportSet) {
				AbstractAction supportingAction = actionMap.get(supportingActionId);
				if(supportingAction != null) {
					Duration supportDistance = new Duration(0);
					supportDistance = new Duration(supportingAction.getEndTime(), action.getStartTime());
					// Strict comparison, so with a 120 s window a quiz ending exactly 120 s before
					// the action does not count.
					if(supportDistance.isShorterThan(window) && (ViewGradedQuestionsAction.class.isInstance(supportingAction) || 
							ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction) || QuizTakenAction.class.isInstance(supportingAction))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Combines the three support tests; evaluation stops at the first one that succeeds, so the
	 * order only affects work done, not the result.
	 */
	private static boolean actionIsSupported(AbstractAction a, Map<UUID,AbstractAction> actionMap, Duration window, Duration minReadDuration) {
		// Check supporting action for PageView, graded question view, or feedback criteria
		if(supportedByViewPageAction(a, actionMap, window, minReadDuration) || 
				supportedByGradedQuestions(a, actionMap, window) || 
				supportedByFeedback(a, actionMap, window)) {
			return true;
		}
		return false;
	}

	/**
	 * True as soon as one supporting feedback edit, link-correctness feedback or feedback read
	 * ended less than window before the action began; missing ids are skipped.
	 */
	private static boolean supportedByFeedback(AbstractAction action, Map<UUID,AbstractAction> actionMap, Duration window) {
		for(Set<UUID> supportSet : action.getSupportingActions()) {
			for(UUID supportingActionId : supportSet) {
				AbstractAction supportingAction = actionMap.get(supportingActionId);
				if(supportingAction != null) {
					Duration supportDistance = new Duration(0);
					supportDistance = new Duration(supportingAction.getEndTime(), action.getStartTime());
					// Only these three feedback classes qualify; page views and graded questions
					// are handled by the other two tests.
					if(supportDistance.isShorterThan(window) && (EditSupportingFeedbackAction.class.isInstance(supportingAction) || 
							LinkCorrectnessFeedbackAction.class.isInstance(supportingAction) || ReadSupportingFeedbackAction.class.isInstance(supportingAction))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Counts actions of the given type whose effectiveness equals INEFFECTIVE; equals is called on
	 * the action's value, so it must not be null.
	 */
	private static int calculateNumIneffectiveActions(List<AbstractAction> graph, Class<? extends AbstractAction> actionType) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(actionType.isInstance(a) && a.getEffectiveness().equals(Effectiveness.INEFFECTIVE)) {
				numActions++;
			}
		}
		return numActions;
	}

	/**
	 * Counts actions of the given type whose effectiveness equals EFFECTIVE; other effectiveness
	 * values fall in neither count.
	 */
	private static int calculateNumEffectiveActions(List<AbstractAction> graph, Class<? extends AbstractAction> actionType) {
		int numActions = 0;
		for(AbstractAction a : graph) {
			if(actionType.isInstance(a) && a.getEffectiveness().equals(Effectiveness.EFFECTIVE)) {
				numActions++;
			}
		}
		return numActions;
	}

	/**
	 * Replays app starts, exits, context loads and switches in list order, tracking the current
	 * context name and its start time, and adds each stretch spent in appContextName.
	 */
	public static Duration calculateContextTime(List<AbstractAction> graph, String appContextName) throws Exception {
		Duration duration = new Duration(0);
		// Begins as if already in a context, with the starting name below, so the first app start
		// or exit closes that initial state.
		boolean inContext = true;
		String currentAppContextName = "";
		DateTime contextStartTime = new DateTime();
		DateTime lastActionTime = new DateTime();
		for(AbstractAction a : graph) {
			// A start while still in a context means the previous run ended without an exit; that
			// context is closed at the end time of the last ordinary action.
			if(AppStartedAction.class.isInstance(a)) {
				if(inContext) {
					inContext = false;
					if(currentAppContextName.equals(appContextName)) {
						// lastActionTime is only advanced by actions that are not starts, exits,
						// loads or switches.
						duration = duration.plus(new Duration(contextStartTime, lastActionTime));
					}
				}
			}else if(AppExitedAction.class.isInstance(a)) {
				// An exit closes the open context at the exit's start time.
				if(inContext) {
					inContext = false;
					if(currentAppContextName.equals(appContextName)) {
						// Example: a context loaded with end time 10 s and an exit starting at 80
						// s adds 70 s if the names match.
						duration = duration.plus(new Duration(contextStartTime, a.getStartTime()));
					}
				}
			}else if(ContextLoadedAction.class.isInstance(a)) {
				// A load must follow an app start or exit that closed the previous context;
				// otherwise the whole analysis aborts through main's catch.
				if(inContext) {
					throw new Exception("CalculateContextTime: ContextLoadedAction encountered while in a context!");
				}
				inContext = true;
				currentAppContextName = ((ContextLoadedAction)a).getNewAppContext().getName();
				// Context time starts when the load finishes, so the load's own duration is
				// excluded.
				contextStartTime = a.getEndTime();
			}else if(ContextSwitchAction.class.isInstance(a)) {
				// A switch inside a context closes the old one at the switch's start and opens the
				// new one at its end, so the switch itself counts toward neither.
				if(inContext) {
					if(currentAppContextName.equals(appContextName)) {
						duration = duration.plus(new Duration(contextStartTime, a.getStartTime()));
					}
					currentAppContextName = ((ContextSwitchAction)a).getNewAppContext().getName();
					contextStartTime = a.getEndTime();
				}else {
					// A switch outside any context opens a context the same way a load does, but
					// without the load's error check.
					inContext = true;
					currentAppContextName = ((ContextSwitchAction)a).getNewAppContext().getName();
					contextStartTime = a.getEndTime();
				}
			}else {
				// Any other action only moves the closing time used for an unexited app start and
				// for the final open context.
				lastActionTime = a.getEndTime();
			}
		}
		// A context still open when the list ends is closed at the last ordinary action's end
		// time.
		if(inContext && currentAppContextName.equals(appContextName)) {
			duration = duration.plus(new Duration(contextStartTime, lastActionTime));
		}
		return duration;
	}

	/**
	 * Splits the action list into sessions and adds, for each, the span from its first action's
	 * start to its end: an exit's end time, or the last action's end if it never exited.
	 */
	public static Duration calculateSystemTime(List<AbstractAction> graph) throws Exception {
		Duration duration = new Duration(0);
		// The two DateTime defaults are overwritten before use, because a span is only added once
		// a session has been opened by some action.
		boolean appStarted = false;
		DateTime appStartedTime = new DateTime();
		DateTime lastActionTime = new DateTime();
		for(AbstractAction a : graph) {
			if(AppStartedAction.class.isInstance(a)) {
				// An app start while a session is open closes that session at the last seen
				// action's end and starts a new one at this start action.
				if(!appStarted) {
					appStarted = true;
					appStartedTime = a.getStartTime();
					lastActionTime = a.getEndTime();
				}else {
					// Example: start at 0 s, last action ending at 50 s, then another start at 600
					// s adds 50 s, not 600 s.
					duration = duration.plus(new Duration(appStartedTime, lastActionTime));
					appStartedTime = a.getStartTime();
					lastActionTime = a.getEndTime();
				}
			}else if(AppExitedAction.class.isInstance(a)) {
				// An exit with no open session is treated as corrupt data and aborts the whole
				// analysis through main's catch.
				if(!appStarted) {
					throw new Exception("CalculateSystemTime: AppExitedAction encountered before AppStarted!");
				}
				appStarted = false;
				// The exit's own end time closes the session, so its duration is included.
				duration = duration.plus(new Duration(appStartedTime, a.getEndTime()));
			}else {
				// Ordinary actions extend the open session; after an exit, the next ordinary
				// action opens a new session even without an app start event.
				if(appStarted) {
					lastActionTime = a.getEndTime();
				}else {
					// The session's start comes from the first action seen, so a log that does not
					// begin with an app start still counts from its first action.
					appStarted = true;
					appStartedTime = a.getStartTime();
					lastActionTime = a.getEndTime();
				}
			}
		}
		// A session left open at the end of the list is closed at the last action's end time.
		if(appStarted) {
			duration = duration.plus(new Duration(appStartedTime, lastActionTime));
		}
		return duration;
	}

	/**
	 * Window, in milliseconds, within which support must precede an action or follow a supporting
	 * action: 120 s.
	 */
	private static final Duration MAX_SUPPORT_BEFORE_TIME = new Duration(120 * 1000);
	/**
	 * Minimum total page-view time, 5 s, for reading support in the 120-second page-view support
	 * counts.
	 */
	private static final Duration MIN_SUPPORT_TIME = new Duration(5 * 1000);
	/**
	 * Upper bound, exclusive, for a short page view: 1 s.
	 */
	private static final Duration MAX_SHORT_PAGE_VIEW_TIME = new Duration(1 * 1000);
	/**
	 * Gap length, 300 s, above which time between user actions counts as inactive.
	 */
	private static final Duration INACTIVE_THRESHOLD = new Duration(300 * 1000);
	/**
	 * Minimum page-view length, exclusive, for the 5-second page-view columns: 5 s.
	 */
	private static final Duration MIN_PAGE_VIEW_TIME = new Duration(5 * 1000);
}
