package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Action to change a causal link from positive to negative or vice versa
 *
 */
public class ChangeCausalLinkSignAction extends AbstractCausalLinkEditAction {
    /**
     * Sign before and after the edit. Both must be non-null, because toString and writeXml call
     * methods on them. The support checks rebuild the link with newSign for the add side and with
     * oldSign for the delete side.
     */
    private final CausalLink.Sign oldSign;
    private final CausalLink.Sign newSign;

    public ChangeCausalLinkSignAction(final DateTime time, final Agent actor, final AbstractAction.Effectiveness effectiveness,
                                      final LessonData lessonData,
                                      final CausalLink link,
                                      final CausalMap resultingMap,
                                      final long resultingMapSerialNumber,
                                      final CausalLink.Sign oldSign, final CausalLink.Sign newSign) {
        super(time, actor, effectiveness, lessonData, link, resultingMap, resultingMapSerialNumber);
        this.oldSign = oldSign;
        this.newSign = newSign;
    }

    /**
     * Reads fields in the order writeXml writes them: the superclass part first, then old-sign,
     * then new-sign. Sign.valueOf throws IllegalArgumentException for a name that is not a Sign
     * constant.
     */
    public ChangeCausalLinkSignAction(final XmlReader in, final LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        this.oldSign = CausalLink.Sign.valueOf(in.readStringElement("old-sign"));
        this.newSign = CausalLink.Sign.valueOf(in.readStringElement("new-sign"));
    }

    @Override
    public String toString() {
        return "Change sign of " + link.getSource().getName() + " (" + this.oldSign.toSignString() + ") "
                + link.getTarget().getName() + " to " + this.newSign.toSignString();
    }

    public CausalLink.Sign getOldSign() {
        return this.oldSign;
    }

    public CausalLink.Sign getNewSign() {
        return this.newSign;
    }

    /**
     * Explanation views are tried first. If they do not back the change, the superclass rule
     * decides.
     */
    @Override
    public boolean isSupportedBy(final Set<AbstractAction> actions) {
        // a sign-change action for an edited link backed by a question in the current map...
        return this.isSupportedByViewGradedCausalQuestionExplanationActions(actions) ||
                super.isSupportedBy(actions);

    }

    /**
     * A sign change counts as removing the link with the old sign and adding it with the new sign.
     * It is backed only if some quiz supports the add side and some quiz supports the delete side.
     */
    private boolean isSupportedByViewGradedCausalQuestionExplanationActions(final Set<AbstractAction> actions) {

        // Does the student take a look at the explanation of a question regarding the
        // current edited link?

        // collect view-graded-question-explanation actions by the ID of the quiz action
        final ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap
                .create();
        // Actions of any other type are ignored. An empty set leaves the multimap empty, so every
        // check below returns false.
        for (final AbstractAction a : actions) {
            if (ViewCausalQuizQuestionExplanationAction.class.isInstance(a)) {
                final ViewCausalQuizQuestionExplanationAction action = (ViewCausalQuizQuestionExplanationAction) a;
                explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
            }
        }

        // Each add and delete check scans all quizzes on its own, so the two sides may be
        // satisfied by different quizzes.
        return (this.addIsSupportedByCorrectExplanationActions(explActionsByQuiz) ||
                this.addIsSupportedByRightSoFarExplanationActions(explActionsByQuiz) ) &&
                (
                        this.deleteIsSupportedByIncorrectExplanationActions(explActionsByQuiz) ||
                        this.deleteIsSupportedByIncorrectAndRightSoFarExplanationActions(explActionsByQuiz) ||
                        this.deleteIsSupportedByIncorrectAndCorrectExplanationActions(explActionsByQuiz) ||
                        this.deleteIsSupportedByAllExplanationActions(explActionsByQuiz)
                );

    }

