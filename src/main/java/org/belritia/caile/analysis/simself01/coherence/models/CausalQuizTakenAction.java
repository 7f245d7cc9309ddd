package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * One quiz result. Evidence about links comes only from qeqData, which stays empty until
 * setQeqData supplies a comparison with another quiz.
 */
public class CausalQuizTakenAction extends AbstractAction
{
    public final QuizData quiz;
    
    // We inefficiently store this separately from the rest of the data, because we may
    // need to update the data as we discover new information while building up the
    // deltas log.  This data is only generated when we encounter a subsequent CQTA to
    // compare it with, at which point the newly discovered relationship becomes part of
    // the deltas log.
    private CausalQuizEditQuizData qeqData;
    
    public CausalQuizTakenAction(DateTime time, Agent actor, Effectiveness effectiveness, LessonData lessonData, QuizData quiz)
    {
        super(time, time, actor, effectiveness, lessonData);
        this.quiz = quiz;
        // Starts empty, so generatesEvidence, supports and contradicts all return false until
        // setQeqData is called.
        this.qeqData = new CausalQuizEditQuizData();
    }
    
    public CausalQuizTakenAction(XmlReader in, LessonData lessonData) throws XMLStreamException
    {
        super(in, lessonData);
        quiz = in.readElement("quiz", QuizData.VALUE_READER);
        // Read after the quiz, matching writeXml.
        qeqData = in.readElement("qeq-data", CausalQuizEditQuizData.VALUE_READER);
    }
    
    @Override
    public String toString()
    {
        String string = "Quiz Taken";
        
        for (CausalLink link : qeqData.linksProvenCorrect)
        {
            string += "\n\tPROVEN CORRECT: " + link.getSource().getName() + " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
        }
        for (CausalLink link : qeqData.linksProvenIncorrect)
        {
            string += "\n\tPROVEN WRONG: " + link.getSource().getName() + " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
        }
        
        return string;
    }
    
    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException
    {
        super.writeXml(out);
        out.writeElement("quiz", quiz, QuizData.VALUE_WRITER);
        out.writeElement("qeq-data", qeqData, CausalQuizEditQuizData.VALUE_WRITER);
    }
    
    /**
     * Replaces the earlier comparison entirely. A null here would make toString and
     * generatesEvidence throw.
     */
    public void setQeqData(CausalQuizEditQuizData qeqData)
    {
        this.qeqData = qeqData;
    }
    
    /**
     * True once at least one link is proven, either correct or incorrect.
     */
    public boolean generatesEvidence()
    {
        return !qeqData.getLinksProvenCorrect().isEmpty() || !qeqData.getLinksProvenIncorrect().isEmpty();
    }
    
    @Override
    public boolean supports(AbstractAction a)
    {
        if (a instanceof AddCausalLinkAction) {
            return provesLinkCorrect(((AddCausalLinkAction)a).getLink());
        }
        else if (a instanceof ChangeCausalLinkSignAction) {
            // A sign change is treated as deleting the link with the old sign and adding it with
            // the new sign. Support needs both halves proven; contradiction (below) needs only
            // one.
            CausalLink addedLink = ((ChangeCausalLinkSignAction)a).getLink();
            CausalLink.Sign oldSign = ((ChangeCausalLinkSignAction)a).getOldSign();
            CausalLink deletedLink = CausalLink.builder(addedLink).setSign(oldSign).build();
            return provesLinkCorrect(addedLink) && provesLinkIncorrect(deletedLink);
        }
        else if (a instanceof ClearCausalLinkCorrectnessMarkAction) {
            // Clearing a correctness mark is supported when the link is proven incorrect, and
            // contradicted when it is proven correct.
            return provesLinkIncorrect(((ClearCausalLinkCorrectnessMarkAction)a).getLink());
        }
        else if (a instanceof ClearCausalLinkMaybeWrongMarkAction) {
            // Supported when the link is proven either way. Only the clear action is checked here;
            // marking maybe-wrong is handled in contradicts.
            return provesLinkCorrectOrIncorrect(((ClearCausalLinkMaybeWrongMarkAction)a).getLink());
        }
        else if (a instanceof DeleteCausalLinkAction) {
            return provesLinkIncorrect(((DeleteCausalLinkAction)a).getLink());
        }
        else if (a instanceof DeleteCausalEntityAction) {
            return supportsDeleteEntityAction((DeleteCausalEntityAction)a);
        }
        else if (a instanceof MarkCausalLinkCorrectAction) {
            return provesLinkCorrect(((MarkCausalLinkCorrectAction)a).getLink());
        }
        // All other action types are neither supported nor contradicted.
        return false;
    }

