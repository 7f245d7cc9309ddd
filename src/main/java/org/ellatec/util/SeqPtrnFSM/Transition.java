package org.ellatec.util.SeqPtrnFSM;

import org.ellatec.data.Event;

/**
 * Abstract interface class for representing different transition relationships 
 * in a sequence pattern matching FSM.
 * 
 */
public interface Transition {

	/**
	 * Determines whether the event satisfies the criteria for this transition.  
	 * Transitions may perform certain actions based on the event.  They may also 
	 * need to consider the state in determining whether this is successful.
	 * 
	 * @param ev The event to check against this transition.
	 * @return true if the event and state satisfy the transition's criteria.
	 */
	public boolean matches(Event ev);

	/**
	 * Returns the start state of the transition.
	 * @return the start state.
	 */
	public State getStartState();
	
	/**
	 * Sets the start state of the transition. 
	 * @param st the start state.
	 */
	public void setStartState(State st);

	/**
	 * Returns the end state of the transition.
	 * @return the end state.
	 */
	public State getEndState();
	
	/**
	 * Sets the end state of the transition.
	 * @param st the end state.
	 */
	public void setEndState(State st);
	
}
