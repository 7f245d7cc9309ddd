/*
 * Builds behavior-tree nodes for agent scripts by binding each node to injected services, app
 * activities and agents, so callers pass only what varies. The constructor stores every dependency
 * in a public final field. retainServices and releaseServices bracket the time the nine services
 * are in use. The factory methods cover conversation prompts, tab and context switches, capability
 * locks, waits on user actions, tutorial problems, map highlights, and preference, persistence and
 * blackboard writes. Composites such as doInSequence, doAllInParallel, doGuarded and the doWith...
 * decorators nest those nodes into larger scripts.
 */
package org.belritia.apps.bettysbrain.agents.behaviors;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.Presentation;
import org.belritia.apps.bettysbrain.agents.behaviors.app.AcquireCapabilities;
import org.belritia.apps.bettysbrain.agents.behaviors.app.AcquireCapabilitiesDecorator;
import org.belritia.apps.bettysbrain.agents.behaviors.app.AppAndConversationControlDecorator;
import org.belritia.apps.bettysbrain.agents.behaviors.app.AppControlDecorator;
import org.belritia.apps.bettysbrain.agents.behaviors.app.ConditionalSwitchAppContext;
import org.belritia.apps.bettysbrain.agents.behaviors.app.LockAppView;
import org.belritia.apps.bettysbrain.agents.behaviors.app.ReleaseCapabilities;
import org.belritia.apps.bettysbrain.agents.behaviors.app.SetPersistenceValue;
import org.belritia.apps.bettysbrain.agents.behaviors.app.SwitchAppContext;
import org.belritia.apps.bettysbrain.agents.behaviors.app.SwitchTab;
import org.belritia.apps.bettysbrain.agents.behaviors.app.UnlockAddNoteButton;
import org.belritia.apps.bettysbrain.agents.behaviors.app.UnlockAddNoteButtonDecorator;
import org.belritia.apps.bettysbrain.agents.behaviors.app.UnlockAppView;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.AddCausalLinkBehavior;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.ClearHighlightsBehavior;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.HighlightCausalLinkBehavior;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.HighlightEntityBehavior;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.LockCausalMapActivityView;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.LockCausalMapActivityViewDecorator;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.UnlockAddConceptButtonDecorator;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.UnlockAddLinkButtonDecorator;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.UnlockCausalMapActivityView;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.UnlockMarkLinkCorrectButtonDecorator;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.UnlockMarkLinkMaybeWrongButtonDecorator;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.WaitForCausalLinkAdd;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.WaitForConceptAdd;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.WaitForEmptyUserMap;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmap.WaitForLinkAnnotation;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiz.LockQuizView;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiz.RequestQuizBehavior;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiz.UnlockQuizQuestionSelectionDecorator;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiz.UnlockQuizView;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiz.WaitForQuizQuestionSelection;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiztutorial.AdministerAndGradeCausalMapQuizProblem;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiztutorial.AdministerAndStoreTestCausalMapQuizProblem;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiztutorial.AdministerCausalMapQuizProblem;
import org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiztutorial.EnableAndWaitForCausalMapQuizProblemSubmission;
import org.belritia.apps.bettysbrain.agents.behaviors.causalreasoningtutorial.AdministerAndGradeCausalReasoningProblem;
import org.belritia.apps.bettysbrain.agents.behaviors.causalreasoningtutorial.AdministerAndStoreTestCausalReasoningProblem;
import org.belritia.apps.bettysbrain.agents.behaviors.causalreasoningtutorial.AdministerCausalReasoningProblem;
import org.belritia.apps.bettysbrain.agents.behaviors.causalreasoningtutorial.EnableAndWaitForCausalReasoningProblemSubmission;
import org.belritia.apps.bettysbrain.agents.behaviors.conversation.SendContinuePrompt;
import org.belritia.apps.bettysbrain.agents.behaviors.conversation.SendContinuePromptDecorator;
import org.belritia.apps.bettysbrain.agents.behaviors.conversation.SendNullPromptBehavior;
import org.belritia.apps.bettysbrain.agents.behaviors.notebook.LockNotebook;
import org.belritia.apps.bettysbrain.agents.behaviors.notebook.UnlockFilterButtons;
import org.belritia.apps.bettysbrain.agents.behaviors.notebook.UnlockNotebook;
import org.belritia.apps.bettysbrain.agents.behaviors.notebook.WaitForAgentToAddNote;
import org.belritia.apps.bettysbrain.agents.behaviors.notebook.WaitForAgentToAddTaggedNote;
import org.belritia.apps.bettysbrain.agents.behaviors.notebook.WaitForNotesFilter;
import org.belritia.apps.bettysbrain.agents.behaviors.notebook.WaitForNotesFilterCleared;
import org.belritia.apps.bettysbrain.agents.behaviors.preferences.SetPreference;
import org.belritia.apps.bettysbrain.agents.behaviors.readingtutorial.AdministerAndGradeReadingProblem;
import org.belritia.apps.bettysbrain.agents.behaviors.readingtutorial.AdministerAndStoreTestReadingProblem;
import org.belritia.apps.bettysbrain.agents.behaviors.readingtutorial.AdministerReadingProblem;
import org.belritia.apps.bettysbrain.agents.behaviors.readingtutorial.EnableAndWaitForReadingProblemSubmission;
import org.belritia.apps.bettysbrain.models.ScienceResourcesMetaData;
import org.belritia.apps.bettysbrain.modules.coherence.services.CoherenceGraphReaderService;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.UserAgent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Condition;
import org.belritia.caile.agentkit.behavior.actions.Publish;
import org.belritia.caile.agentkit.behavior.actions.RemoveKey;
import org.belritia.caile.agentkit.behavior.actions.SetKeyValue;
import org.belritia.caile.agentkit.behavior.actions.Wait;
import org.belritia.caile.agentkit.behavior.composites.GuardedBehavior;
import org.belritia.caile.agentkit.behavior.composites.Parallel;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.agentkit.behavior.conditions.ValueEquals;
import org.belritia.caile.agentkit.behavior.decorators.Inverter;
import org.belritia.caile.agentkit.memory.BlackboardService;
import org.belritia.caile.agentkit.memory.Scalar;
import org.belritia.caile.conversation.behaviors.ConversationStartEndDecorator;
import org.belritia.caile.conversation.behaviors.EndConversationBehavior;
import org.belritia.caile.conversation.behaviors.PromptAndSwitch;
import org.belritia.caile.conversation.behaviors.SendMultipleChoicePrompt;
import org.belritia.caile.conversation.behaviors.StartConversationBehavior;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.causalmap.services.CausalMapReaderService;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.PrefsService;
import org.belritia.caile.services.SessionService;

