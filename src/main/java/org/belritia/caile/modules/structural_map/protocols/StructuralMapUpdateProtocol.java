/*
 * Defines the events that record edits to a structural map, each able to write itself to XML
 * through XmlWriter and rebuild itself from an XmlReader. All but two extend BaseEditEvent, which
 * writes activity, actor and resulting map version. On reading, that version is used as an index
 * into a caller-supplied list of maps, so the list must already hold the map for every version an
 * event names. Each writeXml calls super first and then appends its own elements, and the matching
 * reading constructor must consume them in exactly that order. ExpertMapSetEvent embeds a whole
 * map in the XML, StructuralMapLoadedEvent stores only a version, and MapObjectsMovedEvent stores
 * only ids and centers, rebuilding full objects from the resulting map.
 */
package org.belritia.caile.modules.structural_map.protocols;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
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

/**
 * Holds no instance state; it only groups the nested event types and the confidence parser they
 * share.
 */
public class StructuralMapUpdateProtocol {
	
	/** Common base for edit events that carry the resulting map and its version number. */
	public static abstract class BaseEditEvent extends Event {
		private final Activity activity;
		private final Agent actor;
		/**
		 * Protected so subclass reading constructors can use it once super has returned;
		 * MapObjectsMovedEvent looks up moved objects in it.
		 */
		protected final StructuralMap resultingMap;
		private final long resultingMapVersion;

		
		/**
		 * Constructor for events raised live; the identifier and publish time are left to Event's
		 * no-argument constructor.
		 */
		protected BaseEditEvent(Activity activity, Agent actor, StructuralMap resultingMap, long resultingMapVersion) {
			this.activity = activity;
			this.actor = actor;
			this.resultingMap = resultingMap;
			this.resultingMapVersion = resultingMapVersion;
		}
				
		/**
		 * Reads activity, actor and resulting-map-version in the order writeXml writes them; a
		 * subclass may read its own elements only after this returns.
		 */
		protected BaseEditEvent(UUID identifier, Long publishTime, XmlReader in, List<StructuralMap> maps) throws XMLStreamException {
			super(identifier, publishTime);
			String activityName = in.readStringElement("activity");
			// Only the activity name is written to XML, so the same name fills both Activity
			// constructor arguments.
			this.activity = new Activity(activityName, activityName);
			// Only the actor's role is stored, so the Agent is looked up again by role.
			this.actor = Agent.forRole(in.readStringElement("actor"));
			this.resultingMapVersion = in.readLongElement("resulting-map-version");
			// The map itself is never in the XML; the version is cast to int and used as a list
			// index. For example, version 3 needs at least four maps, otherwise List.get throws
			// IndexOutOfBoundsException.
			this.resultingMap = maps.get((int) resultingMapVersion);
		}
		
		public Activity getActivity() {
			return this.activity;
		}
		
		public Agent getActor() {
			return this.actor;
		}
		
		public StructuralMap getResultingMap() {
			return this.resultingMap;
		}
		
