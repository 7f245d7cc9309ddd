/*
 * Base for events about an activity and the agent performing it. The pair is either given
 * directly, with both required non-null, or read back from XML. It is written after the base
 * event's fields, in the same order the XML constructor reads it.
 */
package org.belritia.caile.eventbus;

import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public abstract class ActivityEvent extends Event {

  public final Activity activity;
  public final Agent actor;

  public ActivityEvent(Activity activity, Agent actor) {
    this.activity = Preconditions.checkNotNull(activity);
    this.actor = Preconditions.checkNotNull(actor);
  }

  /**
   * Reads the "activity" element and then the "actor" element, the order writeXml emits them, so
   * the reader must be positioned at the "activity" element.
   */
  public ActivityEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
    super(identifier, publishTime);

    // We're using the activity name only here; if subclasses need the id, then they need to pass
    // it directly to the ActivityEvent constructor
    String activityName = in.readStringElement("activity");
    // Only the name is serialized, so it fills both Activity constructor arguments.
    this.activity = new Activity(activityName, activityName);

    this.actor = Agent.forRole(in.readStringElement("actor"));
  }

  @Override
  @OverridingMethodsMustInvokeSuper
  public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
    // The base fields (identifier, publish-time, type) come first, ahead of this class's elements.
    super.writeXml(out, compact);

    out.writeElement("activity", activity.getName());
    out.writeElement("actor", actor.getRole());
  }

}
