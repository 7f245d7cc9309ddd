/*
 * Runs the teachable agent's causal-question dialogue: the user picks a question about the map
 * they built, the agent answers from that map, and the user can then ask for explanations or call
 * in the mentor agent. The entry point is create(). It chains GetCausalQuestionFromUser, which
 * waits for the selection and stores the source, effect and target on the blackboard, and
 * AnswerCausalQuestionBehavior, which reads them back under the same keys. Every later step is a
 * prompt with choices whose handlers are built fresh each time. Those handlers point back into the
 * explanation behaviors, so the user can loop through answer, path and grading explanations until
 * they dismiss the dialogue.
 */
package org.belritia.apps.bettysbrain.agents.teachableagent.behaviors;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.belritia.apps.bettysbrain.Presentation;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.agentkit.behavior.conditions.Sometimes;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalPath;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.caile.modules.causalmap_quiz.util.QuizGrader;

/**
 * Stateless holder of prompt names, choice IDs and the nested behaviors. The prompt names identify
 * prompts to the conversation layer, and ASK_FOR_QUESTION_PROMPT also prefixes the blackboard keys
 * that carry the chosen question between behaviors.
 */
public class CausalQuestionBehavior
{

	/**
	 * Prompts
	 */

	public static final String ASK_FOR_QUESTION_PROMPT = "ask-for-concept-prompt";

	/**
	 * Name of the prompt that shows the agent's answer; it must stay distinct from the ask prompt,
	 * whose name forms the blackboard keys.
	 */
	public static String ANSWER_CAUSAL_QUESTION_PROMPT = "answer-concept-question-prompt";

	/**
	 * Each explanation has a first prompt and a "_CONT" prompt name used for every later step of
	 * the same explanation.
	 */
	public static String EXPLAIN_UNKNOWN_PROMPT = "explain-unknown-causal-question-prompt";
	public static String EXPLAIN_UNKNOWN_PROMPT_CONT = "explain-unknown-prompt-causal-question-continued";

	/**
	 * Used by ExplainItDependsAnswer: the increase-path prompt takes the first name and both the
	 * decrease-path and summary prompts take the continued name.
	 */
	public static String EXPLAIN_IT_DEPENDS_PROMPT = "explain-it-depends-causal-question-prompt";
	public static String EXPLAIN_IT_DEPENDS_PROMPT_CONT = "explain-it-depends-causal-question-prompt-continued";

	/**
	 * In the path-by-path explanations only the first path's prompt uses this name; later paths
	 * and the closing summary use the continued name.
	 */
	public static String EXPLAIN_ANSWER_PROMPT = "explain-causal-question-prompt";
	public static String EXPLAIN_ANSWER_PROMPT_CONT = "explain-causal-question-prompt-continued";

	/**
	 * ExplainPath uses the first name only for its first link's step.
	 */
	public static String EXPLAIN_PATH_PROMPT = "explain-path-prompt";
	public static String EXPLAIN_PATH_PROMPT_CONT = "explain-path-prompt-continued";
	
	/**
	 * Shared by the question and all three reply prompts in createIsMyAnswerRightBehavior.
	 */
	public static String IS_MY_ANSWER_RIGHT_PROMPT = "is-my-answer-right-prompt";
	/**
	 * Used by the mentor agent, not the teachable agent, in CheckWithMrDavisBehavior.
	 */
	public static String MENTOR_ASKS_TA_TO_EXPLAIN = "mentor-asks-ta-to-explain";
	/**
	 * All five steps of the mentor's growing-dots "thinking" display share this name.
	 */
	public static String MENTOR_THINKING_PROMPT = "mentor-is-thinking";

	/**
	 * The right, wrong and right-so-far pairs each pick the mentor's verdict prompt and the two
	 * thank-you prompts that follow it.
	 */
	public static String ANSWER_IS_RIGHT_PROMPT = "causal-question-answer-is-right-prompt";
	public static String ANSWER_IS_RIGHT_PROMPT_CONT = "causal-question-answer-is-right-prompt-continued";
	public static String ANSWER_IS_WRONG_PROMPT = "causal-question-answer-is-wrong-prompt";
	public static String ANSWER_IS_WRONG_PROMPT_CONT = "causal-question-answer-is-wrong-prompt-continued";
	public static String ANSWER_IS_RIGHT_SO_FAR_PROMPT = "causal-question-answer-is-right-so-far-prompt";
	public static String ANSWER_IS_RIGHT_SO_FAR_PROMPT_CONT = "causal-question-answer-is-right-so-far-prompt-continued";

	/**
	 * Used when CheckWithMrDavisBehavior decides the answer has too little to grade.
	 */
	public static String MENTOR_WILL_NOT_GRADE_ANSWER = "mentor-will-not-grade-answer-prompt";
	public static String MENTOR_WILL_NOT_GRADE_ANSWER_CONT = "mentor-will-not-grade-answer-prompt-continued";

	/**
	 * Choices
	 */

	public static final String DISMISS_CHOICE = "dismiss-causal-question-conversation";
	/**
	 * Choice IDs are the keys passed to promptAndSwitch; each offered choice is matched to a
	 * behavior in the map through these strings.
	 */
	public static final String EXPLAIN_UNKNOWN_CHOICE = "explain-unknown";
	public static final String EXPLAIN_IT_DEPENDS_CHOICE = "explain-it-depends";
	public static final String EXPLAIN_ANSWER_CHOICE = "explain-answer";
	/**
	 * Offered only after a DEPENDS or a definite answer, never after UNKNOWN.
	 */
	public static final String CHECK_WITH_MR_DAVIS = "check-with-mr-davis";
	public static final String ANSWER_IS_RIGHT_CHOICE = "answer-is-right";
	public static final String ANSWER_IS_WRONG_CHOICE = "answer-is-wrong";
	public static final String UNSURE_ABOUT_ANSWER_CHOICE = "unsure-about-answer";

	/**
	 * Builds the full dialogue in three steps: switch to the causal map, wait for the user's
	 * question, then answer it. Order matters, because the answer step reads blackboard entries
	 * written by the question step. The whole sequence runs through
	 * doWithCapabilitiesAndLockedCausalMapActivityView with the "map-edit" causal-map capability.
	 */
	public static Behavior create(final Agent actor, final BehaviorUtils utils)
	{

		// Create the causal questions sequence
		final Behavior causalQuestion = utils.doInSequence(
				utils.switchToCausalMap(actor),
				new GetCausalQuestionFromUser(actor, utils),
				new AnswerCausalQuestionBehavior(actor, utils)
				);

		// The causal-map view is locked while the question is asked and answered, so the map the
		// answer is built from is the one shown on screen.
		return utils.doWithCapabilitiesAndLockedCausalMapActivityView(actor,
				causalQuestion,
				utils.causalMapCapability("map-edit")
				);
	}

