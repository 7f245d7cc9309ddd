/*
 * Holds the ordered list of string items that make up one element of a sequence, kept in insertion
 * order with duplicates allowed. Other classes read and walk the live list through getItems, so
 * changes made through that list show up here. replicate builds a new list holding the same
 * strings, equals compares item by item in order, and lessThan checks the last item against a
 * candidate by string order.
 */
package org.ellatec.seqmine.spam.data;

import java.util.ArrayList;
import java.util.Iterator;

public class Itemset
{
  private ArrayList items;

  public Itemset()
  {
    items = new ArrayList();
  }

  public Itemset(String firstItem)
  {
    items = new ArrayList();
    items.add(firstItem);
  }

  public void addItem(String newItem)
  {
    items.add(newItem);
  }

  public void addItem(Itemset newItems)
  {
    Iterator iter = newItems.getItems().iterator();
    while (iter.hasNext()) {
      String newItem = (String)iter.next();
      items.add(newItem);
    }
  }

  /**
   * Removes only the first item equal to oldItem, and does nothing when none matches.
   */
  public void removeItem(String oldItem)
  {
    Iterator iter = items.iterator();
    String item = null;
    while (iter.hasNext()) {
      String thisItem = (String)iter.next();
      if (oldItem.equals(thisItem)) {
        item = thisItem;
        break;
      }
    }
    if (item != null) {
      items.remove(item);
    }
  }

  public ArrayList getItems()
  {
    return items;
  }

  public Itemset replicate()
  {
    Itemset replica = new Itemset();
    Iterator iter = items.iterator();
    while (iter.hasNext()) {
      replica.addItem((String)iter.next());
    }
    return replica;
  }

  public boolean contain(String item)
  {
    Iterator iter = items.iterator();
    while (iter.hasNext()) {
      String thisItem = (String)iter.next();
      if (item.equals(thisItem)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses String.compareTo, so the order is lexicographic: last item "10" is less than "9". An
   * empty itemset makes items.get(-1) throw.
   */
  public boolean lessThan(String item)
  {
    String lastItem = (String)items.get(items.size() - 1);
    if (lastItem.compareTo(item) < 0) {
      return true;
    }
    return false;
  }

  /**
   * This overload takes an Itemset, so it is chosen only when the argument's static type is
   * Itemset. Because it compares position by position, {a, b} and {b, a} are unequal.
   */
  public boolean equals(Itemset is) {
    if (is.getItems().size() != items.size()) {
      return false;
    }
    Iterator myIter = items.iterator();
    Iterator otherIter = is.getItems().iterator();
    while (myIter.hasNext()) {
      String myItem = (String)myIter.next();
      String otherItem = (String)otherIter.next();
      if (!otherItem.equals(myItem)) {
        return false;
      }
    }
    return true;
  }

  public int size() {
    return items.size();
  }

  /**
   * Items ["a", "b"] print as "{a, b}", with the trailing ", " trimmed; an empty itemset prints
   * "{-}".
   */
  public String toString()
  {
    StringBuffer itemBuffer = new StringBuffer("{");
    if (items.size() != 0) {
      Iterator iter = items.iterator();
      while (iter.hasNext()) {
        itemBuffer.append((String)iter.next());
        itemBuffer.append(", ");
      }
      itemBuffer.delete(itemBuffer.length() - 2, itemBuffer.length());
      itemBuffer.append("}");
    } else {
      itemBuffer.append("-}");
    }

    return itemBuffer.toString();
  }
}
