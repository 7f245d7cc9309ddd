/*
 * Writes one CSV per matching unit with a row per subject per day. Each row gives the milliseconds
 * spent viewing graded questions and graded explanations, split by view length and by whether the
 * views generated potential or supported an edit or annotation. Each subject's coherence graph is
 * loaded into the shared DataManager and split into per-day action lists. Each list goes to the
 * CalculateQuizViewData timing methods, and the expert map for the unit's lesson feeds the
 * potential and support columns.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;

public class CalculatePerDayQuizViewData {
	
	/**
	 * 2000 ms; the "2s" in the headers is fixed text and does not follow changes to this value.
	 */
	public static Duration minViewTime = new Duration(2000);

	public static void main(String[] args) {
		try {
			DataManager data = new DataManager("data", 
				"content", "tutorial-problems");

			for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) {
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
				data.createResultsFile("quiz-view-per-day-data-" + u.offeringName + ".csv", Lists.newArrayList("subject_id", "username", "day num", 
					"Time Viewing Graded Questions (ms - < 2s per view)", "Time Viewing Graded Questions (ms - >= 2s per view)", 
					"Time Viewing Graded Questions that Generated Potential (ms - >= 2s per view)", 
					"Time Viewing Graded Questions that Supported an Edit or Annotation (ms - >= 2s per view)", 
					"Time Viewing Graded Explanations (ms - < 2s per view)", "Time Viewing Graded Explanations (ms - >= 2s per view)", 
					"Time Viewing Graded Explanations that Generated Potential (ms - >= 2s per view)", 
					"Time Viewing Graded Explanations that Supported an Edit or Annotation (ms - >= 2s per view)"));

				// The finally closes the unit's results file even when a subject throws. The
				// exception still reaches the outer catch, which ends the run for the remaining
				// units.
				try {
				for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
					data.loadCoherenceGraph(u, s);
					List<List<AbstractAction>> perDayCoherenceGraphs = Functions.calcPerDayCoherenceGraphs(data.coherenceGraph);
					
					for(int i = 0; i < perDayCoherenceGraphs.size(); i++){
						List<AbstractAction> dayGraph = perDayCoherenceGraphs.get(i);
						
						// Day numbers are one-based: the list at index 0 is written as day 1.
						List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName, Integer.toString(i+1));
						// Each Duration is written as whole milliseconds through getMillis,
						// matching the "ms" in the headers.
						nextLine.add(Long.toString(CalculateQuizViewData.calcGradedQuestionsViewTimeFromShortViews(dayGraph, minViewTime).getMillis()));
						nextLine.add(Long.toString(CalculateQuizViewData.calcGradedQuestionsViewTimeFromLongViews(dayGraph, minViewTime).getMillis()));
						nextLine.add(Long.toString(CalculateQuizViewData.calcPotentialGeneratingGradedQuestionsViewTime(dayGraph, data.findExpertMapByLessonName(u.lessonName), minViewTime).getMillis()));
						// The explanation short/long columns use a literal 2000 ms. Changing
						// minViewTime alters only the columns that pass it.
						nextLine.add(Long.toString(CalculateQuizViewData.calcPotentialGeneratingGradedQuestionsViewTimeThatProvidesSupport(dayGraph, data.findExpertMapByLessonName(u.lessonName), minViewTime).getMillis()));
						nextLine.add(Long.toString(CalculateQuizViewData.calcGradedExplanationsViewTimeFromShortViews(dayGraph, new Duration(2000)).getMillis()));
						nextLine.add(Long.toString(CalculateQuizViewData.calcGradedExplanationsViewTimeFromLongViews(dayGraph, new Duration(2000)).getMillis()));
						nextLine.add(Long.toString(CalculateQuizViewData.calcPotentialGeneratingGradedExplanationsViewTime(dayGraph, data.findExpertMapByLessonName(u.lessonName), minViewTime).getMillis()));
						nextLine.add(Long.toString(CalculateQuizViewData.calcPotentialGeneratingGradedExplanationsViewTimeThatProvidesSupport(dayGraph, data.findExpertMapByLessonName(u.lessonName), minViewTime).getMillis()));
						// Values are written by position, so the eight added above must stay in
						// the same order as the header columns.
						data.writeResultsLine(nextLine);
					}
				}
				} finally {
					data.closeResultsFile();
				}
			}

			System.out.println("Analysis Complete");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
