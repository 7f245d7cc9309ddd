/*
 * Defines update events that report tutorial state changes: a problem was shown, a problem was
 * hidden, or submission was allowed. Each event records an activity and an agent, written as
 * "activity" then "actor" after the base Event content and read back in that order. A shown
 * problem is written only as its identifier. On reading, that identifier is resolved through a map
 * of known problems supplied by the caller.
 */
package org.belritia.caile.modules.causalreasoningtutorial.protocols;

import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalReasoningTutorialUpdateProtocol {

    /**
     * Shared base holding the activity and actor common to every update event, together with their
     * XML form.
     */
    private static abstract class BaseUpdateEvent extends Event {
        private final Activity activity;
        private final Agent actor;


        protected BaseUpdateEvent(Activity activity, Agent actor) {
            this.activity = activity;
            this.actor = actor;
        }

        /**
         * Only the identifier and publish time go to the superclass; this constructor reads just
         * the activity and actor elements from the stream.
         */
        protected BaseUpdateEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            String activityName = in.readStringElement("activity");
            // Only the name is stored in XML, so it is passed for both Activity arguments.
            this.activity = new Activity(activityName, activityName);
            this.actor = Agent.forRole(in.readStringElement("actor"));
        }

        public Activity getActivity() {
            return this.activity;
        }

        public Agent getActor() {
            return this.actor;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("activity", this.activity.getName());
            out.writeElement("actor", this.actor.getRole());
        }
    }


    public static class ProblemShownEvent extends BaseUpdateEvent {
        private final CausalReasoningProblem problem;

        public ProblemShownEvent(Activity activity, Agent actor, CausalReasoningProblem problem) {
            super(activity, actor);
            this.problem = problem;
        }

        /**
         * A problem identifier missing from the map leaves the problem field null.
         */
        public ProblemShownEvent(UUID identifier, Long publishTime, XmlReader in, Map<UUID, CausalReasoningProblem> problems) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.problem = problems.get(UUID.fromString(in.readStringElement("problem-id")));
        }

        public CausalReasoningProblem getProblem() {
            return this.problem;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            // Writes the identifier alone; the problem's map and question must already be known to
            // any reader.
            out.writeElement("problem-id", this.problem.getIdentifier().toString());
        }
    }


    /**
     * Has no fields of its own; its type alone conveys that the problem was hidden.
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
     * Has no fields of its own; its type alone conveys that a new submission was allowed.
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
