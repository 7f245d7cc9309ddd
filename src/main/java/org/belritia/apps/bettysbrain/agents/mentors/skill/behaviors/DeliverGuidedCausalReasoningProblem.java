/*
 * Runs one causal reasoning problem for a student and coaches them until they submit a fully
 * correct solution. The outer behavior frees the tab capability, hands out the problem, takes the
 * capability back, then starts an evaluator. Each evaluator reads the latest submission from the
 * owner's blackboard, grades it, plays a graduated hint, and chains a fresh evaluator built with
 * the updated hint levels and chain position, so progress is carried in constructor arguments, not
 * in mutable fields. The two walker classes are multiple-choice prompts that keep asking about one
 * causal link until the expected answer is picked, then finish on the next continue.
 */
package org.belritia.apps.bettysbrain.agents.mentors.skill.behaviors;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.Presentation;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.sensors.causalreasoningtutorial.LastProblemSubmission;
import org.belritia.apps.bettysbrain.controllers.AppViewController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.conversation.behaviors.SendMultipleChoicePrompt;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalPath;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblemSolution;
import org.belritia.caile.modules.causalreasoningtutorial.protocols.CausalReasoningTutorialCommandProtocol;
import org.belritia.caile.services.EventBusService;

/**
 * A dynamic behavior whose built behavior is the whole problem delivery. The three fields are set
 * once here and handed unchanged to the first evaluator, which passes them on to every evaluator
 * created after it, so all rounds grade against the same problem and speak through the same agent.
 */
public class DeliverGuidedCausalReasoningProblem extends DynamicBehavior
{
    /**
     * The agent acting as mentor: it is the actor for every prompt and capability step, and
     * LastProblemSubmission.getNamespaceFor(owner) gives the blackboard namespace where
     * submissions are looked up and later removed.
     */
    private final Agent owner;
    private final BehaviorUtils utils;
    private final CausalReasoningProblem problem;
    
    /**
     * Only stores its arguments; no behavior is assembled until createBehavior runs, so the same
     * instance holds no per-round state.
     */
    public DeliverGuidedCausalReasoningProblem(Agent owner,
                                               BehaviorUtils utils,
                                               CausalReasoningProblem problem)
    {
        this.owner = owner;
        this.utils = utils;
        this.problem = problem;
    }
    
    @Override
    public Behavior createBehavior()
    {
        // Order matters: the tab capability is released before the problem is administered and
        // acquired again afterwards, and only then does grading start. The first evaluator starts
        // at link-selection level 1, chain-count level 1 and chain position 0, which are the first
        // rungs of each hint ladder used below.
        return utils.doInSequence(utils.releaseCapabilities(owner,
                                                            AppViewController.TAB_CAP),
                                  utils.administerNewCausalReasoningProblem(owner,
                                                                            problem),
                                  utils.acquireCapabilities(owner,
                                                            AppViewController.TAB_CAP),
                                  new EvaluateProblemSolution(owner,
                                                              utils,
                                                              problem,
                                                              1,
                                                              1,
                                                              0));
    }
    
    /**
     * One grading round. Its only state is the three counters; each round returns either a closing
     * praise behavior or a hint sequence that ends in a new evaluator holding advanced counters. A
     * series of wrong attempts therefore becomes a chain of separate instances rather than a loop
     * over shared fields.
     */
    private class EvaluateProblemSolution extends DynamicBehavior
    {
        /**
         * Sentinel returned by the blackboard lookup when nothing is stored under the submission
         * key. It is compared with equals, so any stored submission whose text is exactly this
         * string is treated as no submission at all.
         */
        private static final String defaultValue = "____default____";
        
        /**
         * Prompt identifiers. Each hint family has its own fixed id while the shown text is built
         * per case, so several different texts can share one id within a round.
         */
        private static final String PROBLEM_RESULTS_PROMPT = "causal-reasoning-problem-result-prompt";
        
        /**
         * The three link-selection ids match the three rungs of the link-selection ladder; the
         * level fields below decide which rung is used on a given attempt.
         */
        private static final String LINK_SELECTION_HINT_LEVEL_1 = "link-selection-hint-level-1";
        private static final String LINK_SELECTION_HINT_LEVEL_2 = "link-selection-hint-level-2";
        private static final String LINK_SELECTION_HINT_LEVEL_3 = "link-selection-hint-level-3";
        
        /**
         * Ids for the three rungs of the chain-count ladder, used only when the links are right
         * but the number of causal chains is not.
         */
        private static final String NUM_PATHS_HINT_LEVEL_1 = "num-paths-hint-level-1";
        private static final String NUM_PATHS_HINT_LEVEL_2 = "num-paths-hint-level-2";
        private static final String NUM_PATHS_HINT_LEVEL_3 = "num-paths-hint-level-3";
        
        /**
         * Ids for the three answer-explanation branches: one answer link, one chain of several
         * links, and several chains.
         */
        private static final String SINGLE_LINK_HINT = "single-link-hint";
        private static final String SINGLE_PATH_HINT = "single-path-hint";
        private static final String MULTI_PATH_HINT = "multi-path-hint";
        
        private static final String CORRECT_NOTIFICATION = "correct-notification";
        
        /**
         * Choice ids for the per-chain question in the multi-chain branch. They double as keys in
         * the map that picks which behavior follows the student's pick, so each id must appear
         * both in a Choice and in that map.
         */
        private static final String INCREASE_CHOICE = "increase-choice";
        private static final String DECREASE_CHOICE = "decrease-choice";
        private static final String NOT_SURE_CHOICE = "not-sure-choice";
        
        private final Agent owner;
        private final BehaviorUtils utils;
        private final CausalReasoningProblem problem;
        
        /**
         * Both ladders run from 1 to 3. Levels 1 and 2 move up by one when their hint is shown,
         * while level 3 is passed on unchanged, so the most direct hint repeats on every later
         * wrong attempt. Example: three wrong link submissions show levels 1, 2, 3, and a fourth
         * shows level 3 again.
         */
        private final int linkSelectionHintLevel;
        private final int numPathsHintLevel;
        /**
         * How many links of the single answer chain have already been walked through, starting at
         * 0. It only moves in the single-chain branch, goes up by one per attempt there, and stops
         * once it equals the number of answer links.
         */
        private final int distanceThroughSinglePath;
        
        /**
         * Stores the problem and the counters for this round; the default constructor in the outer
         * class passes 1, 1, 0, and buildBehavior passes the next values.
         */
        public EvaluateProblemSolution(Agent owner,
                                       BehaviorUtils utils,
                                       CausalReasoningProblem problem,
                                       int linkSelectionHintLevel,
                                       int numPathsHintLevel,
                                       int distanceThroughSinglePath)
        {
            this.owner = owner;
            this.utils = utils;
            this.problem = problem;
            this.linkSelectionHintLevel = linkSelectionHintLevel;
            this.numPathsHintLevel = numPathsHintLevel;
            this.distanceThroughSinglePath = distanceThroughSinglePath;
        }
        
