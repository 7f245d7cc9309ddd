package org.ellatec.util.SeqPtrnFSM;

import java.util.HashSet;

import org.ellatec.data.Event;
import org.ellatec.data.Item;

/**
 * Transition that matches to a specific event in a sequential pattern.
 *  
 */
public class TransEvMatch extends AbstractTrans {

	/** The particular event that the sequential pattern should look for. */
	public Event patEv;
	
	
	public TransEvMatch(Event ev) {
		super();
		this.patEv = ev;
	}

	
	/**
	 * Checks to see whether the transition is a match for the event.
	 */
	@Override
	public boolean matches(Event ev) {
		boolean isMatch = true;
		
		// Compared by item value strings, so order and duplicates are ignored. Every pattern item
		// must appear, and extra event items are allowed. Example: pattern {a,b} matches {b,c,a}
		// but not {a,c}. A pattern event with no items matches any event.
		HashSet<String> evItemVals = new HashSet<String>();
		for (Item evItem : ev) {
			evItemVals.add(evItem.getValue());
		}
		
		for (Item patItem : patEv) {
			String patItemVal = patItem.getValue();
			if (!evItemVals.contains(patItemVal)) {
				// the pattern's item was not found in the event 
				isMatch = false;
				break;
			}
		}
		
		return isMatch;
	}
	
	
	
	/**
	 * Method to display the Transition in a print-out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(start.getID());
		sb.append(" -[" + patEv.toString() +"]-> ");
		sb.append(end.getID());
		return sb.toString();
	}
	
}
