/*
 * A labelled edge between two states: a set of string values, any of which lets matching move from
 * start to end. Constructing one registers it on its start state, so creating it is enough to wire
 * it into the automaton. When start and end are the same state it is a self-loop.
 */
package org.ellatec.seqmine.spam.regex;

import java.util.HashSet;
import java.util.Iterator;

public class Transition
{
  private State start;
  private State end;
  /**
   * A HashSet, so repeated values collapse and printing order is unspecified.
   */
  private HashSet values;

  public Transition(State _start, State _end)
  {
    start = _start;
    start.addTransition(this);
    end = _end;
    values = new HashSet();
  }

  public Iterator getValuesIterator() {
    return values.iterator();
  }

  public void addValue(String value) {
    values.add(value);
  }

  /**
   * Consumes the iterator, adding each element to the value set.
   */
  public void addValues(Iterator iter) {
    while (iter.hasNext()) {
      values.add(iter.next());
    }
  }

  public void removeValue(String value) {
    values.remove(value);
  }

  public boolean validTransition(String value) {
    return values.contains(value);
  }

  public State getEnd() {
    return end;
  }

  public State getStart() {
    return start;
  }

  public boolean isLoop() {
    if (start == end) return true;
    return false;
  }

  /**
   * Prints e.g. "{a,b}[loop]", trimming the last comma; an empty set prints "{}".
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("{");
    Iterator iter = values.iterator();
    while (iter.hasNext()) {
      buf.append((String)iter.next());
      buf.append(",");
    }
    if (!values.isEmpty()) buf.deleteCharAt(buf.length() - 1);
    buf.append("}");
    if (isLoop()) buf.append("[loop]");
    return buf.toString();
  }
}
