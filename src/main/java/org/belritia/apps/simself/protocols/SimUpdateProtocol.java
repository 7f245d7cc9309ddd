/*
 * Defines update events reporting that something has happened, here a completed tab switch, with
 * the same XML round trip as the command events. The actor is written after the base event fields,
 * then the new activity's name and display name, and the reading constructors consume them in that
 * order.
 */
package org.belritia.apps.simself.protocols;

import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class SimUpdateProtocol {
    private SimUpdateProtocol() {
    }

    /**
     * Private, so only classes nested in SimUpdateProtocol can extend it; the actor is reached
     * through getActor.
     */
    private static abstract class BaseUpdateEvent extends Event {
        private final Agent actor;

        protected BaseUpdateEvent(Agent actor) {
            this.actor = actor;
        }

        protected BaseUpdateEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            this.actor = Agent.forRole(in.readStringElement("actor"));
        }

        public Agent getActor() {
            return actor;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("actor", actor.getRole());
        }
    }

    public static class TabSwitchedEvent extends BaseUpdateEvent {
        private final Activity newActivity;

        public TabSwitchedEvent(Agent actor, Activity newActivity) {
            super(actor);
            this.newActivity = newActivity;
        }

        /**
         * Rebuilds the new activity from its two stored strings after the base constructor has
         * read the actor.
         */
        public TabSwitchedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.newActivity = new Activity(in.readStringElement("new-activity-name"),
                    in.readStringElement("new-activity-display-name"));
        }

        /**
         * SkillSubmitController uses this to record which tab is now current.
         */
        public Activity getNewActivity() {
            return newActivity;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("new-activity-name", newActivity.getName());
            out.writeElement("new-activity-display-name", newActivity.getDisplayName());
        }
    }
}
