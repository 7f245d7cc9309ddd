/*
 * Counts, across logged learning sessions, how often causal-map edits are preceded by actions that
 * support them, and writes the totals to a CSV results file. main walks every unit whose name
 * starts with one of two prefixes and every subject stored under the coherence-graph key, loads
 * that subject's action list into the shared DataManager, and passes it to the two counting
 * helpers. calcNumSupportedActions counts edits that have at least one supporting action in the
 * preceding 120 minutes. calcNumSupportingActions counts supporting actions of one chosen class
 * within a window of 1 to 20 minutes, for five action classes. The 101 totals are summed over all
 * subjects and written as one row each.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeCausalLinkSignAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteEntityAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.LinkCorrectnessFeedbackAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.MarkCausalLinkCorrectAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.QuizTakenAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedCausalQuestionExplanationAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedQuestionsAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewPageAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;

/**
 * Command-line analysis with no instance state; every total lives in local variables of main and
 * the helpers are static.
 */
public class CalculateNumSupportingActionsPerEdit {
	
	/**
	 * Ignores args; what is read and where results go come from the fixed strings passed to
	 * DataManager and createResultsFile.
	 */
	public static void main(String[] args) {
		
		// Any exception, from loading or from writing results, lands in the catch below. The
		// remaining units and rows are then skipped and the completion message is not printed.
		try {
		
			// One DataManager serves the whole run, and its coherenceGraph field is overwritten
			// for each subject. The three strings are passed through as given.
			DataManager data = new DataManager("data", "content", "tutorial-problems");
			
			// Sum over all subjects of the edits that have at least one qualifying supporter in
			// the 120-minute window. The window length does not affect this total.
			int numSupportedActions = 0;
			
			// Twenty running totals of supporting LinkCorrectnessFeedbackAction instances, one per
			// window length. The suffix Nm means the gap from the supporter's end to the edit's
			// start must be under N minutes.
			int numSupportingFeedbackActions1m = 0;
			int numSupportingFeedbackActions2m = 0;
			int numSupportingFeedbackActions3m = 0;
			int numSupportingFeedbackActions4m = 0;
			int numSupportingFeedbackActions5m = 0;
			int numSupportingFeedbackActions6m = 0;
			int numSupportingFeedbackActions7m = 0;
			int numSupportingFeedbackActions8m = 0;
			int numSupportingFeedbackActions9m = 0;
			int numSupportingFeedbackActions10m = 0;
			int numSupportingFeedbackActions11m = 0;
			int numSupportingFeedbackActions12m = 0;
			int numSupportingFeedbackActions13m = 0;
			int numSupportingFeedbackActions14m = 0;
			int numSupportingFeedbackActions15m = 0;
			int numSupportingFeedbackActions16m = 0;
			int numSupportingFeedbackActions17m = 0;
			int numSupportingFeedbackActions18m = 0;
			int numSupportingFeedbackActions19m = 0;
			int numSupportingFeedbackActions20m = 0;
			
			// Despite their names, these totals are fed with QuizTakenAction as the supporting
			// class (see the block that fills them). Their rows are labelled QuizEditQuizActions.
			int numSupportingQuizEditQuizActions1m = 0;
			int numSupportingQuizEditQuizActions2m = 0;
			int numSupportingQuizEditQuizActions3m = 0;
			int numSupportingQuizEditQuizActions4m = 0;
			int numSupportingQuizEditQuizActions5m = 0;
			int numSupportingQuizEditQuizActions6m = 0;
			int numSupportingQuizEditQuizActions7m = 0;
			int numSupportingQuizEditQuizActions8m = 0;
			int numSupportingQuizEditQuizActions9m = 0;
			int numSupportingQuizEditQuizActions10m = 0;
			int numSupportingQuizEditQuizActions11m = 0;
			int numSupportingQuizEditQuizActions12m = 0;
			int numSupportingQuizEditQuizActions13m = 0;
			int numSupportingQuizEditQuizActions14m = 0;
			int numSupportingQuizEditQuizActions15m = 0;
			int numSupportingQuizEditQuizActions16m = 0;
			int numSupportingQuizEditQuizActions17m = 0;
			int numSupportingQuizEditQuizActions18m = 0;
			int numSupportingQuizEditQuizActions19m = 0;
			int numSupportingQuizEditQuizActions20m = 0;
			
			// Totals for ViewGradedQuestionsAction supporters. These count only when the view
			// lasted more than 2 seconds.
			int numSupportingViewQuizActions1m = 0;
			int numSupportingViewQuizActions2m = 0;
			int numSupportingViewQuizActions3m = 0;
			int numSupportingViewQuizActions4m = 0;
			int numSupportingViewQuizActions5m = 0;
			int numSupportingViewQuizActions6m = 0;
			int numSupportingViewQuizActions7m = 0;
			int numSupportingViewQuizActions8m = 0;
			int numSupportingViewQuizActions9m = 0;
			int numSupportingViewQuizActions10m = 0;
			int numSupportingViewQuizActions11m = 0;
			int numSupportingViewQuizActions12m = 0;
			int numSupportingViewQuizActions13m = 0;
			int numSupportingViewQuizActions14m = 0;
			int numSupportingViewQuizActions15m = 0;
			int numSupportingViewQuizActions16m = 0;
			int numSupportingViewQuizActions17m = 0;
			int numSupportingViewQuizActions18m = 0;
			int numSupportingViewQuizActions19m = 0;
			int numSupportingViewQuizActions20m = 0;
			
			// Totals for ViewGradedCausalQuestionExplanationAction supporters, written under the
			// ViewExplActions label. These also need a view longer than 2 seconds.
			int numSupportingExplActions1m = 0;
			int numSupportingExplActions2m = 0;
			int numSupportingExplActions3m = 0;
			int numSupportingExplActions4m = 0;
			int numSupportingExplActions5m = 0;
			int numSupportingExplActions6m = 0;
			int numSupportingExplActions7m = 0;
			int numSupportingExplActions8m = 0;
			int numSupportingExplActions9m = 0;
			int numSupportingExplActions10m = 0;
			int numSupportingExplActions11m = 0;
			int numSupportingExplActions12m = 0;
			int numSupportingExplActions13m = 0;
			int numSupportingExplActions14m = 0;
			int numSupportingExplActions15m = 0;
			int numSupportingExplActions16m = 0;
			int numSupportingExplActions17m = 0;
			int numSupportingExplActions18m = 0;
			int numSupportingExplActions19m = 0;
			int numSupportingExplActions20m = 0;

			// Totals for ViewPageAction supporters, written under the ReadActions label. A page
			// view counts only if it lasted more than 10 seconds.
			int numSupportingReadActions1m = 0;
			int numSupportingReadActions2m = 0;
			int numSupportingReadActions3m = 0;
			int numSupportingReadActions4m = 0;
			int numSupportingReadActions5m = 0;
			int numSupportingReadActions6m = 0;
			int numSupportingReadActions7m = 0;
			int numSupportingReadActions8m = 0;
			int numSupportingReadActions9m = 0;
			int numSupportingReadActions10m = 0;
			int numSupportingReadActions11m = 0;
			int numSupportingReadActions12m = 0;
			int numSupportingReadActions13m = 0;
			int numSupportingReadActions14m = 0;
			int numSupportingReadActions15m = 0;
			int numSupportingReadActions16m = 0;
			int numSupportingReadActions17m = 0;
			int numSupportingReadActions18m = 0;
			int numSupportingReadActions19m = 0;
			int numSupportingReadActions20m = 0;
			
			
			
			// A unit is kept if its name starts with either prefix in this set.
			for (Unit unit : data.getUnitsStartingWith(Sets.newHashSet("climate-change","thermo"))) {
				// Restricts the unit to the coherence-graph store before its subjects are listed.
				// The subject query on the next loop depends on this having run first.
				data.setUnitStore(unit, Sets.newHashSet("default.coherence-graph"));
			
				// The subject list is fetched again for each unit, after that unit's store has
				// been set.
				for (Subject subject : data.getSubjectsWithStoreKey("default.coherence-graph")) {
					// Every helper call below reads data.coherenceGraph, so it must come after
					// this load for the current unit and subject. Otherwise it would count the
					// previous subject's actions.
					data.loadCoherenceGraph(unit, subject);
					
					// Runs once per subject, independent of any supporting class or window.
					numSupportedActions += calcNumSupportedActions(data.coherenceGraph);
					
					// A single set is reused for all five supporting classes. It is cleared before
					// each new class is added, so each batch tests exactly one class.
					Set<Class<? extends AbstractAction>> supportingActionTypes = new HashSet<Class<? extends AbstractAction>>();
					supportingActionTypes.add(LinkCorrectnessFeedbackAction.class);
					
					// Window lengths are in milliseconds: N*60*1000, so 1m is 60000 and 20m is
					// 1200000. For the same candidates, an action that passes the N-minute gap
					// test also passes every longer one. A larger N therefore counts each of those
					// actions again rather than only the extra minute.
					numSupportingFeedbackActions1m += calcNumSupportingActions(new Duration(1*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions2m += calcNumSupportingActions(new Duration(2*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions3m += calcNumSupportingActions(new Duration(3*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions4m += calcNumSupportingActions(new Duration(4*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions5m += calcNumSupportingActions(new Duration(5*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions6m += calcNumSupportingActions(new Duration(6*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions7m += calcNumSupportingActions(new Duration(7*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions8m += calcNumSupportingActions(new Duration(8*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions9m += calcNumSupportingActions(new Duration(9*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions10m += calcNumSupportingActions(new Duration(10*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions11m += calcNumSupportingActions(new Duration(11*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions12m += calcNumSupportingActions(new Duration(12*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions13m += calcNumSupportingActions(new Duration(13*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions14m += calcNumSupportingActions(new Duration(14*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions15m += calcNumSupportingActions(new Duration(15*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions16m += calcNumSupportingActions(new Duration(16*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions17m += calcNumSupportingActions(new Duration(17*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions18m += calcNumSupportingActions(new Duration(18*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions19m += calcNumSupportingActions(new Duration(19*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingFeedbackActions20m += calcNumSupportingActions(new Duration(20*60*1000),data.coherenceGraph,supportingActionTypes);

					// Without this clear, the set would also hold LinkCorrectnessFeedbackAction,
					// and the quiz totals would count feedback actions too.
					supportingActionTypes.clear();
					supportingActionTypes.add(QuizTakenAction.class);
					
					// Counts QuizTakenAction supporters. This class falls to the unconditional
					// branch in calcNumSupportingActions, so it has no minimum duration.
					numSupportingQuizEditQuizActions1m += calcNumSupportingActions(new Duration(1*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions2m += calcNumSupportingActions(new Duration(2*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions3m += calcNumSupportingActions(new Duration(3*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions4m += calcNumSupportingActions(new Duration(4*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions5m += calcNumSupportingActions(new Duration(5*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions6m += calcNumSupportingActions(new Duration(6*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions7m += calcNumSupportingActions(new Duration(7*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions8m += calcNumSupportingActions(new Duration(8*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions9m += calcNumSupportingActions(new Duration(9*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions10m += calcNumSupportingActions(new Duration(10*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions11m += calcNumSupportingActions(new Duration(11*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions12m += calcNumSupportingActions(new Duration(12*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions13m += calcNumSupportingActions(new Duration(13*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions14m += calcNumSupportingActions(new Duration(14*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions15m += calcNumSupportingActions(new Duration(15*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions16m += calcNumSupportingActions(new Duration(16*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions17m += calcNumSupportingActions(new Duration(17*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions18m += calcNumSupportingActions(new Duration(18*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions19m += calcNumSupportingActions(new Duration(19*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingQuizEditQuizActions20m += calcNumSupportingActions(new Duration(20*60*1000),data.coherenceGraph,supportingActionTypes);

					// Cleared again so that only ViewGradedQuestionsAction is tested in this
					// batch.
					supportingActionTypes.clear();
					supportingActionTypes.add(ViewGradedQuestionsAction.class);
					
					// In calcNumSupportingActions this class must also have lasted more than 2000
					// ms to count.
					numSupportingViewQuizActions1m += calcNumSupportingActions(new Duration(1*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions2m += calcNumSupportingActions(new Duration(2*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions3m += calcNumSupportingActions(new Duration(3*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions4m += calcNumSupportingActions(new Duration(4*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions5m += calcNumSupportingActions(new Duration(5*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions6m += calcNumSupportingActions(new Duration(6*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions7m += calcNumSupportingActions(new Duration(7*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions8m += calcNumSupportingActions(new Duration(8*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions9m += calcNumSupportingActions(new Duration(9*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions10m += calcNumSupportingActions(new Duration(10*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions11m += calcNumSupportingActions(new Duration(11*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions12m += calcNumSupportingActions(new Duration(12*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions13m += calcNumSupportingActions(new Duration(13*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions14m += calcNumSupportingActions(new Duration(14*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions15m += calcNumSupportingActions(new Duration(15*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions16m += calcNumSupportingActions(new Duration(16*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions17m += calcNumSupportingActions(new Duration(17*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions18m += calcNumSupportingActions(new Duration(18*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions19m += calcNumSupportingActions(new Duration(19*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingViewQuizActions20m += calcNumSupportingActions(new Duration(20*60*1000),data.coherenceGraph,supportingActionTypes);

					// Cleared so that only ViewGradedCausalQuestionExplanationAction is tested
					// next.
					supportingActionTypes.clear();
					supportingActionTypes.add(ViewGradedCausalQuestionExplanationAction.class);
					
					// Shares the 2000 ms minimum view time with ViewGradedQuestionsAction.
					numSupportingExplActions1m += calcNumSupportingActions(new Duration(1*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions2m += calcNumSupportingActions(new Duration(2*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions3m += calcNumSupportingActions(new Duration(3*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions4m += calcNumSupportingActions(new Duration(4*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions5m += calcNumSupportingActions(new Duration(5*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions6m += calcNumSupportingActions(new Duration(6*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions7m += calcNumSupportingActions(new Duration(7*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions8m += calcNumSupportingActions(new Duration(8*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions9m += calcNumSupportingActions(new Duration(9*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions10m += calcNumSupportingActions(new Duration(10*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions11m += calcNumSupportingActions(new Duration(11*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions12m += calcNumSupportingActions(new Duration(12*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions13m += calcNumSupportingActions(new Duration(13*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions14m += calcNumSupportingActions(new Duration(14*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions15m += calcNumSupportingActions(new Duration(15*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions16m += calcNumSupportingActions(new Duration(16*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions17m += calcNumSupportingActions(new Duration(17*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions18m += calcNumSupportingActions(new Duration(18*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions19m += calcNumSupportingActions(new Duration(19*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingExplActions20m += calcNumSupportingActions(new Duration(20*60*1000),data.coherenceGraph,supportingActionTypes);

					// Cleared so that only ViewPageAction is tested in the last batch.
					supportingActionTypes.clear();
					supportingActionTypes.add(ViewPageAction.class);
					
					// Page views need more than 10000 ms to count. For example, a 9 s view is
					// skipped at every window length.
					numSupportingReadActions1m += calcNumSupportingActions(new Duration(1*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions2m += calcNumSupportingActions(new Duration(2*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions3m += calcNumSupportingActions(new Duration(3*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions4m += calcNumSupportingActions(new Duration(4*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions5m += calcNumSupportingActions(new Duration(5*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions6m += calcNumSupportingActions(new Duration(6*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions7m += calcNumSupportingActions(new Duration(7*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions8m += calcNumSupportingActions(new Duration(8*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions9m += calcNumSupportingActions(new Duration(9*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions10m += calcNumSupportingActions(new Duration(10*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions11m += calcNumSupportingActions(new Duration(11*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions12m += calcNumSupportingActions(new Duration(12*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions13m += calcNumSupportingActions(new Duration(13*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions14m += calcNumSupportingActions(new Duration(14*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions15m += calcNumSupportingActions(new Duration(15*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions16m += calcNumSupportingActions(new Duration(16*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions17m += calcNumSupportingActions(new Duration(17*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions18m += calcNumSupportingActions(new Duration(18*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions19m += calcNumSupportingActions(new Duration(19*60*1000),data.coherenceGraph,supportingActionTypes);
					numSupportingReadActions20m += calcNumSupportingActions(new Duration(20*60*1000),data.coherenceGraph,supportingActionTypes);
					

				}
			
			
			}
			// Created only after every unit and subject has been summed, so each row is a final
			// total. The second list gives the column headers.
			data.createResultsFile("supporting-action-counts.csv", Lists.newArrayList("Description", "Value"));
			

			
			// Rows are written between createResultsFile and closeResultsFile, in the order the
			// totals were declared: one overall row, then 20 rows for each of five classes.
			data.writeResultsLine(Lists.newArrayList("Num Supported Actions", Integer.toString(numSupportedActions)));
			
			// The label's minute value matches the window used for that counter.
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (1m)", Integer.toString(numSupportingFeedbackActions1m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (2m)", Integer.toString(numSupportingFeedbackActions2m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (3m)", Integer.toString(numSupportingFeedbackActions3m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (4m)", Integer.toString(numSupportingFeedbackActions4m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (5m)", Integer.toString(numSupportingFeedbackActions5m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (6m)", Integer.toString(numSupportingFeedbackActions6m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (7m)", Integer.toString(numSupportingFeedbackActions7m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (8m)", Integer.toString(numSupportingFeedbackActions8m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (9m)", Integer.toString(numSupportingFeedbackActions9m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (10m)", Integer.toString(numSupportingFeedbackActions10m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (11m)", Integer.toString(numSupportingFeedbackActions11m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (12m)", Integer.toString(numSupportingFeedbackActions12m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (13m)", Integer.toString(numSupportingFeedbackActions13m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (14m)", Integer.toString(numSupportingFeedbackActions14m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (15m)", Integer.toString(numSupportingFeedbackActions15m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (16m)", Integer.toString(numSupportingFeedbackActions16m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (17m)", Integer.toString(numSupportingFeedbackActions17m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (18m)", Integer.toString(numSupportingFeedbackActions18m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (19m)", Integer.toString(numSupportingFeedbackActions19m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (20m)", Integer.toString(numSupportingFeedbackActions20m)));
			
			// These rows hold the QuizTakenAction totals gathered by the second batch.
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (1m)", Integer.toString(numSupportingQuizEditQuizActions1m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (2m)", Integer.toString(numSupportingQuizEditQuizActions2m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (3m)", Integer.toString(numSupportingQuizEditQuizActions3m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (4m)", Integer.toString(numSupportingQuizEditQuizActions4m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (5m)", Integer.toString(numSupportingQuizEditQuizActions5m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (6m)", Integer.toString(numSupportingQuizEditQuizActions6m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (7m)", Integer.toString(numSupportingQuizEditQuizActions7m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (8m)", Integer.toString(numSupportingQuizEditQuizActions8m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (9m)", Integer.toString(numSupportingQuizEditQuizActions9m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (10m)", Integer.toString(numSupportingQuizEditQuizActions10m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (11m)", Integer.toString(numSupportingQuizEditQuizActions11m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (12m)", Integer.toString(numSupportingQuizEditQuizActions12m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (13m)", Integer.toString(numSupportingQuizEditQuizActions13m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (14m)", Integer.toString(numSupportingQuizEditQuizActions14m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (15m)", Integer.toString(numSupportingQuizEditQuizActions15m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (16m)", Integer.toString(numSupportingQuizEditQuizActions16m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (17m)", Integer.toString(numSupportingQuizEditQuizActions17m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (18m)", Integer.toString(numSupportingQuizEditQuizActions18m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (19m)", Integer.toString(numSupportingQuizEditQuizActions19m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting QuizEditQuizActions (20m)", Integer.toString(numSupportingQuizEditQuizActions20m)));
			
			// These rows hold the ViewGradedQuestionsAction totals.
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (1m)", Integer.toString(numSupportingViewQuizActions1m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (2m)", Integer.toString(numSupportingViewQuizActions2m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (3m)", Integer.toString(numSupportingViewQuizActions3m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (4m)", Integer.toString(numSupportingViewQuizActions4m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (5m)", Integer.toString(numSupportingViewQuizActions5m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (6m)", Integer.toString(numSupportingViewQuizActions6m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (7m)", Integer.toString(numSupportingViewQuizActions7m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (8m)", Integer.toString(numSupportingViewQuizActions8m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (9m)", Integer.toString(numSupportingViewQuizActions9m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (10m)", Integer.toString(numSupportingViewQuizActions10m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (11m)", Integer.toString(numSupportingViewQuizActions11m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (12m)", Integer.toString(numSupportingViewQuizActions12m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (13m)", Integer.toString(numSupportingViewQuizActions13m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (14m)", Integer.toString(numSupportingViewQuizActions14m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (15m)", Integer.toString(numSupportingViewQuizActions15m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (16m)", Integer.toString(numSupportingViewQuizActions16m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (17m)", Integer.toString(numSupportingViewQuizActions17m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (18m)", Integer.toString(numSupportingViewQuizActions18m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (19m)", Integer.toString(numSupportingViewQuizActions19m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewQuizActions (20m)", Integer.toString(numSupportingViewQuizActions20m)));
			
			// These rows hold the ViewGradedCausalQuestionExplanationAction totals.
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (1m)", Integer.toString(numSupportingExplActions1m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (2m)", Integer.toString(numSupportingExplActions2m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (3m)", Integer.toString(numSupportingExplActions3m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (4m)", Integer.toString(numSupportingExplActions4m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (5m)", Integer.toString(numSupportingExplActions5m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (6m)", Integer.toString(numSupportingExplActions6m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (7m)", Integer.toString(numSupportingExplActions7m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (8m)", Integer.toString(numSupportingExplActions8m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (9m)", Integer.toString(numSupportingExplActions9m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (10m)", Integer.toString(numSupportingExplActions10m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (11m)", Integer.toString(numSupportingExplActions11m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (12m)", Integer.toString(numSupportingExplActions12m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (13m)", Integer.toString(numSupportingExplActions13m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (14m)", Integer.toString(numSupportingExplActions14m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (15m)", Integer.toString(numSupportingExplActions15m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (16m)", Integer.toString(numSupportingExplActions16m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (17m)", Integer.toString(numSupportingExplActions17m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (18m)", Integer.toString(numSupportingExplActions18m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (19m)", Integer.toString(numSupportingExplActions19m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ViewExplActions (20m)", Integer.toString(numSupportingExplActions20m)));

			// These rows hold the ViewPageAction totals.
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (1m)", Integer.toString(numSupportingReadActions1m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (2m)", Integer.toString(numSupportingReadActions2m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (3m)", Integer.toString(numSupportingReadActions3m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (4m)", Integer.toString(numSupportingReadActions4m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (5m)", Integer.toString(numSupportingReadActions5m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (6m)", Integer.toString(numSupportingReadActions6m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (7m)", Integer.toString(numSupportingReadActions7m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (8m)", Integer.toString(numSupportingReadActions8m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (9m)", Integer.toString(numSupportingReadActions9m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (10m)", Integer.toString(numSupportingReadActions10m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (11m)", Integer.toString(numSupportingReadActions11m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (12m)", Integer.toString(numSupportingReadActions12m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (13m)", Integer.toString(numSupportingReadActions13m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (14m)", Integer.toString(numSupportingReadActions14m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (15m)", Integer.toString(numSupportingReadActions15m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (16m)", Integer.toString(numSupportingReadActions16m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (17m)", Integer.toString(numSupportingReadActions17m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (18m)", Integer.toString(numSupportingReadActions18m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (19m)", Integer.toString(numSupportingReadActions19m)));
			data.writeResultsLine(Lists.newArrayList("Num Supporting ReadActions (20m)", Integer.toString(numSupportingReadActions20m)));
			
			// Runs only if every row was written without an exception.
			data.closeResultsFile();
			
			// Printed only when the whole run finished without an exception.
			System.out.println("Analysis Complete");
		
		} catch (Exception e) {
			// Reports the failure and ends normally; no results row records that the run was cut
			// short.
			e.printStackTrace();
		}
		

	}
	
	/**
	 * Walks the action list, and for each causal-link edit it looks back over the preceding 120
	 * minutes for candidate actions. A candidate counts if all of these hold: it ended less than
	 * maxDuration before the edit started, its exact class is in supportingActionClasses,
	 * isSupportedBy accepts it, and it passes the class's minimum duration. There is no break, so
	 * one edit can add several supporters. One supporter can also be counted again for each later
	 * edit it supports.
	 */
	private static int calcNumSupportingActions (Duration maxDuration, List<AbstractAction> graph, Set<Class<? extends AbstractAction>> supportingActionClasses) {
	
		// Starts at zero, so an empty graph, or one with no edits, returns 0.
		int numSupportingActions = 0;
	
		// Uses an index loop because the position i is passed to the window lookup along with the
		// action.
		for (int i = 0; i < graph.size(); i ++) {
			AbstractAction action = graph.get(i);
		
			// An edit here is adding, re-signing, deleting or marking a causal link, or deleting
			// an entity that took at least one link with it. Deleting an entity with an empty
			// deleted-links list is not an edit.
			if (AddCausalLinkAction.class.isInstance(action) ||
					ChangeCausalLinkSignAction.class.isInstance(action) ||
					DeleteCausalLinkAction.class.isInstance(action) ||
					(DeleteEntityAction.class.isInstance(action) && ((DeleteEntityAction)action).getDeletedLinks().size() > 0) ||
					MarkCausalLinkCorrectAction.class.isInstance(action)) {
		
				// The window is 120*60*1000 = 7200000 ms, which is longer than the largest
				// maxDuration used by main (20 minutes). The maxDuration test below then narrows
				// the candidates further.
				List<AbstractAction> possibleSupportingActions120m = Functions.getActionsInTimeWindowBeforeAction(graph, action, i, new Duration(120 * 60 * 1000));

				// Loop backwards from action to find potential supporting action
				for (AbstractAction possibleSupportingAction : Lists.reverse(possibleSupportingActions120m)) {
				
					// The gap runs from the candidate's end to the edit's start. For example, a
					// page view ending at t=450 s before an edit starting at t=600 s gives 150000
					// ms. A candidate that ends after the edit starts yields a negative gap.
					Duration timeBetweenActions = new Duration(possibleSupportingAction.getEndTime(), action.getStartTime());
					// isLongerThan is strict, so the gap must be under maxDuration. In the 150000
					// ms example, the 2m window (120000) fails and the 3m window (180000) passes.
					// A negative gap passes any positive window. The class test uses getClass, so
					// it matches exact classes only; subclasses of a listed class are not counted.
					if (maxDuration.isLongerThan(timeBetweenActions) &&
							supportingActionClasses.contains(possibleSupportingAction.getClass())) {
				
						// Support is judged by the edit against a one-element set holding just
						// this candidate, so each candidate is judged on its own.
						if (action.isSupportedBy(Sets.newHashSet(possibleSupportingAction))) {
							// Both graded-question views share one rule: the view must last more
							// than 2000 ms.
							if (ViewGradedQuestionsAction.class.isInstance(possibleSupportingAction) ||
									ViewGradedCausalQuestionExplanationAction.class.isInstance(possibleSupportingAction)) {
								// Strictly longer, so a view of exactly 2000 ms is not counted.
								if (possibleSupportingAction.getDuration().isLongerThan(new Duration(2000))) {
									numSupportingActions++;
								}
							} else if (ViewPageAction.class.isInstance(possibleSupportingAction)) {
								// Page views must last strictly more than 10000 ms. For example,
								// 10000 ms fails and 10001 ms passes.
								if (possibleSupportingAction.getDuration().isLongerThan(new Duration(10000))) {
									numSupportingActions++;
								}
							} else {
								// Any other accepted class, such as feedback or quiz-taken
								// actions, counts with no duration check.
								numSupportingActions++;
							}
						}
				
					}
				}			
			}
		}
			
		// Each result is a count of supporter–edit pairs, not of distinct edits or distinct
		// supporters.
		return numSupportingActions;
		
	}
	
	/**
	 * Counts edits that have at least one supporter in the 120-minute window. It uses the same
	 * edit test, support test and minimum view times as calcNumSupportingActions, but has no
	 * window length and no class filter. Each edit adds at most 1.
	 */
	private static int calcNumSupportedActions (List<AbstractAction> graph) {
		
		// Starts at zero, so an empty graph or a graph with no qualifying edits returns 0.
		int numSupportedActions = 0;
		
		for (int i = 0; i < graph.size(); i ++) {
			AbstractAction action = graph.get(i);
		
			// Uses the same edit definition as calcNumSupportingActions, so both totals describe
			// the same set of edits.
			if (AddCausalLinkAction.class.isInstance(action) ||
					ChangeCausalLinkSignAction.class.isInstance(action) ||
					DeleteCausalLinkAction.class.isInstance(action) ||
					(DeleteEntityAction.class.isInstance(action) && ((DeleteEntityAction)action).getDeletedLinks().size() > 0) ||
					MarkCausalLinkCorrectAction.class.isInstance(action)) {
				
				// Same fixed 7200000 ms look-back as calcNumSupportingActions, with no further gap
				// limit applied here.
				List<AbstractAction> possibleSupportingActions120m = Functions.getActionsInTimeWindowBeforeAction(graph, action, i, new Duration(120 * 60 * 1000));

				// Loop backwards from action to find potential supporting action
				for (AbstractAction possibleSupportingAction : Lists.reverse(possibleSupportingActions120m)) {
										
					// Any action class is allowed as a supporter here, subject to isSupportedBy
					// and the duration rules below.
					if (action.isSupportedBy(Sets.newHashSet(possibleSupportingAction))) {
						if (ViewGradedQuestionsAction.class.isInstance(possibleSupportingAction) ||
								ViewGradedCausalQuestionExplanationAction.class.isInstance(possibleSupportingAction)) {
							// A graded-question view that lasted 2000 ms or less does not stop the
							// search. The loop goes on to the next candidate.
							if (possibleSupportingAction.getDuration().isLongerThan(new Duration(2000))) {
								numSupportedActions++;
								// Stops at the first qualifying supporter, so each edit is counted
								// once.
								break;
							}
						} else if (ViewPageAction.class.isInstance(possibleSupportingAction)) {
							// A page view of 10000 ms or less is passed over, and the search
							// continues with the next candidate.
							if (possibleSupportingAction.getDuration().isLongerThan(new Duration(10000))) {
								numSupportedActions++;
								break;
							}
						} else {
							// Any other supporting class qualifies immediately, and the search for
							// this edit ends.
							numSupportedActions++;
							break;
						}
					}
				
				}			
			}
		}
		
		// At most the number of qualifying edits in the graph.
		return numSupportedActions;
		
	}
	

}
