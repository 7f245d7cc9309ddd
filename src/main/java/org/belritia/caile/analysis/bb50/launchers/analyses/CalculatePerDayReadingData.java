/*
 * Writes one CSV per matching unit with a row per subject per day giving milliseconds spent
 * reading the science book. The time is split into reads shorter than the minimum read time and
 * reads at least that long, and long reads are further split into those that generated potential
 * and those that supported an edit. Each subject's coherence graph is loaded into the shared
 * DataManager, split into per-day action lists and passed to CalculateReadingData. The potential
 * and support columns also take the lesson's resource metadata and expert map.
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

public class CalculatePerDayReadingData {
	
	public static Duration supportWindow = new Duration(300000);
	/**
	 * 10000 ms; the "10s" in the column headers is literal text and does not follow this value.
	 */
	public static Duration minReadTime = new Duration(10000);

	public static void main(String[] args) {
		try {
			DataManager data = new DataManager("data", 
				"content", "tutorial-problems");

			for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) {
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
				data.createResultsFile("reading-per-day-data-" + u.offeringName + ".csv", Lists.newArrayList("subject_id", "username", 
					"day num", "Time Reading Science Book (ms - < 10s per read)", "Time Reading Science Book (ms - >= 10s per read)", 
					"Time Reading Science Book Pages that Generate Potential (ms - >= 10s per read)", 
					"Time Reading Science Book Pages that Supported an Edit (ms - >= 10s per read)"));

				for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
					data.loadCoherenceGraph(u, s);
					List<List<AbstractAction>> perDayCoherenceGraphs = Functions.calcPerDayCoherenceGraphs(data.coherenceGraph);
					
					for(int i = 0; i < perDayCoherenceGraphs.size(); i++){
						List<AbstractAction> dayGraph = perDayCoherenceGraphs.get(i);
						
						// Day numbers are one-based: the list at index 0 is written as day 1.
						List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName, Integer.toString(i+1));
						nextLine.add(Long.toString(CalculateReadingData.calcScienceBookReadingTimeFromShortReads(dayGraph, minReadTime).getMillis()));
						nextLine.add(Long.toString(CalculateReadingData.calcScienceBookReadingTimeFromLongReads(dayGraph, minReadTime).getMillis()));
						nextLine.add(Long.toString(CalculateReadingData.calcPotentialGeneratingScienceBookLongReadTime(dayGraph, data.findResourceMetaDataByLessonName(u.lessonName), data.findExpertMapByLessonName(u.lessonName), minReadTime).getMillis()));
						nextLine.add(Long.toString(CalculateReadingData.calcPotentialGeneratingScienceBookLongReadTimeThatProvidesSupport(dayGraph, data.findResourceMetaDataByLessonName(u.lessonName), data.findExpertMapByLessonName(u.lessonName), minReadTime).getMillis()));
						data.writeResultsLine(nextLine);
					}
				}
				data.closeResultsFile();
				// Printed only after the unit's file has been closed, so earlier units' files are
				// complete even if a later unit fails.
				System.out.println("***Analysis of " + u.name + " complete***");
			}

			System.out.println("Analysis Complete");
		}
		catch (Exception e) {
			// Any exception ends the run, including units not yet reached, and only its stack
			// trace is printed.
			e.printStackTrace();
		}
	}
}
