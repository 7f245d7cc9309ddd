/*
 * Runs a scripted tutorial. The agent passed as actor speaks the mentor's lines and
 * utils.teachableAgent speaks the student's lines, while the user is walked through notes, tags
 * and filters, the causal map, a quiz, link markings and clearing the map. Every step comes from a
 * BehaviorUtils factory and is placed in one ordered list. Interface areas are locked, switched to
 * and unlocked around the prompts so the user can only use what is being taught. Midway, a
 * DynamicRequestQuiz step is followed by the nested TrainUserOnQuizInterpretation. It reads the
 * latest quiz back from the blackboard as XML and builds a short script chosen by the grade of the
 * first graded answer, retaining the blackboard while it runs.
 */
package org.belritia.apps.bettysbrain.agents.mentors.practice.behaviors;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.text.WordUtils;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiz.DynamicRequestQuiz;
import org.belritia.apps.bettysbrain.agents.sensors.causalmapquiz.LastQuiz;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.agentkit.memory.BlackboardService;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;

/**
 * A DynamicBehavior whose createBehavior returns the whole tutorial as one composed step. It keeps
 * only utils and actor, so every step is built from those two fields.
 */
public class TrainUserOnProgramBehavior extends DynamicBehavior {
    /**
     * The only prompt id used in this file, shared by the outer class and the static nested class.
     * Every Prompt carries the same id, so the prompts differ only by their text.
     */
    private static final String INTRO_PROMPT = "intro-prompt";

    /**
     * Supplies the step factories, the user, mentor and student names, the pronouns, the user and
     * expert maps, teachableAgent and blackboard. Everything the script reads comes through here.
     */
    private final BehaviorUtils utils;
    /**
     * The agent that speaks the mentor's lines and that every lock, unlock, switch and release
     * step is applied to.
     */
    private final Agent actor;

    /**
     * Stores both arguments without checking them. A null only shows up once createBehavior starts
     * calling into utils.
     */
    public TrainUserOnProgramBehavior(BehaviorUtils utils, Agent actor) {
        this.utils = utils;
        this.actor = actor;
    }

