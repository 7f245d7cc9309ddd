/*
 * Checks that an event added to a builder and one added to its next builder both appear in the
 * built instance, in that order of match index.
 */
package org.ellatec.data;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SeqPatInstBuilderTest {

	@Test
	public void theFirstBuildersEventsComeFirstInTheInstance() {
		Event read = new Event("0");
		Event quiz = new Event("1");
		SeqPatInstBuilder first = new SeqPatInstBuilder(null, null).addPatEv(read, 0);
		SeqPatInstance inst = first.getNextBuilder().addPatEv(quiz, 1).build();
		assertSame(read, inst.getMatchEventByIndex(0));
		assertSame(quiz, inst.getMatchEventByIndex(1));
	}
}
