/*
 * Holds pattern instances while unmatched events pass between matched pattern events, recording
 * each such event on the instance as a gap event.
 */
package org.ellatec.util.SeqPtrnFSM;

import org.ellatec.data.Event;
import org.ellatec.data.SeqPatInstBuilder;

/**
 * State that represents a gap within a sequential pattern.
 *  
 */
public class StateGap extends AbstractState {

	public StateGap(String ID, String type, boolean isStart, boolean isEnd) {
		super(ID, type, isStart, isEnd);
	}

	public StateGap(String ID, String type) {
		super(ID, type, false, false);
	}
	

	@Override
	public void preEnterState(SeqPatInstBuilder lastInst, Event ev, int itemEvPos) {
		lastInst.addGapEv(ev);
		// Queued only; enterState later makes these the current instances.
		this.nextInsts.add(lastInst);
	}

	
}