/**
 * Every field is final and assigned once in the constructor, so the factories read only fixed
 * dependencies and keep no other state between calls.
 */
public class BehaviorUtils {
	/**
	 * All nine service fields are retained and released together by retainServices and
	 * releaseServices, which is why each one is kept here rather than only passed to a single
	 * factory.
	 */
	public final AgentAvatarService avatars;
	public final BlackboardService blackboard;
	public final CapabilityService capabilities;
	/**
	 * This is a reader service for the user's causal map, not a CausalMap; requestQuiz takes a
	 * CausalMap parameter with the same name that shadows this field inside that method.
	 */
	public final CausalMapReaderService userMap;
	public final CoherenceGraphReaderService coherence;
	public final EventBusService bus;
	public final PersistenceService store;
	public final PrefsService prefs;
	public final SessionService session;

	/**
	 * Each activity is passed to the behaviors that act on its tab, and its getName() scopes the
	 * capabilities built here, as in causalMapCapability and the block/allow submission pairs.
	 */
	final public Activity causalMapActivity;
	final public Activity conversationActivity;
	final public Activity notebookActivity;
	final public Activity quizActivity;
	final public Activity scienceResourcesActivity;
	final public Activity teacherGuideActivity;
	final public Activity causalReasoningTutorialActivity;
	final public Activity readingTutorialActivity;
	final public Activity quizTutorialActivity;


	/**
	 * The wait factories always watch userAgent rather than a caller-supplied actor;
	 * teachableAgent and mentorAgent are read here only for display names, and teachableAgent also
	 * for gender.
	 */
	final public Agent userAgent;
	final public Agent teachableAgent;
	final public Agent mentorAgent;
	/**
	 * requestQuiz does not read this field; its own expertMap parameter shadows it, so callers
	 * pass this value explicitly if they want it.
	 */
	final public CausalMap expertMap;

	final public String lessonName;

	final public ScienceResourcesMetaData resourcesMetaData;
	final public ResourceLibrary scienceResourcesLibrary;

