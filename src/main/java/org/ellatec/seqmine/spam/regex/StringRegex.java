/*
 * Matches a plain string against the compiled automaton one character at a time, using each
 * character as a one-character value.
 */
package org.ellatec.seqmine.spam.regex;

public class StringRegex extends Regex
{
  public StringRegex(String regex, Definition def)
  {
    super(regex, def);
  }

  /**
   * Requires compile first; stops false at the first character with no transition, and an empty
   * string matches only if the start state is finishing.
   */
  public boolean match(String sequence) throws RegexException {
    if (!compiled) {
      throw new RegexException("The regex has not been compiled yet!!");
    }
    State start = fsm.getStart();
    State currState = start;

    for (int i = 0; i < sequence.length(); i++) {
      String letter = "" + sequence.charAt(i);
      State nextState = currState.nextState(letter);
      if (nextState == null) {
        return false;
      }
      currState = nextState;
    }

    if (currState.isFinish()) {
      return true;
    }
    return false;
  }
}
