package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import org.belritia.apps.bettysbrain.models.AppContext;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.models.Section;

/**
 * Writes one CSV row per subject per day, giving the total system time and the time spent in the
 * default context.
 */
public class PrintPerDayDefaultContextData {

	public static void main(String[] args) {
		try {
			//create data manager, load structures (subjects, units)
			DataManager data = new DataManager("data", "content", "tutorial-problems");

			//iterate over the units in which we are interested
			for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) { //TODO: Change "climate-change" and "thermo" to "climate-change-bb50" and "thermo-bb50" when we are using data from the 'real' study.
				// The store key must match the one used to select subjects below.
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));

				//gather the pages of the unit's resources and of the teacher guide
				List<Page> pages = Lists.newArrayList();
				for (Section section : data.findResourcesByLessonName(u.lessonName).getSections()) {
					pages.addAll(section.getPages());
				}
				for (final Section section : data.teacherGuide.getSections()) {
					pages.addAll(section.getPages());
				}

				//create a results file for this unit
				List<String> headers = Lists.newArrayList("subject_id", "username", "day num", "total_system_time_ms", "time_in_default_context_ms");
				data.createResultsFile("default-context-per-day-data-" + u.offeringName + ".csv", headers);

				for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
					data.loadCoherenceGraph(u,s);

					// Each inner list holds the actions of one day, in order. Index i is reported
					// as day i + 1.
					List<List<AbstractAction>> perDayCoherenceGraphs = Functions.calcPerDayCoherenceGraphs(data.coherenceGraph);

					for (int i = 0; i < perDayCoherenceGraphs.size(); i++) {
						List<AbstractAction> dayGraph = perDayCoherenceGraphs.get(i);

						// Day numbers start at 1, so the first day's index 0 is written as "1".
						final List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName, Integer.toString(i+1));
						// Both times are joda Durations written as milliseconds, matching the
						// "_ms" headers.
						nextLine.add(Long.toString(PrintUsageData.calculateSystemTime(dayGraph).getMillis()));
						nextLine.add(Long.toString(PrintUsageData.calculateContextTime(dayGraph, AppContext.DEFAULT_NAME).getMillis()));

						data.writeResultsLine(nextLine);
					}


				}

				// Each unit has its own results file, closed before the next unit starts.
				data.closeResultsFile();

				System.out.println("***Analysis of " + u.name + " complete***");
			}

			System.out.println("Analysis Complete");
		} catch (Exception e) {
			// Any exception ends the run, leaving later units unprocessed.
			e.printStackTrace();
		}
	}
}
