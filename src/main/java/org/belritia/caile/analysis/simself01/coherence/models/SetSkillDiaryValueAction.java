/*
 * Records the value an actor set for one question in one section of a skill diary survey. The
 * action's start and end both equal the given start time and its effectiveness is NA. Section,
 * question and answer value are public final fields. They are serialized in that order after the
 * superclass elements, with the value stored as its enum constant name, and read back in the same
 * sequence. All four coherence checks return false.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.survey.models.Answer;
import org.belritia.caile.modules.survey.models.Question;
import org.belritia.caile.modules.survey.models.Section;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class SetSkillDiaryValueAction extends AbstractAction {
	public final Section section;
	public final Question question;
	public final Answer.Value value;
	
	public SetSkillDiaryValueAction(DateTime startTime, Agent actor, LessonData lessonData, Section section, Question question, Answer.Value value) {
		super(startTime, startTime, actor, Effectiveness.NA, lessonData);
		this.section = section;
		this.question = question;
		this.value = value;
	}

	public SetSkillDiaryValueAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		this.section = in.readElement("section", Section.VALUE_READER);
		this.question = in.readElement("question", Question.VALUE_READER);
		// The value is read as an Answer.Value constant by name, matching value.name() in
		// writeXml.
		this.value = in.readEnumElement(Answer.Value.class, "value");
	}
	
	@Override public boolean supports(AbstractAction action) {
		return false;
	}

	@Override public boolean contradicts(AbstractAction action) {
		return false;
	}

	@Override public boolean isSupportedBy(Set<AbstractAction> actions) {
		return false;
	}

	@Override public boolean isContradictedBy(Set<AbstractAction> actions) {
		return false;
	}

	@Override public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		out.writeElement("section", section, Section.VALUE_WRITER);
		out.writeElement("question", question, Question.VALUE_WRITER);
		// Because name() is called directly, a null value throws NullPointerException while
		// writing.
		out.writeElement("value", value.name());
	}
}
