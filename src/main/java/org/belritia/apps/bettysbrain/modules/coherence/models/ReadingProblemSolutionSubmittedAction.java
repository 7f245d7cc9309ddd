/*
 * Records a submitted answer to a reading problem, together with the problem and whether the
 * answer was judged correct. The correctness flag comes from the caller and is stored, not
 * computed here, and toString reports only that flag. XML holds problem, submission and is-correct
 * in that order after the base fields, and the reading constructor takes them back in the same
 * order. The action supports and contradicts nothing and is never supported or contradicted.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemSolution;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ReadingProblemSolutionSubmittedAction extends AbstractAction {

    // fields

    private final ReadingProblem problem;

    private final ReadingProblemSolution submission;

    /**
     * Set by whoever builds the action; nothing here checks the submission against the problem.
     */
    private final boolean isCorrect;

    // constructors

    public ReadingProblemSolutionSubmittedAction(DateTime timeStamp, Agent actor, BehaviorUtils utils,
                                                 ReadingProblem problem, ReadingProblemSolution submission,
                                                 boolean isCorrect) {
        super(timeStamp, timeStamp, actor, Effectiveness.NA, utils);
        this.problem = problem;
        this.submission = submission;
        this.isCorrect = isCorrect;
    }

    public ReadingProblemSolutionSubmittedAction(XmlReader in, BehaviorUtils utils)
            throws XMLStreamException {
        super(in, utils);
        this.problem = in.readElement("problem", ReadingProblem.VALUE_READER);
        this.submission = in.readElement("submission", ReadingProblemSolution.VALUE_READER);
        // Read as a boolean element, matching the plain boolean that writeXml writes last.
        this.isCorrect = in.readBooleanElement("is-correct");
    }

    // public methods

    @Override
    public String toString() {
        String string = "Reading Problem Solution Submitted: ";
        // Ends in either correct! or incorrect!; the submission itself is not shown.
        if (isCorrect) {
            string += "correct!";
        } else {
            string += "incorrect!";
        }

        return string;
    }

    public ReadingProblem getProblem() { return problem; }

    public ReadingProblemSolution getSubmission() {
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
        out.writeElement("problem", problem, ReadingProblem.VALUE_WRITER);
        out.writeElement("submission", submission, ReadingProblemSolution.VALUE_WRITER);
        out.writeElement("is-correct", isCorrect);
    }
}
