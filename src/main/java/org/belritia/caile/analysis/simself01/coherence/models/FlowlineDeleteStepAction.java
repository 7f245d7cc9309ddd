/*
 * Records removing a whole step from a flowline, keeping the step's former index and the step
 * itself. Unlike the other flowline actions, neither constructor looks anything up in the
 * flowline.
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

public class FlowlineDeleteStepAction extends AbstractFlowlineAction
{
  public final int deletedStepIndex;
  public final Step deletedStep;
  
  public FlowlineDeleteStepAction(
      DateTime time,
      Agent actor,
      LessonData lessonData,
      FLData resultingFlowline,
      int deletedStepIndex,
      Step deletedStep)
  {
    super(time, actor, lessonData, resultingFlowline);
    this.deletedStepIndex = deletedStepIndex;
    // The removed step is stored by value and written whole, independently of the resulting
    // flowline passed to the base class.
    this.deletedStep = deletedStep;
  }

  public FlowlineDeleteStepAction(XmlReader in, LessonData lessonData) throws XMLStreamException
  {
    super(in, lessonData);
    this.deletedStepIndex = in.readIntegerElement("deleted-step-index");
    this.deletedStep = in.readElement("deleted-step", Step.VALUE_READER);
  }

  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException
  {
    super.writeXml(out);
    out.writeElement("deleted-step-index", this.deletedStepIndex);
    out.writeElement("deleted-step", this.deletedStep, Step.VALUE_WRITER);
  }
}