	/**
	 * Builds the optional follow-up asking whether the agent's answer looked right. It is wired to
	 * the dismiss choice only when the mentor has not graded the answer. Each of the three replies
	 * maps to a continue prompt with a fixed second message.
	 */
	private static Behavior createIsMyAnswerRightBehavior(final Agent actor, final BehaviorUtils utils)
	{
		// Shown only if the Sometimes guard below lets the follow-up through.
		final Prompt prompt = new Prompt(
				IS_MY_ANSWER_RIGHT_PROMPT,
				Presentation.addHtmlTags("So, do you think I got that right?"));

		// Each reply's behavior is a single continue prompt, so the dialogue ends after it.
		final Behavior rightBehavior = utils.sendContinuePrompt(actor,
				new Prompt(
						IS_MY_ANSWER_RIGHT_PROMPT,
						Presentation.addHtmlTags(
								"Okay, great! But remember, it's only right if it matches what the resources say. " +
								"Make sure that the links I used in my answer match the resources."
								)
						),
				"Okay. Thanks.");

		// Reply for the "wrong" choice; it goes no further than acknowledging.
		final Behavior wrongBehavior = utils.sendContinuePrompt(actor,
				new Prompt(
						IS_MY_ANSWER_RIGHT_PROMPT,
						Presentation.addHtmlTags(
								"Okay. Sorry I haven't gotten it yet."
								)
						),
				"Don't worry. I'll help you figure it out.");

		// Reply for the unsure choice, which steers the user toward the mentor check on a later
		// question.
		final Behavior unsureBehavior = utils.sendContinuePrompt(actor,
				new Prompt(
						IS_MY_ANSWER_RIGHT_PROMPT,
						Presentation.addHtmlTags(
								"Well, maybe Mr. Davis can help. The next time I answer a question, " +
								"see if Mr. Davis has time to come look it over."
								)
						),
				"Okay! Maybe I'll go do that.");

		// The order of this list is the order the three replies are offered.
		final List<Choice> choices = Lists.newArrayList();
		choices.add(new Choice(ANSWER_IS_RIGHT_CHOICE, "Looks right to me."));
		choices.add(new Choice(ANSWER_IS_WRONG_CHOICE, "Hmm...I think it's wrong, actually."));
		choices.add(new Choice(UNSURE_ABOUT_ANSWER_CHOICE, "I don't know...how can I figure it out?"));

		// Keys match the Choice IDs above one to one; a key missing here would leave its choice
		// with no behavior.
		final Map<String, Behavior> behaviorMap = Maps.newHashMap();
		behaviorMap.put(ANSWER_IS_RIGHT_CHOICE, rightBehavior);
		behaviorMap.put(ANSWER_IS_WRONG_CHOICE, wrongBehavior);
		behaviorMap.put(UNSURE_ABOUT_ANSWER_CHOICE, unsureBehavior);

		// Only sometimes ask the user whether the answer looks right
		return utils.doGuarded(
				new Sometimes(false, 0.5f),
				utils.promptAndSwitch(actor, prompt, choices, behaviorMap)
				);
	}

	/**
	 * Publishes the causal-question prompt and waits until a matching selection event arrives. The
	 * selection's source name, effect and target name are written to the blackboard under the
	 * namespace, keyed by the prompt's name plus ".source", ".effect" or ".target".
	 */
	public static class SendCausalQuestionPromptBehavior extends PublishAndWait
	{
		/**
		 * Supplies the bus, the conversation activity used to filter events, and the event
		 * factory.
		 */
		private final BehaviorUtils utils;
		private final Prompt prompt;
		/**
		 * The entity names, held as a copy so the caller's list can be reused.
		 */
		private final ImmutableList<String> entityNames;
		/**
		 * Parallel to entityNames: the plurality at index i belongs to the name at index i.
		 */
		private final ImmutableList<String> pluralities;
		/**
		 * Blackboard namespace the selection is written into; callers pass the actor's role so the
		 * answer step can read the same entries.
		 */
		private final String namespace;

		/**
		 * The two lists must have equal length and matching order, as built by
		 * GetCausalQuestionFromUser.
		 */
		public SendCausalQuestionPromptBehavior(
				final Agent actor,
				final BehaviorUtils utils,
				final Prompt prompt,
				final List<String> entityNames,
				final List<String> pluralities,
				final String namespace) {
			// The PublishAndWait superclass publishes the event from createEvent and waits for
			// done().
			super(utils.bus, actor);

			this.utils = utils;
			this.prompt = prompt;
			// ImmutableList.copyOf rejects null elements, so a null entity name fails here rather
			// than later.
			this.entityNames = ImmutableList.copyOf(entityNames);
			this.pluralities = ImmutableList.copyOf(pluralities);
			this.namespace = namespace;
		}

		/**
		 * Produces the event published when the behavior starts; the prompt object is the same one
		 * used to match the reply.
		 */
		@Override
		protected Event createEvent() {
			return utils.sendCausalQuestionPrompt(actor, prompt, entityNames, pluralities);
		}


		/**
		 * Receives every causal-question selection on the bus; selections for another activity or
		 * prompt are ignored and the wait continues.
		 */
		@Subscribe
		public void handleQuestionSelected(ConversationCommandProtocol.CausalQuestionSelectedEvent event) {

			// Store the selected question on the blackboard under the prompt's name
			if(event.getActivity().equals(utils.conversationActivity) && event.getPrompt().equals(prompt)) {
				// For the prompt ASK_FOR_QUESTION_PROMPT this writes
				// "ask-for-concept-prompt.source", which AnswerCausalQuestionBehavior reads back.
				context.blackboard.set(namespace, prompt.getName() + ".source", event.getSourceName());
				context.blackboard.set(namespace, prompt.getName() + ".effect", event.getEffect());
				context.blackboard.set(namespace, prompt.getName() + ".target", event.getTargetName());
				// Called only after all three keys are written, so the next behavior in the
				// sequence always finds a complete question.
				done();
			}
		}

	}

	/**
	 * Builds the question prompt from the user's current map each time it runs, so entities added
	 * since the last question appear in the list.
	 */
	public static class GetCausalQuestionFromUser extends DynamicBehavior {

		private final Agent actor;
		private final BehaviorUtils utils;


		public GetCausalQuestionFromUser(final Agent actor,
				final BehaviorUtils utils) {
			this.actor = actor;
			this.utils = utils;
		}

		/**
		 * Collects entity names, sorts them, then looks up each name's plurality. The pluralities
		 * therefore follow the sorted order.
		 */
		@Override
		public Behavior createBehavior() {
			// The user's map, not the expert map, supplies the entities the user can ask about.
			final CausalMap map = utils.userMap.getMap();

			final Prompt p = new Prompt(ASK_FOR_QUESTION_PROMPT, "Okay. What is it?");

			// An empty map gives empty name and plurality lists.
			final List<String> entityNames = Lists.newArrayList();
			for(final Entity e : map.getEntities()) {
				entityNames.add(e.getName());
			}

			// Sorting happens before pluralities are gathered, so the index pairing between the
			// two lists holds.
			Collections.sort(entityNames);

			// Each entry is the enum constant name in lower case, for example
			// Entity.Plurality.PLURAL gives "plural".
			final List<String> pluralities = Lists.newArrayList();
			for(final String s : entityNames) {
				// Looks each entity up again by its name to get its plurality in sorted order.
				final Entity e = map.findEntityByName(s);
				pluralities.add(e.getPlurality().name().toLowerCase());
			}

			// Wait for the user to pick a causal question
			return new SendCausalQuestionPromptBehavior(actor, utils, p, entityNames, pluralities, actor.getRole());
		}

	}

	/**
	 * Rebuilds the question from the blackboard, answers it with CausalReasoner against the user's
	 * map, and offers choices that depend on the kind of answer.
	 */
	public static class AnswerCausalQuestionBehavior extends DynamicBehavior {

		private final Agent actor;
		private final BehaviorUtils utils;

		public AnswerCausalQuestionBehavior(final Agent actor,
				final BehaviorUtils utils) {
			this.actor = actor;
			this.utils = utils;
		}

