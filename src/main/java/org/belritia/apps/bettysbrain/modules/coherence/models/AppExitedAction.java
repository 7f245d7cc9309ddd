/*
 * Marks the end of an app session. It keeps only the session id beside the base action fields and
 * writes it to, and reads it from, a session-id element. Every support and contradiction check
 * answers false.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AppExitedAction extends AbstractAction {

    private final String sessionId;

    public AppExitedAction(DateTime time, Agent actor, BehaviorUtils util, String sessionId) {
        // Start and end are given the same time, and effectiveness is always NA.
        super(time, time, actor, Effectiveness.NA, util);
        this.sessionId = sessionId;
    }

    public AppExitedAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        // The element name must stay session-id to match writeXml below.
        this.sessionId = in.readStringElement("session-id");
    }

    @Override
    public String toString() {
        // Prints the id as stored, giving "Session null Ended" when none was set.
        return "Session " + sessionId + " Ended";
    }

    @Override public boolean supports(AbstractAction action) {
        return false;
    }

    @Override public boolean contradicts(AbstractAction action) {
        return false;
    }

    @Override public boolean isSupportedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override public boolean isContradictedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("session-id", sessionId);
    }
}
