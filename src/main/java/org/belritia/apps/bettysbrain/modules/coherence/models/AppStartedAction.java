/*
 * Marks the start of an app session, storing its id and exposing it through getSessionId. The id
 * travels through XML in a session-id element read after the base fields. The action is neither
 * supported nor contradicted by others, and it supports or contradicts none.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AppStartedAction extends AbstractAction {

    private final String sessionId;

    public AppStartedAction(DateTime time, Agent actor, BehaviorUtils utils, String sessionId) {
        // One instant is used for both times, with a fixed NA effectiveness, as for the
        // session-exit action.
        super(time, time, actor, Effectiveness.NA, utils);
        this.sessionId = sessionId;
    }

    public AppStartedAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        this.sessionId = in.readStringElement("session-id");
    }

    @Override
    public String toString() {
        return "Session " + sessionId + " started";
    }

    public String getSessionId() {
        return sessionId;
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
        // This must stay in step with the XML constructor, which reads session-id right after the
        // base fields.
        out.writeElement("session-id", sessionId);
    }
}
