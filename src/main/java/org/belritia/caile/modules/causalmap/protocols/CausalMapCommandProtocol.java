/*
 * Defines the commands for editing a causal map as events. Each command records the activity and
 * the acting agent, plus its own payload: a whole map, an entity, a link, or positions to move.
 * Every event can be built two ways: directly from values, or rebuilt from an XmlReader. The XML
 * constructor reads elements in the same order that writeXml writes them. BaseCommandEvent handles
 * the shared activity and actor elements. Each subclass calls super first in both its XML
 * constructor and writeXml, so the shared elements always come before the command's own payload.
 */
package org.belritia.caile.modules.causalmap.protocols;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalLink.Sign;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalMapCommandProtocol {
    /**
     * Shared base for every command below; it stores who acted and in which activity, and
     * serializes both right after Event's own data.
     */
    private static abstract class BaseCommandEvent extends Event {
        private final Activity activity;
        private final Agent actor;

        /**
         * Constructor for locally created events: Event's identifier and publish time come from
         * its implicit no-argument constructor.
         */
        protected BaseCommandEvent(Activity activity, Agent actor) {
            this.activity = activity;
            this.actor = actor;
        }

        /**
         * Rebuilds an event from XML: Event receives the identifier and publish time, and then the
         * reader must be positioned at the "activity" element, followed by "actor".
         */
        protected BaseCommandEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            // Only the activity name is stored in XML, so the rebuilt Activity gets the same
            // string for both of its constructor arguments.
            String activityName = in.readStringElement("activity");
            this.activity = new Activity(activityName, activityName);
            // The actor is stored as its role string and turned back into an Agent through
            // Agent.forRole.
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
            // Event's output must come first, because the reading constructor calls Event's
            // constructor before it reads "activity" and "actor".
            super.writeXml(out, compact);
            out.writeElement("activity", activity.getName());
            out.writeElement("actor", actor.getRole());
        }
    }

    /**
     * Carries a complete CausalMap in one "map" element, serialized with CausalMap's value reader
     * and writer.
     */
    public static class SetCausalMapEvent extends BaseCommandEvent {
        private final CausalMap map;

        public SetCausalMapEvent(Activity activity, Agent actor, CausalMap map) {
            super(activity, actor);
            this.map = map;
        }

        public SetCausalMapEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            // This runs after super has consumed "activity" and "actor", so the next element in
            // the reader must be "map".
            this.map = in.readElement("map", CausalMap.VALUE_READER);
        }

        public CausalMap getMap() {
            return map;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("map", map, CausalMap.VALUE_WRITER);
        }
    }

    /**
     * Uses the same "map" element and the same CausalMap reader and writer as SetCausalMapEvent,
     * so the two payloads look identical in XML and only the event class tells them apart.
     */
    public static class setExpertMapEvent extends BaseCommandEvent {
        private final CausalMap expertMap;

        public setExpertMapEvent(Activity activity, Agent actor, CausalMap map) {
            super(activity, actor);
            this.expertMap = map;
        }

        public setExpertMapEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.expertMap = in.readElement("map", CausalMap.VALUE_READER);
        }

        public CausalMap getExpertMap() {
            return expertMap;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("map", expertMap, CausalMap.VALUE_WRITER);
        }
    }

    /**
     * Carries what is needed to create an entity, a name and a center point, but no entity
     * identifier.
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
            // The center is read with Point.VALUE_READER, the counterpart of the
            // Point.VALUE_WRITER call in writeXml.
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
     * Pairs the entity being renamed, serialized whole, with its new name.
     */
    public static class ChangeEntityNameEvent extends BaseCommandEvent {
        private final Entity entity;
        private final String name;

        public ChangeEntityNameEvent(Activity activity, Agent actor, Entity entity, String name) {
            super(activity, actor);
            this.entity = entity;
            this.name = name;
        }

        public ChangeEntityNameEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.entity = in.readElement("entity", Entity.VALUE_READER);
            // The XML element is "new-name", not "name"; the reader and writer must use the same
            // tag.
            this.name = in.readStringElement("new-name");
        }

        public Entity getEntity() {
            return entity;
        }

        public String getName() {
            return name;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("entity", entity, Entity.VALUE_WRITER);
            out.writeElement("new-name", name);
        }
    }

    /**
     * Identifies the entity to delete by serializing the whole Entity under "entity".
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
     * Holds every property of a new link: both endpoint entities, the sign, the label, the label
     * position and the confidence.
     */
    public static class AddCausalLinkEvent extends BaseCommandEvent {
        private final Entity source;
        private final Entity target;
        private final Sign sign;
        private final String label;
        private final Point center;
        private final LinkConfidence confidence;


        public AddCausalLinkEvent(Activity activity, Agent actor,
                                  Entity source, Entity target, Sign sign, String label, Point center, LinkConfidence confidence) {
            super(activity, actor);
            this.source = source;
            this.target = target;
            this.sign = sign;
            this.label = label;
            this.center = center;
            this.confidence = confidence;
        }

        /**
         * Shorthand for a new link whose confidence starts as LinkConfidence.UNCHECKED.
         */
        public AddCausalLinkEvent(Activity activity, Agent actor,
                                  Entity source, Entity target, Sign sign, String label, Point center) {
            this(activity, actor, source, target, sign, label, center, LinkConfidence.UNCHECKED);
        }


        public AddCausalLinkEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            // Source is read before target, the same order writeXml uses; swapping either side
            // would reverse the link's direction.
            this.source = in.readElement("source", Entity.VALUE_READER);
            this.target = in.readElement("target", Entity.VALUE_READER);
            // The sign is written with toString and parsed back with Sign.fromString, so those two
            // methods must stay inverses of each other.
            this.sign = Sign.fromString(in.readStringElement("sign"));
            this.label = in.readStringElement("label");
            this.center = in.readElement("center", Point.VALUE_READER);
            // The confidence is written with name() and read with valueOf; a string that is not a
            // constant name makes valueOf throw IllegalArgumentException.
            this.confidence = LinkConfidence.valueOf(in.readStringElement("confidence"));
        }

        public Entity getSource() {
            return source;
        }

        public Entity getTarget() {
            return target;
        }

        public Sign getSign() {
            return sign;
        }

        public String getLabel() {
            return label;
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
            // A null sign, or a null confidence two lines further on, would throw
            // NullPointerException while writing.
            out.writeElement("sign", sign.toString());
            out.writeElement("label", label);
            out.writeElement("center", center, Point.VALUE_WRITER);
            out.writeElement("confidence", confidence.name());
        }
    }

    /**
     * Carries the full CausalLink to delete under a "causal-link" element.
     */
    public static class DeleteCausalLinkEvent extends BaseCommandEvent {
        private final CausalLink link;

        public DeleteCausalLinkEvent(Activity activity, Agent actor, CausalLink link) {
            super(activity, actor);
            this.link = link;
        }

        public DeleteCausalLinkEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.link = in.readElement("causal-link", CausalLink.VALUE_READER);
        }

        public CausalLink getCausalLink() {
            return link;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("causal-link", link, CausalLink.VALUE_WRITER);
        }
    }

    /**
     * Changes a link's effect, which is expressed as its Sign; the XML holds the full link
     * followed by the new sign.
     */
    public static class ChangeCausalLinkEffectEvent extends BaseCommandEvent {
        private final CausalLink link;
        private final Sign sign;

        public ChangeCausalLinkEffectEvent(Activity activity, Agent actor, CausalLink link, Sign sign) {
            super(activity, actor);
            this.link = link;
            this.sign = sign;
        }

        public ChangeCausalLinkEffectEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.link = in.readElement("causal-link", CausalLink.VALUE_READER);
            // Parsed with Sign.fromString, which matches the toString call in writeXml.
            this.sign = Sign.fromString(in.readStringElement("sign"));
        }

        public CausalLink getCausalLink() {
            return link;
        }

        public Sign getSign() {
            return sign;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("causal-link", link, CausalLink.VALUE_WRITER);
            out.writeElement("sign", sign.toString());
        }
    }

    /**
     * Pairs a full CausalLink with the label text to replace it with.
     */
    public static class ChangeCausalLinkLabelEvent extends BaseCommandEvent {
        private final CausalLink link;
        private final String label;

        public ChangeCausalLinkLabelEvent(Activity activity, Agent actor, CausalLink link, String label) {
            super(activity, actor);
            this.link = link;
            this.label = label;
        }

        public ChangeCausalLinkLabelEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.link = in.readElement("causal-link", CausalLink.VALUE_READER);
            this.label = in.readStringElement("label");
        }

        public CausalLink getCausalLink() {
            return link;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("causal-link", link, CausalLink.VALUE_WRITER);
            out.writeElement("label", label);
        }
    }

    /**
     * Batch move: each map goes from an element's UUID to the new center of that element. One map
     * is for entities and one is for links.
     */
    public static class MoveCausalMapElementsEvent extends BaseCommandEvent {
        private final Map<UUID, Point> movedEntities;
        private final Map<UUID, Point> movedCausalLinks;

        /**
         * The caller's maps are stored as given, without copying, so later changes the caller
         * makes to them show up in this event.
         */
        public MoveCausalMapElementsEvent(Activity activity, Agent actor, Map<UUID, Point> movedEntities, Map<UUID, Point> movedLinks) {
            super(activity, actor);
            this.movedEntities = movedEntities;
            this.movedCausalLinks = movedLinks;
        }

        public MoveCausalMapElementsEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            // The XML constructor always produces fresh HashMaps, even when both containers in the
            // XML are empty.
            movedEntities = Maps.newHashMap();
            movedCausalLinks = Maps.newHashMap();

            // Reads a "moved-entities" container of "entity" children, each holding "uuid" and
            // "new-center". The loop stops once the reader reports no further child elements.
            in.enterElement("moved-entities");
            while (in.hasMoreElements()) {
                in.enterElement("entity");
                UUID id = UUID.fromString(in.readStringElement("uuid"));
                // Unlike the other events, points here are parsed from a string with
                // Point.fromString, the counterpart of Point.toString in writeXml, instead of
                // through Point.VALUE_READER.
                Point point = Point.fromString(in.readStringElement("new-center"));
                // Each child must be exited before the loop checks for the next sibling; the
                // second exitElement below then closes the container.
                in.exitElement();
                // If the same UUID appears twice, the later center replaces the earlier one.
                movedEntities.put(id, point);
            }
            in.exitElement();

            // The "moved-causal-links" container has to come after "moved-entities", matching the
            // order in which writeXml emits them.
            in.enterElement("moved-causal-links");
            while (in.hasMoreElements()) {
                in.enterElement("causal-link");
                UUID id = UUID.fromString(in.readStringElement("uuid"));
                Point point = Point.fromString(in.readStringElement("new-center"));
                in.exitElement();
                movedCausalLinks.put(id, point);
            }
            in.exitElement();
        }

        public Map<UUID, Point> getMovedEntities() {
            return movedEntities;
        }

        public Map<UUID, Point> getMovedCausalLinks() {
            return movedCausalLinks;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            // An empty map still writes an empty container element, which the reading loop handles
            // by doing nothing.
            out.startElement("moved-entities");
            // The XML order of elements follows the map's iteration order; the reader only builds
            // a map, so it does not depend on that order.
            for (UUID entityID : movedEntities.keySet()) {
                out.startElement("entity");
                out.writeElement("uuid", entityID.toString());
                // A null point stored for a key would throw NullPointerException here.
                out.writeElement("new-center", movedEntities.get(entityID).toString());
                out.endElement();
            }
            out.endElement();

            out.startElement("moved-causal-links");
            // Links are written with the same uuid/new-center layout as entities, but under
            // "causal-link" children.
            for (UUID linkID : movedCausalLinks.keySet()) {
                out.startElement("causal-link");
                out.writeElement("uuid", linkID.toString());
                out.writeElement("new-center", movedCausalLinks.get(linkID).toString());
                out.endElement();
            }
            out.endElement();
        }
    }

    /**
     * Replaces one link's confidence; the XML holds the full link and then the new value under
     * "new-confidence".
     */
    public static class ChangeCausalLinkConfidenceEvent extends BaseCommandEvent {
        private final CausalLink link;
        private final LinkConfidence newConfidence;

        public ChangeCausalLinkConfidenceEvent(Activity activity, Agent actor, CausalLink link, LinkConfidence newConfidence) {
            super(activity, actor);
            this.link = link;
            this.newConfidence = newConfidence;
        }

        public ChangeCausalLinkConfidenceEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.link = in.readElement("causal-link", CausalLink.VALUE_READER);
            // Uses LinkConfidence.fromString to match the toString call in writeXml.
            // AddCausalLinkEvent pairs valueOf with name() instead, so the two events may spell
            // the same confidence differently.
            this.newConfidence = LinkConfidence.fromString(in.readStringElement("new-confidence"));
        }

        public CausalLink getLink() {
            return link;
        }

        public LinkConfidence getNewConfidence() {
            return newConfidence;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("causal-link", link, CausalLink.VALUE_WRITER);
            // A null newConfidence would throw NullPointerException here while writing.
            out.writeElement("new-confidence", newConfidence.toString());
        }
    }
}