    @Override
    public boolean contradicts(AbstractAction a)
    {
        // Note that this function DOES NOT check the action time, since it is not possible within the CQTA.
        // The analyzer must make sure that this action is done prior to the quiz.
        if (a instanceof AddCausalLinkAction) {
            return provesLinkIncorrect(((AddCausalLinkAction)a).getLink());
        }
        else if (a instanceof ChangeCausalLinkSignAction) {
            CausalLink addedLink = ((ChangeCausalLinkSignAction)a).getLink();
            CausalLink.Sign oldSign = ((ChangeCausalLinkSignAction)a).getOldSign();
            CausalLink deletedLink = CausalLink.builder(addedLink).setSign(oldSign).build();
            return provesLinkIncorrect(addedLink) || provesLinkCorrect(deletedLink);
        }
        else if (a instanceof ClearCausalLinkCorrectnessMarkAction) {
            return provesLinkCorrect(((ClearCausalLinkCorrectnessMarkAction)a).getLink());
        }
        else if (a instanceof DeleteCausalLinkAction) {
            return provesLinkCorrect(((DeleteCausalLinkAction)a).getLink());
        }
        else if (a instanceof DeleteCausalEntityAction) {
            return contradictsDeleteEntityAction((DeleteCausalEntityAction)a);
        }
        else if (a instanceof MarkCausalLinkCorrectAction) {
            return provesLinkIncorrect(((MarkCausalLinkCorrectAction)a).getLink());
        }
        else if (a instanceof MarkCausalLinkMaybeWrongAction) {
            // Marking maybe-wrong is contradicted by any proof about the link, correct or
            // incorrect.
            return provesLinkCorrectOrIncorrect(((MarkCausalLinkMaybeWrongAction)a).getLink());
        }
        return false;
    }
    
    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions)
    {
        return false; // TODO: implement?
    }
    
    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions)
    {
        return false; // TODO: implement?
    }
    
    /**
     * Matches by source name, target name and sign, not by id, so links from other map snapshots
     * still match.
     */
    private boolean provesLinkCorrect(CausalLink link)
    {
        for (CausalLink l : qeqData.getLinksProvenCorrect()) {
            if (l.hasSameSourceNameTargetNameSignAs(link)) {
                return true;
            }
        }
        return false;
    }
    
    private boolean provesLinkIncorrect(CausalLink link)
    {
        for (CausalLink l : qeqData.getLinksProvenIncorrect()) {
            if (l.hasSameSourceNameTargetNameSignAs(link)) {
                return true;
            }
        }
        return false;
    }
    
    private boolean provesLinkCorrectOrIncorrect(CausalLink link) {
        return (provesLinkCorrect(link) || provesLinkIncorrect(link));
    }
    
    /**
     * Supported only if every link removed with the entity is proven incorrect. A single unproven
     * link makes this false.
     */
    private boolean supportsDeleteEntityAction(DeleteCausalEntityAction a)
    {
        // An empty causal entity is not marked for correctness in the codings,
        // so an action deleting an empty causal entity neither supports nor
        // contradicts.  (Or at least, we are not at all sure it should! todo: anything here?)
        if (a.getDeletedLinks().size() == 0) {
            return false;
        }
        
        // Otherwise, a successfully deleted entity must have deleted all incorrect
        // links and no correct links.  We already check (in contradictsDeleteEntityAction())
        // for correct links, counting this as a contradiction.  So we merely verify that
        // we have proof that each of the links that was deleted was incorrect.
        for (CausalLink link : a.getDeletedLinks()) {
            if (!provesLinkIncorrect(link)) {
                return false;
            }
        }
        
        // If we've made it this far, everything is a success!
        return true;
    }
    
    /**
     * Contradicted as soon as any link removed with the entity is proven correct.
     */
    private boolean contradictsDeleteEntityAction(DeleteCausalEntityAction a)
    {
        // An empty causal entity is not marked for correctness in the codings,
        // so an action deleting an empty causal entity neither supports nor
        // contradicts.  (Or at least, we are not at all sure it should! todo: anything here?)
        if (a.getDeletedLinks().size() == 0) {
            return false;
        }
        
        // Otherwise, we merely need to verify that there is no evidence that the
        // entity had had any correct links attached to it.
        for (CausalLink link : a.getDeletedLinks()) {
            if (provesLinkCorrect(link)) {
                return true;
            }
        }
        
        // If we've made it this far, there is no contradiction.
        return false;
    }
}
