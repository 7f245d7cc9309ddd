package org.ellatec.seqgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.ellatec.RunProgram;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sequence generator on examples/Grammars.csv: one file of 20 sequences per grammar, made of
 * the terminal symbols of that grammar only.
 */
public class CmdlineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generatesSequencesPerGrammar() throws Exception {
		File dir = tmp.getRoot();
		RunProgram.copyExamples(dir);
		RunProgram run = RunProgram.run(dir, Cmdline.class.getName(), "-i", "Grammars.csv", "-o", "gen");
		assertEquals(run.output, 0, run.exitCode);

		List<String> first = RunProgram.lines(dir, "gen0.csv");
		assertEquals(20, first.size());
		for (String line : first) {
			assertTrue(line, line.matches("((\\(read\\)|\\(edit\\)|\\(note\\)|\\(quiz\\)),)+"));
			assertTrue(line, line.contains("(read),"));
		}
		List<String> second = RunProgram.lines(dir, "gen1.csv");
		assertEquals(20, second.size());
		for (String line : second) {
			assertTrue(line, line.matches("(\\(quiz\\),)+\\(edit\\),"));
		}
		assertTrue(!new File(dir, "gen2.csv").exists());
	}
}
