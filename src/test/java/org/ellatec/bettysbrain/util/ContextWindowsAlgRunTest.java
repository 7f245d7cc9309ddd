package org.ellatec.bettysbrain.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the ContextWindowsAlg program as a user does: in a folder holding the files it reads under
 * the names it hard-codes, against the local MariaDB with the sample data set (setup/mariadb.sh;
 * root's password is $ELLATEC_DB_PASSWORD or "ellatec").
 */
public class ContextWindowsAlgRunTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void copy(String path) throws Exception {
		File to = new File(tmp.getRoot(), path);
		to.getParentFile().mkdirs();
		Files.copy(new File(path).toPath(), to.toPath());
	}

	@Test
	public void programWritesContextWindowsAndCharts() throws Exception {
		copy("setup/BB.SQL_queries.default.txt");
		copy("config/TAG/Exp-ML_2012-2D/BB.action_map.wems_201205 - ContextWindow.txt");
		String password = System.getenv("ELLATEC_DB_PASSWORD") != null ? System.getenv("ELLATEC_DB_PASSWORD") : "ellatec";
		File log = new File(tmp.getRoot(), "run.log");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				ContextWindowsAlg.class.getName(), password)
				.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
		assertTrue("ContextWindowsAlg did not finish", p.waitFor(120, TimeUnit.SECONDS));
		String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertEquals(output, 0, p.exitValue());

		// S01: Photosynthesis window of 4 actions (80 s) closed by the next startup, then
		// Photosynthesis (2 actions, 45 s) and Respiration (1 action, 30 s); the quiz is "Between
		// Topics" and events with no time to the next one are skipped.
		// S02: Photosynthesis (3 actions, 45 s), Respiration (1 action, 15 s).
		assertEquals(Arrays.asList(
				"ID,Grade,Condition,Number of Windows,Avg window size,Avg window time (s)",
				"S01,7,feedback,3,2.33,51.67",
				"S02,8,control,2,2.00,30.00"),
				Files.readAllLines(new File(tmp.getRoot(), "Context Windows.csv").toPath(), StandardCharsets.UTF_8));
		assertTrue(new File(tmp.getRoot(), "charts/S01.png").length() > 0);
		assertTrue(new File(tmp.getRoot(), "charts/S02.png").length() > 0);
	}
}