		public long getResultingMapVersion() {
			return this.resultingMapVersion;
		}
		
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			// Calling super first puts Event's own header ahead of the three base elements, which
			// is the order the reading constructors expect.
			super.writeXml(out, compact);
			out.writeElement("activity", this.activity.getName());
			out.writeElement("actor", this.actor.getRole());
			out.writeElement("resulting-map-version", this.resultingMapVersion);
		}
	}
	
	
	/**
	 * Adds no data of its own; the map that was set is known only through the base event's
	 * resulting map and version.
	 */
	public static class StructuralMapSetEvent extends BaseEditEvent {		
		public StructuralMapSetEvent(Activity activity, Agent actor, StructuralMap resultingMap, long resultingMapVersion) {
			super(activity, actor, resultingMap, resultingMapVersion);
		}
		
		public StructuralMapSetEvent(UUID identifier, Long publishTime, XmlReader in, List<StructuralMap> maps) throws XMLStreamException {
			super(identifier, publishTime, in, maps);
		}
	}

	
	/**
	 * Not a BaseEditEvent, so it has no version; its map is serialized in full, and reading it
	 * needs no list of maps.
	 */
	public static class ExpertMapSetEvent extends Event {
		private final Activity activity;
		private final Agent actor;
		private final StructuralMap expertMap;
		
		public ExpertMapSetEvent(Activity activity, Agent actor, StructuralMap expertMap) {
			this.activity = activity;
			this.actor = actor;
			this.expertMap = expertMap;
		}
		
		public ExpertMapSetEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime);
			String activityName = in.readStringElement("activity");
			this.activity = new Activity(activityName, activityName);
			this.actor = Agent.forRole(in.readStringElement("actor"));
			// Parsed from the stream through StructuralMap.VALUE_READER, unlike base events, which
			// look their map up by version.
			this.expertMap = in.readElement("expert-map", StructuralMap.VALUE_READER);
		}
		
		public Activity getActivity() {
			return this.activity;
		}
		
		public Agent getActor() {
			return this.actor;
		}
		
		public StructuralMap getExpertMap() {
			return this.expertMap;
		}
		
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("activity", this.activity.getName());
			out.writeElement("actor", this.actor.getRole());
			out.writeElement("expert-map", this.expertMap, StructuralMap.VALUE_WRITER);
		}
	}
	
	
	/**
	 * Records one added entity on top of the base event's map and version.
	 */
	public static class EntityAddedEvent extends BaseEditEvent {
		private final Entity entity;
				
		public EntityAddedEvent(Activity activity, Agent actor, Entity entity, StructuralMap resultingMap, long resultingMapVersion) {
			super(activity, actor, resultingMap, resultingMapVersion);
			this.entity = entity;
		}
		
		public EntityAddedEvent(UUID identifier, Long publishTime, XmlReader in, List<StructuralMap> maps) throws XMLStreamException {
			super(identifier, publishTime, in, maps);
			// Read after the base elements, mirroring writeXml, which writes the entity after
			// calling super.
			this.entity = in.readElement("entity", Entity.VALUE_READER);
		}
		
		public Entity getEntity() {
			return this.entity;
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("entity", this.entity, Entity.VALUE_WRITER);
		}
	}
	
	/**
	 * Records a deleted entity together with the part-of and signal links carried alongside it.
	 */
	public static class EntityDeletedEvent extends BaseEditEvent {
		private final Entity entity;
		private final ImmutableList<PartOfLink> partOfLinks;
		private final ImmutableList<SignalLink> signalLinks;
				
		public EntityDeletedEvent(Activity activity, Agent actor, Entity entity, Collection<PartOfLink> partOfLinks, Collection<SignalLink> signalLinks, StructuralMap resultingMap, long resultingMapVersion) {
			super(activity, actor, resultingMap, resultingMapVersion);
			this.entity = entity;
			// ImmutableList.copyOf snapshots the caller's collections, so later changes to them do
			// not reach the event; it throws NullPointerException on a null element.
			this.partOfLinks = ImmutableList.copyOf(partOfLinks);
			this.signalLinks = ImmutableList.copyOf(signalLinks);
		}
		
		public EntityDeletedEvent(UUID identifier, Long publishTime, XmlReader in, List<StructuralMap> maps) throws XMLStreamException {
			super(identifier, publishTime, in, maps);
			this.entity = in.readElement("entity", Entity.VALUE_READER);
			// The wrapper and item names here must match those passed to writeCollection in
			// writeXml, or reading will not find the links.
			this.partOfLinks = ImmutableList.copyOf(in.readCollectionElement("partof-links", "partof-link", PartOfLink.VALUE_READER));
			this.signalLinks = ImmutableList.copyOf(in.readCollectionElement("signal-links", "signal-link", SignalLink.VALUE_READER));
		}
		
		public Entity getEntity() {
			return this.entity;
		}
		
		public Collection<PartOfLink> getPartOfLinks() {
			return this.partOfLinks;
		}
		
		public Collection<SignalLink> getSignalLinks() {
			return this.signalLinks;
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("entity", this.entity, Entity.VALUE_WRITER);
			out.writeCollection(this.partOfLinks, "partof-links", "partof-link", PartOfLink.VALUE_WRITER);
			out.writeCollection(this.signalLinks, "signal-links", "signal-link", SignalLink.VALUE_WRITER);
		}
	}
	
	
	/**
	 * Records one added part-of link on top of the base event data.
	 */
	public static class PartOfLinkAddedEvent extends BaseEditEvent {
		private final PartOfLink link;
		
		public PartOfLinkAddedEvent(Activity activity, Agent actor, PartOfLink link, StructuralMap resultingMap, long resultingMapVersion) {
			super(activity, actor, resultingMap, resultingMapVersion);
			this.link = link;
		}
		
		public PartOfLinkAddedEvent(UUID identifier, Long publishTime, XmlReader in, List<StructuralMap> maps) throws XMLStreamException {
			super(identifier, publishTime, in, maps);
			this.link = in.readElement("partof-link", PartOfLink.VALUE_READER);
		}
		
		public PartOfLink getPartOfLink() {
			return this.link;
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("partof-link", this.link, PartOfLink.VALUE_WRITER);
		}
	}
	
	/**
	 * Records one added signal link on top of the base event data.
	 */
	public static class SignalLinkAddedEvent extends BaseEditEvent {
		private final SignalLink link;
		
		public SignalLinkAddedEvent(Activity activity, Agent actor, SignalLink link, StructuralMap resultingMap, long resultingMapVersion) {
			super(activity, actor, resultingMap, resultingMapVersion);
			this.link = link;
		}
		
		public SignalLinkAddedEvent(UUID identifier, Long publishTime, XmlReader in, List<StructuralMap> maps) throws XMLStreamException {
			super(identifier, publishTime, in, maps);
			this.link = in.readElement("signal-link", SignalLink.VALUE_READER);
		}
		
		public SignalLink getSignalLink() {
			return this.link;
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("signal-link", this.link, SignalLink.VALUE_WRITER);
		}
	}
	
	/**
	 * Records one deleted part-of link; it uses the same element name as the added event, so only
	 * the event type tells them apart.
	 */
	public static class PartOfLinkDeletedEvent extends BaseEditEvent {
		private final PartOfLink link;
		
		public PartOfLinkDeletedEvent(Activity activity, Agent actor, PartOfLink link, StructuralMap resultingMap, long resultingMapVersion) {
			super(activity, actor, resultingMap, resultingMapVersion);
			this.link = link;
		}
		
		public PartOfLinkDeletedEvent(UUID identifier, Long publishTime, XmlReader in, List<StructuralMap> maps) throws XMLStreamException {
			super(identifier, publishTime, in, maps);
			this.link = in.readElement("partof-link", PartOfLink.VALUE_READER);
		}
		
		public PartOfLink getPartOfLink() {
			return this.link;
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("partof-link", this.link, PartOfLink.VALUE_WRITER);
		}
	}
	
	/**
	 * Records one deleted signal link, serialized just like SignalLinkAddedEvent.
	 */
	public static class SignalLinkDeletedEvent extends BaseEditEvent {
		private final SignalLink link;
		
		public SignalLinkDeletedEvent(Activity activity, Agent actor, SignalLink link, StructuralMap resultingMap, long resultingMapVersion) {
			super(activity, actor, resultingMap, resultingMapVersion);
			this.link = link;
		}
		
		public SignalLinkDeletedEvent(UUID identifier, Long publishTime, XmlReader in, List<StructuralMap> maps) throws XMLStreamException {
			super(identifier, publishTime, in, maps);
			this.link = in.readElement("signal-link", SignalLink.VALUE_READER);
		}
		
		public SignalLink getSignalLink() {
			return this.link;
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("signal-link", this.link, SignalLink.VALUE_WRITER);
		}
	}
	
	
	/**
	 * Holds, for each moved object, its version before and after the move, keyed by UUID. In XML
	 * only the id and the two centers are kept; the other attributes come from the resulting map.
	 */
	public static class MapObjectsMovedEvent extends BaseEditEvent {
		private final Map<UUID, Entity> oldEntities;
		private final Map<UUID, Entity> newEntities;
		private final Map<UUID, PartOfLink> oldPartOfLinks;
		private final Map<UUID, PartOfLink> newPartOfLinks;
		private final Map<UUID, SignalLink> oldSignalLinks;
		private final Map<UUID, SignalLink> newSignalLinks;

		
		public MapObjectsMovedEvent(Activity activity, Agent actor, Map<UUID, Entity> oldEntities, Map<UUID, Entity> newEntities, Map<UUID, PartOfLink> oldPartOfLinks, Map<UUID, PartOfLink> newPartOfLinks, Map<UUID, SignalLink> oldSignalLinks, Map<UUID, SignalLink> newSignalLinks, StructuralMap resultingMap, long resultingMapVersion) {
			super(activity, actor, resultingMap, resultingMapVersion);
			// Snapshots the caller's maps. writeXml walks the old maps' keys and looks each one up
			// in the new maps, so every key in an old map must also be in its new map.
			this.oldEntities = ImmutableMap.copyOf(oldEntities);
			this.newEntities = ImmutableMap.copyOf(newEntities);
			this.oldPartOfLinks = ImmutableMap.copyOf(oldPartOfLinks);
			this.newPartOfLinks = ImmutableMap.copyOf(newPartOfLinks);
			this.oldSignalLinks = ImmutableMap.copyOf(oldSignalLinks);
			this.newSignalLinks = ImmutableMap.copyOf(newSignalLinks);
		}
		
		/**
		 * Rebuilds old and new objects from ids and centers, so super must have resolved
		 * resultingMap before the loops below run.
		 */
		public MapObjectsMovedEvent(UUID identifier, Long publishTime, XmlReader in, List<StructuralMap> maps) throws XMLStreamException {
			super(identifier, publishTime, in, maps);
			// Mutable HashMaps, filled entry by entry by the three loops that follow.
			this.oldEntities = Maps.newHashMap();
			this.newEntities = Maps.newHashMap();
			this.oldPartOfLinks = Maps.newHashMap();
			this.newPartOfLinks = Maps.newHashMap();
			this.oldSignalLinks = Maps.newHashMap();
			this.newSignalLinks = Maps.newHashMap();
			// The sections come in the order writeXml writes them: entities, then part-of links,
			// then signal links, each read until it has no more children.
			in.enterElement("moved-entities");
			while(in.hasMoreElements()) {
				in.enterElement("entity");
					// Each record holds uuid, old-center and new-center in that order, and they
					// must be read in the same order.
					UUID id = UUID.fromString(in.readStringElement("uuid"));
					Point oldCenter = Point.fromString(in.readStringElement("old-center"));
					Point newCenter = Point.fromString(in.readStringElement("new-center"));
				in.exitElement();
				// The entity found in the resulting map supplies all other attributes. For
				// example, an entity moved from center A to B yields two copies that differ only
				// in center, A in the old map and B in the new.
				Entity entity = resultingMap.findEntity(id);
				oldEntities.put(id, Entity.builder(entity).setCenter(oldCenter).build());
				newEntities.put(id, Entity.builder(entity).setCenter(newCenter).build());
			}
			in.exitElement();
			in.enterElement("moved-partof-links");
			while(in.hasMoreElements()) {
				in.enterElement("partof-link");
					UUID id = UUID.fromString(in.readStringElement("uuid"));
					Point oldCenter = Point.fromString(in.readStringElement("old-center"));
					Point newCenter = Point.fromString(in.readStringElement("new-center"));
				in.exitElement();
				// Same rebuild as for entities, using the part-of link found in the resulting map.
				PartOfLink link = resultingMap.findPartOfLink(id);
				oldPartOfLinks.put(id, PartOfLink.builder(link).setCenter(oldCenter).build());
				newPartOfLinks.put(id, PartOfLink.builder(link).setCenter(newCenter).build());
			}
			in.exitElement();
			in.enterElement("moved-signal-links");
			while(in.hasMoreElements()) {
				in.enterElement("signal-link");
					UUID id = UUID.fromString(in.readStringElement("uuid"));
					Point oldCenter = Point.fromString(in.readStringElement("old-center"));
					Point newCenter = Point.fromString(in.readStringElement("new-center"));
				in.exitElement();
				// Same rebuild as for entities, using the signal link found in the resulting map.
				SignalLink link = resultingMap.findSignalLink(id);
				oldSignalLinks.put(id, SignalLink.builder(link).setCenter(oldCenter).build());
				newSignalLinks.put(id, SignalLink.builder(link).setCenter(newCenter).build());
			}
			in.exitElement();
		}
		
		public Map<UUID, Entity> getOldEntities() {
			return this.oldEntities;
		}
		
		public Map<UUID, Entity> getNewEntities() {
			return this.newEntities;
		}
		
		public Map<UUID, PartOfLink> getOldPartOfLinks() {
			return this.oldPartOfLinks;
		}
		
		public Map<UUID, PartOfLink> getNewPartOfLinks() {
			return this.newPartOfLinks;
		}
		
		public Map<UUID, SignalLink> getOldSignalLinks() {
			return this.oldSignalLinks;
		}
		
		public Map<UUID, SignalLink> getNewSignalLinks() {
			return this.newSignalLinks;
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.startElement("moved-entities");
			// Iterates the old map's keys; a key missing from the new map makes get return null
			// and getCenter throw NullPointerException.
			for(UUID entityID : this.oldEntities.keySet()) {
				out.startElement("entity");
				out.writeElement("uuid", entityID.toString());
				// Centers are written with Point.toString and read back with Point.fromString, so
				// the two must stay inverses of each other.
				out.writeElement("old-center", this.oldEntities.get(entityID).getCenter().toString());
				out.writeElement("new-center", this.newEntities.get(entityID).getCenter().toString());
				out.endElement();
			}
			out.endElement();
			out.startElement("moved-partof-links");
			for(UUID linkID : this.oldPartOfLinks.keySet()) {
				out.startElement("partof-link");
				out.writeElement("uuid", linkID.toString());
				out.writeElement("old-center", this.oldPartOfLinks.get(linkID).getCenter().toString());
				out.writeElement("new-center", this.newPartOfLinks.get(linkID).getCenter().toString());
				out.endElement();
			}
			out.endElement();
			out.startElement("moved-signal-links");
			for(UUID linkID : this.oldSignalLinks.keySet()) {
				out.startElement("signal-link");
				out.writeElement("uuid", linkID.toString());
				out.writeElement("old-center", this.oldSignalLinks.get(linkID).getCenter().toString());
				out.writeElement("new-center", this.newSignalLinks.get(linkID).getCenter().toString());
				out.endElement();
			}
			out.endElement();
		}
	}
	
	
	/** Parses a link confidence, reading CORRECT as CORRECT_NO_EVIDENCE. */
	static LinkConfidence readLinkConfidence(String string) {
		// Both confidence-changed reading constructors use this. Since writeXml stores getText(),
		// an event built with CORRECT comes back as CORRECT_NO_EVIDENCE after a write and read.
		LinkConfidence conf = LinkConfidence.fromText(string);
		if(conf == LinkConfidence.CORRECT) {
			conf = LinkConfidence.CORRECT_NO_EVIDENCE;
		}
		return conf;
	}
	
	/**
	 * Records a part-of link whose confidence changed, with the values before and after.
	 */
	public static class PartOfLinkConfidenceChangedEvent extends BaseEditEvent {
		private final PartOfLink link;
		private final LinkConfidence oldConfidence;
		private final LinkConfidence newConfidence;

		
		public PartOfLinkConfidenceChangedEvent(Activity activity, Agent actor, PartOfLink link, LinkConfidence oldConfidence, LinkConfidence newConfidence, StructuralMap resultingMap, long resultingMapVersion) {
			super(activity, actor, resultingMap, resultingMapVersion);
			this.link = link;
			this.oldConfidence = oldConfidence;
			this.newConfidence = newConfidence;
		}
		
		public PartOfLinkConfidenceChangedEvent(UUID identifier, Long publishTime, XmlReader in, List<StructuralMap> maps) throws XMLStreamException {
			super(identifier, publishTime, in, maps);
			this.link = in.readElement("partof-link", PartOfLink.VALUE_READER);
			// Both values go through readLinkConfidence, so a stored CORRECT is replaced on
			// reading.
			this.oldConfidence = readLinkConfidence(in.readStringElement("old-confidence"));
			this.newConfidence = readLinkConfidence(in.readStringElement("new-confidence"));
		}
		
		public PartOfLink getLink() {
			return this.link;
		}
		
		public LinkConfidence getOldConfidence() {
			return this.oldConfidence;
		}
		
		public LinkConfidence getNewConfidence() {
			return this.newConfidence;
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("partof-link", this.link, PartOfLink.VALUE_WRITER);
			// Confidences are written as their text form, which readLinkConfidence turns back into
			// values via fromText.
			out.writeElement("old-confidence", this.oldConfidence.getText());
			out.writeElement("new-confidence", this.newConfidence.getText());
		}
	}

	/**
	 * Records a signal-link confidence change, serialized just like the part-of version.
	 */
	public static class SignalLinkConfidenceChangedEvent extends BaseEditEvent {
		private final SignalLink link;
		private final LinkConfidence oldConfidence;
		private final LinkConfidence newConfidence;

		
		public SignalLinkConfidenceChangedEvent(Activity activity, Agent actor, SignalLink link, LinkConfidence oldConfidence, LinkConfidence newConfidence, StructuralMap resultingMap, long resultingMapVersion) {
			super(activity, actor, resultingMap, resultingMapVersion);
			this.link = link;
			this.oldConfidence = oldConfidence;
			this.newConfidence = newConfidence;
		}
		
		public SignalLinkConfidenceChangedEvent(UUID identifier, Long publishTime, XmlReader in, List<StructuralMap> maps) throws XMLStreamException {
			super(identifier, publishTime, in, maps);
			this.link = in.readElement("signal-link", SignalLink.VALUE_READER);
			// The same CORRECT replacement applies here as for part-of links.
			this.oldConfidence = readLinkConfidence(in.readStringElement("old-confidence"));
			this.newConfidence = readLinkConfidence(in.readStringElement("new-confidence"));
		}
		
		public SignalLink getLink() {
			return this.link;
		}
		
		public LinkConfidence getOldConfidence() {
			return this.oldConfidence;
		}
		
		public LinkConfidence getNewConfidence() {
			return this.newConfidence;
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("signal-link", this.link, SignalLink.VALUE_WRITER);
			out.writeElement("old-confidence", this.oldConfidence.getText());
			out.writeElement("new-confidence", this.newConfidence.getText());
		}
	}
	
	
	/**
	 * Extends Event directly and has no actor; it points to a loaded map only by version.
	 */
	public static class StructuralMapLoadedEvent extends Event {
		private final Activity activity;
		private final StructuralMap map;
		private final long mapVersion;

		
		public StructuralMapLoadedEvent(Activity activity, StructuralMap map, long mapVersion) {
			this.activity = activity;
			this.map = map;
			this.mapVersion = mapVersion;
		}
				
		public StructuralMapLoadedEvent(UUID identifier, Long publishTime, XmlReader in, List<StructuralMap> maps) throws XMLStreamException {
			super(identifier, publishTime);
			String activityName = in.readStringElement("activity");
			this.activity = new Activity(activityName, activityName);
			// The version is stored under structural-map-version, not resulting-map-version, so
			// this event cannot share BaseEditEvent's reader.
			this.mapVersion = in.readLongElement("structural-map-version");
			// Same lookup as the base event: the version indexes the caller's list, which must
			// hold at least version plus one maps.
			this.map = maps.get((int) mapVersion);
		}
		
		public Activity getActivity() {
			return this.activity;
		}
		
		public StructuralMap getMap() {
			return this.map;
		}
		
		public long getMapVersion() {
			return this.mapVersion;
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("activity", this.activity.getName());
			// Only the version is written; whoever reads the event back must supply the map itself
			// through the maps list.
			out.writeElement("structural-map-version", this.mapVersion);
		}
	}
}
