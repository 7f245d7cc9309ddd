package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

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
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Records viewing a graded quiz together with the causal map it was graded against. Each
 * constructor derives three link sets from the graded answers, and supports() and contradicts()
 * judge other map edits by those sets.
 */
public class ViewCausalQuizAction extends AbstractViewAction {
    public final CausalMap map;
    public final QuizData quiz;
    public final ImmutableSet<CausalLink> linksProvenCorrect;
    public final ImmutableSet<CausalLink> linksProvenIncorrect;
    public final ImmutableSet<CausalLink> linksProvenMaybeWrong;
    public final int quizIndex;
    public final int numQuizzes;

    public ViewCausalQuizAction(DateTime startTime,
                                DateTime endTime,
                                Agent actor,
                                Effectiveness effectiveness,
                                LessonData lessonData,
                                CausalMap map,
                                QuizData quiz,
                                int quizIndex,
                                int numQuizzes,
                                Trigger trigger) {
        super(startTime, endTime, actor, effectiveness, lessonData, trigger);
        this.map = map;
        this.quiz = quiz;
        this.quizIndex = quizIndex;
        this.numQuizzes = numQuizzes;
        // Order matters. Both later calculations read linksProvenCorrect, so it must be assigned
        // first; moved below them, that field would still be null.
        linksProvenCorrect = ImmutableSet.copyOf(calculateLinksProvenCorrect());
        linksProvenIncorrect = ImmutableSet.copyOf(calculateLinksProvenIncorrect());
        linksProvenMaybeWrong = ImmutableSet.copyOf(calculateLinksProvenMaybeWrong());
    }

    public ViewCausalQuizAction(DateTime startTime,
                                Agent actor,
                                Effectiveness effectiveness,
                                LessonData lessonData,
                                CausalMap map,
                                QuizData quiz,
                                int quizIndex,
                                int numQuizzes,
                                Trigger trigger) {
        this(startTime, null, actor, effectiveness, lessonData, map, quiz, quizIndex, numQuizzes, trigger);
    }

