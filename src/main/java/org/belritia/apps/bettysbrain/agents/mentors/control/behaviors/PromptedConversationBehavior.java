/*
 * Runs a menu-driven help conversation for the mentor agent. createBehavior builds an intro prompt
 * and a list of choices. It passes them to BehaviorUtils.promptAndSwitch along with a map from
 * choice id to a follow-up behavior. The reading, teaching and testing topics each have an entry
 * behavior and answer behaviors, and every answer ends by showing its topic's menu again, so the
 * student can keep asking within one topic. Menus and behaviors are built by paired choices/map
 * helpers only when a createBehavior runs, and the shared cancel id leads from a topic back to a
 * fresh top-level conversation. The three topic choices are offered only when the blackboard
 * reports the default app context.
 */
package org.belritia.apps.bettysbrain.agents.mentors.control.behaviors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.sensors.app.CurrentAppContext;
import org.belritia.apps.bettysbrain.models.AppContext;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;

/**
 * A very simple implementation of a conversation to get them using the Teacher's Guide.
 */
public class PromptedConversationBehavior extends DynamicBehavior {

    /**
     * Prompt id for the top-level menu; the conversations rebuilt on cancel use it too, so a
     * returning menu carries the same id as the first one.
     */
    public static final String PROMPTED_CONVERSATION_PROMPT = "prompted-conversation-prompt";

    /**
     * Prompt ids for the reading topic; a numbered suffix marks the successive prompts of one
     * multi-step answer, which doInSequence shows in that order.
     */
    public static final String READING_QUESTIONS_PROMPT = "reading-questions-prompt";
    public static final String HOW_TO_GET_TO_SCIENCE_BOOK_PROMPT = "how-to-get-to-science-book-prompt";
    public static final String WHICH_PAGES_HAVE_LINKS_PROMPT = "which-pages-have-links-prompt";
    public static final String DEFINE_DICTIONARY_PAGE_PROMPT = "define-dictionary-page-prompt";
    public static final String DEFINE_PROCESS_PAGE_PROMPT = "define-process-page-prompt";
    public static final String DEFINE_CAUSAL_RELATION_PROMPT_1 = "define-causal-relation-prompt-1";
    public static final String DEFINE_CAUSAL_RELATION_PROMPT_2 = "define-causal-relation-prompt-2";
    public static final String DEFINE_CAUSAL_RELATION_PROMPT_3 = "define-causal-relation-prompt-3";
    public static final String DEFINE_CAUSAL_RELATION_PROMPT_4 = "define-causal-relation-prompt-4";

    /**
     * Prompt ids for the teaching topic, numbered the same way for answers that span several
     * prompts.
     */
    public static final String TEACHING_QUESTIONS_PROMPT = "teaching-questions-prompt";
    public static final String DEFINE_CAUSAL_MAP_PROMPT_1 = "define-causal-map-prompt-1";
    public static final String DEFINE_CAUSAL_MAP_PROMPT_2 = "define-causal-map-prompt-2";
    public static final String DEFINE_CAUSAL_MAP_PROMPT_3 = "define-causal-map-prompt-3";
    public static final String INCREASE_VS_DECREASE_PROMPT_1 = "increase-vs-decrease-prompt-1";
    public static final String INCREASE_VS_DECREASE_PROMPT_2 = "increase-vs-decrease-prompt-2";
    public static final String DEFINE_SOURCE_TARGET_PROMPT = "define-source-target-prompt";
    public static final String EXPLAIN_QUESTION_ANSWERING_PROMPT_1 = "explain-question-answering-prompt-1";
    public static final String EXPLAIN_QUESTION_ANSWERING_PROMPT_2 = "explain-question-answering-prompt-2";
    public static final String EXPLAIN_QUESTION_ANSWERING_PROMPT_3 = "explain-question-answering-prompt-3";

    /**
     * Prompt ids for the testing topic; each answer behavior below uses one or two of these.
     */
    public static final String TESTING_QUESTIONS_PROMPT = "testing-questions-prompt";
    public static final String EXPLAIN_CHECKING_MAP_PROMPT = "explain-checking-map-prompt";
    public static final String EXPLAIN_QUESTION_EVALS_PROMPT = "explain-question-evals-prompt";
    public static final String EXPLAIN_QUIZ_PROMPT_1 = "explain-quiz-prompt-1";
    public static final String EXPLAIN_QUIZ_PROMPT_2 = "explain-quiz-prompt-2";
    public static final String EXPLAIN_EXPLANATIONS_PROMPT_1 = "explain-explanations-prompt-1";
    public static final String EXPLAIN_EXPLANATIONS_PROMPT_2 = "explain-explanations-prompt-2";
    public static final String EXPLAIN_RIGHT_ANSWER_PROMPT = "explain-right-answer-prompt";
    public static final String EXPLAIN_RIGHT_SO_FAR_ANSWER_PROMPT = "explain-right-so-far-answer-prompt";
    public static final String EXPLAIN_WRONG_ANSWER_PROMPT = "explain-wrong-answer-prompt";
    public static final String EXPLAIN_PROGRESS_RECORDING_PROMPT = "explain-progress-recording-prompt";

