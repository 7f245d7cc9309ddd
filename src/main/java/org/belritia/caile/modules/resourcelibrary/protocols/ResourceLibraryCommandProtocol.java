/*
 * Defines the command events that agents publish to drive the resource library: page navigation,
 * following hyperlinks, moving back and forward in history, searching, clearing results and
 * launching external resources. Every event carries the requesting agent and the activity. Each
 * class has two constructors: one builds the event in memory, and the other rebuilds it from XML
 * given an identifier and publish time. The reading constructor must consume elements in exactly
 * the order writeXml emits them, base fields first. Events that refer to pages store only page ids
 * in XML and resolve them on read through the library mapped to the event's activity.
 */
package org.belritia.caile.modules.resourcelibrary.protocols;

import com.ctc.wstx.exc.WstxParsingException;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.models.SearchHit;
import org.belritia.caile.modules.resourcelibrary.models.externalresourcepage.ExternalResourcePage;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Hyperlink;
import org.belritia.caile.modules.resourcelibrary.models.textpage.TextPage;
import org.belritia.caile.modules.resourcelibrary.models.textpage.TextPageSearchHit;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Collection of command events used in the Resource Library module.
 */
public class ResourceLibraryCommandProtocol {

    /**
     * Private constructor: the class only groups the nested event types and is not instantiated
     * itself.
     */
    private ResourceLibraryCommandProtocol() {}

    /**
     * Base abstract class for command events in the resource library
     * module.
     */
    public static abstract class BaseCommandEvent extends Event {
        private final Activity activity;
        private final Agent requester;

        /**
         * In-memory constructor; identifier and publish time are left to the superclass's implicit
         * no-argument constructor.
         */
        protected BaseCommandEvent(Activity activity, Agent requester) {
            this.activity = activity;
            this.requester = requester;
        }

        /**
         * Reads requestor and then activity, the same order writeXml writes them; subclass
         * constructors read their own elements only after this returns. The activity is rebuilt
         * from its name alone, passed as both constructor arguments, so nothing else an Activity
         * held when written is recovered.
         */
        protected BaseCommandEvent(UUID identifier, Long publishTime, XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime);
            this.requester = Agent.forRole(in.readStringElement("requestor"));
            String activityName = in.readStringElement("activity");
            this.activity = new Activity(activityName, activityName);
        }

        public Agent getRequester() {
            return requester;
        }

        public Activity getActivity() {
            return activity;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact)
                throws XMLStreamException {
            // Element names and order here must stay in step with the reading constructor, because
            // subclasses append their elements after these.
            super.writeXml(out, compact);
            out.writeElement("requestor", requester.getRole());
            out.writeElement("activity", activity.getName());
        }

