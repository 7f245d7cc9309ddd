/*
 * Records adding an SRL process to a flowline activity, identified by step, activity and process
 * indices. Only these indices are written to XML, after the base data. On reading, the step,
 * activity and process are found again by walking the flowline kept by the base class, so that
 * flowline must hold them at the same positions.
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

public class FlowlineAddSRLProcessToActivityAction extends AbstractFlowlineAction
{
  public final int stepIndex;
  public final int activityIndex;
  public final int srlProcessIndex;
  
  public final Step step;
  public final FLActivity flowlineActivity;
  public final SrlProcess srlProcess;
  
  public FlowlineAddSRLProcessToActivityAction(
      DateTime time,
      Agent actor,
      LessonData lessonData,
      FLData flowline,
      int stepIndex,
      int activityIndex,
      int srlProcessIndex)
  {
    super(time, actor, lessonData, flowline);
    this.stepIndex = stepIndex;
    this.activityIndex = activityIndex;
    this.srlProcessIndex = srlProcessIndex;
    this.step = this.getFlowline().getSteps().get(stepIndex);
    this.flowlineActivity = this.step.getActivities().get(activityIndex);
    // Each lookup depends on the previous one: the process index counts within this activity's SRL
    // process list, and the activity is found inside the chosen step. No cast is applied here, so
    // the activity may be of any type.
    this.srlProcess = this.flowlineActivity.getSrlProcesses().get(srlProcessIndex);
  }

  public FlowlineAddSRLProcessToActivityAction(XmlReader in, LessonData lessonData) throws XMLStreamException
  {
    super(in, lessonData);
    this.stepIndex = in.readIntegerElement("step-index");
    this.activityIndex = in.readIntegerElement("activity-index");
    this.srlProcessIndex = in.readIntegerElement("srl-process-index");
    this.step = this.getFlowline().getSteps().get(stepIndex);
    this.flowlineActivity = this.step.getActivities().get(activityIndex);
    this.srlProcess = this.flowlineActivity.getSrlProcesses().get(srlProcessIndex);
  }

  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException
  {
    // The base data comes first, matching the order in which the XML constructor reads it.
    super.writeXml(out);
    out.writeElement("step-index", this.stepIndex);
    out.writeElement("activity-index", this.activityIndex);
    out.writeElement("srl-process-index", this.srlProcessIndex);
  }
}
