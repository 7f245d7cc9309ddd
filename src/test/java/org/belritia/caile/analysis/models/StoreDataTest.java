/*
 * Checks StoreData's reading and writing of store CSVs through temp files. Columns are found by
 * header name, including the export's short names, and each value list keeps file order per
 * subject and key. Rows of unknown users are skipped. A known user's row with a wrong offering, a
 * wrong app or a bad index makes loadStoreData throw an IOException. saveStoreData is checked by
 * loading its output back, and an optional key set limits which rows are checked and kept.
 */
package org.belritia.caile.analysis.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.belritia.caile.analysis.utils.SubjectManager;
import org.junit.Test;

public class StoreDataTest {

	private final Subject alice = new Subject("alice", "S01");
	private final Subject bob = new Subject("bob", "S02");
	private final SubjectManager subjects = new SubjectManager(ImmutableSet.of(alice, bob));
	/**
	 * Store rows must carry offering cc1 and app "app" to load for this unit.
	 */
	private final Unit unit = new Unit("climate-change-x", "cc1", "app", "climate change");

	/**
	 * Writes the lines, header first and newline-terminated, to a temp file removed at JVM exit.
	 */
	private static File csv(String... lines) throws IOException {
		File f = File.createTempFile("store", ".csv");
		f.deleteOnExit();
		Files.write(String.join("\n", lines) + "\n", f, Charsets.UTF_8);
		return f;
	}

	/**
	 * Carol is unknown, so her row is skipped even though its offering, app and index 5 would fail
	 * the checks; bob's row between alice's two does not break her index sequence.
	 */
	@Test
	public void valuesKeepFileOrderPerUserAndKeyAndUnknownUsersAreSkipped() throws IOException {
		// the export's short header names, in another column order
		File f = csv("user,name,value,index,offering,app",
				"alice,k,a0,0,cc1,app",
				"carol,k,other,5,elsewhere,x",
				"bob,k,b0,0,cc1,app",
				"alice,k,a1,1,cc1,app");
		Map<Subject, StoreData> data = StoreData.loadStoreData(subjects, unit, f);
		assertEquals(Lists.newArrayList("a0", "a1"), data.get(alice).data.get("k"));
		assertEquals(Lists.newArrayList("b0"), data.get(bob).data.get("k"));
		// loadStoreDataForSubject reads one subject's values from the same file and must match the
		// whole-file load.
		assertEquals(Lists.newArrayList("a0", "a1"), StoreData.loadStoreDataForSubject(alice, unit, f).data.get("k"));
	}

	/**
	 * Values with commas, doubled quotes and a newline must be quoted on save so load restores
	 * them exactly; the CSV field "<a>1, ""x""</a>" reads as <a>1, "x"</a>.
	 */
	@Test
	public void saveWritesIndexesThatLoadReadsBack() throws IOException {
		File in = csv("user,offeringName,appName,key,index,value",
				"alice,cc1,app,k,0,\"<a>1, \"\"x\"\"</a>\"",
				"alice,cc1,app,j,0,j0",
				"alice,cc1,app,k,1,\"two\nlines\"");
		Map<Subject, StoreData> data = StoreData.loadStoreData(subjects, unit, in);
		File out = File.createTempFile("store", ".csv");
		out.deleteOnExit();
		StoreData.saveStoreData(data, unit, out);
		Map<Subject, StoreData> back = StoreData.loadStoreData(subjects, unit, out);
		assertEquals(data.get(alice).data, back.get(alice).data);
		assertEquals(Lists.newArrayList("<a>1, \"x\"</a>", "two\nlines"), back.get(alice).data.get("k"));
		// Bob had no rows and comes back with empty data rather than missing.
		assertTrue(back.get(bob).data.isEmpty());
	}

	/**
	 * The drop row has a wrong offering and index 7, yet no error follows because the filter skips
	 * it before the checks; its key then reads as an empty list, not null.
	 */
	@Test
	public void keyFilterSkipsOtherKeysBeforeTheirChecks() throws IOException {
		File f = csv("user,offeringName,appName,key,index,value",
				"alice,cc1,app,keep,0,v0",
				"alice,other,app,drop,7,x",
				"alice,cc1,app,keep,1,v1");
		Map<Subject, StoreData> data = StoreData.loadStoreData(subjects, unit, f, ImmutableSet.of("keep"));
		assertEquals(Lists.newArrayList("v0", "v1"), data.get(alice).data.get("keep"));
		assertTrue(data.get(alice).data.get("drop").isEmpty());
		assertEquals(Lists.newArrayList("v0", "v1"), StoreData.loadStoreDataForSubject(alice, unit, f, ImmutableSet.of("keep")).data.get("keep"));
	}

	@Test
	public void aKnownUsersRowThatBreaksTheLayoutAbortsTheLoad() throws IOException {
		String header = "user,offeringName,appName,key,index,value";
		// Indexes must start at 0 per user and key, and a repeated 0 is rejected too.
		assertFails(csv(header, "alice,cc1,app,k,1,v"), "bad index");
		assertFails(csv(header, "alice,cc1,app,k,0,v", "alice,cc1,app,k,0,v"), "bad index");
		assertFails(csv(header, "alice,cc2,app,k,0,v"), "bad offering name");
		// Bob's row has app2 instead of app.
		assertFails(csv(header, "bob,cc1,app2,k,0,v"), "bad app name");
	}

	/**
	 * A load that succeeds reaches fail, whose AssertionError escapes the IOException catch;
	 * otherwise the message must start with the expected prefix, and is shown if it does not.
	 */
	private void assertFails(File f, String message) {
		try {
			StoreData.loadStoreData(subjects, unit, f);
			fail("loaded " + f);
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}
}
