/*
 * Records a change of confidence on a part-of link in a structural map. It keeps the link, the old
 * and new confidence, the map as it stood afterwards and that map's serial number, with
 * effectiveness supplied by the caller. The action never supports or contradicts anything itself,
 * but other actions are asked about it. isSupportedBy asks every action in the set, while
 * isContradictedBy asks only causal quiz views and their question explanations. XML order after
 * the superclass elements is link, resulting-map, resulting-map-serial-number, old-confidence,
 * new-confidence, and the reading constructor matches it.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.conceptmap.models.LinkConfidence;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class SetPartOfLinkConfidenceAction extends AbstractAction {
	public final PartOfLink link;
	public final StructuralMap resultingMap;
	public final long resultingMapSerialNumber;
	public final LinkConfidence oldConfidence;
	public final LinkConfidence newConfidence;
	
	public SetPartOfLinkConfidenceAction(DateTime time, Agent actor, Effectiveness effectiveness, LessonData lessonData, PartOfLink link, LinkConfidence oldConfidence, LinkConfidence newConfidence, StructuralMap resultingMap, long resultingMapSerialNumber) {
		super(time, time, actor, effectiveness, lessonData);
		this.link = link;
		this.resultingMap = resultingMap;
		this.resultingMapSerialNumber = resultingMapSerialNumber;
		this.oldConfidence = oldConfidence;
		this.newConfidence = newConfidence;
	}

	public SetPartOfLinkConfidenceAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		this.link = in.readElement("link", PartOfLink.VALUE_READER);
		this.resultingMap = in.readElement("resulting-map", StructuralMap.VALUE_READER);
		this.resultingMapSerialNumber = in.readLongElement("resulting-map-serial-number");
		this.oldConfidence = in.readEnumElement(LinkConfidence.class, "old-confidence");
		this.newConfidence = in.readEnumElement(LinkConfidence.class, "new-confidence");
	}

	@Override
	public boolean supports(AbstractAction action) {
		return false;
	}

	@Override
	public boolean contradicts(AbstractAction action) {
		return false;
	}
	
	@Override public boolean isSupportedBy(Set<AbstractAction> actions) {
		// The loop stops at the first action whose supports(this) is true. An empty set yields
		// false.
		for(AbstractAction a : actions)
			if(a.supports(this))
				return true;
		return false;
	}

	@Override public boolean isContradictedBy(Set<AbstractAction> actions) {
		// only causal quiz views and their explanations can contradict a confidence setting
		for(AbstractAction a : actions) {
			// isInstance also accepts subclasses of the two quiz types. Any other action is
			// skipped even if its contradicts would return true, so adding a new contradicting
			// type means extending this test.
			if(ViewCausalQuizAction.class.isInstance(a) || ViewCausalQuizQuestionExplanationAction.class.isInstance(a))
				if(a.contradicts(this))
					return true;
		}
		return false;
	}

	/**
	 * Subclasses that override writeXml must call this version, because this class's reading
	 * constructor expects these elements right after the superclass elements.
	 */
	@OverridingMethodsMustInvokeSuper
	@Override public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		out.writeElement("link", link, PartOfLink.VALUE_WRITER);
		out.writeElement("resulting-map", resultingMap, StructuralMap.VALUE_WRITER);
		out.writeElement("resulting-map-serial-number", resultingMapSerialNumber);
		// Confidences are stored by enum constant name. Renaming a LinkConfidence constant changes
		// the text written, and a null confidence throws NullPointerException here.
		out.writeElement("old-confidence", oldConfidence.name());
		out.writeElement("new-confidence", newConfidence.name());
	}
}
