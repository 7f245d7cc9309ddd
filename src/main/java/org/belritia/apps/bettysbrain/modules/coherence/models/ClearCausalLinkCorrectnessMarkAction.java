/*
 * Records removing a correctness mark from a causal link. It holds no state of its own: both
 * constructors pass straight to the confidence-edit base class. Because nothing else is
 * overridden, persistence and any support logic come from that base class unchanged. Only the
 * description text is defined here.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.util.XmlReader;

public class ClearCausalLinkCorrectnessMarkAction extends AbstractCausalLinkConfidenceEditAction
{
	public ClearCausalLinkCorrectnessMarkAction( DateTime time,  Agent actor, AbstractAction.Effectiveness effectiveness, BehaviorUtils utils,
			CausalLink link, CausalMap resultingMap, long resultingMapSerialNumber )
	{
		super( time, actor, effectiveness, utils, link, resultingMap, resultingMapSerialNumber );
	}

	public ClearCausalLinkCorrectnessMarkAction(  XmlReader in, BehaviorUtils utils ) throws XMLStreamException
	{
		super( in, utils );
	}

	@Override
	public String toString( )
	{
		// Renders the link as "Source (sign) Target" using the link's current sign.
		return "Clear Correctness Mark from " + link.getSource().getName() + " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
	}
}
