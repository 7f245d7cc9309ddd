package org.belritia.caile.conversation.models;

import com.google.common.base.Preconditions;

import java.time.LocalDateTime;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Agent;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Some interaction in a conversation between two agents. This includes actions such as
 * conversation start and end, utterances, emotes, etc.
 */
public abstract class ConversationEvent {
  public final LocalDateTime timestamp;
  public final Agent source;
  
  /** Protected constructor for use by subclasses. */
  protected ConversationEvent(LocalDateTime timestamp, Agent source) {
    // Both fields are non-null from here on, so subclass equals and hashCode can dereference them
    // without checks.
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(source);
    this.timestamp = timestamp;
    this.source = source;
  }
  
  /** @return the time this event occurred */
  public LocalDateTime getTimestamp() {
    return timestamp;
  }
  
  /** @return the agent that caused this event */
  public Agent getSource() {
    return source;
  }
  
  /** Write this object out as XML. */
  @OverridingMethodsMustInvokeSuper
  public void writeXml(XmlWriter out) throws XMLStreamException {
    // Base fields are written first, and subclasses then write "type" and their own fields.
    // readXml reads timestamp, source and type in that order before dispatching, so overrides must
    // call super before writing anything.
    out.writeElement("timestamp", timestamp.toString());
    // Only the role is stored, and reading relies on Agent.forRole turning it back into the agent.
    out.writeElement("source", source.getRole());
  }
  
  /** Read this object in as XML. */
  public static ConversationEvent readXml(XmlReader in) throws XMLStreamException {
    in.currentElementName();
    // LocalDateTime has no zone or offset, so none is stored or restored.
    LocalDateTime timestamp = LocalDateTime.parse(in.readStringElement("timestamp"));
    Agent source = Agent.forRole(in.readStringElement("source"));
    String type = in.readStringElement("type");
    
    if (type.equals("start-conversation")) {
      return StartConversation.readXml(in, timestamp, source);
    }
    if (type.equals("end-conversation")) {
      return EndConversation.readXml(in, timestamp, source);
    }
    if (type.equals("utterance")) {
      return Utterance.readXml(in, timestamp, source);
    }
    if (type.equals("emote")) {
      return Emote.readXml(in, timestamp, source);
    }

    // Each new subclass needs a branch here matching the type string it writes.
    throw new XMLStreamException("unknown event type: " + type);
  }
  
  /** For writing a list of these objects. */
  public static final XmlWriter.ValueWriter<ConversationEvent> VALUE_WRITER = new XmlWriter.ValueWriter<ConversationEvent>() {
    @Override
    public void writeXml(XmlWriter out, ConversationEvent o) throws XMLStreamException {
      o.writeXml(out);
    }
  };
  
  /** For reading a list of these objects. */
  public static final XmlReader.ValueReader<ConversationEvent> VALUE_READER = new XmlReader.ValueReader<ConversationEvent>() {
    @Override
    public ConversationEvent readXml(XmlReader in) throws XMLStreamException {
      return ConversationEvent.readXml(in);
    }
  };
}
