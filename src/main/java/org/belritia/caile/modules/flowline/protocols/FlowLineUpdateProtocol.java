/*
 * Defines the events published when a flowline is changed, for listeners that need to know what
 * changed. Every event extends BaseEvent, which holds a full snapshot of the flowline. Each
 * subclass adds integer indices that locate the changed step, activity, SRL or content item; some
 * also carry the removed item or a step history. Each event has two constructors: one builds it
 * from live objects, and the other rebuilds it from XML. The XML constructor reads elements under
 * the same names and in the same order that writeXml writes them, so any added field must be
 * handled in the field list, both constructors and writeXml together.
 */
package org.belritia.caile.modules.flowline.protocols;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.ActivityEvent;
import org.belritia.caile.modules.flowline.models.Content;
import org.belritia.caile.modules.flowline.models.FLActivity;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.caile.modules.flowline.models.SrlProcess;
import org.belritia.caile.modules.flowline.models.Step;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class FlowLineUpdateProtocol {
	/**
	 * The private constructor stops instances from being created, so the outer class only groups
	 * the nested event types.
	 */
	private FlowLineUpdateProtocol() {}
	
	/**
	 * Shared base for every event in this protocol. Subclasses call super first in both
	 * constructors and in writeXml, so the ActivityEvent data and then the "flow-line" element
	 * come before the subclass's own elements.
	 */
	public static abstract class BaseEvent extends ActivityEvent {
		public final FLData flowline;
		
		public BaseEvent(Activity activity, Agent actor, FLData flowline) {
			super(activity, actor);
			// Guava's checkNotNull throws NullPointerException for a null flowline, so an event
			// built from live objects always has a snapshot. The XML constructor below does not
			// apply this check.
			this.flowline = Preconditions.checkNotNull(flowline);
		}
		
		public BaseEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			// The element name "flow-line" must stay identical to the one in writeXml.
			// MiniFlowLineUpdateProtocol uses "flowline" instead, so XML written by one base class
			// does not match what the other reads.
			this.flowline = in.readElement("flow-line", FLData.VALUE_READER);
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			// The superclass writes its own elements first, which matches the order in which the
			// XML constructor calls super before reading "flow-line".
			super.writeXml(out, compact);
			out.writeElement("flow-line", this.flowline, FLData.VALUE_WRITER);
		}
	}
	
	/**
	 * Fired when a flowline is initially loaded.
	 */
	public static class FlowLineLoadedEvent extends BaseEvent {
		/**
		 * The list of steps supplied when the flowline was loaded, held as an immutable list.
		 */
		public final ImmutableList<Step> history;
		
		public FlowLineLoadedEvent(Activity activity, Agent actor, FLData flowline, Collection<Step> history) {
			super(activity, actor, flowline);
			// ImmutableList.copyOf takes a copy, so later changes to the caller's collection do
			// not show up in the event. In Guava it throws NullPointerException if the collection
			// or any element is null.
			this.history = ImmutableList.copyOf(history);
		}
		
		public FlowLineLoadedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			// Reads a "history" wrapper element with one "step" child per entry, which mirrors the
			// writeCollection call in writeXml.
			this.history = ImmutableList.copyOf(in.readCollectionElement("history", "step", Step.VALUE_READER));
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeCollection(this.history, "history", "step", Step.VALUE_WRITER);
		}
	}
	
	/**
	 * Fired when the agent indicates that they've finished a flowline step.
	 */
	public static class StepFinishedEvent extends BaseEvent {
		/**
		 * Position of the finished step in the flowline's step list. It is stored exactly as the
		 * caller passes it, with no range check.
		 */
		public final int stepIndex;
		public final ImmutableList<Step> history;
		
		public StepFinishedEvent(Activity activity, Agent actor, FLData flowline, Collection<Step> history, int stepIndex) {
			super(activity, actor, flowline);
			this.stepIndex = stepIndex;
			this.history = ImmutableList.copyOf(history);
		}
		
		public StepFinishedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			// The step index is read before the history, matching writeXml, which writes
			// "step-index" and then the "history" collection.
			this.stepIndex = in.readIntegerElement("step-index");
			this.history = ImmutableList.copyOf(in.readCollectionElement("history", "step", Step.VALUE_READER));
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("step-index", this.stepIndex);
			out.writeCollection(this.history, "history", "step", Step.VALUE_WRITER);
		}
	}
	
	/**
	 * Fired when the value of the goal description changes.
	 */
	public static class GoalChangedEvent extends BaseEvent {
		/**
		 * Holds a step history as the load and step-finished events do; the changed goal itself
		 * travels only inside the flowline snapshot.
		 */
		public final ImmutableList<Step> history;
		
		public GoalChangedEvent(Activity activity, Agent actor, FLData flowline, Collection<Step> history) {
			super(activity, actor, flowline);
			this.history = ImmutableList.copyOf(history);
		}
		
		public GoalChangedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			this.history = ImmutableList.copyOf(in.readCollectionElement("history", "step", Step.VALUE_READER));
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeCollection(this.history, "history", "step", Step.VALUE_WRITER);
		}
	}
	
	/**
	 * Fired when a new step is added to the flowline.
	 */
	public static class StepAddedEvent extends BaseEvent {
		/**
		 * Position of the new step within flowline.getSteps(); getStep resolves it against the
		 * snapshot.
		 */
		public final int stepIndex;
		
		public StepAddedEvent(Activity activity, Agent actor, FLData flowline, int index) {
			super(activity, actor, flowline);
			this.stepIndex = index;
		}
		
		public StepAddedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			this.stepIndex = in.readIntegerElement("step-index");
		}
		
		/**
		 * Resolves the step by indexing into the snapshot carried by this event, so the snapshot
		 * must already contain the added step at stepIndex. For example, a stepIndex of 2 returns
		 * the third step in the list.
		 */
		public Step getStep() {
			return this.flowline.getSteps().get(this.stepIndex);
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("step-index", this.stepIndex);
		}
	}

	/**
	 * Fired when a new activity is created on a step.
	 */
	public static class ActivityAddedEvent extends BaseEvent {
		/**
		 * Together these fields form a two-level address: the step's position in the flowline,
		 * then the activity's position within that step. The constructor copies its stepNumber and
		 * activityNumber arguments into these fields unchanged, with no offset applied.
		 */
		public final int stepIndex;
		public final int activityIndex;
		
		public ActivityAddedEvent(Activity activity, Agent actor, FLData flowline, int stepNumber, int activityNumber) {
			super(activity, actor, flowline);
			this.stepIndex = stepNumber;
			this.activityIndex = activityNumber;
		}
		
		public ActivityAddedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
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
	 * Fired when a new SRL is created on an activity.
	 */
	public static class SrlAddedEvent extends BaseEvent {
		/**
		 * A three-level address: step, then activity within the step, then SRL within the
		 * activity. All three are stored exactly as given.
		 */
		public final int stepIndex;
		public final int activityIndex;
		public final int srlIndex;
		
		public SrlAddedEvent(Activity activity, Agent actor, FLData flowline, int stepNumber, int activityNumber, 
				int srlNumber) {
			super(activity, actor, flowline);
			this.stepIndex = stepNumber;
			this.activityIndex = activityNumber;
			this.srlIndex = srlNumber;
		}
		
		public SrlAddedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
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
	 * Records that a content item was added to an activity. The new item is located by the step,
	 * activity and content-index positions, in the same nested way as SrlAddedEvent.
	 */
	public static class ContentAddedEvent extends BaseEvent {
		public final int stepIndex;
		public final int activityIndex;
		public final int contentIndex;
		
		public ContentAddedEvent(Activity activity, Agent actor, FLData flowline, int stepNumber, int activityNumber, 
				int contentNumber) {
			super(activity, actor, flowline);
			this.stepIndex = stepNumber;
			this.activityIndex = activityNumber;
			this.contentIndex = contentNumber;
		}
		
		public ContentAddedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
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
	 * Fired when a step is removed from a flowline.
	 */
	public static class StepRemovedEvent extends BaseEvent {
		public final int stepIndex;
		/**
		 * Holds the removed step itself, so listeners can see what was taken out alongside the
		 * post-change snapshot. Unlike the flowline, this value is not null-checked.
		 */
		public final Step removed;
		
		public StepRemovedEvent(Activity activity, Agent actor, FLData flowline, int stepNumber, Step removed) {
			super(activity, actor, flowline);
			this.stepIndex = stepNumber;
			this.removed = removed;
		}
		
		public StepRemovedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			this.stepIndex = in.readIntegerElement("step-index");
			// The "removed-step" element is read after "step-index", in the order writeXml writes
			// them.
			this.removed = in.readElement("removed-step", Step.VALUE_READER);
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("step-index", this.stepIndex);
			out.writeElement("removed-step", this.removed, Step.VALUE_WRITER);
		}
	}
	
	/**
	 * Fired when an activity is removed from a step.
	 */
	public static class ActivityRemovedEvent extends BaseEvent {
		public final int stepIndex;
		public final int activityIndex;
		/**
		 * The removed activity, kept as an FLActivity and written under "removed-activity". Like
		 * the other removed fields, it has no null check.
		 */
		public final FLActivity removed;
		
		public ActivityRemovedEvent(Activity activity, Agent actor, FLData flowline, int stepNumber, int activityNumber, 
				FLActivity removed) {
			super(activity, actor, flowline);
			this.stepIndex = stepNumber;
			this.activityIndex = activityNumber;
			this.removed = removed;
		}
		
		public ActivityRemovedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			this.stepIndex = in.readIntegerElement("step-index");
			this.activityIndex = in.readIntegerElement("activity-index");
			// The indices are read first and the removed activity last, matching the element order
			// in writeXml.
			this.removed = in.readElement("removed-activity", FLActivity.VALUE_READER);
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("step-index", this.stepIndex);
			out.writeElement("activity-index", this.activityIndex);
			out.writeElement("removed-activity", this.removed, FLActivity.VALUE_WRITER);
		}
	}
	
	/**
	 * Fired when an SRL is removed from an activity.
	 */
	public static class SrlRemovedEvent extends BaseEvent {
		public final int stepIndex;
		public final int activityIndex;
		public final int srlIndex;
		/**
		 * The removed SRL, written and read as "removed-srl" after the three index elements.
		 */
		public final SrlProcess removed;
		
		public SrlRemovedEvent(Activity activity, Agent actor, FLData flowline, int stepNumber, int activityNumber, 
				int srlNumber, SrlProcess removed) {
			super(activity, actor, flowline);
			this.stepIndex = stepNumber;
			this.activityIndex = activityNumber;
			this.srlIndex = srlNumber;
			this.removed = removed;
		}
		
		public SrlRemovedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			this.stepIndex = in.readIntegerElement("step-index");
			this.activityIndex = in.readIntegerElement("activity-index");
			this.srlIndex = in.readIntegerElement("srl-index");
			this.removed = in.readElement("removed-srl", SrlProcess.VALUE_READER);
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("step-index", this.stepIndex);
			out.writeElement("activity-index", this.activityIndex);
			out.writeElement("srl-index", this.srlIndex);
			out.writeElement("removed-srl", this.removed, SrlProcess.VALUE_WRITER);
		}
	}
	
	public static class ContentRemovedEvent extends BaseEvent {
		public final int stepIndex;
		public final int activityIndex;
		public final int contentIndex;
		/**
		 * The removed content item, written and read as "removed-content" after the three index
		 * elements.
		 */
		public final Content removed;
		
		public ContentRemovedEvent(Activity activity, Agent actor, FLData flowline, int stepNumber, int activityNumber, 
				int contentNumber, Content removed) {
			super(activity, actor, flowline);
			this.stepIndex = stepNumber;
			this.activityIndex = activityNumber;
			this.contentIndex = contentNumber;
			this.removed = removed;
		}
		
		public ContentRemovedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			this.stepIndex = in.readIntegerElement("step-index");
			this.activityIndex = in.readIntegerElement("activity-index");
			this.contentIndex = in.readIntegerElement("content-index");
			this.removed = in.readElement("removed-content", Content.VALUE_READER);
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("step-index", this.stepIndex);
			out.writeElement("activity-index", this.activityIndex);
			out.writeElement("content-index", this.contentIndex);
			out.writeElement("removed-content", this.removed, Content.VALUE_WRITER);
		}
	}
	
	/**
	 * Fired when a step moves to a new position in the flowline list.
	 */
	public static class StepMovedEvent extends BaseEvent {
		/**
		 * The step's position before and after the move. For example, moving the first step to the
		 * end of a three-step list gives an oldStepIndex of 0 and a newStepIndex of 2.
		 */
		public final int oldStepIndex, newStepIndex;
		
		public StepMovedEvent(Activity activity, Agent actor, FLData flowline, int oldStepIndex, int newStepIndex) {
			super(activity, actor, flowline);
			this.oldStepIndex = oldStepIndex;
			this.newStepIndex = newStepIndex;
		}
		
		public StepMovedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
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
	 * Fired when an activity moves to a new position in the flowline list/structure.
	 */
	public static class ActivityMovedEvent extends BaseEvent {
		/**
		 * The old and new step indices are stored separately, so one event can describe an
		 * activity moving to another step as well as within the same step. For example, an old
		 * position of (0,1) and a new one of (2,0) moves the second activity of step 0 to the
		 * front of step 2.
		 */
		public final int oldStepIndex, oldActivityIndex, newStepIndex, newActivityIndex;
		
		public ActivityMovedEvent(Activity activity, Agent actor, FLData flowline, int oldStepIndex, 
				int oldActivityIndex, int newStepIndex, int newActivityIndex) {
			super(activity, actor, flowline);
			this.oldStepIndex = oldStepIndex;
			this.oldActivityIndex = oldActivityIndex;
			this.newStepIndex = newStepIndex;
			this.newActivityIndex = newActivityIndex;
		}
		
		public ActivityMovedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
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
	 * Fired when an SRL moves to a new position in the flowline list/structure.
	 */
	public static class SrlMovedEvent extends BaseEvent {
		/**
		 * Three old indices and three new indices, each giving the step, activity and SRL
		 * positions, so an SRL can move to any activity in any step.
		 */
		public final int oldStepIndex, oldActivityIndex, oldSrlIndex;
		public final int newStepIndex, newActivityIndex, newSrlIndex;
		
		public SrlMovedEvent(Activity activity, Agent actor, FLData flowline, int oldStepIndex, 
				int oldActivityIndex, int oldSrlIndex, int newStepIndex, int newActivityIndex, int newSrlIndex) {
			super(activity, actor, flowline);
			this.oldStepIndex = oldStepIndex;
			this.oldActivityIndex = oldActivityIndex;
			this.oldSrlIndex = oldSrlIndex;
			this.newStepIndex = newStepIndex;
			this.newActivityIndex = newActivityIndex;
			this.newSrlIndex = newSrlIndex;
		}
		
		public SrlMovedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			// All three old indices are read before the three new ones, following the same order
			// as writeXml.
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
	 * Fired when a content item moves to a new position in the flowline list/structure.
	 */
	public static class ContentMovedEvent extends BaseEvent {
		/**
		 * Uses the same old/new three-level addressing as SrlMovedEvent, but with content
		 * positions in place of SRL positions.
		 */
		public final int oldStepIndex, oldActivityIndex, oldContentIndex;
		public final int newStepIndex, newActivityIndex, newContentIndex;

		public ContentMovedEvent(Activity activity, Agent actor, FLData flowline, int oldStepIndex,
				int oldActivityIndex, int oldContentIndex, int newStepIndex, int newActivityIndex, int newContentIndex) {
			super(activity, actor, flowline);
			this.oldStepIndex = oldStepIndex;
			this.oldActivityIndex = oldActivityIndex;
			this.oldContentIndex = oldContentIndex;
			this.newStepIndex = newStepIndex;
			this.newActivityIndex = newActivityIndex;
			this.newContentIndex = newContentIndex;
		}
		
		public ContentMovedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			// Reads in the writeXml order: old step, old activity and old content index, then the
			// same three for the new position.
			this.oldStepIndex = in.readIntegerElement("old-step-index");
			this.oldActivityIndex = in.readIntegerElement("old-activity-index");
			this.oldContentIndex = in.readIntegerElement("old-content-index");
			this.newStepIndex = in.readIntegerElement("new-step-index");
			this.newActivityIndex = in.readIntegerElement("new-activity-index");
			this.newContentIndex = in.readIntegerElement("new-content-index");
		}
		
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
