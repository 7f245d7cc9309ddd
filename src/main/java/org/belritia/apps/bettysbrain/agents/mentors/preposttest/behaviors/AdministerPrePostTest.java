/*
 * Builds and runs a pre/post test of three problem sets in a fixed order: causal reasoning, then
 * reading, then causal map quiz. It resumes from wherever the student left off. createBehavior
 * reads per-problem preference keys to count finished problems in each set, then picks one of four
 * builder methods or a bare completion step. Each builder returns a Sequence that interleaves
 * mentor prompts, conversation start/end steps, app context switches and one administer-and-store
 * step per problem. All of these steps share the same prefsKeyPrefix-based key scheme that the
 * counting loops read back. The last step of every path writes prefsKeyPrefix + ":completed" =
 * "true".
 */
package org.belritia.apps.bettysbrain.agents.mentors.preposttest.behaviors;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;

public class AdministerPrePostTest extends DynamicBehavior {
    /**
     * These strings serve as Prompt identifiers; in every path, both opening prompts (progress
     * summary and resume notice, or the first-visit intro) carry
     * START_CAUSAL_REASONING_PROBLEMS_PROMPT.
     */
    public static String START_CAUSAL_REASONING_PROBLEMS_PROMPT = "start-causal-reasoning-problems-prompt";
    public static String START_READING_PROBLEMS_PROMPT = "start-reading-problems-prompt";
    public static String START_QUIZ_PROBLEMS_PROMPT = "start-quiz-problems-prompt";
    public static String END_PREPOST_PROMPT = "end-prepost-prompt";

    private final BehaviorUtils utils;
    private final Agent actor;
    private final List<CausalReasoningProblem> causalReasoningProblems;
    private final List<CausalMapQuizProblem> causalMapQuizProblems;
    private final List<ReadingProblem> readingProblems;
    /**
     * Every stored key is this prefix, a colon, a set name and a zero-based index; for example,
     * prefix "unit1-pretest-key" and quiz index 2 give "unit1-pretest-key:quiz-problem2".
     */
    private final String prefsKeyPrefix;
    /**
     * When true, each path skips its leading startConversation step, so the opening prompts go
     * into a conversation the caller has already opened.
     */
    private final boolean conversationStarted;

    public AdministerPrePostTest(BehaviorUtils utils,
                                 Agent actor,
                                 List<CausalReasoningProblem> causalReasoningProblems,
                                 List<CausalMapQuizProblem> causalMapQuizProblems,
                                 List<ReadingProblem> readingProblems,
                                 String prefsKeyPrefix,
                                 boolean conversationStarted) {
        this.utils = utils;
        this.actor = actor;
        this.causalReasoningProblems = causalReasoningProblems;
        this.causalMapQuizProblems = causalMapQuizProblems;
        this.readingProblems = readingProblems;
        this.prefsKeyPrefix = prefsKeyPrefix;
        this.conversationStarted = conversationStarted;
    }

    @Override
    public Behavior createBehavior() {
        // Each counter ends up as the length of the unbroken run of stored keys from index 0 in
        // its set, which is also the index of the next problem to give.
        int numCausalReasoningProblemsFinished = 0;
        int numReadingProblemsFinished = 0;
        int numQuizProblemsFinished = 0;

        // The loop breaks at the first missing key, so keys stored past a gap are not counted.
        // With keys 0, 1 and 3 present, the count is 2 and problem 2 is given next.
        for (int i = 0; i < causalReasoningProblems.size(); i++) {
            if (utils.prefs.getPref(prefsKeyPrefix + ":causal-reasoning-problem" + Integer.toString(i)) == null) {
                break;
            }
            numCausalReasoningProblemsFinished++;
        }

        for (int i = 0; i < readingProblems.size(); i++) {
            if (utils.prefs.getPref(prefsKeyPrefix + ":reading-problem" + Integer.toString(i)) == null) {
                break;
            }
            numReadingProblemsFinished++;
        }

        for (int i = 0; i < causalMapQuizProblems.size(); i++) {
            if (utils.prefs.getPref(prefsKeyPrefix + ":quiz-problem" + Integer.toString(i)) == null) {
                break;
            }
            numQuizProblemsFinished++;
        }

        // A zero total also occurs when all three lists are empty; that case still takes the
        // not-started path, which prints the intro with zero counts and sets the completed flag.
        if (numCausalReasoningProblemsFinished + numReadingProblemsFinished + numQuizProblemsFinished == 0) {
            // They haven't started the test yet.
            return createNotStartedBehavior();
        }

        // The checks run in test order, so the first unfinished set decides the branch. For
        // example, with 5/5 causal, 1/3 reading and 0/4 quiz, the causal check fails and the
        // reading check picks the reading resume path.
        if (numCausalReasoningProblemsFinished < causalReasoningProblems.size()) {
            // They're in the middle of doing causal reasoning problems.
            return createContinueFromCausalReasoningProblemsBehavior(numCausalReasoningProblemsFinished, numReadingProblemsFinished, numQuizProblemsFinished);
        }
        if (numReadingProblemsFinished < readingProblems.size()) {
            // They're done with the causal reasoning problems, but need to do some more reading practice problems.
            return createContinueFromReadingProblemsBehavior(numCausalReasoningProblemsFinished, numReadingProblemsFinished, numQuizProblemsFinished);
        }
        if (numQuizProblemsFinished < causalMapQuizProblems.size()) {
            // They're done with the causal reasoning and reading problems, and are in the middle of the quiz practice problems.
            return createContinueFromQuizProblemsBehavior(numCausalReasoningProblemsFinished, numReadingProblemsFinished, numQuizProblemsFinished);
        }

        // They're done!
        return utils.setPreference(prefsKeyPrefix + ":completed", "true");
    }

