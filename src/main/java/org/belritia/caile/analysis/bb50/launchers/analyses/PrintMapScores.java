/*
 * Writes one CSV per selected unit comparing each subject's causal maps with the unit's expert
 * map. For each subject with a stored map history, every map is scored, the best one is kept, and
 * the correct and incorrect link counts of that map and of the history's last map form one row.
 * The unit store is set before subjects are checked, and each unit's results file is created
 * before its rows and closed before the next unit.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap_quiz.util.MapScorer;

public class PrintMapScores {

	public static void main(String[] args) {
		try {
			//create data manager, load structures (subjects, units)
			DataManager data = new DataManager("data", "content", "tutorial-problems");

			//iterate over the units in which we are interested
			for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) { //TODO: Change "climate-change" and "thermo" to "climate-change-bb50" and "thermo-bb50" when we are using data from the 'real' study.
				data.setUnitStore(u, Sets.newHashSet("causal_map.causal-map-history"));

				data.createResultsFile(
						"map-score-data-" + u.offeringName + ".csv",
						Lists.newArrayList(
								"subject_id",
								"username",
								"max_map_score",
								"best_map_correct_links",
								"best_map_incorrect_links",
								"final_map_correct_links",
								"final_map_incorrect_links"
						)
				);

				//gather up the maximum expert map score
				int maxMapScore = data.findExpertMapByLessonName(u.lessonName).getCausalLinks().size();

				//iterate over the subjects and load the results
				for (Subject s : data.subjects.subjects) {
					// Starting below any real score lets the first map always replace it, and the
					// strict comparison keeps the earliest map on ties: scores 3, 5, 5 keep the
					// second map.
					int bestMapScore = Integer.MIN_VALUE;
					CausalMap bestMap = null;
					// Subjects without a stored map history get no row in the file.
					if (data.storeDataContains(s, "causal_map.causal-map-history")) {
						data.loadCausalMapHistory(u, s);
						for (CausalMap map : data.causalMapHistory) {
							int mapScore = MapScorer.scoreCausalMap(map, data.findExpertMapByLessonName(u.lessonName));
							if (mapScore > bestMapScore) {
								bestMapScore = mapScore;
								bestMap = map;
							}
						}

						final List<String> nextLine = Lists.newArrayList(
								s.subjectId,
								s.userName,
								Integer.toString(maxMapScore),
								Integer.toString(MapScorer.getNumCorrectLinks(bestMap, data.findExpertMapByLessonName(u.lessonName))),
								Integer.toString(MapScorer.getNumIncorrectLinks(bestMap, data.findExpertMapByLessonName(u.lessonName))),
								Integer.toString(MapScorer.getNumCorrectLinks(Iterables.getLast(data.causalMapHistory), data.findExpertMapByLessonName(u.lessonName))),
								Integer.toString(MapScorer.getNumIncorrectLinks(Iterables.getLast(data.causalMapHistory), data.findExpertMapByLessonName(u.lessonName)))
						);
						data.writeResultsLine(nextLine);
					}
				}

				// Closing here is needed because the next unit creates a new results file through
				// the same data manager.
				data.closeResultsFile();
			}

			System.out.println("Analysis Complete");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
