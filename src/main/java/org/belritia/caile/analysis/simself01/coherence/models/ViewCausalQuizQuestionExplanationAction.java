package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * View action for looking at the explanation of a graded causal quiz question.
 */
public class ViewCausalQuizQuestionExplanationAction extends AbstractViewAction {

    /**
     * Set once here and never reassigned. Changing them would make the derived lists below stale,
     * because those are only computed in the constructors.
     */
    private final CausalMap map;
    private final CausalQuestion question;
    private final GradedAnswer.Grade grade;
    private final UUID viewQuizActionId;

    /**
     * The derived lists and sets below are never serialized. Both constructors rebuild them from
     * map, question and grade, so they must be assigned after those three fields.
     */
    public final ImmutableList<CausalLink> linksProvenCorrect;
    public final ImmutableList<CausalLink> linksProvenIncorrect;
    public final ImmutableList<CausalLink> linksProvenMaybeWrong;
    public final ImmutableSet<Entity> entitiesFromQuestion;
    public final ImmutableSet<Entity> entitiesFromNotCorrectLinks;

    /** Creates a new view of the specified type.
     *
     * @param startTime when the action started
     * @param actor the agent performing the action
     * @param effectiveness the effectiveness of the action
     * @param lessonData the lesson data
     * @param map the map showing the explanation
     * @param question the question being explained
     * @param grade the grade of the scored question
     * @param viewQuizActionId UUID of the action that opened the quiz in which this question appeared
     * @param trigger how or why the action was initiated
     */
    public ViewCausalQuizQuestionExplanationAction(DateTime startTime, Agent actor, Effectiveness effectiveness,
                                                   LessonData lessonData, CausalMap map, CausalQuestion question,
                                                   GradedAnswer.Grade grade, UUID viewQuizActionId, Trigger trigger) {
        super(startTime, actor, effectiveness, lessonData, trigger);
        this.map = map;
        this.question = question;
        this.grade = grade;
        this.viewQuizActionId = viewQuizActionId;
        // map, question and grade must already be assigned here, because every calculate method
        // reads them.
        this.linksProvenCorrect = ImmutableList.copyOf(calculateLinksProvenCorrect());
        this.linksProvenIncorrect = ImmutableList.copyOf(calculateLinksProvenIncorrect());
        this.linksProvenMaybeWrong = ImmutableList.copyOf(calculateLinksProvenMaybeWrong());
        // The two entity sets must come after the three link lists, since both sets iterate those
        // lists. Moving these lines up would make those loops read null fields.
        this.entitiesFromNotCorrectLinks = ImmutableSet.copyOf(calculateEntitiesFromNotCorrectLinks());
        this.entitiesFromQuestion = ImmutableSet.copyOf(calculateEntitiesFromQuestion());
    }

