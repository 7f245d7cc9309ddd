/*
 * Checks the coherence graph that BuildCoherenceGraphFromEvents built for alice in the SimSelf
 * work dir against expected counts of each action class. It also checks that every key of the
 * recorded store carries the same values in the built store. Both stores are read with
 * loadStoreData for the thermoregulation structure unit, the recorded one from simSelfRecorded()
 * and the built one from simSelf().
 */
package org.belritia.caile.analysis.simself01.launchers.store_manip;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belritia.caile.analysis.RecordedSessions;
import org.belritia.caile.analysis.WorkDir;
import org.belritia.caile.analysis.models.StoreData;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.analysis.utils.SubjectManager;
import org.junit.Test;

public class BuildCoherenceGraphFromEventsTest {

	@Test
	public void buildsTheGraphOfTheRecordedSimSelfSession() throws Exception {
		WorkDir recorded = RecordedSessions.simSelfRecorded();
		WorkDir dir = RecordedSessions.simSelf();

		SubjectManager subjects = SubjectManager.loadSubjects(dir.file("data/subjects.csv"));
		Subject alice = subjects.findSubjectByUserName("alice");
		// Unit name, offering, app and lesson; store rows must match its offering and app names to
		// load.
		Unit unit = new Unit("thermoregulation-structure", "structure", "SimSelf", "thermoregulation");
		Map<Subject, StoreData> built = StoreData.loadStoreData(subjects, unit, dir.file("data/" + RecordedSessions.SS_STORE));
		Map<Subject, StoreData> before = StoreData.loadStoreData(subjects, unit, recorded.file("data/" + RecordedSessions.SS_STORE));

		Multiset<String> kinds = HashMultiset.create();
		// Captures the simple class name from the first <class-name> element, e.g.
		// "x.y.AddNoteAction" gives "AddNoteAction"; the greedy [\w.]* backtracks to the last dot.
		Pattern className = Pattern.compile("<class-name>[\\w.]*\\.(\\w+)</class-name>");
		for (String action : built.get(alice).data.get("default.coherence-graph")) {
			Matcher m = className.matcher(action);
			// If find() returns false, group(1) throws IllegalStateException and the test fails.
			m.find();
			kinds.add(m.group(1));
		}
		// including the science book page each of the two sessions starts on
		assertEquals(70, kinds.size());
		// The listed kinds add up to 17 of the 70 actions; the rest are other action classes not
		// checked here.
		assertEquals(2, kinds.count("AppStartedAction"));
		assertEquals(3, kinds.count("AddStructureEntityAction"));
		assertEquals(2, kinds.count("AddStructureLinkAction"));
		assertEquals(2, kinds.count("SetFlowlineGoalAction"));
		assertEquals(2, kinds.count("FlowlineAddStepAction"));
		assertEquals(1, kinds.count("MarkFlowlineStepFinishedAction"));
		assertEquals(1, kinds.count("AddNoteAction"));
		assertEquals(1, kinds.count("StructureQuizTakenAction"));
		// second session: an activity added to the step, a strategy added to it and dragged out again
		assertEquals(1, kinds.count("FlowlineAddActivityToStepAction"));
		assertEquals(1, kinds.count("FlowlineAddSRLProcessToActivityAction"));
		assertEquals(1, kinds.count("FlowlineDeleteSRLProcessFromActivityAction"));
		// the other keys are passed through
		for (String key : before.get(alice).data.keySet()) {
			// key is the failure message; keys present only in the built store are not compared,
			// since the loop walks the recorded keys.
			assertEquals(key, before.get(alice).data.get(key), built.get(alice).data.get(key));
		}
	}
}
