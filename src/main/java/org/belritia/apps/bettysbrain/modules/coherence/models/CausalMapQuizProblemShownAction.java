/*
 * Logs that a causal-map quiz problem was shown, holding the problem itself. The problem is
 * written as a single element after the base action's fields and is read back from the same place.
 * toString summarizes the problem, and all four support and contradiction checks return false.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalMapQuizProblemShownAction extends AbstractAction {

  private final CausalMapQuizProblem problem;

  public CausalMapQuizProblemShownAction(DateTime time, Agent actor, BehaviorUtils utils, CausalMapQuizProblem problem) {
    // The one time value fills both time arguments of the base constructor, and effectiveness is
    // NA.
    super(time, time, actor, Effectiveness.NA, utils);
    this.problem = problem;
  }

  public CausalMapQuizProblemShownAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
    super(in, utils);
    problem = in.readElement("problem", CausalMapQuizProblem.VALUE_READER);
  }

  public CausalMapQuizProblem getProblem() {
    return problem;
  }

  @Override
  public String toString() {
    // Builds a summary by appending a tag for each question kind the problem has. For example,
    // inference level 2 with correct and right-so-far questions gives "Causal Map Quiz Problem
    // Shown: inference level 2; correct questions; right so far questions; ". The summary always
    // ends in "; ".
    String string = "Causal Map Quiz Problem Shown: inference level " + Integer.toString(problem.getInferenceLevel()) + "; ";
    if (problem.hasCorrectQuestion()) {
      string += "correct questions; ";
    }
    if (problem.hasIncorrectQuestion()) {
      string += "incorrect questions; ";
    }
    if (problem.hasRightSoFarQuestion()) {
      string += "right so far questions; ";
    }
    return string;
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
    out.writeElement("problem", problem, CausalMapQuizProblem.VALUE_WRITER);
  }

}
