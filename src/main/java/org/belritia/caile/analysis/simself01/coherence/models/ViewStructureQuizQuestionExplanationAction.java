/*
 * Records the learner viewing the explanation for one graded question and links it by UUID to the
 * quiz-view action it came from. The live constructor takes the question and the UUID directly.
 * The XML constructor reads the question through its value reader and parses the UUID from text,
 * in the same order that writeXml writes them. All relation checks return false, so the action
 * does not enter coherence scoring.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuestion;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ViewStructureQuizQuestionExplanationAction extends AbstractViewAction {
	private final GradedQuestion question;
	/**
	 * This UUID is exposed through getViewGradedQuestionsActionId and is persisted as a string.
	 */
	private final UUID viewQuizActionId;
	
	public ViewStructureQuizQuestionExplanationAction(DateTime startTime, Agent actor, LessonData lessonData, GradedQuestion question, UUID viewQuizActionId, Trigger trigger) {
		super(startTime, actor, Effectiveness.NA, lessonData, trigger);
		this.question = question;
		this.viewQuizActionId = viewQuizActionId;
		if(this.question == null)
			System.out.println("uh oh");
	}
	
	public ViewStructureQuizQuestionExplanationAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		// The question element is read before the UUID, matching the order in writeXml.
		this.question = in.readElement("question", GradedQuestion.VALUE_READER);
		// UUID.fromString throws IllegalArgumentException when the stored text is not a
		// well-formed UUID.
		this.viewQuizActionId = UUID.fromString(in.readStringElement("view-quiz-action-id"));
	}
	
	public String toString() {
		// For example, a view lasting 1 minute 20 seconds prints as "View Graded Explanation for
		// 1m20s".
		String string = "View Graded Explanation for ";
		PeriodFormatter formatter = new PeriodFormatterBuilder().appendDays().appendSuffix("d").appendHours().appendSuffix("h").appendMinutes().appendSuffix("m").appendSeconds().appendSuffix("s").toFormatter();
		string += formatter.print(this.getDuration().toPeriod());
		return string;	}
	
	/**
	 * This returns the same UUID that is stored as viewQuizActionId.
	 */
	public UUID getViewGradedQuestionsActionId() {
		return this.viewQuizActionId;
	}
	
	public GradedQuestion getQuestion() {
		return question;
	}
	
	/**
	 * Each of the four relation checks returns false regardless of its argument.
	 */
	@Override
	public boolean supports(AbstractAction a) {
		return false;
	}
	
	@Override
	public boolean contradicts(AbstractAction a) {
		return false;
	}
	
	@Override
	public boolean isSupportedBy(Set<AbstractAction> actions) {
		return false;
	}
	
	@Override
	public boolean isContradictedBy(Set<AbstractAction> actions) {
		return false;
	}
	
	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		out.writeElement("question", this.question, GradedQuestion.VALUE_WRITER);
		// The UUID is written in its standard string form, which UUID.fromString in the XML
		// constructor parses back to an equal value.
		out.writeElement("view-quiz-action-id", this.viewQuizActionId.toString());
	}
}
