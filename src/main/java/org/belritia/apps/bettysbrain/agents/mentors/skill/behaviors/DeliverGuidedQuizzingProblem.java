/*
 * Runs a guided causal-map quiz problem as an agent behavior and keeps evaluating the learner's
 * submissions until one is correct. The outer behavior gives up the tab capability while the
 * problem is posed, takes it back, and then hands control to an evaluator. The evaluator reads the
 * latest submission XML from the owner's blackboard and does one of three things: waits again,
 * congratulates the learner, or responds to the single highest-priority kind of mistake. Each kind
 * of mistake has its own hint level, so the first miss gets a general rule and later misses list
 * the offending links one at a time. The feedback goes through buildBehavior, which clears the
 * stored submission, reopens submissions and chains a fresh evaluator that carries the updated
 * levels.
 */
package org.belritia.apps.bettysbrain.agents.mentors.skill.behaviors;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.Presentation;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.sensors.causalmapquiztutorial.LastProblemSubmission;
import org.belritia.apps.bettysbrain.controllers.AppViewController;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblemSolution;
import org.belritia.caile.modules.causalmapquiztutorial.protocols.CausalMapQuizTutorialCommandProtocol;

/**
 * Entry behavior for one problem. Its owner, utils and problem are copied into every evaluator it
 * spawns, and buildBehavior also reads them directly.
 */
public class DeliverGuidedQuizzingProblem extends DynamicBehavior {
    /**
     * buildBehavior uses these outer fields rather than the inner evaluator's copies. They hold
     * the same values, because every evaluator is constructed from them either directly or through
     * another evaluator.
     */
    private final Agent owner;
    private final BehaviorUtils utils;
    private final CausalMapQuizProblem problem;

    public DeliverGuidedQuizzingProblem(Agent owner, BehaviorUtils utils, CausalMapQuizProblem problem) {
        this.owner = owner;
        this.utils = utils;
        this.problem = problem;
    }

    @Override
    public Behavior createBehavior() {
        // The tab capability is released before the problem is administered and reacquired before
        // evaluation starts. Every hint level starts at 1, so each kind of mistake first gets the
        // general-rule hint rather than the explicit list of links.
        return utils.doInSequence(
                utils.releaseCapabilities(owner, AppViewController.TAB_CAP),
                utils.administerNewQuizProblem(owner, problem),
                utils.acquireCapabilities(owner, AppViewController.TAB_CAP),
                new EvaluateProblemSolution(
                        owner,
                        utils,
                        problem,

                        1,
                        1,
                        1,
                        1,
                        1,
                        1
                )
        );
    }

    /**
     * Evaluates one stored submission and returns the next behavior. That is either another
     * evaluator (to keep waiting), the success prompt, or feedback built by buildBehavior that
     * ends in a new evaluator. The six int fields are the only state passed between attempts.
     */
    private class EvaluateProblemSolution extends DynamicBehavior {
        /**
         * Sentinel passed as the blackboard default, so that "no submission stored" can be told
         * apart from any real submission XML.
         */
        private static final String defaultValue = "____default____";

        /**
         * Prompt identifier for the numbered summary that precedes each piece of feedback.
         */
        private static final String PROBLEM_RESULTS_PROMPT = "reading-problem-results-prompt";

        /**
         * Each mistake category has a LEVEL_1 id for the general-rule prompt and a LEVEL_2 id for
         * the prompts that name individual links.
         */
        private static final String IMPROPER_CORRECT_LINK_MARKS_LEVEL_1 = "improper-correct-link-marks-level-1";
        private static final String IMPROPER_CORRECT_LINK_MARKS_LEVEL_2 = "improper-correct-link-marks-level-2";
        private static final String IMPROPER_MAYBE_WRONG_LINK_MARKS_LEVEL_1 = "improper-maybe-wrong-link-marks-level-1";
        private static final String IMPROPER_MAYBE_WRONG_LINK_MARKS_LEVEL_2 = "improper-maybe-wrong-link-marks-level-2";
        private static final String IMPROPER_WRONG_LINK_MARKS_LEVEL_1 = "improper-wrong-link-marks-level-1";
        private static final String IMPROPER_WRONG_LINK_MARKS_LEVEL_2 = "improper-wrong-link-marks-level-2";
        private static final String CORRECT_LINK_HINT_LEVEL_1 = "correct-link-hint-level-1";
        private static final String CORRECT_LINK_HINT_LEVEL_2 = "correct-link-hint-level-2";
        private static final String MAYBE_WRONG_LINK_HINT_LEVEL_1 = "maybe-wrong-link-hint-level-1";
        private static final String MAYBE_WRONG_LINK_HINT_LEVEL_2 = "maybe-wrong-link-hint-level-2";
        private static final String INCORRECT_LINK_HINT_LEVEL_1 = "incorrect-link-hint-level-1";
        private static final String INCORRECT_LINK_HINT_LEVEL_2 = "incorrect-link-hint-level-2";

