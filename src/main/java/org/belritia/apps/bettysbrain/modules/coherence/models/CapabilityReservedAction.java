/*
 * Logs that an agent reserved a capability. It mirrors the registration action in fields and XML,
 * but its text names the reserving agent's role. All support and contradiction checks return
 * false.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CapabilityReservedAction extends AbstractAction {

    public final Capability capability;

    public CapabilityReservedAction(DateTime startTime, Agent actor, BehaviorUtils utils, Capability capability) {
        // Unlike registration, only a start time is passed, so the end time is left to the
        // parent's shorter constructor.
        super(startTime, actor, Effectiveness.NA, utils);
        this.capability = capability;
    }

    public CapabilityReservedAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        this.capability = in.readElement("capability", Capability.VALUE_READER);
    }

    @Override
    public String toString() {
        // Needs a non-null actor, since the role comes from getActor().
        return "Capability Reserved by " + getActor().getRole() +
                ": " + capability.name + " provided by " + capability.provider;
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
        // The capability element follows the base fields, as the XML constructor expects.
        out.writeElement("capability", capability, Capability.VALUE_WRITER);
    }
}
