package org.ellatec.util.SeqPtrnFSM;

/**
 * Abstract class for representing different transition relationships 
 * in a sequence pattern matching FSM.
 * 
 */
public abstract class AbstractTrans implements Transition {

	/** The start state for the transition. */
	protected State start;
	
	/** The end state for the transition. */
	protected State end;
	
	/**
	 * Both ends stay null until set. toString reads both, so the setters must be called first.
	 */
	public AbstractTrans() {
		this.start = null;
		this.end = null;
	}
	
	
	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.Transition#getStartState()
	 */
	@Override
	public State getStartState() {
		return start;
	}

	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.Transition#setStartState(org.ellatec.util.SeqPtrnFSM.State)
	 */
	@Override
	public void setStartState(State st) {
		this.start = st;
	}
	
	
	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.Transition#getEndState()
	 */
	@Override
	public State getEndState() {
		return end;
	}

	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.Transition#setEndState(org.ellatec.util.SeqPtrnFSM.State)
	 */
	@Override
	public void setEndState(State st) {
		this.end = st;
	}
	

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Throws NullPointerException if either end state is unset.
		sb.append(start.getID());
		sb.append(" --> ");
		sb.append(end.getID());
		return sb.toString();
	}

}
