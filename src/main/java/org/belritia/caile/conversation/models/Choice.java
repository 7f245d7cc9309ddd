package org.belritia.caile.conversation.models;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * A discrete conversation choice.
 */
@Immutable
public class Choice {
  public final String name;
  public final String text;
  
  /**
   * Create a new choice.
   * @param name Identifying name for this choice. Cannot be blank.
   * @param text Detailed text for this choice. Cannot be blank.
   */
  public Choice(String name, String text) {
    // Null is treated as blank, and the check trims, so a whitespace-only name or text also fails
    // with IllegalArgumentException rather than NullPointerException.
    Preconditions.checkArgument(!Strings.nullToEmpty(name).trim().isEmpty(), "name cannot be blank");
    Preconditions.checkArgument(!Strings.nullToEmpty(text).trim().isEmpty(), "text cannot be blank");
    this.name = name;
    this.text = text;
  }
  
  /** @return identifying name for this choice */
  public String getName() {
    return name;
  }
  
  /** @return detailed text for this choice */
  public String getText() {
    return text;
  }
  
  /**
   * The display form is the text, not the name.
   */
  @Override
  public String toString() {
    return text;
  }
  
  /** Write this object out as XML. */
  public void writeXml(XmlWriter out) throws XMLStreamException {
    // Keep this order in step with readXml, which reads name and then text.
    out.writeElement("name", name);
    out.writeElement("text", text);
  }
  
  /** Read this object in as XML. */
  public static Choice readXml(XmlReader in) throws XMLStreamException {
    String name = in.readStringElement("name");
    String text = in.readStringElement("text");
    // Blank values from XML go through the constructor checks and fail with
    // IllegalArgumentException, not XMLStreamException.
    return new Choice(name, text);
  }
  
  /** For writing a list of these objects. */
  public static final XmlWriter.ValueWriter<Choice> VALUE_WRITER = new XmlWriter.ValueWriter<Choice>() {
    @Override
    public void writeXml(XmlWriter out, Choice o) throws XMLStreamException {
      o.writeXml(out);
    }
  };
  
  /** For reading a list of these objects. */
  public static final XmlReader.ValueReader<Choice> VALUE_READER = new XmlReader.ValueReader<Choice>() {
    @Override
    public Choice readXml(XmlReader in) throws XMLStreamException {
      return Choice.readXml(in);
    }
  };
}
