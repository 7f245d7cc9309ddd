/*
 * Records a quiz result as an action and judges other causal-map edits against the links the quiz
 * proved correct or incorrect. The proof lists live in a QuizEditQuizData object, which the first
 * constructor creates new and setQeqData can replace. So supports, contradicts and
 * generatesEvidence reflect whatever data was set last. Each edit type maps to one or two lookups
 * in those lists, and links match by source name, target name and sign. The XML constructor reads
 * the quiz and then the proof data, the same order writeXml writes them after the base fields.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class QuizTakenAction extends AbstractAction {

    // fields

    public final QuizData quiz;

    /**
     * Source of every evidence check below; setQeqData swaps it after construction.
     */
    private QuizEditQuizData qeqData;

    // constructors

    public QuizTakenAction(DateTime timeStamp, Agent actor, Effectiveness effectiveness,
                           BehaviorUtils utils, QuizData quiz) {
        // The same time stamp fills both time arguments of the base constructor.
        super(timeStamp, timeStamp, actor, effectiveness, utils);
        this.quiz = quiz;
        qeqData = new QuizEditQuizData();
    }

    public QuizTakenAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        // Read order matches writeXml: quiz first, then qeq-data.
        this.quiz = in.readElement("quiz", QuizData.VALUE_READER);
        this.qeqData = in.readElement("qeq-data", QuizEditQuizData.VALUE_READER);
    }

    // public methods

    @Override
    public String toString() {
        String string = "Quiz Taken";

        // Writes one line per proven link as source (sign) target, with correct links listed
        // before incorrect ones.
        for (CausalLink link : qeqData.linksProvenCorrect) {
            string += "\n\tPROVEN CORRECT: " + link.getSource().getName() +
                      " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
        }
        for (CausalLink link : qeqData.linksProvenIncorrect) {
            string += "\n\tPROVEN WRONG: " + link.getSource().getName() +
                      " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
        }

        return string;
    }

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("quiz", quiz, QuizData.VALUE_WRITER);
        out.writeElement("qeq-data", qeqData, QuizEditQuizData.VALUE_WRITER);
    }

    public void setQeqData(QuizEditQuizData qeqData) {
        this.qeqData = qeqData;
    }

    public boolean generatesEvidence() {
        // True when the quiz proved at least one link either way; with both lists empty the quiz
        // says nothing about any edit.
        return !qeqData.getLinksProvenCorrect().isEmpty() || !qeqData.getLinksProvenIncorrect().isEmpty();
    }

    @Override
    public boolean supports(AbstractAction a) {
        if (a instanceof AddCausalLinkAction) {
            return provesLinkCorrect(((AddCausalLinkAction) a).getLink());
        } else if (a instanceof ChangeCausalLinkSignAction) {
            CausalLink addedLink = ((ChangeCausalLinkSignAction) a).getLink();
            CausalLink.Sign oldSign = ((ChangeCausalLinkSignAction) a).getOldSign();
            // Rebuilds the link as it was before the change by copying the new link and restoring
            // the old sign. For example, A->B changed from + to - gives the new link A(-)B and the
            // old link A(+)B.
            CausalLink deletedLink = CausalLink.builder(addedLink).setSign(oldSign).build();
            // Support needs both halves. In the example above, A(-)B must be in the correct list
            // and A(+)B must be in the incorrect list.
            return provesLinkCorrect(addedLink) && provesLinkIncorrect(deletedLink);
        } else if (a instanceof ClearCausalLinkCorrectnessMarkAction) {
            return provesLinkIncorrect(((ClearCausalLinkCorrectnessMarkAction) a).getLink());
        } else if (a instanceof ClearCausalLinkMaybeWrongMarkAction) {
            // Clearing a maybe-wrong mark is supported when the quiz settled the link in either
            // direction.
            return provesLinkCorrectOrIncorrect(((ClearCausalLinkMaybeWrongMarkAction) a).getLink());
        } else if (a instanceof DeleteCausalLinkAction) {
            return provesLinkIncorrect(((DeleteCausalLinkAction) a).getLink());
        } else if (a instanceof DeleteEntityAction) {
            return supportsDeleteEntityAction(((DeleteEntityAction) a));
        } else if (a instanceof MarkCausalLinkCorrectAction) {
            return provesLinkCorrect(((MarkCausalLinkCorrectAction) a).getLink());
        }
        // Any other action type gets no support from a quiz.
        return false;
    }

    @Override
    public boolean contradicts(AbstractAction a) {
        if (a instanceof AddCausalLinkAction) {
            return provesLinkIncorrect(((AddCausalLinkAction) a).getLink());
        } else if (a instanceof ChangeCausalLinkSignAction) {
            CausalLink addedLink = ((ChangeCausalLinkSignAction) a).getLink();
            CausalLink.Sign oldSign = ((ChangeCausalLinkSignAction) a).getOldSign();
            CausalLink deletedLink = CausalLink.builder(addedLink).setSign(oldSign).build();
            // Contradiction needs only one half: the new sign proven incorrect or the old sign
            // proven correct.
            return provesLinkIncorrect(addedLink) || provesLinkCorrect(deletedLink);
        } else if (a instanceof ClearCausalLinkCorrectnessMarkAction) {
            return provesLinkCorrect(((ClearCausalLinkCorrectnessMarkAction) a).getLink());
        } else if (a instanceof DeleteCausalLinkAction) {
            return provesLinkCorrect(((DeleteCausalLinkAction) a).getLink());
        } else if (a instanceof DeleteEntityAction) {
            return contradictsDeleteEntityAction(((DeleteEntityAction) a));
        } else if (a instanceof MarkCausalLinkCorrectAction) {
            return provesLinkIncorrect(((MarkCausalLinkCorrectAction) a).getLink());
        } else if (a instanceof MarkCausalLinkMaybeWrongAction) {
            // Marking a link maybe wrong is contradicted once the quiz settled it either way,
            // mirroring the clear case in supports.
            return provesLinkCorrectOrIncorrect(((MarkCausalLinkMaybeWrongAction) a).getLink());
        }
        return false;
    }

    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        // A quiz result is never judged by other actions, whatever the set holds.
        return false;
    }

    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        return false;
    }

    // private methods

    private boolean provesLinkCorrect(CausalLink link) {
        for (CausalLink linkData : qeqData.getLinksProvenCorrect()) {
            // Matching compares names and sign, not identity, so a different link object with the
            // same source name, target name and sign counts as proven.
            if (linkData.hasSameSourceNameTargetNameSignAs(link)) {
                return true;
            }
        }
        return false;
    }

    private boolean provesLinkIncorrect(CausalLink link) {
        for (CausalLink linkData : qeqData.getLinksProvenIncorrect()) {
            if (linkData.hasSameSourceNameTargetNameSignAs(link)) {
                return true;
            }
        }
        return false;
    }

    private boolean provesLinkCorrectOrIncorrect(CausalLink link) {
        return provesLinkCorrect(link) || provesLinkIncorrect(link);
    }

    private boolean supportsDeleteEntityAction(DeleteEntityAction a) {
        // A deletion that removed no links gets no support, instead of the true the loop alone
        // would return for an empty list.
        if (a.getDeletedLinks().size() == 0) {
            return false;
        }
        for (CausalLink link : a.getDeletedLinks()) {
            // Support requires every deleted link to be proven incorrect; one unproven link
            // returns false.
            if (!provesLinkIncorrect(link)) {
                return false;
            }
        }
        return true;
    }

    private boolean contradictsDeleteEntityAction(DeleteEntityAction a) {
        // An empty deletion is not contradicted; the loop alone would give the same result.
        if (a.getDeletedLinks().size() == 0) {
            return false;
        }
        for (CausalLink link : a.getDeletedLinks()) {
            // A single deleted link proven correct is enough to contradict the whole deletion.
            if (provesLinkCorrect(link)) {
                return true;
            }
        }
        return false;
    }
}
