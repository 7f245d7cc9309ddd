package org.ellatec.util.SeqPtrnFSM;

import java.util.List;

import org.ellatec.data.Event;
import org.ellatec.data.SeqPatInstance;

/**
 * An interface for creating a finite state machine (FSM) for 
 * recognizing sequential patterns in a list of events.
 * 
 */
public interface FSM {

	/**
	 * Initializes the FSM.  An input() must be given in order to actually
	 * run the FSM on a sequence of events.
	 */
	public void init();
	
	/**
	 * Processes the given event.  The event should have been obtained at 
	 * the given position in the list of events being cycled through.  The
	 * method keeps track of what happens based on the event input and the
	 * current state of the FSM.
	 * 
	 * Returns true if there are active states.  False means that no further
	 * inputs are possible.
	 * 
	 * @param ev an event from the list.
	 * @param itemEvPos index showing the event's position in the list of
	 * 		 events being worked through.
	 */
	public boolean input(Event ev, int itemEvPos);
	
	/**
	 * Checks whether the FSM has reached at least one active end state, which
	 * corresponds to the sequence pattern found.
	 * 
	 * @return true if an end state is active, false otherwise.
	 */
	public boolean reachedEndState();

	/**
	 * Returns true if any of the states are still active. The FSM stops if this 
	 * returns false.
	 * 
	 * @return true if any active states. False means the FSM is finished.
	 */
	public boolean hasActiveState();
	
	/**
	 * Returns the current output for the FSM.
	 * 
	 * @return The output for the FSM.
	 */
	public List<SeqPatInstance> getOutput();
	
}