	/**
	 * Guice matches on type plus name, so "causal_map" can qualify the reader service, the
	 * activity and the expert map, and "science_resources" three more types, without the bindings
	 * clashing.
	 */
	@Inject
	public BehaviorUtils(AgentAvatarService avatars,
						 BlackboardService blackboard,
						 CapabilityService capabilities,
						 @Named("causal_map") CausalMapReaderService userMap,
						 @Named("coherenceGraph.default") CoherenceGraphReaderService coherence,
						 EventBusService bus,
						 PersistenceService store,
						 PrefsService prefs,
						 SessionService session,
						 @Named("causal_map") Activity causalMapActivity,
						 @Named("conversation") Activity conversationActivity,
						 @Named("notebook") Activity notebookActivity,
						 @Named("causal_map_quiz") Activity quizActivity,
						 @Named("science_resources") Activity scienceResourcesActivity,
						 @Named("teacher_guide") Activity teacherGuideActivity,
						 @Named("causal-reasoning-tutorial") Activity
										 causalReasoningTutorialActivity,
						 @Named("reading-tutorial") Activity
								 readingTutorialActivity,
                         @Named("causal-map-quiz-tutorial") Activity
                                 quizTutorialActivity,
						 @UserAgent Agent userAgent,
						 @AppModule.TeachableAgentAnnotation Agent teachableAgent,
						 @Named("mentor_agent_service") Agent mentorAgent,
						 @Named("causal_map") CausalMap expertMap,
						 @Named("lesson-name") String lessonName,
						 @Named("science_resources") ResourceLibrary scienceResourcesLibrary,
						 @Named("science_resources")  ScienceResourcesMetaData resourcesMetaData) {
		this.avatars = avatars;
		this.blackboard = blackboard;
		this.capabilities = capabilities;
		this.userMap = userMap;
		this.coherence = coherence;
		this.bus = bus;
		this.store = store;
		this.prefs = prefs;
		this.session = session;
		this.causalMapActivity = causalMapActivity;
		this.conversationActivity = conversationActivity;
		this.notebookActivity = notebookActivity;
		this.quizActivity = quizActivity;
		this.scienceResourcesActivity = scienceResourcesActivity;
		this.teacherGuideActivity = teacherGuideActivity;
		this.causalReasoningTutorialActivity = causalReasoningTutorialActivity;
		this.readingTutorialActivity = readingTutorialActivity;
		this.quizTutorialActivity = quizTutorialActivity;
		this.userAgent = userAgent;
		this.teachableAgent = teachableAgent;
		this.mentorAgent = mentorAgent;
		this.expertMap = expertMap;
		this.lessonName = lessonName;
		this.scienceResourcesLibrary = scienceResourcesLibrary;
		this.resourcesMetaData = resourcesMetaData;
	}

	/**
	 * The services are retained one at a time in a fixed order; if one throws, those after it are
	 * never retained while the earlier ones stay retained. Throwables.propagate rethrows unchecked
	 * exceptions as they are and wraps checked ones in a RuntimeException, so a failure always
	 * escapes to the caller.
	 */
	public void retainServices()
	{
		try {
			bus.retain();
			capabilities.retain();
			avatars.retain();
			blackboard.retain();
			userMap.retain();
			store.retain();
			prefs.retain();
			session.retain();
			coherence.retain();
		} catch (Exception e) {
			Throwables.propagate(e);
		}

	}

	/**
	 * Services are released in the same order they were retained, not in reverse; as in
	 * retainServices, the first failure stops the remaining releases and is rethrown unchecked.
	 */
	public void releaseServices()
	{
		try {
			bus.release();
			capabilities.release();
			avatars.release();
			blackboard.release();
			userMap.release();
			store.release();
			prefs.release();
			session.release();
			coherence.release();
		} catch (Exception e) {
			Throwables.propagate(e);
		}

	}

	/**
	 * Each name is looked up from the avatar service on every call rather than cached in this
	 * object.
	 */
	public String userName() { return avatars.getDisplayName(userAgent); }
	public String taName() { return avatars.getDisplayName(teachableAgent); }
	public String mentorName() { return avatars.getDisplayName(mentorAgent); }

	/**
	 * Gender comes only for the user and the teachable agent; the mentor has a display-name getter
	 * but no gender getter.
	 */
	public AgentAvatarService.Gender userGender() {return avatars.getGender(userAgent); }
	public AgentAvatarService.Gender taGender() {return avatars.getGender(teachableAgent); }


	/**
	 * The lockNotes flag is handed straight to LockAppView, which decides with the capability
	 * service whether the notes part of the app is locked as well.
	 */
	public Behavior lockAppView(Agent actor, boolean lockNotes)
	{
		return LockAppView.create(actor, capabilities, lockNotes);
	}

	/**
	 * Starting and ending always target conversationActivity; doInConversation below wraps a
	 * behavior with both ends instead of placing these by hand.
	 */
	public Behavior startConversation(Agent actor) {
		return new StartConversationBehavior(bus, actor, conversationActivity);
	}

	public Behavior endConversation(Agent actor) {
		return new EndConversationBehavior(bus, actor, conversationActivity);
	}

	public Behavior switchTab(Agent actor, Activity tabActivity)
	{
		return new SwitchTab(bus, actor, tabActivity);
	}

	/**
	 * This overload passes no continue text, so the button label is whatever SendContinuePrompt
	 * uses by default; the next overload supplies it.
	 */
	public Behavior sendContinuePrompt(Agent actor, Prompt prompt)
	{
		return new SendContinuePrompt(bus, conversationActivity, actor, prompt);
	}