        @Override
        public Behavior createBehavior()
        {
            // Reads the stored submission XML under the owner's namespace, falling back to the
            // sentinel. buildBehavior removes this same key at the start of every hint round, so a
            // submission that has been graded is not found again by the next evaluator.
            String solutionXml = context.blackboard.get(LastProblemSubmission.getNamespaceFor(owner),
                                                        "last-causal-reasoning-problem-submission-key",
                                                        defaultValue);
            
            if (solutionXml.equals(defaultValue))
            {
                // Nothing submitted yet: returns a copy of this evaluator with identical counters,
                // so the lookup simply runs again on the next execution without advancing any hint
                // ladder.
                return new EvaluateProblemSolution(owner,
                                                   utils,
                                                   problem,
                                                   linkSelectionHintLevel,
                                                   numPathsHintLevel,
                                                   distanceThroughSinglePath);
            }
            
            try
            {
                StringReader reader = new StringReader(solutionXml);
                // Parses the submission from the XML string; a malformed document raises
                // XMLStreamException, which is handled by the catch at the end of this method.
                CausalReasoningProblemSolution submission = CausalReasoningProblemSolution.readXml(reader);
                reader.close();
                
                // A submission for a different problem is not graded: the same counters are passed
                // on and the stored key is left in place, so no hint is shown for it.
                if (!submission.getProblemId().equals(problem.getIdentifier()))
                {
                    return new EvaluateProblemSolution(owner,
                                                       utils,
                                                       problem,
                                                       linkSelectionHintLevel,
                                                       numPathsHintLevel,
                                                       distanceThroughSinglePath);
                }
                
                if (problem.isCorrect(submission))
                {
                    // Fully correct: a new conversation is started and only a praise prompt is
                    // played. No further evaluator follows in this sequence, so the delivery of
                    // the problem ends here.
                    return utils.doInSequence(utils.startConversation(owner),
                                              utils.sendContinuePrompt(owner,
                                                                       new Prompt(CORRECT_NOTIFICATION,
                                                                                  "Correct! Nice work.")));
                }
                else
                {
                    // The three partial checks decide both the wording of the intro and which hint
                    // ladder runs below; they are only consulted when the submission as a whole is
                    // not correct.
                    boolean answerIsCorrect = problem.answerIsCorrect(submission);
                    boolean correctLinksSelected = problem.answerHasCorrectLinksSelected(submission);
                    boolean correctNumCausalPaths = problem.answerHasCorrectNumCausalPaths(submission);
                    
                    boolean twoRight = false;
                    boolean oneRight = false;
                    
                    String introText = "";
                    
                    // Taken when at least two of the three checks pass. Example: answer right,
                    // links right, count wrong passes through the first clause; links right and
                    // count right with the answer wrong passes through the second clause.
                    if ((answerIsCorrect && (correctLinksSelected || correctNumCausalPaths)) ||
                        (correctLinksSelected && correctNumCausalPaths))
                    {
                        introText = "You're close! But you don't have the answer right yet.";
                        twoRight = true;
                    }
                    else if (!answerIsCorrect && !correctLinksSelected && !correctNumCausalPaths)
                    {
                        // All three checks fail: this intro already lists every problem, and
                        // neither flag is set, so nothing is appended to it below.
                        introText = "You didn't get the answer right. Let's see if I can help. The " +
                                    "main problems are:<br /><br />     1. You don't have the right " +
                                    "answer to the causal question.<br />     2. You haven't " +
                                    "selected the right links on the causal map.<br />     3. You " +
                                    "haven't picked the right number of causal chains.";
                    }
                    else
                    {
                        // The remaining case is exactly one passing check, so the list appended
                        // below holds two numbered items.
                        introText = "Your answer has a couple of problems. Let's take a look.";
                        oneRight = true;
                    }
                    
                    if (twoRight)
                    {
                        // With two checks passing, one check fails, so one of the three clauses
                        // below completes this sentence.
                        introText += "<br /><br />The main problem is that ";
                        
                        if (!answerIsCorrect)
                        {
                            introText += "you don't have the right answer to the causal question.";
                        }
                        if (!correctLinksSelected)
                        {
                            introText += "you haven't selected the right links on the causal map.";
                        }
                        if (!correctNumCausalPaths)
                        {
                            introText += "you haven't picked the right number of causal chains.";
                        }
                    }
                    else if (oneRight)
                    {
                        // Numbers the failing items starting from 1 and increments after each use.
                        // Example: only the links are right, so item 1 is the answer and item 2 is
                        // the chain count, with no gap in the numbering.
                        int index = 1;
                        introText += "<br /><br />The main problems are:<br /><br />";
                        
                        if (!answerIsCorrect)
                        {
                            introText += "     " + index++ + " You don't have the right answer to " +
                                         "the causal question.<br />";
                        }
                        if (!correctLinksSelected)
                        {
                            introText += "     " + index++ + " You haven't selected the right " +
                                         "links on the causal map.<br />";
                        }
                        if (!correctNumCausalPaths)
                        {
                            introText += "     " + index++ + " You haven't picked the right " +
                                         "number of causal chains.<br />";
                        }
                    }
                    
                    // Every hint path below plays this intro first, passing it to buildBehavior as
                    // the first behavior of the round.
                    Prompt introPrompt = new Prompt(PROBLEM_RESULTS_PROMPT,
                                                    introText);
                    
                    // The question's source and target names are reused in most of the hint texts
                    // that follow.
                    String sourceConceptName = problem.getQuestion().getSourceEntity().getName();
                    String targetConceptName = problem.getQuestion().getTargetEntity().getName();
                    
                    // Hints follow a priority: wrong links first, then a wrong chain count, and
                    // only when both are right, the answer itself. While links are wrong, the
                    // chain-count level and chain position are passed on untouched, so they still
                    // start from where they were once the links are fixed.
                    if (!correctLinksSelected)
                    {
                        // level 1: instruct student on the method for selecting links necessary to answer the question.
                        // level 2: instruct student on types of link selection errors or omissions.
                        // level 3: instruct student on correct links that should have been selected.
                        
                        if (linkSelectionHintLevel == 1)
                        {
                            // Level 1 gives only the general method, naming the source and target
                            // but no specific link.
                            String linkSelectionHint = "To answer this question correctly, you have " +
                                                       "to look at the " + sourceConceptName + " " +
                                                       "and " + targetConceptName + " concepts on " +
                                                       "the map. Then, you have to find all of " +
                                                       "the ways to follow the links from " +
                                                       sourceConceptName + " to " +
                                                       targetConceptName + ". Finally, you need " +
                                                       "to select every link that you have to " +
                                                       "pass through as you move from " +
                                                       sourceConceptName + " to " +
                                                       targetConceptName +
                                                       ".<br /><br />Think about that, and try again.";
                            
                            // buildBehavior plays the intro and this hint inside a conversation,
                            // waits for a new submission, and builds the next evaluator with the
                            // link level raised to 2.
                            return buildBehavior(utils.sendContinuePrompt(owner,
                                                                          introPrompt),
                                                 utils.sendContinuePrompt(owner,
                                                                          new Prompt(LINK_SELECTION_HINT_LEVEL_1,
                                                                                     linkSelectionHint)),
                                                 linkSelectionHintLevel + 1,
                                                 numPathsHintLevel,
                                                 distanceThroughSinglePath);
                        }
                        else if (linkSelectionHintLevel == 2)
                        {
                            // The sizes split level 2 into three cases: nothing selected, some
                            // wrong links selected, or only right links selected with some still
                            // missing.
                            int numCorrectlySelectedLinks = problem.getCorrectSelectedLinks(submission).size();
                            int numIncorrectlySelectedLinks = problem.getIncorrectSelectedLinks(submission).size();
                            
                            // Both counts zero means the student selected no links at all.
                            if (numCorrectlySelectedLinks + numIncorrectlySelectedLinks == 0)
                            {
                                String linkSelectionHint = "You still haven't selected the right " +
                                                           "links on the causal map. In fact, you " +
                                                           "haven't selected any links, yet. The " +
                                                           "causal map definitiely has one or more " +
                                                           "links that can be used to answer the " +
                                                           "causal question in this problem. Try " +
                                                           "to figure out which ones they are. Try " +
                                                           "again.";
                                
                                return buildBehavior(utils.sendContinuePrompt(owner,
                                                                              introPrompt),
                                                     utils.sendContinuePrompt(owner,
                                                                              new Prompt(LINK_SELECTION_HINT_LEVEL_2,
                                                                                         linkSelectionHint)),
                                                     linkSelectionHintLevel + 1,
                                                     numPathsHintLevel,
                                                     distanceThroughSinglePath);
                            }
                            else if (numIncorrectlySelectedLinks > 0)
                            {
                                // Some selected links are wrong: each wrong link is named so the
                                // student can de-select it, whatever the state of missing links.
                                String linkSelectionHint = "You still haven't selected the right " +
                                                           "links on the causal map. Part of the " +
                                                           "problem is that you have selected some " +
                                                           "links that are not supposed to be " +
                                                           "selected. De-select these links as I " +
                                                           "tell you what they are:<br /><br />";
                                
                                // Copied into a new list so removing from it leaves the problem's
                                // own result alone. The first wrong link is joined to the opening
                                // text and the rest get one prompt each. Example: three wrong
                                // links give one opening prompt naming link one, two prompts for
                                // links two and three, then a closing prompt.
                                List<CausalLink> incorrectSelectedLinks = Lists.newArrayList(problem.getIncorrectSelectedLinks(submission));
                                        
                                linkSelectionHint += Presentation.getLinkString(incorrectSelectedLinks.remove(0));
                                
                                List<Behavior> promptBehaviors = Lists.newArrayList();
                                promptBehaviors.add(utils.sendContinuePrompt(owner,
                                                                             new Prompt(LINK_SELECTION_HINT_LEVEL_2,
                                                                                        linkSelectionHint)));
                                
                                for (CausalLink link : incorrectSelectedLinks)
                                {
                                    promptBehaviors.add(utils.sendContinuePrompt(owner,
                                                                                 new Prompt(LINK_SELECTION_HINT_LEVEL_2,
                                                                                            Presentation.getLinkString(link))));
                                }
                                promptBehaviors.add(utils.sendContinuePrompt(owner,
                                                                             new Prompt(LINK_SELECTION_HINT_LEVEL_2,
                                                                                        "Once you de-select these links, try again.")));
                                
                                // The prompts are played as a Sequence after the intro, and the
                                // link level moves to 3 as in the other level-2 cases.
                                return buildBehavior(utils.sendContinuePrompt(owner,
                                                                              introPrompt),
                                                     new Sequence(promptBehaviors),
                                                     linkSelectionHintLevel + 1,
                                                     numPathsHintLevel,
                                                     distanceThroughSinglePath);
                            }
                            else
                            {
                                // Reached only when every selected link is right but the set is
                                // still wrong, so the hint says links are missing without naming
                                // them.
                                String linkSelectionHint = "You still haven't selected the right " +
                                                           "links on the causal map. Everything " +
                                                           "that you have selected so far is right, " +
                                                           "but there are some more that you need to " +
                                                           "select. Try to figure out which ones " +
                                                           "you still need to select, and try " +
                                                           "again.";
                                
                                return buildBehavior(utils.sendContinuePrompt(owner,
                                                                              introPrompt),
                                                     utils.sendContinuePrompt(owner,
                                                                              new Prompt(LINK_SELECTION_HINT_LEVEL_2,
                                                                                         linkSelectionHint)),
                                                     linkSelectionHintLevel + 1,
                                                     numPathsHintLevel,
                                                     distanceThroughSinglePath);
                            }
                        }
                        else
                        {
                            // Level 3 reveals the full set of answer links.
                            String linkSelectionHint = "You still haven't selected the right " +
                                                       "links on the causal map. To answer this " +
                                                       "question correctly, here are " +
                                                       "the only links that should be " +
                                                       "selected:<br /><br />";
                            
                            // Same copy-then-remove layout as the wrong-link list: the first
                            // answer link goes into the heading prompt and each remaining link
                            // gets its own prompt.
                            List<CausalLink> correctLinks = Lists.newArrayList(problem.getLinksInAnswer());
                                    
                            linkSelectionHint += Presentation.getLinkString(correctLinks.remove(0));
                            
                            List<Behavior> promptBehaviors = Lists.newArrayList();
                            promptBehaviors.add(utils.sendContinuePrompt(owner,
                                                                         new Prompt(LINK_SELECTION_HINT_LEVEL_3,
                                                                                    linkSelectionHint)));
                            
                            for (CausalLink link : correctLinks)
                            {
                                promptBehaviors.add(utils.sendContinuePrompt(owner,
                                                                             new Prompt(LINK_SELECTION_HINT_LEVEL_3,
                                                                                        Presentation.getLinkString(link))));
                            }
                            // Closing prompt tells the student these are all the links passed
                            // through from source to target.
                            promptBehaviors.add(utils.sendContinuePrompt(owner,
                                                                         new Prompt(LINK_SELECTION_HINT_LEVEL_3,
                                                                                    "If you start " +
                                                                                    "at " +
                                                                                    sourceConceptName +
                                                                                    " and follow " +
                                                                                    "the links " +
                                                                                    "arrows to " +
                                                                                    "get to " +
                                                                                    targetConceptName +
                                                                                    ", these are " +
                                                                                    "all of the " +
                                                                                    "links that " +
                                                                                    "you could " +
                                                                                    "pass through. " +
                                                                                    "Make sure " +
                                                                                    "you've marked " +
                                                                                    "these links, " +
                                                                                    "and try again.")));
                            
                            // The link level is passed on unchanged, so this full reveal repeats
                            // on each later attempt while the links stay wrong.
                            return buildBehavior(utils.sendContinuePrompt(owner,
                                                                          introPrompt),
                                                 new Sequence(promptBehaviors),
                                                 linkSelectionHintLevel,
                                                 numPathsHintLevel,
                                                 distanceThroughSinglePath);
                        }
                    }
                    else if (!correctNumCausalPaths)
                    {
                        // level 1: ask students how many chains go from the source to the target. ask them to try again after looking at the map.
                        // level 2: tell the student if they are too high or too low.
                        // level 3: tell the student the right answer. ask them to try again.
                        
                        if (numPathsHintLevel == 1)
                        {
                            // Chain-count level 1 defines a causal chain in terms of the source
                            // and target and asks the student to count them.
                            String numPathsHint = "To answer this question correctly, you have to " +
                                                  "figure out how many different causal chains " +
                                                  "are important for answering this question. A " +
                                                  "causal chain is a way to start at " +
                                                  sourceConceptName + ", follow link arrows, and " +
                                                  "get to " + targetConceptName + ". See if you " +
                                                  "can figure out how many chains there are, and " +
                                                  "try again.";
                            
                            return buildBehavior(utils.sendContinuePrompt(owner,
                                                                          introPrompt),
                                                 utils.sendContinuePrompt(owner,
                                                                          new Prompt(NUM_PATHS_HINT_LEVEL_1,
                                                                                     numPathsHint)),
                                                 linkSelectionHintLevel,
                                                 numPathsHintLevel + 1,
                                                 distanceThroughSinglePath);
                        }
                        else if (numPathsHintLevel == 2)
                        {
                            // Level 2 says only whether the submitted count is too low or too
                            // high.
                            String numPathsHint = "You still haven't selected the correct number " +
                                                  "of causal chains. Your current answer is too ";
                            
                            // Compares the expected chain count with the submitted one. Example: 3
                            // expected and 2 submitted gives "low"; 2 expected and 3 submitted
                            // gives "high". Any case where the expected count is not greater ends
                            // in "high".
                            if (problem.getPathsInAnswer().size() > submission.getNumCausalPaths())
                            {
                                numPathsHint += "low.";
                            }
                            else
                            {
                                numPathsHint += "high.";
                            }
                            
                            return buildBehavior(utils.sendContinuePrompt(owner,
                                                                          introPrompt),
                                                 utils.sendContinuePrompt(owner,
                                                                          new Prompt(NUM_PATHS_HINT_LEVEL_2,
                                                                                     numPathsHint)),
                                                 linkSelectionHintLevel,
                                                 numPathsHintLevel + 1,
                                                 distanceThroughSinglePath);
                        }
                        else
                        {
                            // Level 3 states the count outright; Presentation.is and
                            // Presentation.pluralize both receive the same count, so the verb and
                            // noun follow it.
                            String numPathsHint = "You still haven't selected the correct number " +
                                                  "of causal chains. The correct answer is " +
                                                  problem.getPathsInAnswer().size() + ". If " +
                                                  "you look at the map, there " +
                                                  Presentation.is(problem.getPathsInAnswer().size()) +
                                                  " " + problem.getPathsInAnswer().size() + " " +
                                                  Presentation.pluralize("way", problem.getPathsInAnswer().size()) +
                                                  " to start at " + sourceConceptName + ", follow " +
                                                  "link arrows, and get to " +
                                                  targetConceptName + ".";
                            
                            // The chain-count level stays at 3, so this answer-revealing hint
                            // repeats on later attempts while the count stays wrong.
                            return buildBehavior(utils.sendContinuePrompt(owner,
                                                                          introPrompt),
                                                 utils.sendContinuePrompt(owner,
                                                                          new Prompt(NUM_PATHS_HINT_LEVEL_3,
                                                                                     numPathsHint)),
                                                 linkSelectionHintLevel,
                                                 numPathsHintLevel,
                                                 distanceThroughSinglePath);
                        }
                    }
                    else
                    {
                        // Links and chain count are right, so only the answer is wrong. Three
                        // cases follow: the answer has one link, it has one chain of several
                        // links, or it has several chains.
                        if (problem.getLinksInAnswer().size() == 1)
                        {
                            // show the reasoning rules, then ask the student to apply them to the single link.
    
                            List<Behavior> behaviors = Lists.newArrayList();
                            
                            // Each case opens by naming the answer the student picked, formatted
                            // with Presentation.answer against the problem's question.
                            behaviors.add(utils.sendContinuePrompt(owner,
                                                                   new Prompt(SINGLE_LINK_HINT,
                                                                              "You've selected the " +
                                                                              "answer " +
                                                                              Presentation.answer(problem.getQuestion(),
                                                                                                  submission.getAnswer()) +
                                                                              ", and that's not " +
                                                                              "right.<br /><br />In " +
                                                                              "this case, there's " +
                                                                              "only 1 link that " +
                                                                              "connects " +
                                                                              sourceConceptName +
                                                                              " to " +
                                                                              targetConceptName +
                                                                              ". So, what you " +
                                                                              "have to do is " +
                                                                              "figure out how to " +
                                                                              "use that link to " +
                                                                              "answer the question.")));
                            
                            // The four one-link rules are split across two continue prompts, rules
                            // 1 and 2 here and rules 3 and 4 next.
                            behaviors.add(utils.sendContinuePrompt(owner,
                                                                   new Prompt(SINGLE_LINK_HINT,
                                                                              "You can answer any " +
                                                                              "1-link question " +
                                                                              "using one of " +
                                                                              "these rules:<br /><br />     " +
                                                                              "1. If the <b>" +
                                                                              "source concept" +
                                                                              "</b> causes an <i>" +
                                                                              "increase</i> in " +
                                                                              "the <b>target " +
                                                                              "concept</b>, then " +
                                                                              "an <i>increase</i> " +
                                                                              "in the source " +
                                                                              "concept will " +
                                                                              "cause an <i>increase" +
                                                                              "</i> in the target " +
                                                                              "concept.<br /><br />" +
                                                                              "     2. If the <b>" +
                                                                              "source concept</b> " +
                                                                              "causes an <i>increase" +
                                                                              "</i> in the <b>target " +
                                                                              "concept</b>, then a " +
                                                                              "<i>decrease</i> in " +
                                                                              "the source concept " +
                                                                              "will cause a " +
                                                                              "<i>decrease</i> in " +
                                                                              "the target concept.")));
                            
                            behaviors.add(utils.sendContinuePrompt(owner,
                                                                   new Prompt(SINGLE_LINK_HINT,
                                                                              "3. If the <b>" +
                                                                              "source concept</b> " +
                                                                              "causes a <i>decrease" +
                                                                              "</i> in the <b>" +
                                                                              "target concept</b>, " +
                                                                              "then an <i>increase" +
                                                                              "</i> in the source " +
                                                                              "concept will cause " +
                                                                              "a <i>decrease</i> in " +
                                                                              "the target concept." +
                                                                              "<br /><br />     " +
                                                                              "4. If the <b>" +
                                                                              "source concept</b> " +
                                                                              "causes a <i>decrease" +
                                                                              "</i> in the <b>" +
                                                                              "target concept</b>, " +
                                                                              "then a <i>decrease" +
                                                                              "</i> in the source " +
                                                                              "concept will cause " +
                                                                              "an <i>increase</i> " +
                                                                              "in the target " +
                                                                              "concept.")));
                            
                            // Ends with an interactive walker that offers three answers and
                            // accepts only the one matching the problem's answer. The link passed
                            // is the first answer link, which is the only one in this case; its
                            // sign is also named in the prompt text.
                            behaviors.add(new WalkStudentThroughSingleLinkReasoning(utils.bus,
                                                                                    owner,
                                                                                    utils.conversationActivity,
                                                                                    new Prompt(SINGLE_LINK_HINT,
                                                                                               "In " +
                                                                                               "this " +
                                                                                               "problem, " +
                                                                                               "the " +
                                                                                               "question " +
                                                                                               "says " +
                                                                                               "that " +
                                                                                               sourceConceptName +
                                                                                               " " +
                                                                                               "is " +
                                                                                               Presentation.activeEffect(problem.getQuestion().getEffect()) +
                                                                                               ", and " +
                                                                                               "the " +
                                                                                               "link " +
                                                                                               "from " +
                                                                                               sourceConceptName +
                                                                                               " " +
                                                                                               "to " +
                                                                                               targetConceptName +
                                                                                               " " +
                                                                                               "is an " +
                                                                                               Presentation.getEffectString(problem.getLinksInAnswer().get(0).getSign(),
                                                                                                                            Entity.Plurality.PLURAL) +
                                                                                               " " +
                                                                                               "link. So " +
                                                                                               "then, " +
                                                                                               "using " +
                                                                                               "the 4 " +
                                                                                               "rules, " +
                                                                                               "what " +
                                                                                               "is " +
                                                                                               "the " +
                                                                                               "correct " +
                                                                                               "answer " +
                                                                                               "to " +
                                                                                               "this " +
                                                                                               "question?"),
                                                                                    problem.getQuestion(),
                                                                                    problem.getLinksInAnswer().get(0),
                                                                                    problem.getAnswer()));
                            
                            // All counters are passed on unchanged, so the same single-link
                            // walkthrough repeats on each later wrong answer.
                            return buildBehavior(utils.sendContinuePrompt(owner,
                                                                          introPrompt),
                                                 new Sequence(behaviors),
                                                 linkSelectionHintLevel,
                                                 numPathsHintLevel,
                                                 distanceThroughSinglePath);
                        }
                        else if (problem.getPathsInAnswer().size() == 1)
                        {
                            // walk the student through one link of the chain per attempt; once every link is covered, give the answer.
    
                            List<Behavior> behaviors = Lists.newArrayList();
                            
                            // The opening prompt is the same on every attempt in this case; only
                            // what follows it depends on the chain position.
                            behaviors.add(utils.sendContinuePrompt(owner,
                                                                   new Prompt(SINGLE_PATH_HINT,
                                                                              "You've selected the " +
                                                                              "answer " +
                                                                              Presentation.answer(problem.getQuestion(),
                                                                                                  submission.getAnswer()) +
                                                                              ", and that's not " +
                                                                              "right.<br /><br />In " +
                                                                              "this case, there's " +
                                                                              "1 causal chain from " +
                                                                              sourceConceptName +
                                                                              " to " +
                                                                              targetConceptName +
                                                                              " in the map. So you " +
                                                                              "have to think " +
                                                                              "through this chain " +
                                                                              "from start to " +
                                                                              "finish, one link at " +
                                                                              "a time.")));
                            
                            // First attempt: asks about the chain's first link. Its expected
                            // answer comes from CausalReasoner over the whole problem map for a
                            // question from that link's source to its target with the question's
                            // effect, and the chain position moves to 1.
                            if (distanceThroughSinglePath == 0)
                            {
                                CausalLink targetLink = problem.getPathsInAnswer().get(0).getCausalLink(0);

                                String text = "The question says " + sourceConceptName + " " +
                                              "is " +
                                              Presentation.activeEffect(problem.getQuestion().getEffect()) +
                                              ". If you follow the chain, you can see that " +
                                              sourceConceptName + " causes " + "an " +
                                              Presentation.getEffectString(targetLink.getSign(), Entity.Plurality.PLURAL) +
                                              " in " + targetLink.getTarget().getName() + ". So, " +
                                              "when " + sourceConceptName + " " +
                                              Presentation.getEffectString(problem.getQuestion().getEffect(),
                                                                           problem.getQuestion().getSourceEntity().getPlurality()) +
                                              ", what will happen to " + targetLink.getTarget().getName() +
                                              "?";
        
                                // The final true argument makes the walker's praise end by telling
                                // the student to use it and try again, since a new submission is
                                // needed to go on.
                                behaviors.add(new WalkStudentThroughSingleLinkReasoningInPath(utils.bus,
                                                                                              owner,
                                                                                              utils.conversationActivity,
                                                                                              new Prompt(SINGLE_PATH_HINT,
                                                                                                         text),
                                                                                              problem.getQuestion().getEffect(),
                                                                                              targetLink,
                                                                                              CausalReasoner.getAnswer(problem.getMap(),
                                                                                                                       new CausalQuestion(targetLink.getSource(),
                                                                                                                                          targetLink.getTarget(),
                                                                                                                                          problem.getQuestion().getEffect())),
                                                                                              true));
                                
                                return buildBehavior(utils.sendContinuePrompt(owner,
                                                                              introPrompt),
                                                     new Sequence(behaviors),
                                                     linkSelectionHintLevel,
                                                     numPathsHintLevel,
                                                     distanceThroughSinglePath + 1);
                            }
                            else if (distanceThroughSinglePath == problem.getLinksInAnswer().size())
                            {
                                behaviors.add(utils.sendContinuePrompt(owner,
                                                                       new Prompt(SINGLE_PATH_HINT,
                                                                                  "Are you not sure " +
                                                                                  "what to do? We've " +
                                                                                  "already figured " +
                                                                                  "out that the " +
                                                                                  "correct answer " +
                                                                                  "is " +
                                                                                  Presentation.answer(problem.getQuestion(),
                                                                                                      problem.getAnswer()) +
                                                                                  ". Just select " +
                                                                                  "that from the " +
                                                                                  "drop-down menu.")));
                                
                                return buildBehavior(utils.sendContinuePrompt(owner,
                                                                              introPrompt),
                                                     new Sequence(behaviors),
                                                     linkSelectionHintLevel,
                                                     numPathsHintLevel,
                                                     distanceThroughSinglePath);
                            }
                            else
                            {
                                // Middle attempt: recaps the links before the current position,
                                // then asks about the link at that zero-based position of the
                                // first answer chain.
                                CausalLink targetLink = problem.getPathsInAnswer().get(0).getCausalLink(distanceThroughSinglePath);
                                CausalQuestion.Effect currentEffect = problem.getQuestion().getEffect();
                                
                                String text = "So far, we've figured out that: ";
                                
                                // Carries the effect along the chain: a DECREASE link inverts it
                                // and any other sign keeps it. Example: starting from an increase
                                // with links signed increase then decrease, the recap says the
                                // first target increases and the second decreases, and the next
                                // question starts from a decrease.
                                for (int i = 0; i < distanceThroughSinglePath; ++i)
                                {
                                    CausalLink link = problem.getPathsInAnswer().get(0).getCausalLink(i);
                                    CausalQuestion.Effect newEffect = currentEffect;
                                    
                                    if (link.getSign() == CausalLink.Sign.DECREASE)
                                    {
                                        newEffect = newEffect.invert();
                                    }
                                    
                                    text += "(" + (i + 1) + ") When " +
                                            link.getSource().getName() + " " +
                                            Presentation.getEffectString(currentEffect,
                                                                         link.getSource().getPlurality()) + ", " +
                                            link.getTarget().getName() + " " +
                                            Presentation.getEffectString(newEffect,
                                                                         link.getTarget().getPlurality()) + ". ";
                                    
                                    // The carried effect becomes the starting effect for the next
                                    // recap step and, after the loop, for the link being asked
                                    // about.
                                    currentEffect = newEffect;
                                }
                                
                                behaviors.add(utils.sendContinuePrompt(owner,
                                                                       new Prompt(SINGLE_PATH_HINT,
                                                                                  text)));
                                
                                // The expected answer is computed on a map holding only this link
                                // and its two ends, so other links cannot change it, and the
                                // question starts from the carried effect rather than the original
                                // one.
                                behaviors.add(new WalkStudentThroughSingleLinkReasoningInPath(utils.bus,
                                                                                              owner,
                                                                                              utils.conversationActivity,
                                                                                              new Prompt(SINGLE_PATH_HINT,
                                                                                                         "Next, we have to figure out how " +
                                                                                                         targetLink.getSource().getName() + 
                                                                                                         " " + 
                                                                                                         Presentation.affect(targetLink.getSource().getPlurality()) + 
                                                                                                         " " + 
                                                                                                         targetLink.getTarget().getName() + 
                                                                                                         ". Try it out. " + 
                                                                                                         Presentation.questionString(currentEffect, 
                                                                                                                                     targetLink)),
                                                                                              currentEffect,
                                                                                              targetLink,
                                                                                              CausalReasoner.getAnswer(CausalMap.builder()
                                                                                                                        .addEntity(targetLink.getSource())
                                                                                                                        .addEntity(targetLink.getTarget())
                                                                                                                        .addCausalLink(targetLink)
                                                                                                                        .build(),
                                                                                                                       new CausalQuestion(targetLink.getSource(),
                                                                                                                                          targetLink.getTarget(),
                                                                                                                                          currentEffect)),
                                                                                              true));
                                
                                // The position moves up by one, so the next wrong attempt recaps
                                // one more link and asks about the following one.
                                return buildBehavior(utils.sendContinuePrompt(owner,
                                                                              introPrompt),
                                                     new Sequence(behaviors),
                                                     linkSelectionHintLevel,
                                                     numPathsHintLevel,
                                                     distanceThroughSinglePath + 1);
                            }
                        }
                        else
                        {
                            // walk the student through each chain, then explain how to combine the chains' results.
    
                            List<Behavior> behaviors = Lists.newArrayList();
                            
                            // The intro names how many chains go from source to target, using the
                            // size of the problem's answer paths.
                            behaviors.add(utils.sendContinuePrompt(owner,
                                                                   new Prompt(MULTI_PATH_HINT,
                                                                              "You've selected the " +
                                                                              "answer " +
                                                                              Presentation.answer(problem.getQuestion(),
                                                                                                  submission.getAnswer()) +
                                                                              ", and that's not " +
                                                                              "right.<br /><br />" +
                                                                              "To answer this " +
                                                                              "question correctly, " +
                                                                              "you have to think " +
                                                                              "about what happens " +
                                                                              "along each of " +
                                                                              "the " +
                                                                              problem.getPathsInAnswer().size() +
                                                                              " " +
                                                                              "causal chains that " +
                                                                              "go from " +
                                                                              sourceConceptName +
                                                                              " to " +
                                                                              targetConceptName +
                                                                              ". Let's think " +
                                                                              "through each chain " +
                                                                              "together.")));
                            
                            // Only changes the opening words of each chain's question: the first
                            // chain says "We'll start with", later ones "Next, let's look at".
                            boolean firstPath = true;
                            
                            for (CausalPath path : problem.getPathsInAnswer())
                            {
                                String text = "";
                                
                                if (firstPath)
                                {
                                    text += "We'll start with ";
                                    firstPath = false;
                                }
                                else
                                {
                                    text += "Next, let's look at ";
                                }
                                
                                
                                text += "the chain " + path.toString() + ". Try to think through " +
                                        "this chain and figure out how " + sourceConceptName + " " +
                                        "affects " + targetConceptName + " through this chain.";
                                
                                // Three choices per chain; the increase and decrease labels use
                                // the source entity's plurality. The not-sure choice leads to the
                                // same guided walk as a wrong pick, but without the apology.
                                List<Choice> choices = Lists.newArrayList(new Choice(INCREASE_CHOICE,
                                                                                     sourceConceptName + " " +
                                                                                     Presentation.increase(problem.getQuestion().getSourceEntity().getPlurality()) + " " +
                                                                                     targetConceptName),
                                                                          new Choice(DECREASE_CHOICE,
                                                                                     sourceConceptName + " " +
                                                                                     Presentation.decrease(problem.getQuestion().getSourceEntity().getPlurality()) + " " +
                                                                                     targetConceptName),
                                                                          new Choice(NOT_SURE_CHOICE,
                                                                                     "I'm not sure. Will you do it with me?"));
                                
                                // Praise for a right pick names the chain's effect as computed by
                                // CausalReasoner.getEffectOfPath over the problem map from the
                                // question's effect.
                                Behavior correctBehavior = utils.sendContinuePrompt(owner,
                                                                                    new Prompt(MULTI_PATH_HINT,
                                                                                               "Right! The effect " +
                                                                                               "of the path " +
                                                                                               path.toString() +
                                                                                               " is " +
                                                                                               Presentation.getEffectString(CausalReasoner.getEffectOfPath(problem.getMap(),
                                                                                                                                                           path,
                                                                                                                                                           problem.getQuestion().getEffect()),
                                                                                                                            Entity.Plurality.PLURAL) +
                                                                                               "! " +
                                                                                               "Good job."));
        
                                // The wrong-pick sequence opens with an apology; the not-sure
                                // sequence opens with a plain agreement. Both then receive the
                                // same link-by-link walk and summary below.
                                List<Behavior> incorrectBehaviors = Lists.newArrayList();
                                
                                incorrectBehaviors.add(utils.sendContinuePrompt(owner,
                                                                                new Prompt(MULTI_PATH_HINT,
                                                                                           "Oh! I'm sorry. " +
                                                                                           "That's " +
                                                                                           "not " +
                                                                                           "right. " +
                                                                                           "Let's " +
                                                                                           "go " +
                                                                                           "through " +
                                                                                           "this " +
                                                                                           "path " +
                                                                                           "together " +
                                                                                           "to " +
                                                                                           "make " +
                                                                                           "sure " +
                                                                                           "you " +
                                                                                           "understand.")));
        
                                List<Behavior> notSureBehaviors = Lists.newArrayList();
                                
                                notSureBehaviors.add(utils.sendContinuePrompt(owner,
                                                                              new Prompt(MULTI_PATH_HINT,
                                                                                         "Okay - we'll " +
                                                                                         "go through " +
                                                                                         "the chain " +
                                                                                         "together.")));
        
                                // Same sign-inversion carry as the single-chain recap, applied
                                // across every link of this chain, starting from the question's
                                // effect.
                                CausalQuestion.Effect currentEffect = problem.getQuestion().getEffect();
                                boolean firstLink = true;
                                
                                for (int i = 0; i < path.getCausalLinks().size(); ++i)
                                {
                                    CausalLink link = path.getCausalLink(i);
                                    CausalQuestion.Effect newEffect = currentEffect;
                                    
                                    if (link.getSign() == CausalLink.Sign.DECREASE)
                                    {
                                        newEffect = newEffect.invert();
                                    }
                                    
                                    String textForLink = "";
                                    
                                    // Only the lead-in differs between the first link and later
                                    // ones; the question part is identical.
                                    if (firstLink)
                                    {
                                        textForLink = "The chain starts with the link " + Presentation.getLinkString(link) + ". " +
                                                      "Using this link, how does an " +
                                                      Presentation.getEffectString(currentEffect, Entity.Plurality.PLURAL) + " in " +
                                                      link.getSource().getName() +
                                                      " affect " + link.getTarget().getName() + "?";
        
                                        firstLink = false;
                                    }
                                    else
                                    {
                                        textForLink = "The next link in the chain is " + Presentation.getLinkString(link) + ". " +
                                                      "Using this link, how does an " +
                                                      Presentation.getEffectString(currentEffect, Entity.Plurality.PLURAL) + " in " +
                                                      link.getSource().getName() +
                                                      " affect " + link.getTarget().getName() + "?";
                                    }
                                    
                                    // Separate walker instances are built for the wrong-pick and
                                    // not-sure sequences. Each expected answer is computed on a
                                    // one-link map with the carried effect, and false drops the
                                    // "try again" ending because more steps follow in the same
                                    // round.
                                    incorrectBehaviors.add(new WalkStudentThroughSingleLinkReasoningInPath(utils.bus,
                                                                                              owner,
                                                                                              utils.conversationActivity,
                                                                                              new Prompt(MULTI_PATH_HINT,
                                                                                                         textForLink),
                                                                                              currentEffect,
                                                                                              link,
                                                                                              CausalReasoner.getAnswer(CausalMap.builder()
                                                                                                                            .addEntity(link.getSource())
                                                                                                                            .addEntity(link.getTarget())
                                                                                                                            .addCausalLink(link)
                                                                                                                            .build(),
                                                                                                                       new CausalQuestion(link.getSource(),
                                                                                                                                          link.getTarget(),
                                                                                                                                          currentEffect)),
                                                                                              false));
        
                                    notSureBehaviors.add(new WalkStudentThroughSingleLinkReasoningInPath(utils.bus,
                                                                                                         owner,
                                                                                                         utils.conversationActivity,
                                                                                                         new Prompt(MULTI_PATH_HINT,
                                                                                                                    textForLink),
                                                                                                         currentEffect,
                                                                                                         link,
                                                                                                         CausalReasoner.getAnswer(CausalMap.builder()
                                                                                                                                       .addEntity(link.getSource())
                                                                                                                                       .addEntity(link.getTarget())
                                                                                                                                       .addCausalLink(link)
                                                                                                                                       .build(),
                                                                                                                                  new CausalQuestion(link.getSource(),
                                                                                                                                                     link.getTarget(),
                                                                                                                                                     currentEffect)),
                                                                                                         false));
                                    
                                    // Moves the carried effect past this link, so after the loop
                                    // it holds the effect at the end of the chain.
                                    currentEffect = newEffect;
                                }
                                
                                // Both sequences close with the same summary, stating the carried
                                // effect at the chain's end phrased with the source entity's
                                // plurality.
                                incorrectBehaviors.add(utils.sendContinuePrompt(owner,
                                                                                new Prompt(MULTI_PATH_HINT,
                                                                                           "Okay. Now we've " +
                                                                                           "gotten through " +
                                                                                           "the entire chain. " +
                                                                                           "Through this chain, " +
                                                                                           sourceConceptName + " " +
                                                                                           Presentation.getEffectString(currentEffect,
                                                                                                                        problem.getQuestion().getSourceEntity().getPlurality()) + " " +
                                                                                           targetConceptName + ".")));
                                
                                notSureBehaviors.add(utils.sendContinuePrompt(owner,
                                                                              new Prompt(MULTI_PATH_HINT,
                                                                                         "Okay. Now we've " +
                                                                                              "gotten through " +
                                                                                              "the entire chain. " +
                                                                                              "Through this chain, " +
                                                                                              sourceConceptName + " " +
                                                                                              Presentation.getEffectString(currentEffect,
                                                                                                                           problem.getQuestion().getSourceEntity().getPlurality()) + " " +
                                                                                              targetConceptName + ".")));
                                
                                // The chain's effect decides which choice id maps to praise:
                                // INCREASES puts praise on the increase choice, and any other
                                // effect puts it on the decrease choice. The not-sure choice
                                // always maps to the guided walk.
                                Map<String, Behavior> behaviorMap = Maps.newHashMap();
                                
                                if (CausalReasoner.getEffectOfPath(problem.getMap(),
                                                                   path,
                                                                   problem.getQuestion().getEffect()) == CausalQuestion.Effect.INCREASES)
                                {
                                    behaviorMap.put(INCREASE_CHOICE, correctBehavior);
                                    behaviorMap.put(DECREASE_CHOICE, new Sequence(incorrectBehaviors));
                                }
                                else
                                {
                                    behaviorMap.put(DECREASE_CHOICE, correctBehavior);
                                    behaviorMap.put(INCREASE_CHOICE, new Sequence(incorrectBehaviors));
                                }
                                
                                behaviorMap.put(NOT_SURE_CHOICE, new Sequence(notSureBehaviors));
                                
                                // promptAndSwitch gets the question text, the three choices and
                                // the map from choice id to follow-up behavior for this chain.
                                behaviors.add(utils.promptAndSwitch(owner,
                                                                    new Prompt(MULTI_PATH_HINT,
                                                                               text),
                                                                    choices,
                                                                    behaviorMap));
                            }
                            
                            // After every chain has been asked about, the combining rules are
                            // shown: all increase, all decrease, or mixed giving "it depends".
                            behaviors.add(utils.sendContinuePrompt(owner,
                                                                   new Prompt(MULTI_PATH_HINT,
                                                                              "Okay. So now we've " +
                                                                              "gone through each " +
                                                                              "chain. The next " +
                                                                              "thing we have to do " +
                                                                              "is combine the " +
                                                                              "answers from each " +
                                                                              "chain and come up " +
                                                                              "with a final " +
                                                                              "answer. Here's how " +
                                                                              "we do it:<br /><br />" +
                                                                              "    1. If all of the " +
                                                                              "chains lead to an " +
                                                                              "<i>increase</i>, " +
                                                                              "then our answer is " +
                                                                              "increase.<br />     " +
                                                                              "2. If all of the " +
                                                                              "chains lead to a " +
                                                                              "<i>decrease</i>, " +
                                                                              "then our answer is " +
                                                                              "decrease.<br />     " +
                                                                              "3. If some chains " +
                                                                              "lead to an increase " +
                                                                              "and other chains " +
                                                                              "lead to a decrease, " +
                                                                              "the answer is " +
                                                                              "<i>it depends</i>. " +
                                                                              "This is because we " +
                                                                              "can't tell which " +
                                                                              "chains are having " +
                                                                              "the biggest " +
                                                                              "effects.")));
                            
                            // Adds the final answer sentence according to the problem's answer;
                            // there is no default branch, so any answer value other than these
                            // three adds no final sentence.
                            switch (problem.getAnswer())
                            {
                                case DECREASE:
                                    behaviors.add(utils.sendContinuePrompt(owner,
                                                                           new Prompt(MULTI_PATH_HINT,
                                                                                      "In this case, " +
                                                                                      "all of the " +
                                                                                      "chains led " +
                                                                                      "to a " +
                                                                                      "decrease " +
                                                                                      "in " +
                                                                                      targetConceptName +
                                                                                      ". So the " +
                                                                                      "correct " +
                                                                                      "final " +
                                                                                      "answer is " +
                                                                                      "decrease. " +
                                                                                      "Go ahead " +
                                                                                      "and enter " +
                                                                                      "decrease " +
                                                                                      "into the " +
                                                                                      "problem " +
                                                                                      "and submit " +
                                                                                      "your " +
                                                                                      "answer " +
                                                                                      "again.")));
                                    break;
                                case INCREASE:
                                    behaviors.add(utils.sendContinuePrompt(owner,
                                                                           new Prompt(MULTI_PATH_HINT,
                                                                                      "In this case, " +
                                                                                      "all of the " +
                                                                                      "chains led " +
                                                                                      "to an " +
                                                                                      "increase " +
                                                                                      "in " +
                                                                                      targetConceptName +
                                                                                      ". So the " +
                                                                                      "correct " +
                                                                                      "final " +
                                                                                      "answer is " +
                                                                                      "increase. " +
                                                                                      "Go ahead " +
                                                                                      "and enter " +
                                                                                      "increase " +
                                                                                      "into the " +
                                                                                      "problem " +
                                                                                      "and submit " +
                                                                                      "your " +
                                                                                      "answer " +
                                                                                      "again.")));
                                    break;
                                case DEPENDS:
                                    behaviors.add(utils.sendContinuePrompt(owner,
                                                                           new Prompt(MULTI_PATH_HINT,
                                                                                      "In this " +
                                                                                      "case, at " +
                                                                                      "least one " +
                                                                                      "chain led " +
                                                                                      "an an " +
                                                                                      "increase " +
                                                                                      "and at " +
                                                                                      "least one " +
                                                                                      "chain led " +
                                                                                      "to a " +
                                                                                      "decrease. " +
                                                                                      "So the " +
                                                                                      "correct " +
                                                                                      "final " +
                                                                                      "answer " +
                                                                                      "is \"it " +
                                                                                      "depends\". " +
                                                                                      "Go ahead " +
                                                                                      "and enter " +
                                                                                      "that into " +
                                                                                      "the " +
                                                                                      "problem " +
                                                                                      "and submit " +
                                                                                      "your " +
                                                                                      "answer " +
                                                                                      "again.")));
                                    break;
                            }
                            
                            // Counters are passed on unchanged, so the whole multi-chain
                            // walkthrough repeats on each later wrong answer.
                            return buildBehavior(utils.sendContinuePrompt(owner,
                                                                          introPrompt),
                                                 new Sequence(behaviors),
                                                 linkSelectionHintLevel,
                                                 numPathsHintLevel,
                                                 distanceThroughSinglePath);
                        }
                    }
                }
            }
            catch (XMLStreamException e)
            {
                // Throwables.propagate rethrows the parse failure, wrapped in a RuntimeException
                // when it is a checked exception.
                Throwables.propagate(e);
            }
            return null;
        }
        
