/*
 * Logs the start of a session with its session id, which writeXml stores after the base fields and
 * the XML constructor reads back. All four coherence checks return false, so the action is a
 * marker in the log and plays no part in support or contradiction reasoning.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AppStartedAction extends AbstractAction {

    private final String sessionId;

    public AppStartedAction(DateTime time, Agent actor, LessonData lessonData, String sessionId) {
        // A session start is an instant with no effectiveness rating.
        super(time, time, actor, Effectiveness.NA, lessonData);
        this.sessionId = sessionId;
    }

    public AppStartedAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // Read after the base fields, matching writeXml.
        this.sessionId = in.readStringElement("session-id");
    }

    @Override public String toString() {
        // Produces text such as "Session s1 started" for id s1; a null id prints as "null".
        return "Session " + sessionId + " started";
    }

    /**
     * Lets callers match this start with other actions carrying the same session id.
     */
    public String getSessionId() {
        return sessionId;
    }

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

    /**
     * Returns false for any set of actions.
     */
    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("session-id", sessionId);
    }
}
