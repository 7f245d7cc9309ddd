/*
 * Defines the bus events that report a highlight having been set or cleared on a structural map.
 * It covers an entity, a part-of link, a signal link, or all highlights together. The structure
 * mirrors StructuralMapAnnotationCommandProtocol class for class, with the same fields, element
 * names and read/write order. A live-object constructor builds each event, and a constructor
 * taking an identifier, publish time and XmlReader rebuilds it from the XML produced by writeXml.
 * The output order is Event fields, activity, actor, target, then color where present, and the
 * reader consumes it in that sequence.
 */
package org.belritia.caile.modules.structural_map.protocols;

import java.awt.Color;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.util.Colors;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class StructuralMapAnnotationUpdateProtocol
{
   /**
    * Shared header for every notification: the activity and the acting agent, serialized before
    * any subclass data.
    */
   private static abstract class BaseNotificationEvent extends Event
   {
      private final Activity activity;
      private final Agent actor;

      /**
       * Creation path for a new notification; Event's no-argument constructor runs implicitly.
       * Both values are dereferenced in writeXml, so they must be non-null to serialize.
       */
      protected BaseNotificationEvent(Activity activity, Agent actor)
      {
         this.activity = activity;
         this.actor = actor;
      }

      /**
       * Rebuild path: Event receives identifier and publish time, then "activity" and "actor" are
       * read in that order.
       */
      protected BaseNotificationEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
      {
         super(identifier, publishTime);
         String activityName = in.readStringElement("activity");
         // Since writeXml stores only getName(), that one string supplies both Activity
         // constructor arguments when reading.
         this.activity = new Activity(activityName, activityName);
         // Recreates the agent from the role string written by getRole().
         this.actor = Agent.forRole(in.readStringElement("actor"));
      }

      public Activity getActivity()
      {
         return this.activity;
      }

      public Agent getActor()
      {
         return this.actor;
      }

      /**
       * Runs Event's writeXml first, then activity and actor; every subclass calls this before
       * writing its target.
       */
      @Override
      public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException
      {
         super.writeXml(out, compact);
         out.writeElement("activity", this.activity.getName());
         out.writeElement("actor", this.actor.getRole());
      }
   }

   /**
    * Reports an entity now shown in a given color; carries the entity and the color.
    */
   public static class EntityHighlightedEvent extends BaseNotificationEvent
   {
      private final Entity entity;
      private final Color color;

      public EntityHighlightedEvent(Activity activity, Agent actor, Entity entity, Color color)
      {
         super(activity, actor);
         this.entity = entity;
         this.color = color;
      }

      public EntityHighlightedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
      {
         super(identifier, publishTime, in);
         // Reads with Entity.VALUE_READER under "entity", pairing with Entity.VALUE_WRITER in
         // writeXml.
         this.entity = in.readElement("entity", Entity.VALUE_READER);
         // The color round-trips as a CSS value string through Colors.toCssValue and
         // Colors.fromCssValue.
         this.color = Colors.fromCssValue(in.readStringElement("color"));
      }

      public Entity getEntity()
      {
         return this.entity;
      }

      public Color getColor()
      {
         return this.color;
      }

      /**
       * Writes "entity" then "color", the order the reading constructor expects after the header.
       */
      @Override
      public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException
      {
         super.writeXml(out, compact);
         out.writeElement("entity", this.entity, Entity.VALUE_WRITER);
         out.writeElement("color", Colors.toCssValue(this.color));
      }
   }

   /**
    * Reports a part-of link colored; serialized under "partof-link".
    */
   public static class PartOfLinkHighlightedEvent extends BaseNotificationEvent
   {
      private final PartOfLink link;
      private final Color color;

      public PartOfLinkHighlightedEvent(Activity activity, Agent actor, PartOfLink link, Color color)
      {
         super(activity, actor);
         this.link = link;
         this.color = color;
      }

      public PartOfLinkHighlightedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
      {
         super(identifier, publishTime, in);
         // This element name must stay identical to the one written in writeXml.
         this.link = in.readElement("partof-link", PartOfLink.VALUE_READER);
         this.color = Colors.fromCssValue(in.readStringElement("color"));
      }

      public PartOfLink getLink()
      {
         return this.link;
      }

      public Color getColor()
      {
         return this.color;
      }

      @Override
      public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException
      {
         super.writeXml(out, compact);
         out.writeElement("partof-link", this.link, PartOfLink.VALUE_WRITER);
         out.writeElement("color", Colors.toCssValue(this.color));
      }
   }

   /**
    * Reports a signal link colored; serialized under "signal-link" with the link type's reader and
    * writer.
    */
   public static class SignalLinkHighlightedEvent extends BaseNotificationEvent
   {
      private final SignalLink link;
      private final Color color;

      public SignalLinkHighlightedEvent(Activity activity, Agent actor, SignalLink link, Color color)
      {
         super(activity, actor);
         this.link = link;
         this.color = color;
      }

      public SignalLinkHighlightedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
      {
         super(identifier, publishTime, in);
         this.link = in.readElement("signal-link", SignalLink.VALUE_READER);
         this.color = Colors.fromCssValue(in.readStringElement("color"));
      }

      public SignalLink getLink()
      {
         return this.link;
      }

      public Color getColor()
      {
         return this.color;
      }

      @Override
      public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException
      {
         super.writeXml(out, compact);
         out.writeElement("signal-link", this.link, SignalLink.VALUE_WRITER);
         out.writeElement("color", Colors.toCssValue(this.color));
      }
   }

   /**
    * Reports an entity's highlight removed; no color, so only "entity" follows the header.
    */
   public static class EntityHighlightClearedEvent extends BaseNotificationEvent
   {
      private final Entity entity;

      public EntityHighlightClearedEvent(Activity activity, Agent actor, Entity entity)
      {
         super(activity, actor);
         this.entity = entity;
      }

      public EntityHighlightClearedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
      {
         super(identifier, publishTime, in);
         this.entity = in.readElement("entity", Entity.VALUE_READER);
      }

      public Entity getEntity()
      {
         return this.entity;
      }

      @Override
      public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException
      {
         super.writeXml(out, compact);
         out.writeElement("entity", this.entity, Entity.VALUE_WRITER);
      }
   }

   /**
    * Reports a part-of link's highlight removed; only "partof-link" follows the header.
    */
   public static class PartOfLinkHighlightClearedEvent extends BaseNotificationEvent
   {
      private final PartOfLink link;

      public PartOfLinkHighlightClearedEvent(Activity activity, Agent actor, PartOfLink link)
      {
         super(activity, actor);
         this.link = link;
      }

      public PartOfLinkHighlightClearedEvent(UUID identifier, Long publishTime, XmlReader in)
         throws XMLStreamException
      {
         super(identifier, publishTime, in);
         this.link = in.readElement("partof-link", PartOfLink.VALUE_READER);
      }

      public PartOfLink getLink()
      {
         return this.link;
      }

      @Override
      public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException
      {
         super.writeXml(out, compact);
         out.writeElement("partof-link", this.link, PartOfLink.VALUE_WRITER);
      }
   }

   /**
    * Reports a signal link's highlight removed; only "signal-link" follows the header.
    */
   public static class SignalLinkHighlightClearedEvent extends BaseNotificationEvent
   {
      private final SignalLink link;

      public SignalLinkHighlightClearedEvent(Activity activity, Agent actor, SignalLink link)
      {
         super(activity, actor);
         this.link = link;
      }

      public SignalLinkHighlightClearedEvent(UUID identifier, Long publishTime, XmlReader in)
         throws XMLStreamException
      {
         super(identifier, publishTime, in);
         this.link = in.readElement("signal-link", SignalLink.VALUE_READER);
      }

      public SignalLink getLink()
      {
         return this.link;
      }

      @Override
      public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException
      {
         super.writeXml(out, compact);
         out.writeElement("signal-link", this.link, SignalLink.VALUE_WRITER);
      }
   }

   /**
    * Reports every highlight removed; with no target, the shared header is the whole payload.
    */
   public static class AllHighlightsClearedEvent extends BaseNotificationEvent
   {
      public AllHighlightsClearedEvent(Activity activity, Agent actor)
      {
         super(activity, actor);
      }

      public AllHighlightsClearedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
      {
         super(identifier, publishTime, in);
      }

      /**
       * Writes nothing beyond the base, so the XML holds only Event fields, activity and actor,
       * matching the reading constructor, which reads nothing further.
       */
      @Override
      public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException
      {
         super.writeXml(out, compact);
      }
   }
}