		/**
		 * Must run after GetCausalQuestionFromUser in the same role namespace, or the blackboard
		 * reads find no selection.
		 */
		@Override
		public Behavior createBehavior() {

			// Use the user map to answer the causal question
			final CausalMap map = utils.userMap.getMap();

			// construct the causal question
			final Entity sourceEntity = map.findEntityByName(context.blackboard.get(
					actor.getRole(), ASK_FOR_QUESTION_PROMPT + ".source").asString());
			// The effect is stored as the event's string and parsed back through
			// CausalQuestion.Effect.fromString.
			final CausalQuestion.Effect effect = CausalQuestion.Effect.fromString(context.blackboard.get(
					actor.getRole(), ASK_FOR_QUESTION_PROMPT + ".effect").asString());
			final Entity targetEntity = map.findEntityByName(context.blackboard.get(
					actor.getRole(), ASK_FOR_QUESTION_PROMPT + ".target").asString());
			final CausalQuestion question = new CausalQuestion(sourceEntity, targetEntity, effect);

			// The answer is one of UNKNOWN, DEPENDS or a definite effect; the branches below pick
			// wording and choices from it.
			final AnsweredQuestion.Answer answer = CausalReasoner.getAnswer(map, question);

			// Reassigned in every branch, so this initial value is never shown.
			String answerText = "";
			final List<Choice> choices = Lists.newArrayList();
			// Dismiss is always the first choice; what it leads to is decided in
			// createBehaviorMap.
			choices.add(new Choice(DISMISS_CHOICE, "Okay. Thanks!"));

			// UNKNOWN offers only the explain-unknown choice, with no mentor check, because there
			// is no answer to grade.
			if(answer.equals(AnsweredQuestion.Answer.UNKNOWN)) {
				answerText = Presentation.addHtmlTags(
						"I don't know what happens to " +
						question.getTargetEntity().getName() +
						" if " +
						question.getSourceEntity().getName() + " " +
						Presentation.formatWithColor(
								Presentation.getEffectString(
										question.getEffect(),
										question.getSourceEntity().getPlurality()),
								Presentation.getEffectColor(question.getEffect())) +
								".");
				choices.add(new Choice(EXPLAIN_UNKNOWN_CHOICE, "What do you mean you don't know?"));
			}
			else if(answer.equals(AnsweredQuestion.Answer.DEPENDS)) {
				// DEPENDS offers the explanation of the competing paths and the mentor check.
				answerText = Presentation.addHtmlTags(
						"I'm not exactly sure what happens to " +
								question.getTargetEntity().getName() +
								". It really depends on which effects caused by " +
								question.getSourceEntity().getName() +
								" are larger.");
				choices.add(new Choice(EXPLAIN_IT_DEPENDS_CHOICE, "Huh? Can you explain what you mean?"));
				choices.add(new Choice(CHECK_WITH_MR_DAVIS, "Hey Mr. Davis, is this right?"));

			}
			else {
				// Any other answer is stated as a definite change; Presentation.answerString
				// builds the part about the target.
				answerText = Presentation.addHtmlTags(
						"I think that if " +
								question.getSourceEntity().getName() +
								" " +
								Presentation.formatWithColor(
										Presentation.getEffectString(
												question.getEffect(),
												question.getSourceEntity().getPlurality()),
												Presentation.getEffectColor(question.getEffect())) +
												", " +
												Presentation.answerString(question, answer));

				choices.add(new Choice(EXPLAIN_ANSWER_CHOICE, "Will you explain your answer, please?"));
				choices.add(new Choice(CHECK_WITH_MR_DAVIS, "Hey Mr. Davis, is this right?"));
			}

			// All three branches share the same prompt name; only the text and choices differ.
			final Prompt prompt = new Prompt(ANSWER_CAUSAL_QUESTION_PROMPT, answerText);

			// gradedByMrDavis is false here, so the dismiss follow-up is added whenever the answer
			// is not UNKNOWN. For example, a DEPENDS answer gives includeFollowUp true, and
			// DISMISS then maps to createIsMyAnswerRightBehavior.
			return utils.promptAndSwitch(actor, prompt, choices, createBehaviorMap(map,
					question,
					!answer.equals(AnsweredQuestion.Answer.UNKNOWN),
					false));
		}

		/**
		 * Builds handlers for every choice this dialogue can offer, whether or not the current
		 * answer offers it; only offered choices can be picked. The dismiss entry is added only
		 * when includeFollowUp is true and gradedByMrDavis is false.
		 */
		private Map<String, Behavior> createBehaviorMap(final CausalMap map, final CausalQuestion question,
				final boolean includeFollowUp, final boolean gradedByMrDavis) {

			// All handlers hold the same map and question objects, so any explanation describes
			// the question answered above.
			final Map<String, Behavior> behaviorMap = Maps.newHashMap();

			// Explain what it means that the agent doesn't know
			final Prompt unknownPrompt = new Prompt(
					EXPLAIN_UNKNOWN_PROMPT,
					Presentation.addHtmlTags(
							"I don't know how to answer this question because you haven't taught me " + 
							"any direct or indirect relations from " +
							question.getSourceEntity().getName() +
							" to " +
							question.getTargetEntity().getName() +
							"."
							));

			// Second part of the unknown explanation, shown while the source and target are
			// highlighted.
			final Prompt unknownContPrompt = new Prompt(
					EXPLAIN_UNKNOWN_PROMPT_CONT,
					Presentation.addHtmlTags(
							"What I mean is this. Look at the causal map you've taught me. There's no way " +
									"to follow a link out of " +
									question.getSourceEntity().getName() +
									" and find a path to " +
									question.getTargetEntity().getName() +
									".<br><br>" +
									"If you'd like more information about how I answer questions, take " +
									"a look at the Teacher's Guide that Mr. Davis gave you."
									));

			// Steps of the unknown explanation run in this order: first prompt, highlight source,
			// highlight target, second prompt, clear. The clear runs last so the highlights stay
			// up while the user reads the second prompt.
			final List<Behavior> behaviors = Lists.newArrayList();
			behaviors.add(utils.sendContinuePrompt(actor, unknownPrompt));
			behaviors.add(utils.highlightEntity(actor, question.getSourceEntity()));
			behaviors.add(utils.highlightEntity(actor, question.getTargetEntity()));
			behaviors.add(utils.sendContinuePrompt(actor, unknownContPrompt));
			behaviors.add(utils.clearCausalMapHighlights(actor));

			// Explain that there is no path from the source to the target
			behaviorMap.put(EXPLAIN_UNKNOWN_CHOICE, new Sequence(behaviors));

			// Explain why the answer depends on which effects are larger
			behaviorMap.put(EXPLAIN_IT_DEPENDS_CHOICE, new ExplainItDependsAnswer(actor, utils, map, question, gradedByMrDavis));

			// Explain how the agent got the answer, path by path
			behaviorMap.put(EXPLAIN_ANSWER_CHOICE, new ExplainSimpleAnswer(actor, utils, map, question, gradedByMrDavis));

			// Ask MrD for help
			behaviorMap.put(CHECK_WITH_MR_DAVIS, new CheckWithMrDavisBehavior(actor, utils, map, question));
			
			// When the answer is UNKNOWN, or the mentor has graded it, no DISMISS entry is added.
			if(includeFollowUp && gradedByMrDavis == false) {
				behaviorMap.put(
					DISMISS_CHOICE, createIsMyAnswerRightBehavior(actor, utils)
					);
			}

			return behaviorMap;
		}
	}

	/**
	 * Has the mentor agent check the agent's answer against the expert map. It first counts the
	 * answer's links that are not marked correct, or marked correct but disagreeing with the
	 * expert. It then either declines to grade or gives a verdict from QuizGrader.
	 */
	public static class CheckWithMrDavisBehavior extends DynamicBehavior {

		private final Agent actor;
		private final BehaviorUtils utils;
		private final CausalMap map;
		private final CausalQuestion question;

		public CheckWithMrDavisBehavior(final Agent actor,
				final BehaviorUtils utils,
				final CausalMap map,
				final CausalQuestion question) {
			this.actor = actor;
			this.utils = utils;
			this.map = map;
			this.question = question;
		}

