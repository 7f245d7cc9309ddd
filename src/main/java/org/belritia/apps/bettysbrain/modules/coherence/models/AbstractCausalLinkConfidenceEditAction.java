/*
 * Records a single edit of a causal link's confidence: the edited link, the map as it stood
 * afterwards and that map's serial number, with start and end at the same instant. It never
 * supports or contradicts another action itself. It counts as supported when any given action
 * supports it, and as contradicted only by a graded-questions view, a graded causal-question
 * explanation view or link-correctness feedback that contradicts it.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AbstractCausalLinkConfidenceEditAction extends AbstractAction {
    protected final CausalLink link;
    protected final CausalMap resultingMap;
    protected final long resultingMapSerialNumber;

    // ==================================================

    protected AbstractCausalLinkConfidenceEditAction(DateTime time, Agent actor,
                                                     AbstractAction.Effectiveness effectiveness,
                                                     BehaviorUtils utils, CausalLink link,
                                                     CausalMap resultingMap,
                                                     long resultingMapSerialNumber) {
        // Passing time as both start and end makes the action closed, so getDuration returns zero
        // instead of throwing.
        super(time, time, actor, effectiveness, utils);
        this.link = link;
        this.resultingMap = resultingMap;
        this.resultingMapSerialNumber = resultingMapSerialNumber;
    }

    /**
     * Reads the three subclass fields after the base fields, in the order writeXml writes them
     * after super.writeXml.
     */
    protected AbstractCausalLinkConfidenceEditAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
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

    /**
     * Returns true at the first action whose supports(this) is true; an empty set gives false.
     */
    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        for (AbstractAction a : actions) {
            if (a.supports(this)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        for (AbstractAction a : actions) {
            // The type check runs first, so contradicts is asked only of these three action kinds;
            // any other action is skipped even if its contradicts would return true.
            if ((ViewGradedQuestionsAction.class.isInstance(a) || ViewGradedCausalQuestionExplanationAction.class.isInstance(a) || LinkCorrectnessFeedbackAction.class.isInstance(a)) &&
                    a.contradicts(this)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @OverridingMethodsMustInvokeSuper public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("link", link, CausalLink.VALUE_WRITER);
        out.writeElement("resulting-map", resultingMap, CausalMap.VALUE_WRITER);
        out.writeElement("resulting-map-serial-number", resultingMapSerialNumber);
    }
}
