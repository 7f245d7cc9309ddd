/*
 * Defines the events published after a concept map has changed, plus one for a map that has been
 * loaded. ConceptMapLoadedEvent carries only the activity and the whole map. Every other event
 * extends BaseUpdateEvent, which adds the acting agent and the map as it stands after the change.
 * Each writeXml chains to its base, so output starts with the Event content, then activity, actor
 * and resulting-map, then the event's own details such as old and new names or labels. Collections
 * passed to the deleted and moved events are copied into Guava immutable types at construction.
 */
package org.belritia.caile.modules.conceptmap.protocols;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.ConceptMap;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.util.XmlWriter;

public class ConceptMapUpdateProtocol {

    /**
     * Extends Event directly rather than BaseUpdateEvent, so it has no actor. It writes the map
     * under concept-map instead of resulting-map.
     */
    public static class ConceptMapLoadedEvent extends Event {

        public final Activity activity;

        private final ConceptMap map;

        public ConceptMapLoadedEvent(Activity activity, ConceptMap map) {
            this.activity = activity;
            this.map = map;
        }

        public ConceptMap getConceptMap() {
            return map;

        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            // The activity is written by name and must be non-null; the map is handed to
            // ConceptMap.VALUE_WRITER.
            out.writeElement("activity", activity.getName());
            out.writeElement("concept-map", map, ConceptMap.VALUE_WRITER);
        }
    }

    /**
     * Public and abstract, but its private constructor limits subclasses to the classes nested in
     * this outer class.
     */
    public static abstract class BaseUpdateEvent extends Event {

        public final Activity activity;

        private final Agent actor;

        /**
         * The map after the change, written with every update event alongside the change details.
         * A consumer of one event's XML therefore gets the post-change map together with the
         * delta.
         */
        private final ConceptMap resultingMap;

        private BaseUpdateEvent(Activity activity, Agent actor, ConceptMap resultingMap) {
            this.activity = activity;
            this.actor = actor;
            this.resultingMap = resultingMap;
        }

        public Agent getActor() {
            return actor;
        }

        public ConceptMap getResultingMap() {
            return resultingMap;
        }

