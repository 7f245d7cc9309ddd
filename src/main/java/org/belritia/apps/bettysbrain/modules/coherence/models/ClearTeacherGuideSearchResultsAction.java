/*
 * Records the user clearing the teacher guide search results. It stores no data of its own and
 * answers false to every support and contradiction query, so it plays no part in coherence checks.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.util.XmlReader;

public class ClearTeacherGuideSearchResultsAction extends AbstractAction
{
	/**
	 * This action doesn't support or contradict any other actions.
	 */
	public ClearTeacherGuideSearchResultsAction( DateTime time,  Agent actor, BehaviorUtils utils )
	{
		// One time value is used for both timestamps, and the effectiveness is always NA.
		super( time, time, actor, Effectiveness.NA, utils );
	}

	public ClearTeacherGuideSearchResultsAction(  XmlReader in, BehaviorUtils utils ) throws XMLStreamException
	{
		super( in, utils );
	}

	@Override
	public String toString( )
	{
		return "Clear Teacher Guide Search Results";
	}

	@Override
	public boolean supports( AbstractAction action )
	{
		// Constant false regardless of the action passed in.
		return false;
	}

	@Override
	public boolean contradicts( AbstractAction action )
	{
		return false;
	}

	@Override
	public boolean isSupportedBy( Set<AbstractAction> actions )
	{
		// Constant false, so this action can never be found supported by any set of actions.
		return false;
	}

	@Override
	public boolean isContradictedBy( Set<AbstractAction> actions )
	{
		return false;
	}
}