		/**
		 * Both outcomes begin with the mentor asking for the explanation, replaying
		 * createSimpleExplanationBehavior and showing the thinking animation. Only the closing
		 * differs.
		 */
		@Override
		public Behavior createBehavior() {

			// Check to see if there is any more than one suspicious link
			final List<CausalLink> linksInAnswer = CausalReasoner.getLinksInAnswer(map, question);
			// Graded before the branch; the ungraded path still uses its answer to pick the next
			// explanation.
			final GradedAnswer gradedAnswer = QuizGrader.gradeAnswer(map, utils.expertMap, question);

			// Check to see what links in the betty's-brain answer are marked correctly
			int incorrectLinksMarkedCorrect = 0;
			// Links in the answer whose confidence is anything other than CORRECT.
			int linksNotMarkedCorrect = 0;
			// Each link in the answer lands in at most one counter: links not marked CORRECT in
			// the second counter, links marked CORRECT that disagree with the expert in the first.
			for(final CausalLink userLink : linksInAnswer) {
				// A link marked CORRECT that matches the expert by source name, target name and
				// sign is counted in neither.
				if(userLink.getLinkConfidence() == LinkConfidence.CORRECT) {
					// The expert link is found by the user link's source and target names, so the
					// two maps are compared by entity name.
					final CausalLink expertLink = utils.expertMap.findCausalLinkBySourceTargetName(userLink.getSource().getName(), userLink.getTarget().getName());
					// A correct-marked link absent from the expert map counts as incorrect, the
					// same as one whose sign differs.
					if(expertLink == null || !userLink.hasSameSourceNameTargetNameSignAs(expertLink)) {
						incorrectLinksMarkedCorrect++;
					}	
				}
				else {
					linksNotMarkedCorrect++;
				}
			}

			// With suspicious = the sum of both counts, the mentor declines to grade when
			// suspicious is 1, or when it is 0 and the answer has at most one link. For example,
			// one unmarked link gives 1 and no grade; three links all marked correct and matching
			// give 0 with size 3, so grading goes ahead. Two or more suspicious links also go to
			// grading.
			if(linksNotMarkedCorrect + incorrectLinksMarkedCorrect <= 1 && !(linksNotMarkedCorrect + incorrectLinksMarkedCorrect == 0 && linksInAnswer.size() > 1)) {

				// A one-element list: the whole ungraded dialogue is a single doInSequence.
				final List<Behavior> behaviors = Lists.newArrayList();

				// The four null prompts each add a row of dots and are followed by 350 ms waits.
				// The final continue prompt shows the full text plus the closing remark, so the
				// user sees the mentor "think" for about 1.4 seconds.
				behaviors.add(utils.doInSequence(
						utils.sendContinuePrompt(
								utils.mentorAgent,
								new Prompt(MENTOR_ASKS_TA_TO_EXPLAIN, "Well, let's see. Hey " + utils.taName() + ", can you please explain your answer to this question?")
								),
								createSimpleExplanationBehavior(actor, utils, map, question),
								utils.sendNullPrompt(
										utils.mentorAgent, new Prompt(
												MENTOR_THINKING_PROMPT,
												"Thanks for that! Now, I need to think about this for a second. Hmm...<br>........."
												)
										),
								utils.waitTime(350, TimeUnit.MILLISECONDS),
								utils.sendNullPrompt(
										utils.mentorAgent, new Prompt(
												MENTOR_THINKING_PROMPT,
												"Thanks for that! Now, I need to think about this for a second. Hmm...<br>.........<br>........."
												)
										),
								utils.waitTime(350, TimeUnit.MILLISECONDS),
								utils.sendNullPrompt(
										utils.mentorAgent, new Prompt(
												MENTOR_THINKING_PROMPT,
												"Thanks for that! Now, I need to think about this for a second. Hmm...<br>.........<br>.........<br>........."
												)
										),
								utils.waitTime(350, TimeUnit.MILLISECONDS),
								utils.sendNullPrompt(
										utils.mentorAgent, new Prompt(
												MENTOR_THINKING_PROMPT,
												"Thanks for that! Now, I need to think about this for a second. Hmm...<br>.........<br>.........<br>.........<br>........."
												)
										),
								utils.waitTime(350, TimeUnit.MILLISECONDS),
								utils.sendContinuePrompt(
										utils.mentorAgent,
										new Prompt(
												MENTOR_THINKING_PROMPT,
												"Thanks for that! Now, I need to think about this for a second. Hmm...<br>.........<br>.........<br>.........<br>........." +
												"<br /><br /><span style=\"font-size:16px;\">Hmph!</span>"
												)
										),
								utils.sendContinuePrompt(
										utils.mentorAgent,
										new Prompt(MENTOR_WILL_NOT_GRADE_ANSWER, "I can't figure this one out. It's pretty darn hard! " +
												"Thankfully, I'm not " + utils.taName() + "'s teacher. So I don't have to figure it out!"),
												"Really? You're leaving me on my own?"),
												utils.sendContinuePrompt(
														utils.mentorAgent,
														new Prompt(MENTOR_WILL_NOT_GRADE_ANSWER_CONT, "Yeap! Sorry about that."),
														"Me too."),
														// Let the user choose what to do next
														createPromptAndSwitch(gradedAnswer.getQuestion().getAnswer(), false)
						));

				// Returns the ungraded dialogue, which ends in createPromptAndSwitch with
				// gradedByMrDavis false, so later explanations can still offer the follow-up
				// question.
				return new Sequence(behaviors);
			}
			else {

				// The thinking sequence is added first; the switch below appends the verdict for
				// the grade.
				final List<Behavior> behaviors = Lists.newArrayList();

				// Same thinking display as the ungraded branch, with a different closing line.
				behaviors.add(utils.doInSequence(
						utils.sendContinuePrompt(
								utils.mentorAgent,
								new Prompt(MENTOR_ASKS_TA_TO_EXPLAIN, "Well, let's see. Hey " + utils.taName() + ", can you please explain your answer to this question?")
								),
								createSimpleExplanationBehavior(actor, utils, map, question),
								utils.sendNullPrompt(
										utils.mentorAgent, new Prompt(
												MENTOR_THINKING_PROMPT,
												"Thanks for that! Now, I need to think about this for a second. Hmm...<br>........."
												)
										),
								utils.waitTime(350, TimeUnit.MILLISECONDS),
								utils.sendNullPrompt(
										utils.mentorAgent, new Prompt(
												MENTOR_THINKING_PROMPT,
												"Thanks for that! Now, I need to think about this for a second. Hmm...<br>.........<br>........."
												)
										),
								utils.waitTime(350, TimeUnit.MILLISECONDS),
								utils.sendNullPrompt(
										utils.mentorAgent, new Prompt(
												MENTOR_THINKING_PROMPT,
												"Thanks for that! Now, I need to think about this for a second. Hmm...<br>.........<br>.........<br>........."
												)
										),
								utils.waitTime(350, TimeUnit.MILLISECONDS),
								utils.sendNullPrompt(
										utils.mentorAgent, new Prompt(
												MENTOR_THINKING_PROMPT,
												"Thanks for that! Now, I need to think about this for a second. Hmm...<br>.........<br>.........<br>.........<br>........."
												)
										),
								utils.waitTime(350, TimeUnit.MILLISECONDS),
								utils.sendContinuePrompt(
										utils.mentorAgent,
										new Prompt(
												MENTOR_THINKING_PROMPT,
												"Thanks for that! Now, I need to think about this for a second. Hmm...<br>.........<br>.........<br>.........<br>........." +
												"<br /><br /><span style=\"font-size:16px;\">I've got it!</span>"
												)
										)
						)
						);

				// The grade comes from QuizGrader comparing the user map to the expert map for
				// this question.
				switch(gradedAnswer.getGrade()) {
				// CORRECT wording depends on the graded answer: DEPENDS, INCREASE or DECREASE.
				case CORRECT:
					// Taken from the graded answer rather than recomputed, so wording matches what
					// was graded.
					final AnsweredQuestion.Answer answer = gradedAnswer.getQuestion().getAnswer();
					// Kept only if the answer is none of the three handled cases.
					Prompt prompt = new Prompt(".", ".");

					// Each case builds the mentor's confirmation from the question's source,
					// effect and target.
					switch(answer) {
					// For DEPENDS the mentor confirms that the outcome cannot be known.
					case DEPENDS:
						prompt = new Prompt(
								ANSWER_IS_RIGHT_PROMPT,
								"Today, you're in luck! " + utils.taName() + " got it right! " +
										"You can't be quite sure what exactly will happen to " +
										question.getTargetEntity().getName() +
										" when " + question.getSourceEntity().getName() + " " +
										Presentation.getEffectString(question.getEffect(),
												question.getSourceEntity().getPlurality()) +
												". " +
												"Nice work " + utils.taName() + ". " +
												"You explained that perfectly!");
						break;

					// For INCREASE, Presentation.does uses the target's plurality and the verb is
					// formed with PLURAL.
					case INCREASE:
						prompt = new Prompt(
								ANSWER_IS_RIGHT_PROMPT,
								"Today, you're in luck! " + utils.taName() + " got it right! " +
										"When " + question.getSourceEntity().getName() + " " +
										Presentation.getEffectString(question.getEffect(), question.getSourceEntity().getPlurality()) + ", "+
										question.getTargetEntity().getName() + " " +
										Presentation.does(question.getTargetEntity().getPlurality()) + " " + 
										Presentation.increase(Entity.Plurality.PLURAL) + "! " +
										"Nice work " + utils.taName() + ". " +
										"You explained that perfectly!");
						break;

					// Same shape as INCREASE with the decrease verb.
					case DECREASE:
						prompt = new Prompt(
								ANSWER_IS_RIGHT_PROMPT,
								"Today, you're in luck! " + utils.taName() + " got it right! " +
										"When " + question.getSourceEntity().getName() + " " +
										Presentation.getEffectString(question.getEffect(), question.getSourceEntity().getPlurality()) + ", "+
										question.getTargetEntity().getName() + " " +
										Presentation.does(question.getTargetEntity().getPlurality()) + " " + 
										Presentation.decrease(Entity.Plurality.PLURAL) + "! " +
										"Nice work " + utils.taName() + ". " +
										"You explained that perfectly!");
						break;

					// Any other answer leaves the prompt as built above.
					default:
						break;
					}

					// Verdict, the agent's thanks, the mentor's exit, then the next-step choices.
					// All graded branches pass true, which leaves DISMISS without the follow-up
					// question.
					behaviors.add(utils.doInSequence(
							utils.sendContinuePrompt(
									utils.mentorAgent, prompt),
									utils.sendContinuePrompt(
											actor, new Prompt(ANSWER_IS_RIGHT_PROMPT_CONT, "Hey, thanks!")),
											utils.sendContinuePrompt(
													utils.mentorAgent, new Prompt(ANSWER_IS_RIGHT_PROMPT_CONT, "No problem. I'll let you two keep working.")),
													createPromptAndSwitch(gradedAnswer.getQuestion().getAnswer(), true)));
					break;
				// INCORRECT means at least one link in the answer disagrees with the expert map,
				// as the mentor's text states.
				case INCORRECT:
					// Pronouns come from the agent's gender, so the wording matches the configured
					// agent.
					behaviors.add(utils.doInSequence(
							utils.sendContinuePrompt(
									utils.mentorAgent,
									new Prompt(ANSWER_IS_WRONG_PROMPT,
											"Well...I'm sorry to say this, but I don't think " +
													utils.taName() +
													" quite understands this yet. At least one of the links in " +
													utils.taGender().getOwnerPronoun() +
													" answer is wrong. You're going to need to go back through your notes and the " +
													"science book to figure out where you went wrong when you taught " + 
													utils.taGender().get2ndPronoun() +
													" this stuff.<br /><br />" +
													"Don't worry, though. You'll get it! This happens to all of us.")),
													utils.sendContinuePrompt(actor, new Prompt(ANSWER_IS_WRONG_PROMPT_CONT, "Hey, thanks!")),
													utils.sendContinuePrompt(
															utils.mentorAgent, new Prompt(ANSWER_IS_WRONG_PROMPT_CONT, "No problem. I'll let you two keep working.")),
															createPromptAndSwitch(gradedAnswer.getQuestion().getAnswer(), true)));
					break;
				// RIGHT_SO_FAR tells the user the answer is missing something rather than wrong.
				case RIGHT_SO_FAR:
					behaviors.add(utils.doInSequence(
							utils.sendContinuePrompt(
									utils.mentorAgent,
									new Prompt(ANSWER_IS_RIGHT_SO_FAR_PROMPT,
											"Let me put it this way. Things could be worse! " + utils.taName() +
											"'s answer is <i>right so far, but it's missing something</i>. " +
													"You'll probably have to spend some time reading about the concepts in " +
													utils.taGender().getOwnerPronoun() + " explanation in order to figure out what's " + 
													"missing.")),
													utils.sendContinuePrompt(actor, new Prompt(ANSWER_IS_RIGHT_SO_FAR_PROMPT_CONT, "Hey, thanks!")),
													utils.sendContinuePrompt(
															utils.mentorAgent, new Prompt(ANSWER_IS_RIGHT_SO_FAR_PROMPT_CONT, "No problem. I'll let you two keep working.")),
															createPromptAndSwitch(gradedAnswer.getQuestion().getAnswer(), true)));
					break;
				// For any other grade only the thinking display is returned, with no verdict or
				// choices.
				default:
					break;

				}

				// Returns the thinking display followed by the verdict sequence for the grade.
				return new Sequence(behaviors);
			}
		}

