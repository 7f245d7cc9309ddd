/*
 * Records a causal question put to the TA along with the map it was asked against, so the question
 * and the map state at that moment travel together through XML. All four support and contradiction
 * checks return false.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AskCausalQuestionAction extends AbstractAction {

    private final CausalQuestion question;
    /**
     * The map the question was asked of, stored with the action.
     */
    private final CausalMap queriedMap;

    public AskCausalQuestionAction(DateTime time, Agent actor, BehaviorUtils utils, CausalQuestion question, CausalMap queriedMap) {
        // Start and end share one time, and effectiveness is NA.
        super(time, time, actor, Effectiveness.NA, utils);
        this.question = question;
        this.queriedMap = queriedMap;
    }

    public AskCausalQuestionAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        this.question = in.readElement("question", CausalQuestion.VALUE_READER);
        // Reads question and then queried-map after the base fields, the order writeXml writes
        // them.
        this.queriedMap = in.readElement("queried-map", CausalMap.VALUE_READER);
    }

    public CausalQuestion getCausalQuestion() {
        return question;
    }

    public CausalMap getQueriedMap() {
        return queriedMap;
    }

    @Override
    public String toString() {
        // Depends on the question's text form, so a null question from the constructor makes this
        // throw.
        return "Asked TA a Causal Question: " + question.getQuestionString();
    }

    @Override public boolean supports(AbstractAction action) {
        return false;
    }

    @Override public boolean contradicts(AbstractAction action) {
        return false;
    }

    @Override public boolean isSupportedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override public boolean isContradictedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("question", question, CausalQuestion.VALUE_WRITER);
        out.writeElement("queried-map", queriedMap, CausalMap.VALUE_WRITER);
    }
}
