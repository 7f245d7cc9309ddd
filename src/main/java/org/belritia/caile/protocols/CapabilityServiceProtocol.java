/*
 * Events announcing that a capability was registered, acquired by an agent, or released by one.
 * The capability is written and read through the Capability.VALUE_WRITER and VALUE_READER pair
 * under the element name capability. Each agent is stored as its role string and rebuilt with
 * Agent.forRole. Every reading constructor hands the identifier and publish time to Event and
 * reads the elements in the order writeXml writes them.
 */
package org.belritia.caile.protocols;

import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.eventbus.Event;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * The CapabilityService uses a simple protocol composed of these events.
 * Each of these extend Event but also have these additional properties.
 */
public class CapabilityServiceProtocol {
    
    /**
     * Only the capability is carried; there is no agent field.
     */
    public static class CapabilityRegisteredEvent extends Event {
        public final Capability capability;
        
        public CapabilityRegisteredEvent(Capability capability) {
            this.capability = capability;
        }
        
        public CapabilityRegisteredEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            this.capability = in.readElement("capability", Capability.VALUE_READER);
        }
        
        @Override public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("capability", capability, Capability.VALUE_WRITER);
        }
    }
    
    public static class CapabilityAcquiredEvent extends Event {
        public final Capability capability;
        public final Agent acquirer;
        
        public CapabilityAcquiredEvent(Capability capability, Agent acquirer) {
            this.capability = capability;
            this.acquirer = acquirer;
        }
        
        public CapabilityAcquiredEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            this.capability = in.readElement("capability", Capability.VALUE_READER);
            // Only the role survives in XML, so the rebuilt Agent is whatever Agent.forRole
            // returns for that role string.
            this.acquirer = Agent.forRole(in.readStringElement("acquirer"));
        }
        
        @Override public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("capability", capability, Capability.VALUE_WRITER);
            // writeXml calls getRole on acquirer, so acquirer must be non-null when the event is
            // written.
            out.writeElement("acquirer", acquirer.getRole());
        }
    }
    
    /**
     * Mirrors CapabilityAcquiredEvent, with the agent stored under the element name releaser
     * instead of acquirer.
     */
    public static class CapabilityReleasedEvent extends Event {
        public final Capability capability;
        public final Agent releaser;
        
        public CapabilityReleasedEvent(Capability capability, Agent releaser) {
            this.capability = capability;
            this.releaser = releaser;
        }
        
        public CapabilityReleasedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            this.capability = in.readElement("capability", Capability.VALUE_READER);
            this.releaser = Agent.forRole(in.readStringElement("releaser"));
        }
        
        @Override public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("capability", capability, Capability.VALUE_WRITER);
            out.writeElement("releaser", releaser.getRole());
        }
    }
}