	public Behavior sendContinuePrompt(Agent actor, Prompt prompt, String continueText)
	{
		return new SendContinuePrompt(bus, conversationActivity, actor, prompt, continueText);
	}

	/**
	 * The decorator takes the same bus, actor and conversation activity as the start and end
	 * factories above, so the wrapped behavior runs inside one conversation without separate start
	 * and end nodes.
	 */
	public Behavior doInConversation(Agent actor, Behavior behavior)
	{
		return ConversationStartEndDecorator.create(behavior, bus, actor, conversationActivity);
	}

	/**
	 * The actor's role goes in as the last argument, the same way promptAndSwitch passes it.
	 */
	public Behavior sendMultipleChoicePrompt(Agent actor, Prompt prompt, List<Choice> choices)
	{
		return new SendMultipleChoicePrompt(bus, actor, conversationActivity, prompt, choices, actor.getRole());
	}


	/**
	 * Unlike sendContinuePrompt, this builds a SendNullPromptBehavior for the prompt and passes no
	 * continue text.
	 */
	public Behavior sendNullPrompt(Agent actor, Prompt prompt)
	{
		return new SendNullPromptBehavior(bus, conversationActivity, actor, prompt);
	}


	/**
	 * Waits on the user agent's note in the notebook activity; the tagged variant below also
	 * passes the list of tags the note must carry.
	 */
	public Behavior WaitForUserToAddNote()
	{
		return new WaitForAgentToAddNote(bus, notebookActivity, userAgent);
	}

	public Behavior waitForUserToAddTaggedNote(ImmutableList<String> requiredTags ) {

		return new WaitForAgentToAddTaggedNote(bus, notebookActivity, userAgent, requiredTags);
	}


	/**
	 * Children run as a Sequence in the order given in the varargs array.
	 */
	public Behavior doInSequence(Behavior... behaviors)
	{
		return new Sequence(behaviors);
	}

	/**
	 * The varargs array is copied into a list, and the ALL_SUCCEED policy makes the composite's
	 * success depend on every child succeeding.
	 */
	public Behavior doAllInParallel(Behavior... behaviors)
	{
		return new Parallel(Lists.newArrayList(behaviors), Parallel.CompletionPolicy.ALL_SUCCEED);
	}

	/**
	 * Lock, unlock and filter-button factories all scope their capabilities to notebookActivity
	 * through the shared capability service.
	 */
	public Behavior lockNotebook(Agent actor) {
		return LockNotebook.create(notebookActivity, actor, capabilities);
	}

	public Behavior unlockNotebook(Agent actor) {
		return UnlockNotebook.create(notebookActivity, actor, capabilities);
	}

	public Behavior unlockFilterButtons(Agent actor) {
		return UnlockFilterButtons.create(notebookActivity, actor, capabilities);
	}

	/**
	 * The wait matches the user agent applying the named filter in the notebook;
	 * waitForNotesFilterCleared waits for the filter to be cleared instead.
	 */
	public Behavior waitForNotesFilter(String filtername) {
		return new WaitForNotesFilter(bus, notebookActivity, userAgent, filtername);

	}

	public Behavior waitForNotesFilterCleared() {
		return new WaitForNotesFilterCleared(bus, notebookActivity, userAgent);
	}

	/**
	 * This unlocks the add-note button as a standalone step; doWithAppAddNoteButtonUnlocked
	 * instead wraps a behavior so the unlock applies around it.
	 */
	public Behavior unlockAppAddNoteButton(Agent actor) { return UnlockAddNoteButton.create(actor, capabilities); }

	public Behavior doWithAppAddNoteButtonUnlocked(Agent actor, Behavior behavior)
	{
		return new UnlockAddNoteButtonDecorator(behavior, actor, capabilities);
	}

	/**
	 * The varargs are copied into a list for ReleaseCapabilities; an empty call passes an empty
	 * list.
	 */
	public Behavior releaseCapabilities(Agent actor, Capability... caps)
	{
		return ReleaseCapabilities.create(actor, Lists.newArrayList(caps), capabilities);
	}

	/**
	 * Each name becomes a capability scoped to the causal map activity's name; for example, names
	 * ("a", "b") give two capabilities with that activity name and "a" or "b", and no names give
	 * an empty list.
	 */
	public Behavior releaseCausalMapCapabilities(Agent actor, String... capNames) {
		List<Capability> caps = Lists.newArrayList();

		for (String c : capNames) {
			caps.add(Capability.getInstance(causalMapActivity.getName(), c));
		}
		// The list built above is copied once more before it is handed to ReleaseCapabilities.
		return ReleaseCapabilities.create(actor, Lists.newArrayList(caps), capabilities);
	}