        /**
         * Identifier of the prompt sent once the submission is fully correct.
         */
        private static final String CORRECT_NOTIFICATION = "correct-notification";

        private final Agent owner;
        private final BehaviorUtils utils;
        private final CausalMapQuizProblem problem;
        /**
         * A value of 1 means the general hint for that category has not been shown yet, and any
         * other value means the links are listed. The first three levels cover links marked
         * improperly. correctQuestionHintLevel covers missing correct marks,
         * rightSoFarQuestionHintLevel covers missing "could be wrong" marks and
         * incorrectQuestionHintLevel covers missing wrong marks.
         */
        private final int improperCorrectLinkMarksHintLevel;
        private final int improperMaybeWrongLinkMarksHintLevel;
        private final int improperWrongLinkMarksHintLevel;
        private final int correctQuestionHintLevel;
        private final int rightSoFarQuestionHintLevel;
        private final int incorrectQuestionHintLevel;

        public EvaluateProblemSolution(
                Agent owner,
                BehaviorUtils utils,
                CausalMapQuizProblem problem,
                int improperCorrectLinkMarksHintLevel,
                int improperMaybeWrongLinkMarksHintLevel,
                int improperWrongLinkMarksHintLevel,
                int correctQuestionHintLevel,
                int rightSoFarQuestionHintLevel,
                int incorrectQuestionHintLevel
        ) {
            this.owner = owner;
            this.utils = utils;
            this.problem = problem;
            this.improperCorrectLinkMarksHintLevel = improperCorrectLinkMarksHintLevel;
            this.improperMaybeWrongLinkMarksHintLevel = improperMaybeWrongLinkMarksHintLevel;
            this.improperWrongLinkMarksHintLevel = improperWrongLinkMarksHintLevel;
            this.correctQuestionHintLevel = correctQuestionHintLevel;
            this.rightSoFarQuestionHintLevel = rightSoFarQuestionHintLevel;
            this.incorrectQuestionHintLevel = incorrectQuestionHintLevel;
        }