		/**
		 * Builds the closing choice after the mentor leaves: dismiss with no mapped behavior, or
		 * hear the explanation again. The explanation kind is chosen from the answer: DEPENDS uses
		 * ExplainItDependsAnswer and every other answer uses ExplainSimpleAnswer.
		 */
		private Behavior createPromptAndSwitch(final AnsweredQuestion.Answer answer, final boolean gradedByMrDavis)
		{
			// Dismiss is offered but has no entry in the map below.
			final List<Choice> choices = Lists.newArrayList();
			choices.add(new Choice(DISMISS_CHOICE, "I think we're done for now."));
			choices.add(new Choice(EXPLAIN_ANSWER_CHOICE, "I'd like to hear your explanation again, please."));

			// The gradedByMrDavis flag passes through, so explanations started here know whether
			// to offer the follow-up.
			final Map<String, Behavior> behaviorMap = Maps.newHashMap();
			// Compared with == since Answer is an enum.
			if(answer == AnsweredQuestion.Answer.DEPENDS) {
				behaviorMap.put(EXPLAIN_ANSWER_CHOICE, new ExplainItDependsAnswer(actor, utils, map, question, gradedByMrDavis));	
			}
			else {
				behaviorMap.put(EXPLAIN_ANSWER_CHOICE, new ExplainSimpleAnswer(actor, utils, map, question, gradedByMrDavis));
			}

			// The prompt greets the user by name after the mentor leaves.
			return utils.promptAndSwitch(
					actor,
					new Prompt(ANSWER_IS_RIGHT_PROMPT, "See ya later, Mr. D. Hey, " + utils.userName() + "? Now what?"),
					choices,
					behaviorMap);
		}
	}

