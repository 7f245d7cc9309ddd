/*
 * Records a user marking a causal link as maybe wrong. It only adds a readable toString and
 * inherits all construction, serialization and support logic from the confidence-edit superclass.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.util.XmlReader;

public class MarkCausalLinkMaybeWrongAction extends AbstractCausalLinkConfidenceEditAction {

	public MarkCausalLinkMaybeWrongAction(DateTime time, Agent actor, Effectiveness effectiveness, LessonData lessonData,
			CausalLink link, CausalMap resultingMap, long resultingMapSerialNumber) {
		super(time, actor, effectiveness, lessonData, link, resultingMap, resultingMapSerialNumber);
	}
	
	public MarkCausalLinkMaybeWrongAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
	}
	
	@Override
	public String toString() {
		// Produces "Mark link maybe wrong: A (sign) B". The link's source, target and sign must be
		// non-null.
		return "Mark link maybe wrong: " + this.link.getSource().getName() + " (" + this.link.getSign().toSignString() + ") " + 
				this.link.getTarget().getName();
	}

}