        @Override
        public Behavior createBehavior() {
            // The key is read under the owner's LastProblemSubmission namespace. buildBehavior
            // removes this same key before waiting again, so the next evaluator cannot pick up the
            // submission this one has already answered.
            String solutionXml = context.blackboard.get(
                    LastProblemSubmission.getNamespaceFor(owner),
                    "last-quiz-problem-submission-key",
                    defaultValue
            );
            // No submission yet: keep waiting with the same hint levels
            if (solutionXml.equals(defaultValue))
                return new EvaluateProblemSolution(
                        owner,
                        utils,
                        problem,
                        improperCorrectLinkMarksHintLevel,
                        improperMaybeWrongLinkMarksHintLevel,
                        improperWrongLinkMarksHintLevel,
                        correctQuestionHintLevel,
                        rightSoFarQuestionHintLevel,
                        incorrectQuestionHintLevel
                );


            // A parse failure throws XMLStreamException, which is handled by the catch at the end.
            try {
                StringReader reader = new StringReader(solutionXml);
                // The submission is deserialized from the stored XML, and the reader is closed
                // afterwards. On a parse error the close is skipped because the exception leaves
                // the block first.
                CausalMapQuizProblemSolution submission = CausalMapQuizProblemSolution.readXml(reader);
                reader.close();

                // Only a submission for this problem is evaluated. A submission carrying another
                // problem's id leads to the else branch at the bottom, which returns a fresh
                // evaluator with unchanged levels.
                if (submission.getProblemId().equals(problem.getIdentifier())) {
                    // A correct answer returns a sequence with no evaluator at its end, which ends
                    // the loop. The hint levels are discarded at this point.
                    if (problem.isCorrect(submission)) {
                        return utils.doInSequence(
                                utils.startConversation(owner),
                                utils.sendContinuePrompt(owner, new Prompt(CORRECT_NOTIFICATION, "Correct! Nice work."))
                        );
                    } else {
                        // These three flags report whether links carry marks they should not. They
                        // drive both the summary text and the highest-priority branches below.
                        boolean improperLinksMarkedCorrect = problem.improperLinksMarkedCorrect(submission);
                        boolean improperLinksMarkedMaybeWrong = problem.improperLinksMarkedMaybeWrong(submission);
                        boolean improperLinksMarkedWrong = problem.improperLinksMarkedWrong(submission);

                        // These three flags report whether required marks are still missing. Only
                        // the summary text uses them; the later branches test the link lists
                        // instead.
                        boolean correctQuestionsNotMarked = problem.correctQuestionsNotMarked(submission);
                        boolean rightSoFarQuestionsNotMarked = problem.rightSoFarQuestionsNotMarked(submission);
                        boolean incorrectQuestionsNotMarked = problem.incorrectQuestionsNotMarked(submission);
                        // The lists of links still lacking each kind of mark are computed up
                        // front. They decide the missing-mark branches and provide the links that
                        // the level-2 hints name.
                        List<CausalLink> linksNotMarkedCorrect = problem.getLinksNotMarkedCorrect(submission);
                        List<CausalLink> linksNotMarkedMaybeWrong = problem.getLinksNotMarkedMaybeWrong(submission);
                        List<CausalLink> linksNotMarkedWrong = problem.getLinksNotMarkedWrong(submission);

                        // The three improper-mark flags are merged into one summary item, and the
                        // missing correct and right-so-far marks are merged into another.
                        boolean improperLinksMarked = improperLinksMarkedCorrect || improperLinksMarkedMaybeWrong ||
                                improperLinksMarkedWrong;
                        boolean correctRightSoFarQuestionsNotMarked = correctQuestionsNotMarked ||
                                rightSoFarQuestionsNotMarked;


                        // The items are numbered in the order they are appended, using a
                        // post-incremented index. For example, with improper marks present, no
                        // missing correct marks and missing incorrect marks, the items read "1."
                        // for the improper marks and "2." for the incorrect marks.
                        String introText = "You didn't get the answer right. Let's see if I can help. The main problems are:<br /><br />";
                        int index = 1;
                        if (improperLinksMarked)
                            introText += "     " + index++ + ". " +
                                    "Some of the links you've marked either shouldn't be marked or are not correctly marked.<br />";
                        if (correctRightSoFarQuestionsNotMarked)
                            introText += "     " + index++ + ". " +
                                    "You still need to mark some more of the links on the map as being correct.<br />";
                        if (incorrectQuestionsNotMarked)
                            introText += "     " + index++ + ". " +
                                    "You still need to mark some more incorrect and \"could be wrong\" links.<br />";
                        // This intro prompt is passed to every failure branch and is sent before
                        // that branch's specific hint.
                        Prompt introPrompt = new Prompt(PROBLEM_RESULTS_PROMPT, introText);


                        // Only the first matching category is addressed on each attempt, in this
                        // order: improper correct marks, improper could-be-wrong marks, improper
                        // wrong marks, missing correct marks, missing could-be-wrong marks, then
                        // missing wrong marks. Removing bad marks therefore always comes before
                        // adding missing ones.
                        if (improperLinksMarkedCorrect) {
                            // At level 1 the rule is stated in general terms and this category's
                            // level is raised to 2. The next failure in this category then takes
                            // the explicit listing path.
                            if (improperCorrectLinkMarksHintLevel == 1) {
                                String hint = "Some of the links that you've marked as being correct should not be marked correct. Remember, you should only mark a link as being right if it is used in either a <b>correct (green checkmark)</b> question or a <b>right so far (yellow ?)</b> question. Try again.";
                                return buildBehavior(
                                        utils.sendContinuePrompt(owner, introPrompt),
                                        utils.sendContinuePrompt(owner,
                                                new Prompt(IMPROPER_CORRECT_LINK_MARKS_LEVEL_1, hint)),

                                        improperCorrectLinkMarksHintLevel + 1,
                                        improperMaybeWrongLinkMarksHintLevel,
                                        improperWrongLinkMarksHintLevel,
                                        correctQuestionHintLevel,
                                        rightSoFarQuestionHintLevel,
                                        incorrectQuestionHintLevel
                                );
                            } else {
                                // For any level other than 1, each improperly marked link is named
                                // in its own prompt. The level is passed on unchanged, so every
                                // later failure in this category lists the links again.
                                List<CausalLink> linksWronglyMarkedCorrect = problem.getLinksImproperlyMarkedCorrect(submission);
                                // The header is sent only with the first link. For links A, B and
                                // C the prompts read header+A, then B, then C.
                                String hint = "You still have some links marked correct that shouldn't be. You can unmark them as I tell you what they are. They are:<br /><br />";
                                List<Behavior> behaviors = Lists.newArrayList();
                                for (CausalLink link : linksWronglyMarkedCorrect) {
                                    hint += Presentation.getLinkString(link);
                                    behaviors.add(
                                            utils.sendContinuePrompt(owner,
                                                    new Prompt(IMPROPER_CORRECT_LINK_MARKS_LEVEL_2, hint))
                                    );
                                    // Resetting to empty makes each later prompt contain just its
                                    // link string.
                                    hint = "";
                                }

                                // The per-link prompts are wrapped in a Sequence so they are
                                // delivered in list order after the intro.
                                return buildBehavior(
                                        utils.sendContinuePrompt(owner, introPrompt),
                                        new Sequence(behaviors),

                                        improperCorrectLinkMarksHintLevel,
                                        improperMaybeWrongLinkMarksHintLevel,
                                        improperWrongLinkMarksHintLevel,
                                        correctQuestionHintLevel,
                                        rightSoFarQuestionHintLevel,
                                        incorrectQuestionHintLevel
                                );
                            }
                        } else if (improperLinksMarkedMaybeWrong) {
                            // This follows the same two-level scheme as the improper-correct
                            // branch, applied to marks of "could be wrong". It is reached only
                            // when no links are improperly marked correct.
                            if (improperMaybeWrongLinkMarksHintLevel == 1) {
                                String hint = "Some of the links that you've marked as being \"could be wrong\" should not be marked as \"could be wrong\". Remember, you should only mark a link as \"could be wrong\" if it is used in an <b>incorrect question (red X)</b> and there are more than one links in the question that have not been marked correct. Try again.";
                                return buildBehavior(
                                        utils.sendContinuePrompt(owner, introPrompt),
                                        utils.sendContinuePrompt(owner,
                                                new Prompt(IMPROPER_MAYBE_WRONG_LINK_MARKS_LEVEL_1, hint)),

                                        improperCorrectLinkMarksHintLevel,
                                        improperMaybeWrongLinkMarksHintLevel + 1,
                                        improperWrongLinkMarksHintLevel,
                                        correctQuestionHintLevel,
                                        rightSoFarQuestionHintLevel,
                                        incorrectQuestionHintLevel
                                );
                            } else {
                                // The listing uses the problem's set of links improperly marked
                                // "could be wrong", with the header attached only to the first
                                // link's prompt.
                                List<CausalLink> linksWronglyMarkedMaybeWrong = problem.getLinksImproperlyMarkedMaybeWrong(submission);
                                String hint = "You still have some links marked as \"could be wrong\" when they shouldn't be. You can unmark them as I tell you what they are. They are:<br /><br />";
                                List<Behavior> behaviors = Lists.newArrayList();
                                for (CausalLink link : linksWronglyMarkedMaybeWrong) {
                                    hint += Presentation.getLinkString(link);
                                    behaviors.add(
                                            utils.sendContinuePrompt(owner,
                                                    new Prompt(IMPROPER_MAYBE_WRONG_LINK_MARKS_LEVEL_2, hint))
                                    );
                                    hint = "";
                                }

                                return buildBehavior(
                                        utils.sendContinuePrompt(owner, introPrompt),
                                        new Sequence(behaviors),

                                        improperCorrectLinkMarksHintLevel,
                                        improperMaybeWrongLinkMarksHintLevel,
                                        improperWrongLinkMarksHintLevel,
                                        correctQuestionHintLevel,
                                        rightSoFarQuestionHintLevel,
                                        incorrectQuestionHintLevel
                                );
                            }
                        } else if (improperLinksMarkedWrong) {
                            // This is reached only when neither of the earlier improper-mark kinds
                            // applies. The level-1 text also tells the learner to mark correct
                            // links first.
                            if (improperWrongLinkMarksHintLevel == 1) {
                                String hint = "Some of the links that you've marked as wrong should not be marked that way. Remember, you should only mark a link as being wrong if it is used in an <b>incorrect question " +
                                        "(red X)</b> and it is the only link in the question that has not been marked correct." +
                                        "<br /><br />It's also important to start by marking links correct using the <b>correct (green checkmark)</b> and <b>" +
                                        "right so far (yellow ?)</b> questions. Try again.";
                                return buildBehavior(
                                        utils.sendContinuePrompt(owner, introPrompt),
                                        utils.sendContinuePrompt(owner,
                                                new Prompt(IMPROPER_WRONG_LINK_MARKS_LEVEL_1, hint)),

                                        improperCorrectLinkMarksHintLevel,
                                        improperMaybeWrongLinkMarksHintLevel,
                                        improperWrongLinkMarksHintLevel + 1,
                                        correctQuestionHintLevel,
                                        rightSoFarQuestionHintLevel,
                                        incorrectQuestionHintLevel
                                );
                            } else {
                                // The links improperly marked wrong are named one per prompt, and
                                // this category's level stays the same.
                                List<CausalLink> linksWronglyMarkedWrong = problem.getLinksImproperlyMarkedWrong(submission);
                                String hint = "You still have some links marked as wrong when they shouldn't be. You can unmark them as I tell you what they are. They are:<br /><br />";
                                List<Behavior> behaviors = Lists.newArrayList();
                                for (CausalLink link : linksWronglyMarkedWrong) {
                                    hint += Presentation.getLinkString(link);
                                    behaviors.add(
                                            utils.sendContinuePrompt(owner,
                                                    new Prompt(IMPROPER_WRONG_LINK_MARKS_LEVEL_2, hint))
                                    );
                                    hint = "";
                                }

                                return buildBehavior(
                                        utils.sendContinuePrompt(owner, introPrompt),
                                        new Sequence(behaviors),

                                        improperCorrectLinkMarksHintLevel,
                                        improperMaybeWrongLinkMarksHintLevel,
                                        improperWrongLinkMarksHintLevel,
                                        correctQuestionHintLevel,
                                        rightSoFarQuestionHintLevel,
                                        incorrectQuestionHintLevel
                                );
                            }
                        } else {
                            // Missing marks are addressed only once no improper marks remain. This
                            // test uses the list of links lacking correct marks, not the boolean
                            // flag that feeds the summary.
                            if (!linksNotMarkedCorrect.isEmpty()) {
                                // The first time, the general rule about using correct and
                                // right-so-far questions is shown, and correctQuestionHintLevel is
                                // raised.
                                if (correctQuestionHintLevel == 1) {
                                    String hint = "You haven't marked all of the links correct that you need to. Remember, a link is correct when it appears in a <b>correct " +
                                            "(green checkmark)</b> or <b>right so far (yellow ?)</b> question. Whenever you see a new set of quiz results, the first thing you want to do is click on <b>every correct and " +
                                            "right-so-far question</b>. When you click on these questions, the links that were used to answer them will " +
                                            "light up. Each of these links is correct. Try again.";

                                    return buildBehavior(
                                            utils.sendContinuePrompt(owner, introPrompt),
                                            utils.sendContinuePrompt(owner,
                                                    new Prompt(CORRECT_LINK_HINT_LEVEL_1, hint)),

                                            improperCorrectLinkMarksHintLevel,
                                            improperMaybeWrongLinkMarksHintLevel,
                                            improperWrongLinkMarksHintLevel,
                                            correctQuestionHintLevel + 1,
                                            rightSoFarQuestionHintLevel,
                                            incorrectQuestionHintLevel
                                    );
                                } else {
                                    // Each link still needing a correct mark is named, with the
                                    // header attached to the first one.
                                    String hint = "You still have some links that you need to mark as correct. You can mark them as I tell you what they are. They are:<br /><br />";
                                    List<Behavior> behaviors = Lists.newArrayList();
                                    for (CausalLink link : linksNotMarkedCorrect) {
                                        hint += Presentation.getLinkString(link);
                                        behaviors.add(
                                                utils.sendContinuePrompt(owner,
                                                        new Prompt(CORRECT_LINK_HINT_LEVEL_2, hint))
                                        );
                                        hint = "";
                                    }

                                    return buildBehavior(
                                            utils.sendContinuePrompt(owner, introPrompt),
                                            new Sequence(behaviors),

                                            improperCorrectLinkMarksHintLevel,
                                            improperMaybeWrongLinkMarksHintLevel,
                                            improperWrongLinkMarksHintLevel,
                                            correctQuestionHintLevel,
                                            rightSoFarQuestionHintLevel,
                                            incorrectQuestionHintLevel
                                    );
                                }
                            } else if (!linksNotMarkedMaybeWrong.isEmpty()) {
                                // rightSoFarQuestionHintLevel controls this branch, which deals
                                // with links still lacking a "could be wrong" mark.
                                if (rightSoFarQuestionHintLevel == 1) {
                                    String hint = "You haven't marked all of the links as \"could be wrong\" that you need to. Remember, you mark a link as \"could be wrong\" if it " +
                                            "is used in an <b>incorrect question (red X)</b> and there are more than one links in the question that have not been marked correct." +
                                            " Try again.";

                                    return buildBehavior(
                                            utils.sendContinuePrompt(owner, introPrompt),
                                            utils.sendContinuePrompt(owner,
                                                    new Prompt(MAYBE_WRONG_LINK_HINT_LEVEL_1, hint)),

                                            improperCorrectLinkMarksHintLevel,
                                            improperMaybeWrongLinkMarksHintLevel,
                                            improperWrongLinkMarksHintLevel,
                                            correctQuestionHintLevel,
                                            rightSoFarQuestionHintLevel + 1,
                                            incorrectQuestionHintLevel
                                    );
                                } else {
                                    // Each link still needing a "could be wrong" mark is named,
                                    // with the header attached to the first one.
                                    String hint = "You still have some links that you need to mark as \"could be wrong\". You can mark them as I tell you what they are. They are:<br /><br />";
                                    List<Behavior> behaviors = Lists.newArrayList();
                                    for (CausalLink link : linksNotMarkedMaybeWrong) {
                                        hint += Presentation.getLinkString(link);
                                        behaviors.add(
                                                utils.sendContinuePrompt(owner,
                                                        new Prompt(MAYBE_WRONG_LINK_HINT_LEVEL_2, hint))
                                        );
                                        hint = "";
                                    }

                                    return buildBehavior(
                                            utils.sendContinuePrompt(owner, introPrompt),
                                            new Sequence(behaviors),

                                            improperCorrectLinkMarksHintLevel,
                                            improperMaybeWrongLinkMarksHintLevel,
                                            improperWrongLinkMarksHintLevel,
                                            correctQuestionHintLevel,
                                            rightSoFarQuestionHintLevel,
                                            incorrectQuestionHintLevel
                                    );
                                }
                            } else {
                                // This is reached when no marks are improper and no correct or
                                // "could be wrong" marks are missing, but the submission is still
                                // not correct. incorrectQuestionHintLevel controls it.
                                if (incorrectQuestionHintLevel == 1) {
                                    String hint = "You haven't marked all of the links as \"wrong\" that you need to. Remember, you should mark a link as being " +
                                            "wrong whenever it is used in an <b>incorrect question (red X)</b> and it is the only link in the question that has not been marked correct." +
                                            "<br /><br />It's also important to start by marking links correct using the <b>correct (green checkmark)</b> and <b>" +
                                            "right so far (yellow ?)</b> questions. Try again.";

                                    return buildBehavior(
                                            utils.sendContinuePrompt(owner, introPrompt),
                                            utils.sendContinuePrompt(owner,
                                                    new Prompt(INCORRECT_LINK_HINT_LEVEL_1, hint)),

                                            improperCorrectLinkMarksHintLevel,
                                            improperMaybeWrongLinkMarksHintLevel,
                                            improperWrongLinkMarksHintLevel,
                                            correctQuestionHintLevel,
                                            rightSoFarQuestionHintLevel,
                                            incorrectQuestionHintLevel + 1
                                    );
                                } else {
                                    // Each link in the problem's list of links not marked wrong is
                                    // named, one per prompt, with the header attached to the
                                    // first.
                                    String hint = "You still have some links that you need to mark as \"wrong\". You can mark them as I tell you what they are. They are:<br /><br />";
                                    List<Behavior> behaviors = Lists.newArrayList();
                                    for (CausalLink link : linksNotMarkedWrong) {
                                        hint += Presentation.getLinkString(link);
                                        behaviors.add(
                                                utils.sendContinuePrompt(owner,
                                                        new Prompt(INCORRECT_LINK_HINT_LEVEL_2, hint))
                                        );
                                        hint = "";
                                    }

                                    return buildBehavior(
                                            utils.sendContinuePrompt(owner, introPrompt),
                                            new Sequence(behaviors),

                                            improperCorrectLinkMarksHintLevel,
                                            improperMaybeWrongLinkMarksHintLevel,
                                            improperWrongLinkMarksHintLevel,
                                            correctQuestionHintLevel,
                                            rightSoFarQuestionHintLevel,
                                            incorrectQuestionHintLevel
                                    );
                                }
                            }
                        }
                    }
                } else
                    // Submission belongs to another problem: keep waiting
                    return new EvaluateProblemSolution(
                            owner,
                            utils,
                            problem,
                            improperCorrectLinkMarksHintLevel,
                            improperMaybeWrongLinkMarksHintLevel,
                            improperWrongLinkMarksHintLevel,
                            correctQuestionHintLevel,
                            rightSoFarQuestionHintLevel,
                            incorrectQuestionHintLevel
                    );
            } catch (XMLStreamException e) {
                // Throwables.propagate rethrows the checked XMLStreamException wrapped in an
                // unchecked exception, so a malformed submission stops the behavior instead of
                // being ignored.
                Throwables.propagate(e);
            }

            // This is reached only if propagate returned, which it does not do for this exception.
            // Java still requires a return statement after the catch.
            return null;
        }
    }

