/*
 * Records removing an activity from a flowline step. The removed activity and its former index are
 * stored and serialized in full. The step that held the activity is found again by its index in
 * the base class's flowline each time the action is built.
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

public class FlowlineDeleteActivityFromStepAction extends AbstractFlowlineAction
{
  public final int stepIndex;
  public final int deletedActivityIndex;
  public final FLActivity deletedActivity;
  
  public final Step step;
  
  public FlowlineDeleteActivityFromStepAction(
      DateTime time,
      Agent actor,
      LessonData lessonData,
      FLData flowline,
      int stepIndex,
      int deletedActivityIndex,
      FLActivity deletedActivity)
  {
    super(time, actor, lessonData, flowline);
    this.stepIndex = stepIndex;
    this.deletedActivityIndex = deletedActivityIndex;
    // The removed activity is kept as given rather than looked up. deletedActivityIndex is only
    // recorded and is never used for a lookup.
    this.deletedActivity = deletedActivity;
    this.step = this.getFlowline().getSteps().get(stepIndex);
  }

  public FlowlineDeleteActivityFromStepAction(XmlReader in, LessonData lessonData) throws XMLStreamException
  {
    super(in, lessonData);
    this.stepIndex = in.readIntegerElement("step-index");
    this.deletedActivityIndex = in.readIntegerElement("deleted-activity-index");
    // This read goes through FLActivity's value reader, the counterpart of the writer used in
    // writeXml.
    this.deletedActivity = in.readElement("deleted-activity", FLActivity.VALUE_READER);
    this.step = this.getFlowline().getSteps().get(stepIndex);
  }

  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException
  {
    super.writeXml(out);
    out.writeElement("step-index", this.stepIndex);
    out.writeElement("deleted-activity-index", this.deletedActivityIndex);
    out.writeElement("deleted-activity", this.deletedActivity, FLActivity.VALUE_WRITER);
  }
}
