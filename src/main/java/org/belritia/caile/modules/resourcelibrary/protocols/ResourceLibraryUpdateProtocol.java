/*
 * Defines the update events the resource library publishes in answer to commands: history changes,
 * new or cleared search results, and also a history load that is not tied to any command. Update
 * events keep the id of the command that triggered them and, when it is available, the command
 * itself. On reading from XML, the command is looked up in a map of known events, and
 * setTriggerEvent can look it up again later. As with the commands, reading constructors consume
 * elements in the order writeXml writes them, and page references are resolved through the library
 * mapped to the event's activity.
 */
package org.belritia.caile.modules.resourcelibrary.protocols;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.resourcelibrary.models.NavItem;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.models.SearchHit;
import org.belritia.caile.modules.resourcelibrary.models.textpage.TextPage;
import org.belritia.caile.modules.resourcelibrary.models.textpage.TextPageSearchHit;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Collection of update events used in the Resource Library module
 */
public class ResourceLibraryUpdateProtocol {

    /**
     * Private: the class only groups the nested event types.
     */
    private ResourceLibraryUpdateProtocol() {}


    /**
     * Abstract base class for update events which are sent in response to
     * a command event.
     */
    public static abstract class BaseUpdateEvent extends Event {
        /**
         * Not final, because it may be null after reading from XML and filled in later by
         * setTriggerEvent; triggerEventId is set by both constructors and is what gets serialized.
         */
        private ResourceLibraryCommandProtocol.BaseCommandEvent triggerEvent;
        private final UUID triggerEventId;
        private final Activity activity;

        /**
         * triggerEvent must not be null, since its identifier is read here.
         */
        protected BaseUpdateEvent(Activity activity,
                ResourceLibraryCommandProtocol.BaseCommandEvent triggerEvent) {
            this.activity = activity;
            this.triggerEventId = triggerEvent.getIdentifier();
            this.triggerEvent = triggerEvent;
        }

        protected BaseUpdateEvent(UUID identifier, Long publishTime, XmlReader in,
                Map<UUID,Event> eventMap) throws XMLStreamException {
            super(identifier, publishTime);
            // A malformed id makes UUID.fromString throw IllegalArgumentException. If the trigger
            // is not yet in eventMap, the field stays null until setTriggerEvent is called with a
            // fuller map. An entry that is not a BaseCommandEvent causes a ClassCastException.
            this.triggerEventId = UUID.fromString(in.readStringElement("trigger-event"));
            this.triggerEvent = (ResourceLibraryCommandProtocol.BaseCommandEvent) eventMap.get(triggerEventId);
            String activityName =  in.readStringElement("activity");
            this.activity = new Activity(activityName, activityName);
        }

        public Activity getActivity() {
            return activity;
        }

        public ResourceLibraryCommandProtocol.BaseCommandEvent getTriggerEvent() {
            return triggerEvent;
        }

        /**
         * Resolves the trigger again from the stored id, so update events can be read before their
         * commands. A map without the id sets the field back to null.
         */
        public void setTriggerEvent(Map<UUID,Event> eventMap) {
            this.triggerEvent = (ResourceLibraryCommandProtocol.BaseCommandEvent) eventMap.get(triggerEventId);
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact)
                throws XMLStreamException {
            super.writeXml(out, compact);
            // The id is taken from triggerEventId, so the trigger need not be resolved before this
            // event is written.
            out.writeElement("trigger-event", triggerEventId.toString());
            out.writeElement("activity", activity.getName());
        }
    }



    /**
     * This event signals that a new history state has occured in the
     * navigation of an agent within the library.  The event includes the
     * full history list and the current index.
     */
    public static class NavigationHistoryUpdatedEvent extends BaseUpdateEvent {
        /**
         * Copied into an immutable list, so later changes to the caller's list do not reach the
         * event; Guava's copyOf rejects null elements.
         */
        private final ImmutableList<NavItem> history;
        /**
         * Index into history; it is not checked against the list's size here.
         */
        private final int position;

        public NavigationHistoryUpdatedEvent(Activity activity,
                ResourceLibraryCommandProtocol.BaseCommandEvent triggerEvent,
                List<NavItem> history, int position) {
            super(activity, triggerEvent);
            this.history = ImmutableList.copyOf(history);
            this.position = position;
        }

        public NavigationHistoryUpdatedEvent(UUID identifier, Long publishTime, XmlReader in,
                Map<Activity,ResourceLibrary> libraries, Map<UUID,Event> eventMap) throws XMLStreamException {
            super(identifier, publishTime, in, eventMap);
            List<NavItem> items = Lists.newArrayList();
            in.enterElement("history");
                // Items are read until the history element has no more children, so an empty
                // history yields an empty list. Each item is parsed against the library for this
                // event's activity, which the base constructor has already set.
                while (in.hasMoreElements()) {
                    in.enterElement("item");
                        NavItem item = NavItem.readXml(in, libraries.get(getActivity()));
                        items.add(item);
                    in.exitElement();
                }
            in.exitElement();
            this.history = ImmutableList.copyOf(items);
            // position follows history, matching the order writeXml uses.
            this.position = in.readIntegerElement("position");
        }

        public ImmutableList<NavItem> getHistory() {
            return history;
        }

