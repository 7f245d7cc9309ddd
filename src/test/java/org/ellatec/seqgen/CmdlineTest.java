/*
 * Runs the sequence generator as a separate program in a temporary folder, either with file names
 * as flags or with answers piped to its prompts. It then reads the generated files line by line.
 * Grammar i is written to the output name followed by i and .csv, counting from 0.
 */
package org.ellatec.seqgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
		// -i names the grammar file and -o the prefix of the output files. A nonzero exit fails
		// the test, with the captured output as its message.
		RunProgram run = RunProgram.run(dir, Cmdline.class.getName(), "-i", "Grammars.csv", "-o", "gen");
		assertEquals(run.output, 0, run.exitCode);

		List<String> first = RunProgram.lines(dir, "gen0.csv");
		assertEquals(20, first.size());
		for (String line : first) {
			// A line is one or more parenthesised symbols, each followed by a comma, so every line
			// ends with a comma.
			assertTrue(line, line.matches("((\\(read\\)|\\(edit\\)|\\(note\\)|\\(quiz\\)),)+"));
			assertTrue(line, line.contains("(read),"));
		}
		List<String> second = RunProgram.lines(dir, "gen1.csv");
		assertEquals(20, second.size());
		for (String line : second) {
			assertTrue(line, line.matches("(\\(quiz\\),)+\\(edit\\),"));
		}
		// Grammars.csv holds two grammars, so no third file may appear.
		assertTrue(!new File(dir, "gen2.csv").exists());
	}

	@Test
	public void askReadsEveryAnswerFromPipedInput() throws Exception {
		File dir = tmp.getRoot();
		RunProgram.copyExamples(dir);
		Process proc = RunProgram.start(dir, Cmdline.class.getName(), "-a");
		try (OutputStream in = proc.getOutputStream()) {
			// The piped lines answer the prompts in order, from the grammar file name to the
			// output prefix asked. Closing the stream ends the input.
			in.write("Grammars.csv\n0\n1\n2\n3\n1\nasked\n".getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(proc.waitFor(120, TimeUnit.SECONDS));
		assertEquals(RunProgram.lines(dir, "program-output.txt").toString(), 0, proc.exitValue());
		assertEquals(20, RunProgram.lines(dir, "asked0.csv").size());
		assertEquals(20, RunProgram.lines(dir, "asked1.csv").size());
	}

	/** A group with a two-digit range before another symbol, and a file ending in a grammar boundary line. */
	@Test
	public void repeatsARangedGroupBeforeAnotherSymbol() throws Exception {
		File dir = tmp.getRoot();
		// {10-10} fixes the repeat count at ten, so all 20 generated lines are identical.
		Files.write(new File(dir, "g.csv").toPath(), "id,LHS,probability,RHS\n1,AS,1,[(x)]{10-10} (y)\n,,,\n".getBytes(StandardCharsets.UTF_8));
		RunProgram run = RunProgram.run(dir, Cmdline.class.getName(), "-i", "g.csv", "-o", "gen");
		assertEquals(run.output, 0, run.exitCode);
		assertEquals(Collections.nCopies(20, "(x),(x),(x),(x),(x),(x),(x),(x),(x),(x),(y),"), RunProgram.lines(dir, "gen0.csv"));
	}
}
