/*
 * Writes one CSV per unit listing every action in every subject's coherence graph, in graph order.
 * Each row holds the current session id, the action's description, its start and end times, its
 * effectiveness, and whether Functions.isSupported finds support within the two windows declared
 * as static fields. The session id comes from the most recent app-start action seen while
 * replaying.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AppStartedAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.models.Section;

public class GenerateActionCSVs
{
	/**
	 * 5 * 60 * 1000 = 300,000 ms, matching the "supported (5min)" column header, so changing it
	 * leaves that header wrong.
	 */
	public static Duration supportWindow = new Duration(5L * 60L * 1000L);
	/**
	 * 10 * 1000 = 10,000 ms, passed to the support check alongside the window.
	 */
	public static Duration minReadTime = new Duration(10L * 1000L);

	public static void main(String[] args)
	{
		try
		{
			final DataManager data = new DataManager("data", "content", "tutorial-problems");

			// Loop through the units
			for(Object unit : data.units.units)
			{
				// The unit collection yields plain objects, and each is cast to Unit.
				Unit u = (Unit)unit;
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));

				data.createResultsFile("action-csv-data-" + u.offeringName + ".csv", 
						Lists.newArrayList("subject_id", "session", "action_description", "start_time", "end_time", "effective", "supported (5min)"));

				List<Page> pages = Lists.newArrayList();
				for(Object section : data.findResourcesByLessonName(u.lessonName).getSections())
				{
					pages.addAll(((Section)section).getPages());
				}
				for(Object section : data.teacherGuide.getSections())
				{
					pages.addAll(((Section)section).getPages());
				}

				for(Subject s : data.getSubjectsWithStoreKey("default.coherence-graph"))
				{
					data.loadCoherenceGraph(u, s);
					// Rows written before the subject's first app start carry this initial value.
					String sessionId = "";

					for(int i = 0; i < data.coherenceGraph.size(); i++)
					{
						AbstractAction action = data.coherenceGraph.get(i);

						// The session is updated before the row is written, so the app-start row
						// itself carries its new session id.
						if(AppStartedAction.class.isInstance(action))
						{
							sessionId = ((AppStartedAction)action).getSessionId();
						}

						// Passes the graph, the action's index and the two windows to the support
						// check.
						final boolean supported = Functions.isSupported(data.coherenceGraph, i, action, supportWindow, minReadTime);

						// Times are written as day/month/year with 24-hour clock and seconds.
						data.writeResultsLine(Lists.newArrayList(
								s.subjectId, 
								sessionId,
								action.toString(),
								action.getStartTime().toString("dd/MM/yyyy HH:mm:ss"),
								action.getEndTime().toString("dd/MM/yyyy HH:mm:ss"),
								action.getEffectiveness().toString(),
								Boolean.toString(supported)));
					}
				}

				// Each unit's file is closed before the next unit creates its own.
				data.closeResultsFile();
			}	

			System.out.println("Analysis Complete");

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
}
