/*
 * Logs that a causal reasoning problem was shown, holding the problem so it can be written to XML
 * after the base action's fields and read back from there. Its toString label is fixed and does
 * not describe the problem. All four support and contradiction checks return false.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalReasoningProblemShownAction extends AbstractAction {

  private final CausalReasoningProblem problem;

  public CausalReasoningProblemShownAction(DateTime time, Agent actor, BehaviorUtils utils, CausalReasoningProblem problem) {
    // The one time value is used for both time arguments of the base constructor, with
    // effectiveness NA.
    super(time, time, actor, Effectiveness.NA, utils);
    this.problem = problem;
  }

  public CausalReasoningProblemShownAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
    super(in, utils);
    // Must read the same element name that writeXml writes, "problem".
    this.problem = in.readElement("problem", CausalReasoningProblem.VALUE_READER);
  }

  public CausalReasoningProblem getProblem() {
    return problem;
  }

  @Override
  public String toString() {
    return "Causal Reasoning Problem Shown";
  }

  @Override
  public boolean supports(AbstractAction action) {
    return false;
  }

  @Override
  public boolean contradicts(AbstractAction action) {
    return false;
  }

  @Override
  public boolean isSupportedBy(Set<AbstractAction> actions) {
    return false;
  }

  @Override
  public boolean isContradictedBy(Set<AbstractAction> actions) {
    return false;
  }

  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException {
    super.writeXml(out);
    out.writeElement("problem", problem, CausalReasoningProblem.VALUE_WRITER);
  }

}
