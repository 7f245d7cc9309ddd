/*
 * Logs a search of science resources by its query text. It is created either from a timestamp,
 * actor and query, or from XML holding the base action's data followed by a "query" element, which
 * is the order writeXml writes them. It never supports or contradicts other actions.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class SearchScienceResourcesAction extends AbstractAction {
    private final String query;

    public SearchScienceResourcesAction(DateTime time, Agent actor, BehaviorUtils utils, String query) {
        // The single time fills both leading base-constructor arguments.
        super(time, time, actor, Effectiveness.NA, utils);
        this.query = query;
    }

    public SearchScienceResourcesAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        // Must follow super so the query is read after the base action's elements.
        this.query = in.readStringElement("query");
    }

    @Override
    public String toString() {
        return "Science Book Searched for: " + query;
    }

    public String getQuery() {
        return query;
    }

    /**
     * All four relation methods return false without using their argument.
     */
    @Override
    public boolean supports(AbstractAction action) {
        return false;
    }

    @Override
    public boolean contradicts(AbstractAction action) {
        return false;
    }

    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        // Written as a plain string element so readStringElement in the reading constructor can
        // recover it.
        out.writeElement("query", query, XmlWriter.STRING_WRITER);
    }
}
