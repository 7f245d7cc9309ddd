/*
 * Matches a Sequence against a compiled pattern by feeding every item of every itemset, in order,
 * through one automaton walk, so itemset boundaries play no part in matching. makeDef builds a
 * default Definition for numeric item names.
 */
package org.ellatec.seqmine.spam.regex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.ellatec.seqmine.spam.data.Itemset;
import org.ellatec.seqmine.spam.data.Sequence;

public class SequenceRegex extends Regex
{
  /**
   * Holds the same Definition passed to the superclass.
   */
  public Definition def;

  public SequenceRegex(String regex, Definition init_def)
  {
    super(regex, init_def);
    def = init_def;
  }

  /**
   * Defines "0" to "399" each as itself and "." as all 400, so "." accepts any of them and "-5"
   * any but "5".
   */
  public static Definition makeDef()
  {
    Definition def = new Definition();

    int numItems = 400;
    HashSet hs = new HashSet();
    for (int i = 0; i < numItems; i++) {
      def.addDef(i + "");
      hs.add(i + "");
    }
    def.addDef(".", hs);
    return def;
  }

  /**
   * Fails as soon as an item has no transition, and succeeds only if the walk ends on a finishing
   * state: pattern "1.*" accepts {1},{7, 8}. An empty sequence matches only when the start state
   * is finishing.
   */
  public boolean match(Sequence seq)
    throws RegexException
  {
    if (!compiled) {
      throw new RegexException("The regex has not been compiled yet!!");
    }
    ArrayList itemSets = seq.getSeq();
    Iterator itemSetsIter = itemSets.iterator();
    State start = fsm.getStart();
    State currState = start;

    while (itemSetsIter.hasNext()) {
      Itemset itemset = (Itemset)itemSetsIter.next();
      ArrayList items = itemset.getItems();
      Iterator itemsIter = items.iterator();
      boolean canProceed = true;
      while (itemsIter.hasNext()) {
        String item = (String)itemsIter.next();
        State nextState = currState.nextState(item);
        if (nextState == null) {
          canProceed = false;
          break;
        }
        currState = nextState;
      }
      if (!canProceed) {
        return false;
      }
    }
    if (currState.isFinish()) {
      return true;
    }
    return false;
  }
}
