/*
 * Records an app context being loaded, together with the activity displayed at that moment. The
 * context is serialized through AppContext's value reader and writer. The activity is stored as
 * two strings, its name and its display name, and is rebuilt as a new Activity when read. Like the
 * other bookkeeping actions here, it neither supports nor contradicts anything, so it only
 * contributes to the log and its XML form.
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

public class ContextLoadedAction extends AbstractAction
{
	private final AppContext appContext;
	private final Activity displayedActivity;

	public ContextLoadedAction( DateTime time, Agent actor, BehaviorUtils utils, AppContext appContext, Activity displayedActivity )
	{
		// A single timestamp is used for both time arguments, with effectiveness NA.
		super( time, time, actor, Effectiveness.NA, utils );
		this.appContext = appContext;
		this.displayedActivity = displayedActivity;
	}

	public ContextLoadedAction( XmlReader in, BehaviorUtils utils ) throws XMLStreamException
	{
		super( in, utils );
		// Elements are read in the exact order writeXml emits them: app-context, then activity
		// name, then display name.
		appContext = in.readElement( "app-context", AppContext.VALUE_READER );
		// The activity is reconstructed from its two stored strings. The argument order mirrors
		// the order in which they are written.
		displayedActivity =
				new Activity( in.readStringElement( "displayed-activity-name" ), in.readStringElement( "displayed-activity-display-name" ) );
	}

	@Override
	public String toString( )
	{
		return "Context Loaded: " + appContext.getName() + " with the displayed activity set to: " + displayedActivity.getName();
	}

	/**
	 * Returns the context that was loaded; the getter shares its name with the one on
	 * ContextSwitchAction.
	 */
	public AppContext getNewAppContext( )
	{
		return appContext;
	}

	public Activity getDisplayedActivity( )
	{
		return displayedActivity;
	}

	@Override
	public boolean supports( AbstractAction action )
	{
		// Always false, so loading a context is never evidence for or against other actions.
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
		// Only the activity's name and display name are written, which is all the reading
		// constructor uses to rebuild it.
		out.writeElement( "app-context", appContext, AppContext.VALUE_WRITER );
		out.writeElement( "displayed-activity-name", displayedActivity.getName() );
		out.writeElement( "displayed-activity-display-name", displayedActivity.getDisplayName() );
	}
}
