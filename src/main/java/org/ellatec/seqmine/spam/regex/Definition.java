/*
 * Maps each symbol name to the set of values it stands for, so one symbol in a pattern can mean
 * several items. addDef either stores a given set or makes a symbol stand only for itself.
 * Regex.parse relies on contains and getDef to resolve every token.
 */
package org.ellatec.seqmine.spam.regex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Definition
{
  private Map<String, Set<String>> symbolMap = new HashMap<String, Set<String>>();

  public void addDef(String symbol, Set<String> def) {
    symbolMap.put(symbol, def);
  }

  /**
   * Makes the symbol stand only for itself, replacing any earlier definition of it.
   */
  public void addDef(String symbol) {
    Set<String> def = new HashSet<String>();
    def.add(symbol);
    symbolMap.put(symbol, def);
  }

  /**
   * Returns null for an unknown symbol or one mapped to null.
   */
  public Set<String> getDef(String symbol) {
    if (symbolMap.get(symbol) instanceof Set) {
      return symbolMap.get(symbol);
    }
    return null;
  }

  /**
   * A symbol stored with a null set counts as absent here.
   */
  public boolean contains(String symbol)
  {
    if (symbolMap.get(symbol) != null) {
      return true;
    }
    return false;
  }

  /**
   * One line per symbol: the name, a tab, then its values each followed by a space, in HashMap
   * order.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    Iterator<String> iter = symbolMap.keySet().iterator();
    while (iter.hasNext()) {
      String key = iter.next();
      buf.append(key + "\t");
      try
      {
        Set<String> values = symbolMap.get(key);
        Iterator<String> valuesIter = (values == null ? new HashSet<String>() : values).iterator();
        while (valuesIter.hasNext()) {
          buf.append(valuesIter.next() + " ");
        }
      }
      catch (ClassCastException e)
      {
      }
      buf.append("\n");
    }
    return buf.toString();
  }
}