    /**
     * Builds every step eagerly. Java evaluates all the prompt strings, including the calls to
     * userName, taName, mentorName and taGender, when this method runs, not when each prompt is
     * shown. A name or gender changed after this call therefore does not reach the text.
     */
    @Override
    public Behavior createBehavior() {
        // The order of steps carries rules. lockAppView(actor, true) comes first and unlockAppView
        // last. lockNotebook is paired with unlockNotebook. The causal map is locked twice, and
        // each time it is unlocked before the next view switch. In the steps shown, every
        // sendNullPrompt is followed by a step that waits for a user action, such as adding a
        // note, filtering, adding a concept or link, marking a link, or emptying the map. The two
        // doAllInParallel groups pair a spoken line with a view change.
        // TrainUserOnQuizInterpretation sits after the quiz step and switchToQuiz because it reads
        // the latest quiz from the blackboard. Only the last prompt passes the extra "Okay!"
        // argument.
        return utils.doInSequence(
                // first few steps
                utils.lockAppView(actor, true),
                utils.startConversation(actor),
                utils.doAllInParallel(
                        utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Well hi there, " + utils.userName() + "! Welcome back to Betty's Brain. Now um...what were we supposed to do today?")),
                        utils.switchToScienceResources(actor)
                ),
                utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "Um. " + utils.mentorName() + "?")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Not now, " + utils.taName() + "! I'm trying to think.")),
                utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "But " + utils.mentorName() + ". I know what's next! You're supposed to show " + utils.userName() + " how to use this computer program we're a part of.")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Computer program? What are you talking about? This is a school.")),
                utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "Yeah...a school inside a computer...")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "That's crazy talk, " + utils.taName() + "! How could we be <i>inside a computer?!?</i><br /><br />Anyway! Yes, I'm supposed to show you around, " + utils.userName() + ".")),

                // tutoring, reading explanation
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Let's see here. Well, hm. Okay. You're here because we need some help with tutoring. We have a lot of students that need help learning science, and I can't help them all by myself.")),
                utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "*whispering* <i>It's true! He couldn't even figure out how to tie his shoes until I showed him. But he does know his science.</i>")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Hey! Pay attention! Now, you've been assigned to work with " + utils.taName() + ". " + WordUtils.capitalize(utils.taGender().get1stPronoun()) + "'s a bright student. " + WordUtils.capitalize(utils.taGender().get1stPronoun()) + "'ll have no problem remembering what you teach " + utils.taGender().get2ndPronoun() + ".<br /><br />The trick is that you have to <i>teach " + utils.taGender().get2ndPronoun() + " the right information</i>.")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "You'll work with " + utils.taName() + " to teach " + utils.taGender().get2ndPronoun() + " about different science topics. In each case, you'll be given a science textbook like the one you see here. " + utils.taName() + " needs to know exactly what's in these science resources.")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "The left side of the science resources is organized into sections. Each section is important for " + utils.taName() + " to learn. The easiest way to tackle this task is to focus on just <b>one section at a time</b>.")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, utils.taName() + " needs to learn about the <b>causal relationships</b> in " + utils.taGender().getOwnerPronoun() + " science book. So your job is to read " + utils.taGender().getOwnerPronoun() + " science book, and find <b>cause-and-effect relationships</b>.")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "A cause-and-effect relationship between two <b>concepts</b> shows how one concept <i>causes a change</i> in another concept.<br /><br />So, for example, 'birds eat worms' explains a cause-and-effect relationship between the concepts 'birds' and 'worms.' In Betty's Brain, the relationships can either be <b>increase</b> or <b>decrease</b> relationships. The word 'eat' tells us that this is a decrease relationship, because decrease means <i>makes less of</i> or <i>make smaller</i>.")),
                utils.sendNullPrompt(actor, new Prompt(INTRO_PROMPT, "When you find a cause-and-effect relationship, you can take a note about it so that you don't forget it. You do this using the <b>\"Add a note\" button</b> on the very left side of the screen.<br /><br />Try adding a note now. Click the \"Add a Note\" button and make any note you want. You can add \"tags\" to your note if you would like. Tags make it easier to search through your notes later.")),
                utils.doWithAppAddNoteButtonUnlocked(actor, utils.WaitForUserToAddNote()),
                utils.sendNullPrompt(actor, new Prompt(INTRO_PROMPT, "Hey nice work! Now, try adding another note. This time, make sure that you add the tag <b>animals</b> to the note.")),
                utils.unlockAppAddNoteButton(actor),
                utils.waitForUserToAddTaggedNote(ImmutableList.of("animals")),

                // notebook explanation
                utils.doAllInParallel(
                        utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "The notes that you make will go here, in your notebook. While here, you can view your notes, edit them, and delete them.")),
                        utils.doInSequence(
                                utils.lockNotebook(actor),
                                utils.switchToNotebook(actor)
                        )
                ),
                utils.sendNullPrompt(actor, new Prompt(INTRO_PROMPT, "You can search for notes based on their tags. Try it out - click on the <b>Filter by Tag</b> button and then select <b>animals</b>. This will bring up the note you created earlier.")),
                utils.unlockFilterButtons(actor),
                utils.waitForNotesFilter("animals"),
                utils.sendNullPrompt(actor, new Prompt(INTRO_PROMPT, "See what happened? Now, only the notes with <b>animals</b> are showing. To bring up the rest of your notes again, click on the <b>Clear Filter</b> button.")),
                utils.waitForNotesFilterCleared(),
                utils.unlockNotebook(actor),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Great! Now, you can edit or delete notes using the icons located at the top of each note. If you'd like, go ahead and delete those two notes you created. Then, click continue.")),

                // causal map explanation
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Okay. Once you've done some reading and taken notes, you'll probably have a couple of causal relationships to teach " + utils.taName() + ". To do that, you'll come to the <b>Causal Map</b> activity.")),
                utils.lockCausalMap(actor),
                utils.switchToCausalMap(actor),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "This is the causal map activity. In order to teach " + utils.taName() + ", you'll have to \"build\" " + utils.taGender().getOwnerPronoun() + " brain by teaching " + utils.taGender().get2ndPronoun() + " concepts and links.")),
                utils.sendNullPrompt(actor, new Prompt(INTRO_PROMPT, "To teach a concept, you can either:<br /><br />1. Click the <b>Add Concept Button</b>, which is directly under the pointer button on the right side of the screen. Once you've clicked that button, click anywhere in the causal map canvas.<br /><br />2. Right-click on the causal map canvas and select the concept you would like to add.<br /><br />Try adding a concept now.")),
                utils.doWithAddConceptButtonUnlocked(actor, utils.doInSequence(
                    utils.waitForConceptAdd(),
                    utils.sendNullPrompt(actor, new Prompt(INTRO_PROMPT, "Great! Now add one more concept to the map.")),
                    utils.waitForConceptAdd()
                )),
                utils.doWithAddLinkButtonUnlocked(actor, utils.doInSequence(
                    utils.sendNullPrompt(actor, new Prompt(INTRO_PROMPT, "To teach a link, click the <b>Add Link Button</b>, which is directly under the Add Concept Button. It looks like an oval. Then, click-and-drag from one concept to another. Try adding a link to your map.")),
                    utils.waitForLinkAdd()
                )),

                // quizzes explanation
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Perfect! Now, when you've taught " + utils.taName() + " a lot of concepts and links, you can check your progress by asking " + utils.taGender().get2ndPronoun() + " to take a quiz.<br /><br />Here, I'll show you. Hey " + utils.taName() + "?")),
                utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "Yes, Mr. Davis?")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "I need you to take a quiz now. It's okay if you don't do very well this time. You haven't had any time to work with " + utils.userName() + " yet.")),
                utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "Okay...I'll try...")),
                utils.unlockCausalMap(actor),
                new DynamicRequestQuiz(utils, actor, utils.userMap, utils.expertMap, QuizData.QuizType.FINAL, "Everything Quiz", "Everything"),
                utils.switchToQuiz(actor),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "This is the quiz center - while here you can go over " + utils.taName() + "'s quiz scores.")),
                utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "Wow. I didn't do very well...")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "That's okay. Detroit didn't do very well either, and people still live there.")),
                utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "What?")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Oh, um. Nothing.")),
                new TrainUserOnQuizInterpretation(utils, utils.blackboard, actor),

                // developing mental model of knowledge
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "It's important to keep track of which links are right and which links are wrong, because your goal is to teach " + utils.taName() + " all of the right links and none of the wrong links. You can keep track of links in a couple of ways.<br /><br />If you find out that a link is wrong, you should take a note of it so you don't add it again later. Then, you should delete the link from the causal map.<br /><br />If you find out that a link is right, you can mark it as being right on the causal map.")),
                utils.lockCausalMap(actor),
                utils.switchToCausalMap(actor),
                utils.sendNullPrompt(actor, new Prompt(INTRO_PROMPT, "To mark a link correct, all you have to do is right-click on the link and choose the <b>Mark as 'correct'</b> option.<br /><br />Try it out. Mark the link you created earlier as being correct.")),
                utils.doWithMarkLinkCorrectButtonUnlocked(actor, utils.waitForLinkAnnotation(LinkConfidence.CORRECT)),
                utils.sendNullPrompt(actor, new Prompt(INTRO_PROMPT, "Perfect. Remember, you only want to mark a link correct if you know that the link is right.<br /><br />If you think a link might be wrong, you can mark it as <b>\"could be wrong.\"</b> Try that out now. Change the link marking from correct to could be wrong.")),
                utils.doWithMarkLinkMaybeWrongButtonUnlocked(actor, utils.waitForLinkAnnotation(LinkConfidence.MAYBE_WRONG)),

                // conversations explanation
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Now, quizzes aren't the only way to test what " + utils.taName() + " knows. You can also ask " + utils.taGender().get2ndPronoun() + " to answer questions by <b>starting a conversation</b> with " + utils.taGender().get2ndPronoun() + ". After " + utils.taGender().get1stPronoun() + " answers the question, " + utils.taGender().get1stPronoun() + "'ll offer to explain " + utils.taGender().getOwnerPronoun() + " answer. Right " + utils.taName() + "?")),
                utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "I'll only answer your questions if you're nice to me. By the way, my favorite ice cream flavor is heavenly hash. Just saying...")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Fine. I'll get you ice cream later, " + utils.taName() + ". Okay?")),
                utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "Yay!!!")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "After " + utils.taName() + " answers a question, you can check with me to see if " + utils.taGender().get1stPronoun() + " got the answer right. But you can only ask me about questions that " + utils.taName() + " needed to use a lot of links to answer.")),

                // wrapping up
                utils.sendNullPrompt(actor, new Prompt(INTRO_PROMPT, "Okay! Now, onto deleting things from " + utils.taName() + "'s map. To do this, you have two options:<br /><br />     1. You can <b>right-click</b> on the concept or link and select <b>Delete</b><br /><br />     2. You can select the concept or link you would like to delete and then press the <b>delete button</b>, which looks like a trash can.<br /><br />Go ahead and delete everything from your map now.")),
                utils.releaseCausalMapCapabilities(actor, "view:delete-concept-cap", "view:delete-link-cap"),
                utils.waitForEmptyCausalMap(),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Nice work! I think that about covers everything. You need to read the science book, takes notes on any <b>causal relationships</b> you find, and then teach them to " + utils.taName() + ".<br /><br />As you teach, you'll need to check on " + utils.taName() + "'s progress by asking " + utils.taGender().get2ndPronoun() + " to answer questions and take quizzes.")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "If you're ever not sure what to do, you have two options. You can search for information in the teacher's guide, or you can ask me for help.")),
                utils.unlockCausalMap(actor),
                utils.switchToTeacherGuide(actor),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "The teacher's guide is full of information that can help you with teaching " + utils.taName() + ". It has tips for reading the resources, understanding the causal map, and using quizzes. If you're stuck, try to find help here.<br /><br />Of course, I'll try to answer your questions too.")),
                utils.switchToCausalMap(actor),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Alright, go to it! Have fun, both of you!")),
                utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "Do I have to?")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "...")),
                utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "Well???")),
                utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Yes, you have to. Now get to work! :)")),
                utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "Alright " + utils.userName() + ". It's you and me. Let's do this."), "Okay!"),
                utils.endConversation(actor),
                utils.unlockAppView(actor)
                );
    }

    /**
     * Builds the quiz-reading part of the tutorial at run time, choosing its lines from the grade
     * of the first graded answer. It is static, so it uses only its own fields and the shared
     * INTRO_PROMPT.
     */
    public static class TrainUserOnQuizInterpretation extends DynamicBehavior {
        /**
         * The same helper as the outer class. It supplies the names, the step factories and
         * teachableAgent.
         */
        private final BehaviorUtils utils;
        /**
         * Speaks the mentor's lines and is both the target of the quiz-view lock and unlock and
         * the key for the LastQuiz namespace.
         */
        private final Agent actor;
        /**
         * Passed in separately, although the outer class hands over utils.blackboard. It is
         * retained in onInitialize and released in onTerminate.
         */
        private final BlackboardService blackboard;

        /**
         * The parameter order is utils, blackboard, actor, which differs from the field order. The
         * outer class passes utils.blackboard in the middle position.
         */
        public TrainUserOnQuizInterpretation(BehaviorUtils utils, BlackboardService blackboard, Agent actor) {
            this.utils = utils;
            this.blackboard = blackboard;
            this.actor = actor;
        }

        /**
         * Retains the blackboard before the parent's initialization runs. If retain throws,
         * super.onInitialize is skipped. Guava's Throwables.propagate rethrows unchecked
         * exceptions as they are and wraps checked ones in a RuntimeException, so the failure
         * always escapes this method.
         */
        @Override
        public void onInitialize() {
            try {
                blackboard.retain();
                super.onInitialize();
            } catch (Exception e) {
                Throwables.propagate(e);
            }
        }

        /**
         * Releases the blackboard first, balancing the retain in onInitialize, and then lets the
         * parent handle the final status. If release throws, super.onTerminate is not reached and
         * the exception escapes the same way as in onInitialize.
         */
        @Override
        public void onTerminate(Status status) {
            try {
                blackboard.release();
                super.onTerminate(status);
            } catch (Exception e) {
                Throwables.propagate(e);
            }
        }

        /**
         * Builds a flat list of steps whose contents depend on the quiz found on the blackboard
         * when this runs, and returns it wrapped in a Sequence. A missing quiz, unreadable XML or
         * an empty answer list ends the build with an exception instead of a list.
         */
        @Override
        public Behavior createBehavior() {
            // Steps are appended in the order they should run. The final Sequence takes them in
            // this order.
            List<Behavior> behaviors = Lists.newArrayList();

            try {
                // Looks up the key "latest-quiz-key" in the namespace LastQuiz builds for this
                // actor. The check below treats a null result as a missing quiz.
                String quizXml = blackboard.get(LastQuiz.getNamespaceFor(actor), "latest-quiz-key", null);
                // Throwables.propagate always throws, so a null quizXml never reaches readXml. The
                // message arrives wrapped in a RuntimeException.
                if (quizXml == null) {
                    Throwables.propagate(new Exception("Could not read latest quiz from blackboard"));
                }

                // Parses the stored XML into QuizData. An XMLStreamException from this call is
                // handled by the catch at the end of the try block.
                QuizData quizData = QuizData.readXml(new StringReader(quizXml));

                // Overview
                Prompt quizOverView1 = new Prompt(INTRO_PROMPT, "In this activity, you can see the list of quizzes that " + utils.taName() + " has taken on the left side of the screen.<br /><br />The currently selected quiz shows up in the center of the screen. On the top, you can see each quiz question along with " + utils.taName() + "'s answer and the grade. Below that, you can see the causal map that " + utils.taName() + " used to answer the quiz questions.");
                // The quiz view is locked as the first step and unlocked as the last, so whichever
                // branch runs happens inside that lock. quizOverView1 is built once above and the
                // same Prompt object is added in each branch that uses it.
                behaviors.add(utils.lockQuizView(actor));

                // Only the first graded answer decides which script runs. An empty answer list
                // makes get(0) throw IndexOutOfBoundsException, and that is not caught here.
                switch (quizData.getGradedAnswers().get(0).getGrade()) {
                    // Praise, the shared overview, a request to click the first question, a wait
                    // for that click, the explanation of the three grade icons, and the conclusion
                    // that the highlighted link is correct.
                    case CORRECT: {
                        behaviors.add(utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Anyway, you got that first question correct. Not bad for how little you've studied so far!")));
                        behaviors.add(utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "Thanks :)")));
                        behaviors.add(utils.sendContinuePrompt(actor, quizOverView1));
                        behaviors.add(utils.sendNullPrompt(actor, new Prompt(INTRO_PROMPT, "When you click on a question, the links that " + utils.taName() + " used to answer that question light up on the causal map. Try it out. Go ahead and click on that first question.")));
                        // Index 0 matches the get(0) answer the switch looked at, so the user is
                        // asked to select the same question whose grade chose this branch. The
                        // selection is only unlocked for as long as this wait runs.
                        behaviors.add(utils.doWithQuizQuestionSelectionUnlocked(actor, utils.waitForQuizQuestionSelection(quizData, 0)));
                        behaviors.add(utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "See how the link lit up in blue? Seeing which links " + utils.taName() + " used to answer questions gives you important information about which of the causal links are right and which are wrong.<br /><br /> When " + utils.taName() + " gets a question <b>right (green checkmark)</b>, that means that all of the links in the answer are also right.<br />When " + utils.taName() + " gets a question <b>wrong (red X)</b>, that means that <b>at least one</b> of the links in the answer is wrong.<br />When " + utils.taName() + " gets a question <b>right so far (yellow ?)</b>, that means that all of the links in the answer are right, but not all of the links are on the map yet.")));
                        behaviors.add(utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "In this case, " + utils.taName() + " got the question right. So, you know that the highlighted link is definitely correct.")));
                        break;
                    }
                    // Same steps in the same order as CORRECT. Only the opening line and the
                    // closing conclusion change wording.
                    case RIGHT_SO_FAR: {
                        behaviors.add(utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Anyway,you got that first question partially right. Not bad for how little you've studied so far!")));
                        behaviors.add(utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "Thanks :)")));
                        behaviors.add(utils.sendContinuePrompt(actor, quizOverView1));
                        behaviors.add(utils.sendNullPrompt(actor, new Prompt(INTRO_PROMPT, "When you click on a question, the links that " + utils.taName() + " used to answer that question light up on the causal map. Try it out. Go ahead and click on that first question.")));
                        behaviors.add(utils.doWithQuizQuestionSelectionUnlocked(actor, utils.waitForQuizQuestionSelection(quizData, 0)));
                        behaviors.add(utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "See how the link lit up in blue? Seeing which links " + utils.taName() + " used to answer questions gives you important information about which of the causal links are right and which are wrong.<br /><br /> When " + utils.taName() + " gets a question <b>right (green checkmark)</b>, that means that all of the links in the answer are also right.<br />When " + utils.taName() + " gets a question <b>wrong (red X)</b>, that means that <b>at least one</b> of the links in the answer is wrong.<br />When " + utils.taName() + " gets a question <b>right so far (yellow ?)</b>, that means that all of the links in the answer are right, but not all of the links are on the map yet.")));
                        behaviors.add(utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "In this case, " + utils.taName() + " got the question \"right so far\". So, you know that the highlighted link is definitely correct.")));
                        break;
                    }
                    // An INCORRECT grade splits on whether the first question's answer was
                    // UNKNOWN.
                    case INCORRECT: {
                        // When the answer is UNKNOWN, the student used no links, so there is
                        // nothing to highlight. This path has no sendNullPrompt and no wait for a
                        // question selection, and uses only continue prompts that say no link will
                        // light up. Otherwise the else path follows the CORRECT pattern, waiting
                        // for selection of question 0, and concludes that the highlighted link is
                        // wrong.
                        if (quizData.getGradedAnswers().get(0).getQuestion().getAnswer() == AnsweredQuestion.Answer.UNKNOWN) {
                            behaviors.add(utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Anyway, you'll get it. You haven't even started studying yet, and I know you and " + utils.userName() + " will put the effort in soon.")));
                            behaviors.add(utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "Thanks :)")));
                            behaviors.add(utils.sendContinuePrompt(actor, quizOverView1));
                            behaviors.add(utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "When you click on a question, the links that " + utils.taName() + " used to answer that question light up on the causal map. Since " + utils.taName() + " didn't use any links in " + utils.taGender().getOwnerPronoun() + " test, you won't see any links light up this time. But be sure to try this out later.")));
                            behaviors.add(utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Seeing which links " + utils.taName() + " used to answer questions gives you important information about which of the causal links are right and which are wrong.<br /><br /> When " + utils.taName() + " gets a question <b>right (green checkmark)</b>, that means that all of the links in the answer are also right.<br />When " + utils.taName() + " gets a question <b>wrong (red X)</b>, that means that <b>at least one</b> of the links in the answer is wrong.<br />When " + utils.taName() + " gets a question <b>right so far (yellow ?)</b>, that means that all of the links in the answer are right, but not all of the links are on the map yet.")));
                            behaviors.add(utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "In this case, " + utils.taName() + " didn't use the link that you created, so you can't be sure whether or not it's right or wrong.")));
                        } else {
                            behaviors.add(utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "Anyway, you'll get it. You haven't even started studying yet, and I know you and " + utils.userName() + " will put the effort in soon.")));
                            behaviors.add(utils.sendContinuePrompt(utils.teachableAgent, new Prompt(INTRO_PROMPT, "Thanks :)")));
                            behaviors.add(utils.sendContinuePrompt(actor, quizOverView1));
                            behaviors.add(utils.sendNullPrompt(actor, new Prompt(INTRO_PROMPT, "When you click on a question, the links that " + utils.taName() + " used to answer that question light up on the causal map. Try it out. Go ahead and click on that first question.")));
                            behaviors.add(utils.doWithQuizQuestionSelectionUnlocked(actor, utils.waitForQuizQuestionSelection(quizData, 0)));
                            behaviors.add(utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "See how the link lit up? Seeing which links " + utils.taName() + " used to answer questions gives you important information about which of the causal links are right and which are wrong.<br /><br /> When " + utils.taName() + " gets a question <b>right (green checkmark)</b>, that means that all of the links in the answer are also right.<br />When " + utils.taName() + " gets a question <b>wrong (red X)</b>, that means that <b>at least one</b> of the links in the answer is wrong.<br />When " + utils.taName() + " gets a question <b>right so far (yellow ?)</b>, that means that all of the links in the answer are right, but not all of the links are on the map yet.")));
                            behaviors.add(utils.sendContinuePrompt(actor, new Prompt(INTRO_PROMPT, "In this case, " + utils.taName() + " got the question wrong. So, you know that the highlighted link is definitely wrong.")));
                        }
                        break;
                    }
                    // Any other grade adds no prompts, so the returned sequence only locks and
                    // then unlocks the quiz view.
                    default:
                        break;
                }
                // Reached after every branch, including default, so the quiz view is not left
                // locked by a normal build. When propagate throws above, this step is never added.
                behaviors.add(utils.unlockQuizView(actor));
            } catch (XMLStreamException e) {
                // XMLStreamException is a checked exception, so propagate wraps it in a
                // RuntimeException and throws. The return below is skipped in that case.
                Throwables.propagate(e);
            }

            // Wraps the collected steps in the agentkit Sequence composite. The list holds between
            // two steps (default branch) and nine (CORRECT, RIGHT_SO_FAR or the non-UNKNOWN
            // INCORRECT path).
            return new Sequence(behaviors);
        }
    }
}
