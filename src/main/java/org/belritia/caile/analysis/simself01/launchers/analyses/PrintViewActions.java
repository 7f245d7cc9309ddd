/*
 * Exports one CSV row per view action found in the coherence graphs of subjects in units matching
 * the climate-change and thermo prefixes. A single file, view-activities.csv, is created before
 * the unit loop and closed after it, so every unit and subject writes into it. Each row holds
 * subject, unit, offering, an activity label, start time, duration in milliseconds, actor role and
 * trigger. The label comes from a run of instanceof checks in which a later match overwrites an
 * earlier one.
 */
package org.belritia.caile.analysis.simself01.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractAction;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractViewAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewAchievementsAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewCausalMapAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewCausalQuizAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewFlowlineAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewNotesAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewPageAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewSkillDiaryAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewStructureMapAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewStructureQuizAction;
import org.belritia.caile.analysis.simself01.models.DataManager;

public class PrintViewActions {

	//This variable specified the path to the data directory (low level pull data).
	public static final String dataDir = "data"; 
	//This variable specifies the directory for the content resources (descriptor files).
	public static final String contentDir = "content";
	/**
	 * Name prefixes given to getUnitsStartingWith.
	 */
	public static final HashSet<String> unitStrings = Sets.newHashSet("climate-change", "thermo");
	public static void main(String[] args) {
		try {
			DataManager data = new DataManager(dataDir, contentDir);
			System.out.println("***Calculating View Info***");
			// The column order here must match the order of values built into nextLine for each
			// row.
			data.createResultsFile("view-activities.csv", Lists.newArrayList("subject_id", "unit_id", "offering_id", "activity", "start_time", "duration", "actor", "trigger"));
			
			for (Unit u : data.getUnitsStartingWith(unitStrings)) {
				data.setUnitStore(u);
				Collection<Subject> subjCGrph = data.getSubjectsWithStoreKey("default.coherence-graph");
				for (Subject s : subjCGrph) {
					data.loadCoherenceGraph(u, s); 
					System.out.println("Loaded "+data.coherenceGraph.size()+" actions.");
					for (AbstractAction curAct : data.coherenceGraph) { 
						// Actions that are not views are skipped and produce no row.
						if (curAct instanceof AbstractViewAction) {
							AbstractViewAction curView = (AbstractViewAction) curAct;
							// The duration is written as whole milliseconds.
							Long curDuration = new Long(curView.getDuration().getMillis());
							DateTime curStart = curView.getStartTime();
							String curActor = curView.getActor().getRole();
							String curTrigger = curView.getTrigger().toString();
							// Stays "unknown" when the view type matches none of the checks below.
							String curActivity = "unknown";
							//This is tricky, we want to organize the activity names logically.
							if(curAct instanceof ViewAchievementsAction) {
								curActivity = "achievements";
							}
							// Causal map views are labelled per day for three unit names compared
							// without case: "Thermoregulation-Behavior-Day2" gives behavior_map_2,
							// and any other unit gives behavior_map.
							if(curAct instanceof ViewCausalMapAction) {
								//Check the unit name:
								if (u.name.equalsIgnoreCase("thermoregulation-behavior-day1")) {
									curActivity = "behavior_map_1";
								} else if (u.name.equalsIgnoreCase("thermoregulation-behavior-day2")) {
									curActivity = "behavior_map_2";
								} else if (u.name.equalsIgnoreCase("thermoregulation-behavior-day3")) {
									curActivity = "behavior_map_3";
								} else {
									curActivity = "behavior_map";
								}
							}
							if(curAct instanceof ViewCausalQuizAction) {
								curActivity = "behavior_map_quiz";
							}
							if(curAct instanceof ViewFlowlineAction) {
								curActivity = "flowline";
							}
							if(curAct instanceof ViewNotesAction) {
								curActivity = "notebook";
							}
							if(curAct instanceof ViewPageAction) {
								ViewPageAction curViewPageAct = (ViewPageAction)curAct;
								// Page views take their label from the action's own activity name,
								// not from a fixed string.
								curActivity = curViewPageAct.getActivityName();
							}
							if(curAct instanceof ViewSkillDiaryAction) {
								curActivity = "skill_diary";
							}
							if(curAct instanceof ViewStructureMapAction) {
								curActivity = "structure_map";
							}
							if(curAct instanceof ViewStructureQuizAction) {
								curActivity = "structure_map_quiz";
							}
							List<String> nextLine = Lists.newArrayList(s.subjectId, u.name, u.offeringName, curActivity, curStart.toString(), curDuration.toString(), curActor, curTrigger);
							data.writeResultsLine(nextLine);
						}
					}
				}
			}
			// Closed only once, after every unit, because all rows share this one file.
			data.closeResultsFile();
			System.out.println("***Analysis Complete***");
			System.out.println();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("ERROR: Exception caught: "+e.getMessage());
		}
	}
}
