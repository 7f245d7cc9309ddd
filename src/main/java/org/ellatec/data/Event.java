package org.ellatec.data;

import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.CollectionHelper;
import org.ellatec.seqmine.mdml.Taxonomy;
import org.ellatec.seqmine.spam.data.Itemset;

/**
 * An ordered set of items keyed by item id, with an id, optional timestamp and metadata.
 * Iteration, string output and regex output all follow the order in which items were first added.
 */
public class Event implements Iterable<Item> {

  /***
   * The metadata key for the bbmap score of the event.
   */
  public static final String METADATA_KEY_BBMAP_SCORE = "bbmap_score";

  /***
   * The metadata key for the session timestamp of the event.
   */
  public static final String METADATA_KEY_SESSION_TIMESTAMP = "session_timestamp";
  
  /***
   * The metadata key for the timestamp offset of the event.
   */
  public static final String METADATA_KEY_TIMESTAMP_OFFSET = "timestamp_offset";

  //the event metadata
  protected MetaData metadata = new MetaData();

  //The items in the event
  protected LinkedHashMap<UUID, Item> items = new LinkedHashMap<UUID, Item>();

  //assigned id
  protected final UUID id;

  //any timestamp associated with the event (in millisecond Unix time)
  protected final Date timestamp;
  /**
   * The brackets are literal, so text parsed or printed with this pattern carries them around the
   * date.
   */
  public static final SimpleDateFormat dateFormat=new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]");

  /**
   * Create a new transaction with the given timestamp
   *
   * @param timestamp the time of the event in milliseconds (the timestamp is null if it cannot be parsed)
   */
  public Event(String timestamp) {
    this(timestamp, null);
  }

  /**
   * Create a new transaction with the given timestamp
   *
   * @param timestamp the time of the event in milliseconds (the timestamp is null if it cannot be parsed)
   * @param id if not null, set the id to be this, otherwise it is auto assigned
   */

  public Event(String timestamp, UUID id) {
    if (id == null) {
      this.id = UUID.randomUUID();
    } else {
      this.id = id;
    }

    Date tempTimestamp;
    // A null or non-numeric string makes parseLong throw NumberFormatException, so the timestamp
    // becomes null rather than the constructor failing. For example, "1000" gives one second after
    // the epoch.
    try {
      tempTimestamp = new Date(Long.parseLong(timestamp));
    } catch (NumberFormatException e) {
      tempTimestamp = null;
    }

    this.timestamp = tempTimestamp;
  }

  /**
   * Create a new transaction with the given timestamp
   * @param timestamp the time of the event (can be null)
   */
  public Event(Date timestamp) {
    this(timestamp, null);
  }

  /**
   * Create a new transaction with the given timestamp
   * @param timestamp the time of the event (can be null)
   * @param id if not null, set the id to be this, otherwise it is auto assigned
   */
  public Event(Date timestamp, UUID id) {
    if (id == null) {
      this.id = UUID.randomUUID();
    } else {
      this.id = id;
    }

    this.timestamp = timestamp;
  }

  /**
   * Create a new Event from a String
   * @param evStr the string representing the event
   * @param itemSepRX the regular expression separating items, used to split
   * @param dateFormat the format for the date
   * @param id  if not null, set the id to be this, otherwise it is auto assigned
   */
  public Event(String evStr, String itemSepRX, String dateFormat, UUID id) {
    if (id == null) {
      this.id = UUID.randomUUID();
    } else {
      this.id = id;
    }

    if (dateFormat == null || dateFormat.trim().isEmpty()) {
      timestamp = null;
    } else {
      // Parsing starts at index 0 and records where the date ends, so only the text after the date
      // is split into items. parse returns null instead of throwing when the prefix doesn't match,
      // and then the whole string is kept as items.
      ParsePosition pos = new ParsePosition(0);
      timestamp = new SimpleDateFormat(dateFormat).parse(evStr, pos);
      if (timestamp != null) {
        evStr = evStr.substring(pos.getIndex());
      }
    }

    // An empty string splits into one empty piece, so it yields one item with an empty value.
    String[] items = evStr.split(itemSepRX);
    addItems(items);
  }
  
  public Event(Itemset is, Date timestamp, UUID id) {
    if (id == null) {
      this.id = UUID.randomUUID();
    } else {
      this.id = id;
    }
    
    // Unlike the other constructors, a null timestamp here becomes the current time.
    if( timestamp == null )
      this.timestamp = new Date();
    else
      this.timestamp = timestamp;
    
    ArrayList<String> itemStrs = is.getItems();
    for( String item : itemStrs ) {
      Item i = new Item(item);
      items.put(i.getID(), i);
    }
  }
  
  

  /**
   * Create a new Event from a string using the default separators
   * @param evStr the string representing the event
   */
  public static Event fromStr(String evStr) {
    return new Event(evStr, Dataset.DEFRegexItemSep, null, null );
  }
  
  /**
   * The copy keeps this event's id, and each copied item keeps its own id. Metadata is cloned and
   * items are deep-copied, so changes to the copy's items don't reach this event. The Date object
   * is shared.
   */
  protected Event(Event other) {
    metadata = other.metadata.clone();
    items = new LinkedHashMap<UUID, Item>();
    id = other.id;
    timestamp = other.timestamp;

    for (Item item : other.items.values()) {
      addItem(item.deepCopy());
    }

  }
  
  /**
   * 
   * @return a copy of this event
   */
  public Event deepCopy() {
    Event newEvent = new Event(this);
    return newEvent;
  }
  
  /**
   * 
   * @return a copy of this event without the items
   */
  public Event emptyCopy() {
    // Same id and timestamp, cloned metadata, no items.
    Event copy = new Event(timestamp, id);
    copy.metadata = metadata.clone();
    return copy;
  }

  /**
   * Add an item to the transaction
   * @param item the item to add
   */
  public void addItem(Item item) {
    // An item whose id is already present replaces the stored item but keeps the original position
    // in the order.
    items.put(item.getID(), item);
  }

  /**
   * Convenience method:
   * Add the items as strings
   * @param items the item values
   */
  public void addItems(String[] items) {
    for (String i : items) {
      Item item = new Item(i);
      addItem(item);
    }
  }

  public UUID getID() {
    return id;
  }

  public MetaData getMetadata() {
    return metadata;
  }

  /*
   * GETTERS
   */
  /**
   * @return a copy of the list of items in the transaction
   */
  public List<Item> getItems() {
    // A new list on each call, so adding to it doesn't change the event. The items in it are the
    // stored objects, not copies.
    return Lists.newArrayList(items.values());
  }
  
  public List<String> getItemValues() {
    List<String> itemVals = new ArrayList<String>();
    Collection<Item> theItems = items.values();
    for (Item curItem : theItems) {
      itemVals.add(curItem.getValue());
    }

    return itemVals;
  }

  public void setMetadata(MetaData metadata) {
    this.metadata = metadata;
  }

  /**
   * Get the item with the given id
   * @param id the item id
   * @return the item, or null if there is none
   */
  public Item getItem(UUID id) {
    return items.get(id);
  }

  /**
   * Get all items that match the value
   * @param val the value to match
   * @return items where val.equals( item.value )
   */
  public List<Item> getItemsByVal(String val) {
    // val must not be null. compareTo == 0 matches exactly the strings equal to val. The result is
    // a new list, empty when nothing matches.
    ArrayList<Item> items = new ArrayList<Item>();
    for (Item curItem : this.items.values()) {
      if (val.compareTo(curItem.getValue()) == 0) {
        items.add(curItem);
      }
    }
    return items;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  /*
   * Iterable implementation
   */
  /**
   * Iterate over the items in the transaction
   * @return an iterator that cannot be used to modify the set of items
   */
  @Override
  public Iterator<Item> iterator() {
    // The view is read-only, so remove() throws UnsupportedOperationException. It still reflects
    // the live items, so adding items while iterating makes the iterator fail.
    return Collections.unmodifiableCollection(items.values()).iterator();
  }

  /*
   * Size
   */
  /**
   * @return The number of items
   */
  public int size() {
    return items.size();
  }

  /**
   * Apply the marks to all items, or only to those whose value is in itemVals if it is not null
   */
  public void applyItemMarks(List<String> markKeys, List<String> itemVals, String markDelim) {
    // A null itemVals marks every item; otherwise only items whose current value is listed. The
    // check uses the value before marking, since marking can change it.
    for (Item curItem : items.values()) {
      if (itemVals != null && !itemVals.contains(curItem.getValue())) {
        continue;
      }

      curItem.applyMarks(markKeys, markDelim);
    }
  }

  /**
   * Get a string representation using the default separators
   * @return a string of the items separated by the default item separator
   */
  @Override
  public String toString() {
    return toStr(Dataset.DEFStrItemSep, (DateFormat)null, null, null, null, null);
  }

  /**
   * Get a string representing this transaction
   * @param itemDelimiter
   * @param dateFormat
   * @param markDelimiter
   * @param markKeys
   * @param metadataDelimiter
   * @param metadataKeys
   * @return a string representing this transaction
   */
  public String toStr(String itemDelimiter, DateFormat dateFormat, String markDelimiter,
      String[] markKeys, String metadataDelimiter, String[] metadataKeys) {
    // The timestamp is written only when there is at least one item, and directly before the first
    // item with no delimiter. An event with no items prints "".
    Iterator<Item> iter = items.values().iterator();
    StringBuilder sb = new StringBuilder();
    if (iter.hasNext()) {
      if (dateFormat != null && timestamp != null) {
        sb.append(dateFormat.format(timestamp));
      }
      sb.append(iter.next().toStr(markDelimiter, markKeys, metadataDelimiter, metadataKeys));
    }

    while (iter.hasNext()) {
      sb.append(itemDelimiter);
      sb.append(iter.next().toStr(markDelimiter, markKeys, metadataDelimiter, metadataKeys));
    }

    return sb.toString();
  }

  /**
   * Get a regular expression that will match all itemsets that are permutations of the items
   * in this itemset
   * @param eventSep the separator between events (gaps may not cross it)
   * @param itemSep the separator between items (delimits item tokens in the regex)
   * @return  a regular expression that matches this itemset
   */
  public String toRegex(char eventSep, char itemSep) {
    // Characters that get a backslash when used as a separator.
    String metaChars = "([{\\^$|)?*+.";
    StringBuilder sb = new StringBuilder();
    CollectionHelper<Item> util = new CollectionHelper<Item>();
    HashSet<Item> itemSet = new HashSet<Item>(items.values());

    //handle the meta-characters in the separators
    String itemSepRx = "" + itemSep;
    if( metaChars.indexOf(itemSep) >= 0 ) {
      itemSepRx = "\\" + itemSep;
    }

    String eventSepRx = "" + eventSep;
    if( metaChars.indexOf(eventSep) >= 0 ) {
      eventSepRx = "\\" + eventSep;
    }

    //gap regular expression:
    //a gap in the middle of the item matches any sequence that can not contain the event separator
    //and that ends with the item separator
    //gapStr ends with *? so that gaps match as few characters as possible
    String gapStr = "(?:[^" + eventSepRx + itemSepRx + "]*?" + itemSepRx + ")*?";
    //the last gap should not end with the itemSeparator
    String lastGapStr = "(?:" + itemSepRx + "[^" + eventSepRx + "]*)?";

    //get all orderings (using lists)
    HashSet<LinkedList<Item>> itemOrderings = util.getAllOrders(itemSet);

    //for each ordering, create a set of matching item regular expressions,
    //and join them with the gap expression
    sb.append("(?:");
    boolean isFirstOrdering = true;
    // With eventSep ';' and itemSep ',' the gap is "(?:[^;,]*?,)*?" and the tail is "(?:,[^;]*)?".
    // For items a and b, one ordering gives "(?:GAP a,GAP b TAIL)"; orderings are joined with "|"
    // in one group, so the items may appear in any order with other items between them but not
    // across an event separator.
    for (LinkedList<Item> curOrder : itemOrderings) {
      if(!isFirstOrdering) {
        sb.append("|");
      }

      isFirstOrdering = false;
      sb.append("(?:");
      // The leading gap lets whole items, each ending in the item separator, come before the first
      // matched item.
      sb.append(gapStr);
      boolean isFirstItem = true;
      for (Item curItem : curOrder) {
        //skip the gap for the first item
        //for all items excluding the first
        //  and add the gap
        if (!isFirstItem) {
          sb.append(itemSepRx + gapStr);
        }

        isFirstItem = false;
        sb.append(curItem.toRegex());
      }
      // The tail allows further items after the last match without requiring a trailing separator.
      sb.append(lastGapStr);
      sb.append(")");
    }
    sb.append(")");

    return sb.toString();
  }

  public String toRegexPattern(char eventSep, char itemSep, Taxonomy tax, String dimensionSeparator, String levelSeparator) {
    DataToRegex convert = new DataToRegex(String.valueOf(eventSep),String.valueOf(itemSep),tax, dimensionSeparator, levelSeparator);
    return convert.toRegexPattern(this);
  }

  public String toRegexMatcher(String itemSeparator, Taxonomy tax, String dimensionSeparator, String levelSeparator) {
    StringBuilder sb=new StringBuilder();
    boolean first=true;
    // Item matchers are joined by itemSeparator in item order; an event with no items gives "".
    for ( Item item : items.values()) {
      if (first)
        first=false;
      else
        sb.append(itemSeparator);
      String itemStr=item.toRegexMatcher(tax, dimensionSeparator, levelSeparator);
      sb.append(itemStr);
    }

    return sb.toString();
  }

  public String toStrEvent(String colDelimiter, boolean verbose) {
    Iterator<Item> iter=items.values().iterator();
    StringBuilder sb=new StringBuilder();
    if(iter.hasNext()) {
      // The timestamp is written as epoch milliseconds, or as the literal text "null". With
      // delimiter "," an event at 1000 ms with items a and b gives "1000,a,b" plus any metadata
      // text each item prints. An empty event gives "".
      if (timestamp==null) {       
        sb.append("null");
      } else {   
          sb.append(timestamp.getTime());      
      }
      sb.append(colDelimiter);
      sb.append(iter.next().toStr(null, null, null, null));
    }
    while(iter.hasNext()) {
      sb.append(colDelimiter).append(iter.next().toStr(null, null, null, null));
    }
    return sb.toString();
  }
}
