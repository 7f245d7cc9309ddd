package org.ellatec.util.SeqPtrnFSM;

import org.ellatec.data.Event;

/**
 * Transition that matches to any event.  Used for transitions 
 * into gap states.
 *  
 */
public class TransAny extends AbstractTrans {

	@Override
	public boolean matches(Event ev) {
		// Any event matches, even an empty one, so gap states take whatever arrives.
		return true;
	}
	
	

	/**
	 * Method to display the Transition in a print-out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(start.getID());
		sb.append(" -[*]-> ");
		sb.append(end.getID());
		return sb.toString();
	}
}
