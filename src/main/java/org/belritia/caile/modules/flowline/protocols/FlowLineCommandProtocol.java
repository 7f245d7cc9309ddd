/*
 * Defines the edits to a flow line plan as events on the activity event bus: finishing or adding a
 * step, changing the goal, and adding, removing or moving steps, activities, SRL processes and
 * contents. Each nested class carries integer positions, and the add events also carry the model
 * value to insert. Each class has one constructor for a live edit made by an agent in an activity
 * and one that rebuilds the event from a stored XML stream. Each XML constructor lets the
 * superclass consume its part of the stream first, then reads its own elements in the order its
 * writeXml emits them after super.writeXml, so the two sides must always be changed together.
 */
package org.belritia.caile.modules.flowline.protocols;

import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.ActivityEvent;
import org.belritia.caile.modules.flowline.models.Content;
import org.belritia.caile.modules.flowline.models.FLActivity;
import org.belritia.caile.modules.flowline.models.GoalTemplate;
import org.belritia.caile.modules.flowline.models.SrlProcess;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Only groups the event types and holds no state of its own.
 */
public class FlowLineCommandProtocol {

    /**
     * Private so the holder is never instantiated; callers only use the nested static classes.
     */
    private FlowLineCommandProtocol() {
    }

    /**
     * Carries one position, stepIndex, on top of the inherited activity and actor data.
     */
    public static class FinishStepEvent extends ActivityEvent {

        public final int stepIndex;

        /**
         * Used when the event is raised live; the superclass takes the activity and the acting
         * agent, and only the index is stored here.
         */
        public FinishStepEvent(Activity activity, Agent actor, int stepIndex) {
            super(activity, actor);
            this.stepIndex = stepIndex;
        }

        /**
         * Runs after the superclass has taken its elements from the stream, so step-index must
         * follow them in the stored XML, which is the layout writeXml produces.
         */
        public FinishStepEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.stepIndex = in.readIntegerElement("step-index");
        }

