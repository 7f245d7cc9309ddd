/*
 * Records that a reading problem was shown and keeps the problem. The problem is written to XML
 * under a problem element after the base fields and read back in the same place. Supports,
 * contradicts, isSupportedBy and isContradictedBy all return false, so this action takes no part
 * in evidence checks.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ReadingProblemShownAction extends AbstractAction {

    // fields

    private final ReadingProblem problem;

    // constructors

    public ReadingProblemShownAction(DateTime timeStamp, Agent actor, BehaviorUtils utils, ReadingProblem problem) {
        // Effectiveness is fixed at NA, and the same time stamp fills both time arguments of the
        // base constructor.
        super(timeStamp, timeStamp, actor, Effectiveness.NA, utils);
        this.problem = problem;
    }

    public ReadingProblemShownAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        // Reads the element writeXml writes, named problem, right after the base fields.
        this.problem = in.readElement("problem", ReadingProblem.VALUE_READER);
    }

    // public methods

    public ReadingProblem getProblem() {
        return problem;
    }

    @Override
    public String toString() {
        return "Reading Problem Shown";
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
        out.writeElement("problem", problem, ReadingProblem.VALUE_WRITER);
    }
}