    /**
     * Choice ids for the reading menu; the same strings are the keys of readingBehaviorMap, so a
     * choice leads somewhere only if its id appears there too.
     */
    public static final String READING_QUESTION_CHOICE = "reading-question";
    public static final String HOW_DO_I_GET_TO_SCIENCE_BOOK_CHOICE = "how-do-i-get-to-science-book-choice";
    public static final String WHICH_PAGES_HAVE_LINKS = "which-pages-have-links-choice";
    public static final String WHAT_IS_DICTIONARY_PAGE = "what-is-a-dictionary-page";
    public static final String WHAT_IS_PROCESS_PAGE = "what-is-a-process-page";
    public static final String WHAT_ARE_CAUSAL_LINKS = "what-are-causal-links";

    /**
     * Choice ids for the teaching menu, matched one to one with the keys of teachingBehaviorMap
     * apart from cancel.
     */
    public static final String TEACHING_QUESTION_CHOICE = "teaching-question";
    public static final String WHAT_IS_CAUSAL_MAP = "what-is-causal-map";
    public static final String INCREASE_VS_DECREASE = "increase-vs-decrease";
    public static final String SOURCE_VS_TARGET = "source-vs-target";
    public static final String ANSWER_SINGLE_LINK_QUESTIONS = "answer-single-link-questions";

    /**
     * Top-level choice id for the testing topic; the ids that follow belong to the testing menu
     * itself and key testingBehaviorMap.
     */
    public static final String TESTING_QUESTION_CHOICE = "testing-question";

    public static final String HOW_DO_I_CHECK_MAP = "how-do-i-check-map";
    public static final String HOW_DO_I_DO_QUESTION_EVAL = "how-do-i-do-question-eval";
    public static final String HOW_DO_I_QUIZ = "how-do-i-quiz";
    public static final String HOW_DO_I_VIEW_EXPLANATION = "how-do-i-view-explanation";
    public static final String WHAT_IS_RIGHT_ANSWER = "what-is-right-answer";
    public static final String WHAT_IS_RIGHT_SO_FAR_ANSWER = "what-is-right-so-far-answer";
    public static final String WHAT_IS_WRONG_ANSWER = "what-is-wrong-answer";
    public static final String HOW_DO_I_KEEP_TRACK_OF_LINK_CORRECTNESS = "how-do-i-keep-track-of-link-correctness";

    /**
     * Shared by every menu; each topic map binds it to a new top-level conversation, while the
     * top-level map built in createBehavior has no entry for it.
     */
    public static final String CANCEL_CHOICE = "cancel-choice";
    /**
     * Agent passed to every prompt call and used to find the blackboard namespace that holds the
     * app context; passed unchanged to each conversation rebuilt on cancel.
     */
    private final Agent actor;
    /**
     * Supplies the prompt and sequence helpers and the TA's name and gender; these are read again
     * each time a text is built, not cached here.
     */
    private final BehaviorUtils utils;
    /**
     * Text of the top-level prompt; the cancel paths build new conversations with their own
     * follow-up text here.
     */
    private final String introText;

    /**
     * Only stores its arguments; nothing is built until createBehavior runs, which is what lets
     * the topic maps create new top-level conversations without the construction recursing.
     */
    public PromptedConversationBehavior(Agent actor, BehaviorUtils utils, String introText) {
        this.actor = actor;
        this.utils = utils;
        this.introText = introText;
    }

