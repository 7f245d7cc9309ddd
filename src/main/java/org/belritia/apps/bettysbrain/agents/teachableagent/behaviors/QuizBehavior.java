/*
 * Runs a quiz round for the teachable agent. It asks the user which quiz to take and stops if the
 * user cancels. Otherwise it requests the chosen quiz, switches to it, and then reacts to the
 * stored quiz result. create chains these steps in a Sequence wrapped by doWithCapabilities with
 * the map-edit capability. The two nested DynamicBehavior classes build their subtrees in
 * createBehavior from blackboard state: TakeQuizBehavior reads the answer stored under the actor's
 * role and the selection prompt id. DeliverQuizFeedbackBehavior reads the quiz XML from the
 * SelectedQuizQuestion namespace and keeps one-time feedback flags under the actor's role.
 */
package org.belritia.apps.bettysbrain.agents.teachableagent.behaviors;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.sensors.causalmapquiz.SelectedQuizQuestion;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.agentkit.behavior.conditions.Always;
import org.belritia.caile.agentkit.behavior.conditions.Sometimes;
import org.belritia.caile.agentkit.memory.Scalar;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.EntityGroup;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;

public class QuizBehavior {

    /**
     * Blackboard keys under the actor's role that record whether praise or the low-score dialogue
     * has been given. DeliverQuizFeedbackBehavior reads them with a false default and sets them to
     * true as the last step of each dialogue, so after one completed run that branch is skipped.
     */
    public static final String GOOD_QUIZ_FEEDBACK_DELIVERED = "good-quiz-feedback-delivered";
    public static final String BAD_QUIZ_FEEDBACK_DELIVERED = "bad-quiz-feedback-delivered";
    /**
     * Choice ids offered with the low-score prompt; both answers lead on to the same follow-up
     * prompt.
     */
    public static final String TA_WAS_READY_FOR_QUIZ_CHOICE = "ta-was-ready-for-quiz";
    public static final String TA_WAS_NOT_READY_FOR_QUIZ_CHOICE = "ta-was-not-ready-for-quiz";
    public static final String GOOD_QUIZ_PROMPT = "good-quiz-prompt";
    public static final String BAD_QUIZ_PROMPT = "bad-quiz-prompt";

    /**
     * Prompt id of the quiz selection; the cancel test and TakeQuizBehavior both read the user's
     * answer through this id.
     */
    private static final String QUIZ_SELECTION_PROMPT = "quiz-selection-prompt";
    private static final String FINAL_QUIZ_CHOICE = "final-quiz-choice";
    private static final String CANCEL_CHOICE = "cancel-choice";
    private static final String SUBQUIZ_FINISHED_PROMPT = "subquiz-finished-prompt";
    private static final String FINAL_QUIZ_FINISHED_PROMPT = "final-quiz-finished-prompt";

    /**
     * Builds four steps in order: ask, test that the answer is not the cancel id, take the quiz,
     * give feedback. The cancel test sits before TakeQuizBehavior so a Nevermind answer is checked
     * before it would be looked up as a group name.
     */
    public static Behavior create(Agent actor, BehaviorUtils utils) {

        List<Behavior> behaviors = Lists.newArrayList();
        behaviors.add(createSendQuizSelectionPromptBehavior(actor, utils));
        behaviors.add(utils.testValueNotEquals(actor, QUIZ_SELECTION_PROMPT, CANCEL_CHOICE));
        behaviors.add(new TakeQuizBehavior(actor, utils));
        behaviors.add(new DeliverQuizFeedbackBehavior(actor, utils));

        return utils.doWithCapabilities(actor,
                new Sequence(behaviors),
                utils.causalMapCapability("map-edit"));


    }

    /**
     * Offers the cancel choice first, one choice per expert-map entity group, and the quiz on
     * everything last; with two groups the user sees four choices. Group names serve directly as
     * choice ids, which is what lets TakeQuizBehavior find the group from the chosen id.
     */
    private static Behavior createSendQuizSelectionPromptBehavior(Agent actor, BehaviorUtils utils) {

        Prompt prompt = new Prompt(QUIZ_SELECTION_PROMPT, "Okay. Which quiz do you want me to take?");

        List<Choice> quizChoices = Lists.newArrayList();
        quizChoices.add(new Choice(CANCEL_CHOICE, "Nevermind"));

        for (EntityGroup eg : utils.expertMap.getEntityGroups()) {
            quizChoices.add(new Choice(eg.getName(), "A quiz on " + eg.getName()));
        }

        quizChoices.add(new Choice(FINAL_QUIZ_CHOICE, "A quiz on everything"));

        return utils.sendMultipleChoicePrompt(actor, prompt, quizChoices);
    }

    /**
     * Picks a reaction to the finished quiz from its score. A perfect score always gets a mentor
     * reply, with a longer dialogue for the final quiz. A score above 0.66 or below 0.33 may get a
     * one-time comment from the agent, and every other case yields Always(false).
     */
    static public class DeliverQuizFeedbackBehavior extends DynamicBehavior {

