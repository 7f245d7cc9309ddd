/*
 * Runs each SimSelf analysis program in a fresh copy of the recorded session's work dir and checks
 * its console output or the result CSVs it writes. run stores the dir and output in static fields
 * that the test bodies read afterwards, so each test calls run before using them. Values for
 * subject S01 are checked through RecordedSessions.row or by walking the rows of a results file.
 */
package org.belritia.caile.analysis.simself01.launchers.analyses;

import static org.belritia.caile.analysis.RecordedSessions.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.belritia.caile.analysis.RecordedSessions;
import org.belritia.caile.analysis.WorkDir;
import org.junit.Test;

/** Each program run from the working directory of the recorded SimSelf session (see RecordedSessions). */
public class SimSelfAnalysesTest {

	private static WorkDir dir;
	private static String out;

	/**
	 * Each call makes a new work dir, so no test sees another's results; any output containing
	 * "Exception" fails the run, with the output as message.
	 */
	private static WorkDir run(Class<?> program) throws Exception {
		dir = RecordedSessions.simSelf();
		out = dir.run(program);
		assertFalse(out, out.contains("Exception"));
		return dir;
	}

	@Test
	public void coherenceGraphLoaderLoadsTheGraphAndMaps() throws Exception {
		run(CoherenceGraphLoader.class);
		assertTrue(out, out.contains("Loaded 70 actions, 0 causal maps, and 6 structure maps."));
	}

	@Test
	public void flowlineChangeScriptCountsThePlannerWorkAfterTheTenthMinute() throws Exception {
		// row picks the S01 row, with values looked up by column name.
		Map<String, String> alice = row(run(FlowlineChangeScript.class).csv("results/flowline-changes-structure.csv"), "S01");
		// before the mark: goal set, step added; after it: goal changed, step finished, step added,
		// and in the second session a planner visit with three plan edits
		assertEquals("1", alice.get("num-goal-changes"));
		assertEquals("1", alice.get("num-steps-marked-complete"));
		assertEquals("2", alice.get("num-plan-changes"));
	}

	@Test
	public void printMapScoresScoresTheStructureMap() throws Exception {
		// The best map has one correct link and no incorrect one, while the final map has one of
		// each.
		Map<String, String> alice = row(run(PrintMapScores.class).csv("results/structure-map-score-data-structure.csv"), "S01");
		assertEquals("12", alice.get("max_map_score"));
		assertEquals("1", alice.get("best_map_correct_links"));
		assertEquals("0", alice.get("best_map_incorrect_links"));
		assertEquals("1", alice.get("final_map_correct_links"));
		assertEquals("1", alice.get("final_map_incorrect_links"));
		// the structure unit has no causal map history
		assertFalse(dir.file("results/causal-map-score-data-structure.csv").exists());
	}

	@Test
	public void printViewActionsListsTheViewsInOrder() throws Exception {
		// rows includes the header, which the loop skips via subList(1, ...).
		List<String[]> rows = run(PrintViewActions.class).csv("results/view-activities.csv");
		List<String> activities = Lists.newArrayList();
		for (String[] r : rows.subList(1, rows.size())) {
			// Adds column 3 only when it differs from the last kept value, so runs collapse:
			// science_resources, science_resources, flowline gives science_resources, flowline.
			if (activities.isEmpty() || !activities.get(activities.size() - 1).equals(r[3])) activities.add(r[3]);
		}
		assertEquals(Lists.newArrayList("science_resources", "flowline", "unknown", "structure_map", "notebook",
				"structure_map_quiz", "flowline", "unknown", "science_resources",
				"unknown", "flowline", "unknown", "flowline", "unknown", "flowline"), activities);
		// First four columns of the first data row: subject id, unit name, offering name and
		// activity.
		assertEquals(Lists.newArrayList("S01", "thermoregulation-structure", "structure", "science_resources"),
				Lists.newArrayList(rows.get(1)).subList(0, 4));
		assertEquals("15164", rows.get(2)[5]);
	}
}
