/*
 * Records adding a step to a flowline, keeping the step's index and the step found at that index.
 * Only the index is written to XML. When the action is read back, the step is taken again from the
 * flowline restored by the base class.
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

public class FlowlineAddStepAction extends AbstractFlowlineAction
{
  public final int stepIndex;
  public final Step addedStep;
  
  public FlowlineAddStepAction(
      DateTime time,
      Agent actor,
      LessonData lessonData,
      FLData resultingFlowline,
      int stepIndex)
  {
    super(time, actor, lessonData, resultingFlowline);
    this.stepIndex = stepIndex;
    // This constructor looks the step up in the passed flowline directly, while the XML
    // constructor goes through getFlowline(). An index beyond the step list makes this lookup
    // fail.
    this.addedStep = resultingFlowline.getSteps().get(stepIndex);
  }

  public FlowlineAddStepAction(XmlReader in, LessonData lessonData) throws XMLStreamException
  {
    super(in, lessonData);
    this.stepIndex = in.readIntegerElement("step-index");
    this.addedStep = this.getFlowline().getSteps().get(stepIndex);
  }

  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException
  {
    super.writeXml(out);
    out.writeElement("step-index", this.stepIndex);
  }
}
