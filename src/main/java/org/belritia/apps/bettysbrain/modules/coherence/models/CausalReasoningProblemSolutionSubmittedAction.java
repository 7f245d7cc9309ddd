/*
 * Logs a submitted answer to a causal reasoning problem together with its verdict. When the action
 * is built from live values, the verdict comes from asking the problem whether the submission is
 * correct. When it is rebuilt from XML, the verdict is taken from the stored is-correct element
 * instead. writeXml emits problem, submission and is-correct after the base fields, in the order
 * the reading constructor consumes them.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblemSolution;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalReasoningProblemSolutionSubmittedAction extends AbstractAction {

  private final CausalReasoningProblem problem;
  private final CausalReasoningProblemSolution submission;
  private final boolean isCorrect;

  public CausalReasoningProblemSolutionSubmittedAction(DateTime time, Agent actor, BehaviorUtils utils,
      CausalReasoningProblem problem, CausalReasoningProblemSolution submission) {
    super(time, time, actor, Effectiveness.NA, utils);
    this.problem = problem;
    this.submission = submission;
    // Computed once at creation and stored as a boolean, so later changes to the problem or
    // submission objects do not alter the logged verdict. A null problem throws here.
    this.isCorrect = problem.isCorrect(submission);
  }

  public CausalReasoningProblemSolutionSubmittedAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
    super(in, utils);
    this.problem = in.readElement("problem", CausalReasoningProblem.VALUE_READER);
    this.submission = in.readElement("submission", CausalReasoningProblemSolution.VALUE_READER);
    // Reads the recorded verdict rather than calling problem.isCorrect again, so a reloaded action
    // reports exactly what was logged.
    this.isCorrect = in.readBooleanElement("is-correct");
  }

  @Override
  public String toString() {
    // Produces this header followed by "correct!" or "incorrect!", depending on the stored flag.
    String string = "Causal Reasoning Problem Solution Submitted: ";
    if (isCorrect) {
      string += "correct!";
    } else {
      string += "incorrect!";
    }
    return string;
  }

  public CausalReasoningProblem getProblem() {
    return problem;
  }

  public CausalReasoningProblemSolution getSubmission() {
    return submission;
  }

  public boolean isCorrect() {
    return isCorrect;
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
    out.writeElement("submission", submission, CausalReasoningProblemSolution.VALUE_WRITER);
    out.writeElement("is-correct", isCorrect);
  }

}
