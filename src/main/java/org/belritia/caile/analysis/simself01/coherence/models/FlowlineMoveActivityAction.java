/*
 * Records a user moving a flowline activity from one slot to another, where a slot is a step index
 * plus an activity index within that step. One constructor takes live values. The other reads the
 * same fields from XML in the order that writeXml writes them after the superclass's elements, so
 * reader and writer must change together. Neither constructor stores the two Step objects
 * directly: both look them up by index in the superclass's flowline.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.flowline.models.FLActivity;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.caile.modules.flowline.models.Step;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class FlowlineMoveActivityAction extends AbstractFlowlineAction {
	
	public final FLActivity activity;
	public final Step oldStep;
	public final Step newStep;
	public final int oldStepIndex;
	public final int oldActivityIndex;
	public final int newStepIndex;
	public final int newActivityIndex;
	
	public FlowlineMoveActivityAction(DateTime time, Agent actor, LessonData lessonData, FLData flowline, FLActivity activity, 
			int oldStepIndex, int oldActivityIndex, int newStepIndex, int newActivityIndex) {
		super(time, actor, lessonData, flowline);
		
		this.activity = activity;
		this.oldStepIndex = oldStepIndex;
		this.oldActivityIndex = oldActivityIndex;
		this.newStepIndex = newStepIndex;
		this.newActivityIndex = newActivityIndex;
		// Runs after super(...) so getFlowline() is set. Both step indices must be in range for
		// that flowline's step list.
		this.oldStep = getFlowline().getSteps().get(oldStepIndex);
		this.newStep = getFlowline().getSteps().get(newStepIndex);
	}

	
	public FlowlineMoveActivityAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		this.activity = in.readElement("activity", FLActivity.VALUE_READER);
		this.oldStepIndex = in.readIntegerElement("old-step-index");
		this.oldActivityIndex = in.readIntegerElement("old-activity-index");
		this.newStepIndex = in.readIntegerElement("new-step-index");
		this.newActivityIndex = in.readIntegerElement("new-activity-index");
		// The steps are rebuilt from the indices rather than read back, because writeXml only
		// saves the indices.
		this.oldStep = getFlowline().getSteps().get(oldStepIndex);
		this.newStep = getFlowline().getSteps().get(newStepIndex);
	}
	
	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		// The activity is written in full, but oldStep and newStep are left out and rebuilt from
		// the step indices on reading.
		out.writeElement("activity", this.activity, FLActivity.VALUE_WRITER);
		out.writeElement("old-step-index", this.oldStepIndex);
		out.writeElement("old-activity-index", this.oldActivityIndex);
		out.writeElement("new-step-index", this.newStepIndex);
		out.writeElement("new-activity-index", this.newActivityIndex);
	}

}