	/**
	 * Builds the agent's path-by-path explanation used inside the mentor check. Each path in the
	 * answer gets a numbered prompt and an animated highlight; a summary line follows. No choices
	 * are offered at the end, so the mentor's dialogue continues after it.
	 */
	private static Behavior createSimpleExplanationBehavior(final Agent actor, final BehaviorUtils utils, final CausalMap map,
			final CausalQuestion question) {
		final List<Behavior> behaviors = Lists.newArrayList();

		// Post-incremented inside each string, so the first path is numbered 1 and the summary
		// takes the next number. Two paths give "1.", "2." and then "3.".
		int pathIndex = 1;
		// The intro is only in the first path's prompt, because explanation is cleared after each
		// path.
		String explanation = "Okay. Sure. Here's how I got my answer to this question:<br /><br />";
		// If the answer has no paths, the loop sends nothing and the intro ends up in the summary
		// prompt.
		for(final CausalPath path : CausalReasoner.getPathsInAnswer(map, question)) {
			explanation += pathIndex++ + ". I saw the path " +
					path.toString() +
					" and figured out that through this path," +
					question.getSourceEntity().getName() + " " +
					Presentation.causes(question.getSourceEntity().getPlurality()) + " " +
					question.getTargetEntity().getName() +
					" to ";

			// The effect on the target through this path alone, starting from the question's
			// effect.
			final CausalQuestion.Effect effect = CausalReasoner.getEffectOfPath(map, path, question.getEffect());
			explanation += Presentation.formatWithColor(
					Presentation.getEffectString(effect, Entity.Plurality.PLURAL).toLowerCase(),
					Presentation.getEffectColor(effect));
			explanation += ".<br />";

			// Each prompt holds only the text built since the last reset.
			Prompt prompt = new Prompt( EXPLAIN_ANSWER_PROMPT_CONT, Presentation.addHtmlTags(explanation));
			// pathIndex was already incremented, so 2 means this is the first path and it gets the
			// opening prompt name.
			if(pathIndex == 2) {
				prompt = new Prompt(EXPLAIN_ANSWER_PROMPT, Presentation.addHtmlTags(explanation));
			}

			// Highlights the path's first source in the question's effect color, then each link
			// and its target with 125 ms pauses, so the path lights up in order. A path must have
			// at least one link for getCausalLink(0).
			final List<Behavior> highlightBehaviors = Lists.newArrayList();
			// The path's first link source is highlighted in the color of the question's effect.
			highlightBehaviors.add(utils.highlightEntity(actor, path.getCausalLink(0).getSource(), Presentation.getEffectColor(question.getEffect())));
			for(final CausalLink link : path.getCausalLinks()) {
				highlightBehaviors.add(utils.waitTime(125, TimeUnit.MILLISECONDS));
				highlightBehaviors.add(utils.highlightCausalLink(actor, link, Presentation.DEFAULT_HIGHLIGHT_COLOR));
				highlightBehaviors.add(utils.waitTime(125, TimeUnit.MILLISECONDS));
				highlightBehaviors.add(utils.highlightEntity(actor, link.getTarget(), Presentation.getEffectColor(question.getEffect())));
			}
			// The delayed continue prompt is paired with this path's highlight sequence.
			behaviors.add(utils.sendDelayedContinuePrompt(actor, prompt,
					new Sequence(highlightBehaviors)
					));

			// Cleared so the next path's prompt does not repeat earlier text.
			explanation = "";
		}

		// Highlights are cleared before the summary, so the summary is read with a plain map.
		behaviors.add(utils.clearCausalMapHighlights(actor));

		// Starts the numbered summary line on a new line.
		explanation += "<br />" + pathIndex++ + ". ";
		// Any answer other than INCREASE or DEPENDS, including UNKNOWN, is worded as a decrease in
		// this summary.
		if(CausalReasoner.getAnswer(map, question) == AnsweredQuestion.Answer.INCREASE) {
			explanation += "All of these effects were " +
					Presentation.formatWithColor("increase", Presentation.INCREASE_COLOR) +
					" effects, so my final answer is " +
					Presentation.formatWithColor("increase", Presentation.INCREASE_COLOR) + ".";
		}
		else if(CausalReasoner.getAnswer(map, question) == AnsweredQuestion.Answer.DEPENDS) {
			explanation += "Some of these effects were " +
					Presentation.formatWithColor("increase", Presentation.INCREASE_COLOR) +
					" effects and others were " +
					Presentation.formatWithColor("decrease", Presentation.DECREASE_COLOR) +
					" effects, so my final answer is that it depends on which effects are larger.";
		}
		else {
			explanation += "All of these effects were " +
					Presentation.formatWithColor("decrease", Presentation.DECREASE_COLOR) +
					" effects, so my final answer is " +
					Presentation.formatWithColor("decrease", Presentation.DECREASE_COLOR) + ".";
		}

		// Uses the continued prompt name even when it is the only prompt sent, as with no paths.
		Prompt prompt = new Prompt( EXPLAIN_ANSWER_PROMPT_CONT, Presentation.addHtmlTags(explanation));
		behaviors.add(utils.sendContinuePrompt(actor, prompt));

		// Runs path prompts, clear, then summary in order.
		return new Sequence(behaviors);
	}

	/**
	 * Same path-by-path walk-through as createSimpleExplanationBehavior. It ends with choices to
	 * dismiss, hear it again, or have any single path explained step by step.
	 */
	public static class ExplainSimpleAnswer extends DynamicBehavior {

		private final Agent actor;
		private final BehaviorUtils utils;
		private final CausalMap map;
		private final CausalQuestion question;
		private final boolean gradedByMrDavis;

		public ExplainSimpleAnswer(final Agent actor,
				final BehaviorUtils utils,
				final CausalMap map,
				final CausalQuestion question,
				final boolean gradedByMrDavis) {
			this.actor = actor;
			this.utils = utils;
			this.map = map;
			this.question = question;
			this.gradedByMrDavis = gradedByMrDavis;
		}

		/**
		 * The summary here has two wordings: INCREASE, and a decrease wording for every other
		 * answer.
		 */
		@Override
		public Behavior createBehavior() {
			final List<Behavior> behaviors = Lists.newArrayList();

			int pathIndex = 1;
			String explanation = "Okay. Sure. Here's how I got my answer to this question:<br /><br />";
			// Numbering, intro placement and highlighting follow the same rules as in
			// createSimpleExplanationBehavior.
			for(final CausalPath path : CausalReasoner.getPathsInAnswer(map, question)) {
				explanation += pathIndex++ + ". I saw the path " +
						path.toString() +
						" and figured out that through this path," +
						question.getSourceEntity().getName() + " " +
						Presentation.causes(question.getSourceEntity().getPlurality()) + " " +
						question.getTargetEntity().getName() +
						" to ";

				final CausalQuestion.Effect effect = CausalReasoner.getEffectOfPath(map, path, question.getEffect());
				explanation += Presentation.formatWithColor(
						Presentation.getEffectString(effect, Entity.Plurality.PLURAL).toLowerCase(),
						Presentation.getEffectColor(effect));
				explanation += ".<br />";

				Prompt prompt = new Prompt( EXPLAIN_ANSWER_PROMPT_CONT, Presentation.addHtmlTags(explanation));
				if(pathIndex == 2) {
					prompt = new Prompt(EXPLAIN_ANSWER_PROMPT, Presentation.addHtmlTags(explanation));
				}

				final List<Behavior> highlightBehaviors = Lists.newArrayList();
				highlightBehaviors.add(utils.highlightEntity(actor, path.getCausalLink(0).getSource(), Presentation.getEffectColor(question.getEffect())));
				for(final CausalLink link : path.getCausalLinks()) {
					highlightBehaviors.add(utils.waitTime(125, TimeUnit.MILLISECONDS));
					highlightBehaviors.add(utils.highlightCausalLink(actor, link, Presentation.DEFAULT_HIGHLIGHT_COLOR));
					highlightBehaviors.add(utils.waitTime(125, TimeUnit.MILLISECONDS));
					highlightBehaviors.add(utils.highlightEntity(actor, link.getTarget(), Presentation.getEffectColor(question.getEffect())));
				}
				behaviors.add(utils.sendDelayedContinuePrompt(actor, prompt,
						new Sequence(highlightBehaviors)));

				explanation = "";
			}

			behaviors.add(utils.clearCausalMapHighlights(actor));

			explanation += "<br />" + pathIndex++ + ". ";
			// getAnswer is evaluated again here, so the summary reflects the map at the time this
			// behavior runs.
			if(CausalReasoner.getAnswer(map, question) == AnsweredQuestion.Answer.INCREASE) {
				explanation += "All of these effects were " +
						Presentation.formatWithColor("increase", Presentation.INCREASE_COLOR) +
						" effects, so my final answer is " +
						Presentation.formatWithColor("increase", Presentation.INCREASE_COLOR) + ".";
			}
			else {
				// Reached by every answer that is not INCREASE.
				explanation += "All of these effects were " +
						Presentation.formatWithColor("decrease", Presentation.DECREASE_COLOR) +
						" effects, so my final answer is " +
						Presentation.formatWithColor("decrease", Presentation.DECREASE_COLOR) + ".";
			}

			// This summary is not sent on its own; it becomes the prompt of the closing choices.
			Prompt prompt = new Prompt( EXPLAIN_ANSWER_PROMPT_CONT, Presentation.addHtmlTags(explanation));

			final List<Choice> choices = Lists.newArrayList();
			final Map<String, Behavior> behaviorMap = Maps.newHashMap();

			// Fetched again to offer one choice per path in the same order as the numbered
			// explanation.
			final List<CausalPath> paths = CausalReasoner.getPathsInAnswer(map, question);

			choices.add(new Choice(DISMISS_CHOICE, "Okay. Thanks!"));
			// Without the mentor's grade, dismissing leads to the follow-up question; after
			// grading, DISMISS has no map entry.
			if(gradedByMrDavis == false) {
				behaviorMap.put(
						DISMISS_CHOICE, createIsMyAnswerRightBehavior(actor, utils)
						);
			}

			// A plain string ID, not one of the constants; it only needs to match its own map key.
			choices.add(new Choice("EXPLAIN_ANSWER", "Can you explain that again?"));
			behaviorMap.put("EXPLAIN_ANSWER", new ExplainSimpleAnswer(actor, utils, map, question, gradedByMrDavis));

			// IDs are "INCREASE_PATH_0", "INCREASE_PATH_1", ... for every path in the answer,
			// whatever its sign.
			for(int i = 0; i < paths.size(); i++)
			{
				choices.add(new Choice("INCREASE_PATH_" + i, "Can you explain the path: " + paths.get(i).toString()));
				behaviorMap.put("INCREASE_PATH_" + i, new ExplainPath(actor, utils, map, question, paths.get(i), gradedByMrDavis));
			}

			// The prompt and choices are the last step of the sequence.
			behaviors.add(utils.promptAndSwitch(actor, prompt, choices, behaviorMap));

			return new Sequence(behaviors);
		}
	}

