/*
 * A node of the automaton: keeps its outgoing transitions in creation order and whether ending
 * input here means a match. nextState picks the first transition that accepts the value, so
 * matching makes one choice per input with no backtracking.
 */
package org.ellatec.seqmine.spam.regex;

import java.util.ArrayList;
import java.util.Iterator;

public class State
{
  private boolean isFinish = false;
  /**
   * Transition's constructor appends itself here, so the order is creation order.
   */
  private ArrayList transitions = new ArrayList();

  public boolean isFinish() {
    return isFinish;
  }

  public void setIsFinish(boolean isFinish) {
    this.isFinish = isFinish;
  }

  public void addTransition(Transition t) {
    transitions.add(t);
  }

  public ArrayList getTransitions() {
    return transitions;
  }

  /**
   * Returns null when no transition accepts the value.
   */
  public State nextState(String value) {
    Transition thisTrans = getTransition(value);
    if (thisTrans == null) return null;
    return thisTrans.getEnd();
  }

  /**
   * First accepting transition wins: with pattern "1*1", the loop on the middle state comes first,
   * so input "1 1" stays there and ends unmatched.
   */
  public Transition getTransition(String value)
  {
    Iterator iter = transitions.iterator();

    while (iter.hasNext()) {
      Transition thisTrans = (Transition)iter.next();
      if (thisTrans.validTransition(value)) {
        return thisTrans;
      }
    }
    return null;
  }

  /**
   * Removes the value only from the first transition that accepts it; later transitions keep it.
   */
  public void removeTransValue(String value) {
    Iterator iter = transitions.iterator();
    while (iter.hasNext()) {
      Transition thisTrans = (Transition)iter.next();
      if (thisTrans.validTransition(value)) {
        thisTrans.removeValue(value);
        break;
      }
    }
  }

  public boolean hasLoop() {
    Iterator iter = transitions.iterator();
    while (iter.hasNext()) {
      Transition t = (Transition)iter.next();
      if (t.isLoop()) return true;
    }
    return false;
  }

  /**
   * "F" for finishing and "S" otherwise, as FSM.toString prints them.
   */
  public String toString() {
    if (isFinish) {
      return "F";
    }
    return "S";
  }
}
