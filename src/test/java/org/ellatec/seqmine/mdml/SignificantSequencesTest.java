/*
 * Runs both demo programs in a temporary folder and compares their output. The printed tree is
 * compared by depth and name, and the written CSV file line by line.
 */
package org.ellatec.seqmine.mdml;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ellatec.RunProgram;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The two demo programs on the built-in example taxonomy: Chicago-chocolate, NY-chocolate and
 * Chicago-pretzel group under USA-food, then under Chicago-food and USA-chocolate.
 */
public class SignificantSequencesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsTheSignificantSequenceTree() throws Exception {
		RunProgram run = RunProgram.run(tmp.getRoot(), SignificantSequences.class.getName());
		assertEquals(run.output, 0, run.exitCode);
		List<String> tree = new ArrayList<String>();
		for (String line : run.output.split("\n")) {
			// Lines starting with ELLATEC are not tree lines, so they are left out of the
			// comparison.
			if (line.startsWith("ELLATEC")) continue;
			// depth, then the name without its number
			int depth = line.length() - line.replaceAll("^\t+", "").length();
			// For example, two tabs, then a number, a comma and Chicago-chocolate gives
			// 2:Chicago-chocolate.
			tree.add(depth + ":" + line.substring(line.indexOf(',') + 1));
		}
		assertEquals(Arrays.asList("0:USA-food", "1:Chicago-food", "2:Chicago-chocolate", "2:Chicago-pretzel",
				"1:USA-chocolate", "2:NY-chocolate", "2:Chicago-chocolate"), tree);
	}

	@Test
	public void writesTheResultFile() throws Exception {
		File dir = tmp.getRoot();
		RunProgram run = RunProgram.run(dir, SigSeqResults.class.getName());
		assertEquals(run.output, 0, run.exitCode);
		// Line Number stays empty. Each level down adds one leading empty column, so the root name
		// sits in the third column and the leaves in the fifth, after their frequency.
		assertEquals(Arrays.asList("freq,Line Number,Pattern", ",,USA-food", ",,,Chicago-food", "1,,,,Chicago-chocolate",
				"2,,,,Chicago-pretzel", ",,,USA-chocolate", "3,,,,NY-chocolate", "1,,,,Chicago-chocolate"),
				RunProgram.lines(dir, "Sample Test.csv"));
	}
}
