/*
 * Logs that a capability was registered, storing the Capability and writing it to XML after the
 * base fields. All four coherence checks return false, so the action is only a record and is never
 * used as evidence for or against another action.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CapabilityRegisteredAction extends AbstractAction {

    /**
     * Public and final, so callers read it directly; there is no getter.
     */
    public final Capability capability;

    public CapabilityRegisteredAction(DateTime time,
                                      Agent actor,
                                      LessonData lessonData,
                                      Capability capability)
    {
        // Registration is an instant with no effectiveness rating.
        super(time, time, actor, Effectiveness.NA, lessonData);
        this.capability = capability;
    }

    public CapabilityRegisteredAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // Read after the base fields, matching the order writeXml writes them.
        this.capability = in.readElement("capability", Capability.VALUE_READER);
    }

    @Override public String toString() {
        // Reads the capability's name and provider fields directly, so a null capability throws
        // NullPointerException here.
        return "Capability Registered: " + capability.name + " provided by " + capability.provider;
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
        out.writeElement("capability", capability, Capability.VALUE_WRITER);
    }
}