    @Override
    public Behavior createBehavior() {
        // The intro text becomes the question shown above the top-level choices.
        Prompt prompt = new Prompt(PROMPTED_CONVERSATION_PROMPT, introText);
        // The choice list and the map are filled side by side; the map key for a follow-up must
        // equal a Choice id in the list.
        List<Choice> choices = Lists.newArrayList();
        Map<String, Behavior> behaviorMap = Maps.newHashMap();

        // Reads the context name from the actor's app-context namespace when the behavior is
        // created, so the menu follows the context at that moment, not at construction.
        String currentContextName = context.blackboard.get(CurrentAppContext.getNamespaceFor(actor), "app-context-key").asString();
        // Only the default context gets the topic menus; in any other context the list holds just
        // the cancel choice and the map stays empty.
        if (currentContextName.equals(AppContext.DEFAULT_NAME)) {

            choices.add(new Choice(READING_QUESTION_CHOICE, "I have a question about reading the science book."));
            // The TA name is spliced in when the menu is built, so each rebuilt menu uses the name
            // utils gives at that time.
            choices.add(new Choice(TEACHING_QUESTION_CHOICE, "I have a question about teaching cause-and-effect relationships to " + utils.taName()));
            choices.add(new Choice(TESTING_QUESTION_CHOICE, "I have a question about making sure I've taught " + utils.taName() + " the right information."));

            // Each topic gets a new inner behavior; these inner classes use actor and utils from
            // this outer instance.
            behaviorMap.put(READING_QUESTION_CHOICE, new ReadingBehavior());
            behaviorMap.put(TEACHING_QUESTION_CHOICE, new TeachingBehavior());
            behaviorMap.put(TESTING_QUESTION_CHOICE, new TestingBehavior());
        }
        // Added in every context, so the list is never empty; behaviorMap here has no entry for
        // it.
        choices.add(new Choice(CANCEL_CHOICE, "Nothing, thanks."));

        // Returns the prompt-and-switch behavior, so the caller runs the prompt and whatever
        // follows the choice.
        return utils.promptAndSwitch(actor, prompt, choices, behaviorMap);
    }
    
    /**
     * Entry to the testing menu; it and all eight testing answers use testingBehaviorChoices and
     * testingBehaviorMap, so every answer ends with the same nine choices.
     */
    private class TestingBehavior extends DynamicBehavior {

        TestingBehavior() {
            super();
        }
        @Override
        public Behavior createBehavior() {
            // The choices and the map are built afresh here each time this behavior is created.
            return utils.promptAndSwitch(actor, 
                    new Prompt(TESTING_QUESTIONS_PROMPT, "Okay. What's your question?"),
                    testingBehaviorChoices(),
                    testingBehaviorMap());
        }

    }

    /**
     * Answers in one prompt whose text is also the header of the testing menu shown with it.
     */
    private class ExplainCheckingMap extends DynamicBehavior {

