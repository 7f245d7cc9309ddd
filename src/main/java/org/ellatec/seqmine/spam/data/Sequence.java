/*
 * Models a sequence as an id plus an ordered list of Itemset elements, and keeps a running count
 * of items over all elements. That count grows only in addItemset, so elements added through the
 * list from getSeq, or itemsets changed after adding, leave totalItem unchanged. replicate copies
 * each itemset into a new Sequence with the same id, and toString and toStr render the elements
 * with chosen delimiters.
 */
package org.ellatec.seqmine.spam.data;

import java.util.ArrayList;
import java.util.Iterator;

public class Sequence
{
  private ArrayList seq = new ArrayList();
  private int totalItem = 0;
  private String id;

  public Sequence(String idStr) {
    id = idStr;
  }

  public String getID() {
    return id;
  }

  public void addItemset(Itemset newItemset) {
    seq.add(newItemset);
    totalItem += newItemset.size();
  }

  /**
   * Throws on an empty sequence, since get(-1) is out of range.
   */
  public Itemset getLastItem()
  {
    return (Itemset)seq.get(seq.size() - 1);
  }

  public ArrayList getSeq() {
    return seq;
  }

  public int length()
  {
    return seq.size();
  }

  public int totalItem() {
    return totalItem;
  }

  public Sequence replicate()
  {
    Sequence dSeq = new Sequence(id);
    Iterator iter = seq.iterator();
    while (iter.hasNext()) {
      Itemset itemset = (Itemset)iter.next();
      dSeq.addItemset(itemset.replicate());
    }
    return dSeq;
  }

  /**
   * Empty gives "(-)"; elements {a, b} and {c} give "({a b};{c})".
   */
  public String toString()
  {
    String seqStr = "(";

    if (seq.size() == 0)
    {
      seqStr = seqStr + "-";
    } else {
      seqStr = seqStr + toStr("{", "}", " ", ";");
    }

    seqStr = seqStr + ")";
    return seqStr;
  }

  /**
   * Separators go only between neighbours, never after the last item or the last element.
   */
  public String toStr(String itemsGrpLeft, String itemsGrpRight, String itemSep, String elSep)
  {
    String seqStr = "";
    Iterator seqIter = seq.iterator();

    while (seqIter.hasNext()) {
      Itemset items = (Itemset)seqIter.next();
      Iterator itemIter = items.getItems().iterator();

      seqStr = seqStr + itemsGrpLeft;
      while (itemIter.hasNext()) {
        seqStr = seqStr + itemIter.next();
        if (itemIter.hasNext()) {
          seqStr = seqStr + itemSep;
        }
      }
      seqStr = seqStr + itemsGrpRight;
      if (seqIter.hasNext())
        seqStr = seqStr + elSep;
    }
    return seqStr;
  }
}