    /**
     * Returns true on the first quiz whose graded explanations support adding the link with the
     * new sign. Returns false when there are no quizzes.
     */
    public boolean addIsSupportedByCorrectExplanationActions(
            final ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz){
        // for each quiz, compile a map of the questions and their grades,
        // use that quiz's map and that map information to see if the quiz supports
        // the current action
        for (final UUID quizId : explActionsByQuiz.keySet()) {
            // If one quiz has several views of the same question, the grade kept is from the last
            // one inserted. That order follows the iteration order of the input set.
            final Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (final ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz
                    .get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            // Every key in an ArrayListMultimap has at least one value, so next() always finds an
            // element. The map of the first view stands for the whole quiz.
            final CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            // Copy of the edited link carrying the new sign, that is, the link as it is after the
            // change.
            if (this.addCorrectSupported(gradedQuestions, CausalLink.builder(link)
                        .setSign(this.newSign).build(), map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as the correct-grade check, but asks whether the grades support the add as right
     * so far.
     */
    public boolean addIsSupportedByRightSoFarExplanationActions(
            final ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz){
        // for each quiz, compile a map of the questions and their grades,
        // use that quiz's map and that map information to see if the quiz supports
        // the current action
        for (final UUID quizId : explActionsByQuiz.keySet()) {
            final Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (final ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz
                    .get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            final CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            // does the grading support RIGHT-SO-FAR
            if (this.addRightSoFarSupported(gradedQuestions, CausalLink.builder(link)
                    .setSign(this.newSign).build(), map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delete side, using the combined correct and right-so-far test on the link with its old sign.
     */
    public boolean deleteIsSupportedByAllExplanationActions(
            final ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz){
        // for each quiz, compile a map of the questions and their grades,
        // use that quiz's map and that map information to see if the quiz supports
        // the current action
        for (final UUID quizId : explActionsByQuiz.keySet()) {
            final Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (final ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz
                    .get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            final CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            // Copy of the link carrying the old sign, that is, the link as it was before the
            // change.
            if (this.deleteCorrectAndRightSoFarSupported(gradedQuestions, CausalLink.builder(link)
                    .setSign(this.oldSign).build(), map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delete side, using the correct-only test on the link with its old sign.
     */
    public boolean deleteIsSupportedByIncorrectAndCorrectExplanationActions(
            final ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz){
        // for each quiz, compile a map of the questions and their grades,
        // use that quiz's map and that map information to see if the quiz supports
        // the current action
        for (final UUID quizId : explActionsByQuiz.keySet()) {
            final Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (final ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz
                    .get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            final CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            if (this.deleteCorrectSupported(gradedQuestions, CausalLink.builder(link)
                    .setSign(this.oldSign).build(), map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delete side, using the right-so-far test on the link with its old sign.
     */
    public boolean deleteIsSupportedByIncorrectAndRightSoFarExplanationActions(
            final ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz){
        // for each quiz, compile a map of the questions and their grades,
        // use that quiz's map and that map information to see if the quiz supports
        // the current action
        for (final UUID quizId : explActionsByQuiz.keySet()) {
            final Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (final ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz
                    .get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            final CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            // does the grading support RIGHT-SO-FAR
            if (this.deleteRightSoFarSupported(gradedQuestions, CausalLink.builder(link)
                    .setSign(this.oldSign).build(), map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delete side, using the incorrect-only test on the link with its old sign.
     */
    public boolean deleteIsSupportedByIncorrectExplanationActions(
            final ArrayListMultimap<UUID, ViewCausalQuizQuestionExplanationAction> explActionsByQuiz){
        // for each quiz, compile a map of the questions and their grades,
        // use that quiz's map and that map information to see if the quiz supports
        // the current action
        for (final UUID quizId : explActionsByQuiz.keySet()) {
            final Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
            for (final ViewCausalQuizQuestionExplanationAction action : explActionsByQuiz
                    .get(quizId)) {
                gradedQuestions.put(action.getQuestion(), action.getGrade());
            }
            final CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
            if (this.deleteIncorrectOnlySupported(gradedQuestions, CausalLink.builder(link)
                    .setSign(this.oldSign).build(), map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Element names and order must stay in step with the XmlReader constructor.
     */
    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("old-sign", this.oldSign.name());
        out.writeElement("new-sign", this.newSign.name());
    }
}
