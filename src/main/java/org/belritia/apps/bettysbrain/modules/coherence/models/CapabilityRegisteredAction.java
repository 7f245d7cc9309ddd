/*
 * Logs that a capability was registered, holding the capability in a public final field and
 * passing it through XML in a capability element after the base fields. It takes no part in
 * support or contradiction checks, each of which returns false.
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

public class CapabilityRegisteredAction extends AbstractAction {

    public final Capability capability;

    public CapabilityRegisteredAction(DateTime time, Agent actor, BehaviorUtils utils, Capability capability) {
        // Registration is one instant: the same time is passed for start and end.
        super(time, time, actor, Effectiveness.NA, utils);
        this.capability = capability;
    }

    public CapabilityRegisteredAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        this.capability = in.readElement("capability", Capability.VALUE_READER);
    }

    @Override
    public String toString() {
        // Reads the capability's name and provider fields directly, so a null capability throws
        // here.
        return "Capability Registered: " + capability.name + " provided by " + capability.provider;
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
        out.writeElement("capability", capability, Capability.VALUE_WRITER);
    }
}
