/*
 * Runs a mastery loop of guided practice problems for one skill set, where each pass of
 * createBehavior either builds the closing sequence or serves one more problem. While the
 * first-try count is below 5, it picks the skill with the lowest current estimate, fetches one
 * tutorial problem for it, sends prompts, ends the conversation, delivers the problem and then
 * grades it. Progress is never mutated: the grading behavior builds a fresh GuidedPracticeBehavior
 * carrying the updated count and firstProblem set to false. The category (causal reasoning,
 * reading or quizzing) is chosen by equality of the skill set against the SkillSets constants. A
 * set matching none of them yields Always(false) instead of a sequence.
 */
package org.belritia.apps.bettysbrain.agents.mentors.skill.behaviors;

import java.util.Set;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.behaviors.app.SetPersistenceValue;
import org.belritia.apps.bettysbrain.models.AppContext;
import org.belritia.apps.bettysbrain.models.Skill;
import org.belritia.apps.bettysbrain.models.SkillEstimates;
import org.belritia.apps.bettysbrain.models.SkillSets;
import org.belritia.apps.bettysbrain.models.TutorialProblems;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.conditions.Always;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;

/**
 * Every instance is immutable, and the loop advances only by a grader returning a new instance. So
 * the count of problems solved on the first try, and whether the intro was shown, live in the
 * chain of constructed behaviors rather than in shared state.
 */
public class GuidedPracticeBehavior extends DynamicBehavior {

    /**
     * Prompt identifiers passed as the first argument of each Prompt; the same identifier is
     * reused across the three categories wherever the step plays the same role.
     */
    public static final String FINISHED_PROMPT =
            "finished-with-guided-practice-prompt";

    public static final String CAUSAL_REASONING_IMPORTANCE_PROMPT_1 =
            "causal-reasoning-importance-prompt-1";
    public static final String CAUSAL_REASONING_IMPORTANCE_PROMPT_2 =
            "causal-reasoning-importance-prompt-2";

    public static final String READING_IMPORTANCE_PROMPT =
            "reading-importance-prompt";

    public static final String QUIZZING_IMPORTANCE_PROMPT =
            "quizzing-importance-prompt";

    /**
     * Identifier of the last prompt in every finishing sequence, shown just before the
     * support-state key is written.
     */
    public static final String RETURNING_TO_TEACH =
            "returning-to-teach";

    public static final String GUIDED_PRACTICE_COMPLETION_REQUIREMENTS_PROMPT =
            "guided-practice-completion-requirements-prompt";
    public static final String FIRST_PROBLEM_PROMPT =
            "first-problem-prompt";
    /**
     * Used both for the "one more" wording at a count of 4 and for the general countdown wording
     * at lower counts.
     */
    public static final String TUTORIAL_PROGRESS_REPORT =
            "tutorial-progress-report";

    /**
     * Agent that every prompt, context switch, conversation end and problem delivery in these
     * sequences is sent through.
     */
    private final Agent actor;
    /**
     * Compared by equality against the SkillSets constants to pick the category, and also iterated
     * to find the weakest skill, so it has to equal one of those constants and hold at least one
     * skill.
     */
    private final Set<Skill> skillSet;
    private final BehaviorUtils utils;
    private final TutorialProblems tutorialProblems;
    /**
     * Problems solved on the first attempt so far; the only ways it changes are a grader adding 1
     * or keeping it, so along one chain it never decreases.
     */
    private final int numProblemsCompletedOnFirstTry;
    /**
     * True only for the pass that opens the tutorial; it triggers the switch into the tutorial app
     * context and the completion-requirements intro.
     */
    private final boolean firstProblem;

    /**
     * Entry point for a fresh practice run: it starts the count at 0 and marks the next problem as
     * the first, so the intro and context switch are shown.
     */
    public GuidedPracticeBehavior(
            Set<Skill> skillSet, Agent actor, BehaviorUtils utils, TutorialProblems tutorialProblems) {
        this(skillSet, actor, utils, tutorialProblems, 0, true);
    }

