/*
 * Records a view of the explanation for an ungraded causal question, and holds the causal map and
 * the question it concerns. It is built either directly or from XML. When read from XML, the
 * superclass elements come first, then map and question in the order writeXml emits them. Every
 * coherence check returns false, so this action neither supports nor contradicts anything and is
 * never judged by other actions.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ViewUngradedCausalQuestionExplanationAction extends AbstractViewAction {
  private final CausalMap map;
  private final CausalQuestion question;

  public ViewUngradedCausalQuestionExplanationAction(
      DateTime startTime,
      Agent actor,
      BehaviorUtils utils,
      CausalMap map,
      CausalQuestion question,
      Trigger trigger) {
    // The effectiveness is fixed to NA, as for the other view actions.
    super(startTime, actor, Effectiveness.NA, utils, trigger);

    this.map = map;
    this.question = question;
  }

  public ViewUngradedCausalQuestionExplanationAction(XmlReader in, BehaviorUtils utils)
      throws XMLStreamException {
    super(in, utils);

    // The map must be read before the question, because writeXml writes them in that order after
    // the superclass elements.
    this.map = in.readElement("map", CausalMap.VALUE_READER);
    this.question = in.readElement("question", CausalQuestion.VALUE_READER);
  }

  @Override
  public String toString() {
    // Neither the map nor the question appears in the text; a 2-minute-5-second view prints as
    // "View Ungraded Explanation for 2m5s".
    String string = "View Ungraded Explanation for ";
    final PeriodFormatter formatter =
        new PeriodFormatterBuilder()
            .appendDays()
            .appendSuffix("d")
            .appendHours()
            .appendSuffix("h")
            .appendMinutes()
            .appendSuffix("m")
            .appendSeconds()
            .appendSuffix("s")
            .toFormatter();

    // Only the hour, minute and second fields come from toPeriod, so views longer than a day show
    // as hours.
    string += formatter.print(this.getDuration().toPeriod());

    return string;
  }

  public CausalMap getMap() {
    return this.map;
  }

  public CausalQuestion getQuestion() {
    return this.question;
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

    // Each value goes through its own type's writer, and the matching VALUE_READER is used when
    // reading it back.
    out.writeElement("map", this.map, CausalMap.VALUE_WRITER);
    out.writeElement("question", this.question, CausalQuestion.VALUE_WRITER);
  }
}
