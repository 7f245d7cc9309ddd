/*
 * Holds one item as an ordered map of named dimensions, plus a set of the dimension names that are
 * currently active and a delimiter used to join them. The item's value is the active dimension
 * values joined in map order, so turning dimensions on or off changes what getValue, toStr and the
 * regex builders produce. A plain single-value item has one dimension, "defaultPrimaryKey", which
 * is also its primary dimension. Marks are extra dimensions added with putMark; they stay hidden
 * until an applyMarks call activates them.
 */
package org.ellatec.data;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.ellatec.datatools.models.MetaData;
import org.ellatec.seqmine.mdml.HNode;
import org.ellatec.seqmine.mdml.Taxonomy;

public class Item {

  //metadata Keys
  /**
   * The (String) label for the action type, i.e. the column header
   */
  public static final String METADATA_KEY_ACTION_CLASS = "action_class";

  /**
   * The (String) label for the specific action
   */
  public static final String METADATA_KEY_ACTION_ID = "action_id";

  /**
   * The action - NOT the action value (which is in the item value)
   */
  public static final String METADATA_KEY_ACTION = "action";

  /**
   * A string describing the column header
   */
  public static final String METADATA_KEY_ACTION_TYPE = "action_type";

  /**
   * For marking relevant
   */
  public static final String METADATA_KEY_REL_SCORE = "rel_score";
  public static final String METADATA_KEY_BBMAP_SCORE = "bbmap_score";
  public static final String METADATA_KEY_BBMAP_SCORE_CHANGE = "bbmap_score_change";
  public static final String MARK_KEY_REL_SCORE = "rel_score";
  public static final String MARK_REL_SCORE_HIGH = "REL";
  public static final String MARK_REL_SCORE_LOW = "IRR";
  public static final String MARKKEY_MAP_CHANGE = "map_change";
  public static final String MARK_MAP_SCORE_INCREASE = "INC";
  public static final String MARK_MAP_SCORE_DECREASE = "DEC";
  public static final String MARK_MAP_SCORE_NO_CHANGE = "SAME";

  public static final String DEFAULT_DIMENSION_SEPARATOR="-";

  //the item metadata
  protected MetaData metadata = null;

  //the dimensions of the item
  protected LinkedHashMap<String, String> dimensions;

  //the dimensions to use in printing out the item
  protected Set<String> activeDimensions;

  //the string to use to separate dimension
  protected String dimensionDelimiter;

  //the name of the primary dimension
  protected String primaryDimension;

  //the assigned identifier
  protected final UUID id;

  public static Item newSingleDimensionalItem(String value) {
    return new Item(value);
  }

  public static Item newMultiDimensionalItem(String dimensionDelimiter, Map<String, String> dimensions) {
    // An empty map is rejected because setValue reads the first key of dimensions.
    // primaryDimension stays null here, so setValue writes into whichever dimension comes first in
    // the caller's map order.
    Preconditions.checkArgument(!dimensions.isEmpty());

    return new Item(dimensionDelimiter, null, dimensions);
  }

  /**
   * The given map is copied into a LinkedHashMap, which keeps the caller's iteration order. Every
   * given dimension starts active. A null delimiter is rejected because getValue appends it
   * between values.
   */
  private Item(String dimensionDelimiter, UUID id, Map<String, String> dimensions, String primaryDim) {
    Preconditions.checkNotNull(dimensionDelimiter);

    this.metadata = new MetaData();
    this.dimensions = Maps.newLinkedHashMap(dimensions);
    this.activeDimensions = Sets.newHashSet(dimensions.keySet());
    this.dimensionDelimiter = dimensionDelimiter;
    this.primaryDimension=primaryDim;
    if (id == null) {
      this.id = UUID.randomUUID();
    } else {
      this.id = id;
    }
  }

  private Item(String dimensionDelimiter, UUID id, Map<String, String> dimensions) {
    this(dimensionDelimiter,id,dimensions,null);
  }

  public Map<String, String> getDimensions() {
    // Returns a live filtered view rather than a snapshot. Later changes to dimensions or
    // activeDimensions show through it, and inactive entries are hidden.
    return Maps.filterKeys(dimensions, Predicates.in(activeDimensions));
  }

  public Item(String value) {
    this(value, null);
  }

  public Item(String value, UUID id) {
    // A null value is rejected. Because the single dimension is also the primary one, setValue
    // always targets it.
    this(DEFAULT_DIMENSION_SEPARATOR, id, ImmutableMap.of("defaultPrimaryKey", Preconditions.checkNotNull(value)),"defaultPrimaryKey");
  }

  protected Item(Item other) {
    // The metadata is cloned, and the map and active set are copied into new collections, so the
    // copy's dimensions can change without touching this item. The id is kept, so an Event copy
    // re-keys its items under the same UUIDs.
    this.metadata = other.metadata.clone();
    this.dimensions = Maps.newLinkedHashMap(other.dimensions);
    this.activeDimensions = Sets.newHashSet(other.activeDimensions);
    this.dimensionDelimiter = other.dimensionDelimiter;
    this.id = other.id;
    this.primaryDimension=other.primaryDimension;
  }