        public int getPosition() {
            return position;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact)
                throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeCollection(history, "history", "item", NavItem.VALUE_WRITER);
            out.writeElement("position", position);
        }
    }



    /**
     * This event signals that the search results for a given search
     * query should be updated.
     */
    public static class SearchResultsUpdatedEvent extends BaseUpdateEvent {
        public final String query;
        public final ImmutableList<SearchHit> hits;

        public SearchResultsUpdatedEvent(Activity activity,
                ResourceLibraryCommandProtocol.BaseCommandEvent triggerEvent,
                String query, List<SearchHit> hits) {
            super(activity, triggerEvent);
            this.query = query;
            this.hits = ImmutableList.copyOf(hits);
        }

        /**
         * The base fields are read outside the try, so failures there propagate. Any failure while
         * reading the query or hits is rethrown as an XMLStreamException.
         */
        public SearchResultsUpdatedEvent(UUID identifier, Long publishTime, XmlReader in,
                Map<Activity,ResourceLibrary> libraries, Map<UUID,Event> eventMap)
                throws XMLStreamException {
            super(identifier, publishTime, in, eventMap);
            // These defaults let the finally block assign both final fields on every path. When
            // the constructor throws, the half-read values are never seen by a caller.
            String value = "";
            List<SearchHit> searchHits = Lists.newArrayList();
            try {
                value = in.readStringElement("query");
                in.enterElement("hits");
                // Each hit carries score, page and block in this order and is rebuilt as a
                // TextPageSearchHit. A page id that names a page which is not a TextPage fails the
                // cast and surfaces as an XMLStreamException.
                while (in.hasMoreElements()) {
                    in.enterElement("hit");
                        float score = in.readFloatElement("score");
                        String pageId = in.readStringElement("page");
                        String blockId = in.readStringElement("block");
                    in.exitElement();
                    TextPage textPage = (TextPage) libraries.get(getActivity()).getPage(pageId);
                    SearchHit searchHit = new TextPageSearchHit(textPage, textPage.getBlock(blockId), score);
                    searchHits.add(searchHit);
                }
                in.exitElement();
            } catch (Exception e) {
                if (e instanceof XMLStreamException) {
                    throw (XMLStreamException) e;
                }
                throw new XMLStreamException(e);
            } finally {
                this.query = value;
                this.hits = ImmutableList.copyOf(searchHits);
            }
        }

        public String getQuery() {
            return query;
        }

        public ImmutableList<SearchHit> getHits() {
            return hits;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact)
                throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("query", query);
            // Each hit writes itself inside a hit element; its output must follow the score, page,
            // block order the reading constructor expects.
            out.writeCollection(hits, "hits", "hit",
                    new XmlWriter.ValueWriter<SearchHit>() {
                    @Override public void writeXml(XmlWriter out, SearchHit hit)
                            throws XMLStreamException {
                        hit.writeXml(out);
                    }
                });
        }
    }



    /**
     * This event signals that the search results are to be cleared.
     */
    public static class SearchResultsClearedEvent extends BaseUpdateEvent {
        public SearchResultsClearedEvent(Activity activity,
                ResourceLibraryCommandProtocol.BaseCommandEvent triggerEvent) {
            super(activity, triggerEvent);
        }

        /**
         * No payload past the base fields, so no library map is needed.
         */
        public SearchResultsClearedEvent(UUID identifier, Long publishTime, XmlReader in,
                Map<UUID,Event> eventMap) throws XMLStreamException {
            super(identifier, publishTime, in, eventMap);
        }
    }


    /**
     * This event signals that modules agents should load the given
     * navigation history.
     */
    public static class NavigationHistoryLoadedEvent extends Event {
        private final Activity activity;
        private final ImmutableList<NavItem> history;
        private final int position;

        /**
         * The history list is copied into an immutable list; position is stored as given, without
         * checking it against the list.
         */
        public NavigationHistoryLoadedEvent(Activity activity, List<NavItem> history, int position) {
            this.activity = activity;
            this.history = ImmutableList.copyOf(history);
            this.position = position;
        }

        /**
         * Extends Event directly, so there is no trigger: the reader takes activity first, then
         * history and position, the same order writeXml uses. The library for the item lookups is
         * found through the activity just read.
         */
        public NavigationHistoryLoadedEvent(UUID identifier, Long publishTime, XmlReader in,
                Map<Activity,ResourceLibrary> libraries) throws XMLStreamException {
            super(identifier, publishTime);
            String activityName = in.readStringElement("activity");
            this.activity = new Activity(activityName, activityName);
            List<NavItem> items = Lists.newArrayList();
            in.enterElement("history");
                while (in.hasMoreElements()) {
                    in.enterElement("item");
                        NavItem item = NavItem.readXml(in, libraries.get(activity));
                        items.add(item);
                    in.exitElement();
                }
            in.exitElement();
            this.history = ImmutableList.copyOf(items);
            this.position = in.readIntegerElement("position");
        }

        public Activity getActivity() {
            return activity;
        }

        public ImmutableList<NavItem> getHistory() {
            return history;
        }

        public int getPosition() {
            return position;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact)
                throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("activity", activity.getName());
            out.writeCollection(history, "history", "item", NavItem.VALUE_WRITER);
            out.writeElement("position", position);
        }
    }
}