	/**
	 * Mirrors releaseCapabilities: the same varargs-to-list copy, but the capabilities are
	 * acquired for the actor instead of released.
	 */
	public Behavior acquireCapabilities(Agent actor, Capability... caps)
	{
		return AcquireCapabilities.create(actor, Lists.newArrayList(caps), capabilities);
	}


	/**
	 * The agent is passed last here, after the capability service, which is the reverse of the
	 * argument order used by most other decorators in this class.
	 */
	public Behavior doWithAppControl(Agent agent, Behavior behavior)
	{
		return new AppControlDecorator(behavior,capabilities, agent);
	}


	/**
	 * lockCausalMap and unlockCausalMap are the standalone lock and unlock steps for the causal
	 * map view, both scoped to causalMapActivity.
	 */
	public Behavior lockCausalMap(Agent actor)
	{
		return LockCausalMapActivityView.create(causalMapActivity, actor, capabilities);
	}

	/**
	 * These waits all observe the user agent in the causal map activity; waitForLinkAnnotation
	 * also requires the given confidence value.
	 */
	public Behavior waitForConceptAdd() {
		return new WaitForConceptAdd(bus, causalMapActivity, userAgent);
	}

	public Behavior waitForLinkAdd() {
		return new WaitForCausalLinkAdd(bus, causalMapActivity, userAgent);
	}

	public Behavior waitForLinkAnnotation(LinkConfidence requiredConfidence) {
		return new WaitForLinkAnnotation(bus, causalMapActivity, userAgent, requiredConfidence);
	}

	/**
	 * Each of these decorators unlocks one causal-map button for the actor around the wrapped
	 * behavior, scoped to causalMapActivity.
	 */
	public Behavior doWithAddConceptButtonUnlocked(Agent actor, Behavior behavior)
	{
		return new UnlockAddConceptButtonDecorator(behavior, actor, causalMapActivity, capabilities);
	}

	public Behavior doWithAddLinkButtonUnlocked(Agent actor, Behavior behavior)
	{
		return new UnlockAddLinkButtonDecorator(behavior, actor, causalMapActivity, capabilities);
	}

	public Behavior doWithMarkLinkCorrectButtonUnlocked(Agent actor, Behavior behavior)
	{
		return new UnlockMarkLinkCorrectButtonDecorator(behavior, actor, causalMapActivity, capabilities);
	}

	public Behavior doWithMarkLinkMaybeWrongButtonUnlocked(Agent actor, Behavior behavior)
	{
		return new UnlockMarkLinkMaybeWrongButtonDecorator(behavior, actor, causalMapActivity, capabilities);
	}

	/**
	 * This wait takes no agent; it is given only the bus and the causal map activity.
	 */
	public Behavior waitForEmptyCausalMap() {
		return new WaitForEmptyUserMap(bus, causalMapActivity);

	}

	public Behavior unlockCausalMap(Agent actor)
	{
		return UnlockCausalMapActivityView.create(causalMapActivity, actor, capabilities);
	}

	public Behavior unlockAppView(Agent actor)
	{
		return UnlockAppView.create(actor, capabilities);
	}

	/**
	 * The wait is tied to one question by quizQuestionIndex within the given quiz data and watches
	 * the user agent in the quiz activity.
	 */
	public Behavior waitForQuizQuestionSelection(QuizData quizData, int quizQuestionIndex) {
		return new WaitForQuizQuestionSelection(bus, quizActivity, userAgent, quizData, quizQuestionIndex);
	}

	public Behavior doWithQuizQuestionSelectionUnlocked(Agent actor, Behavior behavior)	{
		return new UnlockQuizQuestionSelectionDecorator(behavior, actor, quizActivity, capabilities);
	}

	public Behavior lockQuizView(Agent actor)
	{
		return LockQuizView.create(actor, quizActivity, capabilities);
	}

	public Behavior unlockQuizView(Agent actor)
	{
		return UnlockQuizView.create(actor, quizActivity, capabilities);
	}

	/**
	 * The userMap and expertMap parameters shadow the fields of the same names, so the caller's
	 * maps are sent, not the injected ones.
	 */
	public Behavior requestQuiz(Agent agent, CausalMap userMap, CausalMap expertMap, QuizData.QuizType quizType, String quizName, String entityGroupName) {
		return new RequestQuizBehavior(bus, agent, quizActivity, userMap, expertMap, quizType, quizName, entityGroupName);
	}

	/**
	 * Each switchTo... shortcut is a SwitchTab with one fixed activity, the same as calling
	 * switchTab with that activity.
	 */
	public Behavior switchToScienceResources(Agent actor)
	{
		return new SwitchTab(bus, actor, scienceResourcesActivity);
	}

	public Behavior switchToNotebook(Agent actor)
	{
		return new SwitchTab(bus, actor, notebookActivity);
	}

	public Behavior switchToCausalMap(Agent actor)
	{
		return new SwitchTab(bus, actor, causalMapActivity);
	}

