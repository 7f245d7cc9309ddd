/*
 * Logs a submitted solution to a causal-map quiz problem: the problem, the submitted map and
 * whether it was judged correct. The verdict is supplied by the caller rather than computed here,
 * and it is stored and reloaded as is. Fields are written after the base action's data in the
 * order problem, submission, is-correct, and the XML constructor reads them back in that order.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalMapQuizProblemSolutionSubmittedAction extends AbstractAction {

  private final CausalMapQuizProblem problem;
  private final CausalMap submission;
  /**
   * The verdict as given by whoever creates the action; nothing here checks it against the
   * submission.
   */
  private final boolean isCorrect;

  public CausalMapQuizProblemSolutionSubmittedAction(DateTime time, Agent actor, BehaviorUtils utils,
      CausalMapQuizProblem problem, CausalMap submission, boolean isCorrect) {
    super(time, time, actor, Effectiveness.NA, utils);
    this.problem = problem;
    this.submission = submission;
    this.isCorrect = isCorrect;
  }

  public CausalMapQuizProblemSolutionSubmittedAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
    super(in, utils);
    this.problem = in.readElement("problem", CausalMapQuizProblem.VALUE_READER);
    this.submission = in.readElement("submission", CausalMap.VALUE_READER);
    // The reloaded flag is the recorded verdict, not one derived again from the problem and the
    // submission.
    this.isCorrect = in.readBooleanElement("is-correct");
  }

  @Override
  public String toString() {
    // Yields "Causal Map Quiz Problem Solution Submitted: correct!", or the same text ending in
    // "incorrect!".
    String string = "Causal Map Quiz Problem Solution Submitted: ";
    if (isCorrect) {
      string += "correct!";
    } else {
      string += "incorrect!";
    }
    return string;
  }

  public CausalMapQuizProblem getProblem() {
    return problem;
  }

  public CausalMap getSubmission() {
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
    out.writeElement("problem", problem, CausalMapQuizProblem.VALUE_WRITER);
    out.writeElement("submission", submission, CausalMap.VALUE_WRITER);
    out.writeElement("is-correct", isCorrect);
  }

}
