package org.belritia.caile.eventbus;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.UUID;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlWriter;

public abstract class Event {

  private final UUID identifier;
  /**
   * Null until the event is published, then set once.
   */
  private Long publishTime;

  protected Event() {
    this.identifier = UUID.randomUUID();
    this.publishTime = null;
  }

  /**
   * Used when reading events back; publishTime may be null here.
   */
  protected Event(UUID identifier, Long publishTime) {
    this.identifier = identifier;
    this.publishTime = publishTime;
  }

  public final UUID getIdentifier() {
    return identifier;
  }

  /**
   * Throws IllegalStateException before the event is published.
   */
  public final long getPublishTime() {
    Preconditions.checkState(publishTime != null);
    return publishTime;
  }

  /** visible for testing. */
  @VisibleForTesting
  public final synchronized void setPublishTime(long timeNanos) {
    // A second call fails, so an event instance can be published only once.
    Preconditions.checkState(publishTime == null);
    publishTime = timeNanos;
  }

  /** Returns true if this event has the same identifier as the given event. */
  public boolean equalIdentifiers(Event event) {
    return event.getIdentifier().equals(this.getIdentifier());
  }

  @OverridingMethodsMustInvokeSuper
  public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
    out.writeElement("identifier", identifier.toString());
    // Throws NullPointerException if called before publication.
    out.writeElement("publish-time", publishTime.longValue());
    out.writeElement("type", this.getClass().getName());
  }

  public final void writeXml(Writer out, boolean compact) throws IOException, XMLStreamException {
    // Wraps the elements in an "event" root; closing the writer ends the document.
    try (XmlWriter xmlOut = new XmlWriter(out, "event")) {
      writeXml(xmlOut, compact);
    }
  }

  public final String toXmlString(boolean compact) throws IOException, XMLStreamException {
    try (StringWriter out = new StringWriter()) {
      writeXml(out, compact);
      return out.toString();
    }
  }

  /** Default implementation of toString:
   *  include the identifier & publishtime, then any public final properties.
   *  Note that if the subclass has final members that aren't public, then those won't get
   *  included (this isn't great, but getting around this privacy violation using reflection
   *  would be even worse)
   */
  @Override
  public String toString() {
    MoreObjects.ToStringHelper s = MoreObjects.toStringHelper(this)
        .add("identifier", identifier)
        .add("publishTime", publishTime);

    try {
      // getFields includes inherited public fields, so ActivityEvent's activity and actor are
      // listed too.
      for (Field f : getClass().getFields()) {
        int mod = f.getModifiers();
        if (Modifier.isFinal(mod) && Modifier.isPublic(mod)) {
          s.add(f.getName(), f.get(this));
        }
      }
    } catch (IllegalAccessException e) {
      // Should never happen; we've only include the public fields
      throw Throwables.propagate(e);
    }

    return s.toString();
  }

  public static Comparator<Event> PublishTimeComparator = new Comparator<Event>(){
    @Override
    public int compare(Event event1, Event event2) {
      // Orders by Ticker nanoseconds; comparing an unpublished event throws NullPointerException.
      return event1.publishTime.compareTo(event2.publishTime);
    }
  };

}
