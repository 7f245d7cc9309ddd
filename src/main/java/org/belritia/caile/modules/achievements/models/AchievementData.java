/*
 * Models one achievement as a named, ordered list of levels identified by section and id. The
 * constructor scans for the first achieved level and caches its index and level.
 * withCompletedLevel returns a rebuilt copy in which the chosen index and every later index are
 * achieved. A lower index is therefore a higher tier, and the first achieved index is the highest
 * one reached. The static XML reader and writer store section, id, name and levels, but not icons.
 */
package org.belritia.caile.modules.achievements.models;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AchievementData {
  private final String section;
  private final String id;
  private final String name;
  private final List<AchievementLevel> levels;
  private AchievementLevel highestLevel;
  /**
   * Index of the first achieved level, or -1 when none is achieved.
   */
  private int highest;
  
  public AchievementData(String section, String id, String name, List<AchievementLevel> levels) {
    this.section = section;
    this.id = id;
    // name and levels must be non-null, and levels must be non-empty. section and id may be null,
    // since equality uses null-safe comparison.
    this.name = Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(levels);
    this.levels = ImmutableList.copyOf(levels);
    Preconditions.checkArgument(!levels.isEmpty());
    
    // Example with three levels flagged [false, true, true]: the scan stops at i = 1, so highest =
    // 1 and highestLevel is the second level.
    highest = -1;
    for (int i = 0; i < this.levels.size(); i++) {
      if (this.levels.get(i).isAchieved()) {
        highest = i;
        break;
      }
    }
    
    if (highest != -1) {
      highestLevel = this.levels.get(highest);
    } else {
      // With no level achieved, highestLevel falls back to the last and lowest level while highest
      // stays -1.
      highestLevel =  Iterables.getLast(levels);
    }
  }
  
  /**
   * Hashing and equality ignore name and progress, so copies with different completed levels count
   * as equal in sets and map keys.
   */
  @Override public int hashCode() {
    return Objects.hashCode(section, id);
  }
  
  @Override public boolean equals(Object obj) {
    if (this == obj) 
      return true;
    if (!(obj instanceof AchievementData)) 
      return false;
    AchievementData that = (AchievementData)obj;
    return Objects.equal(section, that.section) && Objects.equal(id, that.id);
  }
  
  public String getSection() {
    return section;
  }
  
  public String getId() {
    return id;
  }
  
  public String getName() {
    return name;
  }
  
  public List<AchievementLevel> getLevels() {
    return levels;
  }
  
  public AchievementLevel getHighestLevelAchieved() {
    return highestLevel;
  }
  
  public int getHighestIndexAchieved() {
    return highest;
  }
  
  public AchievementData withCompletedLevel(int index) {
    // checkPositionIndex accepts index == size. In that case no i satisfies i >= index, so every
    // level ends up unachieved. A negative index throws IndexOutOfBoundsException.
    Preconditions.checkPositionIndex(index, this.levels.size());
    ArrayList<AchievementLevel> levels = Lists.newArrayListWithCapacity(this.levels.size());
    for (int i = 0; i < this.levels.size(); i++) {
      AchievementLevel level = this.levels.get(i);
      // Rebuilds every level so that flags beyond index are set and earlier ones are cleared,
      // keeping descriptions and icons. With four levels and index 2, the flags become [false,
      // false, true, true].
      level = new AchievementLevel(level.getDescription(), level.getIcon(), i >= index);
      levels.add(level);
    }
    return new AchievementData(section, id, name, levels);
  }
  
  @Override public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("section", section)
        .add("id", id)
        .add("name", name)
        .add("highest", highest)
        .add("levels", levels)
        .toString();
  }
  
  public static final XmlWriter.ValueWriter<AchievementData> VALUE_WRITER = new XmlWriter.ValueWriter<AchievementData>() {
    @Override public void writeXml(XmlWriter out, AchievementData o) throws XMLStreamException {
      out.writeElement("section", o.section);
      out.writeElement("id", o.id);
      out.writeElement("name", o.name);
      out.writeCollection(o.levels, "levels", "level", AchievementLevel.VALUE_WRITER);
    }
  };
  
  /**
   * Fields must be read in the order VALUE_WRITER wrote them. Levels come back without icons. A
   * stored empty levels collection makes the constructor throw IllegalArgumentException.
   */
  public static final XmlReader.ValueReader<AchievementData> VALUE_READER = new XmlReader.ValueReader<AchievementData>() {
    @Override public AchievementData readXml(XmlReader in) throws XMLStreamException {
      String section = in.readStringElement("section");
      String id = in.readStringElement("id");
      String name = in.readStringElement("name");

      List<AchievementLevel> levels = in.readCollectionElement("levels", "level", AchievementLevel.VALUE_READER, new ArrayList<AchievementLevel>());
      
      return new AchievementData(section, id, name, levels);
    }
  }; 
}