    /**
     * Used by the graders to continue the loop with an updated count and firstProblem false; a
     * caller passing a count of 5 or more gets the finishing sequence on the next createBehavior.
     */
    public GuidedPracticeBehavior(
            Set<Skill> skillSet, Agent actor, BehaviorUtils utils, TutorialProblems tutorialProblems,
            int numProblemsCompletedOnFirstTry, boolean firstProblem) {
        this.skillSet = skillSet;
        this.actor = actor;
        this.utils = utils;
        this.tutorialProblems = tutorialProblems;
        this.numProblemsCompletedOnFirstTry = numProblemsCompletedOnFirstTry;
        this.firstProblem = firstProblem;
    }

    @Override
    public Behavior createBehavior() {
        // The threshold of 5 is written out separately in this check, the "== 4" branches, the "5
        // - count" arithmetic and the prompt text, so changing it means updating all of them
        // together.
        if (numProblemsCompletedOnFirstTry >= 5) {
            if (isCausalReasoningSkillSet(skillSet)) {
                // Finishing order matters: congratulate, return to the default app context, switch
                // to the quiz view before the prompt that refers to quiz questions, switch to
                // science resources before the reading prompt, then write the persistence value
                // last.
                return utils.doInSequence(
                        utils.sendContinuePrompt(actor, new Prompt(
                                FINISHED_PROMPT,
                                "Alright. You've gotten 5 problems right on the first try, so I think you're " +
                                        "ready to get back to teaching " + utils.taName() + "."
                        )),
                        utils.switchAppContext(actor, AppContext.DEFAULT_NAME),
                        utils.switchToQuiz(actor),
                        utils.sendContinuePrompt(actor, new Prompt(
                                CAUSAL_REASONING_IMPORTANCE_PROMPT_1,
                                "As you get better at causal reasoning, you will be able to figure out which links " +
                                        utils.taName() + " will use to answer quiz questions without having to click " +
                                        "on them."
                        )),
                        utils.switchToScienceResources(actor),
                        utils.sendContinuePrompt(actor, new Prompt(
                                CAUSAL_REASONING_IMPORTANCE_PROMPT_2,
                                "It can also help you with your reading. The better you understand cause-and-effect " +
                                        "reasoning, the easier it will be to find these types of relationships as you " +
                                        "read."
                        )),
                        utils.sendContinuePrompt(actor, new Prompt(
                                RETURNING_TO_TEACH,
                                "When you get back to teaching " + utils.taName() + ", think about how you can use " +
                                        "what you learned as you solved these problems."
                        )),
                        new SetPersistenceValue(
                                utils.store,
                                "deliver-unprompted-support-next-support-state",
                                DeliverUnpromptedSupport.SupportState.LD_SUPPORT_0.name()
                        )
                );
            }
            else if (isReadingSkillSet(skillSet)) {
                // Same shape as the causal reasoning finish, but it opens science resources
                // instead of the quiz, with one importance prompt built from the TA's name and
                // owner pronoun.
                return utils.doInSequence(
                        utils.sendContinuePrompt(actor, new Prompt(
                                FINISHED_PROMPT,
                                "Alright. You've gotten 5 problems right on the first try, so I think you're " +
                                        "ready to get back to teaching " + utils.taName() + "."
                        )),
                        utils.switchAppContext(actor, AppContext.DEFAULT_NAME),
                        utils.switchToScienceResources(actor),
                        utils.sendContinuePrompt(actor, new Prompt(
                                READING_IMPORTANCE_PROMPT,
                                "As you get better at finding causal links in the science book, you should have a " +
                                        "better chance of teaching the right links to " + utils.taName() + ". This " +
                                        "will help " + utils.taName() + " do better on " +
                                        utils.taGender().getOwnerPronoun() + " quizzes."
                        )),
                        utils.sendContinuePrompt(actor, new Prompt(
                                RETURNING_TO_TEACH,
                                "When you get back to teaching " + utils.taName() + ", think about how you can use " +
                                        "what you learned as you solved these problems."
                        )),
                        new SetPersistenceValue(
                                utils.store,
                                "deliver-unprompted-support-next-support-state",
                                DeliverUnpromptedSupport.SupportState.LD_SUPPORT_0.name()
                        )
                );
            }
            else if (isQuizzingSkillSet(skillSet)) {
                // Opens the quiz view for the single quizzing importance prompt, whose text is
                // assembled from three different pronoun forms of the TA's gender.
                return utils.doInSequence(
                        utils.sendContinuePrompt(actor, new Prompt(
                                FINISHED_PROMPT,
                                "Alright. You've gotten 5 problems right on the first try, so I think you're " +
                                        "ready to get back to teaching " + utils.taName() + "."
                        )),
                        utils.switchAppContext(actor, AppContext.DEFAULT_NAME),
                        utils.switchToQuiz(actor),
                        utils.sendContinuePrompt(actor, new Prompt(
                                QUIZZING_IMPORTANCE_PROMPT,
                                "As you get better at using " + utils.taName() + "'s quiz results to figure out " +
                                        "which of " + utils.taGender().getOwnerPronoun() + " links are right and " +
                                        "wrong, you will have an easier time tracking down which concepts are giving " +
                                        utils.taGender().get2ndPronoun() + " trouble. This will help you figure out " +
                                        "which part of the science book to work on next, because you can read about " +
                                        "the things " + utils.taGender().get1stPronoun() + "'s having the most trouble " +
                                        "with."
                        )),
                        utils.sendContinuePrompt(actor, new Prompt(
                                RETURNING_TO_TEACH,
                                "When you get back to teaching " + utils.taName() + ", think about how you can use " +
                                        "what you learned as you solved these problems."
                        )),
                        new SetPersistenceValue(
                                utils.store,
                                "deliver-unprompted-support-next-support-state",
                                DeliverUnpromptedSupport.SupportState.LD_SUPPORT_0.name()
                        )
                );
            }
            else {
                // Reached only when the count is at least 5 but the skill set matches none of the
                // three categories.
                return new Always(false);
            }
        }

        // Estimates are read afresh on every pass, so each new problem targets whichever skill is
        // weakest after the previous answer has been recorded.
        final SkillEstimates skillEstimates = utils.coherence.getSkillEstimates();

        // Practice targets the skill with the lowest current estimate.
        double lowestSkillScore = 2d;
        // Seeded with the first element so that a skill is still chosen if every estimate is 2 or
        // more; an empty set makes next() throw NoSuchElementException here.
        Skill lowestSkill = skillSet.iterator().next();
        for (Skill skill : skillSet) {
            final double skillScore = skillEstimates.skillEstimates.get(skill);
            // Strict less-than means that on ties the earliest skill in iteration order wins. With
            // estimates A=0.7, B=0.4, C=0.4 iterated in that order, B is chosen: 0.7 replaces 2,
            // B's 0.4 replaces 0.7, and C's 0.4 does not replace it.
            if (skillScore < lowestSkillScore) {
                lowestSkill = skill;
                lowestSkillScore = skillScore;
            }
        }

        if (isCausalReasoningSkillSet(skillSet)) {
            // Requests a single problem for the weakest skill and uses element 0, so the tutorial
            // source must return at least one problem for every skill in the set.
            final CausalReasoningProblem problem =
                    tutorialProblems.getCausalReasoningProblemsForSkill(lowestSkill, 1).get(0);

            // Checked before the count-of-4 case, so a behavior built with firstProblem true
            // always shows the intro whatever count it carries.
            if (firstProblem) {
                // The app context is switched only on the first problem; later passes rely on the
                // tutorial context still being active. The conversation is ended before delivery,
                // and grading runs only after delivery in the sequence.
                return utils.doInSequence(
                        utils.switchAppContext(actor, "causal-reasoning-tutorial-context-name"),
                        utils.sendContinuePrompt(actor, new Prompt(
                                GUIDED_PRACTICE_COMPLETION_REQUIREMENTS_PROMPT,
                                "Alright. Here we are. You're going to be working on causal reasoning problems so " +
                                        "that you can have a better understanding of how to " +
                                        "<b>think like a scientist</b>.<br /><br />Once you are able to " +
                                        "<b>solve 5 problems correctly on the first try</b>, you'll be able to go " +
                                        "back to teaching " + utils.taName() + "."
                        )),
                        utils.sendContinuePrompt(actor, new Prompt(
                                FIRST_PROBLEM_PROMPT,
                                "Here comes your first problem! Good luck!"
                        )),
                        utils.endConversation(actor),
                        new DeliverGuidedCausalReasoningProblem(actor, utils, problem),
                        new GradeCausalReasoningProblem(problem)
                );
            }

            // Separate branch so the message reads "one more problem" instead of the countdown
            // sentence producing "1 more problems".
            if (numProblemsCompletedOnFirstTry == 4) {
                return utils.doInSequence(
                        utils.sendContinuePrompt(actor, new Prompt(
                                TUTORIAL_PROGRESS_REPORT,
                                "Alright - you got through that last problem. Here comes the next one. You only have " +
                                        "to get one more problem right on the first try in order to finish." +
                                        "<br /><br />Good luck!"
                        )),
                        utils.endConversation(actor),
                        new DeliverGuidedCausalReasoningProblem(actor, utils, problem),
                        new GradeCausalReasoningProblem(problem)
                );
            }

            // Countdown message: with a count of 2, 5 - 2 gives "3 more problems". Counts from 0
            // to 3 reach this return when firstProblem is false.
            return utils.doInSequence(
                    utils.sendContinuePrompt(actor, new Prompt(
                            TUTORIAL_PROGRESS_REPORT,
                            "Alright - you got through that last problem. Here comes the next one. You have to get " +
                                    (5 - numProblemsCompletedOnFirstTry) + " more problems right on the first try " +
                                    "in order to finish.<br /><br />Good luck!"
                    )),
                    utils.endConversation(actor),
                    new DeliverGuidedCausalReasoningProblem(actor, utils, problem),
                    new GradeCausalReasoningProblem(problem)
            );
        }
        else if (isReadingSkillSet(skillSet)) {
            // Reading problems are fetched for the weakest skill in the same way, with element 0
            // of a one-problem request.
            final ReadingProblem problem =
                    tutorialProblems.getReadingProblemsForSkill(lowestSkill, 1).get(0);

            // The intro switches into the reading tutorial context before either prompt is sent.
            if (firstProblem) {
                return utils.doInSequence(
                        utils.switchAppContext(actor, "reading-tutorial-context-name"),
                        utils.sendContinuePrompt(actor, new Prompt(
                                GUIDED_PRACTICE_COMPLETION_REQUIREMENTS_PROMPT,
                                "Alright. Here we are. You're going to be working on reading problems so that you " +
                                        "can have a better understanding of how to <b>read like a scientist</b>." +
                                        "<br /><br />Once you are able to <b>solve 5 problems correctly on " +
                                        "the first try</b>, you'll be able to go back to teaching " +
                                        utils.taName() + "."
                        )),
                        utils.sendContinuePrompt(actor, new Prompt(
                                FIRST_PROBLEM_PROMPT, "Here comes your first problem! Good luck!"
                        )),
                        utils.endConversation(actor),
                        new DeliverGuidedReadingProblem(actor, utils, problem),
                        new GradeReadingProblem(problem)
                );
            }

            // The reading branch repeats the causal reasoning flow step for step, with reading
            // delivery and grading classes in place of the causal reasoning ones.
            if (numProblemsCompletedOnFirstTry == 4) {
                return utils.doInSequence(
                        utils.sendContinuePrompt(actor, new Prompt(
                                TUTORIAL_PROGRESS_REPORT,
                                "Alright - you got through that last problem. Here comes the next one. You only have " +
                                        "to get one more problem right on the first try in order to finish." +
                                        "<br /><br />Good luck!"
                        )),
                        utils.endConversation(actor),
                        new DeliverGuidedReadingProblem(actor, utils, problem),
                        new GradeReadingProblem(problem)
                );
            }

            return utils.doInSequence(
                    utils.sendContinuePrompt(actor, new Prompt(
                            TUTORIAL_PROGRESS_REPORT,
                            "Alright - you got through that last problem. Here comes the next one. You have to get " +
                                    (5 - numProblemsCompletedOnFirstTry) + " more problems right on the first try " +
                                    "in order to finish.<br /><br />Good luck!"
                    )),
                    utils.endConversation(actor),
                    new DeliverGuidedReadingProblem(actor, utils, problem),
                    new GradeReadingProblem(problem)
            );
        }
        else if (isQuizzingSkillSet(skillSet)) {
            // Quiz problems come from the causal map quiz tutorial models and are graded by
            // GradeQuizProblem.
            final CausalMapQuizProblem problem =
                    tutorialProblems.getQuizProblemsForSkill(lowestSkill, 1).get(0);

            // The intro switches into the causal map quiz tutorial context.
            if (firstProblem) {
                return utils.doInSequence(
                        utils.switchAppContext(actor, "causal-map-quiz-tutorial-context-name"),
                        utils.sendContinuePrompt(actor, new Prompt(
                                GUIDED_PRACTICE_COMPLETION_REQUIREMENTS_PROMPT,
                                "Alright. Here we are. You're going to be working on quiz problems so that you " +
                                        "can have a better understanding of how to <b>quiz like a pro</b>." +
                                        "<br /><br />Once you are able to <b>solve 5 problems correctly on " +
                                        "the first try</b>, you'll be able to go back to teaching " +
                                        utils.taName() + "."
                        )),
                        utils.sendContinuePrompt(actor, new Prompt(
                                FIRST_PROBLEM_PROMPT, "Here comes your first problem! Good luck!"
                        )),
                        utils.endConversation(actor),
                        new DeliverGuidedQuizzingProblem(actor, utils, problem),
                        new GradeQuizProblem(problem)
                );
            }

            if (numProblemsCompletedOnFirstTry == 4) {
                return utils.doInSequence(
                        utils.sendContinuePrompt(actor, new Prompt(
                                TUTORIAL_PROGRESS_REPORT,
                                "Alright - you got through that last problem. Here comes the next one. You only have " +
                                        "to get one more problem right on the first try in order to finish." +
                                        "<br /><br />Good luck!"
                        )),
                        utils.endConversation(actor),
                        new DeliverGuidedQuizzingProblem(actor, utils, problem),
                        new GradeQuizProblem(problem)
                );
            }

            // Same countdown arithmetic as the other two categories, so their messages stay
            // consistent.
            return utils.doInSequence(
                    utils.sendContinuePrompt(actor, new Prompt(
                            TUTORIAL_PROGRESS_REPORT,
                            "Alright - you got through that last problem. Here comes the next one. You have to get " +
                                    (5 - numProblemsCompletedOnFirstTry) + " more problems right on the first try " +
                                    "in order to finish.<br /><br />Good luck!"
                    )),
                    utils.endConversation(actor),
                    new DeliverGuidedQuizzingProblem(actor, utils, problem),
                    new GradeQuizProblem(problem)
            );
        }
        else {
            // Reached for an unmatched skill set while the count is below 5, after the estimates
            // have already been read and the weakest skill picked.
            return new Always(false);
        }
    }