    /** Reads a view of the specified type from an XML stream.
     *
     * @param in XmlReader to read from
     * @param lessonData the lesson data
     */
    public ViewCausalQuizQuestionExplanationAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // Read in the same element names and order that writeXml writes them.
        this.map = in.readElement("causal-map", CausalMap.VALUE_READER);
        this.question = in.readElement("question", CausalQuestion.VALUE_READER);
        // Grade is stored by its enum name, so valueOf needs the exact string from grade.name().
        // An unknown name throws IllegalArgumentException.
        this.grade = GradedAnswer.Grade.valueOf(in.readStringElement("grade"));
        this.viewQuizActionId = UUID.fromString(in.readStringElement("view-graded-questions-action-id"));
        this.linksProvenCorrect = ImmutableList.copyOf(calculateLinksProvenCorrect());
        this.linksProvenIncorrect = ImmutableList.copyOf(calculateLinksProvenIncorrect());
        this.linksProvenMaybeWrong = ImmutableList.copyOf(calculateLinksProvenMaybeWrong());
        this.entitiesFromNotCorrectLinks = ImmutableSet.copyOf(calculateEntitiesFromNotCorrectLinks());
        this.entitiesFromQuestion = ImmutableSet.copyOf(calculateEntitiesFromQuestion());
    }

    @Override
    public String toString() {
        String string = "View Graded Explanation for ";
        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .appendDays().appendSuffix("d")
                .appendHours().appendSuffix("h")
                .appendMinutes().appendSuffix("m")
                .appendSeconds().appendSuffix("s")
                .toFormatter();
        // Joda prints only the fields it was built with, each followed by its suffix. A period of
        // 1 hour, 2 minutes and 5 seconds prints as "1h2m5s", and milliseconds are never shown.
        string += formatter.print(getDuration().toPeriod());
        for (CausalLink link : linksProvenCorrect) {
            string += "\n\tPROVEN CORRECT: "+ link.getSource().getName() + " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
        }
        for (CausalLink link : linksProvenMaybeWrong) {
            string += "\n\tPROVEN MAYBE-WRONG: "+ link.getSource().getName() + " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
        }
        for (CausalLink link : linksProvenIncorrect) {
            string += "\n\tPROVEN WRONG: "+ link.getSource().getName() + " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
        }

        return string;
    }

    public UUID getViewGradedQuestionsActionId() {
        return viewQuizActionId;
    }

    /**
     * Entities at either end of every link this explanation proved something about, whether
     * correct, wrong or maybe-wrong. The set collapses entities shared by several links, and it
     * always contains entitiesFromNotCorrectLinks.
     */
    private Set<Entity> calculateEntitiesFromQuestion() {
        Set<Entity> entitiesFromQuestion = Sets.newHashSet();
        for (CausalLink linkNotCorrect : linksProvenIncorrect) {
            entitiesFromQuestion.add(linkNotCorrect.getSource());
            entitiesFromQuestion.add(linkNotCorrect.getTarget());
        }
        for (CausalLink linkNotCorrect : linksProvenMaybeWrong) {
            entitiesFromQuestion.add(linkNotCorrect.getSource());
            entitiesFromQuestion.add(linkNotCorrect.getTarget());
        }
        for (CausalLink linkProvenCorrect : linksProvenCorrect) {
            entitiesFromQuestion.add(linkProvenCorrect.getSource());
            entitiesFromQuestion.add(linkProvenCorrect.getTarget());
        }
        return entitiesFromQuestion;
    }

    /**
     * Entities touched by the proven-wrong or maybe-wrong links. This is empty unless the grade is
     * INCORRECT and at least one answer link was not marked correct.
     */
    private Set<Entity> calculateEntitiesFromNotCorrectLinks() {
        Set<Entity> entitiesNotCorrect = Sets.newHashSet();
        for (CausalLink link : linksProvenIncorrect) {
            entitiesNotCorrect.add(link.getSource());
            entitiesNotCorrect.add(link.getTarget());
        }
        for (CausalLink link : linksProvenMaybeWrong) {
            entitiesNotCorrect.add(link.getSource());
            entitiesNotCorrect.add(link.getTarget());
        }
        return entitiesNotCorrect;
    }

    public CausalMap getMap() {
        return map;
    }

    public CausalQuestion getQuestion() {
        return question;
    }

    public GradedAnswer.Grade getGrade() {
        return grade;
    }

    /**
     * For a CORRECT or RIGHT_SO_FAR grade, every link on the answer path counts as proven correct.
     * Any other grade proves none.
     */
    private List<CausalLink> calculateLinksProvenCorrect() {
        if (grade == GradedAnswer.Grade.CORRECT || grade == GradedAnswer.Grade.RIGHT_SO_FAR) {
            return CausalReasoner.getLinksInAnswer(map, question);
        } else {
            return Lists.newArrayList();
        }
    }

    /**
     * With an INCORRECT grade, links the agent already marked CORRECT are ruled out. If exactly
     * one link remains, it is the culprit; for example, 3 links with 2 marked correct prove the
     * third wrong. If zero or several remain, this list is empty and the maybe-wrong list takes
     * them, so the two lists never both hold links.
     */
    private List<CausalLink> calculateLinksProvenIncorrect() {
        if (grade == GradedAnswer.Grade.INCORRECT) {
            List<CausalLink> linksInAnswer = CausalReasoner.getLinksInAnswer(map, question);
            List<CausalLink> linksNotMarkedCorrect = Lists.newArrayList();
            for (CausalLink link : linksInAnswer) {
                if (link.getLinkConfidence() != LinkConfidence.CORRECT) {
                    linksNotMarkedCorrect.add(link);
                }
            }
            if (linksNotMarkedCorrect.size() == 1) { //if exactly one, it must be the problem
                return linksNotMarkedCorrect;
            } else {
                return Lists.newArrayList();
            }
        } else {
            return Lists.newArrayList();
        }
    }

    /**
     * Mirror of calculateLinksProvenIncorrect, using the same filter. Two or more unmarked links
     * in an INCORRECT answer all become maybe-wrong, because the grade only shows that one of them
     * is at fault.
     */
    private List<CausalLink> calculateLinksProvenMaybeWrong() {
        if (grade == GradedAnswer.Grade.INCORRECT) {
            List<CausalLink> linksInAnswer = CausalReasoner.getLinksInAnswer(map, question);
            List<CausalLink> linksNotMarkedCorrect = Lists.newArrayList();
            for (CausalLink link : linksInAnswer) {
                if (link.getLinkConfidence() != LinkConfidence.CORRECT) {
                    linksNotMarkedCorrect.add(link);
                }
            }
            if (linksNotMarkedCorrect.size() > 1) { //if more than one, one of them is the problem
                return linksNotMarkedCorrect;
            } else {
                return Lists.newArrayList();
            }
        } else {
            return Lists.newArrayList();
        }
    }

    /** Determines if the action supports the target action.  IOW, if the agent did this action and the target action
     * was in their teachable agent's map, would that support the agent's belief that the target action was
     * appropriate?
     *
     * @param a the target action
     * @return true if a is supported, false otherwise
     */
    @Override
    public boolean supports(AbstractAction a) {
        if (a instanceof AddCausalLinkAction) {
            // Links are matched by source name, target name and sign, not by identity, so links
            // taken from different map snapshots can still match.
            return provesLinkCorrect(((AddCausalLinkAction)a).getLink());
        } else if (a instanceof ChangeCausalLinkSignAction) {
            // A sign change is treated as deleting the old-signed link and adding the new one. It
            // is supported only when the new sign is proven correct and the old sign is proven
            // wrong or maybe-wrong.
            CausalLink addedLink = ((ChangeCausalLinkSignAction)a).getLink();
            CausalLink.Sign oldSign = ((ChangeCausalLinkSignAction)a).getOldSign();
            CausalLink deletedLink = CausalLink.builder(addedLink).setSign(oldSign).build();
            return provesLinkCorrect(addedLink) && provesLinkIncorrectOrMaybeWrong(deletedLink);
        } else if (a instanceof ClearCausalLinkCorrectnessMarkAction) {
            return provesLinkIncorrectOrMaybeWrong(((ClearCausalLinkCorrectnessMarkAction)a).getLink());
        } else if (a instanceof ClearCausalLinkMaybeWrongMarkAction) {
            // Either verdict, correct or wrong, settles the doubt that the maybe-wrong mark
            // recorded.
            return provesLinkCorrectOrIncorrect(((ClearCausalLinkMaybeWrongMarkAction)a).getLink());
        } else if (a instanceof DeleteCausalLinkAction) {
            return provesLinkIncorrectOrMaybeWrong(((DeleteCausalLinkAction)a).getLink());
        } else if (a instanceof DeleteCausalEntityAction) {
            return supportsDeleteEntityAction((DeleteCausalEntityAction)a);
        } else if (a instanceof MarkCausalLinkCorrectAction) {
            return provesLinkCorrect(((MarkCausalLinkCorrectAction)a).getLink());
        } else if (a instanceof MarkCausalLinkMaybeWrongAction) {
            return provesLinkMaybeWrong(((MarkCausalLinkMaybeWrongAction)a).getLink());
        } else if (a instanceof ViewCausalQuizQuestionExplanationAction) {
            ViewCausalQuizQuestionExplanationAction action = (ViewCausalQuizQuestionExplanationAction)a;
            return supportsViewingGradedQuestionExplanation(action.getMap(), action.getQuestion());
        } else if (a instanceof ViewCausalQuizAction) {
            return supportsViewGradedQuestionsAction((ViewCausalQuizAction)a);
        } else if (a instanceof ViewPageAction) {
            return supportsViewPageAction((ViewPageAction)a);
        } else {
            return false;
        }
    }

    private boolean provesLinkCorrect(CausalLink link) {
        for (CausalLink l : linksProvenCorrect) {
            if (l.hasSameSourceNameTargetNameSignAs(link)) {
                return true;
            }
        }
        return false;
    }

    private boolean provesLinkMaybeWrong(CausalLink link) {
        for (CausalLink l : linksProvenMaybeWrong) {
            if (l.hasSameSourceNameTargetNameSignAs(link)) {
                return true;
            }
        }
        return false;
    }

    private boolean provesLinkIncorrect(CausalLink link) {
        for (CausalLink l : linksProvenIncorrect) {
            if (l.hasSameSourceNameTargetNameSignAs(link)) {
                return true;
            }
        }
        return false;
    }

    private boolean provesLinkIncorrectOrMaybeWrong(CausalLink link) {
        return provesLinkIncorrect(link) || provesLinkMaybeWrong(link);
    }

    private boolean provesLinkCorrectOrIncorrect(CausalLink link) {
        return provesLinkCorrect(link) || provesLinkIncorrect(link);
    }


    /**
     * An entity deletion that removed no links is never supported. Otherwise every removed link
     * must be proven wrong or maybe-wrong; a single unproven link rejects the whole deletion.
     */
    private boolean supportsDeleteEntityAction(DeleteCausalEntityAction a) {
        if (a.getDeletedLinks().size() == 0) {
            return false;
        } else {
            for (CausalLink link : a.getDeletedLinks()) {
                if (!provesLinkIncorrectOrMaybeWrong(link)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The map and question parameters describe the later query and shadow the fields; this.map and
     * this.question describe this explanation.
     */
    private boolean supportsViewingGradedQuestionExplanation(CausalMap map, CausalQuestion question) {
        // Return false when nothing is left to learn: the answer was CORRECT, the culprit is
        // already known (0 or 1 unmarked links), or RIGHT_SO_FAR rested on at most one link.
        if (grade == GradedAnswer.Grade.CORRECT) {
            return false;
        }
        if (grade == GradedAnswer.Grade.INCORRECT && linksProvenMaybeWrong.size() <= 1) {
            return false;
        }
        if (grade == GradedAnswer.Grade.RIGHT_SO_FAR && linksProvenCorrect.size() <= 1) {
            return false;
        }

        // Every link in the later answer must either appear in this answer or already be marked
        // CORRECT. At least one link must come from outside this answer. For example, if this
        // answer used A→B and B→C and the later one uses A→B and C→D (marked correct), then 1 < 2
        // and the later query is supported. If the later query reuses only A→B and B→C, then 2 < 2
        // is false.
        List<CausalLink> secondQueryLinksFromFirstQuery = Lists.newArrayList();
        for (CausalLink secondQueryLink : CausalReasoner.getLinksInAnswer(map, question)) {
            boolean found = false;
            for (CausalLink firstQueryLink : CausalReasoner.getLinksInAnswer(this.map, this.question)) {
                if (secondQueryLink.hasSameSourceNameTargetNameSignAs(firstQueryLink)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                secondQueryLinksFromFirstQuery.add(secondQueryLink);
            } else {
                //it isn't a link in the question we had learned the answer to so check to see if it is a correct link
                if (secondQueryLink.getLinkConfidence() != LinkConfidence.CORRECT) {
                    return false;
                }
            }
        }
        return secondQueryLinksFromFirstQuery.size() < CausalReasoner.getLinksInAnswer(map, question).size();
    }

    private boolean supportsViewGradedQuestionsAction(ViewCausalQuizAction a) {
        //only a quiz with exactly one graded answer is considered
        if (a.getQuiz().getGradedAnswers().size() != 1) {
            return false;
        }
        CausalMap map = a.getMap();
        CausalQuestion question = a.getQuiz().getGradedAnswers().get(0).getQuestion().getQuestion();
        return supportsViewingGradedQuestionExplanation(map, question);
    }


    private boolean supportsViewPageAction(ViewPageAction a) {
        if (grade == GradedAnswer.Grade.CORRECT) {
            return false;
        }

        // Page entities are compared by name, not by Entity equality. An INCORRECT grade with no
        // unmarked links has an empty set, so it never matches.
        if (grade == GradedAnswer.Grade.INCORRECT) {
            //see if viewed a page with entities from the first question's not-correct links
            Set<Entity> entitiesFromPage = lessonData.resourcesMetaData.entitiesOnTextPage(a.getPageId());
            for (Entity entityFromPage : entitiesFromPage) {
                for (Entity entityFromNotCorrectLink : entitiesFromNotCorrectLinks) {
                    if (entityFromPage.getName().equals(entityFromNotCorrectLink.getName())) {
                        return true;
                    }
                }
            }
        } else if (grade == GradedAnswer.Grade.RIGHT_SO_FAR) {
            //see if viewed a page with entities from the first question's links
            Set<Entity> entitiesFromPage = lessonData.resourcesMetaData.entitiesOnTextPage(a.getPageId());
            for (Entity entityFromPage : entitiesFromPage) {
                for (Entity entityFromQuestion : entitiesFromQuestion) {
                    if (entityFromPage.getName().equals(entityFromQuestion.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Determines if the action contradicts the target action.  IOW, if the agent did this action and the target
     * action was in their teachable agent's map, would that contradict or oppose the agent's belief that the target
     * action was appropriate?
     *
     * @param a the target action
     * @return true if a contradicts the target action, false otherwise
     */
    @Override
    public boolean contradicts(AbstractAction a) {
        if (a instanceof AddCausalLinkAction) {
            // Only a proven-wrong link opposes adding it; maybe-wrong alone does not.
            return provesLinkIncorrect(((AddCausalLinkAction)a).getLink());
        } else if (a instanceof ChangeCausalLinkSignAction) {
            CausalLink addedLink = ((ChangeCausalLinkSignAction)a).getLink();
            CausalLink.Sign oldSign = ((ChangeCausalLinkSignAction)a).getOldSign();
            CausalLink deletedLink = CausalLink.builder(addedLink).setSign(oldSign).build();
            // This opposes the sign change if the new sign is proven wrong or the old sign it
            // replaced is proven correct.
            return provesLinkIncorrect(addedLink) || provesLinkCorrect(deletedLink);
        } else if (a instanceof ClearCausalLinkCorrectnessMarkAction) {
            return provesLinkCorrect(((ClearCausalLinkCorrectnessMarkAction)a).getLink());
        } else if (a instanceof ClearCausalLinkMaybeWrongMarkAction) {
            return provesLinkMaybeWrong(((ClearCausalLinkMaybeWrongMarkAction)a).getLink());
        } else if (a instanceof DeleteCausalLinkAction) {
            return provesLinkCorrect(((DeleteCausalLinkAction)a).getLink());
        } else if (a instanceof DeleteCausalEntityAction) {
            return contradictsDeleteEntityAction((DeleteCausalEntityAction)a);
        } else if (a instanceof MarkCausalLinkCorrectAction) {
            return provesLinkIncorrectOrMaybeWrong(((MarkCausalLinkCorrectAction)a).getLink());
        } else if (a instanceof MarkCausalLinkMaybeWrongAction) {
            return provesLinkCorrectOrIncorrect(((MarkCausalLinkMaybeWrongAction)a).getLink());
        } else {
            return false;
        }
    }

    /**
     * A deletion is opposed if it removed any link proven correct. An empty deletion is never
     * opposed.
     */
    private boolean contradictsDeleteEntityAction(DeleteCausalEntityAction a) {
        if (a.getDeletedLinks().size() == 0) {
            return false;
        } else {
            for (CausalLink link : a.getDeletedLinks()) {
                if (provesLinkCorrect(link)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Determines if this action is supported by any of the actions in the arguement list.  That is, if the teachable
     * agent performed any of the actions in the list, would that increase the agent's belief that the action was
     * appropriate?
     *
     * @param actions the actions to look for support in
     * @return true if the action is supported by one or more of the actions in the list, otherwise false
     */
    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        // Only quiz views and explanation views are consulted, and each is asked whether it
        // supports this action. An empty set returns false.
        for (AbstractAction a : actions) {
            if (a instanceof ViewCausalQuizAction || a instanceof ViewCausalQuizQuestionExplanationAction) {
                if (a.supports(this)) return true;
            }
        }
        return false;
    }

    /** Determines if this action is opposed by any of the actions in the arguement list.  That is, if the teachable
     * agent performed any of the actions in the list, would that decrease the agent's belief that the action was
     * appropriate?
     *
     * @param actions the actions to look for opposition in
     * @return true if the action is opposed by one or more of the actions in the list, otherwise false
     */
    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        // Same filter as isSupportedBy, but using contradicts. Neither of the other action types'
        // contradicts methods are shown, so which of them can return true is decided there.
        for (AbstractAction a : actions) {
            if (a instanceof ViewCausalQuizAction || a instanceof ViewCausalQuizQuestionExplanationAction) {
                if (a.contradicts(this)) return true;
            }
        }
        return false;
    }

    /** Writes this action to an XML stream.
     *
     * @param out XmlWriter to write to
     */
    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        // The element names and order must match the XmlReader constructor. Derived lists are not
        // written, because they are recomputed on read.
        out.writeElement("causal-map", map, CausalMap.VALUE_WRITER);
        out.writeElement("question", question, CausalQuestion.VALUE_WRITER);
        // Stored as the enum name so that Grade.valueOf can restore it.
        out.writeElement("grade", grade.name());
        out.writeElement("view-graded-questions-action-id", viewQuizActionId.toString());
    }
}
