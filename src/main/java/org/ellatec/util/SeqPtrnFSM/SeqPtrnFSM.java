package org.ellatec.util.SeqPtrnFSM;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.ellatec.data.Event;
import org.ellatec.data.SeqPatInstBuilder;
import org.ellatec.data.SeqPatInstance;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;

/**
 * Finite state machine (FSM) for recognizing sequential patterns 
 * in event sequences.
 * 
 */
public class SeqPtrnFSM implements FSM {

	/** The sequence pattern to test for. */
	protected SeqPattern ptrn;
	
	/** The sequence where the pattern should be found. */
	protected Sequence seq;
	
	/** The start state of the machine. */
	protected State startState;
	
	/** All the states in the machine. */
	protected HashSet<State> states;
	
	/** All the transitions in the FSM. */
	protected HashSet<Transition> trans;
	
	/** A set of currently active state. */
	protected HashSet<State> activeStates;
	
	/** 
	 * The current output of the FSM.  Should contain all the SeqPatInstance
	 * objects reflecting recognized pattern instances.
	 */
	protected ArrayList<SeqPatInstance> output;
	
	
	/**
	 * init() runs here, so ptrn must be non-null and its gaps and pattern sequence readable.
	 */
	public SeqPtrnFSM(SeqPattern ptrn, Sequence seq) {
		this.ptrn = ptrn;
		this.seq = seq;
		init();
	}
	

	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.FSM#init()
	 */
	@Override
	public void init() {
		output = new ArrayList<SeqPatInstance>();
		trans = new HashSet<Transition>();
		states = new HashSet <State>();
		activeStates = new HashSet<State>();
		// The start state is the only state flagged as a start state.
		startState = new StateStart("Start", "start", ptrn, seq);
		states.add(startState);

		int minGap = ptrn.getMinGap();
		int maxGap = ptrn.getMaxGap();
		
		Sequence ptrnSeq = ptrn.getPatternSequence();
		
		State lastMatchState = startState;
		int ptrnStateNum = 1;
		int gapStateNum = 1;
		// build match state
		for (int curEvNum = 0; curEvNum < ptrnSeq.size(); curEvNum++) {
			Event curEv = ptrnSeq.getEventByIndex(curEvNum);
			State curState = null;
			
			// add the state for the event match
			if (curEvNum == ptrnSeq.size()-1) {
				// this is the last state in the pattern
				// so add it as the end state
				curState = new StateMatch("Event Match " + ptrnStateNum + " [" + curEv.toString() + "]", "Pattern", true);
			} else {
				curState = new StateMatch("Event Match " + ptrnStateNum + " [" + curEv.toString() + "]", "Pattern", false);
			}
			states.add(curState);
			
			if (curEvNum != 0) {
				// this is not the first event in the pattern
				// so a gap and transition from the last state are in order
				
				// a chain of mandatory gap states 
				// from last state to curState
				State lastGapState = lastMatchState;
				// minGap wildcard states in a chain; the next pattern event can only be matched
				// after all of them. With minGap 0 the chain is empty and the match leaves the
				// previous match state directly.
				for (int curGap = 0; curGap < minGap; curGap++) {
					State curGapState = new StateGap("Gap " + gapStateNum + " Mandatory State " 
							+ (curGap+1), "Gap");
					states.add(curGapState);
					// transition from lastGapState to curGapState
					Transition gapTrans = new TransAny();
					gapTrans.setStartState(lastGapState);
					gapTrans.setEndState(curGapState);
					lastGapState.addTransition(gapTrans);
					trans.add(gapTrans);
					lastGapState = curGapState;
				}
				// connect lastGapState to curState
				Transition evTrans = new TransEvMatch(curEv);
				evTrans.setStartState(lastGapState);
				evTrans.setEndState(curState);
				lastGapState.addTransition(evTrans);
				trans.add(evTrans);
				
				// more gap states may be needed depending on the settings
				for (int curGap = minGap; curGap < maxGap; curGap++) {
					State curGapState = new StateGap("Gap " + gapStateNum + " Optional State " 
							+ (curGap+1), "Gap");
					states.add(curGapState);
					// transition from lastGapState to curGapState
					// (to denote the optional events coming from the last gap state)
					Transition gapTrans = new TransAny();
					gapTrans.setStartState(lastGapState);
					gapTrans.setEndState(curGapState);
					lastGapState.addTransition(gapTrans);
					trans.add(gapTrans);
					// curGapState needs a transition to the match state
					Transition matchTrans = new TransEvMatch(curEv);
					matchTrans.setStartState(curGapState);
					matchTrans.setEndState(curState);
					curGapState.addTransition(matchTrans);
					trans.add(matchTrans);
					lastGapState = curGapState;
				}
				// Counts gaps between consecutive pattern events; it is used only in state IDs.
				gapStateNum++;
			} else {
				// just connect the first event to the start state
				Transition evTrans = new TransEvMatch(curEv);
				evTrans.setStartState(startState);
				evTrans.setEndState(curState);
				startState.addTransition(evTrans);
				trans.add(evTrans);
			}
			lastMatchState = curState;
			ptrnStateNum++;
		}
	}

	
	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.FSM#input(org.ellatec.data.Event, int)
	 */
	@Override
	public boolean input(Event ev, int itemEvPos) {
		HashSet<State> nextActiveStates = new HashSet<State>();
		
		// Run the start (and always active) state 
		List<Transition> startTrans = startState.getMatchingTransitions(ev);
		// Transitions are collected before leaveState, which empties the state's instances. The
		// same list is then handed to every target.
		List<SeqPatInstBuilder> startOut = startState.leaveState();
		for (Transition curTrans : startTrans) {
			State nextState = curTrans.getEndState();
			nextState.preEnterState(startOut, ev, itemEvPos);
			nextActiveStates.add(nextState);
		}
		
		// check the active states for transitions
		for (State curState : activeStates) {
			List<Transition> curStateTrans = curState.getMatchingTransitions(ev);

			// get the current state output before changing with outgoing transitions
			List<SeqPatInstBuilder> curOut = curState.leaveState();

			// compute the next state info
			for (Transition curTrans : curStateTrans) {
				State nextState = curTrans.getEndState();
				nextState.preEnterState(curOut, ev, itemEvPos);
				nextActiveStates.add(nextState);
			}
			
		}

		// put all this information in the respective states for output 
		for (State curState : nextActiveStates) {
			// Targets are entered only after every source has left. This way an instance advances
			// at most one state per event.
			curState.enterState();
			
			// Every builder reaching an end state on this input is built and appended. Output
			// accumulates across inputs.
			if (curState.isEnd()) {
				List<SeqPatInstBuilder> curOut = curState.getCurOutput();
				for (SeqPatInstBuilder curBuilder : curOut) {
					output.add(curBuilder.build());
				}
			}
		}
		
		// States no transition reached drop out here. Their instances were already taken by
		// leaveState.
		activeStates = nextActiveStates;
		return hasActiveState();
	}

	
	
	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.FSM#reachedEndState()
	 */
	@Override
	public boolean reachedEndState() {
		// Once anything has been output, this stays true until init() runs again.
		return !output.isEmpty();
	}

	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.FSM#hasActiveState()
	 */
	@Override
	public boolean hasActiveState() {
		// Returns true regardless of activeStates, so input() always returns true.
		return true;
	}

	
	/* (non-Javadoc)
	 * @see org.ellatec.util.SeqPtrnFSM.FSM#getOutput()
	 */
	@Override
	public List<SeqPatInstance> getOutput() {
		// Returns the live list.
		return output;
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String indent = "  ";
		
		sb.append("FSM for pattern " + ptrn);
		sb.append(System.getProperty("line.separator"));
		
		// HashSet order, so states are not printed in pattern order.
		for (State curState : states) {
			sb.append(indent + curState.toString());
			sb.append(System.getProperty("line.separator"));
		}
		
		return sb.toString();
	}
}
