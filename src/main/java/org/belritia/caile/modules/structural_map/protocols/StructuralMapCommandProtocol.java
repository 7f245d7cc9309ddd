/*
 * Defines the command events that carry structural-map edits over the event bus: setting the whole
 * map or the expert map, adding or deleting entities and part-of or signal links, moving elements,
 * and changing link confidence. Every event extends a shared base that holds the activity and
 * actor. The event is built either from domain objects or, through the (UUID, Long, XmlReader)
 * constructor, from XML. Reading must consume elements in exactly the order writeXml emits them:
 * the base writes activity then actor, and each subclass then appends its own elements.
 */
package org.belritia.caile.modules.structural_map.protocols;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.conceptmap.models.LinkConfidence;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.Point;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class StructuralMapCommandProtocol {
	/**
	 * Abstract superclass for all events relating to command events in the structural map builder.
	 */
	private abstract static class BaseCommandEvent extends Event {
		/**
		 * Only the activity's name is written to XML, so after a round trip this field is rebuilt
		 * from that name alone.
		 */
		private final Activity activity;
		private final Agent actor;

		/**
		 * Makes no explicit super call, so Event's no-argument constructor runs, unlike the XML
		 * constructor, which passes the identifier and publish time on to Event.
		 */
		protected BaseCommandEvent(Activity activity, Agent actor) {
			this.activity = activity;
			this.actor = actor;
		}

		/**
		 * Subclass XML constructors call this first, so activity and actor are consumed before any
		 * subclass element, mirroring writeXml.
		 */
		protected BaseCommandEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime);

			String activityName = in.readStringElement("activity");

			//only the activity name is serialized, so it is used for both constructor arguments
			this.activity = new Activity(activityName, activityName);
			// The actor is restored only from its role string via Agent.forRole, so any other
			// Agent state is not carried across serialization.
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
			// Event's own elements come first, then activity and actor; every subclass calls this
			// before writing its fields, which fixes the element order the reading constructors
			// expect.
			super.writeXml(out, compact);
			out.writeElement("activity", activity.getName());
			out.writeElement("actor", actor.getRole());
		}
	}

	/**
	 * Carries a complete map, serialized under the "map" element with StructuralMap's reader and
	 * writer pair.
	 */
	public static class SetStructuralMapEvent extends BaseCommandEvent {
		private final StructuralMap map;

		public SetStructuralMapEvent(Activity activity, Agent actor, StructuralMap map) {
			super(activity, actor);
			this.map = map;
		}

		public SetStructuralMapEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			// Read after the base elements because super(...) has already consumed activity and
			// actor.
			this.map = in.readElement("map", StructuralMap.VALUE_READER);
		}

		public StructuralMap getMap() {
			return map;
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("map", map, StructuralMap.VALUE_WRITER);
		}
	}

	/** An event sent to set the expert structural map */
	public static class setExpertMapEvent extends BaseCommandEvent
	{
		/**
		 * Uses the same "map" element and StructuralMap reader and writer as
		 * SetStructuralMapEvent, so the two events have the same XML body and differ only by their
		 * Java class.
		 */
		private final StructuralMap expertMap;

		/** Constructor */
		public setExpertMapEvent(Activity activity, Agent actor, StructuralMap expertMap)
		{
			super( activity, actor );
			this.expertMap = expertMap;
		}

		/** Constructor (for unserialization) */
		public setExpertMapEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException
		{
			super( identifier, publishTime, in );
			this.expertMap = in.readElement("map", StructuralMap.VALUE_READER);
		}

		/** Gets the expert map that has been set */
		public StructuralMap getExpertMap() { return this.expertMap; }

		/** Writes the expert map to XML */
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException
		{
			super.writeXml( out, compact );

			out.writeElement("map", this.expertMap, StructuralMap.VALUE_WRITER);
		}
	}

	/**
	 * Carries just a name and a position rather than an Entity object.
	 */
	public static class AddEntityEvent extends BaseCommandEvent {
		private final String name;
		private final Point center;

		public AddEntityEvent(Activity activity, Agent actor, String name, Point center) {
			super(activity, actor);
			this.name = name;
			this.center = center;
		}

		public AddEntityEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);

			this.name = in.readStringElement("name");
			// Points here go through Point's value reader, while the move event writes and parses
			// points as plain text with toString and fromString.
			this.center = in.readElement("center", Point.VALUE_READER);
		}

		public String getName() {
			return name;
		}

		public Point getCenter() {
			return center;
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);

			out.writeElement("name", name);
			out.writeElement("center", center, Point.VALUE_WRITER);
		}
	}

	/**
	 * The whole Entity is serialized under "entity", not just an identifier.
	 */
	public static class DeleteEntityEvent extends BaseCommandEvent {
		private final Entity entity;

		public DeleteEntityEvent(Activity activity, Agent actor, Entity entity) {
			super(activity, actor);
			this.entity = entity;
		}

		public DeleteEntityEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);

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


	/**
	 * Describes a new part-of link between two entities, with the link's center point and a
	 * confidence level.
	 */
	public static class AddPartOfLinkEvent extends BaseCommandEvent {
		private final Entity source, target;
		private final Point center;
		private final LinkConfidence confidence;

		public AddPartOfLinkEvent(Activity activity, Agent actor, Entity source, Entity target, Point center,
		                          LinkConfidence confidence) {
			super(activity, actor);
			this.source = source;
			this.target = target;
			this.center = center;
			this.confidence = confidence;
		}

		/**
		 * Note: defaults the confidence value to {@link LinkConfidence#UNCHECKED}.
		 */
		public AddPartOfLinkEvent(Activity activity, Agent actor, Entity source, Entity target, Point center) {
			// Delegates to the full constructor so that both creation paths set all four fields.
			this(activity, actor, source, target, center, LinkConfidence.UNCHECKED);
		}

		public AddPartOfLinkEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);

			this.source = in.readElement("source", Entity.VALUE_READER);
			this.target = in.readElement("target", Entity.VALUE_READER);
			this.center = in.readElement("center", Point.VALUE_READER);
			// Confidence is parsed with LinkConfidence.valueOf, matching confidence.name() in
			// writeXml, so the text must be an exact constant name: an unknown name throws
			// IllegalArgumentException. This form is not interchangeable with the getText form the
			// change-confidence events use.
			this.confidence = LinkConfidence.valueOf(in.readStringElement("confidence"));
		}

		public Entity getSource() {
			return source;
		}

		public Entity getTarget() {
			return target;
		}

		public Point getCenter() {
			return center;
		}

		public LinkConfidence getConfidence() {
			return confidence;
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);

			out.writeElement("source", source, Entity.VALUE_WRITER);
			out.writeElement("target", target, Entity.VALUE_WRITER);
			out.writeElement("center", center, Point.VALUE_WRITER);
			// Written as the constant name; a null confidence would throw NullPointerException
			// here.
			out.writeElement("confidence", confidence.name());
		}
	}


	/**
	 * Same fields and XML layout as AddPartOfLinkEvent; only the Java class tells the two link
	 * kinds apart.
	 */
	public static class AddSignalLinkEvent extends BaseCommandEvent {
		private final Entity source, target;
		private final Point center;
		private final LinkConfidence confidence;

		public AddSignalLinkEvent(Activity activity, Agent actor, Entity source, Entity target, Point center,
		                          LinkConfidence confidence) {
			super(activity, actor);
			this.source = source;
			this.target = target;
			this.center = center;
			this.confidence = confidence;
		}


		/**
		 * Note: defaults the confidence value to {@link LinkConfidence#UNCHECKED}.
		 */
		public AddSignalLinkEvent(Activity activity, Agent actor, Entity source, Entity target, Point center) {
			this(activity, actor, source, target, center, LinkConfidence.UNCHECKED);
		}

		public AddSignalLinkEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);

			this.source = in.readElement("source", Entity.VALUE_READER);
			this.target = in.readElement("target", Entity.VALUE_READER);
			this.center = in.readElement("center", Point.VALUE_READER);
			// Same valueOf parsing as the part-of link event, so the element must hold a constant
			// name as written by name().
			this.confidence = LinkConfidence.valueOf(in.readStringElement("confidence"));
		}

		public Entity getSource() {
			return source;
		}

		public Entity getTarget() {
			return target;
		}

		public Point getCenter() {
			return center;
		}

		public LinkConfidence getConfidence() {
			return confidence;
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);

			out.writeElement("source", source, Entity.VALUE_WRITER);
			out.writeElement("target", target, Entity.VALUE_WRITER);
			out.writeElement("center", center, Point.VALUE_WRITER);
			out.writeElement("confidence", confidence.name());
		}
	}

	/**
	 * The deleted link is serialized whole under "partof-link" with PartOfLink's reader and
	 * writer.
	 */
	public static class DeletePartOfLinkEvent extends BaseCommandEvent {
		private final PartOfLink link;

		public DeletePartOfLinkEvent(Activity activity, Agent actor, PartOfLink link) {
			super(activity, actor);
			this.link = link;
		}

		public DeletePartOfLinkEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);

			this.link = in.readElement("partof-link", PartOfLink.VALUE_READER);
		}

		public PartOfLink getPartOfLink() {
			return link;
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);

			out.writeElement("partof-link", link, PartOfLink.VALUE_WRITER);
		}
	}

	/**
	 * The deleted link is serialized whole under "signal-link" with SignalLink's reader and
	 * writer.
	 */
	public static class DeleteSignalLinkEvent extends BaseCommandEvent {
		private final SignalLink link;

		public DeleteSignalLinkEvent(Activity activity, Agent actor, SignalLink link) {
			super(activity, actor);
			this.link = link;
		}

		public DeleteSignalLinkEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);

			this.link = in.readElement("signal-link", SignalLink.VALUE_READER);
		}

		public SignalLink getSignalLink() {
			return link;
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);

			out.writeElement("signal-link", link, SignalLink.VALUE_WRITER);
		}
	}


	/**
	 * Each map sends an element's UUID to its new center; entities, part-of links and signal links
	 * are kept apart so each can be matched to its own kind.
	 */
	public static class MoveStructuralMapElementsEvent extends BaseCommandEvent {
		private final Map<UUID, Point> movedEntities;
		private final Map<UUID, Point> movedPartOfLinks;
		private final Map<UUID, Point> movedSignalLinks;

		/**
		 * The maps are kept as the references passed in, so changes the caller makes before
		 * writeXml runs show up in the output.
		 */
		public MoveStructuralMapElementsEvent(Activity activity, Agent actor, Map<UUID, Point> movedEntities,
			                                  Map<UUID, Point> movedPartOfLinks, Map<UUID, Point> movedSignalLinks) {
			super(activity, actor);
			this.movedEntities = movedEntities;
			this.movedPartOfLinks = movedPartOfLinks;
			this.movedSignalLinks = movedSignalLinks;
		}

		/**
		 * Rebuilds the three maps as new HashMaps from the XML, not from any caller's maps.
		 */
		public MoveStructuralMapElementsEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			movedEntities = Maps.newHashMap();
			movedPartOfLinks = Maps.newHashMap();
			movedSignalLinks = Maps.newHashMap();

			// Each wrapper is entered, its children are read until hasMoreElements is false, then
			// it is exited. The three wrappers are read in a fixed order: entities, part-of links,
			// signal links.
			in.enterElement("moved-entities");
			while (in.hasMoreElements()) {
				in.enterElement("entity");
				UUID id = UUID.fromString(in.readStringElement("uuid"));
				// The center is parsed from text with Point.fromString, so it relies on
				// Point.toString from writeXml producing text that fromString can read back.
				Point point = Point.fromString(in.readStringElement("new-center"));
				in.exitElement();

				// If a UUID appears twice, the later entry overwrites the earlier one in the map.
				movedEntities.put(id, point);
			}
			in.exitElement();

			// Same loop shape as the entity wrapper, but child elements are named "partof-link".
			in.enterElement("moved-partof-links");
			while (in.hasMoreElements()) {
				in.enterElement("partof-link");
				UUID id = UUID.fromString(in.readStringElement("uuid"));
				Point point = Point.fromString(in.readStringElement("new-center"));
				in.exitElement();

				movedPartOfLinks.put(id, point);
			}
			in.exitElement();


			// Same loop shape again, with children named "signal-link".
			in.enterElement("moved-signal-links");
			while (in.hasMoreElements()) {
				in.enterElement("signal-link");
				UUID id = UUID.fromString(in.readStringElement("uuid"));
				Point point = Point.fromString(in.readStringElement("new-center"));
				in.exitElement();

				movedSignalLinks.put(id, point);
			}
			in.exitElement();
		}

		public Map<UUID, Point> getMovedEntities() {
			return movedEntities;
		}

		public Map<UUID, Point> getMovedPartOfLinks() {
			return movedPartOfLinks;
		}

		public Map<UUID, Point> getMovedSignalLinks() {
			return movedSignalLinks;
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);

			// The wrapper is written even when the map is empty, because the reading constructor
			// enters all three wrappers unconditionally. An empty map gives an empty
			// "moved-entities" element.
			out.startElement("moved-entities");
			// Each key is looked up again to get its point. The output order follows the map's
			// iteration order, which the reader does not depend on because it puts every pair into
			// a map.
			for (UUID entityID : movedEntities.keySet()) {
				out.startElement("entity");
				out.writeElement("uuid", entityID.toString());
				// For example, one moved entity writes an entity element holding a uuid element
				// and a new-center element, each carrying text. A null point value would throw
				// NullPointerException on toString.
				out.writeElement("new-center", movedEntities.get(entityID).toString());
				out.endElement();
			}
			out.endElement();

			// Part-of link moves are written second, matching the reader's order.
			out.startElement("moved-partof-links");
			for (UUID linkID : movedPartOfLinks.keySet()) {
				out.startElement("partof-link");
				out.writeElement("uuid", linkID.toString());
				out.writeElement("new-center", movedPartOfLinks.get(linkID).toString());
				out.endElement();
			}
			out.endElement();

			// Signal link moves are written last, matching the reader's order.
			out.startElement("moved-signal-links");
			for (UUID linkID : movedSignalLinks.keySet()) {
				out.startElement("signal-link");
				out.writeElement("uuid", linkID.toString());
				out.writeElement("new-center", movedSignalLinks.get(linkID).toString());
				out.endElement();
			}
			out.endElement();
		}
	}

	/**
	 * Pairs an existing part-of link, serialized whole, with the confidence it should change to.
	 */
	public static class ChangePartOfLinkConfidenceEvent extends BaseCommandEvent {
		private final PartOfLink link;
		private final LinkConfidence newConfidence;

		public ChangePartOfLinkConfidenceEvent(Activity activity, Agent actor, PartOfLink link, LinkConfidence newConfidence) {
			super(activity, actor);
			this.link = link;
			this.newConfidence = newConfidence;
		}

		public ChangePartOfLinkConfidenceEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);

			this.link = in.readElement("partof-link", PartOfLink.VALUE_READER);
			// The new confidence is decoded by StructuralMapUpdateProtocol.readLinkConfidence from
			// the text that getText() produced in writeXml, not by valueOf as in the add-link
			// events.
			this.newConfidence = StructuralMapUpdateProtocol.readLinkConfidence(in.readStringElement("new-confidence"));
		}

		public PartOfLink getLink() {
			return link;
		}

		public LinkConfidence getNewConfidence() {
			return newConfidence;
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);

			out.writeElement("partof-link", link, PartOfLink.VALUE_WRITER);
			// Written with getText(), so the reading side must use readLinkConfidence rather than
			// LinkConfidence.valueOf.
			out.writeElement("new-confidence", newConfidence.getText());
		}
	}

	/**
	 * Same layout as ChangePartOfLinkConfidenceEvent, except the link is a SignalLink under the
	 * "signal-link" element.
	 */
	public static class ChangeSignalLinkConfidenceEvent extends BaseCommandEvent {
		private final SignalLink link;
		private final LinkConfidence newConfidence;

		public ChangeSignalLinkConfidenceEvent(Activity activity, Agent actor, SignalLink link, LinkConfidence newConfidence) {
			super(activity, actor);
			this.link = link;
			this.newConfidence = newConfidence;
		}

		public ChangeSignalLinkConfidenceEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);

			this.link = in.readElement("signal-link", SignalLink.VALUE_READER);
			// Decoded the same way as in the part-of variant, so this relies on readLinkConfidence
			// accepting getText() output.
			this.newConfidence = StructuralMapUpdateProtocol.readLinkConfidence(in.readStringElement("new-confidence"));
		}

		public SignalLink getLink() {
			return link;
		}

		public LinkConfidence getNewConfidence() {
			return newConfidence;
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);

			out.writeElement("signal-link", link, SignalLink.VALUE_WRITER);
			// Uses the same getText text form as the part-of variant.
			out.writeElement("new-confidence", newConfidence.getText());
		}
	}
}
