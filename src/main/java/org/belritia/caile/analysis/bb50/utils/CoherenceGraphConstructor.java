/*
 * Replays a recorded list of app events in order and turns them into a list of actions, where each
 * new action is linked both ways to the earlier actions of the same app run that it supports or
 * contradicts. processEvent routes each event by type to a handler. Handlers turn publish times
 * into absolute times from the current session's start, grade causal-map edits against an expert
 * map, and track which view is showing (causal map, notes, quiz, book page), so that a view action
 * gets its end time when the view changes. After replay, and again at each app start, actions
 * still lacking an end time get one from later actions or are dropped. An app-started event must
 * come before the others, because every other handler reads the session it sets.
 */
package org.belritia.caile.analysis.bb50.utils;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.teachableagent.behaviors.CausalQuestionBehavior;
import org.belritia.apps.bettysbrain.models.AppContext;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractViewAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddEntityAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddNoteAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AppExitedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AppStartedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AskCausalQuestionAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CapabilityRegisteredAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CapabilityReservedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalMapElementsMovedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalMapQuizProblemShownAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalMapQuizProblemSolutionSubmittedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalReasoningProblemShownAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalReasoningProblemSolutionSubmittedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeCausalLinkLabelAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeCausalLinkSignAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeNoteTagsAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeNoteTextAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ClearCausalLinkCorrectnessMarkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ClearCausalLinkMaybeWrongMarkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ClearScienceResourcesSearchResultsAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ClearTeacherGuideSearchResultsAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ContextLoadedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ContextSwitchAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteEntityAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteNoteAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.EditSupportingFeedbackAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.LinkCorrectnessFeedbackAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.MarkCausalLinkCorrectAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.MarkCausalLinkMaybeWrongAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.QuizEditQuizData;
import org.belritia.apps.bettysbrain.modules.coherence.models.QuizTakenAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ReadSupportingFeedbackAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ReadingProblemShownAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ReadingProblemSolutionSubmittedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.RequestConversationAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.RespondToContinuePromptAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.RespondToMultipleChoicePromptAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.SearchScienceResourcesAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.SearchTeacherGuideAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ShowNullPromptAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewCausalMapAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedCausalQuestionExplanationAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedQuestionsAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewNotesAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewPageAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewUngradedCausalQuestionExplanationAction;
import org.belritia.apps.bettysbrain.modules.coherence.protocols.CoherenceModuleProtocol;
import org.belritia.apps.bettysbrain.protocols.AppUpdateProtocol;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.analysis.models.Session;
import org.belritia.caile.analysis.utils.SessionManager;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.belritia.caile.modules.causalmapquiztutorial.protocols.CausalMapQuizTutorialCommandProtocol;
import org.belritia.caile.modules.causalmapquiztutorial.protocols.CausalMapQuizTutorialUpdateProtocol;
import org.belritia.caile.modules.causalreasoningtutorial.protocols.CausalReasoningTutorialCommandProtocol;
import org.belritia.caile.modules.causalreasoningtutorial.protocols.CausalReasoningTutorialUpdateProtocol;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol;
import org.belritia.caile.modules.readingtutorial.protocols.ReadingTutorialCommandProtocol;
import org.belritia.caile.modules.readingtutorial.protocols.ReadingTutorialUpdateProtocol;
import org.belritia.caile.modules.resourcelibrary.models.NavItem;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryCommandProtocol;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.protocols.CapabilityServiceProtocol;

public class CoherenceGraphConstructor {

    /**
     * The five activities of the default context. Handlers match incoming event activities against
     * these with equals to decide which view to open or close.
     */
    private final Activity teacherGuideActivity = new Activity("teacher_guide", "Teacher's Guide");
    private final Activity scienceResourcesActivity = new Activity("science_resources", "Science Book");
    private final Activity causalMapActivity = new Activity("causal_map", "Causal Map");
    private final Activity quizActivity = new Activity("causal_map_quiz", "Quiz Results");
    private final Activity notebookActivity = new Activity("notebook", "Notes");

    /**
     * Tutorial activities. They can be tab targets, but no view action is opened for them;
     * switching to one only closes whatever view was open.
     */
    private final Activity causal_reasoning_tutorial = new Activity("causal-reasoning-tutorial", "Causal Reasoning Challenge");
    private final Activity causal_map_quiz_tutorial = new Activity("causal-map-quiz-tutorial", "Quiz Challenge");
    private final Activity reading_tutorial = new Activity("reading-tutorial", "Reading Challenge");

    /**
     * Passed unchanged to every action constructor.
     */
    private final BehaviorUtils utils;

    /**
     * Every context this class knows, keyed by getName(). Context events look up their context
     * here, and an unknown name yields null from the map.
     */
    private final Map<String, AppContext> appContextsByName;
    /**
     * Source of Session records, looked up by the id carried in each app-started event.
     */
    private final SessionManager session;
    /**
     * Set by appStarted. Every timed handler adds the event's scaled publish time to its
     * startTime, so it must be set before any of them runs.
     */
    private Session currentSession;

    /**
     * Reference map used to grade link edits. A user link counts as right only if this map has a
     * link with the same source name, target name and sign.
     */
    private final CausalMap expertMap;
    /**
     * Latest map reported by any causal-map event. It is used for new map views and for building
     * and answering causal questions.
     */
    private CausalMap currentMap;

    /**
     * Activity whose tab is currently shown. It is null after app start and after leaving the
     * default context. It is compared with equals, so every use must first handle null.
     */
    private Activity showingActivity;
    private AppContext currentContext;

    /**
     * The AtomicBooleans are used as test-and-clear flags through compareAndSet; replay runs on
     * one thread. Each showing flag goes with the open view action stored next to it, and that
     * action is given an end time when the flag is cleared.
     */
    private AtomicBoolean causalMapShowing = new AtomicBoolean(false);
    private ViewCausalMapAction viewCausalMapAction;

    /**
     * Page that the science book tab would show, and whether it was reached through a search hit.
     * Both are kept current even while the tab is hidden, so a later tab switch opens the right
     * page.
     */
    private Page selectedScienceResourcePage;
    private AtomicBoolean scienceResourcesShowing = new AtomicBoolean(false);
    private boolean selectedScienceResourcePageIsSearchHit;

    /**
     * The same page state for the teacher's guide tab.
     */
    private Page selectedTeacherGuidePage;
    private AtomicBoolean teacherGuideShowing = new AtomicBoolean(false);
    private boolean selectedTeacherGuidePageIsSearchHit;
    /**
     * Shared by both book tabs. Only one of them can be showing, so one open page view is enough.
     */
    private ViewPageAction viewPageAction;

    /**
     * Quiz shown by the quiz tab, its position and the total count. selectedQuizIndex is -1 when
     * no quiz has been selected in this run.
     */
    private QuizData selectedQuiz;
    private int selectedQuizIndex;
    private int numQuizzes;
    private AtomicBoolean quizzesShowing = new AtomicBoolean(false);
    private ViewGradedQuestionsAction viewQuizAction;

    /**
     * Quiz question whose explanation is open. The flag stays set across tab switches, so
     * returning to the quiz tab reopens the explanation.
     */
    private GradedAnswer selectedQuizQuestion;
    private AtomicBoolean quizQuestionSelected = new AtomicBoolean(false);
    private ViewGradedCausalQuestionExplanationAction viewGradedCausalQuestionExplanationAction;

    /**
     * Latest note list. A new notes view is built from it.
     */
    private List<Note> currentNotes;
    private AtomicBoolean notesShowing = new AtomicBoolean(false);
    private ViewNotesAction viewNotesAction;

    /**
     * Most recent QuizTakenAction per quiz name in this run. handleQuizAdministered uses it to
     * pair a retake with the previous attempt.
     */
    private final Map<String, QuizTakenAction> qeqData = Maps.newHashMap();

    /**
     * Actor and time of the last continue, multiple-choice or causal-question prompt, plus the
     * choices of the last multiple-choice prompt. Response actions copy these in.
     */
    private Agent prompter;
    private DateTime promptDisplayTime;
    private List<Choice> promptChoices;

    /**
     * Reservation actions still open, one per capability, until a release event gives them an end
     * time.
     */
    private ConcurrentHashMap<Capability, CapabilityReservedAction> reservedCapabilities = new ConcurrentHashMap<>();

    /**
     * State of the causal-question dialog. A question is set when the user picks one. It becomes
     * graded when a grading prompt appears. A mentor request is consumed by the next explanation
     * that is opened.
     */
    private CausalQuestion currentQuestion = null;
    private boolean currentQuestionIsGraded = false;
    private boolean mentorRequestedExplanation = false;

    /**
     * Grade from the last grading prompt. It is copied into the graded explanation views opened in
     * the dialog.
     */
    private GradedAnswer.Grade questionGrade;

    /**
     * Views opened by the causal-question dialog rather than by tabs. Each is nulled once it has
     * an end time, so the next one can open.
     */
    private ViewGradedQuestionsAction dialogViewGradedQuestionsAction;

    private ViewGradedCausalQuestionExplanationAction dialogViewGradedCausalQuestionExplanationAction;

    private ViewUngradedCausalQuestionExplanationAction dialogViewUngradedCausalQuestionExplanationAction;
    private ShowNullPromptAction showNullPromptAction;

    /**
     * Actions in event order. addToGraph scans it backwards to link causality, and calcEndTime
     * scans forwards from a given index.
     */
    private List<AbstractAction> graph = Lists.newArrayList();

