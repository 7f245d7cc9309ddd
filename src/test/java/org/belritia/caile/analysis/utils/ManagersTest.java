/*
 * Checks that SubjectManager, UnitManager and SessionManager find CSV columns by header name in
 * any column order. Each must also reject a file whose header lacks a required column, throwing an
 * IOException with its own message. Input files are written to temp files through csv.
 */
package org.belritia.caile.analysis.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.belritia.caile.analysis.models.Unit;
import org.joda.time.DateTime;
import org.junit.Test;

public class ManagersTest {

	/**
	 * Writes the lines, header first and newline-terminated, to a temp file removed at JVM exit.
	 */
	private static File csv(String... lines) throws IOException {
		File f = File.createTempFile("data", ".csv");
		f.deleteOnExit();
		Files.write(String.join("\n", lines) + "\n", f, Charsets.UTF_8);
		return f;
	}

	@Test
	public void columnsAreFoundByHeaderInAnyOrder() throws IOException {
		SubjectManager subjects = SubjectManager.loadSubjects(csv("subjectID,userName", "S01,alice"));
		assertEquals("S01", subjects.findSubjectByUserName("alice").subjectId);
		assertEquals("alice", subjects.findSubjectById("S01").userName);

		Unit u = UnitManager.loadUnits(csv("lessonName,name,appName,offeringName", "climate change,climate-change-x,app,cc1"))
				.findUnitByOfferingName("cc1");
		assertEquals("climate-change-x", u.name);
		assertEquals("app", u.appName);
		assertEquals("climate change", u.lessonName);

		// started_at must parse to the same instant and zone as new DateTime(2014, 3, 4, 9, 15),
		// which uses the default time zone, since DateTime.equals compares both.
		SessionManager sessions = SessionManager.loadSessions(csv("started_at,id,user", "2014-03-04T09:15:00.000,s1,alice"));
		assertEquals(new DateTime(2014, 3, 4, 9, 15), sessions.findSessionById("s1").startTime);
		assertEquals("alice", sessions.findSessionById("s1").userName);
	}

	@Test
	public void headersOtherThanTheExpectedOnesAreRejected() throws IOException {
		try {
			// The header has user where userName is expected.
			SubjectManager.loadSubjects(csv("user,subjectID", "alice,S01"));
			// fail's AssertionError is not an IOException, so it escapes the catch and fails the
			// test.
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Subjects file"));
		}
		try {
			// No lessonName column.
			UnitManager.loadUnits(csv("name,offeringName,appName", "u,cc1,app"));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Units file"));
		}
		try {
			// started_at is named start here; the message quotes the missing column name.
			SessionManager.loadSessions(csv("id,user,start", "s1,alice,2014-03-04T09:15:00"));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("'started_at'"));
		}
	}
}