        /**
         * Assembles one hint round. Inside a conversation it blocks submissions, publishes the
         * event allowing a new submission, removes the stored submission key, then plays the intro
         * and the hint. Afterwards it allows submissions, waits for one to this problem, and ends
         * with a new evaluator holding the given counters. Removing the key before waiting means
         * the next evaluator only sees what is stored after this round.
         */
        private Behavior buildBehavior(Behavior introBehavior,
                                       Behavior behavior,
                                       int newSelectionHintLevel,
                                       int newNumPathsHintLevel,
                                       int newDistanceThroughSinglePath)
        {
            return utils.doInSequence(utils.doInConversation(owner,
                                                             utils.doInSequence(utils.blockCausalReasoningProblemSubmissions(owner),
                                                                                utils.publishEvent(new CausalReasoningTutorialCommandProtocol.AllowNewProblemSubmissionEvent(utils.causalReasoningTutorialActivity,
                                                                                                                                                                             owner)),
                                                                                utils.removeBlackboardKey(LastProblemSubmission.getNamespaceFor(owner),
                                                                                                          "last-causal-reasoning-problem-submission-key"),
                                                                                introBehavior,
                                                                                behavior)),
                                      utils.allowCausalReasoningProblemSubmissions(owner),
                                      utils.enableAndWaitForCausalReasoningProblemSubmission(owner,
                                                                                             problem),
                                      new EvaluateProblemSolution(owner,
                                                                  utils,
                                                                  problem,
                                                                  newSelectionHintLevel,
                                                                  newNumPathsHintLevel,
                                                                  newDistanceThroughSinglePath));
        }
    }
    
    
    /**
     * A multiple-choice prompt for a question with one link. It stays in state 1 until the student
     * picks the label matching the expected answer, re-asking with an incorrect prompt after each
     * wrong pick. It then moves to state 2, shows the explanation, and finishes on the next
     * continue.
     */
    public class WalkStudentThroughSingleLinkReasoning extends SendMultipleChoicePrompt
    {
        /**
         * Choice ids for the three offered answers; the handler below matches the student's pick
         * by label text, not by these ids.
         */
        private static final String INCREASE_CHOICE = "increase-choice";
        private static final String DECREASE_CHOICE = "decrease-choice";
        private static final String NO_EFFECT_CHOICE = "no-effect-choice";
        
