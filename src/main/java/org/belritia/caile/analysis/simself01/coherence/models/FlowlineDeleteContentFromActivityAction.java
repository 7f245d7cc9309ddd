/*
 * Records removing a content item from a reading activity within a flowline step. The step and
 * activity are located by index in the base class's flowline. The removed content is kept as an
 * object and written to XML whole, along with its former index. Both constructors perform the same
 * lookups, so they leave the action in the same shape.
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

public class FlowlineDeleteContentFromActivityAction extends AbstractFlowlineAction
{
  public final int stepIndex;
  public final int activityIndex;
  public final int deletedContentIndex;
  public final Content deletedContent;
  
  public final Step step;
  public final ReadingActivity readingActivity;
  
  public FlowlineDeleteContentFromActivityAction(
      DateTime time,
      Agent actor,
      LessonData lessonData,
      FLData flowline,
      int stepIndex,
      int activityIndex,
      int deletedContentIndex,
      Content deletedContent)
  {
    super(time, actor, lessonData, flowline);
    this.stepIndex = stepIndex;
    this.activityIndex = activityIndex;
    this.deletedContentIndex = deletedContentIndex;
    // The content is stored as passed, and no lookup checks that it matches the recorded index.
    this.deletedContent = deletedContent;
    this.step = this.getFlowline().getSteps().get(stepIndex);
    // The activity at activityIndex must be a ReadingActivity, or the cast throws
    // ClassCastException. deletedContentIndex is not checked against the activity's current
    // content list.
    this.readingActivity = (ReadingActivity) this.step.getActivities().get(activityIndex);
  }

  public FlowlineDeleteContentFromActivityAction(XmlReader in, LessonData lessonData) throws XMLStreamException
  {
    super(in, lessonData);
    this.stepIndex = in.readIntegerElement("step-index");
    this.activityIndex = in.readIntegerElement("activity-index");
    this.deletedContentIndex = in.readIntegerElement("deleted-content-index");
    // Elements are consumed in writeXml's order: first the three indices, then the deleted
    // content.
    this.deletedContent = in.readElement("deleted-content", Content.VALUE_READER);
    this.step = this.getFlowline().getSteps().get(stepIndex);
    this.readingActivity = (ReadingActivity) this.step.getActivities().get(activityIndex);
  }

  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException
  {
    super.writeXml(out);
    out.writeElement("step-index", this.stepIndex);
    out.writeElement("activity-index", this.activityIndex);
    out.writeElement("deleted-content-index", this.deletedContentIndex);
    out.writeElement("deleted-content", this.deletedContent, Content.VALUE_WRITER);
  }
}
