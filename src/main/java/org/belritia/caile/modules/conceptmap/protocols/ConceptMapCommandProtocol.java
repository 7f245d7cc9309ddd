/*
 * Defines the command events that ask for a change to a concept map: adding or deleting a concept
 * or link, renaming a concept, relabelling a link, and moving elements. Every command extends one
 * shared base that holds the activity and the acting agent. Each writeXml calls up to that base
 * first. The base calls Event.writeXml and then writes the activity name and actor role, and only
 * then does the subclass append its own payload elements. Constructors store their arguments as
 * given, so an event carries exactly what the caller passed in.
 */
package org.belritia.caile.modules.conceptmap.protocols;

import java.util.Map;
import java.util.UUID;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.conceptmap.models.Point;
import org.belritia.util.XmlWriter;

public class ConceptMapCommandProtocol {

    private static abstract class BaseCommandEvent extends Event {

        /**
         * Public and final, so readers use the field directly, while the actor is reached through
         * getActor.
         */
        public final Activity activity;

        private final Agent actor;

        private BaseCommandEvent(Activity activity, Agent actor) {
            this.activity = activity;
            this.actor = actor;
        }

        public Agent getActor() {
            return actor;
        }

        @Override
        @OverridingMethodsMustInvokeSuper
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("activity", activity.getName());
            out.writeElement("actor", actor.getRole());
        }
    }

    public static class AddConceptEvent extends BaseCommandEvent {

        private final String name;

        private final Point center;

        /**
         * Asks for a new concept with the given name, centred at center. Nothing is looked up or
         * checked here; the receiver of the event decides whether the concept is created.
         */
        public AddConceptEvent(Activity activity, Agent actor, String name, Point center) {
            super(activity, actor);
            this.name = name;
            this.center = center;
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
            out.startElement("center");
            center.writeXml(out);
            out.endElement();
        }
    }

    public static class DeleteConceptEvent extends BaseCommandEvent {

        private final Concept concept;

        public DeleteConceptEvent(Activity activity, Agent actor, Concept concept) {
            super(activity, actor);
            this.concept = concept;
        }

        public Concept getConcept() {
            return concept;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            // The whole concept goes through Concept.VALUE_WRITER under a single concept element
            // rather than being written field by field.
            out.writeElement("concept", concept, Concept.VALUE_WRITER);
        }
    }

    public static class AddLinkEvent extends BaseCommandEvent {

        private final Concept source;

        private final Concept target;

        private final String label;

        private final Point center;

        /**
         * Carries both endpoint concepts, the label text and the point where the link is drawn;
         * all of them are stored exactly as passed.
         */
        public AddLinkEvent(Activity activity, Agent actor,
                            Concept source, Concept target, String label, Point center) {
            super(activity, actor);
            this.source = source;
            this.target = target;
            this.label = label;
            this.center = center;
        }

        public Concept getSource() {
            return source;
        }

        public Concept getTarget() {
            return target;
        }

        public String getLabel() {
            return label;
        }

        public Point getCenter() {
            return center;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            // For a link from concept A to concept B labelled "is a", this writes source A, target
            // B and label "is a" after the base elements, then a center element wrapping the
            // point. center must be non-null because its writeXml is called directly.
            super.writeXml(out, compact);
            out.writeElement("source", source, Concept.VALUE_WRITER);
            out.writeElement("target", target, Concept.VALUE_WRITER);
            out.writeElement("label", label);
            out.startElement("center");
            center.writeXml(out);
            out.endElement();
        }
    }

    public static class DeleteLinkEvent extends BaseCommandEvent {

        private final Link link;

        public DeleteLinkEvent(Activity activity, Agent actor, Link link) {
            super(activity, actor);
            this.link = link;
        }

        public Link getLink() {
            return link;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            // The link is written whole through Link.VALUE_WRITER after the base elements.
            out.writeElement("link", link, Link.VALUE_WRITER);
        }
    }

    public static class ChangeConceptNameEvent extends BaseCommandEvent {

        private final Concept concept;

        private final String name;

        public ChangeConceptNameEvent(Activity activity, Agent actor,
                                      Concept concept, String name) {
            super(activity, actor);
            this.concept = concept;
            this.name = name;
        }

        public Concept getConcept() {
            return concept;
        }

        public String getName() {
            return name;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            // new-name is written before the concept here, which is the reverse of
            // ConceptNameChangedEvent, where the concept comes first.
            out.writeElement("new-name", name);
            out.writeElement("concept", concept, Concept.VALUE_WRITER);
        }
    }

    public static class ChangeLinkLabelEvent extends BaseCommandEvent {

        private final Link link;

        private final String label;

        public ChangeLinkLabelEvent(Activity activity, Agent actor,
                                    Link link, String label) {
            super(activity, actor);
            this.link = link;
            this.label = label;
        }

        public Link getLink() {
            return link;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            // As with the concept rename, new-label precedes the link element in this command's
            // output.
            out.writeElement("new-label", label);
            out.writeElement("link", link, Link.VALUE_WRITER);
        }
    }

    public static class MoveConceptMapElementsEvent extends BaseCommandEvent {

        /**
         * Keyed by the UUID of each moved concept, each mapped to its new center. Both maps keep
         * the caller's references rather than copies, so changes the caller makes later show
         * through the getters and in writeXml.
         */
        private final Map<UUID,Point> movedEntities;

        private final Map<UUID, Point> movedLinks;

        public MoveConceptMapElementsEvent(Activity activity, Agent actor,
                                           Map<UUID,Point> movedEntities,
                                           Map<UUID, Point> movedLinks) {
            super(activity, actor);
            this.movedEntities = movedEntities;
            this.movedLinks = movedLinks;
        }

        public Map<UUID, Point> getMovedEntities() {
            return movedEntities;
        }

        public Map<UUID, Point> getMovedLinks() {
            return movedLinks;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            // Both maps go through writeMap with UUID_WRITER for the keys and Point.VALUE_WRITER
            // for the values. Concepts use the element names concepts, concept, uuid and
            // new-center; links use the same names but with links and link, and concepts are
            // written first.
            out.writeMap(movedEntities, "concepts", "concept", "uuid", "new-center", XmlWriter.UUID_WRITER, Point.VALUE_WRITER);
            out.writeMap(movedLinks, "links", "link", "uuid", "new-center", XmlWriter.UUID_WRITER, Point.VALUE_WRITER);
        }
    }

}
