package org.ellatec.util.SeqPtrnFSM;

import org.ellatec.data.Event;
import org.ellatec.data.SeqPatInstBuilder;

/**
 * State that represents a match state, where an event is matched to 
 * requirements for an event in a sequential pattern.
 *  
 */
public class StateMatch extends AbstractState {

	public StateMatch(String ID, String type, boolean isEnd) {
		super(ID, type, false, isEnd);
	}

	
	
	@Override
	public void preEnterState(SeqPatInstBuilder lastInst, Event ev, int itemEvPos) {
		// Records the matched event together with its position in the searched sequence.
		lastInst.addPatEv(ev, itemEvPos);
		this.nextInsts.add(lastInst);
	}

}