        private static final String CORRECT_PROMPT = "correct-prompt";
        private static final String INCORRECT_PROMPT = "incorrect-prompt";
        
        /**
         * The question and expected answer are kept so the handler can rebuild the expected label
         * with the same Presentation.answer call used for the choices.
         */
        private final CausalQuestion question;
        private final AnsweredQuestion.Answer expectedAnswer;
        private final Prompt correctPrompt;
        private final Prompt incorrectPrompt;
        
        private final EventBusService bus;
        /**
         * Holds 1 while waiting for the right choice and 2 once the explanation is showing; both
         * event handlers read it to decide whether an event applies.
         */
        private final AtomicInteger state;
        
        public WalkStudentThroughSingleLinkReasoning(EventBusService bus,
                                                     Agent actor,
                                                     Activity conversationActivity,
                                                     Prompt prompt,
                                                     CausalQuestion question,
                                                     CausalLink link,
                                                     AnsweredQuestion.Answer expectedAnswer)
        {
            // The three labels come from Presentation.answer on the question for INCREASE,
            // DECREASE and UNKNOWN, with UNKNOWN placed under the no-effect id.
            super(bus,
                  actor,
                  conversationActivity,
                  prompt,
                  Lists.newArrayList(new Choice(INCREASE_CHOICE,
                                                Presentation.answer(question, AnsweredQuestion.Answer.INCREASE)),
                                     new Choice(DECREASE_CHOICE,
                                                Presentation.answer(question, AnsweredQuestion.Answer.DECREASE)),
                                     new Choice(NO_EFFECT_CHOICE,
                                                Presentation.answer(question, AnsweredQuestion.Answer.UNKNOWN))),
                  "");
            
            this.bus = bus;
            state = new AtomicInteger(1);
            
            // The explanation is built once here from the question's effect, the expected answer
            // and the link's sign, naming the source and target entities.
            String correctPromptText = "Right! In this case, " +
                                       Presentation.effectIndefiniteArticle(question.getEffect()) + " " + 
                                       Presentation.getEffectString(question.getEffect(), Entity.Plurality.PLURAL) + " " +
                                       "in " + 
                                       question.getSourceEntity().getName() + 
                                       " will lead to " +
                                       Presentation.effectIndefiniteArticle(expectedAnswer) + " " + 
                                       Presentation.getEffectString(expectedAnswer, Entity.Plurality.PLURAL) + " " +
                                       "in " + 
                                       question.getTargetEntity().getName() + 
                                       ".<br /><br />This is because there is an " +
                                       Presentation.getEffectString(question.getEffect(), Entity.Plurality.PLURAL) + " " + 
                                       "in " +
                                       question.getSourceEntity().getName() + 
                                       ", and " + 
                                       question.getSourceEntity().getName() + 
                                       " " +
                                       Presentation.getEffectString(link.getSign(), link.getSource().getPlurality()) + " " +
                                       question.getTargetEntity().getName() + 
                                       " . Good job! Now go ahead and finish the problem.";
            
            this.correctPrompt = new Prompt(CORRECT_PROMPT,
                                            correctPromptText);
            
            // Shown with the same choices after each wrong pick, followed by the question restated
            // through Presentation.questionString.
            this.incorrectPrompt = new Prompt(INCORRECT_PROMPT,
                                              "Nope. Try again. " + Presentation.questionString(question));
            
            this.question = question;
            this.expectedAnswer = expectedAnswer;
        }
        
