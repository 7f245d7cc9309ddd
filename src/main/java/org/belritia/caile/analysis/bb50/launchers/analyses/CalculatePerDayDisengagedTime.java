/*
 * Writes, for every subject of each unit picked by the climate-change and thermo prefixes, one row
 * per day with that day's disengaged time in milliseconds. It computes that time at eight minimum
 * thresholds using Functions.calcFlounderingTime. Days come from
 * Functions.calcPerDayCoherenceGraphs over the subject's loaded coherence graph, and day numbers
 * start at 1.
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

public class CalculatePerDayDisengagedTime {

	public static void main(String[] args) {
		try {
			DataManager data = new DataManager("data", "content", "tutorial-problems");
			
			for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) {
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
				data.createResultsFile("disengaged-per-day-data-"+u.offeringName+".csv",
					Lists.newArrayList("subject_id", "username", 
									   "day number",
									   "Disengaged Time - 3 minute minimum (ms)", "Disengaged Time - 4 minute minimum (ms)", "Disengaged Time - 5 minute minimum (ms)", 
									   "Disengaged Time - 6 minute minimum (ms)", "Disengaged Time - 7 minute minimum (ms)", "Disengaged Time - 8 minute minimum (ms)",
									   "Disengaged Time - 9 minute minimum (ms)", "Disengaged Time - 10 minute minimum (ms)"));
				
				for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
					data.loadCoherenceGraph(u, s);
					
					List<List<AbstractAction>> perDayCoherenceGraphs = Functions.calcPerDayCoherenceGraphs(data.coherenceGraph);
					
					for (int i=0; i<perDayCoherenceGraphs.size(); i++) {
						List<AbstractAction> dayGraph = perDayCoherenceGraphs.get(i);
						 
						List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName, Integer.toString(i+1));
						// The thresholds step from 180000 ms to 600000 ms by 60000 ms, that is 3
						// to 10 minutes, matching the header columns in the same order. Each call
						// gets the same day list and returns a Duration that is written as its
						// millisecond count.
						nextLine.add(Long.toString(Functions.calcFlounderingTime(dayGraph, new Duration(180000)).getMillis()));
						nextLine.add(Long.toString(Functions.calcFlounderingTime(dayGraph, new Duration(240000)).getMillis()));
						nextLine.add(Long.toString(Functions.calcFlounderingTime(dayGraph, new Duration(300000)).getMillis()));
						nextLine.add(Long.toString(Functions.calcFlounderingTime(dayGraph, new Duration(360000)).getMillis()));
						nextLine.add(Long.toString(Functions.calcFlounderingTime(dayGraph, new Duration(420000)).getMillis()));
						nextLine.add(Long.toString(Functions.calcFlounderingTime(dayGraph, new Duration(480000)).getMillis()));
						nextLine.add(Long.toString(Functions.calcFlounderingTime(dayGraph, new Duration(540000)).getMillis()));
						nextLine.add(Long.toString(Functions.calcFlounderingTime(dayGraph, new Duration(600000)).getMillis()));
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
