/*
 * Records adding an activity to a flowline step, identified by the step's position and the
 * activity's position within that step. Only the two indices are written to XML. Both constructors
 * resolve the step and activity objects from the flowline held by the base class, so that flowline
 * must contain them at those positions.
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

public class FlowlineAddActivityToStepAction extends AbstractFlowlineAction
{
  public final int stepIndex;
  public final int activityIndex;
  
  public final Step step;
  public final FLActivity flowlineActivity;
  
  public FlowlineAddActivityToStepAction(
      DateTime time,
      Agent actor,
      LessonData lessonData,
      FLData flowline,
      int stepIndex,
      int activityIndex)
  {
    super(time, actor, lessonData, flowline);
    this.stepIndex = stepIndex;
    this.activityIndex = activityIndex;
    // The step must be looked up before the activity, because the activity index counts within
    // that step's list. An index outside either list makes construction fail.
    this.step = this.getFlowline().getSteps().get(stepIndex);
    this.flowlineActivity = this.step.getActivities().get(activityIndex);
  }

  public FlowlineAddActivityToStepAction(XmlReader in, LessonData lessonData) throws XMLStreamException
  {
    super(in, lessonData);
    this.stepIndex = in.readIntegerElement("step-index");
    this.activityIndex = in.readIntegerElement("activity-index");
    this.step = this.getFlowline().getSteps().get(stepIndex);
    this.flowlineActivity = this.step.getActivities().get(activityIndex);
  }

  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException
  {
    super.writeXml(out);
    out.writeElement("step-index", this.stepIndex);
    out.writeElement("activity-index", this.activityIndex);
  }
}
