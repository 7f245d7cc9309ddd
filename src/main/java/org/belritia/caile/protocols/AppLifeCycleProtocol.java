/*
 * Event types for application start-up and for requesting, granting, refusing and completing exit.
 * Each event has a constructor for publishing in memory and a (UUID, Long, XmlReader) constructor
 * that rebuilds it from XML. That constructor passes the identifier and publish time to Event and
 * reads the same elements its writeXml writes, under the same names, so a change to one side needs
 * the matching change to the other. Controller senders are written only as their toString text and
 * come back as null, so getSender on an event read from XML returns null.
 */
package org.belritia.caile.protocols;

import java.time.LocalDateTime;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Controller;
import org.belritia.caile.eventbus.Event;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public final class AppLifeCycleProtocol {

    public static class AppStartedEvent extends Event {        
        public final String sessionId;
        public final LocalDateTime environmentStartTime;
        public final LocalDateTime clientStartTime;
        
        public AppStartedEvent(String sessionId, LocalDateTime environmentStartTime, LocalDateTime clientStartTime) {
            this.sessionId = sessionId;
            this.environmentStartTime = environmentStartTime;
            this.clientStartTime = clientStartTime;
        }
        
        public AppStartedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            this.sessionId = in.readStringElement("session-id");
            // writeXml stores LocalDateTime.toString, an ISO-8601 form that LocalDateTime.parse
            // accepts, so both timestamps read back unchanged.
            this.environmentStartTime = LocalDateTime.parse(in.readStringElement("env-start-time"));
            this.clientStartTime = LocalDateTime.parse(in.readStringElement("client-start-time"));
        }
        
        @Override public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("session-id", sessionId);
            out.writeElement("env-start-time", environmentStartTime.toString());
            out.writeElement("client-start-time", clientStartTime.toString());
        }
    }
    
    /**
     * Carries no data of its own and does not override writeXml; its reading constructor consumes
     * nothing from the reader.
     */
    public static class AppExitRequestedEvent extends Event {
        public AppExitRequestedEvent() {}
        
        public AppExitRequestedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
        }
    }

    public static class AppExitOkEvent extends Event {
        public final Controller sender;
        
        public AppExitOkEvent(Controller sender) {
            this.sender = sender;
        }
        
        public AppExitOkEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            // the sender is read but not restored
            in.readStringElement("sender");
            this.sender = null;
        }
        public Controller getSender() { return sender; }
        
        @Override public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("sender", sender.toString());
        }
    }
    
    /**
     * Unlike the exit-ok event, this carries a message that survives the trip through XML; only
     * the sender is lost on reading.
     */
    public static class AppExitDeniedEvent extends Event {
        public final Controller sender;
        public final String message;
        
        public AppExitDeniedEvent(Controller sender, String message) {
            this.sender = sender;
            this.message = message;
        }
        
        public AppExitDeniedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            // The sender element is consumed and dropped, as in the other exit events, and message
            // is then read in the order writeXml writes it.
            this.sender = null;
            in.readStringElement("sender");
            this.message = in.readStringElement("message");
        }
        
        public Controller getSender() { return sender; }
        
        public String getMessage() { return message; }
        
        @Override public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("sender", sender.toString());
            out.writeElement("message", message);
        }
    }
    
    /**
     * The session id is written and read as a plain string, so it round-trips unchanged.
     */
    public static class AppWillExitEvent extends Event {
        public final String sessionId;
        
        public AppWillExitEvent(String sessionId) {
            this.sessionId = sessionId;
        }
        
        public AppWillExitEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            this.sessionId = in.readStringElement("session-id");
        }
        
        @Override public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("session-id", sessionId);
        }
    }
    
    /**
     * Same shape as AppExitOkEvent: a Controller sender that is written as text and not restored
     * when read.
     */
    public static class ReadyToExitEvent extends Event {      
        public final Controller sender;
        
        public ReadyToExitEvent(Controller sender) {
            this.sender = sender;
        }
        
        public ReadyToExitEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            in.readStringElement("sender");
            this.sender = null;
        }
        public Controller getSender() { return sender; }
        
        @Override public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("sender", sender.toString());
        }
    }
}