    /**
     * Inner, non-static class: it reads the enclosing instance's skill set, actor, utils, problem
     * source and count, so the behavior it returns continues the same run.
     */
    private class GradeCausalReasoningProblem extends DynamicBehavior {

        private final CausalReasoningProblem problem;

        public GradeCausalReasoningProblem(CausalReasoningProblem problem) {
            this.problem = problem;
        }

        @Override
        public Behavior createBehavior() {
            // Counts attempts on the most recent attempt at this problem; the grader runs after
            // the delivery step in the same sequence.
            final int numAttempts = utils.coherence.getNumAttemptsOnMostRecentCausalReasoningProblem(problem);
            // Only exactly one attempt counts as a first-try success. With a count of 3, one
            // attempt builds a behavior with a count of 4, which then shows the "one more" prompt;
            // any other attempt number keeps 3.
            if (numAttempts == 1) {
                return new GuidedPracticeBehavior(
                        skillSet, actor, utils, tutorialProblems, numProblemsCompletedOnFirstTry + 1, false
                );

            }
            else {
                // A miss neither resets nor lowers the count, and firstProblem false keeps the
                // intro and context switch from repeating.
                return new GuidedPracticeBehavior(
                        skillSet, actor, utils, tutorialProblems, numProblemsCompletedOnFirstTry, false
                );

            }
        }
    }

