/*
 * Defines command events that ask the app to quit, switch tabs or start a conversation, each
 * carrying the requesting agent, and how each travels as XML. Every event has two ways to be
 * built: one for code that publishes it, and one that rebuilds it from an XmlReader given its
 * identifier and publish time. Reading follows the order writeXml writes: base event fields, then
 * actor, then the subclass's own elements.
 */
package org.belritia.apps.simself.protocols;

import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class SimCommandProtocol {
    /**
     * Only a holder for the nested event classes, so it cannot be instantiated.
     */
    private SimCommandProtocol() {
    }

    public static abstract class BaseCommandEvent extends Event {
        public final Agent actor;

        /**
         * Private, so only the nested classes of SimCommandProtocol can use this publishing path.
         */
        private BaseCommandEvent(Agent actor) {
            this.actor = actor;
        }

        protected BaseCommandEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            // The actor is restored from the role string that writeXml stored.
            this.actor = Agent.forRole(in.readStringElement("actor"));
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            // Base fields are written before actor, matching the read order of the XML
            // constructor.
            super.writeXml(out, compact);
            out.writeElement("actor", actor.getRole());
        }
    }

    public static class QuitEvent extends BaseCommandEvent {
        public QuitEvent(Agent actor) {
            super(actor);
        }

        public QuitEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
        }
    }

    public static class SwitchTabEvent extends BaseCommandEvent {
        public final Activity newActivity;

        public SwitchTabEvent(Agent actor, Activity newActivity) {
            super(actor);
            this.newActivity = newActivity;
        }

        public SwitchTabEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            // Reads name then display name, the order writeXml writes them, and builds a fresh
            // Activity from those two strings.
            this.newActivity = new Activity(in.readStringElement("new-activity-name"),
                    in.readStringElement("new-activity-display-name"));
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("new-activity-name", newActivity.getName());
            out.writeElement("new-activity-display-name", newActivity.getDisplayName());
        }
    }

    public static class ConversationRequestEvent extends BaseCommandEvent {
        public final Agent addressee;

        public ConversationRequestEvent(Agent actor, Agent addressee) {
            super(actor);
            this.addressee = addressee;
        }

        public ConversationRequestEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            // The addressee is read after actor, mirroring writeXml below.
            addressee = Agent.forRole(in.readStringElement("addressee"));
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("addressee", addressee.getRole());
        }
    }
}
