/*
 * Defines events that ask for entities and causal links on a map to be highlighted in a color, or
 * for highlights to be cleared, one at a time or all at once. Every event carries the activity and
 * the acting agent through a shared private base class, which writes and reads those two fields
 * after the fields handled by Event. Each concrete event has two constructors: one for code that
 * creates the event, and one that rebuilds it from an XmlReader, given its identifier and publish
 * time. Reading must consume elements in the order writeXml writes them: activity, actor, then the
 * event's own fields.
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

public class CausalMapAnnotationCommandProtocol {

  /**
   * Abstract and private, so only the events nested in this class extend it.
   */
  private static abstract class BaseCommandEvent extends Event {
    private final Activity activity;
    private final Agent actor;
    
    protected BaseCommandEvent(Activity activity, Agent actor) {
      this.activity = activity;
      this.actor = actor;
    }
    
    /**
     * Only the activity name is serialized, so the rebuilt Activity gets that name for both
     * constructor arguments; the actor is looked up from its role string.
     */
    protected BaseCommandEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime);
      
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
      // Event's fields come first. Subclasses call this before writing their own elements, and
      // their reading constructors call super before reading theirs.
      super.writeXml(out, compact);
      
      out.writeElement("activity", activity.getName());
      out.writeElement("actor", actor.getRole());
    }
  }
  
  public static class HighlightEntityEvent extends BaseCommandEvent { 
    private final Entity entity;
    private final Color color;
    
    public HighlightEntityEvent(Activity activity, Agent actor, Entity entity, Color color) {
      super(activity, actor);
      
      this.entity = entity;
      this.color = color;
    }
    
    public HighlightEntityEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super (identifier, publishTime, in);
      
      this.entity = in.readElement("entity", Entity.VALUE_READER);
      // The color travels as a CSS value string produced by Colors.toCssValue and parsed back with
      // Colors.fromCssValue.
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
      
      // The entity is nested whole, including its id, so the receiver gets the same id back.
      out.writeElement("entity", entity, Entity.VALUE_WRITER);
      out.writeElement("color", Colors.toCssValue(color));
    }
    
  }
  
  public static class HighlightCausalLinkEvent extends BaseCommandEvent {
    private final CausalLink link;
    private final Color color;
    
    public HighlightCausalLinkEvent(Activity activity, Agent actor, CausalLink link, Color color) {
      super(activity, actor);
      
      this.link = link;
      this.color = color;
    }
    
    public HighlightCausalLinkEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      
      // The link is nested whole through CausalLink's reader and writer, under the causal-link
      // element name that writeXml also uses.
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

      out.writeElement("causal-link", link, CausalLink.VALUE_WRITER);
      out.writeElement("color", Colors.toCssValue(color));
    }
    
  }
  
  public static class ClearEntityHighlightEvent extends BaseCommandEvent {
    private final Entity entity;
    
    public ClearEntityHighlightEvent(Activity activity, Agent actor, Entity entity) {
      super(activity, actor);
      
      this.entity = entity;
    }
    
    public ClearEntityHighlightEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      
      // Clearing needs no color, so only the entity follows the base fields.
      this.entity = in.readElement("entity", Entity.VALUE_READER);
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

  public static class ClearCausalLinkHighlightEvent extends BaseCommandEvent {
    private final CausalLink link;
    
    public ClearCausalLinkHighlightEvent(Activity activity, Agent actor, CausalLink link) {
      super(activity, actor);
      
      this.link = link;
    }
    
    public ClearCausalLinkHighlightEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      
      this.link = in.readElement("causal-link", CausalLink.VALUE_READER);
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
  
  public static class ClearAllHighlightsEvent extends BaseCommandEvent {
    public ClearAllHighlightsEvent(Activity activity, Agent actor) {
      super(activity, actor);
    }
    
    public ClearAllHighlightsEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
    }

    /**
     * Adds no elements, so the message holds only the Event fields, activity and actor.
     */
    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
    }
    
  }
}
