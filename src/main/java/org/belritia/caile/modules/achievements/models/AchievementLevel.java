/*
 * Represents one tier of an achievement: a required description, an optional icon and an achieved
 * flag. The static XML writer and reader handle only the description and the flag. A level read
 * back from XML therefore always has a null icon.
 */
package org.belritia.caile.modules.achievements.models;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;
import javax.swing.ImageIcon;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AchievementLevel {
  private final String description;
  /**
   * May be null, as the constructor permits.
   */
  private final ImageIcon image;
  private boolean achieved;
  
  public AchievementLevel(String desc, @Nullable ImageIcon image, boolean achieved) {
    // A null description throws NullPointerException. The icon is not checked.
    this.description = Preconditions.checkNotNull(desc);
    this.image = image;
    this.achieved = achieved;
  }
  
  public String getDescription() {
    return description;
  }
  
  public ImageIcon getIcon() {
    return image;
  }

  public boolean isAchieved() {
    return achieved;
  }
  
  @Override public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("desc", description)
        .add("achieved", achieved)
        .toString();
  }
  
  public static final XmlWriter.ValueWriter<AchievementLevel> VALUE_WRITER = new XmlWriter.ValueWriter<AchievementLevel>() {
    @Override public void writeXml(XmlWriter out, AchievementLevel o) throws XMLStreamException {
      out.writeElement("description", o.description);
      // Elements are written in the order description, then achieved, matching the read order in
      // VALUE_READER.
      out.writeElement("achieved", o.achieved);
    }
  };
  
  public static final XmlReader.ValueReader<AchievementLevel> VALUE_READER = new XmlReader.ValueReader<AchievementLevel>() {
    @Override public AchievementLevel readXml(XmlReader in) throws XMLStreamException {
      String desc = in.readStringElement("description");
      boolean achieved = in.readBooleanElement("achieved");
      // Icons are not stored in XML, so they must be restored from elsewhere if needed.
      return new AchievementLevel(desc, null, achieved);
    }
  };
}