	/**
	 * Explains a DEPENDS answer by showing the increase paths, then the decrease paths, then a
	 * summary. The summary offers choices to dismiss, repeat, or walk through any single path.
	 */
	public static class ExplainItDependsAnswer extends DynamicBehavior {

		private final Agent actor;
		private final CausalMap map;
		private final CausalQuestion question;
		private final BehaviorUtils utils;
		private final boolean gradedByMrDavis;

		public ExplainItDependsAnswer(final Agent actor,
				final BehaviorUtils utils,
				final CausalMap map,
				final CausalQuestion question,
				final boolean gradedByMrDavis) {
			this.actor = actor;
			this.utils = utils;
			this.map = map;
			this.question = question;
			this.gradedByMrDavis = gradedByMrDavis;
		}

		/**
		 * Increase and decrease paths are fetched separately; each group gets its own prompt and
		 * highlight sequence.
		 */
		@Override
		public Behavior createBehavior() {

			// These lists set the path counts in the prompts and the per-path choices.
			final List<CausalPath> increasePaths = CausalReasoner.getIncreasePathsInAnswer(map, question);
			final List<CausalPath> decreasePaths = CausalReasoner.getDecreasePathsInAnswer(map, question);

			Prompt increasePrompt;
			// Exactly one path gets singular wording; any other count, including 0, gives "N
			// paths".
			if(increasePaths.size() == 1) {
				increasePrompt = new Prompt(
						EXPLAIN_IT_DEPENDS_PROMPT,
						Presentation.addHtmlTags(
								"Okay. So when I was thinking about this question, I saw 1 path where an " +
										Presentation.formatWithColor(
												Presentation.getEffectString(
														question.getEffect(),
														Entity.Plurality.PLURAL),
														Presentation.getEffectColor(question.getEffect())) + " in " +
														question.getSourceEntity().getName() + " would lead to an " +
														Presentation.formatWithColor("increase", Presentation.INCREASE_COLOR) + " in " +
														question.getTargetEntity().getName() + "."));
			}
			else {
				increasePrompt = new Prompt(
						EXPLAIN_IT_DEPENDS_PROMPT,
						Presentation.addHtmlTags(
								"Okay. So when I was thinking about this question, I saw " + increasePaths.size() + " paths where an " +
										Presentation.formatWithColor(
												Presentation.getEffectString(
														question.getEffect(),
														Entity.Plurality.PLURAL),
														Presentation.getEffectColor(question.getEffect())) + " in " +
														question.getSourceEntity().getName() + " would lead to an " +
														Presentation.formatWithColor("increase", Presentation.INCREASE_COLOR) + " in " +
														question.getTargetEntity().getName() + "."));
			}

			// Continuation prompt for the decrease half, with the same wording rule.
			Prompt decreasePrompt;
			// Singular wording only when there is exactly one decrease path.
			if(decreasePaths.size() == 1) {
				decreasePrompt = new Prompt(
						EXPLAIN_IT_DEPENDS_PROMPT_CONT,
						Presentation.addHtmlTags(
								"I also saw 1 path where an " +
										Presentation.formatWithColor(
												Presentation.getEffectString(
														question.getEffect(),
														Entity.Plurality.PLURAL),
														Presentation.getEffectColor(question.getEffect())) + " in " +
														question.getSourceEntity().getName() + " would lead to a " +
														Presentation.formatWithColor("decrease", Presentation.DECREASE_COLOR) + " in " +
														question.getTargetEntity().getName() + "."));
			}
			else {
				decreasePrompt = new Prompt(
						EXPLAIN_IT_DEPENDS_PROMPT_CONT,
						Presentation.addHtmlTags(
								"I also saw " + decreasePaths.size() + " paths where an " +
										Presentation.formatWithColor(
												Presentation.getEffectString(
														question.getEffect(),
														Entity.Plurality.PLURAL),
														Presentation.getEffectColor(question.getEffect())) + " in " +
														question.getSourceEntity().getName() + " would lead to a " +
														Presentation.formatWithColor("decrease", Presentation.DECREASE_COLOR) + " in " +
														question.getTargetEntity().getName() + "."));
			}

			// Becomes the prompt of the closing choices rather than a step of its own.
			Prompt summaryPrompt = new Prompt(
					EXPLAIN_IT_DEPENDS_PROMPT_CONT,
					Presentation.addHtmlTags(
							"So, some effects of " +
									question.getSourceEntity().getName() + " cause " + Presentation.formatWithColor("increases", Presentation.INCREASE_COLOR) +
									", and other effects cause " + Presentation.formatWithColor("decreases", Presentation.DECREASE_COLOR) +
									". So I can't really be sure if " + question.getTargetEntity().getName() +
									" will increase or decrease, because it depends on which effects are larger."));

			final List<Behavior> behaviors = Lists.newArrayList();

			// First phase: highlight the source, then every increase path's links and targets with
			// 125 ms pauses, without clearing between paths.
			List<Behavior> highlightBehaviors = Lists.newArrayList();
			highlightBehaviors.add(utils.highlightEntity(actor, question.getSourceEntity()));
			for(CausalPath p : increasePaths) {
				for(final CausalLink link : p.getCausalLinks()) {
					highlightBehaviors.add(utils.waitTime(125, TimeUnit.MILLISECONDS));
					highlightBehaviors.add(utils.highlightCausalLink(actor, link, Presentation.DEFAULT_HIGHLIGHT_COLOR));
					highlightBehaviors.add(utils.waitTime(125, TimeUnit.MILLISECONDS));
					highlightBehaviors.add(utils.highlightEntity(actor, link.getTarget()));
				}
			}
			behaviors.add(utils.sendDelayedContinuePrompt(actor, increasePrompt,
					new Sequence(highlightBehaviors)
					));

			// A new list so the second phase's highlights are a separate sequence.
			highlightBehaviors = Lists.newArrayList();
			// Clears the increase highlights before the decrease paths are drawn, so the two
			// groups are never shown together.
			highlightBehaviors.add(utils.clearCausalMapHighlights(actor));
			highlightBehaviors.add(utils.highlightEntity(actor, question.getSourceEntity()));
			for(CausalPath p : decreasePaths) {
				for(final CausalLink link : p.getCausalLinks()) {
					highlightBehaviors.add(utils.waitTime(125, TimeUnit.MILLISECONDS));
					highlightBehaviors.add(utils.highlightCausalLink(actor, link, Presentation.DEFAULT_HIGHLIGHT_COLOR));
					highlightBehaviors.add(utils.waitTime(125, TimeUnit.MILLISECONDS));
					highlightBehaviors.add(utils.highlightEntity(actor, link.getTarget()));
				}
			}

			behaviors.add(utils.sendDelayedContinuePrompt(actor, decreasePrompt,
					new Sequence(highlightBehaviors)
					));
			
			// Leaves the map clear before the summary and choices.
			behaviors.add(utils.clearCausalMapHighlights(actor));

			final List<Choice> choices = Lists.newArrayList();
			final Map<String, Behavior> behaviorMap = Maps.newHashMap();

			choices.add(new Choice(DISMISS_CHOICE, "Okay. Thanks!"));
			// Follow-up only when the mentor has not graded the answer.
			if(gradedByMrDavis == false) {
				behaviorMap.put(
						DISMISS_CHOICE, createIsMyAnswerRightBehavior(actor, utils)
						);
			}
			
			// Repeating creates a fresh ExplainItDependsAnswer, so both path lists are fetched
			// again.
			choices.add(new Choice("EXPLAIN_IT_DEPENDS", "Can you explain that again?"));
			behaviorMap.put("EXPLAIN_IT_DEPENDS", new ExplainItDependsAnswer(actor, utils, map, question, gradedByMrDavis));

			// Increase and decrease choices use separate prefixes, so both can start at index 0
			// without clashing keys.
			for(int i = 0; i < increasePaths.size(); i++)
			{
				choices.add(new Choice("INCREASE_PATH_" + i, "Can you explain the path: " + increasePaths.get(i).toString()));
				behaviorMap.put("INCREASE_PATH_" + i, new ExplainPath(actor, utils, map, question, increasePaths.get(i), gradedByMrDavis));
			}
			// Decrease paths are listed after all increase paths.
			for(int i = 0; i < decreasePaths.size(); i++)
			{
				choices.add(new Choice("DECREASE_PATH_" + i, "Can you explain the path: " + decreasePaths.get(i).toString()));
				behaviorMap.put("DECREASE_PATH_" + i, new ExplainPath(actor, utils, map, question, decreasePaths.get(i), gradedByMrDavis));
			}

			// The summary prompt carries the choices.
			behaviors.add(utils.promptAndSwitch(actor, summaryPrompt, choices, behaviorMap));

			return new Sequence(behaviors);
		}
	}

