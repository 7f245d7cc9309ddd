/*
 * Turns four stored diagnosis grades into a scripted conversation that reports the results and
 * records which support state comes next. createBehavior reads the grades from the blackboard
 * under the actor's role. It scores them either as one skill over four problems or as two skills
 * over two problems each. It builds HTML results and evaluation text and returns one sequence:
 * start the conversation, ask the student to rate themselves, show results, show the evaluation,
 * and for low totals run a declarative knowledge review. Each sequence ends by storing a
 * DeliverUnpromptedSupport.SupportState name under the key
 * "deliver-unprompted-support-next-support-state".
 */
package org.belritia.apps.bettysbrain.agents.mentors.skill.behaviors;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.behaviors.app.SetPersistenceValue;
import org.belritia.apps.bettysbrain.models.Skill;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;

// Asks the student how they think they did, shows the diagnosis results, and picks the next support state.
public class DeliverDiagnosisResults extends DynamicBehavior {
    /**
     * Choice ids for the self-assessment question; the single-skill and double-skill lists use
     * separate ids, except NOT_SURE_CHOICE, which both lists share.
     */
    private static final String SINGLE_SKILL_ALL_OF_THEM_CHOICE = "single-skill-all-of-them-choice";
    private static final String SINGLE_SKILL_MOST_OF_THEM_CHOICE = "single-skill-most-of-them-choice";
    private static final String SINGLE_SKILL_SOME_OF_THEM_CHOICE = "single-skill-some-of-them-choice";
    private static final String SINGLE_SKILL_NONE_OF_THEM_CHOICE = "single-skill-none-of-them-choice";
    private static final String DOUBLE_SKILL_ALL_OF_THEM_CHOICE = "double-skill-all-of-them-choice";
    private static final String DOUBLE_SKILL_MOST_OF_THEM_CHOICE = "double-skill-most-of-them-choice";
    private static final String FIRST_SKILL_CHOICE = "first-skill-choice";
    private static final String SECOND_SKILL_CHOICE = "second-skill-choice";
    private static final String DOUBLE_SKILL_NONE_OF_THEM_CHOICE = "double-skill-none-of-them-choice";
    private static final String NOT_SURE_CHOICE = "not-sure-choice";

    /**
     * Ids of the prompts, which are sent in this order: the self-assessment question, the
     * per-problem results, then the evaluation.
     */
    private static final String FINISHED_NOTIFICATION_PROMPT = "finished-notification-prompt";
    private static final String OVERALL_RESULTS_PROMPT = "overall-results-prompt";
    private static final String EVALUATION_PROMPT = "evaluation-prompt";

    /**
     * Prompt id used only on the low-score path, just before the declarative knowledge review.
     */
    private static final String DECLARATIVE_PRACTICE_INTRO = "declarative-practice-intro-prompt";

    /**
     * Agent whose role scopes the blackboard grade lookups and who sends every prompt and joins
     * the review.
     */
    private final Agent actor;
    /**
     * Supplies the sequencing and prompt helpers and the store that SetPersistenceValue writes
     * into.
     */
    private final BehaviorUtils utils;
    /**
     * Its size picks the scoring mode: exactly one skill means single-skill, and any other size
     * takes the two-skill path, which reads indices 0 and 1.
     */
    private final ImmutableList<Skill> skillsTested;

    public DeliverDiagnosisResults(Agent actor, BehaviorUtils utils, List<Skill> skillsTested) {
        this.actor = actor;
        this.utils = utils;
        // Guava copyOf takes a snapshot, so later changes to the caller's list do not change the
        // branch or the skill descriptions; it rejects null elements.
        this.skillsTested = ImmutableList.copyOf(skillsTested);
    }