    public ViewCausalQuizAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // Elements are read in the order writeXml writes them; changing one side alone breaks
        // reading.
        map = in.readElement("causal-map", CausalMap.VALUE_READER);
        quiz = in.readElement("quiz", QuizData.VALUE_READER);
        // Stored as a long and narrowed with intValue, so values beyond int range would wrap.
        quizIndex = in.readElement("quiz-index", XmlReader.LONG_READER).intValue();
        numQuizzes = in.readElement("num-quizzes", XmlReader.LONG_READER).intValue();
        // Same order rule as the other constructor: linksProvenCorrect must exist before the
        // incorrect and maybe-wrong sets are derived. The derived sets are not stored in the XML
        // and are rebuilt from map and quiz on every read.
        linksProvenCorrect = ImmutableSet.copyOf(calculateLinksProvenCorrect());
        linksProvenIncorrect = ImmutableSet.copyOf(calculateLinksProvenIncorrect());
        linksProvenMaybeWrong = ImmutableSet.copyOf(calculateLinksProvenMaybeWrong());
    }

    @Override
    public String toString() {
        String string = "View Graded Questions for ";
        // Zero fields are left out, so 3725 seconds prints as "1h2m5s".
        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .appendDays()
                .appendSuffix("d")
                .appendHours()
                .appendSuffix("h")
                .appendMinutes()
                .appendSuffix("m")
                .appendSeconds()
                .appendSuffix("s")
                .toFormatter();
        string += formatter.print(getDuration().toPeriod());
        // Lists are printed in the order correct, maybe-wrong, wrong, which differs from the field
        // order.
        for (CausalLink link : linksProvenCorrect) {
            string += "\n\tPROVEN CORRECT: " + link.getSource().getName() + " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
        }
        for (CausalLink link : linksProvenMaybeWrong) {
            string += "\n\tPROVEN MAYBE-WRONG: " + link.getSource().getName() + " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
        }
        for (CausalLink link : linksProvenIncorrect) {
            string += "\n\tPROVEN WRONG: " + link.getSource().getName() + " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
        }
        return string;
    }

    private Set<CausalLink> calculateLinksProvenCorrect() {
        Set<CausalLink> linksProvenCorrect = Sets.newHashSet();
        for (GradedAnswer gradedAnswer : quiz.getGradedAnswers()) {
            if (gradedAnswer.getGrade() == GradedAnswer.Grade.CORRECT ||
                    gradedAnswer.getGrade() == GradedAnswer.Grade.RIGHT_SO_FAR) {
                List<CausalLink> linksInAnswer = CausalReasoner.getLinksInAnswer(map, gradedAnswer.getQuestion().getQuestion());
                linksProvenCorrect.addAll(linksInAnswer);
            }
        }
        return linksProvenCorrect;
    }

    /**
     * An INCORRECT answer pins the blame on a link only when exactly one link in its chain is
     * neither proven correct nor marked CORRECT. For the chain A->B->C with A->B proven correct
     * elsewhere, B->C is proven incorrect. If no such link is left, nothing is recorded.
     */
    private Set<CausalLink> calculateLinksProvenIncorrect() {
        Set<CausalLink> linksProvenIncorrect = Sets.newHashSet();
        for (GradedAnswer gradedAnswer : quiz.getGradedAnswers()) {
            if (gradedAnswer.getGrade() == GradedAnswer.Grade.INCORRECT) {
                List<CausalLink> notCorrectLinksInAnswer = Lists.newArrayList();
                for (CausalLink link : CausalReasoner.getLinksInAnswer(map, gradedAnswer.getQuestion().getQuestion())) {
                    // Uses the set's own equality, unlike the name-and-sign matching of the
                    // provesLink* methods.
                    if (!linksProvenCorrect.contains(link) &&
                            link.getLinkConfidence() != LinkConfidence.CORRECT) {
                        notCorrectLinksInAnswer.add(link);
                    }
                }
                if (notCorrectLinksInAnswer.size() == 1) {
                    linksProvenIncorrect.add(notCorrectLinksInAnswer.get(0));
                }
            }
        }
        return linksProvenIncorrect;
    }

    /**
     * Same filter as calculateLinksProvenIncorrect, but the suspects are kept only when two or
     * more remain, because blame cannot be pinned on one. A link can end up in both sets when it
     * is the sole suspect in one answer and one of several in another.
     */
    private Set<CausalLink> calculateLinksProvenMaybeWrong() {
        Set<CausalLink> linksProvenMaybeWrong = Sets.newHashSet();
        for (GradedAnswer gradedAnswer : quiz.getGradedAnswers()) {
            if (gradedAnswer.getGrade() == GradedAnswer.Grade.INCORRECT) {
                List<CausalLink> notCorrectLinksInAnswer = Lists.newArrayList();
                for (CausalLink link : CausalReasoner.getLinksInAnswer(map, gradedAnswer.getQuestion().getQuestion())) {
                    if (!linksProvenCorrect.contains(link) &&
                            link.getLinkConfidence() != LinkConfidence.CORRECT) {
                        notCorrectLinksInAnswer.add(link);
                    }
                }
                if (notCorrectLinksInAnswer.size() > 1) {
                    linksProvenMaybeWrong.addAll(notCorrectLinksInAnswer);
                }
            }
        }
        return linksProvenMaybeWrong;
    }

    public CausalMap getMap() {
        return map;
    }

    public QuizData getQuiz() {
        return quiz;
    }

    @Override
    public boolean supports(AbstractAction a) {
        // return YES if the added link is proven correct by the quiz
        if (a instanceof AddCausalLinkAction) {
            return provesLinkCorrect(((AddCausalLinkAction) a).getLink());
        }

        // return YES if the new link is proven correct by the quiz, and the original link is proven incorrect/maybe-wrong
        else if (a instanceof ChangeCausalLinkSignAction) {
            CausalLink addedLink = ((ChangeCausalLinkSignAction) a).getLink();
            CausalLink.Sign oldSign = ((ChangeCausalLinkSignAction) a).getOldSign();
            // The link before the change is rebuilt from the new link with the old sign, so it can
            // be matched against the proven sets.
            CausalLink deletedLink = CausalLink.builder(addedLink).setSign(oldSign).build();
            return provesLinkCorrect(addedLink) && provesLinkIncorrectOrMaybeWrong(deletedLink);
        }

        // return YES if the unmarked link is proven incorrect or maybe-wrong
        else if (a instanceof ClearCausalLinkCorrectnessMarkAction) {
            return provesLinkIncorrectOrMaybeWrong(((ClearCausalLinkCorrectnessMarkAction) a).getLink());
        }

        // return YES if the unmarked link is proven correct or incorrect
        else if (a instanceof ClearCausalLinkMaybeWrongMarkAction) {
            return provesLinkCorrectOrIncorrect(((ClearCausalLinkMaybeWrongMarkAction) a).getLink());
        }

        // return YES if the deleted link is proven incorrect or maybe-wrong
        else if (a instanceof DeleteCausalLinkAction) {
            return provesLinkIncorrectOrMaybeWrong(((DeleteCausalLinkAction) a).getLink());
        }

        else if (a instanceof DeleteCausalEntityAction) {
            return supportsDeleteEntityAction((DeleteCausalEntityAction) a);
        }

        // return YES if the link is proven correct
        else if (a instanceof MarkCausalLinkCorrectAction) {
            return provesLinkCorrect(((MarkCausalLinkCorrectAction) a).getLink());
        }

        // return YES if the link is proven maybe-wrong
        else if (a instanceof MarkCausalLinkMaybeWrongAction) {
            return provesLinkMaybeWrong(((MarkCausalLinkMaybeWrongAction) a).getLink());
        }

        // return YES if the quiz contains the same question with a known answer
        else if (a instanceof ViewCausalQuizQuestionExplanationAction) {
            ViewCausalQuizQuestionExplanationAction action = (ViewCausalQuizQuestionExplanationAction) a;
            return supportsViewingGradedQuestionExplanation(action.getMap(), action.getQuestion());
        }

        // return YES if the other quiz holds a single question that is derived from one of this quiz's questions
        else if (a instanceof ViewCausalQuizAction) {
            return supportsViewGradedQuestionsAction((ViewCausalQuizAction) a);
        }

        // return YES if the viewed page shows an entity relevant to an incorrect or right-so-far question
        else if (a instanceof ViewPageAction) {
            return supportsViewPageAction((ViewPageAction) a);
        }

        else {
            return false;
        }
    }

    /**
     * Supports when the page shows an entity tied to a failed or partly right answer. For an
     * INCORRECT answer, only entities on its proven incorrect or maybe-wrong links count. For a
     * RIGHT_SO_FAR answer, any entity in its chain counts. CORRECT answers never make a page
     * count.
     */
    private boolean supportsViewPageAction(ViewPageAction a) {
        // look at each question one at a time (each question may contain several links)
        for (GradedAnswer gradedAnswer : quiz.getGradedAnswers()) {
            List<CausalLink> correctLinks = Lists.newArrayList();
            List<CausalLink> incorrectLinks = Lists.newArrayList();
            List<CausalLink> maybeWrongLinks = Lists.newArrayList();
            // Each link is placed in one list at most, checked in the order correct, incorrect,
            // maybe-wrong, since a link may sit in more than one set.
            for (CausalLink link : CausalReasoner.getLinksInAnswer(map, gradedAnswer.getQuestion().getQuestion())) {
                if (linksProvenCorrect.contains(link)) {
                    correctLinks.add(link);
                } else if (linksProvenIncorrect.contains(link)) {
                    incorrectLinks.add(link);
                } else if (linksProvenMaybeWrong.contains(link)) {
                    maybeWrongLinks.add(link);
                }
            }

            Set<Entity> entitiesFromNotCorrectLinks = calculateEntitiesFromNotCorrectLinks(incorrectLinks, maybeWrongLinks);
            List<Entity> entitiesFromQuestion = CausalReasoner.getEntitiesInAnswer(map, gradedAnswer.getQuestion().getQuestion());

            // Check if at least one of possible wrong entities or wrong entities is found in the text page
            if (gradedAnswer.getGrade() == GradedAnswer.Grade.INCORRECT) {
                Set<Entity> entitiesFromPage = lessonData.resourcesMetaData.entitiesOnTextPage(a.getPageId());

                // Check if this page contains one or more entities involved in incorrect or maybe-wrong links
                for (Entity entityFromPage : entitiesFromPage) {
                    for (Entity entityFromNotCorrectLink : entitiesFromNotCorrectLinks) {
                        // Entities are compared by name, not by equality, because the page
                        // metadata and the map hold separate Entity objects.
                        if (entityFromPage.getName().equals(entityFromNotCorrectLink.getName())) {
                            return true;
                        }
                    }
                }
            }

            // Check if at least one of the entities involved in this right-so-far question is found on the page
            else if (gradedAnswer.getGrade() == GradedAnswer.Grade.RIGHT_SO_FAR) {
                Set<Entity> entitiesFromPage = lessonData.resourcesMetaData.entitiesOnTextPage(a.getPageId());

                for (Entity entityFromPage : entitiesFromPage) {
                    for (Entity entityFromQuestion : entitiesFromQuestion) {
                        if (entityFromPage.getName().equals(entityFromQuestion.getName())) {
                            return true;
                        }

                    }
                }
            }
        }

        return false;
    }

    private Set<Entity> calculateEntitiesFromNotCorrectLinks(List<CausalLink> incorrectLinks, List<CausalLink> maybeWrongLinks) {
        Set<Entity> entitiesNotCorrect = Sets.newHashSet();
        for (CausalLink link : incorrectLinks) {
            entitiesNotCorrect.add(link.getSource());
            entitiesNotCorrect.add(link.getTarget());
        }

        for (CausalLink link : maybeWrongLinks) {
            entitiesNotCorrect.add(link.getSource());
            entitiesNotCorrect.add(link.getTarget());
        }

        return entitiesNotCorrect;
    }

    /**
     * Only a quiz of exactly one question is checked. Empty or multi-question quizzes never count.
     */
    private boolean supportsViewGradedQuestionsAction(ViewCausalQuizAction a) {
        // only a quiz with a single question is considered
        if (a.getQuiz().getGradedAnswers().size() != 1) {
            return false;
        }

        CausalMap map = a.getMap();
        CausalQuestion question = a.getQuiz().getGradedAnswers().get(0).getQuestion().getQuestion();

        return questionSupportsViewingGradedQuestionExplanation(map, question);
    }

    /**
     * Supports when the given question was built out of one of this quiz's answers: an INCORRECT
     * answer with two or more maybe-wrong links, or a RIGHT_SO_FAR answer with two or more
     * proven-correct links. Every link in the given question's chain must either match a link of
     * that answer by source name, target name and sign, or be marked CORRECT. At least one link
     * must be such an extra CORRECT link.
     */
    private boolean questionSupportsViewingGradedQuestionExplanation(CausalMap map, CausalQuestion question) {
        boolean support = false;

        // look at each question one at a time (each question may contain several links)
        for (GradedAnswer gradedAnswer : this.quiz.getGradedAnswers()) {
            //sort links in this quiz according to what they were proven to be
            List<CausalLink> correctLinks = Lists.newArrayList();
            List<CausalLink> incorrectLinks = Lists.newArrayList();
            List<CausalLink> maybeWrongLinks = Lists.newArrayList();
            for (CausalLink link : CausalReasoner.getLinksInAnswer(this.map, gradedAnswer.getQuestion().getQuestion())) {
                if (linksProvenCorrect.contains(link)) {
                    correctLinks.add(link);
                } else if (linksProvenIncorrect.contains(link)) {
                    incorrectLinks.add(link);
                } else if (linksProvenMaybeWrong.contains(link)) {
                    maybeWrongLinks.add(link);
                }
            }

            //a correct question, or an incorrect one with at most one maybe-wrong link, doesn't support
            if (gradedAnswer.getGrade() == GradedAnswer.Grade.CORRECT) {
                support |= false;
            } else if (gradedAnswer.getGrade() == GradedAnswer.Grade.INCORRECT && maybeWrongLinks.size() <= 1) {
                support |= false;
            }

            //a partially correct (RIGHT_SO_FAR) question with at most one proven-correct link doesn't support
            else if (gradedAnswer.getGrade() == GradedAnswer.Grade.RIGHT_SO_FAR && correctLinks.size() <= 1) {
                support |= false;
            } else {
                //check if the links in that quiz are directly extracted from the links in this quiz
                List<CausalLink> secondQueryLinksFromFirstQuery = Lists.newArrayList();
                boolean checkLinks = true; //indicate whether the second question is based on first question

                // The given question is reasoned over its own map, while the answer's chain uses
                // this quiz's map.
                for (CausalLink secondQueryLink : CausalReasoner.getLinksInAnswer(map, question)) {
                    boolean found = false;
                    //check if the links is directly from the first question
                    for (CausalLink firstQueryLink : CausalReasoner.getLinksInAnswer(this.map, gradedAnswer.getQuestion().getQuestion())) {
                        if (secondQueryLink.hasSameSourceNameTargetNameSignAs(firstQueryLink)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        secondQueryLinksFromFirstQuery.add(secondQueryLink);
                    } else {
                        //all the extra links in second query's results must be confident
                        if (secondQueryLink.getLinkConfidence() != LinkConfidence.CORRECT) {
                            support |= false;
                            //second query is not derived from the first query, so there is no need to check at this iteration
                            checkLinks = false; //do not check links
                            break;
                        }
                    }
                }

                if (checkLinks) {
                    //supports if not all of the second query's links come from the first query
                    support |= secondQueryLinksFromFirstQuery.size() < CausalReasoner.getLinksInAnswer(map, question).size();
                }
            }

            if (support) {
                return support;
            }
        }

        return support;
    }

    private boolean supportsViewingGradedQuestionExplanation(CausalMap map, CausalQuestion question) {
        for (GradedAnswer gradedAnswer : quiz.getGradedAnswers()) {
            // Questions match by source name, target name and effect, and only answers not UNKNOWN
            // count.
            if (gradedAnswer.getQuestion().getQuestion().hasSameSourceNameTargetNameEffectAs(question) &&
                    gradedAnswer.getQuestion().getAnswer() != AnsweredQuestion.Answer.UNKNOWN) {
                return true;
            }
        }
        return false;
    }

    /**
     * The provesLink* methods match by source name, target name and sign, so a link taken from
     * another action's map still matches.
     */
    private boolean provesLinkCorrect(CausalLink link) {
        for (CausalLink l : this.linksProvenCorrect) {
            if (l.hasSameSourceNameTargetNameSignAs(link)) {
                return true;
            }
        }
        return false;
    }

    private boolean provesLinkMaybeWrong(CausalLink link) {
        for (CausalLink l : this.linksProvenMaybeWrong) {
            if (l.hasSameSourceNameTargetNameSignAs(link)) {
                return true;
            }
        }
        return false;
    }

    private boolean provesLinkIncorrect(CausalLink link) {
        for (CausalLink l : this.linksProvenIncorrect) {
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
     * With no deleted links there is nothing to judge, so the result is false. Otherwise every
     * deleted link must be proven incorrect or maybe-wrong.
     */
    private boolean supportsDeleteEntityAction(DeleteCausalEntityAction a) {
        if (a.getDeletedLinks().size() == 0) {
            return false;
        }
        for (CausalLink link : a.getDeletedLinks()) {
            if (!provesLinkIncorrectOrMaybeWrong(link)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean contradicts(AbstractAction a) {
        // return YES if the added link is proven incorrect by the quiz
        if (a instanceof AddCausalLinkAction) {
            return provesLinkIncorrect(((AddCausalLinkAction) a).getLink());
        }

        // return YES if the new link is proven incorrect, or the original link is proven correct
        else if (a instanceof ChangeCausalLinkSignAction) {
            CausalLink addedLink = ((ChangeCausalLinkSignAction) a).getLink();
            CausalLink.Sign oldSign = ((ChangeCausalLinkSignAction) a).getOldSign();
            // Same rebuild of the link before the change as in supports(). Here it contradicts if
            // the new sign is proven wrong or the old one was proven correct.
            CausalLink deletedLink = CausalLink.builder(addedLink).setSign(oldSign).build();
            return provesLinkIncorrect(addedLink) || provesLinkCorrect(deletedLink);
        }

        // return YES if the unmarked link is proven correct
        else if (a instanceof ClearCausalLinkCorrectnessMarkAction) {
            return provesLinkCorrect(((ClearCausalLinkCorrectnessMarkAction) a).getLink());
        }

        // return YES if the unmarked link is proven maybe-wrong
        else if (a instanceof ClearCausalLinkMaybeWrongMarkAction) {
            return provesLinkMaybeWrong(((ClearCausalLinkMaybeWrongMarkAction) a).getLink());
        }

        // return YES if the deleted link is proven correct
        else if (a instanceof DeleteCausalLinkAction) {
            return provesLinkCorrect(((DeleteCausalLinkAction) a).getLink());
        }

        else if (a instanceof DeleteCausalEntityAction) {
            return contradictsDeleteEntityAction((DeleteCausalEntityAction) a);
        }

        // return YES if the link is proven incorrect or maybe-wrong
        else if (a instanceof MarkCausalLinkCorrectAction) {
            return provesLinkIncorrectOrMaybeWrong(((MarkCausalLinkCorrectAction) a).getLink());
        }

        // return YES if the link is proven correct or incorrect
        else if (a instanceof MarkCausalLinkMaybeWrongAction) {
            return provesLinkCorrectOrIncorrect(((MarkCausalLinkMaybeWrongAction) a).getLink());
        }

        else {
            return false;
        }
    }

    /**
     * A single deleted link that is proven correct is enough to contradict.
     */
    private boolean contradictsDeleteEntityAction(DeleteCausalEntityAction a) {
        if (a.getDeletedLinks().size() == 0) {
            return false;
        }
        for (CausalLink link : a.getDeletedLinks()) {
            if (provesLinkCorrect(link)) {
                return true;
            }
        }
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
        // The derived link sets are not written; reading rebuilds them from map and quiz.
        out.writeElement("causal-map", map, CausalMap.VALUE_WRITER);
        out.writeElement("quiz", quiz, QuizData.VALUE_WRITER);
        out.writeElement("quiz-index", quizIndex);
        out.writeElement("num-quizzes", numQuizzes);
    }
}
