/*
 * Writes a question with an id, a label and a longer description to XML on its own, reads it back,
 * and checks that the id and label survive the round trip.
 */
package org.belritia.caile.modules.survey;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.belritia.caile.modules.survey.models.Question;
import org.junit.Test;

public class QuestionXmlTest {

	@Test
	public void questionWrittenAloneIsReadBack() throws Exception {
		Question question = new Question("goal", "I set a goal", "Before I start, I decide what to learn.");
		StringWriter out = new StringWriter();
		question.writeXml(out);

		Question read = Question.readXml(new StringReader(out.toString()));
		assertEquals("goal", read.getId());
		assertEquals("I set a goal", read.getTextLabel());
	}
}
