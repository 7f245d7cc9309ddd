/*
 * Holds four events with no fields of their own. Each has a no-argument constructor for publishing
 * and a reading constructor that passes the identifier and publish time to Event and reads nothing
 * from the XmlReader.
 */
package org.belritia.caile.protocols;

import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.eventbus.Event;
import org.belritia.util.XmlReader;

/**
 * Events for requesting and tracking the editing of preferences, and for requesting an app launch.
 */
public final class LauncherProtocol {
    /**
     * The private constructor keeps the holder from being instantiated; only its nested events are
     * used.
     */
    private LauncherProtocol() {}
    
    public static class PrefsEditRequested extends Event {
        public PrefsEditRequested() {}
        
        public PrefsEditRequested(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
        }
    }
    
    public static class PrefsEditStarted extends Event {
        public PrefsEditStarted() {}
        
        public PrefsEditStarted(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
        }
    }
    
    public static class PrefsEditEnded extends Event {
        public PrefsEditEnded() {}
        
        public PrefsEditEnded(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
        }
    }
    
    /**
     * None of these events overrides writeXml, so nothing beyond what Event itself writes is
     * serialized.
     */
    public static class AppLaunchRequested extends Event {        
        public AppLaunchRequested() {}
        
        public AppLaunchRequested(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
        }
    }
}
