/*
 * For each matching unit, replays each subject's coherence graph day by day onto a causal map and
 * scores that map against the unit's expert map. One row per day gives the score at the start and
 * the end of the day. The map and the score carry over between days, so each row's starting score
 * is the previous day's ending score.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap_quiz.util.MapScorer;

public class CalculatePerDayMapScoreData {

	public static void main(String[] args) {
		try {
			DataManager data = new DataManager("data", 
				"content", "tutorial-problems");

			for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) {
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
				data.createResultsFile("map-score-per-day-data-" + u.offeringName + ".csv", Lists.newArrayList("subject_id", "username", "day num", 
				"starting map score", "ending map score"));

				// Looked up once per unit and used for all of its subjects.
				CausalMap expertMap = data.findExpertMapByLessonName(u.lessonName);

				for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
					data.loadCoherenceGraph(u, s);
					List<List<AbstractAction>> perDayCoherenceGraphs = Functions.calcPerDayCoherenceGraphs(data.coherenceGraph);
					
					// Each subject starts from an empty map and a score of 0, so day 1 always
					// starts at 0.
					CausalMap currentMap = CausalMap.builder().build(); 
					int startingMapScore = 0;
					for(int i = 0; i < perDayCoherenceGraphs.size(); i++){
						List<AbstractAction> dayGraph = perDayCoherenceGraphs.get(i);
						
						for(AbstractAction action : dayGraph){
							// Actions are applied in list order, and each call's returned map is
							// the input to the next action.
							currentMap = Functions.getMapAfterAction(action, currentMap);
						}
						
						int endingMapScore = MapScorer.scoreCausalMap(currentMap, expertMap);

						List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName, Integer.toString(i+1), Integer.toString(startingMapScore), Integer.toString(endingMapScore));
						data.writeResultsLine(nextLine);

						// For example, a day that ends at score 4 makes the next row's starting
						// score 4.
						startingMapScore = endingMapScore;
					}
				}
				data.closeResultsFile();
			}

			System.out.println("Analysis Complete");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
