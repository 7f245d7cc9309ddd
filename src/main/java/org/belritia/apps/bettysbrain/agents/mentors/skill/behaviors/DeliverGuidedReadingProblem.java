/*
 * Walks a learner through one reading problem with hints that grow more direct. The outer behavior
 * releases the tab capability, administers the problem, takes the capability back, and then hands
 * control to an evaluator whose hint levels all start at 1. Each evaluator reads the latest
 * submission from the blackboard. If nothing is stored or the submission is for another problem,
 * it returns a fresh evaluator with the same levels; a correct answer ends with praise; a wrong
 * one returns buildBehavior's sequence, which clears the submission, sends feedback and one hint,
 * waits for a new answer and evaluates again.
 */
package org.belritia.apps.bettysbrain.agents.mentors.skill.behaviors;

import com.google.common.base.Throwables;

import java.io.StringReader;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.Presentation;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.sensors.readingtutorial.LastProblemSubmission;
import org.belritia.apps.bettysbrain.controllers.AppViewController;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemAttributes;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemSolution;
import org.belritia.caile.modules.readingtutorial.protocols.ReadingTutorialCommandProtocol;

public class DeliverGuidedReadingProblem extends DynamicBehavior
{
    /**
     * These three fields are also read by buildBehavior, which the inner evaluator calls, so every
     * evaluator in the chain works on the same agent, utils and problem as this instance.
     */
    private final Agent owner;
    private final BehaviorUtils utils;
    private final ReadingProblem problem;
    
    public DeliverGuidedReadingProblem(Agent owner, BehaviorUtils utils, ReadingProblem problem)
    {
        this.owner = owner;
        this.utils = utils;
        this.problem = problem;
    }
    
    @Override
    public Behavior createBehavior()
    {
        // The capability is released before the problem is administered and taken back after it.
        // The first evaluator starts with all three hint levels at 1, so the first mistake on any
        // part of the answer gets a general hint rather than the answer itself.
        return utils.doInSequence(
            utils.releaseCapabilities(owner, AppViewController.TAB_CAP),
            utils.administerNewReadingProblem(owner, problem),
            utils.acquireCapabilities(owner, AppViewController.TAB_CAP),
            new EvaluateProblemSolution(owner, utils, problem, 1, 1, 1));
    }
    
    /**
     * Grades one submission and decides what happens next. An instance never changes, so progress
     * between attempts is carried only by the three hint levels it passes to the next evaluator.
     */
    private class EvaluateProblemSolution extends DynamicBehavior
    {
        /**
         * Sentinel given to the blackboard lookup as its default, so the evaluator can tell that
         * nothing has been submitted yet apart from a real XML payload.
         */
        private static final String defaultValue = "____default____";
        /**
         * Prompt identifiers, one for each kind of message sent to the owner; they are separate
         * from the text the learner sees.
         */
        private static final String PROBLEM_RESULTS_PROMPT = "reading-problem-results-prompt";
        private static final String SOURCE_CONCEPT_HINT_LEVEL_1 = "source-concept-hint-level-1";
        private static final String SOURCE_CONCEPT_HINT_LEVEL_2 = "source-concept-hint-level-2";
        private static final String TARGET_CONCEPT_HINT_LEVEL_1 = "target-concept-hint-level-1";
        private static final String TARGET_CONCEPT_HINT_LEVEL_2 = "target-concept-hint-level-2";
        private static final String SIGN_HINT_LEVEL_1 = "sign-hint-level-1";
        private static final String SIGN_HINT_LEVEL_2 = "sign-hint-level-2";
        private static final String CORRECT_NOTIFICATION = "correct-notification";
        
        private final Agent owner;
        private final BehaviorUtils utils;
        private final ReadingProblem problem;
        /**
         * In the shown code each level is only ever 1 or 2. At 1, the next mistake on that part
         * gets a general hint and the level rises to 2. At 2, the answer is revealed and the level
         * stays at 2.
         */
        private final int sourceConceptHintLevel;
        private final int targetConceptHintLevel;
        private final int signHintLevel;
        
        public EvaluateProblemSolution(
            Agent owner,
            BehaviorUtils utils,
            ReadingProblem problem,
            int sourceConceptHintLevel,
            int targetConceptHintLevel,
            int signHintLevel)
        {
            this.owner = owner;
            this.utils = utils;
            this.problem = problem;
            this.sourceConceptHintLevel = sourceConceptHintLevel;
            this.targetConceptHintLevel = targetConceptHintLevel;
            this.signHintLevel = signHintLevel;
        }

