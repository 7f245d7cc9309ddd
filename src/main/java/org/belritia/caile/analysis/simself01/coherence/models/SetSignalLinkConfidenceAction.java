/*
 * Records a change of confidence on a signal link in a structural map. The link, both confidence
 * levels, the map after the change and its serial number are kept, and effectiveness comes from
 * the caller rather than being fixed at NA. This action reports false when asked whether it
 * supports or contradicts another. Support is found by polling every action in a set, while
 * contradiction is sought only from causal quiz views and their question explanations.
 * Serialization writes link, resulting-map, serial number, old and new confidence in that order
 * after the superclass elements, and reading follows the same order.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.conceptmap.models.LinkConfidence;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class SetSignalLinkConfidenceAction extends AbstractAction {
	public final SignalLink link;
	public final StructuralMap resultingMap;
	public final long resultingMapSerialNumber;
	public final LinkConfidence oldConfidence;
	public final LinkConfidence newConfidence;
	
	public SetSignalLinkConfidenceAction(DateTime time, Agent actor, Effectiveness effectiveness, LessonData lessonData, SignalLink link, LinkConfidence oldConfidence, LinkConfidence newConfidence, StructuralMap resultingMap, long resultingMapSerialNumber) {
		super(time, time, actor, effectiveness, lessonData);
		this.link = link;
		this.resultingMap = resultingMap;
		this.resultingMapSerialNumber = resultingMapSerialNumber;
		this.oldConfidence = oldConfidence;
		this.newConfidence = newConfidence;
	}

	public SetSignalLinkConfidenceAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		this.link = in.readElement("link", SignalLink.VALUE_READER);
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
		// Any single supporting action is enough; the result is true as soon as one is found and
		// false for an empty set.
		for(AbstractAction a : actions)
			if(a.supports(this))
				return true;
		return false;
	}

	@Override public boolean isContradictedBy(Set<AbstractAction> actions) {
		// only causal quiz views and their explanations can contradict a confidence setting
		for(AbstractAction a : actions) {
			// This type filter means only the two causal quiz action types, or their subclasses,
			// are ever asked to contradict this action. All other action types are ignored here.
			if(ViewCausalQuizAction.class.isInstance(a) || ViewCausalQuizQuestionExplanationAction.class.isInstance(a))
				if(a.contradicts(this))
					return true;
		}
		return false;
	}

	/**
	 * An overriding writeXml must call super so these elements are emitted where this class's
	 * reading constructor will look for them.
	 */
	@OverridingMethodsMustInvokeSuper
	@Override public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		out.writeElement("link", link, SignalLink.VALUE_WRITER);
		out.writeElement("resulting-map", resultingMap, StructuralMap.VALUE_WRITER);
		out.writeElement("resulting-map-serial-number", resultingMapSerialNumber);
		// Each confidence is written by its constant name. The reading constructor turns that name
		// back into a LinkConfidence through readEnumElement.
		out.writeElement("old-confidence", oldConfidence.name());
		out.writeElement("new-confidence", newConfidence.name());
	}
}
