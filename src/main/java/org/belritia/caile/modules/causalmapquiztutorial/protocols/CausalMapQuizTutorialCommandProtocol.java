/*
 * Defines the command events for the causal map quiz tutorial that travel on the event bus and
 * round-trip through XML. Each event carries an activity and an acting agent, which a shared
 * abstract base writes and reads. Subclasses append their own elements after those. A problem is
 * never serialized in full: only its UUID is written. The reading constructors resolve that UUID
 * against a caller-supplied map of known problems, so the map must hold those problems before
 * events are read back.
 */
package org.belritia.caile.modules.causalmapquiztutorial.protocols;

import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblemSolution;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalMapQuizTutorialCommandProtocol {
    /**
     * Shared base holding the activity and actor. The plain constructor builds an event to
     * publish; the XmlReader constructor rebuilds one from its serialized form.
     */
    private static abstract class BaseCommandEvent extends Event {
        private final Activity activity;
        private final Agent actor;

        protected BaseCommandEvent(Activity activity, Agent actor) {
            this.activity = activity;
            this.actor = actor;
        }

        /**
         * Reads the elements in the order writeXml emits them, activity then actor, so the two
         * methods must change together. Subclasses read their own elements only after this
         * returns.
         */
        protected BaseCommandEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            String activityName = in.readStringElement("activity");
            // Only the activity's name is serialized, so the rebuilt Activity uses that name for
            // both constructor arguments.
            activity = new Activity(activityName, activityName);
            actor = Agent.forRole(in.readStringElement("actor"));
        }

        public Activity getActivity() {
            return activity;
        }

        public Agent getActor() {
            return actor;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("activity", activity.getName());
            out.writeElement("actor", actor.getRole());
        }
    }

    public static class ShowProblemEvent extends BaseCommandEvent {
        private final CausalMapQuizProblem problem;

        public ShowProblemEvent(Activity activity, Agent actor, CausalMapQuizProblem problem) {
            super(activity, actor);
            this.problem = problem;
        }

        /**
         * Resolves the problem from the UUID in problem-id. An id missing from the map leaves the
         * problem null, and a malformed id makes UUID.fromString throw IllegalArgumentException.
         */
        public ShowProblemEvent(UUID identifier, Long publishTime, XmlReader in, Map<UUID, CausalMapQuizProblem> problems) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.problem = problems.get(UUID.fromString(in.readStringElement("problem-id")));
        }

        public CausalMapQuizProblem getProblem() {
            return problem;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            // Written after the base elements, matching the read order of the XML constructor.
            out.writeElement("problem-id", problem.getIdentifier().toString());
        }
    }

    /**
     * Carries nothing beyond the base activity and actor, so it needs no writeXml override.
     */
    public static class HideProblemEvent extends BaseCommandEvent {
        public HideProblemEvent(Activity activity, Agent actor) {
            super(activity, actor);
        }

        public HideProblemEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
        }
    }

    public static class AllowNewProblemSubmissionEvent extends BaseCommandEvent {
        public AllowNewProblemSubmissionEvent(Activity activity, Agent actor) {
            super(activity, actor);
        }

        public AllowNewProblemSubmissionEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
        }
    }

    public static class SolutionSubmittedEvent extends BaseCommandEvent {
        private final CausalMapQuizProblem problem;
        private final CausalMapQuizProblemSolution submission;

        public SolutionSubmittedEvent(Activity activity, Agent actor, CausalMapQuizProblem problem, CausalMapQuizProblemSolution submission) {
            super(activity, actor);
            this.problem = problem;
            this.submission = submission;
        }

        /**
         * Reads problem-id and then submission, the order writeXml uses. The problem is looked up
         * in the map as in ShowProblemEvent, while the submission is parsed in full by its value
         * reader.
         */
        public SolutionSubmittedEvent(UUID identifier, Long publishTime, XmlReader in, Map<UUID, CausalMapQuizProblem> problems) throws XMLStreamException {
            super(identifier, publishTime, in);
            problem = problems.get(UUID.fromString(in.readStringElement("problem-id")));
            submission = in.readElement("submission", CausalMapQuizProblemSolution.VALUE_READER);
        }

        public CausalMapQuizProblem getProblem() {
            return problem;
        }

        public CausalMapQuizProblemSolution getSubmission() {
            return submission;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("problem-id", problem.getIdentifier().toString());
            out.writeElement("submission", submission, CausalMapQuizProblemSolution.VALUE_WRITER);
        }
    }
}
