/*
 * Records a user moving a content item from one reading activity to another. Each position is a
 * triple of step index, activity index and content index. Both constructors store the indices and
 * then derive the steps and activities from the superclass's flowline. The old and new slots are
 * resolved the same way, so each pair of indices must point at a real step and a real activity.
 * The XML constructor reads elements in exactly the order writeXml emits them, and only the
 * content and the six indices are persisted.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.flowline.models.Content;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.caile.modules.flowline.models.ReadingActivity;
import org.belritia.caile.modules.flowline.models.Step;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class FlowlineMoveContentAction extends AbstractFlowlineAction {
	
	/**
	 * The content item that was moved. It is serialized whole, unlike the steps and activities,
	 * which are derived.
	 */
	public final Content content;
	public final Step oldStep;
	public final ReadingActivity oldActivity;
	public final Step newStep;
	public final ReadingActivity newActivity;
	public final int oldStepIndex;
	public final int oldActivityIndex;
	public final int oldContentIndex;
	public final int newStepIndex;
	public final int newActivityIndex;
	public final int newContentIndex;
	
	public FlowlineMoveContentAction(DateTime time, Agent actor, LessonData lessonData, FLData flowline, Content content, 
			int oldStepIndex, int oldActivityIndex, int oldContentIndex, int newStepIndex, int newActivityIndex, int newContentIndex) {
		super(time, actor, lessonData, flowline);
		
		this.content = content;
		this.oldStepIndex = oldStepIndex;
		this.oldActivityIndex = oldActivityIndex;
		this.oldContentIndex = oldContentIndex;
		this.newStepIndex = newStepIndex;
		this.newActivityIndex = newActivityIndex;
		this.newContentIndex = newContentIndex;
		// The activity is resolved from its step, so the step lookup must come first. The cast
		// requires the activity at each index to be a ReadingActivity, or construction fails with
		// a ClassCastException.
		this.oldStep = getFlowline().getSteps().get(oldStepIndex);
		this.oldActivity = (ReadingActivity) oldStep.getActivities().get(oldActivityIndex);
		this.newStep = getFlowline().getSteps().get(newStepIndex);
		this.newActivity = (ReadingActivity) newStep.getActivities().get(newActivityIndex);
	}

	
	public FlowlineMoveContentAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		// Content comes first and the six indices follow in old-then-new order. This sequence must
		// match writeXml element for element.
		this.content = in.readElement("content", Content.VALUE_READER);
		
		this.oldStepIndex = in.readIntegerElement("old-step-index");
		this.oldActivityIndex = in.readIntegerElement("old-activity-index");
		this.oldContentIndex = in.readIntegerElement("old-content-index");
		this.newStepIndex = in.readIntegerElement("new-step-index");
		this.newActivityIndex = in.readIntegerElement("new-activity-index");
		this.newContentIndex = in.readIntegerElement("new-content-index");
		
		// Same derivation as the live constructor, run against the flowline restored by super(in,
		// lessonData).
		this.oldStep = getFlowline().getSteps().get(oldStepIndex);
		this.oldActivity = (ReadingActivity) oldStep.getActivities().get(oldActivityIndex);
		this.newStep = getFlowline().getSteps().get(newStepIndex);
		this.newActivity = (ReadingActivity) newStep.getActivities().get(newActivityIndex);
	}
	
	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		// The content indices are only saved. No list lookup validates them here.
		out.writeElement("content", this.content, Content.VALUE_WRITER);
		out.writeElement("old-step-index", this.oldStepIndex);
		out.writeElement("old-activity-index", this.oldActivityIndex);
		out.writeElement("old-content-index", this.oldContentIndex);
		out.writeElement("new-step-index", this.newStepIndex);
		out.writeElement("new-activity-index", this.newActivityIndex);
		out.writeElement("new-content-index", this.newContentIndex);
	}

}
