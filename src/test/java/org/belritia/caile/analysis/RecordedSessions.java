package org.belritia.caile.analysis;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * The sessions recorded by running the apps' local launchers under Xvfb (test resources bb/ and
 * ss/), laid out as the README says and taken through the store rewriters once per test run.
 *
 * bb: bob, ITSClimateChangeLocalApp (reads "Where Greenhouse Gases Come From" for 15 s, adds the
 * concepts vehicle emissions, greenhouse gases and trees, the links vehicle emissions (+)
 * greenhouse gases and trees (+) greenhouse gases, writes the note "Cars give off greenhouse
 * gases.", has Betty take a quiz on the greenhouse effect, gets the mentor's feedback on the trees
 * link, reads "The Greenhouse Effect" for 15 s, deletes the trees link, has Betty take the quiz
 * again, gets feedback, quits), then Unit1PretestLocalApp (answers the first causal reasoning
 * problem correctly; the app then stopped on a view error); carol, SkillTrainingClimateChangeLocalApp
 * (reads "The Greenhouse Effect" for 12 s, adds greenhouse gases (+) absorbed heat energy, has
 * Betty take one quiz, quits). Both launchers keep the offering "Climate Change", so their store
 * files were joined; units.csv names the two conditions' units.
 *
 * ss: alice, StructureLocalApp (reads "Cold Temperatures" for 15 s, sets a goal and adds a step,
 * adds muscles, skeletal muscles and skin with the links skeletal muscles are a part of muscles
 * and skin is a part of muscles, adds a note, takes the structure quiz; after the 10th minute she
 * changes the goal, finishes the step and adds another one, then quits; in a second session of
 * the same store she drags "Reading the Science Book" onto the current step, the strategy "Set a
 * Goal" onto that activity and the strategy back out onto the palette, then quits).
 */
public final class RecordedSessions {

	public static final String BB_STORE = "store-Climate Change.csv";
	public static final String SS_STORE = "store-structure.csv";

	private static WorkDir bettysBrain;
	private static WorkDir simSelf;

	private RecordedSessions() {}

	/**
	 * The Betty's Brain recording as it was recorded. It keeps the lesson, teacher's guide and
	 * tutorial problem files the app ran with (laid out from its class path as the README says),
	 * because the recorded events and answers name their generated ids.
	 */
	public static WorkDir bettysBrainRecorded() throws Exception {
		return new WorkDir().withRecording("bb");
	}

	/** The SimSelf recording as it was recorded, with the app's content laid out. */
	public static WorkDir simSelfRecorded() throws Exception {
		return new WorkDir().withRecording("ss").withSimSelfContent("thermoregulation");
	}

	/** The Betty's Brain recording after StripActionsFromStore and BuildCoherenceGraphFromEvents. */
	public static synchronized WorkDir bettysBrain() throws Exception {
		if (bettysBrain == null) {
			WorkDir dir = bettysBrainRecorded();
			dir.run(org.belritia.caile.analysis.bb50.launchers.store_manip.StripActionsFromStore.class);
			dir.moveToData(BB_STORE);
			dir.run(org.belritia.caile.analysis.bb50.launchers.store_manip.BuildCoherenceGraphFromEvents.class);
			dir.moveToData(BB_STORE);
			bettysBrain = dir;
		}
		return bettysBrain;
	}

	/** The SimSelf recording after the simself01 BuildCoherenceGraphFromEvents. */
	public static synchronized WorkDir simSelf() throws Exception {
		if (simSelf == null) {
			WorkDir dir = simSelfRecorded();
			dir.run(org.belritia.caile.analysis.simself01.launchers.store_manip.BuildCoherenceGraphFromEvents.class);
			dir.moveToData(SS_STORE);
			simSelf = dir;
		}
		return simSelf;
	}

	/** The row of a results file whose first column is the subject id, keyed by header. */
	public static Map<String, String> row(List<String[]> csv, String subjectId) {
		for (String[] r : csv.subList(1, csv.size())) {
			if (r[0].equals(subjectId)) {
				Map<String, String> m = Maps.newLinkedHashMap();
				for (int i = 0; i < r.length; i++) m.put(csv.get(0)[i], r[i]);
				return m;
			}
		}
		throw new AssertionError("no row for " + subjectId);
	}
}
