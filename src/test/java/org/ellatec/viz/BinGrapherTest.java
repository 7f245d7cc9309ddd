package org.ellatec.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.TimeUnit;

import org.ellatec.RunProgram;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The chart demo opens its window and keeps running until the window is closed (needs a display,
 * e.g. xvfb-run).
 */
public class BinGrapherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsTheChartWindow() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Process proc = RunProgram.start(tmp.getRoot(), BinGrapher.class.getName());
		try {
			// a failing start ends the program at once
			assertTrue(!proc.waitFor(5, TimeUnit.SECONDS));
		} finally {
			proc.destroy();
			proc.waitFor(10, TimeUnit.SECONDS);
		}
		String out = new String(java.nio.file.Files.readAllBytes(
				tmp.getRoot().toPath().resolve("program-output.txt")));
		assertEquals("", out.trim());
	}
}