        private final Agent actor;
        private final BehaviorUtils utils;

        public DeliverQuizFeedbackBehavior(Agent actor, BehaviorUtils utils) {
            this.actor = actor;
            this.utils = utils;
        }

        @Override
        public Behavior createBehavior() {

            try {
                // The quiz result arrives as XML under the SelectedQuizQuestion namespace and is
                // parsed into QuizData; a parse failure surfaces as XMLStreamException and is
                // rethrown below.
                String quizXml = context.blackboard.get(SelectedQuizQuestion.getNamespaceFor(actor),
                        "selected-quiz-key").asString();

                StringReader reader = new StringReader(quizXml);
                QuizData quiz = QuizData.readXml(reader);

                boolean goodFeedbackDelivered =
                        context.blackboard.get(actor.getRole(), GOOD_QUIZ_FEEDBACK_DELIVERED, false);

                boolean badFeedbackDelivered =
                        context.blackboard.get(actor.getRole(), BAD_QUIZ_FEEDBACK_DELIVERED, false);

                // A perfect score returns inside this block in both cases, so the score branches
                // below only see imperfect quizzes.
                if (quiz.isPerfect()) {

                    // The final quiz ends with six prompts alternating between the mentor and the
                    // agent, run in order by doInSequence. Prompts given a third argument show
                    // that text as the user's reply; the others use the shorter sendContinuePrompt
                    // form.
                    if (quiz.getQuizType() == QuizData.QuizType.FINAL) {
                        return utils.doInSequence(
                                utils.sendContinuePrompt(utils.mentorAgent, new Prompt(FINAL_QUIZ_FINISHED_PROMPT,
                                        "Congratulations! You've successfully taught "
                                                + utils.taName()
                                                + " everything "
                                                + utils.taGender().get1stPronoun()
                                                + " needs to know!"), "Awesome! Thanks :)"),
                                utils.sendContinuePrompt(actor, new Prompt(FINAL_QUIZ_FINISHED_PROMPT,
                                        "<span style=\"font-size:16px;\">YES! I DID IT I DID IT I DID IT! I WORKED SO HARD AND IT ALL PAID OFF!</span>"), "Um...aren't you forgetting someone?"),
                                utils.sendContinuePrompt(actor, new Prompt(FINAL_QUIZ_FINISHED_PROMPT,
                                        "Huh?!? Oh, right yes. Um. <i>WE</i> did it. Yes.")),
                                utils.sendContinuePrompt(utils.mentorAgent, new Prompt(FINAL_QUIZ_FINISHED_PROMPT,
                                        utils.taName() + ". That's not very nice. Where are your manners?")),
                                utils.sendContinuePrompt(actor, new Prompt(FINAL_QUIZ_FINISHED_PROMPT,
                                        "Okay...<br /><br />Thank you, " + utils.userName() + "."), "You're welcome."),
                                utils.sendContinuePrompt(utils.mentorAgent, new Prompt(FINAL_QUIZ_FINISHED_PROMPT,
                                        "Alright, you're all done. Go ahead and tell your parent or teacher that you've finished. "
                                                + "Good work!")));
                    }

                    // A perfect sub-section quiz gets praise from the mentor, with a reminder that
                    // the quiz on everything still needs a perfect score.
                    return utils.sendContinuePrompt(utils.mentorAgent,
                            new Prompt(SUBQUIZ_FINISHED_PROMPT, "Nice work, "
                                    + utils.userName()
                                    + "! "
                                    + utils.taName()
                                    + " got a perfect score on this quiz! But remember, you're not done until "
                                    + utils.taName()
                                    + " gets a perfect score on the quiz on everything."), "Ok. Great!");

                }

                // The bounds are strict: 0.66 is not good and 0.33 is not bad, so a score such as
                // 0.5 skips both branches. If praise was already given, a score of 0.8 falls to
                // the else-if, fails its below-0.33 test, and also ends at Always(false).
                if (!goodFeedbackDelivered && quiz.getScore() > 0.66 && !quiz.isPerfect()) {
                    Prompt prompt = new Prompt(GOOD_QUIZ_PROMPT,
                            "Awesome! I got most of those questions right. We'll be done studying in no time!");

                    List<Behavior> behaviors = Lists.newArrayList();
                    // The Sometimes condition with 0.5f is the first step, so the prompt and the
                    // flag only follow when it succeeds. The flag is written after the prompt, so
                    // praise that never showed is not marked as given.
                    behaviors.add(new Sometimes(false, 0.5f));
                    behaviors.add(utils.sendContinuePrompt(actor, prompt, "Great! I'm glad to help :)"));
                    behaviors.add(utils.setBlackboardKey(actor.getRole(),
                            GOOD_QUIZ_FEEDBACK_DELIVERED, Scalar.newBoolean(true)));

                    return new Sequence(behaviors);

                } else if (!badFeedbackDelivered && quiz.getScore() < 0.33) {

                    Prompt prompt = new Prompt(BAD_QUIZ_PROMPT,
                            "I got less than half of the questions right! Did you really think I was ready for this quiz?");

                    Prompt lowScorePrompt = new Prompt(BAD_QUIZ_PROMPT,
                            "Okay...I just don't like getting such a low score :(");

                    // Same pattern as the praise branch, built with doGuarded and a 0.4f Sometimes
                    // guard. The agent asks whether the user thought it was ready, adds the
                    // follow-up line whatever the answer, then sets the flag.
                    return utils.doGuarded(new Sometimes(false, 0.4f), utils.doInSequence(
                            utils.sendMultipleChoicePrompt(actor, prompt,
                                    Lists.newArrayList(new Choice(TA_WAS_READY_FOR_QUIZ_CHOICE,
                                                    "Yes. I did think you were ready. I'm sorry. I'll help you do better."),
                                            new Choice(TA_WAS_NOT_READY_FOR_QUIZ_CHOICE,
                                                    "No. I just wanted you to take a quiz so that I could see what you have right so far.")
                                    )),
                            utils.sendContinuePrompt(actor, lowScorePrompt),
                            utils.setBlackboardKey(actor.getRole(),
                                    BAD_QUIZ_FEEDBACK_DELIVERED, Scalar.newBoolean(true))));
                }
            }
            catch (XMLStreamException e) {
                // Throwables.propagate wraps the checked XMLStreamException in a RuntimeException
                // and throws it, so a parse failure never reaches the return below.
                Throwables.propagate(e);
            }

            // Reached for imperfect scores from 0.33 to 0.66 inclusive, or when the matching
            // feedback flag is already set; no dialogue is built then.
            return new Always(false);
        }
    }


