/*
 * Records a user marking one flowline step as finished, keeping the step and its index. The XML
 * constructor reads both in the order writeXml writes them after the superclass's elements.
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

public class MarkFlowlineStepFinishedAction extends AbstractFlowlineAction {
	
	public final Step finishedStep;
	public final int finishedStepIndex;
	
	public MarkFlowlineStepFinishedAction(DateTime startTime, Agent actor, 
			LessonData lessonData, FLData flowline, Step finishedStep, int finishedStepIndex) {

		super(startTime, actor, lessonData, flowline);
		// Both values are stored as passed. The index is not checked against the step's position
		// in the flowline.
		this.finishedStep = finishedStep;
		this.finishedStepIndex = finishedStepIndex;
	}
	
	public MarkFlowlineStepFinishedAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		this.finishedStep = in.readElement("finished-step", Step.VALUE_READER);
		this.finishedStepIndex = in.readIntegerElement("finished-step-index");
	}
	
	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		out.writeElement("finished-step", this.finishedStep, Step.VALUE_WRITER);
		out.writeElement("finished-step-index", this.finishedStepIndex);
	}

}
