/*
 * Builds constraints from their text form through the lexer and parser, then checks what they
 * accept, both plain values and metadata. The parse helper fails the test on any syntax error. The
 * md helper builds metadata from alternating keys and values.
 */
package org.ellatec.util.constraint.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.util.constraint.Constraint;
import org.junit.Test;

/**
 * Constraint strings as the modules parse them: lexer + ConstraintGrammarParser.expr().
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ConstraintGrammarLexerTest {

	private static Constraint parse(String s) throws RecognitionException {
		ConstraintGrammarLexer lexer = new ConstraintGrammarLexer(new ANTLRStringStream(s));
		ConstraintGrammarParser parser = new ConstraintGrammarParser(new CommonTokenStream(lexer));
		Constraint con = parser.expr();
		// The parser can recover from errors and still return a constraint, so the error count is
		// checked as well.
		assertEquals("syntax errors in: " + s, 0, parser.getNumberOfSyntaxErrors());
		return con;
	}

	private static MetaData md(Object... keyVals) throws Exception {
		MetaData md = new MetaData();
		for (int i = 0; i < keyVals.length; i += 2) {
			Object v = keyVals[i + 1];
			// The value's runtime type picks the put overload, so 5 is stored as an integer and
			// 2.0 as a double. keyVals must have an even length.
			if (v instanceof Integer) md.put((String) keyVals[i], (Integer) v);
			else if (v instanceof Double) md.put((String) keyVals[i], (Double) v);
			else md.put((String) keyVals[i], (String) v);
		}
		return md;
	}

	@Test
	public void tokenNumbersAreTheParsers() {
		ConstraintGrammarLexer lexer = new ConstraintGrammarLexer(
				new ANTLRStringStream("Integer: (>= -1.5e2 AND != 3) [a.b = String: $= \"x\";]"));
		int[] expected = {ConstraintGrammarParser.INTTYPE, ConstraintGrammarParser.VALTYPESEP,
				ConstraintGrammarParser.GRPLFT, ConstraintGrammarParser.GREATER_EQL,
				ConstraintGrammarParser.FLOAT, ConstraintGrammarParser.AND,
				ConstraintGrammarParser.NOT_EQL, ConstraintGrammarParser.INT,
				ConstraintGrammarParser.GRPRGT, ConstraintGrammarParser.MDGRPLFT,
				ConstraintGrammarParser.ID, ConstraintGrammarParser.MDTYPESEP,
				ConstraintGrammarParser.STRTYPE, ConstraintGrammarParser.VALTYPESEP,
				ConstraintGrammarParser.STR_EQL, ConstraintGrammarParser.STRING,
				ConstraintGrammarParser.MDCONSEP, ConstraintGrammarParser.MDGRPRGT};
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		// fill pulls every token from the lexer before the list is read.
		tokens.fill();
		int i = 0;
		for (Object o : tokens.getTokens()) {
			Token t = (Token) o;
			// Hidden-channel tokens and EOF are skipped, so only the 18 listed types are compared,
			// in order.
			if (t.getChannel() == Token.HIDDEN_CHANNEL || t.getType() == Token.EOF) continue;
			assertEquals("token " + i + " '" + t.getText() + "'", expected[i++], t.getType());
		}
		// Fails if the lexer produced fewer visible tokens than expected.
		assertEquals(expected.length, i);
	}

	@Test
	public void typedConstraintsCheckValues() throws Exception {
		Constraint gt5 = parse("Integer: > 5");
		assertTrue(gt5.check(6));
		// > is strict, so 5 itself fails.
		assertFalse(gt5.check(5));

		// The lower bound is inclusive and the upper exclusive: 1.5 passes and 3.0 fails.
		Constraint range = parse("Double: (>= 1.5 AND < 3)");
		assertTrue(range.check(1.5));
		assertTrue(range.check(2.9));
		assertFalse(range.check(3.0));
		assertFalse(range.check(1.4));

		// Lower-case type names and keywords parse too. Any one alternative suffices, so 0 passes,
		// while -0.5 and 999 fall between the alternatives and fail.
		Constraint outside = parse("double: (< -1 or > 1e3 or == 0)");
		assertTrue(outside.check(-2.0));
		assertTrue(outside.check(0.0));
		assertTrue(outside.check(1001.0));
		assertFalse(outside.check(-0.5));
		assertFalse(outside.check(999.0));

		// StrNum applies the integer constraint to a string holding a number, so "3" passes and
		// "2" fails.
		Constraint strNum = parse("StrNum: Integer: >= 3");
		assertTrue(strNum.check("3"));
		assertFalse(strNum.check("2"));

		assertTrue(parse("String: $= \"abc\"").check("abc"));
		assertFalse(parse("String: $= \"abc\"").check("abd"));
		// TRUE accepts any value, even a negative one.
		assertTrue(parse("Integer: TRUE").check(-7));
	}

	@Test
	public void metadataConstraintsCheckEachKey() throws Exception {
		// Every key's constraint must hold. One failing key, such as grade 4 or name Al, fails the
		// whole check.
		Constraint con = parse("[grade = Integer: >= 5; name = String: $= \"Bob\"]");
		assertTrue(con.check(md("grade", 5, "name", "Bob")));
		assertFalse(con.check(md("grade", 4, "name", "Bob")));
		assertFalse(con.check(md("grade", 9, "name", "Al")));

		// The typed form parses without a separator between entries. A score of 2.5 fails the
		// strict < 2.5.
		Constraint typed = parse("Metadata: [grade = Integer: > 5 score = Double: < 2.5]");
		assertTrue(typed.check(md("grade", 6, "score", 2.0)));
		assertFalse(typed.check(md("grade", 6, "score", 2.5)));

		assertTrue(parse("Metadata: TRUE").check(md("x", 1)));
	}
}