        /**
         * Only acts in state 1 and only for this prompt's conversation activity. The pick is
         * matched by label text against Presentation.answer for the expected answer, the same call
         * that built the labels, so a match depends on the labels differing from each other.
         */
        @Override
        @Subscribe
        public void handleChoiceSelected(ConversationCommandProtocol.ChoiceSelectedEvent event)
        {
            if (state.get() == 1 &&
                event.getActivity().equals(conversationActivity))
            {
                if (event.choice.text.equals(Presentation.answer(question, expectedAnswer)))
                {
                    // State moves to 2 before the explanation is published, so further choice
                    // events are ignored and the next continue finishes the walker.
                    state.set(2);
                    bus.publish(new ConversationCommandProtocol.ShowContinuePromptEvent(conversationActivity,
                                                                                        actor,
                                                                                        correctPrompt));
                }
                else
                {
                    // A wrong pick leaves the state at 1 and shows the incorrect prompt with the
                    // same choices, so the student can answer again any number of times.
                    bus.publish(new ConversationCommandProtocol.ShowMultipleChoicePromptEvent(conversationActivity,
                                                                                              actor,
                                                                                              incorrectPrompt,
                                                                                              choices));
                }
            }
        }
        
        @Subscribe
        public void handleContinueRequested(ConversationCommandProtocol.ContinueRequestedEvent event)
        {
            // The walker finishes only on the continue that follows the correct-answer prompt. A
            // continue while still in state 1, or from another conversation activity, is ignored.
            if (state.get() == 2 &&
                event.getActivity().equals(conversationActivity))
            {
                done();
            }
        }
    }
    
    
    /**
     * Same two-state flow as the single-link walker, but framed on one link inside a chain with a
     * given starting effect rather than on the problem's question, and with a choice of closing
     * sentence for its explanation.
     */
    public class WalkStudentThroughSingleLinkReasoningInPath extends SendMultipleChoicePrompt
    {
        private static final String INCREASE_CHOICE = "increase-choice";
        private static final String DECREASE_CHOICE = "decrease-choice";
        private static final String NO_EFFECT_CHOICE = "no-effect-choice";
        