        /**
         * Calls the superclass first so the inherited elements come before step-index, matching
         * what the XML constructor expects to read.
         */
        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("step-index", this.stepIndex);
        }
    }

    /**
     * Carries the new goal string, a GoalTemplate and the keepSteps flag; it holds no step or
     * activity indices.
     */
    public static class ChangeGoalEvent extends ActivityEvent {

        public final String goal;
        public final GoalTemplate template;
        public final boolean keepSteps;

        /**
         * The template given here is later written through GoalTemplate.VALUE_WRITER, so it must
         * be a value that writer can encode.
         */
        public ChangeGoalEvent(Activity activity, Agent actor, String goal, GoalTemplate template, boolean keepSteps) {
            super(activity, actor);
            this.goal = goal;
            this.template = template;
            this.keepSteps = keepSteps;
        }

        /**
         * keep-steps is the last element written, which is what lets it be optional: the &&
         * short-circuits, so readBooleanElement is only called when the stream still has an
         * element after the template.
         */
        public ChangeGoalEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.goal = in.readStringElement("goal");
            // Decoded with GoalTemplate's shared reader, the counterpart of the VALUE_WRITER used
            // in writeXml.
            this.template = in.readElement("template", GoalTemplate.VALUE_READER);
            // An event logged without the element reads as keeping no steps.
            this.keepSteps = in.hasMoreElements() && in.readBooleanElement("keep-steps");
        }

        /**
         * Writes keep-steps unconditionally, even when false, so events written here always carry
         * it; it must stay the last element for the hasMoreElements check in the reading
         * constructor to keep working.
         */
        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("goal", this.goal);
            out.writeElement("template", this.template, GoalTemplate.VALUE_WRITER);
            out.writeElement("keep-steps", this.keepSteps);
        }
    }

    /**
     * Records a step insertion by position only; no step value travels with the event.
     */
    public static class AddStepEvent extends ActivityEvent {

        public final int stepIndex;

        public AddStepEvent(Activity activity, Agent actor, int stepIndex) {
            super(activity, actor);
            this.stepIndex = stepIndex;
        }

        /**
         * Same layout as the other single-index events: inherited elements, then step-index.
         */
        public AddStepEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.stepIndex = in.readIntegerElement("step-index");
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("step-index", this.stepIndex);
        }
    }

    /**
     * Addresses a slot two levels deep, first the step and then the position among that step's
     * activities, and carries the FLActivity to place there.
     */
    public static class AddActivityEvent extends ActivityEvent {

        public final int stepIndex;
        public final int activityIndex;
        public final FLActivity flActivity;

        public AddActivityEvent(Activity activity, Agent actor, int stepIndex, int activityIndex, FLActivity flActivity) {
            super(activity, actor);
            this.stepIndex = stepIndex;
            this.activityIndex = activityIndex;
            this.flActivity = flActivity;
        }

        /**
         * The two indices are read before fl-activity because writeXml writes them first; the
         * nested activity is decoded by FLActivity.VALUE_READER.
         */
        public AddActivityEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.stepIndex = in.readIntegerElement("step-index");
            this.activityIndex = in.readIntegerElement("activity-index");
            this.flActivity = in.readElement("fl-activity", FLActivity.VALUE_READER);
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("step-index", this.stepIndex);
            out.writeElement("activity-index", this.activityIndex);
            // The activity is written last through FLActivity.VALUE_WRITER, after both indices, as
            // the reading constructor expects.
            out.writeElement("fl-activity", this.flActivity, FLActivity.VALUE_WRITER);
        }
    }

    /**
     * Three-level address plus the SrlProcess to insert; for example stepIndex 1, activityIndex 0,
     * srlIndex 2 names position 2 in the SRL processes of activity 0 in step 1.
     */
    public static class AddSrlEvent extends ActivityEvent {

        public final int stepIndex;
        public final int activityIndex;
        public final int srlIndex;
        public final SrlProcess srlProcess;

        public AddSrlEvent(Activity activity, Agent actor, int stepIndex, int activityIndex, int srlIndex, SrlProcess srlProcess) {
            super(activity, actor);
            this.stepIndex = stepIndex;
            this.activityIndex = activityIndex;
            this.srlIndex = srlIndex;
            this.srlProcess = srlProcess;
        }

        /**
         * Reads step, activity and srl indices in that order, then the process element, mirroring
         * writeXml element for element.
         */
        public AddSrlEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.stepIndex = in.readIntegerElement("step-index");
            this.activityIndex = in.readIntegerElement("activity-index");
            this.srlIndex = in.readIntegerElement("srl-index");
            this.srlProcess = in.readElement("srl-process", SrlProcess.VALUE_READER);
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("step-index", this.stepIndex);
            out.writeElement("activity-index", this.activityIndex);
            out.writeElement("srl-index", this.srlIndex);
            // The process is written last via SrlProcess.VALUE_WRITER, after the three indices.
            out.writeElement("srl-process", this.srlProcess, SrlProcess.VALUE_WRITER);
        }
    }

    /**
     * Uses the same three-level addressing as AddSrlEvent but targets an activity's contents and
     * carries a Content value.
     */
    public static class AddContentEvent extends ActivityEvent {

        public final int stepIndex;
        public final int activityIndex;
        public final int contentIndex;
        public final Content content;

        public AddContentEvent(Activity activity, Agent actor, int stepIndex, int activityIndex, int contentIndex, Content content) {
            super(activity, actor);
            this.stepIndex = stepIndex;
            this.activityIndex = activityIndex;
            this.contentIndex = contentIndex;
            this.content = content;
        }

        /**
         * Order is step-index, activity-index, content-index, then content, matching writeXml
         * exactly.
         */
        public AddContentEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.stepIndex = in.readIntegerElement("step-index");
            this.activityIndex = in.readIntegerElement("activity-index");
            this.contentIndex = in.readIntegerElement("content-index");
            this.content = in.readElement("content", Content.VALUE_READER);
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("step-index", this.stepIndex);
            out.writeElement("activity-index", this.activityIndex);
            out.writeElement("content-index", this.contentIndex);
            out.writeElement("content", this.content, Content.VALUE_WRITER);
        }
    }

    /**
     * Carries only the position of the step to remove; unlike the add events there is no model
     * value.
     */
    public static class RemoveStepEvent extends ActivityEvent {

        public final int stepIndex;

        public RemoveStepEvent(Activity activity, Agent actor, int stepIndex) {
            super(activity, actor);
            this.stepIndex = stepIndex;
        }

        public RemoveStepEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.stepIndex = in.readIntegerElement("step-index");
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("step-index", this.stepIndex);
        }
    }

    /**
     * Addresses one activity by its step and its position within that step.
     */
    public static class RemoveActivityEvent extends ActivityEvent {

        public final int stepIndex;
        public final int activityIndex;

        public RemoveActivityEvent(Activity activity, Agent actor, int stepIndex, int activityIndex) {
            super(activity, actor);
            this.stepIndex = stepIndex;
            this.activityIndex = activityIndex;
        }

        public RemoveActivityEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.stepIndex = in.readIntegerElement("step-index");
            this.activityIndex = in.readIntegerElement("activity-index");
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("step-index", this.stepIndex);
            out.writeElement("activity-index", this.activityIndex);
        }
    }

    /**
     * Addresses one SRL process down to its position inside the activity named by stepIndex and
     * activityIndex.
     */
    public static class RemoveSrlEvent extends ActivityEvent {

        public final int stepIndex;
        public final int activityIndex;
        public final int srlIndex;

        public RemoveSrlEvent(Activity activity, Agent actor, int stepIndex, int activityIndex, int srlIndex) {
            super(activity, actor);
            this.stepIndex = stepIndex;
            this.activityIndex = activityIndex;
            this.srlIndex = srlIndex;
        }

        public RemoveSrlEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.stepIndex = in.readIntegerElement("step-index");
            this.activityIndex = in.readIntegerElement("activity-index");
            this.srlIndex = in.readIntegerElement("srl-index");
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("step-index", this.stepIndex);
            out.writeElement("activity-index", this.activityIndex);
            out.writeElement("srl-index", this.srlIndex);
        }
    }

    /**
     * Content counterpart of RemoveSrlEvent, naming step, activity and content positions.
     */
    public static class RemoveContentEvent extends ActivityEvent {

        public final int stepIndex;
        public final int activityIndex;
        public final int contentIndex;

        public RemoveContentEvent(Activity activity, Agent actor, int stepIndex, int activityIndex, int contentIndex) {
            super(activity, actor);
            this.stepIndex = stepIndex;
            this.activityIndex = activityIndex;
            this.contentIndex = contentIndex;
        }

        public RemoveContentEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.stepIndex = in.readIntegerElement("step-index");
            this.activityIndex = in.readIntegerElement("activity-index");
            this.contentIndex = in.readIntegerElement("content-index");
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("step-index", this.stepIndex);
            out.writeElement("activity-index", this.activityIndex);
            out.writeElement("content-index", this.contentIndex);
        }
    }

    /**
     * Stores the source and target positions of a step; the step itself is not carried.
     */
    public static class MoveStepEvent extends ActivityEvent {

        public final int oldStepIndex;
        public final int newStepIndex;

        public MoveStepEvent(Activity activity, Agent actor, int oldStepIndex, int newStepIndex) {
            super(activity, actor);
            this.oldStepIndex = oldStepIndex;
            this.newStepIndex = newStepIndex;
        }

        /**
         * old-step-index is read before new-step-index, the order writeXml uses.
         */
        public MoveStepEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.oldStepIndex = in.readIntegerElement("old-step-index");
            this.newStepIndex = in.readIntegerElement("new-step-index");
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("old-step-index", this.oldStepIndex);
            out.writeElement("new-step-index", this.newStepIndex);
        }
    }

    /**
     * The old and new positions each have their own step index, so the addressed activity can end
     * up in a different step.
     */
    public static class MoveActivityEvent extends ActivityEvent {

        public final int oldStepIndex;
        public final int oldActivityIndex;
        public final int newStepIndex;
        public final int newActivityIndex;

        public MoveActivityEvent(Activity activity, Agent actor, int oldStepIndex, int oldActivityIndex, int newStepIndex, int newActivityIndex) {
            super(activity, actor);
            this.oldStepIndex = oldStepIndex;
            this.oldActivityIndex = oldActivityIndex;
            this.newStepIndex = newStepIndex;
            this.newActivityIndex = newActivityIndex;
        }

        /**
         * Reads the old pair first, then the new pair, each pair as step then activity.
         */
        public MoveActivityEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.oldStepIndex = in.readIntegerElement("old-step-index");
            this.oldActivityIndex = in.readIntegerElement("old-activity-index");
            this.newStepIndex = in.readIntegerElement("new-step-index");
            this.newActivityIndex = in.readIntegerElement("new-activity-index");
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("old-step-index", this.oldStepIndex);
            out.writeElement("old-activity-index", this.oldActivityIndex);
            out.writeElement("new-step-index", this.newStepIndex);
            out.writeElement("new-activity-index", this.newActivityIndex);
        }
    }

    /**
     * Holds full old and new addresses, so a move can change every level: old (0, 1, 2) and new
     * (3, 0, 0) differ in step, activity and srl position alike.
     */
    public static class MoveSrlEvent extends ActivityEvent {

        public final int oldStepIndex;
        public final int oldActivityIndex;
        public final int oldSrlIndex;
        public final int newStepIndex;
        public final int newActivityIndex;
        public final int newSrlIndex;

        public MoveSrlEvent(Activity activity, Agent actor, int oldStepIndex, int oldActivityIndex, int oldSrlIndex, int newStepIndex, int newActivityIndex, int newSrlIndex) {
            super(activity, actor);
            this.oldStepIndex = oldStepIndex;
            this.oldActivityIndex = oldActivityIndex;
            this.oldSrlIndex = oldSrlIndex;
            this.newStepIndex = newStepIndex;
            this.newActivityIndex = newActivityIndex;
            this.newSrlIndex = newSrlIndex;
        }

        /**
         * Six reads, the old triple then the new triple, each ordered step, activity, srl,
         * matching writeXml.
         */
        public MoveSrlEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.oldStepIndex = in.readIntegerElement("old-step-index");
            this.oldActivityIndex = in.readIntegerElement("old-activity-index");
            this.oldSrlIndex = in.readIntegerElement("old-srl-index");
            this.newStepIndex = in.readIntegerElement("new-step-index");
            this.newActivityIndex = in.readIntegerElement("new-activity-index");
            this.newSrlIndex = in.readIntegerElement("new-srl-index");
        }

        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("old-step-index", this.oldStepIndex);
            out.writeElement("old-activity-index", this.oldActivityIndex);
            out.writeElement("old-srl-index", this.oldSrlIndex);
            out.writeElement("new-step-index", this.newStepIndex);
            out.writeElement("new-activity-index", this.newActivityIndex);
            out.writeElement("new-srl-index", this.newSrlIndex);
        }
    }

    /**
     * Content counterpart of MoveSrlEvent, with old and new triples addressing content positions.
     */
    public static class MoveContentEvent extends ActivityEvent {

        public final int oldStepIndex;
        public final int oldActivityIndex;
        public final int oldContentIndex;
        public final int newStepIndex;
        public final int newActivityIndex;
        public final int newContentIndex;

        public MoveContentEvent(Activity activity, Agent actor, int oldStepIndex, int oldActivityIndex, int oldContentIndex, int newStepIndex, int newActivityIndex, int newContentIndex) {
            super(activity, actor);
            this.oldStepIndex = oldStepIndex;
            this.oldActivityIndex = oldActivityIndex;
            this.oldContentIndex = oldContentIndex;
            this.newStepIndex = newStepIndex;
            this.newActivityIndex = newActivityIndex;
            this.newContentIndex = newContentIndex;
        }

        /**
         * Reads the old triple then the new triple in the same order writeXml writes them.
         */
        public MoveContentEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.oldStepIndex = in.readIntegerElement("old-step-index");
            this.oldActivityIndex = in.readIntegerElement("old-activity-index");
            this.oldContentIndex = in.readIntegerElement("old-content-index");
            this.newStepIndex = in.readIntegerElement("new-step-index");
            this.newActivityIndex = in.readIntegerElement("new-activity-index");
            this.newContentIndex = in.readIntegerElement("new-content-index");
        }

        /**
         * Old triple first, then new triple; this order must stay in step with the XML constructor
         * above.
         */
        @Override
        public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("old-step-index", this.oldStepIndex);
            out.writeElement("old-activity-index", this.oldActivityIndex);
            out.writeElement("old-content-index", this.oldContentIndex);
            out.writeElement("new-step-index", this.newStepIndex);
            out.writeElement("new-activity-index", this.newActivityIndex);
            out.writeElement("new-content-index", this.newContentIndex);
        }
    }
}
