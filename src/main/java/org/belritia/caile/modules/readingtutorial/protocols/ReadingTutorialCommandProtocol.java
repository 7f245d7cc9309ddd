/*
 * Defines the command events for the reading tutorial and turns them to and from XML. Each event
 * carries an activity and an acting agent. Commands are built either directly from model objects
 * or by the XML-reading constructors. Those constructors read elements in the same order writeXml
 * writes them: activity, actor, then any event-specific fields. Events that carry a problem write
 * only its identifier, so decoding them needs a map from identifier to the ReadingProblem
 * instances the caller already holds.
 */
package org.belritia.caile.modules.readingtutorial.protocols;

import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemSolution;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Defines the core commands that interact with the user for the reading tutorial
 */
public class ReadingTutorialCommandProtocol {

    /**
     * Shared base that holds the activity and actor for every command. Its XML constructor and
     * writeXml must stay in step, because fields are read back in the order they were written.
     */
    private abstract static class BaseCommandEvent extends Event {

        private final Activity activity;
        private final Agent actor;

        protected BaseCommandEvent(Activity activity, Agent actor) {
            this.activity = activity;
            this.actor = actor;
        }

        /**
         * Only the activity name is written to XML, so the activity is rebuilt by passing that
         * name as both constructor arguments. The actor is recovered from its role string through
         * Agent.forRole.
         */
        protected BaseCommandEvent(UUID identifier, Long publishTime, XmlReader in)
                throws XMLStreamException {

            super(identifier, publishTime);

            String activityName = in.readStringElement("activity");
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

            // Superclass fields are written first. This matches the reading constructor, which
            // hands the identifier and publish time to super before it reads activity and actor.
            super.writeXml(out, compact);

            out.writeElement("activity", activity.getName());
            out.writeElement("actor", actor.getRole());
        }

    }

    /**
     * Represents a request to show a reading problem to the user
     */
    public static class ShowProblemEvent extends BaseCommandEvent {

        private final ReadingProblem problem;

        public ShowProblemEvent(Activity activity, Agent actor,
                ReadingProblem problem) {

            super(activity, actor);
            this.problem = problem;
        }

        public ShowProblemEvent(UUID identifier, Long publishTime, XmlReader in,
                Map<UUID, ReadingProblem> problems) throws XMLStreamException {

            super(identifier, publishTime, in);
            // The problem is looked up by identifier in the caller's map. An identifier that is
            // not in the map leaves the problem null, and a malformed string makes UUID.fromString
            // throw IllegalArgumentException.
            this.problem = problems.get(UUID.fromString(in.readStringElement("problem-id")));
        }

        public ReadingProblem getProblem() {
            return problem;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact)
                throws XMLStreamException {

            super.writeXml(out, compact);
            // Needs a non-null problem, since only its identifier is written; the reading
            // constructor turns that identifier back into a problem through the problems map.
            out.writeElement("problem-id", problem.getIdentifier().toString());
        }

    }

    /**
     * Represents a request to hide the currently shown reading problem
     */
    public static class HideProblemEvent extends BaseCommandEvent {

        /**
         * Carries no fields beyond activity and actor, so both constructors only defer to the base
         * class.
         */
        public HideProblemEvent(Activity activity, Agent actor) {
            super(activity, actor);
        }

        public HideProblemEvent(UUID identifier, Long publishTime, XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime, in);
        }

    }

    /**
     * Represents a request to allow the user to submit a new reading problem solution
     */
    public static class AllowNewProblemSubmissionEvent extends BaseCommandEvent {

        public AllowNewProblemSubmissionEvent(Activity activity, Agent actor) {
            super(activity, actor);
        }

        public AllowNewProblemSubmissionEvent(UUID identifier, Long publishTime, XmlReader in)
                throws XMLStreamException {

            super(identifier, publishTime, in);
        }
    }

    /**
     * Represents a report of a problem solution submission received from the user
     */
    public static class SolutionSubmittedEvent extends BaseCommandEvent {

        private final ReadingProblem problem;
        private final ReadingProblemSolution submission;

        public SolutionSubmittedEvent(Activity activity, Agent actor,
                ReadingProblem problem, ReadingProblemSolution submission) {

            super(activity, actor);
            this.problem = problem;
            this.submission = submission;
        }

        public SolutionSubmittedEvent(UUID identifier, Long publishTime,
                XmlReader in, Map<UUID, ReadingProblem> problems)
                throws XMLStreamException {

            super(identifier, publishTime, in);
            // Must read problem-id before submission, matching the order in which writeXml writes
            // them below.
            this.problem = problems.get(UUID.fromString(in.readStringElement("problem-id")));
            // The submission is decoded in full with the solution's own value reader, unlike the
            // problem, which is found by its identifier.
            this.submission = in.readElement("submission", ReadingProblemSolution.VALUE_READER);
        }

        public ReadingProblem getProblem() {
            return problem;
        }

        public ReadingProblemSolution getSubmission() {
            return submission;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact)
                throws XMLStreamException {

            super.writeXml(out, compact);
            out.writeElement("problem-id", problem.getIdentifier().toString());
            out.writeElement("submission", submission, ReadingProblemSolution.VALUE_WRITER);
        }

    }

}
