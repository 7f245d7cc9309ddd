/*
 * Records a switch from one app context to another, along with the activity displayed after the
 * switch. Both contexts go through AppContext's value reader and writer. The activity is flattened
 * to its name and display name and rebuilt on read. The reading constructor must consume elements
 * in the same order writeXml produces them. All four support and contradiction queries return
 * false, so the switch is logged without affecting coherence reasoning.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.models.AppContext;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ContextSwitchAction extends AbstractAction
{
	private final AppContext oldAppContext;
	private final AppContext newAppContext;
	private final Activity displayedActivity;

	public ContextSwitchAction( DateTime time, Agent actor, BehaviorUtils utils, AppContext oldAppContext, AppContext newAppContext,
			Activity displayedActivity )
	{
		// Same time for both timestamp arguments; effectiveness is not applicable to a context
		// switch.
		super( time, time, actor, Effectiveness.NA, utils );
		this.oldAppContext = oldAppContext;
		this.newAppContext = newAppContext;
		this.displayedActivity = displayedActivity;
	}

	public ContextSwitchAction( XmlReader in, BehaviorUtils utils ) throws XMLStreamException
	{
		super( in, utils );
		// Order matters: old context, new context, then the two activity strings, exactly as
		// writeXml writes them after the base fields.
		oldAppContext = in.readElement( "old-app-context", AppContext.VALUE_READER );
		newAppContext = in.readElement( "new-app-context", AppContext.VALUE_READER );
		// A fresh Activity is built from the stored name and display name, in the order they were
		// written.
		displayedActivity =
				new Activity( in.readStringElement( "displayed-activity-name" ), in.readStringElement( "displayed-activity-display-name" ) );
	}

	@Override
	public String toString( )
	{
		// Uses the activity's name, not its display name, in the description.
		return "Context Switched from: " + oldAppContext.getName() + " to " + newAppContext.getName() + " with the displayed activity set to: "
				+ displayedActivity.getName();
	}

	public AppContext getOldAppContext( )
	{
		return oldAppContext;
	}

	public AppContext getNewAppContext( )
	{
		return newAppContext;
	}

	public Activity getDisplayedActivity( )
	{
		return displayedActivity;
	}

	@Override
	public boolean supports( AbstractAction action )
	{
		// Constant false regardless of the argument, including the other context actions.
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
		// Constant false, so no set of actions makes a context switch supported.
		return false;
	}

	@Override
	public boolean isContradictedBy( Set<AbstractAction> actions )
	{
		return false;
	}

	@Override
	public void writeXml( XmlWriter out ) throws XMLStreamException
	{
		super.writeXml( out );
		// The old context must be written before the new one, or the reading constructor would
		// swap them.
		out.writeElement( "old-app-context", oldAppContext, AppContext.VALUE_WRITER );
		out.writeElement( "new-app-context", newAppContext, AppContext.VALUE_WRITER );
		out.writeElement( "displayed-activity-name", displayedActivity.getName() );
		out.writeElement( "displayed-activity-display-name", displayedActivity.getDisplayName() );
	}
}