        @Override
        public Behavior createBehavior()
        {
            // Reads the latest submission XML from the owner's submission namespace. buildBehavior
            // removes this key before each hint is sent, so a value found here was submitted after
            // the last feedback.
            String solutionXml =
                context.blackboard.get(
                    LastProblemSubmission.getNamespaceFor(owner),
                    "last-reading-problem-submission-key",
                    defaultValue);
            
            // When nothing has been submitted yet, the method returns a copy of this evaluator
            // with the same levels, so evaluation is tried again instead of ending.
            if (solutionXml.equals(defaultValue))
            {
                return 
                    new EvaluateProblemSolution(
                        owner, utils, problem,
                        sourceConceptHintLevel, targetConceptHintLevel,
                        signHintLevel);
            }
            
            try
            {
                StringReader reader = new StringReader(solutionXml);
                // Parses the stored XML into a solution. A malformed payload throws
                // XMLStreamException, which the catch block below handles.
                ReadingProblemSolution submission = ReadingProblemSolution.readXml(reader);
                reader.close();
                
                // A submission whose problem id differs from this problem is not graded; control
                // falls through to the copy of this evaluator returned after this block.
                if (submission.getProblemId().equals(problem.getIdentifier()))
                {
                    // A fully correct answer ends the chain. A conversation is started and the
                    // praise prompt is sent, and no further evaluator is queued.
                    if (problem.isCorrect(submission))
                    {
                        return utils.doInSequence(
                            utils.startConversation(owner),
                            utils.sendContinuePrompt(owner, new Prompt(CORRECT_NOTIFICATION, "Correct! Nice work.")));
                    }
                    
                    // Each part of the submitted link is checked on its own: the two concepts by
                    // name and the sign with ==. These three flags decide both the feedback text
                    // and which hint is sent.
                    boolean sourceConceptIsCorrect = problem.getSolution().getSource().getName().equals(submission.getLink().getSource().getName());
                    boolean targetConceptIsCorrect = problem.getSolution().getTarget().getName().equals(submission.getLink().getTarget().getName());
                    boolean signIsCorrect = (problem.getSolution().getSign() == submission.getLink().getSign());
                    
                    boolean twoRight = false;
                    boolean oneRight = false;
                    
                    // collect information about problems
                    String introText = "";
                    // Two or more correct parts select the "close" message, for example source and
                    // sign right but target wrong. All three wrong gets the fixed three-item list.
                    // Every other case, with exactly one part right, gets the "couple of problems"
                    // message.
                    if ((sourceConceptIsCorrect && (targetConceptIsCorrect || signIsCorrect)) ||
                        (targetConceptIsCorrect && signIsCorrect))
                    {
                        introText = "You're close! But you don't have the answer right yet.";
                        twoRight = true;
                    }
                    else if (!sourceConceptIsCorrect && !targetConceptIsCorrect && !signIsCorrect)
                    {
                        introText = "You didn't get the answer right. Let's see if I can help. The main problems are:<br /><br />" +
                            "     1. You don't have the right source concept.<br />" +
                            "     2. You don't have the right target concept.<br />" +
                            "     3. You haven't selected the right link effect.";
                    }
                    else
                    {
                        introText = "Your answer has a couple of problems. Let's take a look.";
                        oneRight = true;
                    }
                    
                    // add issues collected above
                    if (twoRight)
                    {
                        // With two parts right, the single false flag decides which sentence
                        // completes "The main problem is that". For example, a wrong target gives
                        // "...that you haven't selected the right target concept."
                        introText += "<br /><br />The main problem is that ";
                        if (!sourceConceptIsCorrect) introText += "you haven't selected the right source concept.";
                        if (!targetConceptIsCorrect) introText += "you haven't selected the right target concept.";
                        if (!signIsCorrect) introText += "you haven't picked the right link effect.";
                    }
                    else if (oneRight)
                    {
                        // index numbers only the wrong parts, in order. For example, with only the
                        // target right the list reads 1 for the source and 2 for the link effect.
                        int index = 1;
                        introText += "<br /><br />The main problems are:<br /><br />";
                        if (!sourceConceptIsCorrect) introText += "     " + (index++) + " You don't have the right source concept.<br />";
                        if (!targetConceptIsCorrect) introText += "     " + (index++) + " You haven't selected the right target concept.<br />";
                        if (!signIsCorrect) introText += "     " + (index++) + " You haven't picked the right link effect.<br />";
                    }

                    // compose results prompt
                    Prompt introPrompt = new Prompt(PROBLEM_RESULTS_PROMPT, introText);

                    // handle source concept first
                    if (!sourceConceptIsCorrect)
                    {
                        // Level 1 explains the problem's presentation, adds the passive voice when
                        // the voice is not ACTIVE, and points to the teacher's guide. It then
                        // raises the source level to 2.
                        if (sourceConceptHintLevel == 1)
                        {
                            String hint = "To answer this question correctly, you have to understand the <b>" +
                                Presentation.asString(problem.getAttributes().getPresentation()) +
                                "</b> presentation of cause-and-effect relationships. ";

                            if (problem.getAttributes().getVoice() == ReadingProblemAttributes.Voice.ACTIVE)
                            {
                                hint += "The teacher's guide has a page explaining how to read these types of text passages. Read the page, and then try answering again.";
                            }
                            else
                            {
                                hint += "You should also understand what it means when causal relations are explained using <b>the passive voice</b>. The teacher's guide has pages explaining both of these. Take a look at these pages, and then try answering again.";
                            }

                            return buildBehavior(
                                utils.sendContinuePrompt(owner, introPrompt),
                                utils.sendContinuePrompt(owner, new Prompt(SOURCE_CONCEPT_HINT_LEVEL_1, hint)),
                                sourceConceptHintLevel + 1, targetConceptHintLevel, signHintLevel);
                        }
                        else
                        {
                            // Level 2 names the correct source and keeps the level at 2, so every
                            // later wrong source gets this same reveal.
                            String hint = "The correct source concept is " +
                                problem.getSolution().getSource().getName() +
                                ". Enter that into the first concept selection box, and try the problem again.";
                            return buildBehavior(
                                utils.sendContinuePrompt(owner, introPrompt),
                                utils.sendContinuePrompt(owner, new Prompt(SOURCE_CONCEPT_HINT_LEVEL_2, hint)),
                                sourceConceptHintLevel, targetConceptHintLevel, signHintLevel);
                        }
                    }
                    else if (!targetConceptIsCorrect)
                    {
                        if (targetConceptHintLevel == 1)
                        {
                            // This branch is reached only when the source is correct, so the hint
                            // can name the source as already found.
                            String hint = "Take another look at this problem. You've gotten the correct source concept, " +
                                problem.getSolution().getSource().getName() +
                                ". So, now you have to figure out which concept " +
                                problem.getSolution().getSource().getName() +
                                " is affecting. Try again.";
                            return buildBehavior(
                                utils.sendContinuePrompt(owner, introPrompt),
                                utils.sendContinuePrompt(owner, new Prompt(TARGET_CONCEPT_HINT_LEVEL_1, hint)),
                                sourceConceptHintLevel, targetConceptHintLevel + 1, signHintLevel);
                        }
                        else
                        {
                            // The verb placed between the two concept names comes from
                            // Presentation.affect using the source's plurality, so it agrees with
                            // the source concept.
                            String hint = "The correct target concept is " +
                                problem.getSolution().getTarget().getName() +
                                ". Enter that into the second concept selection box, and try to figure out how " +
                                problem.getSolution().getSource().getName() +
                                " " + Presentation.affect(problem.getSolution().getSource().getPlurality()) + " " +
                                problem.getSolution().getTarget().getName() +
                                ".";
                            return buildBehavior(
                                utils.sendContinuePrompt(owner, introPrompt),
                                utils.sendContinuePrompt(owner, new Prompt(TARGET_CONCEPT_HINT_LEVEL_2, hint)),
                                sourceConceptHintLevel, targetConceptHintLevel, signHintLevel);
                        }
                    }
                    else if (!signIsCorrect)
                    {
                        if (signHintLevel == 1)
                        {
                            String hint = "";

                            // A passage that explains the source decreasing gets its own hint and
                            // returns at once. Otherwise, non-standard vocabulary gets a hint
                            // about the vocabulary word, and standard wording gets the
                            // increase-or-decrease question.
                            if (problem.getAttributes().getSourceEffect() == CausalQuestion.Effect.DECREASES)
                            {
                                hint = "This problem is tricky because the text passage explains the causal relation by explaining what happens when " + problem.getSolution().getSource().getName() + " decreases. The teacher's guide can help you here. There is a page called <b>When the Source Concept Decreases</b> that explains how to figure out what the causal relation is in this type of text passage. Take a look at that page, and try again.";
                                return buildBehavior(
                                    utils.sendContinuePrompt(owner, introPrompt),
                                    utils.sendContinuePrompt(owner, new Prompt(SIGN_HINT_LEVEL_1, hint)),
                                    sourceConceptHintLevel, targetConceptHintLevel, signHintLevel + 1);
                            }
                            else if (problem.getAttributes().getVocabulary() != ReadingProblemAttributes.CausalVocabulary.STANDARD)
                            {
                                hint = "To figure out the answer to this problem, you have to think about what <b>" +
                                    problem.getAttributes().getVocabularyWord() + "</b> means. " +
                                    "Does it mean increase or decrease? " +
                                    "For more information, go ahead and take a look at the Teacher's Guide page called <b>Thinking About the Situation</b> and try again.";
                            }
                            else
                            {
                                hint = "Take a look at this problem. Does it have the word increase in it, or decrease?";
                            }

                            return buildBehavior(
                                utils.sendContinuePrompt(owner, introPrompt),
                                utils.sendContinuePrompt(owner, new Prompt(SIGN_HINT_LEVEL_1, hint)),
                                sourceConceptHintLevel, targetConceptHintLevel, signHintLevel + 1);
                        }
                        else
                        {
                            // The revealed effect is always worded with PLURAL plurality, whatever
                            // the plurality of the concepts.
                            String hint = "The correct link effect for this problem is " +
                                Presentation.getEffectString(problem.getSolution().getSign(), Entity.Plurality.PLURAL) +
                                ". Select that from the options in the <b>effect</b> selector.";
                            return buildBehavior(
                                utils.sendContinuePrompt(owner, introPrompt),
                                utils.sendContinuePrompt(owner, new Prompt(SIGN_HINT_LEVEL_2, hint)),
                                sourceConceptHintLevel, targetConceptHintLevel, signHintLevel);
                        }
                    }
                    
                    return null;
                }
                
                // On a mismatched problem id the evaluator tries again with the same levels, and
                // it does not remove the stored submission.
                return new EvaluateProblemSolution(
                    owner, utils, problem,
                    sourceConceptHintLevel, targetConceptHintLevel, signHintLevel);
            }
            catch (XMLStreamException e)
            {
                // Throwables.propagate always throws, wrapping the checked exception in a
                // RuntimeException, so the return below is not reached.
                Throwables.propagate(e);
                return null;
            }
        }
    }
    
