package org.ellatec.util.SeqPtrnFSM;

import java.util.List;

import org.ellatec.data.Event;
import org.ellatec.data.SeqPatInstBuilder;

/**
 * An interface representing a state in a finite state machine (FSM).
 * The FSM should be able to match sequential patterns in item set 
 * sequences.
 * 
 */
public interface State {

	/**
	 * Resets the state to its initial values. Allows the state to be reused.
	 */
	public void resetState();
	
	/**
	 * Pre-enters the state.  The state is entered with an event but does not 
	 * gain an output.  The method should be used when a transition moves FROM
	 * another state into this one.  
	 * 
	 * This method is used to build up a list of state entries based 
	 * on outgoing instances from a previous state.  These are used to provide 
	 * the next output when the state is truly entered.  
	 * 
	 * @param lastInsts the instances from a previous state that are coming into 
	 * this current state.
	 * @param ev the event that caused the transition.
	 * @param itemEvPos the position where this event occurred in the sequence to
	 * be searched.
	 */
	public void preEnterState(List<SeqPatInstBuilder> lastInsts, Event ev, int itemEvPos);

	/**
	 * Pre-enters the state, but for only one instance rather than a list of them.
	 * The state is entered with an event but does not gain an output.  The method 
	 * should be used when a transition moves FROM another state into this one.   
	 * 
	 * The method builds up a list of state entry instances.  These in turn are 
	 * used to provide the next output when the state is truly entered.  
	 * @param lastInst the instance coming into this state.
	 * @param ev the event that caused the transition.
	 * @param itemEvPos the position where this event occurred in the sequence.
	 */
	public void preEnterState(SeqPatInstBuilder lastInst, Event ev, int itemEvPos);
	
	/**
	 * Finalizes entry into the state.  Method should be used to tidy things up and
	 * actually provide output.
	 */
	public void enterState();
	
	/**
	 * Do the processes needed when leaving the state.  This may involve outputting
	 * certain results to the FSM.
	 * 
	 * @return the output of of the last active instances of the state.
	 */
	public List<SeqPatInstBuilder> leaveState();
	
	/**
	 * Gets the current output of the state.
	 * @return The information currently being fed out of the state.
	 */
	public List<SeqPatInstBuilder> getCurOutput();
	
	/**
	 * Adds a transition leading out of this state.
	 * @param trans a transition from the current state.
	 */
	public void addTransition(Transition trans);

	/**
	 * Clears all transitions from this state.
	 */
	public void clearTransitions();

	/**
	 * Determines the particular transitions which fire on an input of the 
	 * given event.
	 * 
	 * @param ev The input event.
	 * @return A list of transitions that are active based on the event.
	 * They may still match based on their other properties. 
	 */
	public List<Transition> getMatchingTransitions(Event ev);

	/**
	 * Returns a boolean signalling whether the state is active (has at least
	 * one live/updateable state builder or is still accepting new input).
	 * 
	 * @return true if the state is active, false otherwise.
	 */
	public boolean isActive();
	
	/**
	 * Returns a boolean signalling whether the state is a start state.
	 * 
	 * @return true if the state is a start state, false otherwise.
	 */
	public boolean isStart();

	/**
	 * Returns a boolean signalling whether the state is an end state.
	 * 
	 * @return true if the state is an end state, false otherwise.
	 */
	public boolean isEnd();
	
	/** 
	 * Returns the state identifier.
	 */
	public String getID();

	/**
	 * Returns a String describing the state type.
	 * @return the state type.
	 */
	public String getType();
	
	/**
	 * Returns a list of all the transitions in the state.
	 * @return List with all state transitions.
	 */
	public List<Transition> getAllTransitions(); 

}