    /**
     * Reading counterpart of the causal reasoning grader, with the same rule of counting a success
     * only at exactly one attempt.
     */
    private class GradeReadingProblem extends DynamicBehavior {

        private final ReadingProblem problem;

        public GradeReadingProblem(ReadingProblem problem) {
            this.problem = problem;
        }

        @Override
        public Behavior createBehavior() {
            // Attempts come from the reading-specific query for the delivered problem.
            final int numAttempts = utils.coherence.getNumAttemptsOnMostRecentReadingProblem(problem);
            if (numAttempts == 1) {
                return new GuidedPracticeBehavior(
                        skillSet, actor, utils, tutorialProblems, numProblemsCompletedOnFirstTry + 1, false
                );

            }
            else {
                return new GuidedPracticeBehavior(
                        skillSet, actor, utils, tutorialProblems, numProblemsCompletedOnFirstTry, false
                );

            }
        }
    }

    /**
     * Quiz counterpart of the other graders; its result is returned as the next behavior, so it
     * ends this pass and starts the next one.
     */
    private class GradeQuizProblem extends DynamicBehavior {

        private final CausalMapQuizProblem problem;

        public GradeQuizProblem(CausalMapQuizProblem problem) {
            this.problem = problem;
        }

        @Override
        public Behavior createBehavior() {
            // Attempts come from the quiz-specific query for the delivered problem.
            final int numAttempts = utils.coherence.getNumAttemptsOnMostRecentQuizProblem(problem);
            if (numAttempts == 1) {
                return new GuidedPracticeBehavior(
                        skillSet, actor, utils, tutorialProblems, numProblemsCompletedOnFirstTry + 1, false
                );

            }
            else {
                return new GuidedPracticeBehavior(
                        skillSet, actor, utils, tutorialProblems, numProblemsCompletedOnFirstTry, false
                );

            }
        }
    }