    /**
     * All work happens here: the graph is complete when construction returns, and getGraph only
     * hands it out.
     */
    public CoherenceGraphConstructor(List<Event> events, CausalMap expertMap, SessionManager session, BehaviorUtils utils) {
        this.expertMap = expertMap;
        this.session = session;
        this.utils = utils;

        // Default context with all five main activities. Its name comes from the single-argument
        // AppContext constructor and is used as its map key below.
        AppContext defaultContext = new AppContext(
                ImmutableList.of(
                        causalMapActivity,
                        scienceResourcesActivity,
                        notebookActivity,
                        quizActivity,
                        teacherGuideActivity
                ));

        AppContext tutorialContext = new AppContext("tutorial-context", ImmutableList.of(
                causal_reasoning_tutorial,
                causal_map_quiz_tutorial,
                reading_tutorial
        ));

        // Each tutorial context pairs one tutorial with the teacher's guide, so the guide's tab
        // can be found by handleTabSwitched while a tutorial runs.
        AppContext causalReasoningTutorialContext = new AppContext("causal-reasoning-tutorial-context-name", ImmutableList.of(
                causal_reasoning_tutorial,
                teacherGuideActivity
        ));

        AppContext causalMapQuizTutorialContext = new AppContext("causal-map-quiz-tutorial-context-name", ImmutableList.of(
                causal_map_quiz_tutorial,
                teacherGuideActivity
        ));

        AppContext readingTutorialContext = new AppContext("reading-tutorial-context-name", ImmutableList.of(
                reading_tutorial,
                teacherGuideActivity
        ));

        // Keys are getName() values. Two contexts with the same name would leave only the later
        // one.
        appContextsByName = Maps.newHashMap();
        appContextsByName.put(defaultContext.getName(), defaultContext);
        appContextsByName.put(tutorialContext.getName(), tutorialContext);
        appContextsByName.put(causalReasoningTutorialContext.getName(), causalReasoningTutorialContext);
        appContextsByName.put(causalMapQuizTutorialContext.getName(), causalMapQuizTutorialContext);
        appContextsByName.put(readingTutorialContext.getName(), readingTutorialContext);

        // Events are handled strictly in list order. Every handler depends on state left by the
        // earlier ones (current map, open views, prompts).
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            processEvent(event);
        }
        // Final end-time pass, walking from the last action back. Removing the action at index i
        // leaves the lower indices not yet visited in place. Example: the graph ends with a map
        // view and then a reservation, both without end times. At i=1 the reservation is last,
        // gets null and is removed. At i=0 the map view is now last and is removed too.
        for (int i = graph.size() - 1; i >= 0; i--) {
            AbstractAction action = graph.get(i);
            if (action.getEndTime() == null) {
                // calcEndTime returns null for the last action, for any type it does not cover, or
                // when no later action supplies a time. Each of these leads to deletion.
                DateTime newEndTime = calcEndTime(action, i);
                if (newEndTime == null) {
                    graph.remove(action);
                    System.out.println("\t\t\t\tDeleting action " + action.getClass().getSimpleName() + ": start time " + action.getStartTime().toString() + " : no end time");
                } else {
                    action.setEndTime(newEndTime);
                    System.out.println("\t\t\t\tSetting end time of action " + action.getClass().getSimpleName() + ": start time " + action.getStartTime().toString() + " to " + newEndTime.toString());
                }
            }
        }
    }

    /**
     * Chain of type tests. The first matching event class selects the handler, and events of any
     * other type are ignored without trace.
     */
    private void processEvent(Event event) {
        if (AppLifeCycleProtocol.AppStartedEvent.class.isInstance(event)) {
            appStarted((AppLifeCycleProtocol.AppStartedEvent) event);
        } else if (AppLifeCycleProtocol.AppWillExitEvent.class.isInstance(event)) {
            willExit((AppLifeCycleProtocol.AppWillExitEvent) event);
        } else if (AppUpdateProtocol.AppContextLoadedEvent.class.isInstance(event)) {
            handleAppContextLoaded((AppUpdateProtocol.AppContextLoadedEvent) event);
        } else if (AppUpdateProtocol.TabSwitchedEvent.class.isInstance(event)) {
            handleTabSwitched((AppUpdateProtocol.TabSwitchedEvent) event);
        } else if (AppUpdateProtocol.AppContextSwitchedEvent.class.isInstance(event)) {
            handleAppContextSwitched((AppUpdateProtocol.AppContextSwitchedEvent) event);
        } else if (CapabilityServiceProtocol.CapabilityRegisteredEvent.class.isInstance(event)) {
            handleCapabilityRegistered((CapabilityServiceProtocol.CapabilityRegisteredEvent) event);
        } else if (CapabilityServiceProtocol.CapabilityAcquiredEvent.class.isInstance(event)) {
            handleCapabilityAcquired((CapabilityServiceProtocol.CapabilityAcquiredEvent) event);
        } else if (CapabilityServiceProtocol.CapabilityReleasedEvent.class.isInstance(event)) {
            handleCapabilityReleased((CapabilityServiceProtocol.CapabilityReleasedEvent) event);
        } else if (CausalReasoningTutorialCommandProtocol.SolutionSubmittedEvent.class.isInstance(event)) {
            handleCausalReasoningTutorialProblemSubmission((CausalReasoningTutorialCommandProtocol.SolutionSubmittedEvent) event);
        } else if (CausalReasoningTutorialUpdateProtocol.ProblemShownEvent.class.isInstance(event)) {
            handleCausalReasoningProblemShown((CausalReasoningTutorialUpdateProtocol.ProblemShownEvent) event);
        } else if (CausalMapUpdateProtocol.EntityAddedEvent.class.isInstance(event)) {
            handleEntityAdded((CausalMapUpdateProtocol.EntityAddedEvent) event);
        } else if (CausalMapUpdateProtocol.EntityDeletedEvent.class.isInstance(event)) {
            handleEntityDeleted((CausalMapUpdateProtocol.EntityDeletedEvent) event);
        } else if (CausalMapUpdateProtocol.CausalLinkAddedEvent.class.isInstance(event)) {
            handleCausalLinkAdded((CausalMapUpdateProtocol.CausalLinkAddedEvent) event);
        } else if (CausalMapUpdateProtocol.CausalLinkDeletedEvent.class.isInstance(event)) {
            handleCausalLinkDeleted((CausalMapUpdateProtocol.CausalLinkDeletedEvent) event);
        } else if (CausalMapUpdateProtocol.CausalLinkSignChangedEvent.class.isInstance(event)) {
            handleCausalLinkSignChanged((CausalMapUpdateProtocol.CausalLinkSignChangedEvent) event);
        } else if (CausalMapUpdateProtocol.CausalLinkLabelChangedEvent.class.isInstance(event)) {
            handleCausalLinkLabelChanged((CausalMapUpdateProtocol.CausalLinkLabelChangedEvent) event);
        } else if (CausalMapUpdateProtocol.MapObjectsMovedEvent.class.isInstance(event)) {
            handleMapObjectsMoved((CausalMapUpdateProtocol.MapObjectsMovedEvent) event);
        } else if (CausalMapUpdateProtocol.CausalLinkConfidenceChangedEvent.class.isInstance(event)) {
            handleCausalLinkConfidenceChanged((CausalMapUpdateProtocol.CausalLinkConfidenceChangedEvent) event);
        } else if (CausalMapUpdateProtocol.CausalMapLoadedEvent.class.isInstance(event)) {
            handleMapLoaded((CausalMapUpdateProtocol.CausalMapLoadedEvent) event);
        } else if (QuizUpdateProtocol.QuizzesLoadedEvent.class.isInstance(event)) {
            handleQuizzesLoaded((QuizUpdateProtocol.QuizzesLoadedEvent) event);
        } else if (QuizUpdateProtocol.QuizAdministeredEvent.class.isInstance(event)) {
            handleQuizAdministered((QuizUpdateProtocol.QuizAdministeredEvent) event);
        } else if (QuizUpdateProtocol.ActiveQuizSelectedEvent.class.isInstance(event)) {
            handleActiveQuizSelected((QuizUpdateProtocol.ActiveQuizSelectedEvent) event);
        } else if (QuizUpdateProtocol.QuizQuestionSelectedEvent.class.isInstance(event)) {
            handleQuizQuestionSelected((QuizUpdateProtocol.QuizQuestionSelectedEvent) event);
        } else if (CausalMapQuizTutorialCommandProtocol.SolutionSubmittedEvent.class.isInstance(event)) {
            handleCausalMapQuizTutorialProblemSubmitted((CausalMapQuizTutorialCommandProtocol.SolutionSubmittedEvent) event);
        } else if (CausalMapQuizTutorialUpdateProtocol.ProblemShownEvent.class.isInstance(event)) {
            handleCausalMapQuizTutorialProblemShown((CausalMapQuizTutorialUpdateProtocol.ProblemShownEvent) event);
        } else if (CoherenceModuleProtocol.LinkCorrectnessFeedbackDeliveredEvent.class.isInstance(event)) {
            handleLinkCorrectnessFeedbackDelivered((CoherenceModuleProtocol.LinkCorrectnessFeedbackDeliveredEvent) event);
        } else if (CoherenceModuleProtocol.ReadSupportingFeedbackDeliveredEvent.class.isInstance(event)) {
            handleReadSupportingFeedbackDelivered((CoherenceModuleProtocol.ReadSupportingFeedbackDeliveredEvent) event);
        } else if (CoherenceModuleProtocol.EditSupportingFeedbackDeliveredEvent.class.isInstance(event)) {
            handleEditSupportingFeedbackDelivered((CoherenceModuleProtocol.EditSupportingFeedbackDeliveredEvent) event);
        } else if (ConversationCommandProtocol.ConversationRequestEvent.class.isInstance(event)) {
            handleConversationRequest((ConversationCommandProtocol.ConversationRequestEvent) event);
        } else if (ConversationUpdateProtocol.NullPromptShownEvent.class.isInstance(event)) {
            handleNullPromptShown((ConversationUpdateProtocol.NullPromptShownEvent) event);
        } else if (ConversationUpdateProtocol.ContinuePromptShownEvent.class.isInstance(event)) {
            handleContinuePromptShown((ConversationUpdateProtocol.ContinuePromptShownEvent) event);
        } else if (ConversationCommandProtocol.ContinueRequestedEvent.class.isInstance(event)) {
            handleContinuePromptResponse((ConversationCommandProtocol.ContinueRequestedEvent) event);
        } else if (ConversationUpdateProtocol.MultipleChoicePromptShownEvent.class.isInstance(event)) {
            handleMultipleChoicePromptShown((ConversationUpdateProtocol.MultipleChoicePromptShownEvent) event);
        } else if (ConversationCommandProtocol.ChoiceSelectedEvent.class.isInstance(event)) {
            handleMultipleChoiceResponse((ConversationCommandProtocol.ChoiceSelectedEvent) event);
        } else if (ConversationUpdateProtocol.ConversationEndedEvent.class.isInstance(event)) {
            handleConversationEnded((ConversationUpdateProtocol.ConversationEndedEvent) event);
        } else if (ConversationUpdateProtocol.CausalQuestionPromptShownEvent.class.isInstance(event)) {
            handleCausalQuestionPromptShown((ConversationUpdateProtocol.CausalQuestionPromptShownEvent) event);
        } else if (ConversationCommandProtocol.CausalQuestionSelectedEvent.class.isInstance(event)) {
            handleCausalQuestionResponse((ConversationCommandProtocol.CausalQuestionSelectedEvent) event);
        } else if (NotebookUpdateProtocol.NotesLoadedEvent.class.isInstance(event)) {
            handleNotesLoaded((NotebookUpdateProtocol.NotesLoadedEvent) event);
        } else if (NotebookUpdateProtocol.NoteAddedEvent.class.isInstance(event)) {
            handleNoteAdded((NotebookUpdateProtocol.NoteAddedEvent) event);
        } else if (NotebookUpdateProtocol.NoteRemovedEvent.class.isInstance(event)) {
            handleNoteDeleted((NotebookUpdateProtocol.NoteRemovedEvent) event);
        } else if (NotebookUpdateProtocol.NoteTextUpdatedEvent.class.isInstance(event)) {
            handleNoteTextChanged((NotebookUpdateProtocol.NoteTextUpdatedEvent) event);
        } else if (NotebookUpdateProtocol.NoteTagsUpdatedEvent.class.isInstance(event)) {
            handleNoteTagsChanged((NotebookUpdateProtocol.NoteTagsUpdatedEvent) event);
        } else if (ReadingTutorialCommandProtocol.SolutionSubmittedEvent.class.isInstance(event)) {
            handleReadingTutorialProblemSubmitted((ReadingTutorialCommandProtocol.SolutionSubmittedEvent) event);
        } else if (ReadingTutorialUpdateProtocol.ProblemShownEvent.class.isInstance(event)) {
            handleReadingTutorialProblemShown((ReadingTutorialUpdateProtocol.ProblemShownEvent) event);
        } else if (ResourceLibraryUpdateProtocol.NavigationHistoryLoadedEvent.class.isInstance(event)) {
            handleNavigationHistoryLoaded((ResourceLibraryUpdateProtocol.NavigationHistoryLoadedEvent) event);
        } else if (ResourceLibraryUpdateProtocol.NavigationHistoryUpdatedEvent.class.isInstance(event)) {
            handleNavigationHistoryUpdated((ResourceLibraryUpdateProtocol.NavigationHistoryUpdatedEvent) event);
        } else if (ResourceLibraryUpdateProtocol.SearchResultsUpdatedEvent.class.isInstance(event)) {
            handleSearch((ResourceLibraryUpdateProtocol.SearchResultsUpdatedEvent) event);
        } else if (ResourceLibraryUpdateProtocol.SearchResultsClearedEvent.class.isInstance(event)) {
            handleSearchResultsCleared((ResourceLibraryUpdateProtocol.SearchResultsClearedEvent) event);
        }
    }

    // Call addToGraph() instead of graph.add() so that causality relationships can be added.
    private void addToGraph(AbstractAction newAction) {
        // Walks back from the newest action and stops at the most recent AppStartedAction, so
        // links never cross into an earlier app run. That AppStartedAction is itself not tested.
        // When appStarted adds a new AppStartedAction, the scan covers the whole previous run.
        for (int i = graph.size() - 1; i >= 0; i--) {
            AbstractAction action = graph.get(i);
            if (action instanceof AppStartedAction) {
                break;
            }
            // Either side may recognise the relation, so both directions are tested. The set
            // wrappers exist because isSupportedBy and isContradictedBy take sets. Links are
            // recorded on both actions by id.
            if (action.supports(newAction) || newAction.isSupportedBy(Sets.newHashSet(action))) {
                action.addSupportedAction(newAction.getId());
                newAction.addSupportingActions(Sets.<UUID>newHashSet(action.getId()));
            }
            if (action.contradicts(newAction) || newAction.isContradictedBy(Sets.newHashSet(action))) {
                action.addContradictedAction(newAction.getId());
                newAction.addContradictingActions(Sets.<UUID>newHashSet(action.getId()));
            }
        }
        graph.add(newAction);
    }

    /**
     * Callers get the internal list itself, so any change they make alters this object's graph.
     */
    public List<AbstractAction> getGraph() {
        return graph;
    }

    /**
     * Clears all per-run state, fills end times for the run that just finished, and then opens the
     * new run with an AppStartedAction. addToGraph stops at the previous AppStartedAction, which
     * marks the new run's boundary.
     */
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
        // reset the session state, then make sure none of the graph's actions have 'null' end times: give them a
        // calculated end time, or drop them if none can be found.

        showingActivity = null;
        currentContext = null;
        causalMapShowing.set(false);
        viewCausalMapAction = null;

        selectedScienceResourcePage = null;
        scienceResourcesShowing.set(false);

        selectedTeacherGuidePage = null;
        teacherGuideShowing.set(false);

        viewPageAction = null;

        selectedQuiz = null;
        // -1 together with a null selectedQuiz means no quiz has been chosen yet in this run.
        selectedQuizIndex = -1;
        numQuizzes = 0;
        quizzesShowing.set(false);
        viewQuizAction = null;

        selectedQuizQuestion = null;
        quizQuestionSelected.set(false);
        viewGradedCausalQuestionExplanationAction = null;

        currentNotes = null;
        notesShowing.set(false);
        viewNotesAction = null;

        // Cleared so that a quiz taken in this run is not paired with one from an earlier run.
        qeqData.clear();

        prompter = null;
        promptDisplayTime = null;
        promptChoices = null;

        // Dropping these references does not close the reservations. Any still open get end times
        // from the pass below, or are removed.
        reservedCapabilities.clear();

        currentQuestion = null;
        currentQuestionIsGraded = false;
        mentorRequestedExplanation = false;

        questionGrade = null;

        dialogViewGradedQuestionsAction = null;
        dialogViewGradedCausalQuestionExplanationAction = null;
        dialogViewUngradedCausalQuestionExplanationAction = null;
        showNullPromptAction = null;

        // The same backward pass as at the end of the constructor, run before the new
        // AppStartedAction is added. The last action of the previous run is therefore at index
        // size-1: it is dropped if it has no end time.
        for (int i = graph.size() - 1; i >= 0; i--) {
            AbstractAction action = graph.get(i);
            if (action.getEndTime() == null) {
                DateTime newEndTime = calcEndTime(action, i);
                if (newEndTime == null) {
                    graph.remove(action);
                    System.out.println("\t\t\t\tDeleting action " + action.getClass().getSimpleName() + ": start time " + action.getStartTime().toString() + " : no end time");
                } else {
                    action.setEndTime(newEndTime);
                    System.out.println("\t\t\t\tSetting end time of action " + action.getClass().getSimpleName() + ": start time " + action.getStartTime().toString() + " to " + newEndTime.toString());
                }
            }
        }

        // The session must exist for this id; its start time anchors every timestamp until the
        // next app start.
        currentSession = session.findSessionById(event.sessionId);
        // The publish time is divided by 1,000,000 and the result is added to the start time as
        // milliseconds; integer division drops the remainder. Example: 2,500,999,999 becomes
        // 2,500, so the action starts 2.5 s after the session start. Every handler uses the same
        // conversion.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new AppStartedAction(time, Agent.forRole("system"), utils, event.sessionId));
    }

    /**
     * Calculate the end time for an action that never got one: the start time of the next action in the graph that
     * replaces it (e.g. a view causal map action ends when another view is shown or the context is switched), or
     * otherwise the end time of the last action in the graph.
     *
     * @param action the action we are calculating an end time for
     * @param index  the position of that action in the graph
     * @return the end time, in a DateTime format, to assign to 'action', or null if none can be found.
     */
    private DateTime calcEndTime(AbstractAction action, int index) {

        // if we are at the end of the graph, we can't go ahead, return null.
        if (index == graph.size() - 1) {
            // The end of the graph gives no later action to borrow a time from, so the caller
            // deletes this action.
            return null;
        }

        // Reservations and null prompts simply last to the end of the graph. Both callers walk the
        // graph backwards, so every later action still present already has an end time, and this
        // value is not null when reached from them.
        if (CapabilityReservedAction.class.isInstance(action)) {
            return graph.get(graph.size() - 1).getEndTime();
        }
        if (ShowNullPromptAction.class.isInstance(action)) {
            return graph.get(graph.size() - 1).getEndTime();
        }

        // A map view ends when the next map view, notes view, page view, quiz attempt or context
        // switch starts; actions of other types in between are skipped. Example: a map view at
        // index 3, a link edit at 4 and a notes view at 5 starting 40 s in: the result is 40 s.
        if (ViewCausalMapAction.class.isInstance(action)) {
            for (int i = index + 1; i < graph.size(); i++) { // look through each action in the graph
                AbstractAction futureAction = graph.get(i);
                if (ViewCausalMapAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ViewNotesAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ViewPageAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (QuizTakenAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ContextSwitchAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
            }
            // No qualifying later action was found, so the view lasts until the end of the last
            // action in the graph.
            return graph.get(graph.size() - 1).getEndTime();
        } else if (ViewPageAction.class.isInstance(action) || ViewNotesAction.class.isInstance(action)) {
            for (int i = index + 1; i < graph.size(); i++) { // look through each action in the graph
                AbstractAction futureAction = graph.get(i);
                if (ViewPageAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ViewNotesAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ViewGradedQuestionsAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ViewCausalMapAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ContextSwitchAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
            }
            return graph.get(graph.size() - 1).getEndTime();
        } else if (ViewGradedQuestionsAction.class.isInstance(action)) {
            for (int i = index + 1; i < graph.size(); i++) { // look through each action in the graph
                AbstractAction futureAction = graph.get(i);
                if (ViewPageAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ViewNotesAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ViewGradedQuestionsAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ViewCausalMapAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (QuizTakenAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ContextSwitchAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
            }
            return graph.get(graph.size() - 1).getEndTime();
        } else if (ViewGradedCausalQuestionExplanationAction.class.isInstance(action)) {
            for (int i = index + 1; i < graph.size(); i++) { // look through each action in the graph
                AbstractAction futureAction = graph.get(i);
                if (ViewPageAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ViewNotesAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ViewGradedQuestionsAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ViewGradedCausalQuestionExplanationAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ViewCausalMapAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (QuizTakenAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
                if (ContextSwitchAction.class.isInstance(futureAction)) {
                    return futureAction.getStartTime();
                }
            }
            return graph.get(graph.size() - 1).getEndTime();
        }
        // Any other type without an end time, such as an ungraded explanation view or a capability
        // registration, gets null and is deleted by the caller.
        return null;
    }

    /**
     * On exit, the open tab view ends at the exit time. Only the first open one in the chain is
     * closed. The flags are left set; the next appStarted resets them.
     */
    protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);

        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
        } else if (notesShowing.get()) {
            viewNotesAction.setEndTime(time);
        } else if (quizzesShowing.get()) {
            viewQuizAction.setEndTime(time);
            // An open quiz question explanation ends together with its quiz view.
            if (quizQuestionSelected.get()) {
                viewGradedCausalQuestionExplanationAction.setEndTime(time);
            }
        } else if (scienceResourcesShowing.get() || teacherGuideShowing.get()) {
            viewPageAction.setEndTime(time);
        }

        addToGraph(new AppExitedAction(time, Agent.forRole("user"), utils, event.sessionId));
    }

    @Subscribe
    public void handleAppContextLoaded(AppUpdateProtocol.AppContextLoadedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new ContextLoadedAction(
                time,
                Agent.forRole("system"),
                utils,
                appContextsByName.get(event.getAppContextName()),
                event.getSelectedActivity()));
        doSetAppContext(event.getAppContextName(), event.getSelectedActivity(), time,
                AbstractViewAction.Trigger.APP_STARTUP);
    }

    @Subscribe
    public void handleTabSwitched(AppUpdateProtocol.TabSwitchedEvent event) {
        // Re-selecting the shown tab must not split its view into two actions.
        if (showingActivity != null && showingActivity.equals(event.getNewActivity())) {
            // ignore if switching to the view currently being shown
            return;
        }

        boolean activityFound = false;
        // Membership is decided by activity name, while the branches below use equals on the
        // activity.
        for (Activity a : currentContext.getActivities()) {
            if (event.getNewActivity().getName().equals(a.getName())) {
                activityFound = true;
                break;
            }
        }

        if (!activityFound) {
            // the tab switched to is not found in this AppContext. Ignore.
            return;
        }

        // Recorded before the branches, so tabs without a view of their own still count as
        // showing; a later switch back to a main tab is then not ignored.
        showingActivity = event.getNewActivity();
        if (event.getNewActivity().equals(this.causalMapActivity)) {
            DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);

            // compareAndSet both tests and clears the old flag. The else-if chain closes only the
            // first open view, relying on at most one being open. The || on the page flags stops
            // at the first one that was set.
            if (notesShowing.compareAndSet(true, false)) {
                viewNotesAction.setEndTime(time);
            } else if (quizzesShowing.compareAndSet(true, false)) {
                viewQuizAction.setEndTime(time);
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction.setEndTime(time);
                }
            } else if (scienceResourcesShowing.compareAndSet(true, false) || teacherGuideShowing.compareAndSet(true, false)) {
                viewPageAction.setEndTime(time);
            }

            // start showing the causal map
            causalMapShowing.set(true);
            // The new view captures currentMap, the latest version reported by any map event.
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils, currentMap,
                    AbstractViewAction.Trigger.TAB_SWITCH);
            addToGraph(viewCausalMapAction);
        } else if (event.getNewActivity().equals(this.notebookActivity)) {
            DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);

            if (causalMapShowing.compareAndSet(true, false)) {
                viewCausalMapAction.setEndTime(time);
            } else if (quizzesShowing.compareAndSet(true, false)) {
                viewQuizAction.setEndTime(time);
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction.setEndTime(time);
                }
            } else if (scienceResourcesShowing.compareAndSet(true, false) || teacherGuideShowing.compareAndSet(true, false)) {
                viewPageAction.setEndTime(time);
            }

            // start showing the notes
            notesShowing.set(true);
            viewNotesAction = new ViewNotesAction(time, event.getActor(), utils, currentNotes,
                    AbstractViewAction.Trigger.TAB_SWITCH);
            addToGraph(viewNotesAction);
        } else if (event.getNewActivity().equals(this.quizActivity)) {
            DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);

            if (causalMapShowing.compareAndSet(true, false)) {
                viewCausalMapAction.setEndTime(time);
            } else if (notesShowing.compareAndSet(true, false)) {
                viewNotesAction.setEndTime(time);
            } else if (scienceResourcesShowing.compareAndSet(true, false) || teacherGuideShowing.compareAndSet(true, false)) {
                viewPageAction.setEndTime(time);
            }

            // With no quiz selected yet, nothing is shown, and quizzesShowing stays false, so no
            // quiz view waits for an end time.
            if (selectedQuiz != null) {
                // start showing quiz
                quizzesShowing.set(true);
                viewQuizAction = new ViewGradedQuestionsAction(time, event.getActor(),
                        AbstractAction.Effectiveness.NA, utils, selectedQuiz.getMap(),
                        selectedQuiz.getGradedAnswers(), true, selectedQuizIndex, numQuizzes,
                        AbstractViewAction.Trigger.TAB_SWITCH);
                addToGraph(viewQuizAction);

                // Reopens the explanation of the question chosen earlier. It refers to the new
                // quiz view by id, so the two stay linked.
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction = new ViewGradedCausalQuestionExplanationAction(time,
                            event.getActor(), AbstractAction.Effectiveness.NA, utils, selectedQuiz.getMap(),
                            selectedQuizQuestion.getQuestion().getQuestion(), selectedQuizQuestion.getGrade(),
                            viewQuizAction.getId(), AbstractViewAction.Trigger.TAB_SWITCH);
                    addToGraph(viewGradedCausalQuestionExplanationAction);
                }
            }
        } else if (event.getNewActivity().equals(this.scienceResourcesActivity)) {
            DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);

            if (causalMapShowing.compareAndSet(true, false)) {
                viewCausalMapAction.setEndTime(time);
            } else if (notesShowing.compareAndSet(true, false)) {
                viewNotesAction.setEndTime(time);
            } else if (quizzesShowing.compareAndSet(true, false)) {
                viewQuizAction.setEndTime(time);
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction.setEndTime(time);
                }
            } else if (teacherGuideShowing.compareAndSet(true, false)) {
                viewPageAction.setEndTime(time);
            }

            scienceResourcesShowing.set(true);
            // selectedScienceResourcePage must have been set by a navigation history event,
            // because its id is read here.
            viewPageAction = new ViewPageAction(time, event.getActor(), utils, selectedScienceResourcePage.id,
                    scienceResourcesActivity.getName(), selectedScienceResourcePageIsSearchHit,
                    AbstractViewAction.Trigger.TAB_SWITCH);
            addToGraph(viewPageAction);
        } else if (event.getNewActivity().equals(this.teacherGuideActivity)) {
            DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);

            if (causalMapShowing.compareAndSet(true, false)) {
                viewCausalMapAction.setEndTime(time);
            } else if (notesShowing.compareAndSet(true, false)) {
                viewNotesAction.setEndTime(time);
            } else if (quizzesShowing.compareAndSet(true, false)) {
                viewQuizAction.setEndTime(time);
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction.setEndTime(time);
                }
            } else if (scienceResourcesShowing.compareAndSet(true, false)) {
                viewPageAction.setEndTime(time);
            }

            teacherGuideShowing.set(true);
            // selectedTeacherGuidePage likewise must already have been set by a navigation history
            // event.
            viewPageAction = new ViewPageAction(time, event.getActor(), utils, selectedTeacherGuidePage.id,
                    teacherGuideActivity.getName(), selectedTeacherGuidePageIsSearchHit,
                    AbstractViewAction.Trigger.TAB_SWITCH);
            addToGraph(viewPageAction);
        } else {
            // set end times for currently showing entity by time of tab switch
            DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
            if (causalMapShowing.compareAndSet(true, false)) {
                viewCausalMapAction.setEndTime(time);
            } else if (notesShowing.compareAndSet(true, false)) {
                viewNotesAction.setEndTime(time);
            } else if (quizzesShowing.compareAndSet(true, false)) {
                viewQuizAction.setEndTime(time);
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction.setEndTime(time);
                }
            } else if (scienceResourcesShowing.compareAndSet(true, false) ||
                    teacherGuideShowing.compareAndSet(true, false)) {
                viewPageAction.setEndTime(time);
            }
        }
    }

    @Subscribe
    public void handleAppContextSwitched(AppUpdateProtocol.AppContextSwitchedEvent event) {
        // The switch action records both the old and the new context. It is added before the old
        // view ends and before the new one starts, so calcEndTime can end earlier views at its
        // start time.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(
                new ContextSwitchAction(
                        time,
                        event.getActor(),
                        utils,
                        currentContext,
                        appContextsByName.get(event.getNewAppContextName()), event.getSelectedActivity()));

        // set end times for currently showing entity by time of context switch
        if (currentContext.getName().equals(AppContext.DEFAULT_NAME)) {
            if (causalMapShowing.compareAndSet(true, false)) {
                viewCausalMapAction.setEndTime(time);
            } else if (notesShowing.compareAndSet(true, false)) {
                viewNotesAction.setEndTime(time);
            } else if (quizzesShowing.compareAndSet(true, false)) {
                viewQuizAction.setEndTime(time);
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction.setEndTime(time);
                }
            } else if (scienceResourcesShowing.compareAndSet(true, false) ||
                    teacherGuideShowing.compareAndSet(true, false)) {
                viewPageAction.setEndTime(time);
            }
            showingActivity = null;
        }

        // Switches currentContext and opens a view for the selected activity, labelled as caused
        // by the new context.
        doSetAppContext(event.getNewAppContextName(), event.getSelectedActivity(), time, AbstractViewAction.Trigger.NEW_APP_CONTEXT);
    }

    @Subscribe
    public void handleCapabilityRegistered(CapabilityServiceProtocol.CapabilityRegisteredEvent event) {
        // A registration only adds an action; nothing here gives it an end time.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new CapabilityRegisteredAction(time, Agent.forRole("system"), utils, event.capability));
    }

    @Subscribe
    public void handleCapabilityAcquired(CapabilityServiceProtocol.CapabilityAcquiredEvent event) {
        // Opens a reservation that stays open until the matching release. A second acquire of the
        // same capability replaces the map entry, and the earlier action keeps a null end time
        // until the final pass.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        CapabilityReservedAction action = new CapabilityReservedAction(time, event.acquirer, utils, event.capability);
        addToGraph(action);
        reservedCapabilities.put(event.capability, action);
    }

    @Subscribe
    public void handleCapabilityReleased(CapabilityServiceProtocol.CapabilityReleasedEvent event) {
        // Closes the open reservation for this capability. A release with none open is logged and
        // produces no action.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        CapabilityReservedAction action = reservedCapabilities.remove(event.capability);
        if (action == null) {
            System.out.println("\t\t\t\tCapability released without being acquired...skipping event");
            return;
        }
        action.setEndTime(time);
    }

    @Subscribe
    public void handleCausalReasoningTutorialProblemSubmission(CausalReasoningTutorialCommandProtocol.SolutionSubmittedEvent event) {
        // Logs a submitted causal-reasoning solution together with its problem. Nothing is graded
        // here.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new CausalReasoningProblemSolutionSubmittedAction(time, event.getActor(), utils,
                event.getProblem(), event.getSolution()));
    }

    @Subscribe
    public void handleCausalReasoningProblemShown(CausalReasoningTutorialUpdateProtocol.ProblemShownEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        // Logs the causal-reasoning problem put in front of the user.
        addToGraph(new CausalReasoningProblemShownAction(time, event.getActor(), utils, event.getProblem()));
    }

    @Subscribe
    public void handleEntityAdded(CausalMapUpdateProtocol.EntityAddedEvent event) {
        currentMap = event.getResultingMap();

        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new AddEntityAction(time, event.getActor(), utils, event.getEntity(), event.getResultingMap(), event.getResultingMapVersion()));

        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            // A null resulting map is only reported on the console; the new view is still built
            // with it.
            if (event.getResultingMap() == null) {
                System.out.println("uh oh");
            }
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils, event.getResultingMap(),
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    @Subscribe
    public void handleEntityDeleted(CausalMapUpdateProtocol.EntityDeletedEvent event) {
        currentMap = event.getResultingMap();

        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;
        if (event.getCausalLinks().size() > 0) {
            int correctLinks = 0;
            int incorrectLinks = 0;
            for (CausalLink link : event.getCausalLinks()) {
                CausalLink expertLink = expertMap.findCausalLinkBySourceTargetName(link.getSource().getName(), link.getTarget().getName());
                // A link is wrong if the expert map has no link between the same names, or has one
                // with another sign.
                if (expertLink == null || expertLink.getSign() != link.getSign()) {
                    incorrectLinks++;
                } else {
                    correctLinks++;
                }
            }
            if (incorrectLinks > correctLinks) {
                effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
            } else {
                effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
            }
        }
        addToGraph(new DeleteEntityAction(time, event.getActor(), effectiveness, utils, event.getEntity(), event.getCausalLinks(), event.getResultingMap(), event.getResultingMapVersion()));

        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            if (event.getResultingMap() == null) {
                System.out.println("uh oh");
            }
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils, event.getResultingMap(),
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    @Subscribe
    public void handleCausalLinkAdded(CausalMapUpdateProtocol.CausalLinkAddedEvent event) {
        currentMap = event.getResultingMap();

        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        CausalLink expertLink = expertMap.findCausalLinkBySourceTargetName(event.getCausalLink().getSource().getName(), event.getCausalLink().getTarget().getName());
        if (expertLink != null && expertLink.getSign() == event.getCausalLink().getSign()) {
            effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        } else {
            effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        }
        addToGraph(new AddCausalLinkAction(time, event.getActor(), effectiveness, utils, event.getCausalLink(),
                event.getResultingMap(), event.getResultingMapVersion()));

        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            if (event.getResultingMap() == null) {
                System.out.println("uh oh");
            }
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils, event.getResultingMap(),
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    @Subscribe
    public void handleCausalLinkDeleted(CausalMapUpdateProtocol.CausalLinkDeletedEvent event) {
        currentMap = event.getResultingMap();

        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        CausalLink expertLink = expertMap.findCausalLinkBySourceTargetName(event.getCausalLink().getSource().getName(), event.getCausalLink().getTarget().getName());
        if (expertLink != null && expertLink.getSign() == event.getCausalLink().getSign()) {
            effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        } else {
            effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        }
        addToGraph(new DeleteCausalLinkAction(time, event.getActor(), effectiveness, utils, event.getCausalLink(), event.getResultingMap(), event.getResultingMapVersion()));

        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            if (event.getResultingMap() == null) {
                System.out.println("uh oh");
            }
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils, event.getResultingMap(),
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    @Subscribe
    public void handleCausalLinkSignChanged(CausalMapUpdateProtocol.CausalLinkSignChangedEvent event) {
        currentMap = event.getResultingMap();

        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        CausalLink expertLink = expertMap.findCausalLinkBySourceTargetName(event.getCausalLink().getSource().getName(), event.getCausalLink().getTarget().getName());
        if (expertLink != null && expertLink.getSign() == event.getNewSign()) {
            effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        } else {
            effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        }
        addToGraph(new ChangeCausalLinkSignAction(time, event.getActor(), effectiveness, utils, event.getCausalLink(), event.getResultingMap(), event.getResultingMapVersion(), event.getOldSign(), event.getNewSign()));

        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            if (event.getResultingMap() == null) {
                System.out.println("uh oh");
            }
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils, event.getResultingMap(),
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    @Subscribe
    public void handleCausalLinkLabelChanged(CausalMapUpdateProtocol.CausalLinkLabelChangedEvent event) {
        currentMap = event.getResultingMap();

        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new ChangeCausalLinkLabelAction(time, event.getActor(), utils, event.getCausalLink(),
                event.getResultingMap(), event.getResultingMapVersion(), event.getOldLabel(), event.getNewLabel()));

        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            if (event.getResultingMap() == null) {
                System.out.println("uh oh");
            }
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils, event.getResultingMap(),
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    @Subscribe
    public void handleMapObjectsMoved(CausalMapUpdateProtocol.MapObjectsMovedEvent event) {
        currentMap = event.getResultingMap();

        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new CausalMapElementsMovedAction(time, event.getActor(), utils, event.getOldEntities(),
                event.getNewEntities(), event.getOldCausalLinks(), event.getNewCausalLinks(),
                event.getResultingMap(), event.getResultingMapVersion()));

        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            if (event.getResultingMap() == null) {
                System.out.println("uh oh");
            }
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils, event.getResultingMap(),
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    @Subscribe
    public void handleCausalLinkConfidenceChanged(CausalMapUpdateProtocol.CausalLinkConfidenceChangedEvent event) {
        currentMap = event.getResultingMap();

        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;
        switch (event.getNewConfidence()) {
            case CORRECT:
                CausalLink expertLink = expertMap.findCausalLinkBySourceTargetName(
                        event.getLink().getSource().getName(),
                        event.getLink().getTarget().getName());
                if (expertLink != null && expertLink.getSign() == event.getLink().getSign()) {
                    effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
                } else {
                    effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
                }

                addToGraph(new MarkCausalLinkCorrectAction(time, event.getActor(), effectiveness, utils, event.getLink(), event.getResultingMap(), event.getResultingMapVersion()));
                break;
            case MAYBE_WRONG:
                addToGraph(new MarkCausalLinkMaybeWrongAction(time, event.getActor(), effectiveness, utils, event.getLink(), event.getResultingMap(), event.getResultingMapVersion()));
                break;
            // Going from unchecked to unchecked adds no action, yet the map view below is still
            // restarted.
            case UNCHECKED:
                if (event.getOldConfidence() == LinkConfidence.CORRECT) {
                    addToGraph(new ClearCausalLinkCorrectnessMarkAction(time, event.getActor(), effectiveness, utils, event.getLink(), event.getResultingMap(), event.getResultingMapVersion()));
                } else if (event.getOldConfidence() == LinkConfidence.MAYBE_WRONG) {
                    addToGraph(new ClearCausalLinkMaybeWrongMarkAction(time, event.getActor(), effectiveness, utils, event.getLink(), event.getResultingMap(), event.getResultingMapVersion()));
                }
                break;
            default:
                // Throwables.propagate wraps the checked exception in a RuntimeException. An
                // unknown value therefore aborts the replay.
                Throwables.propagate(new Exception("Unexpected LinkConfidence value encountered: " + event.getNewConfidence().name()));
        }

        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            if (event.getResultingMap() == null) {
                System.out.println("uh oh");
            }
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils, event.getResultingMap(),
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    @Subscribe
    public void handleMapLoaded(CausalMapUpdateProtocol.CausalMapLoadedEvent event) {
        currentMap = event.getMap();
    }

    @Subscribe
    public void handleQuizzesLoaded(QuizUpdateProtocol.QuizzesLoadedEvent event) {
        if (!event.getQuizzes().isEmpty()) {
            selectedQuiz = Iterables.getLast(event.getQuizzes());
            selectedQuizIndex = event.getQuizzes().size() - 1;
            numQuizzes = event.getQuizzes().size();
        }
    }

    @Subscribe
    public void handleQuizAdministered(QuizUpdateProtocol.QuizAdministeredEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        QuizTakenAction action = new QuizTakenAction(time, Agent.forRole("user"), AbstractAction.Effectiveness.NA, utils, event.getQuiz());
        if (qeqData.containsKey(event.getQuiz().getName())) {
            action.setQeqData(new QuizEditQuizData(qeqData.get(event.getQuiz().getName()), action));
        }
        qeqData.put(event.getQuiz().getName(), action);

        // set end times
        if (quizzesShowing.get()) {
            viewQuizAction.setEndTime(time);
        }
        // showingActivity must be non-null here, since equals is called on it.
        if (showingActivity.equals(quizActivity) && quizQuestionSelected.compareAndSet(true, false)) {
            viewGradedCausalQuestionExplanationAction.setEndTime(time);
        }

        // The newest quiz in the updated list becomes selected, and the question selection is
        // cleared for it. Example: a list of 3 gives index 2 and count 3.
        selectedQuiz = Iterables.getLast(event.getNewQuizList());
        selectedQuizIndex = event.getNewQuizList().size() - 1;
        numQuizzes = event.getNewQuizList().size();
        quizQuestionSelected.set(false);

        // The attempt is added before the new view, so the view's backward scan in addToGraph can
        // link to it.
        addToGraph(action);

        if (showingActivity.equals(quizActivity)) {
            quizzesShowing.set(true);
            // The actor is taken from the request event that led to this quiz.
            viewQuizAction = new ViewGradedQuestionsAction(time, event.getInReplyTo().getActor(),
                    AbstractAction.Effectiveness.NA, utils, selectedQuiz.getMap(),
                    selectedQuiz.getGradedAnswers(), true, selectedQuizIndex, numQuizzes,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewQuizAction);
        }
    }

    @Subscribe
    public void handleActiveQuizSelected(QuizUpdateProtocol.ActiveQuizSelectedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        selectedQuiz = event.getQuiz();
        selectedQuizIndex = event.getQuizIndex();

        if (quizzesShowing.get()) {
            viewQuizAction.setEndTime(time);
            viewQuizAction = new ViewGradedQuestionsAction(time, event.getActor(),
                    AbstractAction.Effectiveness.NA, utils, selectedQuiz.getMap(),
                    selectedQuiz.getGradedAnswers(), true, selectedQuizIndex, numQuizzes,
                    AbstractViewAction.Trigger.SELECTION_CHANGE);
            addToGraph(viewQuizAction);

            // A question explanation belongs to the old quiz, so it ends and the question
            // selection is cleared.
            if (quizQuestionSelected.compareAndSet(true, false)) {
                viewGradedCausalQuestionExplanationAction.setEndTime(time);
            }
        }
    }

    @Subscribe
    public void handleQuizQuestionSelected(QuizUpdateProtocol.QuizQuestionSelectedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        selectedQuizQuestion = event.getQuiz().getGradedAnswers().get(event.getSelectedQuestionIndex());

        if (quizzesShowing.get()) {
            // An explanation already open ends here. Otherwise the flag is set, so later tab
            // switches and quiz changes know that one is open.
            if (quizQuestionSelected.get()) {
                viewGradedCausalQuestionExplanationAction.setEndTime(time);
            } else {
                quizQuestionSelected.set(true);
            }
            // The explanation is tied to the open quiz view through its id.
            viewGradedCausalQuestionExplanationAction = new ViewGradedCausalQuestionExplanationAction(time, event.getActor(),
                    AbstractAction.Effectiveness.NA, utils, selectedQuiz.getMap(),
                    selectedQuizQuestion.getQuestion().getQuestion(), selectedQuizQuestion.getGrade(),
                    viewQuizAction.getId(), AbstractViewAction.Trigger.SELECTION_CHANGE);
            addToGraph(viewGradedCausalQuestionExplanationAction);
        }
    }

    @Subscribe
    public void handleCausalMapQuizTutorialProblemSubmitted(CausalMapQuizTutorialCommandProtocol.SolutionSubmittedEvent event) {
        // The submission's correctness is computed here, during replay, by the problem itself.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new CausalMapQuizProblemSolutionSubmittedAction(time, event.getActor(), utils,
                event.getProblem(), event.getSubmission().getMap(),
                event.getProblem().isCorrect(event.getSubmission())));
    }

    @Subscribe
    public void handleCausalMapQuizTutorialProblemShown(CausalMapQuizTutorialUpdateProtocol.ProblemShownEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        // Logs the quiz-tutorial problem put in front of the user.
        addToGraph(new CausalMapQuizProblemShownAction(time, event.getActor(), utils, event.getProblem()));
    }

    @Subscribe
    public void handleLinkCorrectnessFeedbackDelivered(CoherenceModuleProtocol.LinkCorrectnessFeedbackDeliveredEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        // The three feedback handlers log the delivered feedback with its contents and do no
        // grading.
        addToGraph(new LinkCorrectnessFeedbackAction(time, event.actor, utils, event.linksProvenCorrect,
                event.linksProvenMaybeWrong, event.linksProvenWrong));
    }

    @Subscribe
    public void handleReadSupportingFeedbackDelivered(CoherenceModuleProtocol.ReadSupportingFeedbackDeliveredEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new ReadSupportingFeedbackAction(time, event.actor, utils, event.pageIds));
    }

    @Subscribe
    public void handleEditSupportingFeedbackDelivered(CoherenceModuleProtocol.EditSupportingFeedbackDeliveredEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new EditSupportingFeedbackAction(time, event.actor, utils, event.entitiesSupported));
    }

    @Subscribe
    public void handleConversationRequest(ConversationCommandProtocol.ConversationRequestEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        // Logs a request to start a conversation, with the agent it was addressed to.
        addToGraph(new RequestConversationAction(time, event.getActor(), utils, event.addressee));
    }

    @Subscribe
    public void handleNullPromptShown(ConversationUpdateProtocol.NullPromptShownEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        if (showNullPromptAction != null) {
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }
        showNullPromptAction = new ShowNullPromptAction(time, event.getActor(), utils, event.getPrompt());
        addToGraph(showNullPromptAction);
        // The explain-path prompt can arrive as a null prompt, so an explanation view may open
        // here. This requires an active question and no explanation already open. The view is
        // graded or ungraded to match the question. Its actor is the mentor agent if the mentor
        // asked for the explanation, otherwise the user.
        String promptName = event.getPrompt().getName();
        if (currentQuestion != null &&
                dialogViewGradedCausalQuestionExplanationAction == null &&
                dialogViewUngradedCausalQuestionExplanationAction == null &&
                promptName.equals(CausalQuestionBehavior.EXPLAIN_PATH_PROMPT_CONT)) {
            // A graded question always has a dialog graded-questions view: the handler that sets
            // currentQuestionIsGraded creates one at the same time. Its id links the two.
            if (currentQuestionIsGraded) {
                if (mentorRequestedExplanation) { // TA explains and mentor summarizes.
                    // The mentor request is used up by this explanation, so the next one defaults
                    // to the user.
                    mentorRequestedExplanation = false;
                    dialogViewGradedCausalQuestionExplanationAction = new ViewGradedCausalQuestionExplanationAction(time,
                            Agent.forRole("mentoragent"), AbstractAction.Effectiveness.NA, utils, currentMap,
                            currentQuestion, questionGrade, dialogViewGradedQuestionsAction.getId(),
                            AbstractViewAction.Trigger.AGENT_CONVO);
                    addToGraph(dialogViewGradedCausalQuestionExplanationAction);
                } else { // TA explains and user summarizes.
                    dialogViewGradedCausalQuestionExplanationAction = new ViewGradedCausalQuestionExplanationAction(time,
                            Agent.forRole("user"), AbstractAction.Effectiveness.NA, utils, currentMap,
                            currentQuestion, questionGrade, dialogViewGradedQuestionsAction.getId(),
                            AbstractViewAction.Trigger.AGENT_CONVO);
                    addToGraph(dialogViewGradedCausalQuestionExplanationAction);
                }
            } else { // !currentQuestionIsGraded
                if (mentorRequestedExplanation) { // mentor responds
                    mentorRequestedExplanation = false;
                    dialogViewUngradedCausalQuestionExplanationAction = new ViewUngradedCausalQuestionExplanationAction(time,
                            Agent.forRole("mentoragent"), utils, currentMap,
                            currentQuestion, AbstractViewAction.Trigger.AGENT_CONVO);
                    addToGraph(dialogViewUngradedCausalQuestionExplanationAction);
                } else { // user responds
                    dialogViewUngradedCausalQuestionExplanationAction = new ViewUngradedCausalQuestionExplanationAction(time,
                            Agent.forRole("user"), utils, currentMap,
                            currentQuestion, AbstractViewAction.Trigger.AGENT_CONVO);
                    addToGraph(dialogViewUngradedCausalQuestionExplanationAction);
                }
            }
        }
    }

    @Subscribe
    public void handleContinuePromptShown(ConversationUpdateProtocol.ContinuePromptShownEvent event) {
        // Any continue prompt ends an open null prompt and becomes the prompt that later responses
        // refer to. Both of these happen even when no question is active.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        if (showNullPromptAction != null) {
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }
        prompter = event.getActor();
        promptDisplayTime = time;

        // now, dealing with the different prompt types...
        String promptName = event.getPrompt().getName();

        // The prompts below only concern a causal question, so they are ignored until the user has
        // chosen one.
        if (currentQuestion == null) {
            return; // don't handle question-related prompts if we have no question to work with
        }

        // A grading prompt marks the question as graded and records the grade. The answer is
        // recomputed from the current map, and a dialog view of the single graded question opens.
        // -1 and -1 mark that this view is not one of the stored quizzes.
        if (promptName.equals(CausalQuestionBehavior.ANSWER_IS_RIGHT_PROMPT)) {
            currentQuestionIsGraded = true;
            questionGrade = GradedAnswer.Grade.CORRECT;

            GradedAnswer gradedAnswer = GradedAnswer.builder(
                    new AnsweredQuestion(
                            currentQuestion,
                            CausalReasoner.getAnswer(currentMap, currentQuestion)),
                    questionGrade).build();
            dialogViewGradedQuestionsAction = new ViewGradedQuestionsAction(time,
                    Agent.forRole("user"), AbstractAction.Effectiveness.NA, utils, currentMap,
                    Lists.newArrayList(gradedAnswer), false, -1, -1,
                    AbstractViewAction.Trigger.AGENT_CONVO);
            addToGraph(dialogViewGradedQuestionsAction);
        } else if (promptName.equals(CausalQuestionBehavior.ANSWER_IS_WRONG_PROMPT)) {
            currentQuestionIsGraded = true;
            questionGrade = GradedAnswer.Grade.INCORRECT;

            GradedAnswer gradedAnswer = GradedAnswer.builder(
                    new AnsweredQuestion(
                            currentQuestion,
                            CausalReasoner.getAnswer(currentMap, currentQuestion)),
                    questionGrade).build();
            dialogViewGradedQuestionsAction = new ViewGradedQuestionsAction(time,
                    Agent.forRole("user"), AbstractAction.Effectiveness.NA, utils, currentMap,
                    Lists.newArrayList(gradedAnswer), false, -1, -1,
                    AbstractViewAction.Trigger.AGENT_CONVO);
            addToGraph(dialogViewGradedQuestionsAction);
        } else if (promptName.equals(CausalQuestionBehavior.ANSWER_IS_RIGHT_SO_FAR_PROMPT)) {
            currentQuestionIsGraded = true;
            questionGrade = GradedAnswer.Grade.RIGHT_SO_FAR;

            GradedAnswer gradedAnswer = GradedAnswer.builder(
                    new AnsweredQuestion(
                            currentQuestion,
                            CausalReasoner.getAnswer(currentMap, currentQuestion)),
                    questionGrade).build();
            dialogViewGradedQuestionsAction = new ViewGradedQuestionsAction(time,
                    Agent.forRole("user"), AbstractAction.Effectiveness.NA, utils, currentMap,
                    Lists.newArrayList(gradedAnswer), false, -1, -1,
                    AbstractViewAction.Trigger.AGENT_CONVO);
            addToGraph(dialogViewGradedQuestionsAction);
        } else if (promptName.equals(CausalQuestionBehavior.MENTOR_ASKS_TA_TO_EXPLAIN)) {
            mentorRequestedExplanation = true;
        } else if (promptName.equals(CausalQuestionBehavior.EXPLAIN_UNKNOWN_PROMPT) ||
                promptName.equals(CausalQuestionBehavior.EXPLAIN_IT_DEPENDS_PROMPT) ||
                promptName.equals(CausalQuestionBehavior.EXPLAIN_ANSWER_PROMPT)) {
            // The explanation prompts open a view on the same rules as handleNullPromptShown. The
            // graded branch relies on a grading prompt having set dialogViewGradedQuestionsAction.
            if (currentQuestionIsGraded) {
                if (mentorRequestedExplanation) { // TA explains and mentor summarizes.
                    mentorRequestedExplanation = false;
                    dialogViewGradedCausalQuestionExplanationAction = new ViewGradedCausalQuestionExplanationAction(time,
                            Agent.forRole("mentoragent"), AbstractAction.Effectiveness.NA, utils, currentMap,
                            currentQuestion, questionGrade, dialogViewGradedQuestionsAction.getId(),
                            AbstractViewAction.Trigger.AGENT_CONVO);
                    addToGraph(dialogViewGradedCausalQuestionExplanationAction);
                } else { // TA explains and user summarizes.
                    dialogViewGradedCausalQuestionExplanationAction = new ViewGradedCausalQuestionExplanationAction(time,
                            Agent.forRole("user"), AbstractAction.Effectiveness.NA, utils, currentMap,
                            currentQuestion, questionGrade, dialogViewGradedQuestionsAction.getId(),
                            AbstractViewAction.Trigger.AGENT_CONVO);
                    addToGraph(dialogViewGradedCausalQuestionExplanationAction);
                }
            } else { // !currentQuestionIsGraded
                if (mentorRequestedExplanation) { // mentor responds
                    mentorRequestedExplanation = false;
                    dialogViewUngradedCausalQuestionExplanationAction = new ViewUngradedCausalQuestionExplanationAction(time,
                            Agent.forRole("mentoragent"), utils, currentMap,
                            currentQuestion, AbstractViewAction.Trigger.AGENT_CONVO);
                    addToGraph(dialogViewUngradedCausalQuestionExplanationAction);
                } else { // user responds
                    dialogViewUngradedCausalQuestionExplanationAction = new ViewUngradedCausalQuestionExplanationAction(time,
                            Agent.forRole("user"), utils, currentMap,
                            currentQuestion, AbstractViewAction.Trigger.AGENT_CONVO);
                    addToGraph(dialogViewUngradedCausalQuestionExplanationAction);
                }
            }
        }
    }

    @Subscribe
    public void handleContinuePromptResponse(ConversationCommandProtocol.ContinueRequestedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        // The response records who showed the prompt and when, taken from the last prompt-shown
        // event.
        addToGraph(new RespondToContinuePromptAction(time, event.getActor(), utils, prompter, promptDisplayTime, event.getPrompt()));

        // now, dealing with the different prompt types...
        if (event.getPrompt().name.equals(CausalQuestionBehavior.EXPLAIN_UNKNOWN_PROMPT_CONT) &&
                event.getPrompt().text.contains("What I mean is this")) {
            // for now, just set end times for view graded/ungraded explanation
            if (dialogViewGradedCausalQuestionExplanationAction != null) {
                // An explanation ends when the user continues past its closing line. That line is
                // found by prompt name plus a fixed phrase in the text. Nulling the reference lets
                // a later prompt open a new explanation.
                dialogViewGradedCausalQuestionExplanationAction.setEndTime(time);
                dialogViewGradedCausalQuestionExplanationAction = null;
            }
            if (dialogViewUngradedCausalQuestionExplanationAction != null) {
                dialogViewUngradedCausalQuestionExplanationAction.setEndTime(time);
                dialogViewUngradedCausalQuestionExplanationAction = null;
            }
        } else if (event.getPrompt().name.equals(CausalQuestionBehavior.EXPLAIN_ANSWER_PROMPT_CONT) &&
                event.getPrompt().text.contains("All of these effects")) {
            // for now, just set end times for view graded/ungraded explanation
            if (dialogViewGradedCausalQuestionExplanationAction != null) {
                dialogViewGradedCausalQuestionExplanationAction.setEndTime(time);
                dialogViewGradedCausalQuestionExplanationAction = null;
            }
            if (dialogViewUngradedCausalQuestionExplanationAction != null) {
                dialogViewUngradedCausalQuestionExplanationAction.setEndTime(time);
                dialogViewUngradedCausalQuestionExplanationAction = null;
            }
        }
    }

    @Subscribe
    public void handleMultipleChoicePromptShown(ConversationUpdateProtocol.MultipleChoicePromptShownEvent event) {
        // Records the prompt's actor, time and choices, so the matching choice response can report
        // them.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        if (showNullPromptAction != null) {
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }
        prompter = event.getActor();
        promptDisplayTime = time;
        promptChoices = event.choices;
    }

    @Subscribe
    public void handleMultipleChoiceResponse(ConversationCommandProtocol.ChoiceSelectedEvent event) {
        // These fields are set by any shown continue, multiple-choice or causal-question prompt
        // and are only cleared at app start. The guard therefore only skips a choice made before
        // the first prompt of a run.
        if (promptDisplayTime == null || prompter == null) {
            // happens when no preceding choice prompt events. Ignore it.
            System.out.println("\t\t\t\tHandle multiple choice response received without receiving a show multiple choice prompt. Skipping");
            return;
        }
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new RespondToMultipleChoicePromptAction(time, event.getActor(), utils, prompter,
                promptDisplayTime, event.getPrompt(), promptChoices, event.getChoice()));

        // Dismissing the dialog ends the question: it is cleared, marked ungraded, and its
        // graded-questions view ends.
        if (event.getChoice().name.equals("dismiss-causal-question-conversation")) {
            // for now, treat this like a "dismiss step" prompt
            currentQuestion = null;
            currentQuestionIsGraded = false;

            if (dialogViewGradedQuestionsAction != null) {
                dialogViewGradedQuestionsAction.setEndTime(time);
                dialogViewGradedQuestionsAction = null;
            }
        }

        // now, dealing with the different prompt types...
        if (event.getPrompt().name.equals(CausalQuestionBehavior.EXPLAIN_IT_DEPENDS_PROMPT_CONT) &&
                event.getPrompt().text.contains("So, some effects of")) {
            // As with continue responses, an explanation ends when its closing line is answered.
            // The line is found by prompt name and a phrase in the prompt text.
            if (dialogViewGradedCausalQuestionExplanationAction != null) {
                dialogViewGradedCausalQuestionExplanationAction.setEndTime(time);
                dialogViewGradedCausalQuestionExplanationAction = null;
            }
            if (dialogViewUngradedCausalQuestionExplanationAction != null) {
                dialogViewUngradedCausalQuestionExplanationAction.setEndTime(time);
                dialogViewUngradedCausalQuestionExplanationAction = null;
            }
        } else if (event.getPrompt().name.equals(CausalQuestionBehavior.EXPLAIN_ANSWER_PROMPT_CONT) &&
                event.getPrompt().text.contains("All of these effects")) {
            if (dialogViewGradedCausalQuestionExplanationAction != null) {
                dialogViewGradedCausalQuestionExplanationAction.setEndTime(time);
                dialogViewGradedCausalQuestionExplanationAction = null;
            }
            if (dialogViewUngradedCausalQuestionExplanationAction != null) {
                dialogViewUngradedCausalQuestionExplanationAction.setEndTime(time);
                dialogViewUngradedCausalQuestionExplanationAction = null;
            }
        } else if (event.getPrompt().name.equals(CausalQuestionBehavior.EXPLAIN_PATH_PROMPT_CONT) &&
                event.getPrompt().text.contains("And that's how the path")) {
            if (dialogViewGradedCausalQuestionExplanationAction != null) {
                dialogViewGradedCausalQuestionExplanationAction.setEndTime(time);
                dialogViewGradedCausalQuestionExplanationAction = null;
            }
            if (dialogViewUngradedCausalQuestionExplanationAction != null) {
                dialogViewUngradedCausalQuestionExplanationAction.setEndTime(time);
                dialogViewUngradedCausalQuestionExplanationAction = null;
            }
        }
    }

    @Subscribe
    public void handleConversationEnded(ConversationUpdateProtocol.ConversationEndedEvent event) {
        // Ending a conversation only ends an open null prompt; other dialog views are left as they
        // are.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        if (showNullPromptAction != null) {
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }
    }

    @Subscribe
    public void handleCausalQuestionPromptShown(ConversationUpdateProtocol.CausalQuestionPromptShownEvent event) {
        // Showing the question picker ends a null prompt and records prompter and time for the
        // response.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        if (showNullPromptAction != null) {
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }
        prompter = event.getActor();
        promptDisplayTime = time;
    }

    @Subscribe
    public void handleCausalQuestionResponse(ConversationCommandProtocol.CausalQuestionSelectedEvent event) {
        // Builds the chosen question from entity names looked up in currentMap, so a map must be
        // loaded. A new question always starts ungraded and replaces any earlier one.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);

        currentQuestion = new CausalQuestion(
                currentMap.findEntityByName(event.getSourceName()),
                currentMap.findEntityByName(event.getTargetName()),
                CausalQuestion.Effect.fromString(event.getEffect()));
        currentQuestionIsGraded = false;

        addToGraph(new AskCausalQuestionAction(time, event.getActor(), utils, currentQuestion, currentMap));
    }

    @Subscribe
    public void handleNotesLoaded(NotebookUpdateProtocol.NotesLoadedEvent event) {
        // update current notes
        currentNotes = event.resultingNotes;
    }

    @Subscribe
    public void handleNoteAdded(NotebookUpdateProtocol.NoteAddedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new AddNoteAction(time, event.triggerEvent.getRequester(), utils, event.getNote(), event.resultingNotes));

        currentNotes = event.resultingNotes;

        if (notesShowing.get()) {
            // update view notes event
            viewNotesAction.setEndTime(time);
            viewNotesAction = new ViewNotesAction(time, event.triggerEvent.getRequester(), utils, currentNotes,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewNotesAction);
        }
    }

    @Subscribe
    public void handleNoteDeleted(NotebookUpdateProtocol.NoteRemovedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new DeleteNoteAction(time, event.triggerEvent.getRequester(), utils, event.getNote(), event.resultingNotes));

        currentNotes = event.resultingNotes;

        if (notesShowing.get()) {
            // update view notes event
            viewNotesAction.setEndTime(time);
            viewNotesAction = new ViewNotesAction(time, event.triggerEvent.getRequester(), utils, currentNotes,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewNotesAction);
        }
    }

    @Subscribe
    public void handleNoteTextChanged(NotebookUpdateProtocol.NoteTextUpdatedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new ChangeNoteTextAction(time, event.triggerEvent.requester, utils, event.getNote(), event.resultingNotes, event.getOldText()));

        currentNotes = event.resultingNotes;

        if (notesShowing.get()) {
            // update view notes event
            viewNotesAction.setEndTime(time);
            viewNotesAction = new ViewNotesAction(time, event.triggerEvent.getRequester(), utils, currentNotes,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewNotesAction);
        }
    }

    @Subscribe
    public void handleNoteTagsChanged(NotebookUpdateProtocol.NoteTagsUpdatedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new ChangeNoteTagsAction(time, event.triggerEvent.requester, utils, event.getNote(), event.resultingNotes, event.getOldTags()));

        currentNotes = event.resultingNotes;

        if (notesShowing.get()) {
            // update view notes event
            viewNotesAction.setEndTime(time);
            viewNotesAction = new ViewNotesAction(time, event.triggerEvent.getRequester(), utils, currentNotes,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewNotesAction);
        }
    }

    @Subscribe
    public void handleReadingTutorialProblemSubmitted(ReadingTutorialCommandProtocol.SolutionSubmittedEvent event) {
        // The submission is correct when the problem's solution has the same source name, target
        // name and sign as the submitted link.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        addToGraph(new ReadingProblemSolutionSubmittedAction(time, event.getActor(), utils, event.getProblem(),
                event.getSubmission(), event.getProblem().getSolution().hasSameSourceNameTargetNameSignAs(event.getSubmission().getLink())));
    }

    @Subscribe
    public void handleReadingTutorialProblemShown(ReadingTutorialUpdateProtocol.ProblemShownEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        // Logs the reading-tutorial problem put in front of the user.
        addToGraph(new ReadingProblemShownAction(time, event.getActor(), utils, event.getProblem()));
    }

    @Subscribe
    public void handleNavigationHistoryLoaded(ResourceLibraryUpdateProtocol.NavigationHistoryLoadedEvent event) {
        // update current selected page
        if (event.getActivity().equals(scienceResourcesActivity)) {
            selectedScienceResourcePage = event.getHistory().get(event.getPosition()).page;
            selectedScienceResourcePageIsSearchHit = false;
        } else if (event.getActivity().equals(teacherGuideActivity)) {
            selectedTeacherGuidePage = event.getHistory().get(event.getPosition()).page;
            selectedTeacherGuidePageIsSearchHit = false;
        }
    }

    @Subscribe
    public void handleNavigationHistoryUpdated(ResourceLibraryUpdateProtocol.NavigationHistoryUpdatedEvent event) {
        // The command that caused the navigation decides the trigger recorded on the new page
        // view. A command of any other type throws, which aborts the replay.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        ViewPageAction.ChangeSelectionTrigger changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.NONE;
        if (ResourceLibraryCommandProtocol.NavigateToPageEvent.class.isInstance(event.getTriggerEvent())) {
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.INDEX_SELECTION;
        } else if (ResourceLibraryCommandProtocol.FollowHyperlinkEvent.class.isInstance(event.getTriggerEvent())) {
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.FOLLOW_HYPERLINK;
        } else if (ResourceLibraryCommandProtocol.NavigateHistoryBackEvent.class.isInstance(event.getTriggerEvent())) {
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.BACK_BUTTON;
        } else if (ResourceLibraryCommandProtocol.NavigateHistoryForwardEvent.class.isInstance(event.getTriggerEvent())) {
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.FORWARD_BUTTON;
        } else if (ResourceLibraryCommandProtocol.NavigateToSearchHitEvent.class.isInstance(event.getTriggerEvent())) {
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.SEARCH_HIT_SELECTION;
        }
        if (changeSelectionTrigger == ViewPageAction.ChangeSelectionTrigger.NONE) {
            throw new RuntimeException("No Change Selection Trigger Detected");
        }

        if (event.getActivity().equals(scienceResourcesActivity)) {
            // A history entry holds either a page or a search hit, and the page is taken from
            // whichever is present. The selection is updated even while the tab is hidden, so a
            // later tab switch opens this page.
            NavItem item = event.getHistory().get(event.getPosition());

            if (item.isPage()) {
                selectedScienceResourcePage = item.page;
                selectedScienceResourcePageIsSearchHit = false;
            } else {
                selectedScienceResourcePage = item.searchHit.page;
                selectedScienceResourcePageIsSearchHit = true;
            }

            // Only an open book tab gets its page view replaced; the new view ends the old one at
            // the same time.
            if (scienceResourcesShowing.get()) {
                viewPageAction.setEndTime(time);
                viewPageAction = new ViewPageAction(time, event.getTriggerEvent().getRequester(), utils,
                        selectedScienceResourcePage.id, scienceResourcesActivity.getName(),
                        item.isSearchHit(), changeSelectionTrigger);
                addToGraph(viewPageAction);
            }
        } else if (event.getActivity().equals(teacherGuideActivity)) {
            NavItem item = event.getHistory().get(event.getPosition());

            if (item.isPage()) {
                selectedTeacherGuidePage = item.page;
                selectedTeacherGuidePageIsSearchHit = false;
            } else {
                selectedTeacherGuidePage = item.searchHit.page;
                selectedTeacherGuidePageIsSearchHit = true;
            }

            if (teacherGuideShowing.get()) {
                viewPageAction.setEndTime(time);
                viewPageAction = new ViewPageAction(time, event.getTriggerEvent().getRequester(), utils,
                        selectedTeacherGuidePage.id, teacherGuideActivity.getName(), item.isSearchHit(), changeSelectionTrigger);
                addToGraph(viewPageAction);
            }
        }
    }

    @Subscribe
    public void handleSearch(ResourceLibraryUpdateProtocol.SearchResultsUpdatedEvent event) {
        // Logs a search in the matching book. Activities other than the two books are ignored.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        if (event.getActivity().equals(scienceResourcesActivity)) {
            addToGraph(new SearchScienceResourcesAction(time, event.getTriggerEvent().getRequester(), utils, event.getQuery()));
        } else if (event.getActivity().equals(teacherGuideActivity)) {
            addToGraph(new SearchTeacherGuideAction(time, event.getTriggerEvent().getRequester(), utils, event.getQuery()));
        }
    }

    @Subscribe
    public void handleSearchResultsCleared(ResourceLibraryUpdateProtocol.SearchResultsClearedEvent event) {
        // Logs the clearing of search results in the matching book. Activities other than the two
        // books are ignored.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000);
        if (event.getActivity().equals(scienceResourcesActivity)) {
            addToGraph(new ClearScienceResourcesSearchResultsAction(time, event.getTriggerEvent().getRequester(), utils));
        } else if (event.getActivity().equals(teacherGuideActivity)) {
            addToGraph(new ClearTeacherGuideSearchResultsAction(time, event.getTriggerEvent().getRequester(), utils));
        }
    }

    /**
     * Makes the named context current, then opens a view for the selected activity with the given
     * trigger and the system as actor. It does not end any open view; callers do that first where
     * needed. selectedActivity must be non-null.
     */
    private void doSetAppContext(String appContextName, Activity selectedActivity, DateTime time, AbstractViewAction.Trigger trigger) {
        // The context is updated even when the early return below skips opening a view.
        currentContext = appContextsByName.get(appContextName);

        // If the selected activity is already showing, its open view continues rather than being
        // split.
        if (showingActivity != null && showingActivity.equals(selectedActivity)) {
            return;
        }

        showingActivity = selectedActivity;

        if (showingActivity.equals(causalMapActivity)) {
            causalMapShowing.set(true);
            // When no map has been loaded yet, an empty map is used, so the view never holds null.
            if (currentMap == null) {
                currentMap = CausalMap.builder().build();
            }
            viewCausalMapAction = new ViewCausalMapAction(time, Agent.forRole("system"), utils, currentMap, trigger);
            addToGraph(viewCausalMapAction);
        } else if (showingActivity.equals(notebookActivity)) {
            notesShowing.set(true);
            viewNotesAction = new ViewNotesAction(time, Agent.forRole("system"), utils, currentNotes, trigger);
            addToGraph(viewNotesAction);
        } else if (showingActivity.equals(quizActivity)) {
            // The quiz view only opens once a quiz has been selected or loaded. A question
            // explanation that was open is reopened with it.
            if (selectedQuiz != null) {
                // start showing quiz
                quizzesShowing.set(true);
                viewQuizAction = new ViewGradedQuestionsAction(
                        time, Agent.forRole("system"), AbstractAction.Effectiveness.NA, utils,
                        selectedQuiz.getMap(),
                        selectedQuiz.getGradedAnswers(), true, selectedQuizIndex, numQuizzes, trigger);
                addToGraph(viewQuizAction);

                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction = new ViewGradedCausalQuestionExplanationAction(time,
                            Agent.forRole("system"), AbstractAction.Effectiveness.NA, utils, selectedQuiz.getMap(),
                            selectedQuizQuestion.getQuestion().getQuestion(), selectedQuizQuestion.getGrade(),
                            viewQuizAction.getId(), trigger);
                    addToGraph(viewGradedCausalQuestionExplanationAction);
                }
            }
        } else if (showingActivity.equals(scienceResourcesActivity)) {
            scienceResourcesShowing.set(true);
            // The page views here read the selected page's id, so the matching navigation history
            // must already have been loaded.
            viewPageAction = new ViewPageAction(time, Agent.forRole("system"), utils, selectedScienceResourcePage.id,
                    scienceResourcesActivity.getName(), selectedScienceResourcePageIsSearchHit, trigger);
            addToGraph(viewPageAction);
        } else if (showingActivity.equals(teacherGuideActivity)) {
            teacherGuideShowing.set(true);
            viewPageAction = new ViewPageAction(time, Agent.forRole("system"), utils, selectedTeacherGuidePage.id,
                    teacherGuideActivity.getName(), selectedTeacherGuidePageIsSearchHit, trigger);
            addToGraph(viewPageAction);
        }
    }
}
