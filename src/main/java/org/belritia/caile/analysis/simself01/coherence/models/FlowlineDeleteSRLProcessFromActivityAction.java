/*
 * Records removing an SRL process from an activity in a flowline step. In both constructors, the
 * step and activity are resolved from the base class's flowline by their indices. The removed
 * process and its former index are kept as data and written to XML in full. Reading back relies on
 * writeXml's element order: base data, then the three indices, then the process.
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

public class FlowlineDeleteSRLProcessFromActivityAction extends AbstractFlowlineAction
{
  public final int stepIndex;
  public final int activityIndex;
  public final int deletedSrlProcessIndex;
  public final SrlProcess deletedSrlProcess;
  
  public final Step step;
  public final FLActivity flowlineActivity;
  
  public FlowlineDeleteSRLProcessFromActivityAction(
      DateTime time,
      Agent actor,
      LessonData lessonData,
      FLData flowline,
      int stepIndex,
      int activityIndex,
      int deletedSrlProcessIndex,
      SrlProcess deletedSrlProcess)
  {
    super(time, actor, lessonData, flowline);
    this.stepIndex = stepIndex;
    this.activityIndex = activityIndex;
    this.deletedSrlProcessIndex = deletedSrlProcessIndex;
    this.deletedSrlProcess = deletedSrlProcess;
    this.step = this.getFlowline().getSteps().get(stepIndex);
    // No cast is applied, so the activity may be of any type. deletedSrlProcessIndex is stored but
    // never used for a lookup, so it is not checked against the activity's current process list.
    this.flowlineActivity = this.step.getActivities().get(activityIndex);
  }

  public FlowlineDeleteSRLProcessFromActivityAction(XmlReader in, LessonData lessonData) throws XMLStreamException
  {
    super(in, lessonData);
    this.stepIndex = in.readIntegerElement("step-index");
    this.activityIndex = in.readIntegerElement("activity-index");
    this.deletedSrlProcessIndex = in.readIntegerElement("deleted-srl-process-index");
    // This read uses SrlProcess's own value reader, the counterpart of the writer in writeXml.
    this.deletedSrlProcess = in.readElement("deleted-srl-process", SrlProcess.VALUE_READER);
    this.step = this.getFlowline().getSteps().get(stepIndex);
    this.flowlineActivity = this.step.getActivities().get(activityIndex);
  }

  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException
  {
    super.writeXml(out);
    out.writeElement("step-index", this.stepIndex);
    out.writeElement("activity-index", this.activityIndex);
    out.writeElement("deleted-srl-process-index", this.deletedSrlProcessIndex);
    out.writeElement("deleted-srl-process", this.deletedSrlProcess, SrlProcess.VALUE_WRITER);
  }
}