	public Behavior switchToQuiz(Agent actor)
	{
		return new SwitchTab(bus, actor, quizActivity);
	}

	public Behavior switchToTeacherGuide(Agent actor)
	{
		return new SwitchTab(bus, actor, teacherGuideActivity);
	}

	/**
	 * switchAppContext and conditionalSwitchAppContext take the same values, but their
	 * constructors order actor and bus differently.
	 */
	public Behavior switchAppContext(Agent actor, String context)
	{
		return new SwitchAppContext(bus, actor, context);
	}

	/**
	 * The value is written through the injected prefs service under prefName.
	 */
	public Behavior setPreference(String prefName, String value)
	{
		return new SetPreference(prefs, prefName, value);
	}


	public Behavior conditionalSwitchAppContext(Agent actor, String context)
	{
		return new ConditionalSwitchAppContext(actor, bus, context);
	}


	/**
	 * Writes stringValue under name through the persistence service.
	 */
	public Behavior setPersistenceValue(String name, String stringValue)
	{
		return new SetPersistenceValue(store, name, stringValue);
	}

	/**
	 * Clearing reuses SetPersistenceValue with an empty string, so the key is overwritten rather
	 * than removed.
	 */
	public Behavior clearPersistenceValue(String name)
	{
		return new SetPersistenceValue(store, name, "");
	}

	/**
	 * The test variant receives the prefs service and stores under prefs_key, while the graded
	 * variant below receives no prefs service and only bb_key.
	 */
	public Behavior administerAndStoreTestQuizProblemInPrefs(Agent actor,
															 CausalMapQuizProblem problem,
															 String prefs_key)
	{
		return AdministerAndStoreTestCausalMapQuizProblem.create(bus, actor, problem, quizTutorialActivity, prefs,
                prefs_key);

	}

	public Behavior administerAndGradeQuizProblem(Agent actor,
												  CausalMapQuizProblem problem,
												  String bb_key)
	{
		return AdministerAndGradeCausalMapQuizProblem.create(bus, actor, problem, quizTutorialActivity, bb_key);

	}

	/**
	 * Same split as the quiz pair: the test variant takes prefs and prefs_key, the graded variant
	 * only bb_key, both bound to readingTutorialActivity.
	 */
	public Behavior administerAndStoreTestReadingProblemInPrefs(Agent actor,
																ReadingProblem problem,
																String prefs_key)
	{
		return AdministerAndStoreTestReadingProblem.create(bus, actor, problem, readingTutorialActivity, prefs,
				prefs_key);

	}

	public Behavior administerAndGradeReadingProblem(Agent actor,
													 ReadingProblem problem,
													 String bb_key)
	{
		return AdministerAndGradeReadingProblem.create(bus, actor, problem, readingTutorialActivity, bb_key);

	}

	/**
	 * This only administers the problem for the owner; it is given no key and no prefs service.
	 */
	public Behavior administerNewReadingProblem(Agent owner, ReadingProblem problem)
	{
		return new AdministerReadingProblem(bus, owner, problem, readingTutorialActivity);
	}

	/**
	 * Blocking acquires the submit capability for the owner and allowing releases it; both build
	 * it from the same activity name and string, so a block is undone by the allow with the same
	 * owner.
	 */
	public Behavior blockReadingProblemSubmissions(Agent owner) {
		return acquireCapabilities(owner, Capability.getInstance(readingTutorialActivity.getName(), "view:submit-capability"));
	}

	public Behavior allowReadingProblemSubmissions(Agent owner) {
		return releaseCapabilities(owner, Capability.getInstance(readingTutorialActivity.getName(), "view:submit-capability"));
	}


	/**
	 * Same block and allow pattern as the reading tutorial, but scoped to quizTutorialActivity.
	 */
	public Behavior blockQuizProblemSubmissions(Agent owner) {
		return acquireCapabilities(owner, Capability.getInstance(quizTutorialActivity.getName(), "view:submit-capability"));
	}

	public Behavior allowQuizProblemSubmissions(Agent owner) {
		return releaseCapabilities(owner, Capability.getInstance(quizTutorialActivity.getName(), "view:submit-capability"));
	}

	/**
	 * Causal-reasoning counterpart of the reading and quiz pairs: the test variant stores through
	 * prefs under prefs_key, the graded one only gets bb_key.
	 */
	public Behavior administerAndStoreTestCausalReasoningProblemInPrefs(Agent actor,
														CausalReasoningProblem problem,
														String prefs_key)
	{
		return AdministerAndStoreTestCausalReasoningProblem.create(bus, actor, problem, causalReasoningTutorialActivity,
				prefs, prefs_key);
	}

