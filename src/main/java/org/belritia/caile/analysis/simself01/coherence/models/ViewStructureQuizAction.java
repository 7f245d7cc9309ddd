/*
 * Records the learner viewing a graded quiz and keeps the GradedQuiz that was shown in a public
 * final field. It serializes the quiz as a quiz element after the base fields and reads it back in
 * the same position. toString prints a label with the view duration, and every relation check
 * returns false.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuiz;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ViewStructureQuizAction extends AbstractViewAction {
	public final GradedQuiz quiz;
	
	public ViewStructureQuizAction(DateTime startTime, Agent actor, LessonData lessonData, GradedQuiz quiz, Trigger trigger) {
		// Unlike the sibling actions, this calls the six-argument superclass constructor and
		// passes null in the second position.
		super(startTime, null, actor, Effectiveness.NA, lessonData, trigger);
		this.quiz = quiz;
	}
	
	public ViewStructureQuizAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		// The quiz element is read after the base fields, matching the order in writeXml.
		this.quiz = in.readElement("quiz", GradedQuiz.VALUE_READER);
	}
	
	/**
	 * The duration uses the same d/h/m/s format as the other view actions; for example, 3 minutes
	 * prints as 3m.
	 */
	public String toString() {
		String string = "View Graded Questions for ";
		PeriodFormatter formatter = new PeriodFormatterBuilder().appendDays().appendSuffix("d").appendHours().appendSuffix("h").appendMinutes().appendSuffix("m").appendSeconds().appendSuffix("s").toFormatter();
		string += formatter.print(this.getDuration().toPeriod());
		return string;	}
	
	/**
	 * This check and the other three return false and do not inspect the other action.
	 */
	@Override
	public boolean supports(AbstractAction otherAction) {
		return false;
	}
	
	@Override
	public boolean contradicts(AbstractAction otherAction) {
		return false;
	}
	
	@Override
	public boolean isSupportedBy(Set<AbstractAction> otherActions) {
		return false;
	}
	
	@Override
	public boolean isContradictedBy(Set<AbstractAction> otherActions) {
		return false;
	}
	
	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		// This element has to follow the base fields so that the XML constructor can read it back.
		out.writeElement("quiz", this.quiz, GradedQuiz.VALUE_WRITER);
	}
}
