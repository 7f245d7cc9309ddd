package org.belritia.apps.bettysbrain.modules.coherence.models;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.util.XmlReader;

/**
 * An agent marking a link as maybe wrong. This class adds only the constructors and toString; its
 * support and contradiction rules are inherited.
 */
public class MarkCausalLinkMaybeWrongAction
		extends AbstractCausalLinkConfidenceEditAction {

	public MarkCausalLinkMaybeWrongAction(DateTime time, Agent actor, Effectiveness effectiveness, 
			BehaviorUtils utils, CausalLink link, CausalMap resultingMap, long resultingMapSerialNumber) {
		super(time, actor, effectiveness, utils, link, resultingMap, resultingMapSerialNumber);
	}
	
	/**
	 * Read an action from an XML stream.
	 * <p>Careful!  This method doesn't know how to read every
	 * kind of action.  You have to know that the element being
	 * parsed is the right kind.
	 */
	public MarkCausalLinkMaybeWrongAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
		super(in, utils);
	}

	/**
	 * Uses the same "source (sign) target" layout as the other link actions.
	 */
	@Override
	public String toString() {
		return "Mark link maybe wrong: " + link.getSource().getName() + " (" +
			link.getSign().toSignString() + ") " + link.getTarget().getName();
	}

}
