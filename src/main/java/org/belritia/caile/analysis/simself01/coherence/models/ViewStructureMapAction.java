/*
 * Records the learner viewing a structural map and keeps the map object that was shown. The map is
 * written through its value writer after the base fields and is restored by the matching value
 * reader. toString prints a fixed label followed by the view duration. All four relation checks
 * return false.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ViewStructureMapAction extends AbstractViewAction {
	private final StructuralMap map;
	
	public ViewStructureMapAction(DateTime startTime, Agent actor, LessonData lessonData, StructuralMap map, Trigger trigger) {
		super(startTime, actor, Effectiveness.NA, lessonData, trigger);
		// The map reference is stored as given, without a copy.
		this.map = map;
	}
	
	public ViewStructureMapAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		// The map element is read only after the base fields, matching the order in writeXml.
		this.map = in.readElement("map", StructuralMap.VALUE_READER);
	}
	
	public StructuralMap getMap() {
		return map;
	}
	
	public String toString() {
		String string = "View Causal Map for ";
		// As in the sibling actions, a period of 45 seconds prints as 45s and a period of 2
		// minutes 10 seconds prints as 2m10s.
		PeriodFormatter formatter = new PeriodFormatterBuilder().appendDays().appendSuffix("d").appendHours().appendSuffix("h").appendMinutes().appendSuffix("m").appendSeconds().appendSuffix("s").toFormatter();
		string += formatter.print(this.getDuration().toPeriod());
		return string;	}
	
	/**
	 * Viewing the map never supports or contradicts another action, and each check returns false.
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
		// This must follow super.writeXml so that the map element comes after the base fields.
		out.writeElement("map", this.map, StructuralMap.VALUE_WRITER);
	}
}