        ExplainCheckingMap() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            // get2ndPronoun sits where the sentence needs an object ("ask ___") and get1stPronoun
            // where it needs a subject ("___ will try").
            return utils.promptAndSwitch(actor,
                    new Prompt(EXPLAIN_CHECKING_MAP_PROMPT,
                    "There are two ways to check on " + utils.taName() + "'s understanding. You can either ask " + utils.taGender().get2ndPronoun() + " causal questions and have me grade them, or you can have " + utils.taGender().get2ndPronoun() + " take a quiz where " + utils.taGender().get1stPronoun() + " will try to answer a set of causal questions."),
                    testingBehaviorChoices(),
                    testingBehaviorMap());
        }
        
    }
    
    /**
     * Single-prompt answer on having the mentor grade an answer, followed by the testing menu.
     */
    private class ExplainQuestionEvals extends DynamicBehavior {

        ExplainQuestionEvals() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            // The text mixes the TA name, pronouns and HTML tags for bold and line breaks; the
            // bold phrase names the wording of a choice shown elsewhere in the program.
            return utils.promptAndSwitch(actor,
                    new Prompt(EXPLAIN_QUESTION_EVALS_PROMPT,
                    "To get me to grade " + utils.taName() + "'s answer to a question, all you have to do is ask! First, you have to start a conversation with " + utils.taName() + " and ask " + utils.taGender().get2ndPronoun() + " the question. After " + utils.taGender().get1stPronoun() + " answers the question, select <b>Hey Mr. Davis, is this right?</b><br /><br />Most of the time, I can tell you if " + utils.taGender().get1stPronoun() + "'s right, right so far, or wrong. But sometimes I won't be able to help you. For example, I won't help with any questions that " + utils.taName() + " uses only one link to answer."),
                    testingBehaviorChoices(),
                    testingBehaviorMap());
        }
        
    }
    
    /**
     * Two-step answer: a continue prompt with the first part, then the testing menu headed by the
     * second part.
     */
    private class ExplainQuizzes extends DynamicBehavior {

        ExplainQuizzes() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            // In doInSequence the menu is the second step, so the choices come up only after the
            // continue prompt.
            return utils.doInSequence(
                    utils.sendContinuePrompt(actor, new Prompt(EXPLAIN_QUIZ_PROMPT_1, "If you want " + utils.taName() + " to take a quiz, all you have to do is start a conversation with " + utils.taGender().get2ndPronoun() + " and select <b>I need you to take a quiz now, please.</b> Next, you'll have to choose what " + utils.taGender().get1stPronoun() + " should take a quiz on. The <b>quiz on everything</b> will test your student's understanding of everything in the science book. The other quizzes test different sections of the science book.")),
                    utils.promptAndSwitch(actor,
                    new Prompt(EXPLAIN_QUIZ_PROMPT_2,
                    "After " + utils.taName() + " takes a quiz, the graded quiz will be placed in the Quiz Results tab at the top of the screen. To read more about what the quiz results look like, take a look at the Teacher's Guide page called <b>Using Quizzes to Check Your Student's Understanding</b>."),
                    testingBehaviorChoices(),
                    testingBehaviorMap())
                    );
        }
        
    }
    
    /**
     * Two-step answer on seeing the links used for an answer, split between questions asked
     * directly and quiz questions.
     */
    private class ExplainExplanations extends DynamicBehavior {

        ExplainExplanations() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            // getOwnerPronoun fills the possessive slot ("___ answer"), beside the subject and
            // object pronouns used in the same text.
            return utils.doInSequence(
                    utils.sendContinuePrompt(actor, new Prompt(EXPLAIN_EXPLANATIONS_PROMPT_1, "That depends on if you asked the question or if " + utils.taGender().get1stPronoun() + " answered the question on a quiz. If you asked " + utils.taGender().get2ndPronoun() + " a question and want to see which links " + utils.taGender().get1stPronoun() + " used, you can ask " + utils.taGender().get2ndPronoun() + " to explain " + utils.taGender().getOwnerPronoun() + " answer.")),
                    utils.promptAndSwitch(actor, 
                    new Prompt(EXPLAIN_EXPLANATIONS_PROMPT_2,
                    "If " + utils.taGender().get1stPronoun() + " answered the question on a quiz, you can click on the quiz question you're interested in. When you do, the links " + utils.taGender().get1stPronoun() + " used to answer the question will light up in the causal map below the quiz."),
                    testingBehaviorChoices(),
                    testingBehaviorMap())
            );
        }
        
    }
    
    /**
     * Single-prompt answer for the green checkmark result, followed by the testing menu.
     */
    private class ExplainCorrectAnswers extends DynamicBehavior {

        ExplainCorrectAnswers() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            return utils.promptAndSwitch(actor,
                    new Prompt(EXPLAIN_RIGHT_ANSWER_PROMPT,
                    "A green checkmark means that the answer is right. "+utils.taName()+" will only get the answer right if "+utils.taGender().get1stPronoun()+" uses the correct set of cause-and-effect links to explain "+utils.taGender().getOwnerPronoun()+" answer. So, when "+utils.taName()+" gets the answer right, you know that every causal relation in "+utils.taGender().getOwnerPronoun()+" explanation is also correct."),
                    testingBehaviorChoices(),
                    testingBehaviorMap());
        }
        
    }
    
    /**
     * Single-prompt answer for the yellow question mark result, followed by the testing menu.
     */
    private class ExplainRightSoFarAnswers extends DynamicBehavior {

        ExplainRightSoFarAnswers() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            return utils.promptAndSwitch(actor,
                    new Prompt(EXPLAIN_RIGHT_SO_FAR_ANSWER_PROMPT,
                    "A yellow question mark means that the answer is right so far, but is missing something. "+utils.taName()+" will get a yellow question mark when all of the relations "+utils.taGender().get1stPronoun()+" used to come up with the answer are right, but something is still missing."),
                    testingBehaviorChoices(),
                    testingBehaviorMap());
        }
        
    }
    
    /**
     * Single-prompt answer covering both the red X and the gray question mark results.
     */
    private class ExplainWrongAnswers extends DynamicBehavior {

        ExplainWrongAnswers() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            // The pronoun starts a sentence after the line break, so WordUtils.capitalize
            // upper-cases its first letter, e.g. "she" becomes "She".
            return utils.promptAndSwitch(actor,
                    new Prompt(EXPLAIN_WRONG_ANSWER_PROMPT,
                    "A red X or gray question mark means that the answer is wrong. "+utils.taName()+" will get the answer wrong if any of the causal relations "+utils.taGender().get1stPronoun()+" used to come up with the answer is wrong (red X).<br /><br />"+
                    WordUtils.capitalize(utils.taGender().get1stPronoun())+" will also get an answer wrong if "+utils.taGender().get1stPronoun()+" can't answer the question when "+utils.taGender().get1stPronoun()+" is supposed to be able to (gray question mark)."),
                    testingBehaviorChoices(),
                    testingBehaviorMap());
        }
        
    }

    /**
     * Single-prompt answer on marking links right or removing wrong ones, followed by the testing
     * menu.
     */
    private class ExplainProgressRecording extends DynamicBehavior {

        ExplainProgressRecording() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            // This text has no TA name or pronoun, so it reads the same whatever utils reports.
            return utils.promptAndSwitch(actor,
                    new Prompt(EXPLAIN_PROGRESS_RECORDING_PROMPT,
                    "You can keep track of links in a couple of ways. If you find out that a link is wrong, you should take a note of it so you don't add it again later. Then, you should delete the link from the causal map. If you find out that a link is right, you can mark it as being right on the causal map.<br /><br />To mark a link correct, all you have to do is right-click on the link and choose the <b>Mark as 'correct'</b> option."),
                    testingBehaviorChoices(),
                    testingBehaviorMap());
        }
        
    }
    
    /**
     * Builds a new list on each call with the TA name spliced in at that moment; cancel is last
     * and reads "Go back." here instead of the top-level wording.
     */
    private List<Choice> testingBehaviorChoices() {
        return Lists.newArrayList(
                    new Choice(HOW_DO_I_CHECK_MAP, "How can I make sure I've taught " + utils.taName() + " the right information?"),
                    new Choice(HOW_DO_I_DO_QUESTION_EVAL, "How do I ask you to grade " + utils.taName() + "'s answer to a question?"),
                    new Choice(HOW_DO_I_QUIZ, "How do I tell " + utils.taName() + " to take a quiz?"),
                    new Choice(HOW_DO_I_VIEW_EXPLANATION, "How can I see which links " + utils.taName() + " used to answer a question?"),
                    new Choice(WHAT_IS_RIGHT_ANSWER, "What does it mean when " + utils.taName() + "'s answer is right (green checkmark)?"),
                    new Choice(WHAT_IS_RIGHT_SO_FAR_ANSWER, "What does it mean when " + utils.taName() + "'s answer is right so far (yellow ?)?"),
                    new Choice(WHAT_IS_WRONG_ANSWER, "What does it mean when " + utils.taName() + "'s answer is wrong (red X or gray ?)?"),
                    new Choice(HOW_DO_I_KEEP_TRACK_OF_LINK_CORRECTNESS, "How can I keep track of which links are right and wrong?"),
                    new Choice(CANCEL_CHOICE, "Go back.")
        );
    }
    /**
     * Binds each of the nine choice ids to a new instance, so every testing screen gets fresh
     * behaviors, and each of those builds its own map only when it is created.
     */
    private Map<String, Behavior> testingBehaviorMap() {
        Map<String, Behavior> behaviorMap = Maps.newHashMap();
        behaviorMap.put(HOW_DO_I_CHECK_MAP, new ExplainCheckingMap());
        behaviorMap.put(HOW_DO_I_DO_QUESTION_EVAL, new ExplainQuestionEvals());
        behaviorMap.put(HOW_DO_I_QUIZ, new ExplainQuizzes());
        behaviorMap.put(HOW_DO_I_VIEW_EXPLANATION, new ExplainExplanations());
        behaviorMap.put(WHAT_IS_RIGHT_ANSWER, new ExplainCorrectAnswers());
        behaviorMap.put(WHAT_IS_RIGHT_SO_FAR_ANSWER, new ExplainRightSoFarAnswers());
        behaviorMap.put(WHAT_IS_WRONG_ANSWER, new ExplainWrongAnswers());
        behaviorMap.put(HOW_DO_I_KEEP_TRACK_OF_LINK_CORRECTNESS, new ExplainProgressRecording());
        
        // Going back leaves the testing topic for a new top-level conversation with a follow-up
        // intro; that conversation reads the app context again when created.
        behaviorMap.put(CANCEL_CHOICE, new PromptedConversationBehavior(actor, utils, "Any other questions I can help with?"));
        return behaviorMap;
    }
    
    /**
     * Entry to the teaching menu; the four teaching answers end with this same menu through
     * teachingBehaviorChoices and teachingBehaviorMap.
     */
    private class TeachingBehavior extends DynamicBehavior {

        TeachingBehavior() {
            super();
        }

        @Override
        public Behavior createBehavior() {
            // Uses the same question text as the other two topic entries; only the prompt id
            // differs.
            return utils.promptAndSwitch(actor, 
                    new Prompt(TEACHING_QUESTIONS_PROMPT, "Okay. What's your question?"), 
                    teachingBehaviorChoices(),
                    teachingBehaviorMap());
        }
    }
    
    /**
     * Three-step answer: two continue prompts, then the teaching menu headed by the third text.
     */
    private class DefineCausalMap extends DynamicBehavior {

        DefineCausalMap() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            // The steps run in argument order, from concepts to increase and decrease relations to
            // source and target.
            return utils.doInSequence(
                    utils.sendContinuePrompt(actor, new Prompt(DEFINE_CAUSAL_MAP_PROMPT_1, "A <b>causal concept map</b> is a representation that shows concepts and causal relationships between the concepts. A <b>concept</b> is a person, place, or thing that is an important part of a science topic. A <b>causal relation</b> describes how one concept influences another concept.")),
                    utils.sendContinuePrompt(actor, new Prompt(DEFINE_CAUSAL_MAP_PROMPT_2, "Causal relations can either be <b>increase relations</b> or <b>decrease relations</b>. An increase relation means that one concept makes another concept larger or greater in number. A decrease relation is the opposite. It means that one concept makes another concept smaller or less in number.")),
                    utils.promptAndSwitch(actor, 
                    new Prompt(DEFINE_CAUSAL_MAP_PROMPT_3, "Each causal relation has two concepts: the one causing the change, and the one being changed. The one causing a change is called the source of the change, or the <b>source concept</b>. The one being changed is the target of the change, or the <b>target concept</b>."),
                    teachingBehaviorChoices(),
                    teachingBehaviorMap())
            );
        }
        
    }

    /**
     * Two-step answer whose second text is the same as the third step of DefineCausalMap.
     */
    private class DefineIncreaseDecrease extends DynamicBehavior {

        DefineIncreaseDecrease() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            // The first step is a continue prompt; the teaching menu comes back with the second
            // text.
            return utils.doInSequence(
                    utils.sendContinuePrompt(actor, new Prompt(INCREASE_VS_DECREASE_PROMPT_1, "An <b>increase relationship</b> between two concepts means that one concept makes another concept larger or greater in number. A <b>decrease relation</b> between two concepts is the opposite. It means that one concept makes another concept smaller or less in number.")),
                    utils.promptAndSwitch(actor, 
                    new Prompt(INCREASE_VS_DECREASE_PROMPT_2, "Each causal relation has two concepts: the one causing the change, and the one being changed. The one causing a change is called the source of the change, or the <b>source concept</b>. The one being changed is the target of the change, or the <b>target concept</b>."),
                    teachingBehaviorChoices(),
                    teachingBehaviorMap())
            );
        }
        
    }

    /**
     * Single-prompt answer on source and target concepts, followed by the teaching menu.
     */
    private class DefineSourceTarget extends DynamicBehavior {

        DefineSourceTarget() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            return utils.promptAndSwitch(actor, 
                    new Prompt(DEFINE_SOURCE_TARGET_PROMPT, "Think about a cause-and-effect relationship between two concepts. In this relationship, there is one concept which is causing a change in the other. The one causing a change is called the source of the change, or the <b>source concept</b>. The one being changed is the target of the change, or the <b>target concept</b>."),
                    teachingBehaviorChoices(),
                    teachingBehaviorMap());
        }
        
    }

    /**
     * Three-step answer; the second step points to Teacher's Guide pages, and the third closes
     * with the teaching menu.
     */
    private class ExplainQuestionAnswering extends DynamicBehavior {

        ExplainQuestionAnswering() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            // Only the third text uses the TA name and pronouns, so the first two read the same
            // whatever utils reports.
            return utils.doInSequence(
                    utils.sendContinuePrompt(actor, new Prompt(EXPLAIN_QUESTION_ANSWERING_PROMPT_1, "Every cause-and-effect relationship in a causal map can be used to answer two questions: what will happen to the target concept when the source concept increases, and what will happen to the target concept when the source concept decreases.")),
                    utils.sendContinuePrompt(actor, new Prompt(EXPLAIN_QUESTION_ANSWERING_PROMPT_2, "The way that you answer these questions is kind of a lot to explain, but there are three pages in the Teacher's Guide that go through the process with examples. These pages are <b>Answering Questions with a Single Causal Relation</b>, <b>Answering Questions with a Chain of Causal Relations</b>, and <b>Answering Questions with Multiple Chains</b>.")),
                    utils.promptAndSwitch(actor, 
                    new Prompt(EXPLAIN_QUESTION_ANSWERING_PROMPT_3, utils.taName() + " is really good at answering questions using causal maps. So, another way to learn about how to answer questions using causal maps is to ask " + utils.taGender().get2ndPronoun() + " to answer questions and explain " + utils.taGender().getOwnerPronoun() + " reasoning."),
                    teachingBehaviorChoices(),
                    teachingBehaviorMap()
                    )
            );
        }
        
    }
    
    /**
     * Five choices, with cancel last as "Go back."; unlike the testing list, none of these texts
     * depends on utils.
     */
    private List<Choice> teachingBehaviorChoices() {
        return Lists.newArrayList(
                    new Choice(WHAT_IS_CAUSAL_MAP, "What is a causal concept map?"),
                    new Choice(INCREASE_VS_DECREASE, "What is the difference between an increase relationship and a decrease relationship?"),
                    new Choice(SOURCE_VS_TARGET, "What are source and target concepts?"),
                    new Choice(ANSWER_SINGLE_LINK_QUESTIONS, "How do I use a causal relationship to answer questions?"),
                    new Choice(CANCEL_CHOICE, "Go back.")
        );
    }

    /**
     * Binds the four answer ids and cancel; any choice id added to teachingBehaviorChoices needs a
     * matching entry here.
     */
    private Map<String, Behavior> teachingBehaviorMap() {
        Map<String, Behavior> behaviorMap = Maps.newHashMap();
        behaviorMap.put(WHAT_IS_CAUSAL_MAP, new DefineCausalMap());
        behaviorMap.put(INCREASE_VS_DECREASE, new DefineIncreaseDecrease());
        behaviorMap.put(SOURCE_VS_TARGET, new DefineSourceTarget());
        behaviorMap.put(ANSWER_SINGLE_LINK_QUESTIONS, new ExplainQuestionAnswering());
        // Going back leaves the teaching topic for a new top-level conversation, as in the other
        // topic maps.
        behaviorMap.put(CANCEL_CHOICE, new PromptedConversationBehavior(actor, utils, "Any other questions I can help with?"));
        return behaviorMap;
    }    

    /**
     * Entry to the reading menu; the five reading answers end with this same menu through
     * readingBehaviorChoices and readingBehaviorMap.
     */
    private class ReadingBehavior extends DynamicBehavior {

        ReadingBehavior() {
            super();
        }

        @Override
        public Behavior createBehavior() {
            return utils.promptAndSwitch(actor, 
                    new Prompt(READING_QUESTIONS_PROMPT, "Okay. What's your question?"), 
                    readingBehaviorChoices(),
                    readingBehaviorMap());
        }
    }

    /**
     * Single-prompt answer naming the tab that opens the science book, followed by the reading
     * menu.
     */
    private class HowDoIGetToScienceBook extends DynamicBehavior {

        HowDoIGetToScienceBook() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            return utils.promptAndSwitch(actor,
                    new Prompt(HOW_TO_GET_TO_SCIENCE_BOOK_PROMPT, "You can access the science book by clicking on the <b>Science Book</b> tab at the top of the program."),
                    readingBehaviorChoices(),
                    readingBehaviorMap()
                    );
        }
        
    }

    /**
     * Six choices, with cancel last as "Go back."; all are rebuilt on each call like the other
     * menu lists.
     */
    private List<Choice> readingBehaviorChoices() {
        return Lists.newArrayList(
                    new Choice(HOW_DO_I_GET_TO_SCIENCE_BOOK_CHOICE, "How do I get to the science book?"),
                    new Choice(WHICH_PAGES_HAVE_LINKS, "Which pages have cause-and-effect relationships on them?"),
                    new Choice(WHAT_IS_DICTIONARY_PAGE, "What is a dictionary page?"),
                    new Choice(WHAT_IS_PROCESS_PAGE, "What is a science process page?"),
                    new Choice(WHAT_ARE_CAUSAL_LINKS, "What are cause-and-effect relationships, and how do I find them?"),
                    new Choice(CANCEL_CHOICE, "Go back.")
                );
    }

    /**
     * Binds the five answer ids and cancel; the keys must match the ids in readingBehaviorChoices
     * for each choice to lead anywhere.
     */
    private Map<String, Behavior> readingBehaviorMap() {
        Map<String, Behavior> behaviorMap = Maps.newHashMap();
        behaviorMap.put(HOW_DO_I_GET_TO_SCIENCE_BOOK_CHOICE, new HowDoIGetToScienceBook());
        behaviorMap.put(WHICH_PAGES_HAVE_LINKS, new WhichPagesHaveLinks());
        behaviorMap.put(WHAT_IS_DICTIONARY_PAGE, new DefineDictionaryPage());
        behaviorMap.put(WHAT_IS_PROCESS_PAGE, new DefineProcessPage());
        behaviorMap.put(WHAT_ARE_CAUSAL_LINKS, new DefineCausalRelation());
        // Going back leaves the reading topic for a new top-level conversation with the follow-up
        // intro.
        behaviorMap.put(CANCEL_CHOICE, new PromptedConversationBehavior(actor, utils, "Any other questions I can help with?"));
        return behaviorMap;
    }
    
    /**
     * Single-prompt answer on which pages hold causal relationships, followed by the reading menu.
     */
    private class WhichPagesHaveLinks extends DynamicBehavior {

        WhichPagesHaveLinks() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            return utils.promptAndSwitch(actor,
                    new Prompt(WHICH_PAGES_HAVE_LINKS_PROMPT, "The science book is broken up into two types of pages: <b>science process pages</b> and <b>dictionary pages</b>. Science process pages are the ones that have causal relationships in them."),
                    readingBehaviorChoices(),
                    readingBehaviorMap());
        }
        
    }
    
    /**
     * Single-prompt answer on dictionary pages; the TA name is spliced into the text.
     */
    private class DefineDictionaryPage extends DynamicBehavior {

        DefineDictionaryPage() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            return utils.promptAndSwitch(actor,
                    new Prompt(DEFINE_DICTIONARY_PAGE_PROMPT, "The end of the science book always has a dictionary, and the dictionary has the definitions of concepts that " + utils.taName() + " needs to learn about. These pages don't talk about any cause-and-effect relationships, but they usually explain which scientific process the concept is a part of. So they are a good place to get started."),
                    readingBehaviorChoices(),
                    readingBehaviorMap());
        }
        
    }

    /**
     * Single-prompt answer on science process pages, followed by the reading menu.
     */
    private class DefineProcessPage extends DynamicBehavior {

        DefineProcessPage() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            return utils.promptAndSwitch(actor,
                    new Prompt(DEFINE_PROCESS_PAGE_PROMPT, "All of the pages in the science book (except for the dictionary pages) are science process pages. These pages talk about the scientific process or system that you are studying. This includes the important <b>concepts</b> and the <b>causal relations</b> between the concepts."),
                    readingBehaviorChoices(),
                    readingBehaviorMap());
        }
        
    }
    
    /**
     * Four-step answer: three continue prompts, then the reading menu headed by the fourth text.
     */
    private class DefineCausalRelation extends DynamicBehavior {

        DefineCausalRelation() {
            super();
        }
        
        @Override
        public Behavior createBehavior() {
            // The third step lists examples with HTML line breaks and spaces for indenting; the
            // reading menu comes back only as the last step.
            return utils.doInSequence(
                    utils.sendContinuePrompt(actor, new Prompt(DEFINE_CAUSAL_RELATION_PROMPT_1, "A <b>cause-and-effect relationship</b> shows how one concept causes another concept to change. Remember, concepts are persons, places, or things, and cause-and-effect relationships can either be <b>increase relationships</b> or <b>decrease relationships</b>.")),
                    utils.sendContinuePrompt(actor, new Prompt(DEFINE_CAUSAL_RELATION_PROMPT_2, "To teach " + utils.taName() + ", you have to find the causal relations between concepts and put them together in a causal map. You're looking for sentences in the science book that explain how one concept causes another concept to increase (go up/get bigger) or decrease (go down/get smaller)." )),
                    utils.sendContinuePrompt(actor, new Prompt(DEFINE_CAUSAL_RELATION_PROMPT_3, "Some examples of causal relationships are:<br /><br />     1. Cats decrease mice.<br />     2. Vacuums decrease dust.<br />     3. Sleep increases energy.<br /><br />When you read " + utils.taName() + "'s science book, you want to be on the lookout for these types of sentences")),
                    utils.promptAndSwitch(actor,
                    new Prompt(DEFINE_CAUSAL_RELATION_PROMPT_4, "If you'd like some more information, the teacher's guide has a whole section about how to find cause-and-effect relationships while you're reading. The section is called <b>Learning About the Science Topic.</b>"),
                    readingBehaviorChoices(),
                    readingBehaviorMap())
                    );
        }        
    }
    
}
