/*
 * Records a user moving a whole flowline step from one index to another. Unlike the finer-grained
 * move actions, it keeps the moved Step itself and does not look anything up in the flowline. The
 * XML constructor reads "step", "old-step-index" and "new-step-index" in the order writeXml writes
 * them.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.caile.modules.flowline.models.Step;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class FlowlineMoveStepAction extends AbstractFlowlineAction {
	
	public final Step step;
	public final int oldStepIndex;
	public final int newStepIndex;
	
	public FlowlineMoveStepAction(DateTime time, Agent actor, LessonData lessonData, FLData flowline, Step step, 
			int oldStepIndex, int newStepIndex) {
		super(time, actor, lessonData, flowline);
		
		// The indices are stored as given. Nothing checks them against the flowline.
		this.step = step;
		this.oldStepIndex = oldStepIndex;
		this.newStepIndex = newStepIndex;
	}

	
	public FlowlineMoveStepAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		this.step = in.readElement("step", Step.VALUE_READER);
		this.oldStepIndex = in.readIntegerElement("old-step-index");
		this.newStepIndex = in.readIntegerElement("new-step-index");
	}
	
	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		out.writeElement("step", this.step, Step.VALUE_WRITER);
		out.writeElement("old-step-index", this.oldStepIndex);
		out.writeElement("new-step-index", this.newStepIndex);
	}

}
