package org.belritia.caile.modules.flowline.models;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Represents a piece of individual content from a reading activity.
 */
public class Content {

  /**
   * Types of content.
   */
  public static enum Type {
    /**
     * Represents a section.
     */
    SECTION,

    /**
     * Represents a page.
     */
    PAGE
  }

  private final Type type;
  private final String id;
  private final String title;

  private Content(Type type, String id, String title) {
    this.type = type;
    this.id = id;
    this.title = title;
  }

  /**
   * Creates a new page content object.
   *
   * @param id The ID of the page content.
   * @param title The title of the page.
   */
  public static Content newPage(String id, String title) {
    return new Content(Type.PAGE, id, title);
  }

  /**
   * Creates a new section content object.
   *
   * @param id The ID of the section content.
   * @param title The title of the section.
   */
  public static Content newSection(String id, String title) {
    return new Content(Type.SECTION, id, title);
  }

  /**
   * Returns the type of this content.
   */
  public Type getType() {
    return type;
  }

  /**
   * Returns the ID of this content.
   */
  public String getId() {
    return id;
  }

  /**
   * Returns the title of this piece of content.
   */
  public String getTitle() {
    return title;
  }

  /**
   * Only the title is printed, so a page and a section with the same title look identical here.
   */
  @Override
  public String toString() {
    return title;
  }

  /**
   * VALUE_WRITER writes type, id and title in that order, and VALUE_READER reads them back in the
   * same order. Change the two together.
   */
  public static final XmlWriter.ValueWriter<Content> VALUE_WRITER = new XmlWriter.ValueWriter<Content>() {
    @Override public void writeXml(XmlWriter out, Content o) throws XMLStreamException {
      out.writeElement("type", o.type);
      out.writeElement("id", o.id);
      out.writeElement("title", o.title);
    }
  };

  /**
   * Builds through the private constructor, so any enum name stored under "type" is accepted, not
   * only the two factory kinds.
   */
  public static final XmlReader.ValueReader<Content> VALUE_READER = new XmlReader.ValueReader<Content>() {
    @Override public Content readXml(XmlReader in) throws XMLStreamException {
      Type type = in.readEnumElement(Type.class, "type");
      String id = in.readStringElement("id");
      String title = in.readStringElement("title");
      return new Content(type, id, title);
    }
  };
}