    /**
     * Set.equals compares elements, so the parameter matches a constant holding the same skills
     * regardless of the Set implementation. A subset or superset of a constant matches nothing.
     */
    private boolean isCausalReasoningSkillSet(Set<Skill> skillSet) {
        return skillSet.equals(SkillSets.CAUSAL_REASONING_BEGINNER_SKILLSET) ||
                skillSet.equals(SkillSets.CAUSAL_REASONING_INTERMEDIATE_SKILLSET) ||
                skillSet.equals(SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET);
    }

    /**
     * Checked only after the causal reasoning test fails, in both the finishing and the practice
     * branches.
     */
    private boolean isReadingSkillSet(Set<Skill> skillSet) {
        return skillSet.equals(SkillSets.READING_BEGINNER_SKILLSET) ||
                skillSet.equals(SkillSets.READING_INTERMEDIATE_SKILLSET) ||
                skillSet.equals(SkillSets.READING_ADVANCED_SKILLSET);
    }

    /**
     * Tested last of the three, in both the finishing and the practice branches.
     */
    private boolean isQuizzingSkillSet(Set<Skill> skillSet) {
        return skillSet.equals(SkillSets.QUIZZING_BEGINNER_SKILLSET) ||
                skillSet.equals(SkillSets.QUIZZING_INTERMEDIATE_SKILLSET) ||
                skillSet.equals(SkillSets.QUIZZING_ADVANCED_SKILLSET);
    }
}