        private static final String CORRECT_PROMPT = "correct-prompt";
        private static final String INCORRECT_PROMPT = "incorrect-prompt";
        
        /**
         * The link and expected answer are kept so the handler can rebuild the expected label with
         * Presentation.answer on the link.
         */
        private final CausalLink link;
        private final AnsweredQuestion.Answer expectedAnswer;
        private final Prompt correctPrompt;
        private final Prompt incorrectPrompt;
        
        private final EventBusService bus;
        /**
         * Holds 1 while waiting for the right choice and 2 once the explanation is showing, read
         * by both handlers.
         */
        private final AtomicInteger state;
        
        public WalkStudentThroughSingleLinkReasoningInPath(EventBusService bus,
                                                           Agent actor,
                                                           Activity conversationActivity,
                                                           Prompt prompt,
                                                           CausalQuestion.Effect startingEffect,
                                                           CausalLink link,
                                                           AnsweredQuestion.Answer expectedAnswer,
                                                           boolean tellThemToTryAgain)
        {
            // Labels are built from the link, not a question, for INCREASE, DECREASE and UNKNOWN,
            // with UNKNOWN under the no-effect id.
            super(bus,
                  actor,
                  conversationActivity,
                  prompt,
                  Lists.newArrayList(new Choice(INCREASE_CHOICE,
                                                Presentation.answer(link, AnsweredQuestion.Answer.INCREASE)),
                                     new Choice(DECREASE_CHOICE,
                                                Presentation.answer(link, AnsweredQuestion.Answer.DECREASE)),
                                     new Choice(NO_EFFECT_CHOICE,
                                                Presentation.answer(link, AnsweredQuestion.Answer.UNKNOWN))),
                  "");
            
            this.bus = bus;
            state = new AtomicInteger(1);
            
            String correctPromptText = "";
            
            // True in the single-chain hints, where the student must resubmit to go on; false
            // inside the multi-chain walkthrough, where more links and chains follow in the same
            // round. Only the closing sentence differs between the two texts.
            if (tellThemToTryAgain)
            {
                correctPromptText = "Right! In this case, " +
                                           Presentation.effectIndefiniteArticle(startingEffect) + " " +
                                           Presentation.getEffectString(startingEffect, Entity.Plurality.PLURAL) + " " +
                                           "in " +
                                           link.getSource().getName() +
                                           " will lead to " +
                                           Presentation.effectIndefiniteArticle(expectedAnswer) + " " +
                                           Presentation.getEffectString(expectedAnswer, Entity.Plurality.PLURAL) + " " +
                                           "in " +
                                           link.getTarget().getName() +
                                           ".<br /><br />This is because there is an " +
                                           Presentation.getEffectString(startingEffect, Entity.Plurality.PLURAL) + " " +
                                           "in " +
                                           link.getSource().getName() +
                                           ", and " +
                                           link.getSource().getName() +
                                           " " +
                                           Presentation.getEffectString(link.getSign(), link.getSource().getPlurality()) + " " +
                                           link.getTarget().getName() +
                                           ". Good job! Now, use that information and try again.";
            }
            else
            {
                correctPromptText = "Right! In this case, " +
                                           Presentation.effectIndefiniteArticle(startingEffect) + " " +
                                           Presentation.getEffectString(startingEffect, Entity.Plurality.PLURAL) + " " +
                                           "in " +
                                           link.getSource().getName() +
                                           " will lead to " +
                                           Presentation.effectIndefiniteArticle(expectedAnswer) + " " +
                                           Presentation.getEffectString(expectedAnswer, Entity.Plurality.PLURAL) + " " +
                                           "in " +
                                           link.getTarget().getName() +
                                           ".<br /><br />This is because there is an " +
                                           Presentation.getEffectString(startingEffect, Entity.Plurality.PLURAL) + " " +
                                           "in " +
                                           link.getSource().getName() +
                                           ", and " +
                                           link.getSource().getName() +
                                           " " +
                                           Presentation.getEffectString(link.getSign(), link.getSource().getPlurality()) + " " +
                                           link.getTarget().getName() +
                                           ". Good job!";
            }
            
            this.correctPrompt = new Prompt(CORRECT_PROMPT,
                                            correctPromptText);
            
            // The retry prompt restates the one-link question from the starting effect through
            // Presentation.questionString.
            this.incorrectPrompt = new Prompt(INCORRECT_PROMPT,
                                              "Nope. Try again. " + Presentation.questionString(startingEffect, link));
            
            this.expectedAnswer = expectedAnswer;
            this.link = link;
        }
        
