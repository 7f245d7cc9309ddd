/*
 * Defines the command events an agent publishes to ask the app to change its state: move to
 * another activity, quit, or switch app context. Each event extends the event-bus Event and
 * carries the acting agent. It can be built from plain values, or rebuilt from XML by a
 * constructor that takes an identifier, a publish time and a reader. writeXml and that constructor
 * must handle the same elements in the same order: the base class writes and reads the actor role
 * first, then each subclass writes or reads its own fields.
 */
package org.belritia.apps.bettysbrain.protocols;

import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AppCommandProtocol {

    //============================
    //          Abstract
    //============================

    private abstract static class BaseCommandEvent extends Event {

        /**
         * The acting agent. It is stored as an Agent but written to XML only as its role string,
         * and rebuilt through Agent.forRole when read back.
         */
        private final Agent actor;

        protected BaseCommandEvent(final Agent actor) {
            this.actor = actor;
        }

        /**
         * Hands the identifier and publish time to Event, then reads the "actor" element.
         * Subclasses read their own elements only after this returns, so the actor must come first
         * after the Event fields.
         */
        protected BaseCommandEvent(final UUID identifier, final Long publishTime, final XmlReader in)
                throws XMLStreamException {
            super (identifier, publishTime);
            this.actor = Agent.forRole(in.readStringElement("actor"));
        }

        public Agent getActor() {
            return this.actor;
        }

        /**
         * Writes the Event fields and then the actor role. Subclasses call this before writing
         * their own elements, so the output order matches what the reading constructor expects.
         */
        @Override
        public void writeXml(final XmlWriter out, final boolean includeHistory)
                throws XMLStreamException {
            super.writeXml(out, includeHistory);
            out.writeElement("actor", this.actor.getRole());
        }
    }

    //============================
    //          Concrete
    //============================

    /**
     * Command to move from one activity to another
     */
    public static class SwitchTabEvent extends BaseCommandEvent {

        private final Activity newActivity;

        public SwitchTabEvent(final Agent actor,
                              final Activity newActivity) {
            super(actor);
            this.newActivity = newActivity;
        }

        /**
         * Reads the name and then the display name, the order writeXml writes them. Both values
         * survive the XML round trip.
         */
        public SwitchTabEvent(final UUID identifier, final Long publishTime, final XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime, in);
            this.newActivity = new Activity(in.readStringElement("new-activity-name"),
                                            in.readStringElement("new-activity-display-name"));
        }

        public Activity getNewActivity() {
            return this.newActivity;
        }

        @Override
        public void writeXml(final XmlWriter out, final boolean includeHistory)
                throws XMLStreamException {
            super.writeXml(out, includeHistory);
            out.writeElement("new-activity-name", this.newActivity.getName());
            out.writeElement("new-activity-display-name", this.newActivity.getDisplayName());
        }
    }

    /**
     * Command to quit. It carries only the actor, so its XML holds just the base elements.
     */
    public static class QuitEvent extends BaseCommandEvent {

        public QuitEvent(final Agent actor) {
            super(actor);
        }

        public QuitEvent(final UUID identifier, final Long publishTime, final XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime, in);
        }

        /**
         * Adds no elements of its own, so the output is the same as the base writer's.
         */
        @Override
        public void writeXml(final XmlWriter out, final boolean includeHistory)
                throws XMLStreamException {
            super.writeXml(out, includeHistory);
        }
    }

    /**
     * Command to switch to another app context
     */
    public static class SwitchAppContextEvent extends BaseCommandEvent {

        private final String newAppContextName;

        public SwitchAppContextEvent(final Agent actor,
                                     final String newAppContextName) {
            super(actor);
            this.newAppContextName = newAppContextName;
        }

        /**
         * Reads the target context name from "new-app-context", which follows the actor element.
         */
        public SwitchAppContextEvent(final UUID identifier, final Long publishTime, final XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime, in);
            this.newAppContextName = in.readStringElement("new-app-context");
        }

        public String getNewAppContextName() {
            return this.newAppContextName;
        }

        @Override
        public void writeXml(final XmlWriter out, final boolean includeHistory)
                throws XMLStreamException {
            super.writeXml(out, includeHistory);
            out.writeElement("new-app-context", this.newAppContextName);
        }
    }
}
