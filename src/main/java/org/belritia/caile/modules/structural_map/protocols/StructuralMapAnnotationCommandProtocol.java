/*
 * Defines the bus events that ask for a highlight to be set or cleared on a structural map,
 * targeting an entity, a part-of link, a signal link, or all highlights at once. Each event has
 * two constructors: one builds it from live objects, and one rebuilds it from an identifier, a
 * publish time and an XmlReader. writeXml emits the Event fields, then activity, actor, the target
 * element and the color where one exists. The reading constructors consume those elements in that
 * same order, so the two sides must be changed together.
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

public class StructuralMapAnnotationCommandProtocol
{
   /**
    * Shared header for every command: the activity and the acting agent, kept as final fields and
    * serialized ahead of any subclass data.
    */
   private static abstract class BaseCommandEvent extends Event
   {
      private final Activity activity;
      private final Agent actor;

      /**
       * Used when a command is first created; Event's no-argument constructor is invoked
       * implicitly here. writeXml dereferences both arguments, so they must be non-null for the
       * event to serialize.
       */
      protected BaseCommandEvent(Activity activity, Agent actor)
      {
         this.activity = activity;
         this.actor = actor;
      }

      /**
       * Deserializing path: hands identifier and publish time to Event, then reads "activity" and
       * "actor" before any subclass reads its own elements.
       */
      protected BaseCommandEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
      {
         super(identifier, publishTime);
         String activityName = in.readStringElement("activity");
         // Only getName() is written out, so on reading that single string fills both Activity
         // constructor arguments; anything else the sender's Activity held is not carried across.
         this.activity = new Activity(activityName, activityName);
         // The actor is recovered by role string alone, matching the getRole() value written in
         // writeXml.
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
       * Calls Event's writeXml first so the base fields precede activity and actor; every subclass
       * calls this before appending its own elements.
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
    * Command to show one entity in a given color; carries the entity and the color on top of the
    * shared header.
    */
   public static class HighlightEntityEvent extends BaseCommandEvent
   {
      private final Entity entity;
      private final Color color;

      public HighlightEntityEvent(Activity activity, Agent actor, Entity entity, Color color)
      {
         super(activity, actor);
         this.entity = entity;
         this.color = color;
      }

      public HighlightEntityEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
      {
         super(identifier, publishTime, in);
         // Entity.VALUE_READER is the counterpart of the Entity.VALUE_WRITER used in writeXml,
         // under the same "entity" element name.
         this.entity = in.readElement("entity", Entity.VALUE_READER);
         // The color travels as a CSS value string; Colors.fromCssValue here reverses
         // Colors.toCssValue in writeXml.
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
       * Appends "entity" then "color" after the header, the order in which the reading constructor
       * reads them back.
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
    * Command to color a part-of link; identical in shape to the entity command but serialized
    * under the element name "partof-link".
    */
   public static class HighlightPartOfLinkEvent extends BaseCommandEvent
   {
      private final PartOfLink link;
      private final Color color;

      public HighlightPartOfLinkEvent(Activity activity, Agent actor, PartOfLink link, Color color)
      {
         super(activity, actor);
         this.link = link;
         this.color = color;
      }

      public HighlightPartOfLinkEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
      {
         super(identifier, publishTime, in);
         // The element name "partof-link" must match the one used in writeXml below.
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
    * Command to color a signal link, serialized under "signal-link" with the link's own reader and
    * writer.
    */
   public static class HighlightSignalLinkEvent extends BaseCommandEvent
   {
      private final SignalLink link;
      private final Color color;

      public HighlightSignalLinkEvent(Activity activity, Agent actor, SignalLink link, Color color)
      {
         super(activity, actor);
         this.link = link;
         this.color = color;
      }

      public HighlightSignalLinkEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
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
    * Command to remove the highlight from one entity; it carries no color, so only the "entity"
    * element follows the header.
    */
   public static class ClearEntityHighlightEvent extends BaseCommandEvent
   {
      private final Entity entity;

      public ClearEntityHighlightEvent(Activity activity, Agent actor, Entity entity)
      {
         super(activity, actor);
         this.entity = entity;
      }

      public ClearEntityHighlightEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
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
    * Command to remove a part-of link's highlight; writes and reads only "partof-link" after the
    * header.
    */
   public static class ClearPartOfLinkHighlightEvent extends BaseCommandEvent
   {
      private final PartOfLink link;

      public ClearPartOfLinkHighlightEvent(Activity activity, Agent actor, PartOfLink link)
      {
         super(activity, actor);
         this.link = link;
      }

      public ClearPartOfLinkHighlightEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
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
    * Command to remove a signal link's highlight; writes and reads only "signal-link" after the
    * header.
    */
   public static class ClearSignalLinkHighlightEvent extends BaseCommandEvent
   {
      private final SignalLink link;

      public ClearSignalLinkHighlightEvent(Activity activity, Agent actor, SignalLink link)
      {
         super(activity, actor);
         this.link = link;
      }

      public ClearSignalLinkHighlightEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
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
    * Command to drop every highlight at once; it has no target, so the shared header is its entire
    * payload.
    */
   public static class ClearAllHighlightsEvent extends BaseCommandEvent
   {
      public ClearAllHighlightsEvent(Activity activity, Agent actor)
      {
         super(activity, actor);
      }

      public ClearAllHighlightsEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
      {
         super(identifier, publishTime, in);
      }

      /**
       * Adds nothing to the base output, so the serialized form holds only the Event fields,
       * activity and actor.
       */
      @Override
      public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException
      {
         super.writeXml(out, compact);
      }
   }
}
