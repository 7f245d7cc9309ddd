/*
 * Defines command events for the causal reasoning tutorial: show a problem, hide it, allow a new
 * submission, and submit a solution. Every event carries an activity and an acting agent, written
 * as "activity" and "actor" elements after the base Event content, and the reading constructors
 * read the same elements in the same order. A problem travels only as its identifier, and the
 * reading constructors resolve it against a map of known problems supplied by the caller. That
 * problem must therefore be in the map before an event naming it is read. A solution, by contrast,
 * is embedded in full.
 */
package org.belritia.caile.modules.causalreasoningtutorial.protocols;

import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblemSolution;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalReasoningTutorialCommandProtocol {

    /**
     * Shared base for all four command events; it holds the activity and actor that every command
     * names, along with their XML form.
     */
    private static abstract class BaseCommandEvent extends Event {
        private final Activity activity;
        private final Agent actor;


        protected BaseCommandEvent(Activity activity, Agent actor) {
            this.activity = activity;
            this.actor = actor;
        }

        /**
         * The superclass receives only the identifier and publish time, so the base Event content
         * is not read from the stream by this constructor.
         */
        protected BaseCommandEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime);
            String activityName = in.readStringElement("activity");
            // Only the activity's name is written, so the name is passed as both constructor
            // arguments and nothing else about the original Activity survives a round trip.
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
            // The base content is written first and subclass elements come after activity and
            // actor, matching the reading order.
            super.writeXml(out, compact);
            out.writeElement("activity", this.activity.getName());
            out.writeElement("actor", this.actor.getRole());
        }
    }


    public static class ShowProblemEvent extends BaseCommandEvent {
        private final CausalReasoningProblem problem;

        public ShowProblemEvent(Activity activity, Agent actor, CausalReasoningProblem problem) {
            super(activity, actor);
            this.problem = problem;
        }

        public ShowProblemEvent(UUID identifier, Long publishTime, XmlReader in, Map<UUID, CausalReasoningProblem> problems) throws XMLStreamException {
            super(identifier, publishTime, in);
            // The problem is looked up by identifier; when the map has no entry for it, the field
            // becomes null.
            this.problem = problems.get(UUID.fromString(in.readStringElement("problem-id")));
        }

        public CausalReasoningProblem getProblem() {
            return this.problem;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            // Only the identifier is written, not the problem's map or question, so a reader needs
            // its own copy of the problem.
            out.writeElement("problem-id", this.problem.getIdentifier().toString());
        }
    }


    /**
     * Carries no payload beyond activity and actor.
     */
    public static class HideProblemEvent extends BaseCommandEvent {
        public HideProblemEvent(Activity activity, Agent actor) {
            super(activity, actor);
        }

        public HideProblemEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
        }
    }

    /**
     * Carries no payload beyond activity and actor.
     */
    public static class AllowNewProblemSubmissionEvent extends BaseCommandEvent {
        public AllowNewProblemSubmissionEvent(Activity activity, Agent actor) {
            super(activity, actor);
        }

        public AllowNewProblemSubmissionEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
        }
    }

    public static class SolutionSubmittedEvent extends BaseCommandEvent {
        private final CausalReasoningProblem problem;
        private final CausalReasoningProblemSolution solution;

        public SolutionSubmittedEvent(Activity activity, Agent actor, CausalReasoningProblem problem, CausalReasoningProblemSolution solution) {
            super(activity, actor);
            this.problem = problem;
            this.solution = solution;
        }

        public SolutionSubmittedEvent(UUID identifier, Long publishTime,
                                      XmlReader in, Map<UUID, CausalReasoningProblem> problems) throws XMLStreamException {
            super(identifier, publishTime, in);
            // The solution has to be read first because the problem is found through its problem
            // id; no separate problem-id element is written.
            this.solution = in.readElement("solution", CausalReasoningProblemSolution.VALUE_READER);
            this.problem = problems.get(this.solution.getProblemId());
        }

        public CausalReasoningProblem getProblem() {
            return this.problem;
        }

        public CausalReasoningProblemSolution getSolution() {
            return this.solution;
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            // The problem field is not written; reading recovers it from the embedded solution's
            // problem id and the caller's map.
            out.writeElement("solution", this.solution, CausalReasoningProblemSolution.VALUE_WRITER);
        }
    }
}
