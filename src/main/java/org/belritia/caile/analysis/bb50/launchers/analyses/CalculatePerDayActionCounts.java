/*
 * Writes, for every subject of each unit picked by the climate-change and thermo prefixes, a total
 * row and then one row per day. Each row gives the action count and the span in milliseconds from
 * the first action's start to the last action's end. Days come from
 * Functions.calcPerDayCoherenceGraphs applied to the subject's loaded coherence graph.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;

public class CalculatePerDayActionCounts {

	public static void main(String[] args) {
		try {
			DataManager data = new DataManager("data", "content", "tutorial-problems");
			
			for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) {
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
				data.createResultsFile("per-day-data-"+u.offeringName+".csv",
					Lists.newArrayList("subject_id", "username", 
									   "day number",
									   "num-actions", "duration (ms)"));
				
				for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
					data.loadCoherenceGraph(u, s);
					
					// Splits the subject's whole graph into one action list per day, in list
					// order.
					List<List<AbstractAction>> perDayCoherenceGraphs = Functions.calcPerDayCoherenceGraphs(data.coherenceGraph);
					
					// The total row puts total - all days in the day-number column. Its span runs
					// from the first action's start to the last action's end, so idle time in
					// between counts; for example, a start at 09:00:00 and an end at 09:30:00 give
					// 1800000. An empty graph makes get(0) throw, which ends the run through the
					// outer catch.
					List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName, 
							   "total - all days", Integer.toString(data.coherenceGraph.size()), Long.toString(new Duration(data.coherenceGraph.get(0).getStartTime(), Iterables.getLast(data.coherenceGraph).getEndTime()).getMillis()));
					data.writeResultsLine(nextLine);
					
					for (int i=0; i<perDayCoherenceGraphs.size(); i++) {
						List<AbstractAction> dayGraph = perDayCoherenceGraphs.get(i);
						Duration coherenceGraphDuration = new Duration(dayGraph.get(0).getStartTime(), Iterables.getLast(dayGraph).getEndTime());
						
						// Day numbers are 1-based (i+1), so the first day's row reads 1 and can't
						// clash with the total row's label.
						nextLine = Lists.newArrayList(s.subjectId, s.userName, 
													  Integer.toString(i+1), Integer.toString(dayGraph.size()), 
													  Long.toString(coherenceGraphDuration.getMillis()));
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
