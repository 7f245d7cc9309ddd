package org.ellatec.util.SeqPtrnFSM;

import java.util.ArrayList;
import java.util.List;

import org.ellatec.data.Event;
import org.ellatec.data.SeqPatInstBuilder;

/**
 * Abstract class that represents a state in a sequence pattern matching 
 * finite state machine.
 * 
 */
public abstract class AbstractState implements State {

	/** An identifying String for the state. */
	protected String ID;

	/** String naming the type of the state. */
	protected String type;
	
	/** True when the state is the start state. */
	protected boolean isStart;
	
	/** True when the state is the end state. */
	protected boolean isEnd;
	
	/** True when the state is active. */
	protected boolean isActive;
	
	/** A list of transitions *from* this state. */
	protected ArrayList<Transition> trans;
	
	/** The current instances of the state. */
	protected ArrayList<SeqPatInstBuilder> curInsts;

	/** The next instances of the state (hence once the FSM is incremented). */
	protected ArrayList<SeqPatInstBuilder> nextInsts;

	
	/**
	 * States start inactive with no transitions and empty instance lists; outgoing transitions are
	 * wired afterwards through addTransition.
	 */
	public AbstractState(String ID, String type, boolean isStart, boolean isEnd) {
		this.ID = ID;
		this.type = type;
		this.isStart = isStart;
		this.isEnd = isEnd;
		this.isActive = false;
		this.trans = new ArrayList<Transition>();
		this.curInsts = new ArrayList<SeqPatInstBuilder>();
		this.nextInsts = new ArrayList<SeqPatInstBuilder>();
	}

	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.State#resetState()
	 */
	@Override
	public void resetState() {
		// Transitions are discarded along with the instances, so a reset state matches nothing
		// until it is wired again.
		this.isActive = false;
		this.trans = new ArrayList<Transition>();
		this.curInsts = new ArrayList<SeqPatInstBuilder>();
		this.nextInsts = new ArrayList<SeqPatInstBuilder>();
	}
	
	
	@Override
	public void preEnterState(List<SeqPatInstBuilder> insts, Event ev, int evPos) {
		// Each incoming builder is replaced by its getNextBuilder() result before the
		// single-instance overload records it. An empty list adds nothing.
		for (SeqPatInstBuilder curInst : insts) {
			preEnterState(curInst.getNextBuilder(), ev, evPos);
		}
	}

	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.State#enterState()
	 */
	@Override
	public void enterState() {
		// Special method for states that require a special processing
		// of the incremented instances.
		curInsts = nextInsts;
		// Instances gathered by preEnterState during this input become current. A new list is made
		// instead of clearing, because curInsts now holds the old one.
		nextInsts = new ArrayList<SeqPatInstBuilder>();
		isActive = true;
	}

	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.State#leaveState()
	 */
	@Override
	public List<SeqPatInstBuilder> leaveState() {
		// Special method for states that require a special processing
		// of active instances once it leaves the state.
		List<SeqPatInstBuilder> lastInsts = curInsts;
		// A new list is made so the returned instances are not emptied by later entries into this
		// state.
		curInsts = new ArrayList<SeqPatInstBuilder>();
		isActive = false;
		return lastInsts;
	}
	
	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.State#getCurOutput()
	 */
	@Override
	public List<SeqPatInstBuilder> getCurOutput() {
		// Returns the live list, not a copy.
		return curInsts;
	}
	
	@Override
	public void addTransition(Transition trans) {
		this.trans.add(trans);
	}
	
	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.State#clearTransitions()
	 */
	@Override
	public void clearTransitions() {
		this.trans.clear();
	}
	
	@Override
	public String getID() {
		return ID;
	}

	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.State#getType()
	 */
	@Override
	public String getType() {
		return type;
	}
	
	
	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.State#getMatchingTransitions(org.ellatec.data.Event)
	 */
	@Override
	public List<Transition> getMatchingTransitions(Event ev) {
		// Keeps the order in which transitions were added. The list is empty when nothing fires or
		// no transitions exist.
		ArrayList<Transition> matches = new ArrayList<Transition>();
		for (Transition curTrans : trans) {
			if (curTrans.matches(ev)) {
				matches.add(curTrans);
			}
		}
		return matches;
	}
	
		
	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.State#isActive()
	 */
	@Override
	public boolean isActive() {
		return isActive;
	}

	
	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.State#isStart()
	 */
	@Override
	public boolean isStart() {
		return isStart;
	}

	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.State#isEnd()
	 */
	@Override
	public boolean isEnd() {
		return isEnd;
	}

	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.State#getAllTransitions()
	 */
	@Override
	public List<Transition> getAllTransitions() {
		// Returns the live list, so changes to it alter this state's transitions.
		return trans;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("State " + ID + " (" + type + "): ");
		for (Transition curTrans : trans) {
			sb.append(" { " + curTrans.toString() + " } ");
		}
		return sb.toString();
	}

}
