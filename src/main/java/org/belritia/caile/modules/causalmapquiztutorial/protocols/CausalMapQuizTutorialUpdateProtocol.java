/*
 * Defines the update events for the causal map quiz tutorial, mirroring the command events with
 * the same activity-and-actor base and the same XML layout. The base writes activity and actor,
 * and subclasses follow with their own elements. A shown problem travels only as its UUID,
 * resolved on read against a caller-supplied map of problems.
 */
package org.belritia.caile.modules.causalmapquiztutorial.protocols;

import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalMapQuizTutorialUpdateProtocol {
    private static abstract class BaseUpdateEvent extends Event {
        private final Activity activity;
        private final Agent actor;

        protected BaseUpdateEvent(Activity activity, Agent actor) {
            this.activity = activity;
            this.actor = actor;
        }

        /**
         * The element order here must match writeXml: activity first, then actor. Only the
         * activity name is stored, so it fills both Activity constructor arguments.
         */
        protected BaseUpdateEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            String activityName = in.readStringElement("activity");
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

    public static class ProblemShownEvent extends BaseUpdateEvent {
        private final CausalMapQuizProblem problem;

        public ProblemShownEvent(Activity activity, Agent actor, CausalMapQuizProblem problem) {
            super(activity, actor);
            this.problem = problem;
        }

        public ProblemShownEvent(UUID identifier, Long publishTime, XmlReader in, Map<UUID, CausalMapQuizProblem> problems) throws XMLStreamException {
            super(identifier, publishTime, in);
            // An id not present in the map leaves the problem null, and a malformed id throws from
            // UUID.fromString.
            this.problem = problems.get(UUID.fromString(in.readStringElement("problem-id")));
        }

        public CausalMapQuizProblem getProblem() {
            return problem;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("problem-id", problem.getIdentifier().toString());
        }
    }

    /**
     * Has no extra fields, so its serialized form is just the base activity and actor.
     */
    public static class ProblemHiddenEvent extends BaseUpdateEvent {
        public ProblemHiddenEvent(Activity activity, Agent actor) {
            super(activity, actor);
        }

        public ProblemHiddenEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
        }
    }

    /**
     * Like ProblemHiddenEvent, it relies entirely on the base class for its state and XML.
     */
    public static class ProblemSubmissionAllowedEvent extends BaseUpdateEvent {
        public ProblemSubmissionAllowedEvent(Activity activity, Agent actor) {
            super(activity, actor);
        }

        public ProblemSubmissionAllowedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
        }
    }
}
