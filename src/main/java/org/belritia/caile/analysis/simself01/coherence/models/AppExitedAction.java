/*
 * Logs the end of a session, keeping its session id and writing it to XML after the base fields.
 * All four coherence checks return false, so the action is a marker in the log and plays no part
 * in support or contradiction reasoning.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AppExitedAction extends AbstractAction {

    private final String sessionId;

    public AppExitedAction(DateTime time, Agent actor, LessonData lessonData, String sessionId) {
        // A session end is an instant with no effectiveness rating.
        super(time, time, actor, Effectiveness.NA, lessonData);
        this.sessionId = sessionId;
    }

    public AppExitedAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // Read after the base fields, matching writeXml.
        this.sessionId = in.readStringElement("session-id");
    }

    @Override
    public String toString() {
        // Produces text such as "Session s1 Ended" for id s1; a null id prints as "null".
        return "Session " + sessionId + " Ended";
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
