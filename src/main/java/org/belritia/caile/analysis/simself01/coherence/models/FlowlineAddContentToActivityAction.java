/*
 * Records adding a content item to a reading activity inside a flowline step. The item is stored
 * as three nested indices: the step, the activity within that step, and the content within that
 * activity. Only the indices are serialized. Each constructor walks the base class's flowline down
 * those indices to recover the step, activity and content objects.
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

public class FlowlineAddContentToActivityAction extends AbstractFlowlineAction
{
  public final int stepIndex;
  public final int activityIndex;
  public final int contentIndex;
  
  
  public final Step step;
  public final ReadingActivity readingActivity;
  public final Content content;
  
  public FlowlineAddContentToActivityAction(
      DateTime time,
      Agent actor,
      LessonData lessonData,
      FLData flowline,
      int stepIndex,
      int activityIndex,
      int contentIndex)
  {
    super(time, actor, lessonData, flowline);
    this.stepIndex = stepIndex;
    this.activityIndex = activityIndex;
    this.contentIndex = contentIndex;
    this.step = this.getFlowline().getSteps().get(stepIndex);
    // The cast assumes the activity at that position is a ReadingActivity, and any other activity
    // type throws ClassCastException here. Example: indices 1, 0 and 2 pick the third content of
    // the first activity of the second step.
    this.readingActivity = (ReadingActivity) this.step.getActivities().get(activityIndex);
    this.content = this.readingActivity.getContent().get(contentIndex);
  }

  public FlowlineAddContentToActivityAction(XmlReader in, LessonData lessonData) throws XMLStreamException
  {
    super(in, lessonData);
    this.stepIndex = in.readIntegerElement("step-index");
    this.activityIndex = in.readIntegerElement("activity-index");
    // The three indices are read in the order writeXml writes them. The objects are then resolved
    // by the same path as in the other constructor.
    this.contentIndex = in.readIntegerElement("content-index");
    this.step = this.getFlowline().getSteps().get(stepIndex);
    this.readingActivity = (ReadingActivity) this.step.getActivities().get(activityIndex);
    this.content = this.readingActivity.getContent().get(contentIndex);
  }

  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException
  {
    super.writeXml(out);
    out.writeElement("step-index", this.stepIndex);
    out.writeElement("activity-index", this.activityIndex);
    out.writeElement("content-index", this.contentIndex);
  }
}