  public Item deepCopy() {
    return new Item(this);
  }

  public UUID getID() {
    return id;
  }

  public String getMark(String key) {
    // Reads any dimension whether or not it is active, and returns null when the key is absent.
    return dimensions.get(key);
  }

  public String getValue() {
    // Example: dimensions {defaultPrimaryKey=buy, rel_score=REL} with both active and delimiter
    // "-" give "buy-REL". With only the primary dimension active they give "buy", and with no
    // active dimensions they give "".
    StringBuilder sb = new StringBuilder();
    boolean first = true;

    for (Map.Entry<String, String> entry : dimensions.entrySet()) {
      if (!activeDimensions.contains(entry.getKey())) {
        continue;
      }

      if (first) {
        first = false;
      } else {
        sb.append(dimensionDelimiter);
      }

      sb.append(entry.getValue());
    }
    return sb.toString();
  }

  public void setValue(String newValue) {
    setValue(newValue, true);
  }

  public void setValue(String newValue, boolean deactivateMarks) {
    // The first key in insertion order is the fallback when no primary dimension is set. This
    // throws if dimensions is empty.
    String key = dimensions.keySet().iterator().next();
    if (primaryDimension!=null)
      key=primaryDimension;
    // Clearing first hides every mark, so getValue afterwards returns only the new value. With
    // false, the marks that were already active stay visible.
    if( deactivateMarks )
      activeDimensions.clear();
    dimensions.put(key, newValue);
    activeDimensions.add(key);
  }

  public void putMark(String key, String mark) {
    // Adds or overwrites a dimension without activating it. A new key goes to the end of the
    // order, while an existing key keeps its position.
    dimensions.put(key, mark);
  }

  public MetaData getMetadata() {
    return metadata;
  }

  public void setMetadata(MetaData metadata) {
    this.metadata = metadata;
  }

  public void applyMarks(String markDelim, Taxonomy tax) {
    // Rebuilds dimensions in the taxonomy's key order. Keys that are not in the taxonomy are
    // dropped from the map, and any missing key is filled with the name of that key's entry in the
    // taxonomy dimension map.
    dimensionDelimiter = markDelim;
    activeDimensions.addAll(tax.getDimensionKeys());

    // The snapshot is needed because dimensions is cleared on the next line.
    Map<String, String> oldDim = Maps.newHashMap(dimensions);
    dimensions.clear();
    for (String key : tax.getDimensionKeys()) {
      String value = oldDim.get(key);
      if (value == null) {
        value = tax.getDimensionMap().get(key).getName();
      }
      dimensions.put(key, value);
    }
  }

  /**
   * Each listed key that exists is removed and put back, which moves it to the end in list order.
   * Example: dimensions {v=buy, a=x, b=y} with markKeys [b, a] become v, b, a, so the value reads
   * "buy-y-x" with "-". A null list activates every dimension without reordering.
   */
  public void applyMarks(List<String> markKeys, String markDelim) {
    dimensionDelimiter = markDelim;
    if (markKeys != null) {
      activeDimensions.addAll(markKeys);

      for (String key : markKeys) {
        String value = dimensions.remove(key);
        if (value != null) {
          dimensions.put(key, value);
        }
      }
    } else {
      activeDimensions.addAll(dimensions.keySet());
    }


  }

  @Override
  public String toString() {
    return toStr(null,null,null,null);
  }

  public String toRegex() {
    // Quotes the whole toStr output, the value plus its metadata, so the item is matched
    // literally.
    return Pattern.quote(toStr(null,null,null,null));
  }

  public String toRegexMatcher(Taxonomy tax, String dimensionSeparator, String levelSeparator) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;

    for (Map.Entry<String, String> entry : dimensions.entrySet()) {
      if (!activeDimensions.contains(entry.getKey())) {
        continue;
      }

      if (first) {
        first = false;
      } else {
        sb.append(dimensionSeparator);
      }
     
      // Each active value is prefixed with the names of its taxonomy ancestors, each followed by
      // levelSeparator. Dimensions are joined with dimensionSeparator instead of the item's own
      // delimiter.
      HNode node=tax.getNode(entry.getKey(), entry.getValue());      
      for(HNode ancestor : node.ancestors()) {
        sb.append(ancestor.getName());
        sb.append(levelSeparator);
      }
     
      sb.append(entry.getValue());
    }
    return sb.toString();
  }

  public String toRegexPattern(char eventSep, char itemSep, Taxonomy tax, String dimensionSeparator, String levelSeparator) {
    DataToRegex convert = new DataToRegex(String.valueOf(eventSep),String.valueOf(itemSep),tax, dimensionSeparator, levelSeparator);
    return convert.toRegexPattern(this);
  }

  /**
   * Get the item value followed by its metadata.
   * The mark delimiter and mark keys are not used.
   */
  public String toStr(String markDelimiter, String[] markKeys, String metadataDelimiter, String[] metadataKeys) {
    StringBuilder sb = new StringBuilder(getValue());
    sb.append(metadata.toStr(metadataDelimiter, metadataKeys, true));
    
    return sb.toString();
  }
}
