/*
 * Subclass of ActionAbstract adding no state; it only forwards the action ID.
 */
package org.ellatec.bettysbrain.util.action;

public class ActionStartup extends ActionAbstract
{
	public ActionStartup(int action_id)
	{
		super(action_id);
	}
}