	/**
	 * Walks through one path link by link, carrying the effect along the chain. Each link's target
	 * effect becomes the input to the next link. Afterwards it offers the whole-answer explanation
	 * again and a walk-through of any path in the answer, including this one.
	 */
	public static class ExplainPath extends DynamicBehavior {

		private final Agent actor;
		private final BehaviorUtils utils;
		private final CausalMap map;
		private final CausalQuestion question;
		private final CausalPath path;
		private final boolean gradedByMrDavis;

		public ExplainPath(final Agent actor,
				final BehaviorUtils utils,
				final CausalMap map,
				final CausalQuestion question,
				final CausalPath path,
				final boolean gradedByMrDavis) {
			this.actor = actor;
			this.utils = utils;
			this.map = map;
			this.question = question;
			this.path = path;
			this.gradedByMrDavis = gradedByMrDavis;
		}

		/**
		 * Builds one prompt per link; the effect for each step comes from
		 * CausalReasoner.chainEffectThroughCausalLink.
		 */
		@Override
		public Behavior createBehavior() {

			final List<Behavior> behaviors = Lists.newArrayList();

			// The path's first source is highlighted with no color argument before any link steps.
			behaviors.add(utils.highlightEntity(actor, path.getCausalLink(0).getSource()));
			String explanation = "Here's what happens along the path " +
					path.toString() + " when " + path.getCausalLink(0).getSource().getName() + " " +
					Presentation.formatWithColor(Presentation.getEffectString(question.getEffect(),
							path.getCausalLink(0).getSource().getPlurality()).toLowerCase(),
							Presentation.getEffectColor(question.getEffect())) +
							":<br /><br />";

			// Post-incremented in the text, so links are numbered from 1.
			int linkIndex = 1;
			// The chain starts from the effect the question applies to the source.
			CausalQuestion.Effect currentEffect = question.getEffect();
			// The intro text is only in the first link's prompt because explanation is reset at
			// the end of each pass.
			for(final CausalLink link : path.getCausalLinks()) {
				explanation += linkIndex++ + ". " +
						Presentation.effectIndefiniteArticle(currentEffect) + " " +
						Presentation.formatWithColor(Presentation.getEffectString(currentEffect, Entity.Plurality.PLURAL), Presentation.getEffectColor(currentEffect)) +
						" in " + link.getSource().getName() + " causes ";

				// The effect on this link's target, from the incoming effect and the link; it also
				// colors the target's highlight.
				final CausalQuestion.Effect newEffect = CausalReasoner.chainEffectThroughCausalLink(currentEffect, link);
				explanation += Presentation.effectIndefiniteArticle(newEffect) + " " +
						Presentation.formatWithColor(Presentation.getEffectString(newEffect, Entity.Plurality.PLURAL), Presentation.getEffectColor(newEffect)) +
						" in " + link.getTarget().getName() + ", since " +
						link.getSource().getName() + " " +
						Presentation.causes(link.getSource().getPlurality()) + " " +
						link.getTarget().getName() + " to " +
						Presentation.formatWithColor(Presentation.getEffectString(link.getSign(), Entity.Plurality.PLURAL), Presentation.getEffectColor(link.getSign())) +
						"<br />";


				// Every step after the first uses the continued prompt name.
				Prompt prompt = new Prompt(EXPLAIN_PATH_PROMPT_CONT, Presentation.addHtmlTags(explanation));
				// linkIndex has already been incremented, so 2 marks the first link
				if(linkIndex == 2) {
					prompt = new Prompt(EXPLAIN_PATH_PROMPT, Presentation.addHtmlTags(explanation));
				}

				// Highlights this link, then its target in the new effect's color, with 350 ms
				// pauses, slower than the whole-answer walk-through.
				final List<Behavior> highlightBehaviors = Lists.newArrayList();
				// Each link gets its own highlight sequence tied to its own prompt.
				highlightBehaviors.add(utils.waitTime(350, TimeUnit.MILLISECONDS));
				highlightBehaviors.add(utils.highlightCausalLink(actor, link));
				highlightBehaviors.add(utils.waitTime(350, TimeUnit.MILLISECONDS));
				highlightBehaviors.add(utils.highlightEntity(actor, link.getTarget(), Presentation.getEffectColor(newEffect)));

				behaviors.add(utils.sendDelayedContinuePrompt(actor, prompt,
						new Sequence(highlightBehaviors)
						));

				// Carrying the effect forward is what makes each step depend on the one before.
				currentEffect = newEffect;
				// Cleared so the next link's prompt shows only its own step.
				explanation = "";
			}

			// Clears the path highlights before the closing prompt.
			behaviors.add(utils.clearCausalMapHighlights(actor));

			// Closing prompt for the choices below.
			final Prompt prompt = new Prompt(EXPLAIN_PATH_PROMPT_CONT, Presentation.addHtmlTags("And that's how the path " + path.toString() + " works."));

			final List<Choice> choices = Lists.newArrayList();
			final Map<String, Behavior> behaviorMap = Maps.newHashMap();

			choices.add(new Choice(DISMISS_CHOICE, "Okay. Thanks!"));
			// Follow-up only when the mentor has not graded the answer.
			if(gradedByMrDavis == false) {
				behaviorMap.put(
						DISMISS_CHOICE, createIsMyAnswerRightBehavior(actor, utils)
						);
			}
			
			// The answer is recomputed to choose which whole-answer explanation to offer.
			if(CausalReasoner.getAnswer(map, question) == AnsweredQuestion.Answer.DEPENDS) {
				choices.add(new Choice("EXPLAIN_IT_DEPENDS", "Can you explain how you got the answer again?"));
				behaviorMap.put("EXPLAIN_IT_DEPENDS", new ExplainItDependsAnswer(actor, utils, map, question, gradedByMrDavis));
			}
			else {
				choices.add(new Choice("EXPLAIN_ANSWER", "Can you explain how you got the answer again?"));
				behaviorMap.put("EXPLAIN_ANSWER", new ExplainSimpleAnswer(actor, utils, map, question, gradedByMrDavis));
			}

			// Path lists are fetched again so the user can jump to any path, including this one.
			List<CausalPath> increasePaths = CausalReasoner.getIncreasePathsInAnswer(map, question);
			List<CausalPath> decreasePaths = CausalReasoner.getDecreasePathsInAnswer(map, question);
			// Keys "INCREASE_PATH_i" and "DECREASE_PATH_i" match the ones in
			// ExplainItDependsAnswer.
			for(int i = 0; i < increasePaths.size(); i++)
			{
				choices.add(new Choice("INCREASE_PATH_" + i, "Can you explain the path: " + increasePaths.get(i).toString()));
				behaviorMap.put("INCREASE_PATH_" + i, new ExplainPath(actor, utils, map, question, increasePaths.get(i), gradedByMrDavis));
			}
			for(int i = 0; i < decreasePaths.size(); i++)
			{
				choices.add(new Choice("DECREASE_PATH_" + i, "Can you explain the path: " + decreasePaths.get(i).toString()));
				behaviorMap.put("DECREASE_PATH_" + i, new ExplainPath(actor, utils, map, question, decreasePaths.get(i), gradedByMrDavis));
			}

			behaviors.add(utils.promptAndSwitch(actor, prompt, choices, behaviorMap));

			return new Sequence(behaviors);
		}

	}

}
