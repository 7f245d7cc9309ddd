/*
 * Compiles a small pattern language into a linear finite-state machine whose transitions carry
 * sets of allowed values, with names resolved through a Definition. compile scans the pattern left
 * to right, turning each symbol into a forward transition, optionally followed by a self-loop
 * ('*') or repeated a digit's count of times, and marks the last state as finishing. parse expands
 * each symbol into its value set, so every name used must be defined. Subclasses check compiled
 * before walking fsm. setRegex recompiles, keeping the previous pattern on failure.
 */
package org.ellatec.seqmine.spam.regex;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import org.ellatec.datatools.utils.Debug;

public abstract class Regex
{
  private String regexString;
  private Definition def;
  /**
   * Set true only after a full compile succeeds and never cleared afterwards.
   */
  protected boolean compiled;
  protected FSM fsm;

  public Regex(String regex, Definition _def)
  {
    regexString = regex;
    compiled = false;
    def = _def;
  }

  public Regex(String regex)
  {
    this(regex, new Definition());
  }

  /**
   * Any exception inside, including index errors from a truncated "/" or "-" token, is printed and
   * rethrown as RegexException.
   */
  public void compile()
    throws RegexException
  {
    try
    {
      State startState = new State();
      State currState = startState;
      for (int i = 0; i < regexString.length(); i++) {
        char letter = regexString.charAt(i);

        String symbol = "";

        // "/xyz" is a three-character symbol, "-x" excludes x from ".", "[...]" is an expression
        if (letter == '/') {
          // Takes exactly the next three characters: "/abc" gives symbol "abc", and i ends on 'c'.
          symbol = regexString.substring(i + 1, i + 4);
          i += 3;
        }
        else if (letter == '-') {
          // "-x" becomes ".-x", which parse reads as every value of "." except those of x; "-/abc"
          // becomes ".-/abc" and skips four characters.
          symbol = ".-" + regexString.substring(i + 1, i + 2);
          if (symbol.equals(".-/")) {
            symbol = symbol + regexString.substring(i + 2, i + 5);
            i += 4;
          }
          else {
            i++;
          }
        }
        else if (letter == '[') {
          // The bracket text is passed whole to parse, e.g. "[a+b]" gives "a+b"; i then lands on
          // the ']'.
          int endIndex = regexString.indexOf(']', i + 1);
          if (endIndex == -1) {
            throw new RegexException("Error, missing ]");
          }
          symbol = regexString.substring(i + 1, endIndex);
          Debug.println("RegEx Symbol: " + symbol, Debug.verboseLevel);
          i += endIndex - i;
        }
        else {
          symbol = "" + letter;
        }
        // a following '*' adds a self-loop, a following digit repeats the symbol that many times
        if ((i < regexString.length() - 1) && (regexString.charAt(i + 1) == '*'))
        {
          // The forward transition consumes one occurrence and the loop accepts more, so "a*"
          // needs at least one a.
          currState = makeNextState(currState, symbol);
          HashSet allValues = parse(symbol);
          // The Transition constructor registers itself on currState, which attaches the loop
          // without a further call.
          Transition thisTrans = new Transition(currState, currState);
          if (allValues != null) {
            Iterator iter = allValues.iterator();
            while (iter.hasNext())
              thisTrans.addValue((String)iter.next());
          }
          else
          {
            thisTrans.addValue(symbol);
          }
          i++;
        } else if ((i < regexString.length() - 1) && (regexString.charAt(i + 1) >= '0') && (regexString.charAt(i + 1) <= '9'))
        {
          // Only one digit is read: "a3" builds three forward transitions, "a0" none, and in "a12"
          // the '2' is read as the next symbol.
          int numLoop = regexString.charAt(i + 1) - '0';
          for (int j = 0; j < numLoop; j++) {
            currState = makeNextState(currState, symbol);
          }
          i++;
        } else {
          currState = makeNextState(currState, symbol);
        }
      }
      // The last state reached is the only finishing one; an empty pattern makes the start state
      // finishing, so only empty input matches.
      currState.setIsFinish(true);
      fsm = new FSM(startState);
      this.compiled = true;
      Debug.println("Compiled RegEx: " + fsm.toString(), Debug.verboseLevel);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new RegexException("Error in compilation: invalid regular expression: " + e.getMessage());
    }
  }

  private State makeNextState(State currState, String symbol)
    throws RegexException
  {
    HashSet allValues = parse(symbol);
    State nextState = new State();
    Transition thisTrans = new Transition(currState, nextState);
    if (allValues != null) {
      Iterator iter = allValues.iterator();
      while (iter.hasNext())
        thisTrans.addValue((String)iter.next());
    }
    else
    {
      thisTrans.addValue(symbol);
    }
    return nextState;
  }

  // Evaluates an expression of defined symbols joined by + (union) and - (difference)
  private HashSet parse(String exp) throws RegexException {
    HashSet values = new HashSet();
    String expDuplicate = new String(exp);
    // Tokens split on '+' and '-' are applied left to right, starting with union: with a={1,2} and
    // b={2,3}, "a+b-a" gives {1,2,3} then {3}.
    StringTokenizer st = new StringTokenizer(expDuplicate, "+-");
    char operator = '+';
    String firstSymbol = "";
    while (true)
    {
      try {
        firstSymbol = st.nextToken();
      } catch (NoSuchElementException e) {
        // Returns the accumulated set once tokens run out; an empty expression yields an empty
        // set.
        return values;
      }

      boolean deleted = false;

      // A four-character token is taken as a "/"-prefixed name: slashes are stripped, and deleted
      // records that exp still holds the slash.
      if (firstSymbol.length() == 4) {
        firstSymbol = firstSymbol.replace("/", "");
        deleted = true;
      }

      // An undefined name aborts compilation, even when it is being subtracted.
      if (!def.contains(firstSymbol)) {
        throw new RegexException("The regex should not contain symbol: " + firstSymbol);
      }
      if (operator == '+') {
        Set<String> valueSet = def.getDef(firstSymbol);
        if (valueSet == null) {
          values.add(firstSymbol);
        }
        else
          values.addAll(valueSet);
      }
      else if (operator == '-') {
        Set<String> removeSet = def.getDef(firstSymbol);
        if (removeSet == null) {
          values.remove(firstSymbol);
        }
        else
          values.removeAll(removeSet);
      }
      else {
        throw new RegexException("Error: only + and - is allowed in expression");
      }
      // Drops the token from exp, with quoting so "." is literal, so the next character is the
      // operator: "/abc-x" becomes "/-x", operator '-' at index 1, leaving "x".
      exp = exp.replaceFirst(java.util.regex.Pattern.quote(firstSymbol), "");
      try
      {
        if (exp.length() > 0)
          if (deleted) {
            operator = exp.charAt(1);
            exp = exp.substring(2);
          }
          else {
            operator = exp.charAt(0);
            exp = exp.substring(1);
          }
      }
      catch (Exception e)
      {
        System.err.println(e.getMessage());
      }
    }
  }

  public boolean hasCompiled() {
    return compiled;
  }

  public FSM getFsm() {
    return fsm;
  }

  /**
   * On failure only the string is restored; fsm and compiled stay as they were, since a failed
   * compile does not reach their assignment.
   */
  public void setRegex(String newRegex) throws RegexException {
    String oldRegexString = regexString;
    regexString = newRegex;
    try {
      compile();
    }
    catch (RegexException e)
    {
      regexString = oldRegexString;
      throw e;
    }
  }

  public String toString() {
    return regexString;
  }
}
