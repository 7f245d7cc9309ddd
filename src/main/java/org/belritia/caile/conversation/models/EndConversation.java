package org.belritia.caile.conversation.models;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.time.LocalDateTime;

import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Agent;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/** Signifies that the conversation has been terminated. */
@Immutable
public class EndConversation extends ConversationEvent {
  
  /**
   * Create a new 'end-conversation' event.
   * @param timestamp The time this event occurred.
   * @param source The source of this event.
   */
  public EndConversation(LocalDateTime timestamp, Agent source) {
    super(timestamp, source);
  }
  
  /** Read this object in as XML. */
  public static EndConversation readXml(XmlReader in, LocalDateTime timestamp, Agent source) throws XMLStreamException {
    // There is no payload, so nothing more is read from the input.
    return new EndConversation(timestamp, source);
  }
  
  /** Write this object out as XML. */
  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException {
    super.writeXml(out);
    // This string must match the one ConversationEvent.readXml dispatches on.
    out.writeElement("type", "end-conversation");
  }
  
  /**
   * A StartConversation with the same timestamp and source is not equal, because of the instanceof
   * test.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o instanceof EndConversation) {
      EndConversation that = (EndConversation)o;
      return this.timestamp.equals(that.timestamp) &&
             this.source.equals(that.source);
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // Uses the same fields as equals.
    return Objects.hashCode(timestamp, source);
  }
  
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                      .add("timestamp", timestamp)
                      .add("source", source)
                      .toString();
  }
}