    /**
     * Turns the user's quiz selection into a quiz request followed by a switchToQuiz step; for a
     * group, it first cuts both maps down to that group.
     */
    static public class TakeQuizBehavior extends DynamicBehavior {

        private final Agent actor;
        private final BehaviorUtils utils;

        public TakeQuizBehavior(Agent actor, BehaviorUtils utils) {
            this.actor = actor;
            this.utils = utils;
        }

        @Override
        public Behavior createBehavior() {

            CausalMap map = utils.userMap.getMap();
            // The answer is the cancel id, a group name or the final-quiz id; create places the
            // cancel test before this step.
            String selection = context.blackboard.get(actor.getRole(), QUIZ_SELECTION_PROMPT).asString();

            // The quiz on everything compares the user's whole map with the whole expert map,
            // without filtering.
            if (selection.equals(FINAL_QUIZ_CHOICE)) {
                return utils.doInSequence(utils.requestQuiz(actor, map, utils.expertMap,
                        QuizData.QuizType.FINAL, "Everything Quiz", "Everything"), utils.switchToQuiz(actor));
            }

            // The lookup works because the selection prompt used group names as choice ids.
            EntityGroup group = utils.expertMap.findEntityGroupByName(selection);

            // Make a copy of this map, but containing only the entities in the given group.
            CausalMap.Builder builder = CausalMap.builder();

            for (Entity entity : group.getMembers()) {
                builder.addEntity(entity);
            }

            // Only links with both ends inside the group are kept. A link from a member to an
            // entity outside the group is dropped, so the copy never holds a link to an entity it
            // lacks.
            for (CausalLink link : utils.expertMap.getCausalLinks()) {
                if (group.containsMemberByName(link.getSource()) &&
                        group.containsMemberByName(link.getTarget())) {
                    builder.addCausalLink(link);
                }
            }

            CausalMap expertMapForQuiz = builder.build();

            // The user's map gets the same cut. Unlike the expert side, its entities are tested
            // one by one against the group rather than copied from the member list, so a group
            // member the user never added is absent here.
            builder = CausalMap.builder();
            for (Entity entity : utils.userMap.getEntities()) {
                if (group.containsMemberByName(entity)) {
                    builder.addEntity(entity);
                }
            }

            for (CausalLink link : utils.userMap.getCausalLinks()) {
                if (group.containsMemberByName(link.getSource()) &&
                        group.containsMemberByName(link.getTarget())) {
                    builder.addCausalLink(link);
                }
            }

            CausalMap userMapForQuiz = builder.build();

            // requestQuiz gets the sub-section type, a title such as "Plants Quiz" for a group
            // named Plants, and the group name; switchToQuiz then runs second in the sequence.
            return utils.doInSequence(utils.requestQuiz(actor, userMapForQuiz, expertMapForQuiz, QuizData.QuizType.SUB_SECTION,
                    group.getName() + " Quiz", group.getName()), utils.switchToQuiz(actor));
        }
    }
}