    /**
     * The grades are read each time this method runs, so the conversation reflects the blackboard
     * at that moment.
     */
    @Override
    public Behavior createBehavior() {
        // Get grading results.
        boolean problem1IsCorrect = context.blackboard.get(actor.getRole(), "diagnosis-and-feedback-behavior-grades:problem-0", false);
        boolean problem2IsCorrect = context.blackboard.get(actor.getRole(), "diagnosis-and-feedback-behavior-grades:problem-1", false);
        boolean problem3IsCorrect = context.blackboard.get(actor.getRole(), "diagnosis-and-feedback-behavior-grades:problem-2", false);
        boolean problem4IsCorrect = context.blackboard.get(actor.getRole(), "diagnosis-and-feedback-behavior-grades:problem-3", false);

        // An empty list falls into the else branch and fails at skillsTested.get(0) with
        // IndexOutOfBoundsException; a list of three or more ignores every skill past the second.
        if (skillsTested.size() == 1) {
            // One point per correct problem, so score ranges from 0 to 4.
            int score = 0;
            if (problem1IsCorrect) { ++score; }
            if (problem2IsCorrect) { ++score; }
            if (problem3IsCorrect) { ++score; }
            if (problem4IsCorrect) { ++score; }

            // Create prompts and behavior.
            List<Choice> choices = Lists.newArrayList();
            // Student-facing labels for the self-rating; the code here builds the prompt from them
            // but branches only on the actual grades.
            choices.add(new Choice(SINGLE_SKILL_ALL_OF_THEM_CHOICE, "I got them all of course!"));
            choices.add(new Choice(SINGLE_SKILL_MOST_OF_THEM_CHOICE, "I probably got most of them."));
            choices.add(new Choice(SINGLE_SKILL_SOME_OF_THEM_CHOICE, "I got at least 1 or 2 of them."));
            choices.add(new Choice(SINGLE_SKILL_NONE_OF_THEM_CHOICE, "I missed them all, probably."));
            choices.add(new Choice(NOT_SURE_CHOICE, "I honestly have no idea how I did."));

            // HTML with <br /> breaks; the last problem line has no trailing break because nothing
            // follows it in the prompt.
            String resultsText = "Well, I won't hold you in suspense! Here are the results:<br /><br />";
            if (problem1IsCorrect) { resultsText += "Problem 1: Correct<br />"; }
            else { resultsText += "Problem 1: Incorrect<br />"; }
            if (problem2IsCorrect) { resultsText += "Problem 2: Correct<br />"; }
            else { resultsText += "Problem 2: Incorrect<br />"; }
            if (problem3IsCorrect) { resultsText += "Problem 3: Correct<br />"; }
            else { resultsText += "Problem 3: Incorrect<br />"; }
            if (problem4IsCorrect) { resultsText += "Problem 4: Correct"; }
            else { resultsText += "Problem 4: Incorrect"; }

            // Example: three correct gives "You got 3 out of 4 correct." followed by the "Not
            // bad!" advice. Scores 0 and 1 share the final message, which names the single skill
            // from skillsTested.get(0).
            String evaluationText = "You got " + score + " out of 4 correct.<br /><br />";
            if (score == 4) { evaluationText += "Nice work! I guess I underestimated you! Thanks for proving your ability to me."; }
            else if (score == 2 || score == 3) { evaluationText += "Not bad! If you weren't sure how to solve some of those problems, be sure to either ask me about what you don't understand or read up on how to " + skillsTested.get(0).getDescription() + " in the teacher's guide."; }
            else { evaluationText += "Looks like we found something you're having a little trouble with. It's really important for you to understand how to " + skillsTested.get(0).getDescription() + ". Please spend some time reading about this in the teacher's guide."; }

            // Only 3 or 4 correct takes the diagnosis-support path; a score of 2 gets the "Not
            // bad!" text but still goes through the review below.
            if (score > 2) {
                // The conversation is started before any prompt is sent. The persistence write is
                // last, so the next state is stored only after the student has continued through
                // both result prompts.
                return utils.doInSequence(
                        utils.startConversation(actor),
                        utils.sendMultipleChoicePrompt(actor, new Prompt(FINISHED_NOTIFICATION_PROMPT, "Alright, great. You just finished problems that tested your ability to " + skillsTested.get(0).getDescription() + ". How well do you think you did?"), choices),
                        utils.sendContinuePrompt(actor, new Prompt(OVERALL_RESULTS_PROMPT, resultsText)),
                        utils.sendContinuePrompt(actor, new Prompt(EVALUATION_PROMPT, evaluationText)),
                        new SetPersistenceValue(utils.store, "deliver-unprompted-support-next-support-state", DeliverUnpromptedSupport.SupportState.DIAGNOSIS_SUPPORT.name()));
            }
            else {
                // The low path adds an intro prompt and the declarative review before storing
                // GUIDED_PRACTICE; the review runs to completion first, because the sequence is in
                // order.
                return utils.doInSequence(
                        utils.startConversation(actor),
                        utils.sendMultipleChoicePrompt(actor, new Prompt(FINISHED_NOTIFICATION_PROMPT, "Alright, great. You just finished problems that tested your ability to " + skillsTested.get(0).getDescription() + ". How well do you think you did?"), choices),
                        utils.sendContinuePrompt(actor, new Prompt(OVERALL_RESULTS_PROMPT, resultsText)),
                        utils.sendContinuePrompt(actor, new Prompt(EVALUATION_PROMPT, evaluationText)),
                        utils.sendContinuePrompt(actor, new Prompt(DECLARATIVE_PRACTICE_INTRO, "Hmm. Let's make sure you remember some of the basic information related to this skill.")),
                        new DeclarativeKnowledgeReviewBehavior(actor, utils, skillsTested),
                        new SetPersistenceValue(utils.store, "deliver-unprompted-support-next-support-state", DeliverUnpromptedSupport.SupportState.GUIDED_PRACTICE.name()));
            }
        }
        else {
            // Presumably we're testing 2 skills.
            int skill1Score = 0;
            // The first two problems count toward skill 0 and the last two toward skill 1,
            // matching the split described in the opening prompt.
            int skill2Score = 0;
            if (problem1IsCorrect) { ++skill1Score; }
            if (problem2IsCorrect) { ++skill1Score; }
            if (problem3IsCorrect) { ++skill2Score; }
            if (problem4IsCorrect) { ++skill2Score; }

            // Create prompts and behavior.
            List<Choice> choices = Lists.newArrayList();
            choices.add(new Choice(DOUBLE_SKILL_ALL_OF_THEM_CHOICE, "I got them all of course!"));
            choices.add(new Choice(DOUBLE_SKILL_MOST_OF_THEM_CHOICE, "I probably got most of them."));
            // Choices that let the student say which half they think they got right, in addition
            // to the overall ratings.
            choices.add(new Choice(FIRST_SKILL_CHOICE, "I think I got the first two problems right, but I'm not sure about the last two"));
            choices.add(new Choice(SECOND_SKILL_CHOICE, "I think I got the last two problems right, but I'm not sure about the first two"));
            choices.add(new Choice(DOUBLE_SKILL_NONE_OF_THEM_CHOICE, "I missed them all, probably."));
            choices.add(new Choice(NOT_SURE_CHOICE, "I honestly have no idea how I did."));

            // Same per-problem layout as the single-skill branch, so the results prompt looks
            // identical whatever the skill count.
            String resultsText = "Well, I won't hold you in suspense! Here are the results:<br /><br />";
            if (problem1IsCorrect) { resultsText += "Problem 1: Correct<br />"; }
            else { resultsText += "Problem 1: Incorrect<br />"; }
            if (problem2IsCorrect) { resultsText += "Problem 2: Correct<br />"; }
            else { resultsText += "Problem 2: Incorrect<br />"; }
            if (problem3IsCorrect) { resultsText += "Problem 3: Correct<br />"; }
            else { resultsText += "Problem 3: Incorrect<br />"; }
            if (problem4IsCorrect) { resultsText += "Problem 4: Correct"; }
            else { resultsText += "Problem 4: Incorrect"; }

            // Example: grades true, true, true, false give skill1Score 2 and skill2Score 1,
            // reported as "2 out of 2" and "1 out of 2". The "only missed 1" branch below then
            // points to the guide for skillsTested.get(1), the skill with the miss.
            String evaluationText = "When you had to " + skillsTested.get(0).getDescription() + ", you got " + skill1Score + " out of 2 right, and when you had to " + skillsTested.get(1).getDescription() + ", you got " + skill2Score + " out of 2 right.<br /><br />";
            // The cases are checked in order; after the perfect and single-miss cases, one skill
            // perfect with the other at zero is praised and warned separately. The leftover pairs
            // (1,1), (1,0), (0,1) and (0,0) get the closing message naming both skills.
            if (skill1Score + skill2Score == 4) { evaluationText += "Nice work! I guess I underestimated you! Thanks for proving your ability to me."; }
            else if (skill1Score == 2 && skill2Score == 1) { evaluationText += "Nice work! You only missed 1 problem! If you weren't sure how to solve some of those problems, be sure to either ask me about what you don't understand or read up on how to " + skillsTested.get(1).getDescription() + " in the teacher's guide."; }
            else if (skill1Score == 1 && skill2Score == 2) { evaluationText += "Nice work! You only missed 1 problem! If you weren't sure how to solve some of those problems, be sure to either ask me about what you don't understand or read up on how to " + skillsTested.get(0).getDescription() + " in the teacher's guide."; }
            else if (skill1Score == 2 && skill2Score == 0) { evaluationText += "Looks like you know what you're doing when you have to " + skillsTested.get(0).getDescription() + ". That's great! You also had trouble when you had to " + skillsTested.get(1).getDescription() + ". I think you should read about how to do this in the teacher's guide."; }
            else if (skill1Score == 0 && skill2Score == 2) { evaluationText += "Looks like you know what you're doing when you have to " + skillsTested.get(1).getDescription() + ". That's great! You also had trouble when you had to " + skillsTested.get(0).getDescription() + ". I think you should read about how to do this in the teacher's guide."; }
            else { evaluationText += "Looks like we found some things you're having a little trouble with. It's really important for you to understand how to " + skillsTested.get(0).getDescription() + " and " + skillsTested.get(1).getDescription() + ". Please spend some time reading about these in the teacher's guide."; }


            // Handle the behavior based on the student's performance...
            if (skill1Score + skill2Score > 2) {
                // A total above 2 means at most one miss overall. Example: 2 plus 0 totals 2, so a
                // student perfect on the first skill still gets the review and GUIDED_PRACTICE.
                return utils.doInSequence(
                        utils.startConversation(actor),
                        utils.sendMultipleChoicePrompt(actor, new Prompt(FINISHED_NOTIFICATION_PROMPT, "Alright, great. You just finished problems that tested two abilities. The first two problems tested your ability to " + skillsTested.get(0).getDescription() + ", and the last two problems tested your ability to " + skillsTested.get(1).getDescription() + ". How well do you think you did?"), choices),
                        utils.sendContinuePrompt(actor, new Prompt(OVERALL_RESULTS_PROMPT, resultsText)),
                        utils.sendContinuePrompt(actor, new Prompt(EVALUATION_PROMPT, evaluationText)),
                        new SetPersistenceValue(utils.store, "deliver-unprompted-support-next-support-state", DeliverUnpromptedSupport.SupportState.DIAGNOSIS_SUPPORT.name()));
            }
            else {
                // The review receives the whole skillsTested list, so it covers both skills even
                // when only one of them was missed.
                return utils.doInSequence(
                        utils.startConversation(actor),
                        utils.sendMultipleChoicePrompt(actor, new Prompt(FINISHED_NOTIFICATION_PROMPT, "Alright, great. You just finished problems that tested two abilities. The first two problems tested your ability to " + skillsTested.get(0).getDescription() + ", and the last two problems tested your ability to " + skillsTested.get(1).getDescription() + ". How well do you think you did?"), choices),
                        utils.sendContinuePrompt(actor, new Prompt(OVERALL_RESULTS_PROMPT, resultsText)),
                        utils.sendContinuePrompt(actor, new Prompt(EVALUATION_PROMPT, evaluationText)),
                        utils.sendContinuePrompt(actor, new Prompt(DECLARATIVE_PRACTICE_INTRO, "Hmm. Let's make sure you remember some of the basic information related to these skills.")),
                        new DeclarativeKnowledgeReviewBehavior(actor, utils, skillsTested),
                        new SetPersistenceValue(utils.store, "deliver-unprompted-support-next-support-state", DeliverUnpromptedSupport.SupportState.GUIDED_PRACTICE.name()));
            }
        }
    }
}
