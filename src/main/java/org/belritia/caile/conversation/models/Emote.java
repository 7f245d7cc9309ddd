package org.belritia.caile.conversation.models;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.time.LocalDateTime;

import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Agent;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * An agent acts like his or her avatar, for example brushing their hair,
 * picking up an item, sitting down, etc. The method for detecting this 
 * is not specified here, as it may depend on the conversational medium.
 */
@Immutable
public class Emote extends ConversationEvent {
  public final String description;
  
  /**
   * Create a new emote.
   * @param timestamp The time this emote occurred.
   * @param source The source of this emote.
   * @param description A verbal description of the emote. Cannot be empty.
   */
  public Emote(LocalDateTime timestamp, Agent source, String description) {
    super(timestamp, source);
    // Whitespace-only text also fails the check, and null is rejected as IllegalArgumentException.
    Preconditions.checkArgument(!Strings.nullToEmpty(description).trim().isEmpty(), "description cannot be empty");
    this.description = description;
  }
  
  /** @return a verbal description of the emote */
  public String getDescription() {
    return description;
  }
  
  /** Read this object in as XML. */
  public static Emote readXml(XmlReader in, LocalDateTime timestamp, Agent source) throws XMLStreamException {
    // The base reader has already consumed timestamp, source and type, so only the description
    // remains.
    String description = in.readStringElement("description");
    return new Emote(timestamp, source, description);
  }
  
  /** Write this object out as XML. */
  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException {
    // The type element must follow the base fields and precede the description, because
    // ConversationEvent.readXml reads it before handing over.
    super.writeXml(out);
    out.writeElement("type", "emote");
    out.writeElement("description", description);
  }
  
  /**
   * Equality uses every field. No null checks are needed because the constructors reject null
   * values.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o instanceof Emote) {
      Emote that = (Emote)o;
      return this.timestamp.equals(that.timestamp) &&
             this.source.equals(that.source) &&
             this.description.equals(that.description);
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal emotes hash alike.
    return Objects.hashCode(timestamp, source, description);
  }
  
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                      .add("timestamp", timestamp)
                      .add("source", source)
                      .add("description", description)
                      .toString();
  }
}
