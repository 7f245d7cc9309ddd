/*
 * Records the learner viewing one tab of the skill diary and keeps only the tab id beyond the base
 * action fields. The tab id is written as a tab-id element after the base fields and is read back
 * in the same position. The action takes part in no support or contradiction relation.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ViewSkillDiaryAction extends AbstractViewAction {
	/**
	 * This field is public and final, and each constructor assigns it exactly once.
	 */
	public final String tabId;
	
	public ViewSkillDiaryAction(DateTime startTime, Agent actor, LessonData lessonData, String tabId, Trigger trigger) {
		super(startTime, actor, Effectiveness.NA, lessonData, trigger);
		this.tabId = tabId;
	}
	
	public ViewSkillDiaryAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		this.tabId = in.readStringElement("tab-id");
	}
	
	/**
	 * This check and the three that follow return false whatever they are given.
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
		// This element name and its position must match the read in the XML constructor.
		out.writeElement("tab-id", this.tabId);
	}
}
