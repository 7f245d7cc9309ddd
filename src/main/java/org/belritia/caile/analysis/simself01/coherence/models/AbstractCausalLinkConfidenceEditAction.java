/*
 * Holds a causal-link confidence edit as a zero-length action carrying the edited link, the map
 * after the edit and that map's serial number. It never supports or contradicts other actions. It
 * counts as supported when any given action's supports returns true for it, and as contradicted
 * only by quiz-view or explanation-view actions whose contradicts returns true. Its XML form
 * appends the link, the map and the serial number after the common fields.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * An action involving editing the confidence of a causal link that never supports or contradicts other actions,
 * but may be supported or contradicted by other actions.
 */
public class AbstractCausalLinkConfidenceEditAction extends AbstractAction {
    protected final CausalLink link;
    protected final CausalMap resultingMap;
    protected final long resultingMapSerialNumber;

    protected AbstractCausalLinkConfidenceEditAction(
            DateTime time, Agent actor, Effectiveness effectiveness, LessonData lessonData,
            CausalLink link, CausalMap resultingMap, long resultingMapSerialNumber) {
        // Start and end are the same instant, so getDuration returns zero for these actions.
        super(time, time, actor, effectiveness, lessonData);
        this.link = link;
        this.resultingMap = resultingMap;
        this.resultingMapSerialNumber = resultingMapSerialNumber;
    }

    protected AbstractCausalLinkConfidenceEditAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // Read in the same order writeXml appends them, directly after the common fields.
        this.link = in.readElement("link", CausalLink.VALUE_READER);
        this.resultingMap = in.readElement("resulting-map", CausalMap.VALUE_READER);
        this.resultingMapSerialNumber = in.readLongElement("resulting-map-serial-number");
    }

    public CausalLink getLink() {
        return link;
    }

    public CausalMap getResultingMap() {
        return resultingMap;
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
        // Stops at the first action that claims to support this one; an empty set gives false.
        for (AbstractAction a : actions)
            if (a.supports(this))
                return true;
        return false;
    }

    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        for (AbstractAction a : actions) {
            // Actions of other types are ignored even if their contradicts method would return
            // true.
            if ((ViewCausalQuizAction.class.isInstance(a) ||
                    ViewCausalQuizQuestionExplanationAction.class.isInstance(a)) && a.contradicts(this))
                return true;
        }
        return false;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("link", this.link, CausalLink.VALUE_WRITER);
        out.writeElement("resulting-map", this.resultingMap, CausalMap.VALUE_WRITER);
        out.writeElement("resulting-map-serial-number", this.resultingMapSerialNumber);
    }
}
