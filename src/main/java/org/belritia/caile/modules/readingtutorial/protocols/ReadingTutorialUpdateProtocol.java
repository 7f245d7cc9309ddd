/*
 * Defines the update events that report what the reading tutorial did: a problem shown, a problem
 * hidden, and submissions allowed. Each event carries an activity and an actor. Its XML
 * constructor reads elements in the order writeXml writes them, and a problem is written as its
 * UUID and found again through a map the caller supplies.
 */
package org.belritia.caile.modules.readingtutorial.protocols;

import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Defines the updates exchanged for the Reading tutorial
 */
public class ReadingTutorialUpdateProtocol {

    /**
     * Common base for the updates. writeXml and the reading constructor must agree on element
     * names and order, with activity before actor.
     */
    private abstract static class BaseUpdateEvent extends Event {

        private final Activity activity;
        private final Agent actor;

        protected BaseUpdateEvent(Activity activity, Agent actor) {
            this.activity = activity;
            this.actor = actor;
        }

        protected BaseUpdateEvent(UUID identifier, Long publishTime, XmlReader in)
                throws XMLStreamException {

            super(identifier, publishTime);

            String activityName = in.readStringElement("activity");
            // Only the name is written out, so the activity is rebuilt from it, with the name
            // passed as both constructor arguments.
            this.activity = new Activity(activityName, activityName);
            this.actor = Agent.forRole(in.readStringElement("actor"));
        }

        public Activity getActivity() {
            return activity;
        }

        public Agent getActor() {
            return actor;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact)
                throws XMLStreamException {

            super.writeXml(out, compact);

            out.writeElement("activity", activity.getName());
            out.writeElement("actor", actor.getRole());
        }

    }

    /**
     * Represents a report that reading problem has been displayed
     */
    public static class ProblemShownEvent extends BaseUpdateEvent {

        private final ReadingProblem problem;

        public ProblemShownEvent(Activity activity, Agent actor,
                ReadingProblem problem) {

            super(activity, actor);
            this.problem = problem;
        }

        public ProblemShownEvent(UUID identifier, Long publishTime, XmlReader in,
                Map<UUID, ReadingProblem> problems) throws XMLStreamException {

            super(identifier, publishTime, in);
            // Finds the shown problem through the map. An unknown identifier gives null, and a
            // malformed one makes UUID.fromString throw.
            this.problem = problems.get(UUID.fromString(in.readStringElement("problem-id")));
        }

        public ReadingProblem getProblem() {
            return problem;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact)
                throws XMLStreamException {

            super.writeXml(out, compact);
            // Writes only the identifier, so the problem must not be null here, and the receiver
            // needs the same problem in its map to decode the event.
            out.writeElement("problem-id", problem.getIdentifier().toString());
        }

    }

    /**
     * Represents a report that the currently shown reading problem has been hidden
     */
    public static class ProblemHiddenEvent extends BaseUpdateEvent {

        /**
         * Holds nothing beyond activity and actor; the event does not name which problem was
         * hidden.
         */
        public ProblemHiddenEvent(Activity activity, Agent actor) {
            super(activity, actor);
        }

        public ProblemHiddenEvent(UUID identifier, Long publishTime, XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime, in);
        }

    }

    /**
     * Represents a report that allowing reading problem submissions to be received has been enabled.
     */
    public static class ProblemSubmissionAllowedEvent extends BaseUpdateEvent {

        public ProblemSubmissionAllowedEvent(Activity activity, Agent actor) {
            super(activity, actor);
        }

        public ProblemSubmissionAllowedEvent(UUID identifier, Long publishTime, XmlReader in)
                throws XMLStreamException {

            super(identifier, publishTime, in);
        }

    }
}
