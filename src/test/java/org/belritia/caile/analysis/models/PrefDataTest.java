/*
 * Checks PrefData.loadPrefsData on small preference CSVs written to temp files. Columns are
 * matched by header name, and rows are grouped into one PrefData per known subject. Rows with the
 * wrong app or an unknown user, and headers lacking a column, fail the load with an IOException
 * whose message prefix the tests match. An optional key set makes the loader skip rows with other
 * keys before those checks.
 */
package org.belritia.caile.analysis.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.belritia.caile.analysis.utils.SubjectManager;
import org.junit.Test;

public class PrefDataTest {

	private final Subject alice = new Subject("alice", "S01");
	private final Subject bob = new Subject("bob", "S02");
	/**
	 * Only alice and bob are known, so rows naming carol count as unknown users.
	 */
	private final SubjectManager subjects = new SubjectManager(ImmutableSet.of(alice, bob));

	/**
	 * Joins the lines with newlines and ends with one, so the first argument is the header row;
	 * the file is deleted when the JVM exits.
	 */
	private static File csv(String... lines) throws IOException {
		File f = File.createTempFile("prefs", ".csv");
		f.deleteOnExit();
		Files.write(String.join("\n", lines) + "\n", f, Charsets.UTF_8);
		return f;
	}

	@Test
	public void rowsGoToTheirSubjectAndTheLastRowOfAKeyWins() throws IOException {
		// Alice's two rows for key a give "2", the later value.
		File f = csv("key,value,user,appName", "a,1,alice,app", "a,2,alice,app", "b,3,bob,app");
		Map<Subject, PrefData> prefs = PrefData.loadPrefsData(subjects, "app", f);
		assertEquals("2", prefs.get(alice).data.get("a"));
		assertNull(prefs.get(alice).data.get("b"));
		assertEquals("3", prefs.get(bob).data.get("b"));
	}

	@Test
	public void everyRowMustNameTheAppAndAKnownUserUnlessTheKeyFilterSkipsIt() throws IOException {
		assertFails(csv("user,appName,key,value", "alice,other,a,1"), "bad app name");
		assertFails(csv("user,appName,key,value", "carol,app,a,1"), "bad user name");
		// A header without the value column is rejected.
		assertFails(csv("user,appName,key", "alice,app,a"), "Prefs file must have");
		// Carol's row would fail both the app and user checks, but key x is outside the filter, so
		// it is skipped without error.
		Map<Subject, PrefData> prefs = PrefData.loadPrefsData(subjects, "app",
				csv("user,appName,key,value", "carol,other,x,1", "alice,app,a,1"), ImmutableSet.of("a"));
		assertEquals("1", prefs.get(alice).data.get("a"));
		// Bob has no rows yet still gets an entry, with empty data.
		assertTrue(prefs.get(bob).data.isEmpty());
	}

	/**
	 * fail throws AssertionError, which the IOException catch does not take, so a load that
	 * succeeds fails the test; the message is shown if the prefix check fails.
	 */
	private void assertFails(File f, String message) {
		try {
			PrefData.loadPrefsData(subjects, "app", f);
			fail("loaded " + f);
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}
}