    /**
     * Wraps one round of feedback and sets up the next wait. The new* arguments become the levels
     * of the chained evaluator, which is how a raised level carries over to the following attempt.
     */
    private Behavior buildBehavior(
            Behavior introBehavior,
            Behavior behavior,
            int newImproperCorrectLinkMarksHintLevel,
            int newImproperMaybeWrongLinkMarksHintLevel,
            int newImproperWrongLinkMarksHintLevel,
            int newCorrectQuestionHintLevel,
            int newRightSoFarQuestionHintLevel,
            int newIncorrectQuestionHintLevel
    ) {
        // Inside the conversation, submissions are blocked, the event is published, and the stored
        // submission key is removed before any prompt is sent, so nothing stale survives the
        // feedback. After the conversation, submissions are allowed again and the behavior waits
        // for a new submission to this problem. Only then does the chained evaluator run, so it
        // reads the fresh submission rather than the one just answered.
        return utils.doInSequence(
                utils.doInConversation(
                        owner,
                        utils.doInSequence(
                                utils.blockQuizProblemSubmissions(owner),
                                utils.publishEvent(new CausalMapQuizTutorialCommandProtocol.AllowNewProblemSubmissionEvent(
                                        this.utils.quizTutorialActivity, owner)),
                                utils.removeBlackboardKey(
                                        LastProblemSubmission.getNamespaceFor(owner),
                                        "last-quiz-problem-submission-key"
                                ),
                                introBehavior,
                                behavior
                        )
                ),
                utils.allowQuizProblemSubmissions(owner),
                utils.enableAndWaitForQuizProblemSubmission(owner, problem),
                new EvaluateProblemSolution(
                        owner,
                        utils,
                        problem,
                        newImproperCorrectLinkMarksHintLevel,
                        newImproperMaybeWrongLinkMarksHintLevel,
                        newImproperWrongLinkMarksHintLevel,
                        newCorrectQuestionHintLevel,
                        newRightSoFarQuestionHintLevel,
                        newIncorrectQuestionHintLevel
                )
        );
    }
}
