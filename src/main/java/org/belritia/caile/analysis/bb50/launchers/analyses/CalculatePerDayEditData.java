/*
 * Writes one CSV per unit whose name starts with climate-change or thermo, with a row per subject
 * per day that counts that day's causal map edits by category. Each subject's coherence graph is
 * loaded into the shared data.coherenceGraph field and split into per-day action lists, and each
 * count comes from Functions applied to one day's list.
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

public class CalculatePerDayEditData {

	/**
	 * This Joda Duration is in milliseconds, so 300000 ms is five minutes; it is passed as the
	 * support window to the support and repeat counts.
	 */
	public static Duration supportWindow = new Duration(300000);
	/**
	 * 10000 ms, which is ten seconds, passed as the minimum read time to those same counts.
	 */
	public static Duration minReadTime = new Duration(10000);

	public static void main(String[] args) {
		try {
			DataManager data = new DataManager("data", 
				"content", "tutorial-problems");

			for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) {
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
				// Rows are written by position, so these headers must stay in the order the values
				// are added below.
				data.createResultsFile("map-per-day-edit-data-" + u.offeringName + ".csv", Lists.newArrayList("subject_id", "username", "day num", "num-edits", 
					"num-edits-no_support-no_repeat", "num-edits-repeat", "num-edits-yes_support-effective-no_repeat", "num-edits-yes_support-no_repeat", 
					"num-edits-contradicted-ineffective"));

				for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
					data.loadCoherenceGraph(u, s);
					List<List<AbstractAction>> perDayCoherenceGraphs = Functions.calcPerDayCoherenceGraphs(data.coherenceGraph);
					
					for(int i = 0; i < perDayCoherenceGraphs.size(); i++){
						List<AbstractAction> dayGraph = perDayCoherenceGraphs.get(i);

						// Day numbers are one-based: the list at index 0 is written as day 1.
						List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName, Integer.toString(i+1));
						nextLine.add(Integer.toString(Functions.countCausalMapEdits(dayGraph)));
						nextLine.add(Integer.toString(Functions.countNoSupportNoRepeatEdits(dayGraph, supportWindow, minReadTime)));
						nextLine.add(Integer.toString(Functions.countRepeatedCausalMapEdits(dayGraph, supportWindow, minReadTime)));
						nextLine.add(Integer.toString(Functions.countSupportedEffectiveNoRepeatEdits(dayGraph, supportWindow, minReadTime)));
						nextLine.add(Integer.toString(Functions.countSupportedNoRepeatEdits(dayGraph, supportWindow, minReadTime)));
						nextLine.add(Integer.toString(Functions.countContradictedIneffectiveEdits(dayGraph)));
						data.writeResultsLine(nextLine);
					}
				}
				// Closed once per unit after all its subjects, so the next unit's
				// createResultsFile starts its own file.
				data.closeResultsFile();
			}

			System.out.println("Analysis Complete");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
