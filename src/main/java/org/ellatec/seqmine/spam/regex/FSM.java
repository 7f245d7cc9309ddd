/*
 * Wraps the start State of a compiled automaton and prints the chain of states reachable from it.
 */
package org.ellatec.seqmine.spam.regex;

import java.util.ArrayList;
import java.util.Iterator;

public class FSM
{
  private State start;

  public FSM(State _start)
  {
    start = _start;
  }

  public State getStart() {
    return start;
  }

  /**
   * Follows the last non-loop transition of each state until a finishing state, as Regex.compile
   * builds them in a single chain; pattern "ab*c" prints "S-{a}->S-{b}->S-{b}[loop]{c}->F".
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    State currState = start;
    while (!currState.isFinish()) {
      buf.append(currState.toString());
      ArrayList trans = currState.getTransitions();
      Iterator transIter = trans.iterator();
      buf.append("-");
      while (transIter.hasNext()) {
        Transition t = (Transition)transIter.next();
        buf.append(t.toString());
        if (!t.isLoop()) {
          currState = t.getEnd();
        }
      }
      buf.append("->");
    }
    buf.append(currState);
    // A finishing state with transitions carries a self-loop, as when the pattern ends with a
    // starred symbol.
    if (currState.getTransitions().size() != 0) {
      buf.append("[loop]");
    }
    return buf.toString();
  }
}
