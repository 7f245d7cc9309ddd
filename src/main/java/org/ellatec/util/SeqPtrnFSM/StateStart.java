package org.ellatec.util.SeqPtrnFSM;

import java.util.ArrayList;
import java.util.List;

import org.ellatec.data.Event;
import org.ellatec.data.SeqPatInstBuilder;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;

/**
 * The start state of the FSM.  Facilitates the starting point
 * for reading in new data or events.
 * 
 */
public class StateStart extends AbstractState {

	protected SeqPattern ptrn;
	protected Sequence seq;

	
	public StateStart(String ID, String type, SeqPattern ptrn, Sequence seq) {
		super(ID, type, true, false);
		this.ptrn = ptrn;
		this.seq = seq;
	}

	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.AbstractState#resetState()
	 */
	@Override
	public void resetState() {
		super.resetState();
		// The start state counts as active from the outset.
		this.isActive = true;
	}


	@Override
	public void preEnterState(SeqPatInstBuilder lastInst, Event ev, int itemEvPos) {
		// this method should never be called.
		Debug.println("WARNING in StateStart:  A SeqPtrnFSM *start* state was entered with an event, " +
				"which should never happen.", Debug.quietLevel);
	}

	
	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.AbstractState#leaveState()
	 */
	@Override
	public List<SeqPatInstBuilder> leaveState() {		// clear curinsts
		// The parent clears curInsts. The list returned is always one fresh builder, whatever
		// curInsts held, so one new candidate match starts at every input event.
		super.leaveState();
		// but then put the new builder back in right away and say state is active again...
		ArrayList<SeqPatInstBuilder> instList = new ArrayList<SeqPatInstBuilder>();
		SeqPatInstBuilder freshInst = new SeqPatInstBuilder(ptrn, seq);
		instList.add(freshInst);
		this.isActive = true;
		return instList;
	}


	
	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.AbstractState#isActive()
	 */
	@Override
	public boolean isActive() {
		// Always true, whatever isActive holds.
		return true; // start state should *always* be active
		// so that the input is tested against the start state's transitions
	}

	
	
}