	public Behavior administerAndGradeCausalReasoningProblem(Agent actor,
															  CausalReasoningProblem problem,
															  String bb_key)
	{
		return AdministerAndGradeCausalReasoningProblem.create(bus, actor, problem, causalReasoningTutorialActivity,bb_key);

	}

	/**
	 * As with administerNewReadingProblem, the owner and problem go straight to the constructor
	 * with no key and no prefs service.
	 */
	public Behavior administerNewQuizProblem(Agent owner, CausalMapQuizProblem problem)
	{
		return new AdministerCausalMapQuizProblem(bus, owner, problem, quizTutorialActivity);
	}



	public Behavior administerNewCausalReasoningProblem(Agent owner, CausalReasoningProblem problem)
	{
		return new AdministerCausalReasoningProblem(bus, owner, problem, causalReasoningTutorialActivity);
	}

	public Behavior switchToCausalReasoningTutorial(Agent owner) {
		return switchTab(owner, causalReasoningTutorialActivity);
	}

	public Behavior switchToQuizTutorial(Agent owner) { return switchTab(owner, quizTutorialActivity); }

	/**
	 * Same acquire-to-block and release-to-allow pair, scoped to causalReasoningTutorialActivity.
	 */
	public Behavior blockCausalReasoningProblemSubmissions(Agent owner) {
		return acquireCapabilities(owner, Capability.getInstance(causalReasoningTutorialActivity.getName(), "view:submit-capability"));
	}

	public Behavior allowCausalReasoningProblemSubmissions(Agent owner) {
		return releaseCapabilities(owner, Capability.getInstance(causalReasoningTutorialActivity.getName(), "view:submit-capability"));
	}

	/**
	 * Unlike the administer factories, these three also receive the capability service along with
	 * the owner, activity and problem.
	 */
	public Behavior enableAndWaitForCausalReasoningProblemSubmission(Agent owner, CausalReasoningProblem problem)
	{
		return new EnableAndWaitForCausalReasoningProblemSubmission(bus, capabilities, owner,
                causalReasoningTutorialActivity, problem);
	}

	public Behavior enableAndWaitForReadingProblemSubmission(Agent owner, ReadingProblem problem)
	{
		return new EnableAndWaitForReadingProblemSubmission(bus, capabilities, owner,
				readingTutorialActivity, problem);
	}

    public Behavior enableAndWaitForQuizProblemSubmission(Agent owner, CausalMapQuizProblem problem)
    {
        return new EnableAndWaitForCausalMapQuizProblemSubmission(bus, capabilities, owner,
				quizTutorialActivity, problem);
    }


	/**
	 * Returns a Condition usable with doGuarded; the agent's role fills the slot where SetKeyValue
	 * takes a space.
	 */
	public Condition testValueEquals(Agent agent, String key, boolean expected)
	{
		return new ValueEquals(false, agent.getRole(), key, expected);
	}

	/**
	 * Three overloads: no timing, a single lock delay, or separate before and after buffers; all
	 * pass lockNotes through and use conversationActivity.
	 */
	public Behavior doWithAppAndConvoControl(Agent agent, Behavior behavior, boolean lockNotes)
	{
		return AppAndConversationControlDecorator.create(bus, conversationActivity, behavior,capabilities, agent,
				lockNotes);
	}

	public Behavior doWithAppAndConvoControl(Agent agent, int value, TimeUnit unit, Behavior behavior,
											 boolean lockNotes) {
		return AppAndConversationControlDecorator.createWithLockDelay(bus, conversationActivity, behavior,capabilities,
                agent, value, unit, lockNotes);
	}

    public Behavior doWithAppAndConvoControl(Agent agent, int buffer_duration_before, TimeUnit buffer_duration_before_units,  int buffer_duration_after, TimeUnit buffer_duration_after_units, Behavior behavior,
                                             boolean lockNotes) {
        return AppAndConversationControlDecorator.create(bus, conversationActivity, behavior,capabilities, agent,
                buffer_duration_before, buffer_duration_before_units, buffer_duration_after, buffer_duration_after_units,
				lockNotes);
    }

	/**
	 * Scopes capName to the causal map activity's name, the same construction
	 * releaseCausalMapCapabilities uses for each name.
	 */
	public Capability causalMapCapability(String capName)
	{
		return Capability.getInstance(causalMapActivity.getName(), capName);
	}


	/**
	 * Unlike testValueEquals, this returns a Behavior, the Inverter around a ValueEquals that
	 * compares the key under the actor's role with matchValue.
	 */
	public Behavior testValueNotEquals(Agent actor, String correctChoice, String matchValue)
	{
		return new Inverter(new ValueEquals(false, actor.getRole(), correctChoice, matchValue));
	}

	/**
	 * Clears highlights in the causal map activity for the actor.
	 */
	public Behavior clearCausalMapHighlights(Agent actor) {
		return new ClearHighlightsBehavior(bus, actor, causalMapActivity);
	}