    /**
     * Builds one feedback round followed by the next attempt, and the order of steps matters.
     * Inside a conversation, submissions are blocked, the new-submission event is published and
     * the stored submission is removed before the intro and hint are sent. This keeps the next
     * evaluator from grading the answer just discussed again. Afterwards submissions are allowed
     * again, the sequence waits for a new one, and then it evaluates with the new levels; for
     * example, the source level goes from 1 to 2 after the first wrong source.
     */
    private Behavior buildBehavior(
        Behavior introBehavior,
        Behavior behavior,
        int newSourceConceptHintLevel,
        int newTargetConceptHintLevel,
        int newSignHintLevel)
    {
        return utils.doInSequence(
            utils.doInConversation(
                owner,
                utils.doInSequence(
                    utils.blockReadingProblemSubmissions(owner),
                    utils.publishEvent(new ReadingTutorialCommandProtocol.AllowNewProblemSubmissionEvent(utils.readingTutorialActivity, owner)),
                    utils.removeBlackboardKey(
                        LastProblemSubmission.getNamespaceFor(owner),
                        "last-reading-problem-submission-key"),
                    introBehavior,
                    behavior)),
            utils.allowReadingProblemSubmissions(owner),
            utils.enableAndWaitForReadingProblemSubmission(owner, problem),
            new EvaluateProblemSolution(
                owner, utils, problem,
                newSourceConceptHintLevel, newTargetConceptHintLevel,
                newSignHintLevel));
    }
}
