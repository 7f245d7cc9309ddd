package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * An action involving flowlines.  These actions never affect other actions, and cannot
 * be affected by other actions.
 */
public abstract class AbstractFlowlineAction extends AbstractAction {
    private final FLData flowline;

    public AbstractFlowlineAction(DateTime time, Agent actor, LessonData lessonData, FLData flowline) {
        // Flowline actions have no effectiveness and take no time: start and end are both the
        // given time.
        super(time, time, actor, Effectiveness.NA, lessonData);
        this.flowline = flowline;
    }

    public AbstractFlowlineAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // Read after the base fields, matching the order in which writeXml writes the flowline.
        this.flowline = in.readElement("flowline", FLData.VALUE_READER);
    }

    public FLData getFlowline() {
        return this.flowline;
    }

    /**
     * All four relation methods return false, so flowline actions never take part in coherence
     * links.
     */
    @Override
    public boolean supports(AbstractAction action) {
        // These actions never trigger other actions
        return false;
    }

    @Override
    public boolean contradicts(AbstractAction action) {
        // These actions never contradict other actions
        return false;
    }

    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        // These actions are never triggered by other actions
        return false;
    }

    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        // These actions are never contradicted by other actions
        return false;
    }

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("flowline", this.flowline, FLData.VALUE_WRITER);
    }
}
