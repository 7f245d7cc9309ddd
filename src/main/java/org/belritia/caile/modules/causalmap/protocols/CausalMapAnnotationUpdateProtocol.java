/*
 * Defines events reporting that an entity or causal link was highlighted in a color, that one
 * highlight was cleared, or that all were cleared; they are built the same way as the command
 * events. A private base class holds the activity and the acting agent, writes them after the
 * Event fields and reads them back in that order. Each subclass can be created directly or rebuilt
 * from an XmlReader, given its identifier and publish time. Its own elements are read in the order
 * its writeXml produces them: entity or causal-link, then color where there is one.
 */
package org.belritia.caile.modules.causalmap.protocols;

import java.awt.Color;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.Colors;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalMapAnnotationUpdateProtocol {
  /**
   * Has the same fields and serialized layout as the command protocol's base class but is declared
   * separately, so the base part of both kinds of event is written the same way.
   */
  private static abstract class BaseNotificationEvent extends Event {
    private final Activity activity;
    private final Agent actor;
    
    protected BaseNotificationEvent(Activity activity, Agent actor) {
      this.activity = activity;
      this.actor = actor;
    }
    
    protected BaseNotificationEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime);
      
      // Activity is rebuilt from its name alone, used for both constructor arguments, since
      // writeXml stores nothing else.
      String activityName = in.readStringElement("activity");
      this.activity = new Activity(activityName, activityName);
      this.actor = Agent.forRole(in.readStringElement("actor"));      
    }
    
    public Activity getActivity() {
      return activity;
    }
    
    public Agent getActor() {
      return actor;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      // Writes the Event fields before activity and actor; the reading constructor relies on the
      // same order through its super call.
      super.writeXml(out, compact);
      
      out.writeElement("activity", activity.getName());
      out.writeElement("actor", actor.getRole());
    }
  }
  
  public static class EntityHighlightedEvent extends BaseNotificationEvent {
    private final Entity entity;
    private final Color color;
    
    public EntityHighlightedEvent(Activity activity, Agent actor, Entity entity, Color color) {
      super(activity, actor);
      
      this.entity = entity;
      this.color = color;
    }
    
    public EntityHighlightedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      
      this.entity = in.readElement("entity", Entity.VALUE_READER);
      // The color is a CSS value string, converted with the Colors utility in both directions.
      this.color = Colors.fromCssValue(in.readStringElement("color"));
    }
    
    public Entity getEntity() {
      return entity;
    }
    
    public Color getColor() {
      return color;
    }
    
    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      
      // Written through Entity.VALUE_WRITER, which emits id, name, center and plurality, so
      // readers recover the same id.
      out.writeElement("entity", entity, Entity.VALUE_WRITER);
      out.writeElement("color", Colors.toCssValue(color));
    }
    
  }
  
  public static class CausalLinkHighlightedEvent extends BaseNotificationEvent {
    private final CausalLink link;
    private final Color color;
    
    public CausalLinkHighlightedEvent(Activity activity, Agent actor, CausalLink link, Color color) {
      super(activity, actor);
      
      this.link = link;
      this.color = color;
    }
    
    public CausalLinkHighlightedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      
      this.link = in.readElement("causal-link", CausalLink.VALUE_READER);
      this.color = Colors.fromCssValue(in.readStringElement("color"));
    }
    
    public CausalLink getLink() {
      return link;
    }
    
    public Color getColor() {
      return color;
    }
    
    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      
      // causal-link must be the same element name here and in the reading constructor, or the read
      // would not find the link.
      out.writeElement("causal-link", link, CausalLink.VALUE_WRITER);
      out.writeElement("color", Colors.toCssValue(color));
    }
    
  }
  
  public static class EntityHighlightClearedEvent extends BaseNotificationEvent {
    private final Entity entity;
    
    
    public EntityHighlightClearedEvent(Activity activity, Agent actor, Entity entity) {
      super(activity, actor);
      
      this.entity = entity;
    }
    
    public EntityHighlightClearedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      
      // Reads only the entity; no color is written for a cleared highlight.
      entity = in.readElement("entity", Entity.VALUE_READER);
    }
    
    public Entity getEntity() {
      return entity;
    }
    
    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      
      out.writeElement("entity", entity, Entity.VALUE_WRITER);
    }
    
  }

  public static class CausalLinkHighlightClearedEvent extends BaseNotificationEvent {
    private final CausalLink link;
    
    public CausalLinkHighlightClearedEvent(Activity activity, Agent actor, CausalLink link) {
      super(activity, actor);

      this.link = link;
    }
    
    public CausalLinkHighlightClearedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      
      // As for a cleared entity, only the causal-link element follows the base fields.
      link = in.readElement("causal-link", CausalLink.VALUE_READER);
    }
    
    public CausalLink getLink() {
      return link;
    }
    
    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      
      out.writeElement("causal-link", link, CausalLink.VALUE_WRITER);
    }
    
  }
  
  public static class AllHighlightsClearedEvent extends BaseNotificationEvent {
    public AllHighlightsClearedEvent(Activity activity, Agent actor) {
      super(activity, actor);
    }
    
    public AllHighlightsClearedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
    }
    
    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      // Nothing beyond the base fields is written, and the reading constructor likewise reads
      // nothing more.
      super.writeXml(out, compact);
    }
    
  }

}