        /**
         * Only acts in state 1 and for this prompt's conversation activity; the pick's label is
         * compared with Presentation.answer on the link for the expected answer.
         */
        @Override
        @Subscribe
        public void handleChoiceSelected(ConversationCommandProtocol.ChoiceSelectedEvent event)
        {
            if (state.get() == 1 &&
                event.getActivity().equals(conversationActivity))
            {
                if (event.choice.text.equals(Presentation.answer(link, expectedAnswer)))
                {
                    // Switching to state 2 first makes later choice events ignored and lets the
                    // next continue end the walker.
                    state.set(2);
                    bus.publish(new ConversationCommandProtocol.ShowContinuePromptEvent(conversationActivity,
                                                                                        actor,
                                                                                        correctPrompt));
                }
                else
                {
                    // A wrong pick keeps state 1 and shows the retry prompt with the same choices.
                    bus.publish(new ConversationCommandProtocol.ShowMultipleChoicePromptEvent(conversationActivity,
                                                                                              actor,
                                                                                              incorrectPrompt,
                                                                                              choices));
                }
            }
        }
        
        /**
         * Finishes only on a continue that arrives after the right answer, and only from this
         * prompt's conversation activity; earlier continues are ignored.
         */
        @Subscribe
        public void handleContinueRequested(ConversationCommandProtocol.ContinueRequestedEvent event)
        {
            if (state.get() == 2 &&
                event.getActivity().equals(conversationActivity))
            {
                done();
            }
        }
    }
}