    /**
     * Resumes a student who finished all causal and reading problems but not every quiz problem.
     * It reports progress in all three sets, says how many quiz problems remain (4 total with 1
     * done gives "3 problems left"), then gives only the remaining quiz problems before the
     * closing prompt.
     */
    private Behavior createContinueFromQuizProblemsBehavior(int numCausalReasoningProblemsFinished, int numReadingProblemsFinished, int numQuizProblemsFinished) {
        List<Behavior> behaviors = Lists.newArrayList();

        // The same conditional opening appears in all four builders.
        if (!conversationStarted) {
            behaviors.add(utils.startConversation(actor));
        }

        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(START_CAUSAL_REASONING_PROBLEMS_PROMPT,
                        "So far, you have completed " + numCausalReasoningProblemsFinished + " out of " + causalReasoningProblems.size() + " causal reasoning problems, " +
                                numReadingProblemsFinished + " out of " + readingProblems.size() + " reading problems, and " +
                                numQuizProblemsFinished + " out of " + causalMapQuizProblems.size() + " quiz problems.")
                , "Okay."));
        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(START_CAUSAL_REASONING_PROBLEMS_PROMPT,
                        "Let's get back to those quiz problems. You have " + Integer.toString(causalMapQuizProblems.size() - numQuizProblemsFinished) + " problems left to complete."),
                "Okay."));

        // The conversation is closed before the problem steps and reopened after them, so the
        // prompts before and after a problem block belong to separate conversations.
        behaviors.add(utils.endConversation(actor));
        behaviors.add(utils.conditionalSwitchAppContext(actor, "causal-map-quiz-tutorial-context-name"));

        // Starting at the finished count reuses the indices the counting loop checked, so each
        // problem is stored under the same key it was looked up by, and no finished problem is
        // given again.
        for (int i = numQuizProblemsFinished; i < causalMapQuizProblems.size(); i++) {
            CausalMapQuizProblem problem = causalMapQuizProblems.get(i);
            behaviors.add(utils.administerAndStoreTestQuizProblemInPrefs(actor, problem, prefsKeyPrefix + ":quiz-problem" + Integer.toString(i)));
        }

        behaviors.add(utils.startConversation(actor));

        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(END_PREPOST_PROMPT,
                        "Alright. You're all done. Thanks for your hard work on that!"),
                "You're welcome."));

        // This step runs last in the Sequence, so the flag is written only after every earlier
        // step in the Sequence; it is also the only step returned when createBehavior finds all
        // sets done.
        behaviors.add(utils.setPreference(prefsKeyPrefix + ":completed", "true"));

        return new Sequence(behaviors);
    }

    /**
     * Resumes inside the reading set: it gives reading problems from numReadingProblemsFinished
     * onward, then the transition prompt, then the whole quiz set.
     */
    private Behavior createContinueFromReadingProblemsBehavior(int numCausalReasoningProblemsFinished, int numReadingProblemsFinished, int numQuizProblemsFinished) {
        List<Behavior> behaviors = Lists.newArrayList();

        if (!conversationStarted) {
            behaviors.add(utils.startConversation(actor));
        }

        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(START_CAUSAL_REASONING_PROBLEMS_PROMPT,
                        "So far, you have completed " + numCausalReasoningProblemsFinished + " out of " + causalReasoningProblems.size() + " causal reasoning problems, " +
                                numReadingProblemsFinished + " out of " + readingProblems.size() + " reading problems, and " +
                                numQuizProblemsFinished + " out of " + causalMapQuizProblems.size() + " quiz problems.")
                , "Okay."));
        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(START_CAUSAL_REASONING_PROBLEMS_PROMPT,
                        "Let's get back to those reading problems. You have " + Integer.toString(readingProblems.size() - numReadingProblemsFinished) + " problems left to complete."),
                "Okay."));

        behaviors.add(utils.endConversation(actor));
        behaviors.add(utils.conditionalSwitchAppContext(actor, "reading-tutorial-context-name"));

        for (int i = numReadingProblemsFinished; i < readingProblems.size(); i++) {
            ReadingProblem problem = readingProblems.get(i);
            behaviors.add(utils.administerAndStoreTestReadingProblemInPrefs(actor, problem, prefsKeyPrefix + ":reading-problem" + Integer.toString(i)));
        }

        behaviors.add(utils.startConversation(actor));

        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(START_QUIZ_PROBLEMS_PROMPT,
                        "Okay - you've finished all of the reading problems. There's only one more set of problems left. It's time to test you in interpreting quiz results. You will have to complete " + causalMapQuizProblems.size() + " of these problems in order to proceed."),
                "Okay."));

        // Between sets the plain switchAppContext is used; the resume path above uses
        // conditionalSwitchAppContext for its first switch.
        behaviors.add(utils.switchAppContext(actor, "causal-map-quiz-tutorial-context-name"));
        behaviors.add(utils.endConversation(actor));

        // The quiz loop starts at 0 regardless of numQuizProblemsFinished, so any quiz keys
        // already stored are written again under the same names.
        for (int i = 0; i < causalMapQuizProblems.size(); i++) {
            CausalMapQuizProblem problem = causalMapQuizProblems.get(i);
            behaviors.add(utils.administerAndStoreTestQuizProblemInPrefs(actor, problem, prefsKeyPrefix + ":quiz-problem" + Integer.toString(i)));
        }

        behaviors.add(utils.startConversation(actor));

        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(END_PREPOST_PROMPT,
                        "Alright. You're all done. Thanks for your hard work on that!"),
                "You're welcome."));

        behaviors.add(utils.setPreference(prefsKeyPrefix + ":completed", "true"));

        return new Sequence(behaviors);
    }

    /**
     * Resumes inside the causal reasoning set: it gives the remaining causal problems, then the
     * full reading and quiz sets, each introduced by its own transition prompt.
     */
    private Behavior createContinueFromCausalReasoningProblemsBehavior(int numCausalReasoningProblemsFinished, int numReadingProblemsFinished, int numQuizProblemsFinished) {
        List<Behavior> behaviors = Lists.newArrayList();

        if (!conversationStarted) {
            behaviors.add(utils.startConversation(actor));
        }

        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(START_CAUSAL_REASONING_PROBLEMS_PROMPT,
                        "So far, you have completed " + numCausalReasoningProblemsFinished + " out of " + causalReasoningProblems.size() + " causal reasoning problems, " +
                                numReadingProblemsFinished + " out of " + readingProblems.size() + " reading problems, and " +
                                numQuizProblemsFinished + " out of " + causalMapQuizProblems.size() + " quiz problems.")
                , "Okay."));
        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(START_CAUSAL_REASONING_PROBLEMS_PROMPT,
                        "Let's get back to those causal reasoning problems. You have " + Integer.toString(causalReasoningProblems.size() - numCausalReasoningProblemsFinished) + " problems left to complete."),
                "Okay."));

        behaviors.add(utils.endConversation(actor));
        behaviors.add(utils.conditionalSwitchAppContext(actor, "causal-reasoning-tutorial-context-name"));

        // With 5 causal problems and 2 finished, this adds steps for indices 2, 3 and 4, and the
        // resume prompt above reads "3 problems left".
        for (int i = numCausalReasoningProblemsFinished; i < causalReasoningProblems.size(); i++) {
            CausalReasoningProblem problem = causalReasoningProblems.get(i);
            behaviors.add(utils.administerAndStoreTestCausalReasoningProblemInPrefs(actor, problem, prefsKeyPrefix + ":causal-reasoning-problem" + Integer.toString(i)));
        }

        behaviors.add(utils.startConversation(actor));

        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(START_READING_PROBLEMS_PROMPT,
                        "Okay - you've finished all of the causal reasoning problems. Good job! Next, we're going to test your reading skills. You will have to complete " + readingProblems.size() + " of these problems in order to proceed."),
                "Okay."));

        behaviors.add(utils.switchAppContext(actor, "reading-tutorial-context-name"));
        behaviors.add(utils.endConversation(actor));

        // From here the steps match createNotStartedBehavior, because every later set is still
        // entirely unfinished on this path.
        for (int i = 0; i < readingProblems.size(); i++) {
            ReadingProblem problem = readingProblems.get(i);
            behaviors.add(utils.administerAndStoreTestReadingProblemInPrefs(actor, problem, prefsKeyPrefix + ":reading-problem" + Integer.toString(i)));
        }

        behaviors.add(utils.startConversation(actor));

        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(START_QUIZ_PROBLEMS_PROMPT,
                        "Okay - you've finished all of the reading problems. There's only one more set of problems left. It's time to test you in interpreting quiz results. You will have to complete " + causalMapQuizProblems.size() + " of these problems in order to proceed."),
                "Okay."));

        behaviors.add(utils.switchAppContext(actor, "causal-map-quiz-tutorial-context-name"));
        behaviors.add(utils.endConversation(actor));

        for (int i = 0; i < causalMapQuizProblems.size(); i++) {
            CausalMapQuizProblem problem = causalMapQuizProblems.get(i);
            behaviors.add(utils.administerAndStoreTestQuizProblemInPrefs(actor, problem, prefsKeyPrefix + ":quiz-problem" + Integer.toString(i)));
        }

        behaviors.add(utils.startConversation(actor));

        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(END_PREPOST_PROMPT,
                        "Alright. You're all done. Thanks for your hard work on that!"),
                "You're welcome."));

        behaviors.add(utils.setPreference(prefsKeyPrefix + ":completed", "true"));

        return new Sequence(behaviors);
    }

    /**
     * First-visit path: an intro prompt naming the size of each set, then all three sets in full
     * from index 0, each one bracketed by conversation end/start and an app context switch, then
     * the closing prompt and the completed flag.
     */
    private Behavior createNotStartedBehavior() {
        List<Behavior> behaviors = Lists.newArrayList();

        if (!conversationStarted) {
            behaviors.add(utils.startConversation(actor));
        }
        // The intro text is built from the list sizes when this method runs, so a list with 3
        // causal problems yields "3 causal reasoning problems" twice in this text.
        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(START_CAUSAL_REASONING_PROBLEMS_PROMPT,
                        "There are three sets of problems for you to complete: " + causalReasoningProblems.size() + " causal reasoning problems, " +
                                readingProblems.size() + " reading problems, and " +
                                causalMapQuizProblems.size() + " problems where you'll need to interpret quiz results. First, we're going to test " +
                                "your causal reasoning skills. You will have to complete " + causalReasoningProblems.size() + " of these problems in order to proceed."),
                "Okay."));
        behaviors.add(utils.endConversation(actor));
        behaviors.add(utils.conditionalSwitchAppContext(actor, "causal-reasoning-tutorial-context-name"));

        for (int i = 0; i < causalReasoningProblems.size(); i++) {
            CausalReasoningProblem problem = causalReasoningProblems.get(i);
            behaviors.add(utils.administerAndStoreTestCausalReasoningProblemInPrefs(actor, problem, prefsKeyPrefix + ":causal-reasoning-problem" + Integer.toString(i)));
        }

        behaviors.add(utils.startConversation(actor));

        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(START_READING_PROBLEMS_PROMPT,
                        "Okay - you've finished all of the causal reasoning problems. Good job! Next, we're going to test your reading skills. You will have to complete " + readingProblems.size() + " of these problems in order to proceed."),
                "Okay."));

        behaviors.add(utils.switchAppContext(actor, "reading-tutorial-context-name"));
        behaviors.add(utils.endConversation(actor));

        // Keys written here are the ones createBehavior counts on a later run, so stopping partway
        // through a set resumes at the first unstored index.
        for (int i = 0; i < readingProblems.size(); i++) {
            ReadingProblem problem = readingProblems.get(i);
            behaviors.add(utils.administerAndStoreTestReadingProblemInPrefs(actor, problem, prefsKeyPrefix + ":reading-problem" + Integer.toString(i)));
        }

        behaviors.add(utils.startConversation(actor));

        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(START_QUIZ_PROBLEMS_PROMPT,
                        "Okay - you've finished all of the reading problems. There's only one more set of problems left. It's time to test you in interpreting quiz results. You will have to complete " + causalMapQuizProblems.size() + " of these problems in order to proceed."),
                "Okay."));

        behaviors.add(utils.switchAppContext(actor, "causal-map-quiz-tutorial-context-name"));
        behaviors.add(utils.endConversation(actor));

        for (int i = 0; i < causalMapQuizProblems.size(); i++) {
            CausalMapQuizProblem problem = causalMapQuizProblems.get(i);
            behaviors.add(utils.administerAndStoreTestQuizProblemInPrefs(actor, problem, prefsKeyPrefix + ":quiz-problem" + Integer.toString(i)));
        }

        behaviors.add(utils.startConversation(actor));

        behaviors.add(utils.sendContinuePrompt(actor,
                new Prompt(END_PREPOST_PROMPT,
                        "Alright. You're all done. Thanks for your hard work on that!"),
                "You're welcome."));

        // Same final completion step as the resume paths; an interrupted run that never reaches it
        // leaves the flag unset.
        behaviors.add(utils.setPreference(prefsKeyPrefix + ":completed", "true"));

        return new Sequence(behaviors);
    }
}
