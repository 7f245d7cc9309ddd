package org.ellatec.data;

import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ellatec.seqmine.common.SpecialVal;
import org.ellatec.seqmine.mdml.HNode;
import org.ellatec.seqmine.mdml.Taxonomy;

public class DataToRegex {
  private String eventSepRx;
  private String itemSepRx;
  private Taxonomy tax;
  private String dimensionSepEscaped;
  private String levelSepEscaped;
  private String eventSepCharClass;
  private String itemSepCharClass;
  private String dimensionSepCharClass;
  private static final String metaChars = "([{\\^$|)?*+.";

  public DataToRegex(String eventSep, String itemSep, Taxonomy tax,
      String dimensionSeparator, String levelSeparator) {
    // Quoted so the separators match literally in the sequence-level patterns.
    this.eventSepRx = Pattern.quote(eventSep);
    this.itemSepRx = Pattern.quote(itemSep);
    this.tax = tax;
    this.dimensionSepEscaped = Pattern.quote(dimensionSeparator);
    this.levelSepEscaped = Pattern.quote(levelSeparator);
    // The separators also go inside [^...] classes, where only ], ^, \ and - need escaping.
    this.eventSepCharClass = escapeCharacterClassMetaChar(eventSep);
    this.itemSepCharClass = escapeCharacterClassMetaChar(itemSep);
    this.dimensionSepCharClass =
        escapeCharacterClassMetaChar(dimensionSeparator);
  }

  private static final Pattern charClassMetaChars = Pattern.compile("[]^\\\\-]");

  static String escapeCharacterClassMetaChar(String s) {
    Matcher matcher = charClassMetaChars.matcher(s);
    if (!matcher.find())
      return s;
    // Puts a backslash before each match, e.g. "a-b" becomes "a\-b".
    return matcher.replaceAll("\\\\$0"); // escape with '\'
  }

  public String toRegexPattern(Sequence ptrnSeq, int minGap, int maxGap) {
    StringBuilder sb = new StringBuilder();
    // With ";" as the separator, minGap 1 and maxGap 2, this gives "(?:[^;]*+;){1,2}?": whole
    // skipped events, tried fewest first. infGapVal leaves the upper bound open.
    String gapStr =
        "(?:[^" + eventSepCharClass + "]*+" + eventSepRx + "){" + minGap + ",";
    if (maxGap != SpecialVal.infGapVal)
      gapStr += maxGap;
    gapStr += "}?";
    sb.append("(?:");
    boolean isFirst = true;
    for (Event curEv : ptrnSeq) {
      if (!isFirst)
        sb.append(eventSepRx + gapStr);
      isFirst = false;
      sb.append(toRegexPattern(curEv));
    }
    sb.append(")");
    String ptrnStr = sb.toString();
    // The match must start at the string start or a separator and end before a separator or the
    // string end, so partial events never match.
    return "(^|" + eventSepRx + ")" + ptrnStr +
        "(?=" + eventSepRx + "|$)";
  }

  /** Converts the event to a regex string that matches its items in any order,
   * allowing other items in between.
   *
   * @param event
   * @return
   */
  public String toRegexPattern(Event event) {
    StringBuilder sb = new StringBuilder();
    Collection<Item> itemSet = event.items.values();
    // Skips any number of other items before an item, fewest first, without leaving the event.
    String gapStr =
        "(?:[^" + eventSepCharClass + itemSepCharClass + "]*+" + itemSepRx +
            ")*?";
    // Optionally consumes the rest of the event after the last item, possessively.
    String lastGapStr =
        "(?:" + itemSepRx + "[^" + eventSepCharClass + "]*+)?+";
    sb.append("(?:");
    boolean isFirstOrdering = true;
    // One alternative per ordering, so n items give n! branches, e.g. 5 items give 120.
    for (List<Item> curOrder : Collections2.permutations(itemSet)) {
      if (!isFirstOrdering)
        sb.append("|");
      isFirstOrdering = false;
      // Each ordering is a plain group, so a later failure can backtrack into it.
      sb.append("(?:");
      sb.append(gapStr); // gap to start
      boolean isFirstItem = true;
      for (Item curItem : curOrder) {
        if (!isFirstItem)
          sb.append(itemSepRx + gapStr);
        isFirstItem = false;
        sb.append(toRegexPattern(curItem));
      }
      sb.append(lastGapStr); // gap to end
      sb.append(")");
    }
    sb.append(")");
    return sb.toString();
  }

  /** Write regex corresponding to a single item. The initial separator is omitted, since it requires knowledge of preceding items.
   *  Each active dimension value is written with its taxonomy ancestors as prefix.
   *
   * @param item
   * @return
   */
  public String toRegexPattern(Item item) {
    // add an optional part after each value to allow matching deeper levels
    String gapStr = "(?:" + levelSepEscaped + "[^" + eventSepCharClass +
        itemSepCharClass + dimensionSepCharClass + "]*+)?+";
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (Map.Entry<String, String> entry : item.dimensions.entrySet()) {
      // Inactive dimensions are left out. Active ones are joined by the dimension separator, in
      // the map's iteration order.
      if (!item.activeDimensions.contains(entry.getKey()))
        continue;
      if (first) {
        first = false;
      } else {
        sb.append(dimensionSepEscaped);
      }
      HNode node = tax.getNode(entry.getKey(), entry.getValue());
      // Ancestors A and B with value C give "A", "B", "C" joined by the level separator, so a
      // pattern value also matches its descendants.
      for (HNode ancestor : node.ancestors()) {
        sb.append(Pattern.quote(ancestor.getName()));
        sb.append(levelSepEscaped);
      }
      sb.append(Pattern.quote(entry.getValue()));
      sb.append(gapStr);
    }
    return sb.toString();
  }

}
