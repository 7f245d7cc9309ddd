package org.belritia.caile.analysis.simself01.launchers.analyses;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractAction;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractFlowlineAction;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractViewAction;
import org.belritia.caile.analysis.simself01.coherence.models.AppStartedAction;
import org.belritia.caile.analysis.simself01.coherence.models.MarkFlowlineStepFinishedAction;
import org.belritia.caile.analysis.simself01.coherence.models.SetFlowlineGoalAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewFlowlineAction;
import org.belritia.caile.analysis.simself01.models.DataManager;

/**
 * Writes one CSV per unit with a row per subject. Each row counts plan changes, goal changes and
 * steps marked finished from the 10-minute cutoff onward.
 */
public class FlowlineChangeScript {
	public static void main(String[] args) {
		try {
			DataManager data = new DataManager("data", "content"); 
			//Go through the units, ensure that our store is open to all subjects who have coherence-graph data
			for (Unit u : data.units.units) {
				data.setUnitStore(u);
				// There is one file per unit, named by offering. It is closed at the end of each
				// unit pass, before the next unit's file is created.
				String fileName = "flowline-changes-"+u.offeringName+".csv";
				data.createResultsFile(fileName, Lists.newArrayList("subject_id", "num-plan-changes", "num-goal-changes", "num-steps-marked-complete"));
				Collection<Subject> subjCGrph = data.getSubjectsWithStoreKey("default.coherence-graph");
				for (Subject s : subjCGrph) {
					data.loadCoherenceGraph(u, s); 
					System.out.println("Loaded "+data.coherenceGraph.size()+" actions.");
					//First, we need to find the location in the coherence graph that is 10 minutes after the app was started.
					int graphIndexAfter10m = calcGraphAfter10m(data);
					//Now, ask questions from here on out.
					List<String> nextLine = Lists.newArrayList(s.subjectId);
					nextLine.add(Integer.toString(calcPlanChanges(data, graphIndexAfter10m)));
					nextLine.add(Integer.toString(calcGoalChanges(data, graphIndexAfter10m)));
					nextLine.add(Integer.toString(calcStepsMarkedComplete(data, graphIndexAfter10m)));
					data.writeResultsLine(nextLine);
				}
				data.closeResultsFile();
				System.out.println("***Analysis of "+u.name+" complete***");
			}
			System.out.println("Analysis Complete");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static int calcStepsMarkedComplete(DataManager data, int graphIndexAfter10m) {
		int numStepsMarkedComplete = 0;
		for (AbstractAction a : data.coherenceGraph) {
			//Only count actions after the cutoff
			if (data.actionListPositions.get(a.getId()) >= graphIndexAfter10m) {
				//Look for steps marked as finished
				if (MarkFlowlineStepFinishedAction.class.isInstance(a)) {
					numStepsMarkedComplete++;
				}
			}
		}
		return numStepsMarkedComplete;
	}
	
	private static int calcGoalChanges(DataManager data, int graphIndexAfter10m) {
		int numChanges = 0;
		for (AbstractAction a : data.coherenceGraph) {
			//Only count actions after the cutoff
			if (data.actionListPositions.get(a.getId()) >= graphIndexAfter10m) {
				//Look for goal updates
				if (SetFlowlineGoalAction.class.isInstance(a)) {
					numChanges++;
				}
			}
		}
		return numChanges;
	}

	/**
	 * Counts planner visits with at least one plan edit at or after the cutoff. Goal sets and step
	 * marks are not plan edits. Only a tab-switch view opens a visit, and several edits in one
	 * visit count once.
	 */
	private static int calcPlanChanges(DataManager data, int graphIndexAfter10m) {
		int numChanges = 0;
		boolean planChanged = false; //track if a change has happened
		boolean inPlanner = false; //track if we are currently in the planner
		ViewFlowlineAction viewAction = null; //track the latest view of the planner
		for (AbstractAction a : data.coherenceGraph) {
			//pre-check for view of the planner
			if (ViewFlowlineAction.class.isInstance(a)) {
				ViewFlowlineAction action = (ViewFlowlineAction) a;
				if (! inPlanner && (action.getTrigger() == AbstractViewAction.Trigger.TAB_SWITCH)) {
					viewAction = action;
					inPlanner = true;
				} else if (inPlanner) {
					//Further views while already in the planner
					viewAction = action;
				}
			} else if ((viewAction != null) && (a.getStartTime().isAfter(viewAction.getEndTime()))) {
				inPlanner = false;
				if (planChanged) {
					numChanges++;
					planChanged = false;
				}
			}
			//Check for plan modification
			if (data.actionListPositions.get(a.getId()) >= graphIndexAfter10m) {
				//Look for planner initiated plan update
				if (!planChanged && inPlanner && AbstractFlowlineAction.class.isInstance(a) && !SetFlowlineGoalAction.class.isInstance(a) && !MarkFlowlineStepFinishedAction.class.isInstance(a)) {
					planChanged = true;
				}
			}
		}
		//Check for final pending plan modification
		if (planChanged) {
			numChanges++;
		}
		return numChanges;
	}

	//This determines when 10 minutes have passed since the app was loaded.
	private static int calcGraphAfter10m(DataManager data) {
		DateTime startTime = null;
		for (AbstractAction a : data.coherenceGraph) {
			// Only the first AppStartedAction sets the start time. Later ones go through the time
			// test like any other action.
			if ((startTime == null) && (AppStartedAction.class.isInstance(a))) {
				System.out.println("Setting start time to: "+a.getStartTime());
				startTime = a.getStartTime();
			} else if ((startTime != null) && a.getStartTime().isAfter(startTime.plusMinutes(10))) {
				// With 50 actions and a cutoff index of 12, this sublist holds 38 actions, which
				// is the count printed.
				List<AbstractAction> subgraph = data.coherenceGraph.subList(data.actionListPositions.get(a.getId()), data.coherenceGraph.size());
				System.out.println("Using the "+subgraph.size()+" actions after the 10m cutoff");
				return data.actionListPositions.get(a.getId());
			}
		}
		//Otherwise they failed to exceed our 10m mark
		return 0;
	}
}
