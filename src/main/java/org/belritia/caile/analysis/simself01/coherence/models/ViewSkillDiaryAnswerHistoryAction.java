/*
 * Records the learner opening the answer history for one survey question within a section of the
 * skill diary. The section and the question are persisted through their own value writers and are
 * read back by the matching value readers in the same order, section first and after the base
 * fields. All relation checks return false, so this action has no effect on the coherence
 * relations.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.survey.models.Question;
import org.belritia.caile.modules.survey.models.Section;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ViewSkillDiaryAnswerHistoryAction extends AbstractViewAction {
	public final Section section;
	public final Question question;
	
	public ViewSkillDiaryAnswerHistoryAction(DateTime startTime, Agent actor, LessonData lessonData, Section section, Question question, Trigger trigger) {
		super(startTime, actor, Effectiveness.NA, lessonData, trigger);
		this.section = section;
		this.question = question;
	}
	
	public ViewSkillDiaryAnswerHistoryAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		// The order here must mirror writeXml, with section read before question; swapping either
		// side alone would misread the stream.
		this.section = in.readElement("section", Section.VALUE_READER);
		this.question = in.readElement("question", Question.VALUE_READER);
	}
	
	/**
	 * None of the four relation checks looks at its argument; each one returns false.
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
		// Section is written before question, which is the order the XML constructor expects.
		out.writeElement("section", this.section, Section.VALUE_WRITER);
		out.writeElement("question", this.question, Question.VALUE_WRITER);
	}
}
