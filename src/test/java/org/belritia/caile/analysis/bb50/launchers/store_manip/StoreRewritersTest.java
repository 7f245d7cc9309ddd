/*
 * Checks two store rewriters against the recorded Betty's Brain session. StripActionsFromStore
 * must drop default.coherence-graph while keeping every other key's values in recorded order.
 * BuildCoherenceGraphFromEvents must rebuild a graph matching the one the app wrote live. Each
 * test takes a fresh WorkDir from RecordedSessions, runs a rewriter or uses the dir from
 * RecordedSessions.bettysBrain(), and reads the resulting store CSV back through load. Graphs are
 * compared as multisets of action class names from actionKinds, so their order does not matter.
 */
package org.belritia.caile.analysis.bb50.launchers.store_manip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multiset;

import java.util.List;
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

public class StoreRewritersTest {

	/**
	 * Passed to loadStoreData as the unit, so store rows must carry its offering name "Climate
	 * Change" and app name "Betty's Brain" to load.
	 */
	private static final Unit UNIT = new Unit("climate-change-dks", "Climate Change", "Betty's Brain", "climate change");

	/**
	 * Loads subjects from data/subjects.csv and the store at path for UNIT, then keeps only bob's
	 * and carol's data; ImmutableMap.of rejects null values, so a user missing from the store
	 * makes the load throw here rather than return a null later.
	 */
	private static Map<String, StoreData> load(WorkDir dir, String path) throws Exception {
		SubjectManager subjects = SubjectManager.loadSubjects(dir.file("data/subjects.csv"));
		Map<Subject, StoreData> data = StoreData.loadStoreData(subjects, UNIT, dir.file(path));
		return ImmutableMap.of("bob", data.get(subjects.findSubjectByUserName("bob")),
				"carol", data.get(subjects.findSubjectByUserName("carol")));
	}

	@Test
	public void stripKeepsTheSixKeysOfTheRecordedStore() throws Exception {
		WorkDir dir = RecordedSessions.bettysBrainRecorded();
		// The stripped store is read from BB_STORE at the top of the work dir, while the recorded
		// input stays at data/BB_STORE for the comparison at the end.
		dir.run(StripActionsFromStore.class);

		Map<String, StoreData> stripped = load(dir, RecordedSessions.BB_STORE);
		StoreData bob = stripped.get("bob");
		// Bob's six remaining keys with their value counts; the key-set size check confirms no
		// other key survived.
		assertEquals(168, bob.data.get("eventLog.default").size());
		assertEquals(7, bob.data.get("causal_map.causal-map-history").size());
		assertEquals(1, bob.data.get("notebook:notebook:notes").size());
		assertEquals(2, bob.data.get("causal_map_quiz:causalmap-quiz:quizzes").size());
		assertEquals(12, bob.data.get("conversation:conversation:conversationHistory").size());
		assertEquals(2, bob.data.get("system_log").size());
		assertEquals(6, bob.data.keySet().size());
		assertFalse(bob.data.containsKey("default.coherence-graph"));
		assertEquals(105, stripped.get("carol").data.get("eventLog.default").size());
		assertEquals(5, stripped.get("carol").data.keySet().size());
		// same values, in the same order, as recorded
		assertEquals(load(dir, "data/" + RecordedSessions.BB_STORE).get("bob").data.get("eventLog.default"),
				bob.data.get("eventLog.default"));
	}

	/**
	 * The recorded store holds the graph the app kept live; per user, the multiset of action kinds
	 * (same count of each class, any order) and the event log must agree with the built store.
	 */
	@Test
	public void buildRebuildsTheCoherenceGraphTheAppKeptLive() throws Exception {
		WorkDir recorded = RecordedSessions.bettysBrainRecorded();
		WorkDir dir = RecordedSessions.bettysBrain();

		Map<String, StoreData> live = load(recorded, "data/" + RecordedSessions.BB_STORE);
		Map<String, StoreData> built = load(dir, "data/" + RecordedSessions.BB_STORE);
		// user is passed as the assertion message so a failure names the user.
		for (String user : new String[] {"bob", "carol"}) {
			assertEquals(user, actionKinds(live.get(user).data.get("default.coherence-graph")),
					actionKinds(built.get(user).data.get("default.coherence-graph")));
			assertEquals(live.get(user).data.get("eventLog.default"), built.get(user).data.get("eventLog.default"));
		}
		// Bob's 77 actions include these counts, e.g. 3 AddEntityAction and 2 AddCausalLinkAction;
		// the rest are kinds not checked here.
		Multiset<String> bob = actionKinds(built.get("bob").data.get("default.coherence-graph"));
		assertEquals(77, bob.size());
		assertEquals(3, bob.count("AddEntityAction"));
		assertEquals(2, bob.count("AddCausalLinkAction"));
		assertEquals(1, bob.count("DeleteCausalLinkAction"));
		assertEquals(2, bob.count("QuizTakenAction"));
		assertEquals(1, bob.count("AddNoteAction"));
		assertEquals(4, bob.count("ViewPageAction"));
		assertEquals(49, actionKinds(built.get("carol").data.get("default.coherence-graph")).size());
	}

	/**
	 * Rebuilding a store that already holds default.coherence-graph must replace it: the sizes
	 * must equal the 77 and 49 of the fresh build, where writing the graph on top of the old one
	 * would give more.
	 */
	@Test
	public void buildReplacesTheCoherenceGraphTheStoreAlreadyHolds() throws Exception {
		WorkDir dir = RecordedSessions.bettysBrainRecorded();
		dir.run(BuildCoherenceGraphFromEvents.class);
		// After this call the rebuilt store is read from data/BB_STORE.
		dir.moveToData(RecordedSessions.BB_STORE);

		// the recorded store still holds the live graph; it is rebuilt once, not written twice
		Map<String, StoreData> built = load(dir, "data/" + RecordedSessions.BB_STORE);
		assertEquals(77, built.get("bob").data.get("default.coherence-graph").size());
		assertEquals(49, built.get("carol").data.get("default.coherence-graph").size());
	}

	/**
	 * Reduces each serialized action to the simple class name in its first <class-name> element;
	 * the greedy [\w.]* backtracks to the last dot, so
	 * "<class-name>a.b.AddNoteAction</class-name>" yields "AddNoteAction".
	 */
	private static Multiset<String> actionKinds(List<String> actions) {
		Pattern className = Pattern.compile("<class-name>[\\w.]*\\.(\\w+)</class-name>");
		Multiset<String> kinds = HashMultiset.create();
		for (String action : actions) {
			Matcher m = className.matcher(action);
			// If find() returns false, group(1) throws IllegalStateException and the test fails.
			m.find();
			kinds.add(m.group(1));
		}
		return kinds;
	}
}