	/**
	 * Without a color, entities use Presentation.DEFAULT_HIGHLIGHT_COLOR.
	 */
	public Behavior highlightEntity(Agent actor, Entity e)
	{
		return new HighlightEntityBehavior(bus, actor, causalMapActivity, e, Presentation.DEFAULT_HIGHLIGHT_COLOR);
	}

	public Behavior highlightEntity(Agent actor, Entity e, Color c)
	{
		return new HighlightEntityBehavior(bus, actor, causalMapActivity, e, c);
	}

	/**
	 * Without a color, the link's color comes from Presentation.getEffectColor applied to the
	 * link's sign.
	 */
	public Behavior highlightCausalLink(Agent actor, CausalLink link)
	{
		return new HighlightCausalLinkBehavior(bus, actor, causalMapActivity, link,
				Presentation.getEffectColor(link.getSign()));
	}

	public Behavior highlightCausalLink(Agent actor, CausalLink link, Color c)
	{
		return new HighlightCausalLinkBehavior(bus, actor, causalMapActivity, link,c);
	}

	/**
	 * Wraps the event in a Publish node on the shared bus.
	 */
	public Behavior publishEvent(Event e)
	{
		return new Publish(bus, e);
	}

	/**
	 * This builds only the event, not a behavior; to deliver it, pass it to publishEvent.
	 */
	public Event sendCausalQuestionPrompt(Agent agent, Prompt prompt, ImmutableList<String> entityNames,
										  ImmutableList<String> pluralities)
	{
		return new ConversationCommandProtocol.ShowCausalQuestionPromptEvent(conversationActivity, agent, prompt, entityNames, pluralities);
	}

	/**
	 * behaviorMap maps strings to behaviors for PromptAndSwitch; the agent's role is passed last,
	 * as in sendMultipleChoicePrompt.
	 */
	public Behavior promptAndSwitch(Agent agent, Prompt prompt, List<Choice> availableChoices,
									Map<String, Behavior> behaviorMap)
	{
		return PromptAndSwitch.create(bus, prompt, agent, availableChoices, behaviorMap, conversationActivity,
                agent.getRole());
	}

	/**
	 * Pairs a Condition with the behavior in a GuardedBehavior.
	 */
	public Behavior doGuarded(Condition condition, Behavior behavior)
	{
		return new GuardedBehavior(condition, behavior);
	}

	/**
	 * Builds a Wait node for value in the given unit.
	 */
	public Behavior waitTime(int value, TimeUnit unit) {
		return new Wait(value, unit);
	}

	/**
	 * Wraps the behavior in a SendContinuePromptDecorator with the prompt, for the agent in
	 * conversationActivity.
	 */
	public Behavior sendDelayedContinuePrompt(Agent agent, Prompt prompt, Behavior behavior) {
		return new SendContinuePromptDecorator(behavior, bus, agent, conversationActivity, prompt);
	}

	/**
	 * These blackboard nodes take only a space and a key; unlike most factories here they use no
	 * injected service.
	 */
	public Behavior setBlackboardKey(String space, String key, Scalar value)
	{
		return new SetKeyValue(space, key, value);
	}

	public Behavior removeBlackboardKey(String space , String key)
	{
		return new RemoveKey(space, key);
	}

	/**
	 * The capabilities go into a HashSet, so duplicates collapse; (a, a, b) becomes {a, b} before
	 * AcquireCapabilitiesDecorator wraps the behavior.
	 */
	public Behavior doWithCapabilities(Agent actor, Behavior behavior, Capability...caps)
	{
		return new AcquireCapabilitiesDecorator(behavior, capabilities, Sets.newHashSet(caps), actor);
	}

	/**
	 * The acquire decorator is outermost and the view-lock decorator sits inside it around the
	 * behavior; duplicate capabilities collapse in the set as above.
	 */
	public Behavior doWithCapabilitiesAndLockedCausalMapActivityView(Agent actor, Behavior behavior,
			Capability... caps)
	{
		// Build Activity View Capability Lock composed with Capability Acquisition Behavior

		return new AcquireCapabilitiesDecorator(new LockCausalMapActivityViewDecorator(behavior,
				causalMapActivity, actor, capabilities ), capabilities, Sets.newHashSet(caps), actor);
	}

	/**
	 * Every link detail is supplied by the caller: source, target, sign, label, center point and
	 * confidence all go to AddCausalLinkBehavior in the causal map activity.
	 */
	public Behavior addCausalLink(Agent agent, Entity source, Entity target, CausalLink.Sign linkSign,
								  String linkLabel, Point center,
								  LinkConfidence confidence)
	{
		return new AddCausalLinkBehavior(bus, agent, causalMapActivity, source, target, linkSign, linkLabel, center,
                confidence);
	}

}