        @Override
        @OverridingMethodsMustInvokeSuper
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("activity", activity.getName());
            out.writeElement("actor", actor.getRole());
            out.writeElement("resulting-map", resultingMap, ConceptMap.VALUE_WRITER);
        }
    }

    public static class ConceptAddedEvent extends BaseUpdateEvent {
        private final Concept concept;

        public ConceptAddedEvent(Activity activity, Agent actor, Concept concept,
                                 ConceptMap resultingMap) {
            super(activity, actor, resultingMap);
            this.concept = concept;
        }

        public Concept getConcept() {
            return concept;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("concept", concept, Concept.VALUE_WRITER);
        }
    }

    public static class ConceptDeletedEvent extends BaseUpdateEvent {
        private final Concept concept;

        /**
         * Built with ImmutableList.copyOf, which takes the source's iteration order and throws
         * NullPointerException for a null collection or a null element. Later changes to the
         * caller's collection do not reach this event.
         */
        private final ImmutableList<Link> links;

        public ConceptDeletedEvent(Activity activity, Agent actor,
                                   Concept concept, Collection<Link> links,
                                   ConceptMap resultingMap) {
            super(activity, actor, resultingMap);
            this.concept = concept;
            this.links = ImmutableList.copyOf(links);
        }

        public Concept getConcept() {
            return concept;
        }

        /**
         * Returns the immutable list typed as a Collection, so calls that try to change it throw
         * UnsupportedOperationException.
         */
        public Collection<Link> getLinks() {
            return links;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("concept", concept, Concept.VALUE_WRITER);
            // The concept is written first, then the links through writeCollection under the names
            // links and link, in the order they were copied. For a concept that had two links,
            // both appear here after the concept.
            out.writeCollection(links, "links", "link", Link.VALUE_WRITER);
        }
    }

    public static class LinkAddedEvent extends BaseUpdateEvent {
        private final Link link;

        public LinkAddedEvent(Activity activity, Agent actor, Link link,
                              ConceptMap resultingMap) {
            super(activity, actor, resultingMap);
            this.link = link;
        }

        /**
         * The link as added, while getResultingMap holds the whole map that now contains it.
         */
        public Link getLink() {
            return link;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("link", link, Link.VALUE_WRITER);
        }
    }

    public static class LinkDeletedEvent extends BaseUpdateEvent {
        private final Link link;

        public LinkDeletedEvent(Activity activity, Agent actor, Link link,
                                ConceptMap resultingMap) {
            super(activity, actor, resultingMap);
            this.link = link;
        }

        public Link getLink() {
            return link;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            // Writes the removed link as Link.VALUE_WRITER renders it, after the base's
            // resulting-map element.
            out.writeElement("link", link, Link.VALUE_WRITER);
        }
    }

    public static class ConceptNameChangedEvent extends BaseUpdateEvent {
        private final Concept concept;

        private final String oldName;

        private final String newName;

        /**
         * Carries both the previous and the new name, so a listener can report the rename from the
         * event alone.
         */
        public ConceptNameChangedEvent(Activity activity, Agent actor, Concept concept,
                                       String oldName, String newName,
                                       ConceptMap resultingMap) {
            super(activity, actor, resultingMap);
            this.concept = concept;
            this.oldName = oldName;
            this.newName = newName;
        }

        public Concept getConcept() {
            return concept;
        }

        public String getOldName() {
            return oldName;
        }

        public String getNewName() {
            return newName;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            // Order here is the concept, then old-name, then new-name; for a rename from "dog" to
            // "canine" both strings appear in that sequence.
            out.writeElement("concept", concept, Concept.VALUE_WRITER);
            out.writeElement("old-name", oldName);
            out.writeElement("new-name", newName);
        }
    }

    public static class LinkLabelChangedEvent extends BaseUpdateEvent {

        private final Link link;

        private final String oldLabel;

        private final String newLabel;

        public LinkLabelChangedEvent(Activity activity, Agent actor, Link link,
                                     String oldLabel, String newLabel,
                                     ConceptMap resultingMap) {
            super(activity, actor, resultingMap);
            this.link = link;
            this.oldLabel = oldLabel;
            this.newLabel = newLabel;
        }

        public Link getLink() {
            return link;
        }

        public String getOldLabel() {
            return oldLabel;
        }

        public String getNewLabel() {
            return newLabel;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            // Writes the link, then old-label, then new-label after the base elements, mirroring
            // ConceptNameChangedEvent.
            super.writeXml(out, compact);
            out.writeElement("link", link, Link.VALUE_WRITER);
            out.writeElement("old-label", oldLabel);
            out.writeElement("new-label", newLabel);
        }
    }

    public static class MapObjectsMovedEvent extends BaseUpdateEvent {
        /**
         * Built with ImmutableMap.copyOf, which keeps the source's iteration order and throws
         * NullPointerException on null keys or values.
         */
        private final Map<UUID, Concept> oldEntities;

        private final Map<UUID, Link> oldLinks;

        public MapObjectsMovedEvent(Activity activity, Agent actor,
                                    Map<UUID, Concept> oldEntities, Map<UUID, Concept> newEntities,
                                    Map<UUID, Link> oldLinks, Map<UUID, Link> newLinks,
                                    ConceptMap resultingMap) {
            super(activity, actor, resultingMap);
            // Both maps are copied here, so later changes the caller makes to its maps do not
            // alter the event.
            this.oldEntities = ImmutableMap.copyOf(oldEntities);
            this.oldLinks = ImmutableMap.copyOf(oldLinks);
        }

        public Map<UUID, Concept> getOldEntities() {
            return oldEntities;
        }

        public Map<UUID, Link> getOldLinks() {
            return oldLinks;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            // Only the map values are written, in the iteration order captured at copy time; the
            // UUID keys are not written as separate elements. Concepts come first under
            // old-concepts, then links under old-links.
            out.writeCollection(oldEntities.values(), "old-concepts", "concept", Concept.VALUE_WRITER);
            out.writeCollection(oldLinks.values(), "old-links", "link", Link.VALUE_WRITER);
        }
    }
}
