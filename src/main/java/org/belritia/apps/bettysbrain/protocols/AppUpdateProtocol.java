/*
 * Defines the update events that report changes in app state: the current activity switched, the
 * app context switched, or an app context was loaded. Each event extends the event-bus Event, is
 * written by writeXml, and is rebuilt by a constructor taking an identifier, a publish time and an
 * XmlReader; that constructor must read elements in the order they were written. The two switch
 * events carry the acting agent through a shared base class, which handles the "actor" element
 * before any subclass fields. The loaded event has no actor and extends Event directly. Both
 * context events hold an immutable copy of their activity list.
 */
package org.belritia.apps.bettysbrain.protocols;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AppUpdateProtocol {

    //============================
    //          Abstract
    //============================

    private abstract static class BaseUpdateEvent extends Event {

        /**
         * The acting agent. It is written to XML as its role and restored through Agent.forRole
         * when read back.
         */
        private final Agent actor;

        protected BaseUpdateEvent(final Agent actor) {
            this.actor = actor;
        }

        /**
         * Hands the identifier and publish time to Event, then reads "actor". Subclasses read
         * their own elements after this, so the actor must be the first element after the Event
         * fields.
         */
        protected BaseUpdateEvent(final UUID identifier, final Long publishTime, final XmlReader in)
                throws XMLStreamException {
            super (identifier, publishTime);
            this.actor = Agent.forRole(in.readStringElement("actor"));
        }

        public Agent getActor() {
            return this.actor;
        }

        /**
         * Writes the Event fields and then the actor role. Subclass writers call this first, which
         * keeps the order the reading constructor expects.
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
     * Update that the current activity has changed
     */
    public static class TabSwitchedEvent extends BaseUpdateEvent {

        private final Activity newActivity;

        public TabSwitchedEvent(final Agent actor,
                                final Activity newActivity) {
            super(actor);
            this.newActivity = newActivity;
        }

        /**
         * Reads the name and then the display name, matching writeXml. Unlike the context events,
         * this event keeps a distinct display name across XML.
         */
        public TabSwitchedEvent(final UUID identifier, final Long publishTime, final XmlReader in)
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
     * Update that the app context has changed
     */
    public static class AppContextSwitchedEvent extends BaseUpdateEvent {

        private final String newAppContextName;

        /**
         * An immutable copy of the caller's list, so later changes to that list do not reach this
         * event and the getter can return it directly.
         */
        private final ImmutableList<Activity> contextActivities;

        private final Activity selectedActivity;


        public AppContextSwitchedEvent(final Agent actor,
                                       final String newAppContextName,
                                       final List<Activity> contextActivities,
                                       final Activity selectedActivity) {
            super(actor);
            this.newAppContextName = newAppContextName;
            // ImmutableList.copyOf throws NullPointerException for a null list or a null element,
            // so every activity passed in must be non-null.
            this.contextActivities = ImmutableList.copyOf(contextActivities);
            this.selectedActivity = selectedActivity;
        }

        public AppContextSwitchedEvent(final UUID identifier, final Long publishTime, final XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime, in);
            this.newAppContextName = in.readStringElement("new-app-context");

            // Reads "activity-name" children while the reader reports more elements inside
            // "activities-in-context". Only names are written, so each activity is rebuilt with
            // its name used as its display name as well. Any display name that differed from the
            // name before writing is lost.
            List<Activity> activities = Lists.newArrayList();
            in.enterElement("activities-in-context"); {
                while (in.hasMoreElements()) {
                    final String activityName = in.readStringElement("activity-name");
                    activities.add(new Activity(activityName, activityName));
                }
            } in.exitElement();
            this.contextActivities = ImmutableList.copyOf(activities);

            // The selected activity is also stored by name only, and is rebuilt with that name as
            // its display name.
            final String selectedActivityName = in.readStringElement("selected-activity");
            this.selectedActivity = new Activity(selectedActivityName, selectedActivityName);
        }

        public String getNewAppContextName() {
            return this.newAppContextName;
        }

        public List<Activity> getContextActivities() {
            return this.contextActivities;
        }

        public Activity getSelectedActivity() {
            return this.selectedActivity;
        }

        /**
         * Writes the context name, then a nested list of activity names, then the selected
         * activity's name. Display names are not written, which is why the reading constructor
         * reuses each name in their place.
         */
        @Override
        public void writeXml(final XmlWriter out, final boolean includeHistory)
                throws XMLStreamException {
            super.writeXml(out, includeHistory);
            out.writeElement("new-app-context", this.newAppContextName);
            out.startElement("activities-in-context"); {
                for (Activity activity : this.contextActivities) {
                    out.writeElement("activity-name", activity.getName());
                }
            } out.endElement();
            out.writeElement("selected-activity", this.selectedActivity.getName());
        }
    }

    /**
     * Update that an app context has been loaded. Its XML has the same layout as
     * AppContextSwitchedEvent, but uses "app-context" and has no actor, so its fields follow
     * directly after the Event fields.
     */
    public static class AppContextLoadedEvent extends Event {

        private final String appContextName;

        private final ImmutableList<Activity> contextActivities;

        private final Activity selectedActivity;


        public AppContextLoadedEvent(final String appContextName,
                                       final List<Activity> contextActivities,
                                       final Activity selectedActivity) {
            this.appContextName = appContextName;
            this.contextActivities = ImmutableList.copyOf(contextActivities);
            this.selectedActivity = selectedActivity;
        }

        /**
         * Reads "app-context", then the activity names inside "activities-in-context", then
         * "selected-activity", the order writeXml produces. Each activity gets its name as its
         * display name.
         */
        public AppContextLoadedEvent(final UUID identifier, final Long publishTime, final XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime);
            this.appContextName = in.readStringElement("app-context");

            List<Activity> activities = Lists.newArrayList();
            in.enterElement("activities-in-context"); {
                while (in.hasMoreElements()) {
                    final String activityName = in.readStringElement("activity-name");
                    activities.add(new Activity(activityName, activityName));
                }
            } in.exitElement();
            this.contextActivities = ImmutableList.copyOf(activities);

            final String selectedActivityName = in.readStringElement("selected-activity");
            this.selectedActivity = new Activity(selectedActivityName, selectedActivityName);
        }

        public String getAppContextName() {
            return this.appContextName;
        }

        public List<Activity> getContextActivities() {
            return this.contextActivities;
        }

        public Activity getSelectedActivity() {
            return this.selectedActivity;
        }

        /**
         * Writes the same nested layout as the switched event, without the actor element.
         */
        @Override
        public void writeXml(final XmlWriter out, final boolean includeHistory)
                throws XMLStreamException {
            super.writeXml(out, includeHistory);
            out.writeElement("app-context", this.appContextName);
            out.startElement("activities-in-context"); {
                for (Activity activity : this.contextActivities) {
                    out.writeElement("activity-name", activity.getName());
                }
            } out.endElement();
            out.writeElement("selected-activity", this.selectedActivity.getName());
        }
    }
}
