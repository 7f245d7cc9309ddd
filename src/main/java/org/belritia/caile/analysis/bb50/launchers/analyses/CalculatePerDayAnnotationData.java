/*
 * Writes, for every subject of each unit picked by the climate-change and thermo prefixes, one row
 * per day with six link-annotation counts. Days come from Functions.calcPerDayCoherenceGraphs, and
 * four of the counts also take the support window and minimum read time defined here. Unlike the
 * action-count report, it writes no total row, so a subject with no days writes no rows.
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

public class CalculatePerDayAnnotationData {

	/**
	 * Five minutes (300000 ms), passed as the support window to the four Functions counters that
	 * take one.
	 */
	public static Duration supportWindow = new Duration(300000);
	/**
	 * Ten seconds (10000 ms), passed alongside the support window as the minimum read time.
	 */
	public static Duration minReadTime = new Duration(10000);

	public static void main(String[] args) {
		try {
			DataManager data = new DataManager("data", "content", "tutorial-problems");
			
			for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) {
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
				data.createResultsFile("link-annotation-per-day-data-"+u.offeringName+".csv",
					Lists.newArrayList("subject_id", "username", 
									   "day number",
									   "num-correct-marks", "num-correct-marks-no_support-no_repeat", "num-correct-marks-repeat",
									   "num-correct-marks-yes_support-effective-no_repeat", 
									   "num-correct-marks-yes_support-no_repeat", "num-correct-marks-contradicted-not_effective"));
				
				for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
					data.loadCoherenceGraph(u, s);
					
					List<List<AbstractAction>> perDayCoherenceGraphs = Functions.calcPerDayCoherenceGraphs(data.coherenceGraph);
					
					for (int i=0; i<perDayCoherenceGraphs.size(); i++) {
						List<AbstractAction> dayGraph = perDayCoherenceGraphs.get(i);
						 
						// The day number is 1-based, so the first day's list is reported as day 1.
						List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName, Integer.toString(i+1));
						// The six counts must stay in the order of the six measure columns in the
						// header above.
						nextLine.add(Integer.toString(Functions.countCorrectLinkMarks(dayGraph)));
						nextLine.add(Integer.toString(Functions.countCorrectLinkMarksNoSupportNonRepeat(dayGraph, supportWindow, minReadTime)));
						nextLine.add(Integer.toString(Functions.countCorrectLinkMarksRepeat(dayGraph, supportWindow, minReadTime)));
						nextLine.add(Integer.toString(Functions.countCorrectLinkMarksSupportedNonRepeatEffective(dayGraph, supportWindow, minReadTime)));
						nextLine.add(Integer.toString(Functions.countCorrectLinkMarksSupportedNonRepeat(dayGraph, supportWindow, minReadTime)));
						nextLine.add(Integer.toString(Functions.countCorrectLinkMarksIneffectiveContradicted(dayGraph)));
						data.writeResultsLine(nextLine);
					}
				}
				
				data.closeResultsFile();
			}
			
			System.out.println("Analysis Complete");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
