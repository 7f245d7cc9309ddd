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

/** A single string of text conveying the controlled agent's intended thought. */
@Immutable
public class Utterance extends ConversationEvent {
  public final String text;
  
  /**
   * Create a new utterance.
   * @param timestamp The time this utterance occurred.
   * @param source The source of this utterance.
   * @param text The natural language text of the utterance. Cannot be empty.
   */
  public Utterance(LocalDateTime timestamp, Agent source, String text) {
    super(timestamp, source);
    // Whitespace-only text also fails the check, and null is rejected as IllegalArgumentException.
    Preconditions.checkArgument(!Strings.nullToEmpty(text).trim().isEmpty(), "text cannot be empty");
    this.text = text;
  }
  
  /** @return the natural language text of the utterance */
  public String getText() {
    return text;
  }
  
  /** Read this object in as XML. */
  public static Utterance readXml(XmlReader in, LocalDateTime timestamp, Agent source) throws XMLStreamException {
    // The base reader has already consumed timestamp, source and type, so only the text remains.
    String text = in.readStringElement("text");
    return new Utterance(timestamp, source, text);
  }
  
  /** Write this object out as XML. */
  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException {
    // The type element must follow the base fields and precede the text, because
    // ConversationEvent.readXml reads it before handing over.
    super.writeXml(out);
    out.writeElement("type", "utterance");
    out.writeElement("text", text);
  }
  
  /**
   * Equality uses every field. No null checks are needed because the constructors reject null
   * values.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o instanceof Utterance) {
      Utterance that = (Utterance)o;
      return this.timestamp.equals(that.timestamp) &&
             this.source.equals(that.source) &&
             this.text.equals(that.text);
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal utterances hash alike.
    return Objects.hashCode(timestamp, source, text);
  }
  
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                      .add("timestamp", timestamp)
                      .add("source", source)
                      .add("text", text)
                      .toString();
  }
}