        @Override
        public String toString() {
            // Builds the string by reflection: getFields returns the public fields of the runtime
            // class and its supertypes, and only those that are also final are printed. The
            // requester and activity are private, so they never appear, and an event with no
            // public final fields prints as just its class name. For example, a
            // NavigateToPageEvent prints as NavigateToPageEvent{page=...}.
            MoreObjects.ToStringHelper s = MoreObjects.toStringHelper(this);
            for (Field f : getClass().getFields()) {
                int mod = f.getModifiers();
                if (Modifier.isFinal(mod)
                        && Modifier.isPublic(mod)) {
                    try {
                        s.add(f.getName(), f.get(this));
                    } catch (IllegalAccessException e) {
                        // The checked exception is rethrown unchecked so that toString keeps its
                        // signature.
                        throw Throwables.propagate(e);
                    }
                }
            }
            return s.toString();
        }
    }


    /**
     * Signals that the agent making the request would like to
     * navigate to the page given.
     */
    public static class NavigateToPageEvent extends BaseCommandEvent {
        /**
         * Public and final, so the reflective toString includes it.
         */
        public final Page page;

        public NavigateToPageEvent(Activity activity, Agent requester, Page page) {
            super(activity, requester);
            this.page = page;
        }

        /**
         * Only the page id is in the XML; the page object comes from the library registered for
         * this event's activity. If the map has no entry for that activity, get returns null and
         * the getPage call throws NullPointerException.
         */
        public NavigateToPageEvent(UUID identifier, Long publishTime, XmlReader in,
                Map<Activity,ResourceLibrary> libraries) throws XMLStreamException {
            super(identifier, publishTime, in);
            String pageId = in.readStringElement("page");
            this.page = libraries.get(getActivity()).getPage(pageId);
        }

        public Page getPage() {
            return page;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact)
                throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("page", page.getId());
        }
    }


    /**
     * Signals that the agent making the request would like to
     * follow the hyperlink given.
     */
    public static class FollowHyperlinkEvent extends BaseCommandEvent {
        /**
         * Both are public and final, so toString lists them.
         */
        public final TextPage sourcePage;
        public final Hyperlink hyperlink;

        public TextPage getSourcePage() {
            return sourcePage;
        }

        public Hyperlink getHyperlink() {
            return hyperlink;
        }

        public FollowHyperlinkEvent(Activity activity, Agent requester, TextPage sourcePage,
                Hyperlink hyperlink) {
            super(activity, requester);
            this.sourcePage = sourcePage;
            this.hyperlink = hyperlink;
        }

        public FollowHyperlinkEvent(UUID identifier, Long publishTime, XmlReader in,
                Map<Activity,ResourceLibrary> libraries) throws XMLStreamException {
            super(identifier, publishTime, in);
            String sourcePageId = in.readStringElement("sourcePage");
            // The cast throws ClassCastException if the id resolves to a page that is not a
            // TextPage.
            this.sourcePage = (TextPage) libraries.get(getActivity()).getPage(sourcePageId);
            // The hyperlink is rebuilt only from its id and target page id, which are all that
            // writeXml records; the second constructor argument is the fixed value "link", not
            // anything read from the XML.
            in.enterElement("hyperlink");
                String hyperlinkId = in.readStringElement("id");
                String targetPageId = in.readStringElement("targetPageId");
                this.hyperlink = new Hyperlink(hyperlinkId, "link", targetPageId);
            in.exitElement();
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact)
                throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("sourcePage", sourcePage.getId());
            out.startElement("hyperlink");
                out.writeElement("id", hyperlink.getId());
                out.writeElement("targetPageId", hyperlink.getTargetPageId());
            out.endElement();
        }
    }


    /**
     * Signals that the agent making the request would like to
     * navigate back in the browsing history.
     */
    public static class NavigateHistoryBackEvent extends BaseCommandEvent {
        /**
         * No payload beyond the base fields, so the reading constructor needs no library map.
         */
        public NavigateHistoryBackEvent(Activity activity, Agent requester) {
            super(activity, requester);
        }

        public NavigateHistoryBackEvent(UUID identifier, Long publishTime, XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime, in);
        }
    }


    /**
     * Signals that the agent making the request would like to
     * navigate forward in the browsing history.
     */
    public static class NavigateHistoryForwardEvent extends BaseCommandEvent {
        public NavigateHistoryForwardEvent(Activity activity, Agent requester) {
            super(activity, requester);
        }

        public NavigateHistoryForwardEvent(UUID identifier, Long publishTime, XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime, in);
        }
    }


    /**
     * Signals that the agent making the request would like to
     * navigate to the given search hit.
     */
    public static class NavigateToSearchHitEvent extends BaseCommandEvent {
        public final SearchHit searchHit;

        public NavigateToSearchHitEvent(Activity activity, Agent requester, SearchHit searchHit) {
            super(activity, requester);
            this.searchHit = searchHit;
        }

        public NavigateToSearchHitEvent(UUID identifier, Long publishTime, XmlReader in,
                Map<Activity,ResourceLibrary> libraries) throws XMLStreamException {
            super(identifier, publishTime, in);
            // Expects score, page and block in this order inside search-hit. Whatever
            // SearchHit.writeXml emits inside the element written below has to match that order.
            in.enterElement("search-hit");
                float score = in.readFloatElement("score");
                String pageId = in.readStringElement("page");
                String blockId = in.readStringElement("block");
            in.exitElement();
            TextPage textPage = (TextPage) libraries.get(getActivity()).getPage(pageId);
            // Always rebuilt as a TextPageSearchHit, with the block looked up on the page by id,
            // whatever SearchHit subtype was written.
            this.searchHit = new TextPageSearchHit(textPage, textPage.getBlock(blockId), score);
        }

        public SearchHit getSearchHit() {
            return searchHit;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact)
                throws XMLStreamException {
            super.writeXml(out, compact);
            out.startElement("search-hit");
                searchHit.writeXml(out);
            out.endElement();
        }
    }


    /**
     * Signals that the agent making the request would like to
     * search for the query given.
     */
    public static class SearchEvent extends BaseCommandEvent {
        public final String query;

        public SearchEvent(Activity activity, Agent requester, String query) {
            super(activity, requester);
            this.query = query;
        }

        public SearchEvent(UUID identifier, Long publishTime, XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime, in);
            // query is final, so it is assigned in exactly one place, the finally block, which
            // runs both on the normal path and after the return in the catch. A
            // WstxParsingException while reading the query leaves it as the empty string instead
            // of failing the event. Any other XMLStreamException still propagates.
            String value = "";
            try {
                value = in.readStringElement("query");
            } catch (WstxParsingException e) {
                value = "";
                return;
            } finally {
                this.query = value;
            }
        }

        public String getQuery() {
            return query;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact)
                throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("query", query);
        }
    }


    /**
     * Signals that the agent making the request wishes to clear the
     * search results.
     */
    public static class ClearSearchResultsEvent extends BaseCommandEvent {
        public ClearSearchResultsEvent(Activity activity, Agent requester) {
            super(activity, requester);
        }

        public ClearSearchResultsEvent(UUID identifier, Long publishTime, XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime, in);
        }
    }


    /**
     * Signals that the agent making the request wishes to have the
     * external resource given launched.
     */
    public static class LaunchExternalResourceEvent extends BaseCommandEvent {
        /**
         * Public and final, so the reflective toString includes it.
         */
        public final ExternalResourcePage sourcePage;

        public ExternalResourcePage getSourcePage() {
            return sourcePage;
        }

        public LaunchExternalResourceEvent(Activity activity, Agent requester,
                ExternalResourcePage sourcePage) {
            super(activity, requester);
            this.sourcePage = sourcePage;
        }

        public LaunchExternalResourceEvent(UUID identifier, Long publishTime, XmlReader in,
                Map<Activity,ResourceLibrary> libraries) throws XMLStreamException {
            super(identifier, publishTime, in);
            String sourcePageId = in.readStringElement("sourcePage");
            // Throws ClassCastException if the id names a page that is not an
            // ExternalResourcePage.
            sourcePage = (ExternalResourcePage)
                    libraries.get(getActivity()).getPage(sourcePageId);
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact)
                throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("sourcePage", sourcePage.getId());
        }
    }

}
