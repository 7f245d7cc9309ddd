/*
 * Holds a mutable set of Action objects and reports their integer IDs as decimal strings, for
 * comparing sets of actions by ID.
 */
package org.ellatec.app.module.mda;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import org.ellatec.bettysbrain.util.action.Action;

public class ActionSet
{
	public Set<Action> actions;
	
	public ActionSet()
	{
		this.actions = Sets.newHashSet();
	}
	
	public ActionSet(Set<Action> actions)
	{
		this.actions = Sets.newHashSet(actions);
	}

	@Override
	public String toString()
	{
		return "ActionSet: " + this.actions.size() + " actions";
	}

	public Set<String> getActionIDs()
	{
		HashSet<String> ids = new HashSet<String>();
		for(Action curAct : this.actions)
		{
			// Distinct Action objects with the same ID collapse into one string.
			ids.add(Integer.toString(curAct.getID()));
		}
		return ids;
	}
	

}
