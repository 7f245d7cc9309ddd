/*
 * Records a user moving an SRL process between activities of the flowline. Each position is a step
 * index, an activity index and an index among the SRL processes. It follows the same pattern as
 * the other flowline move actions: the process and six indices are persisted, and the old and new
 * Step and FLActivity objects are looked up by index in the superclass's flowline after super(...)
 * runs. Activities are kept as FLActivity with no cast, so any activity kind is accepted.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.flowline.models.FLActivity;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.caile.modules.flowline.models.SrlProcess;
import org.belritia.caile.modules.flowline.models.Step;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class FlowlineMoveSRLProcessAction extends AbstractFlowlineAction {
	
	/**
	 * The moved SRL process, serialized whole under the "srl-process" element.
	 */
	public final SrlProcess srlProcess;
	public final Step oldStep;
	public final FLActivity oldActivity;
	public final Step newStep;
	public final FLActivity newActivity;
	public final int oldStepIndex;
	public final int oldActivityIndex;
	public final int oldSrlIndex;
	public final int newStepIndex;
	public final int newActivityIndex;
	public final int newSrlIndex;
	
	public FlowlineMoveSRLProcessAction(DateTime time, Agent actor, LessonData lessonData, FLData flowline, SrlProcess srlProcess, 
			int oldStepIndex, int oldActivityIndex, int oldSrlIndex, int newStepIndex, int newActivityIndex, int newSrlIndex) {
		super(time, actor, lessonData, flowline);
		
		this.srlProcess = srlProcess;
		this.oldStepIndex = oldStepIndex;
		this.oldActivityIndex = oldActivityIndex;
		this.oldSrlIndex = oldSrlIndex;
		this.newStepIndex = newStepIndex;
		this.newActivityIndex = newActivityIndex;
		this.newSrlIndex = newSrlIndex;
		// Steps are resolved first because each activity is fetched from its step's activity list.
		// All four indices must be in range.
		this.oldStep = getFlowline().getSteps().get(oldStepIndex);
		this.oldActivity = oldStep.getActivities().get(oldActivityIndex);
		this.newStep = getFlowline().getSteps().get(newStepIndex);
		this.newActivity = newStep.getActivities().get(newActivityIndex);
	}

	
	public FlowlineMoveSRLProcessAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		// Element order here mirrors writeXml. Inserting or reordering an element on one side
		// breaks reading of the other.
		this.srlProcess = in.readElement("srl-process", SrlProcess.VALUE_READER);
		
		this.oldStepIndex = in.readIntegerElement("old-step-index");
		this.oldActivityIndex = in.readIntegerElement("old-activity-index");
		this.oldSrlIndex = in.readIntegerElement("old-srl-index");
		this.newStepIndex = in.readIntegerElement("new-step-index");
		this.newActivityIndex = in.readIntegerElement("new-activity-index");
		this.newSrlIndex = in.readIntegerElement("new-srl-index");
		
		// Derived again from the stored indices, since writeXml does not persist the steps or
		// activities.
		this.oldStep = getFlowline().getSteps().get(oldStepIndex);
		this.oldActivity = oldStep.getActivities().get(oldActivityIndex);
		this.newStep = getFlowline().getSteps().get(newStepIndex);
		this.newActivity = newStep.getActivities().get(newActivityIndex);
	}
	
	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		out.writeElement("srl-process", this.srlProcess, SrlProcess.VALUE_WRITER);
		out.writeElement("old-step-index", this.oldStepIndex);
		out.writeElement("old-activity-index", this.oldActivityIndex);
		out.writeElement("old-srl-index", this.oldSrlIndex);
		out.writeElement("new-step-index", this.newStepIndex);
		out.writeElement("new-activity-index", this.newActivityIndex);
		out.writeElement("new-srl-index", this.newSrlIndex);
	}

}
