/*
 * Records a flowline's goal changing from one string to another, on top of the flowline action
 * base class, which receives the time, actor, lesson data and flowline. Both goals are public
 * final fields. They are written as "old-goal" then "new-goal" after the base class elements, and
 * the reading constructor consumes them in that order.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class SetFlowlineGoalAction extends AbstractFlowlineAction {
	public final String oldGoal;
	public final String newGoal;
	
	public SetFlowlineGoalAction(DateTime time, Agent actor, LessonData lessonData, FLData flowline, String oldGoal, String newGoal) {
		super(time, actor, lessonData, flowline);
		this.oldGoal = oldGoal;
		this.newGoal = newGoal;
	}

	public SetFlowlineGoalAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		this.oldGoal = in.readStringElement("old-goal");
		this.newGoal = in.readStringElement("new-goal");
	}

	@Override public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		out.writeElement("old-goal", oldGoal);
		out.writeElement("new-goal", newGoal);
	}
}
