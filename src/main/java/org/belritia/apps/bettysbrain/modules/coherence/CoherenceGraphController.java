package org.belritia.apps.bettysbrain.modules.coherence;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.belritia.apps.bettysbrain.modules.coherence.services.CoherenceGraphReaderWriterService;
import org.belritia.apps.bettysbrain.protocols.AppUpdateProtocol;
import org.belritia.caile.AbstractController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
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

/**
 * The controller responsible for turning application events into coherence graph actions and writing them out.
 */
public class CoherenceGraphController extends AbstractController
{
    private final CoherenceGraphReaderWriterService coherenceGraphWriter;
    private final BehaviorUtils utils;
    private Activity showingActivity;
    private final Map<String, AppContext> appContextsByName;  // map from context names to context definitions

    // context-establishing actions & surrounding actions
    private AppContext currentContext;  // the current application context
    /**
     * Each showing flag is true while its view action is open and has no end time yet.
     * compareAndSet tests and clears a flag in one step when its view is closed.
     */
    private AtomicBoolean causalMapShowing = new AtomicBoolean(false);
    private ViewCausalMapAction viewCausalMapAction;
    private Page selectedScienceResourcePage;
    private AtomicBoolean scienceResourcesShowing = new AtomicBoolean(false);
    private boolean selectedScienceResourcePageIsSearchHit;
    private Page selectedTeacherGuidePage;
    private AtomicBoolean teacherGuideShowing = new AtomicBoolean(false);
    private boolean selectedTeacherGuidePageIsSearchHit;
    private ViewPageAction viewPageAction;
    private QuizData selectedQuiz;
    private int selectedQuizIndex;
    private int numQuizzes;
    private AtomicBoolean quizzesShowing = new AtomicBoolean(false);
    private ViewGradedQuestionsAction viewQuizAction;
    private GradedAnswer selectedQuizQuestion;
    private AtomicBoolean quizQuestionSelected = new AtomicBoolean(false);
    private ViewGradedCausalQuestionExplanationAction viewGradedCausalQuestionExplanationAction;
    private List<Note> currentNotes;
    private AtomicBoolean notesShowing = new AtomicBoolean(false);
    private ViewNotesAction viewNotesAction;

    // the most recently administered quiz action for each quiz name
    private final Map<String, QuizTakenAction> qeqData;

    // conversation response actions
    private Agent prompter;
    private DateTime promptDisplayTime;
    private List<Choice> promptChoices;

    // map from reserved capabilities to their associated capability reserved actions
    private ConcurrentHashMap<Capability, CapabilityReservedAction> reservedCapabilities;

    // Class fields used for detecting causal question explanations given during a conversation.
    private CausalQuestion currentQuestion;  // the currently active causal question in the conversation
    /**
     * Reset when a new question is asked or the conversation is dismissed. It decides whether
     * explanation views are graded or ungraded.
     */
    private boolean currentQuestionIsGraded = false;  // whether it was graded
    private boolean mentorRequestedExplanation = false;  // whether the mentor agent requested an explanation
    private GradedAnswer.Grade questionGrade;  // the grade given to the current question, if graded
    private ViewGradedQuestionsAction dialogViewGradedQuestionsAction;  // view of the graded answers from the current
    // conversation
    private ViewGradedCausalQuestionExplanationAction dialogViewGradedCausalQuestionExplanationAction;
    // view of the graded causal question explanation during the current conversation
    private ViewUngradedCausalQuestionExplanationAction dialogViewUngradedCausalQuestionExplanationAction;
    // view of the ungraded causal question explanation during the current conversation
    private ShowNullPromptAction showNullPromptAction;  // closed when another prompt is shown



    /**
     * A basic constructor for the coherence graph controller.
     *
     * @param coherenceGraph  the coherence graph writer service
     * @param utils           the set of utils for the module
     * @param appContexts     the available application contexts
     */
    @Inject
    public CoherenceGraphController(final CoherenceGraphReaderWriterService coherenceGraph,
                                    final BehaviorUtils utils, final Set<AppContext> appContexts) {
        super(utils.bus);

        this.qeqData = Maps.newHashMap();
        // ConcurrentHashMap rejects null keys, so a capability event with a null capability throws
        // on put or remove.
        this.reservedCapabilities = new ConcurrentHashMap<>();
        this.currentQuestion = null;

        this.coherenceGraphWriter = coherenceGraph;
        this.utils = utils;
        this.appContextsByName = Maps.newHashMap();
        for (AppContext context : appContexts) {
            // HashMap.put keeps the last context seen for a name. With duplicate names, the Set's
            // iteration order decides which definition wins.
            this.appContextsByName.put(context.getName(), context);
        }
    }

    @Override
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {

        coherenceGraphWriter.insertAction(new AppStartedAction(utils.session.getCurrentTime(),
                Agent.forRole("system"), this.utils, event.sessionId));
    }

    @Override
    protected boolean canExit() {
        return true;
    }

    /**
     * Closes any open view action, records the app exit, and informs anyone who is listening that this
     * controller is ready to exit.
     */
    @Override
    protected void willExit(final AppLifeCycleProtocol.AppWillExitEvent event) {
        // At most one view chain is closed. The quiz explanation view is closed only when it
        // belongs to a showing quiz view.
        DateTime time = utils.session.getCurrentTime();
        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
        }
        else if (notesShowing.get()) {
            viewNotesAction.setEndTime(time);
        }
        else if (quizzesShowing.get()) {
            viewQuizAction.setEndTime(time);
            if (quizQuestionSelected.get()) {
                viewGradedCausalQuestionExplanationAction.setEndTime(time);
            }
        }
        else if (scienceResourcesShowing.get() || teacherGuideShowing.get()) {
            viewPageAction.setEndTime(time);
        }

        coherenceGraphWriter.insertAction(new AppExitedAction(utils.session.getCurrentTime(),
                Agent.forRole("user"), this.utils, event.sessionId));

        // Readiness is announced only after the exit action has been written.
        bus.publish(new AppLifeCycleProtocol.ReadyToExitEvent(this));
    }

    /**
     * Retains the services that this controller depends on.
     */
    @Override
    protected void controllerStartUp() throws Exception {
        // Services are retained here and released in the reverse order in controllerShutDown.
        this.coherenceGraphWriter.retain();
        this.utils.retainServices();
    }

    /** Releases the services that this controller depends on. */
    @Override
    protected void controllerShutDown() throws Exception {
        // Release happens in the reverse order of retention in controllerStartUp.
        this.utils.releaseServices();
        this.coherenceGraphWriter.release();
    }

    /* Handles to-be-graphed events. */

    /**
     * Handle AppUpdateProtocol.AppContextLoadedEvent event.
     * Effect: records a context loaded action and opens a view action for the selected activity.
     * @param event  the AppContextLoadedEvent to handle
     */
    @Subscribe
    public void handleAppContextLoaded(AppUpdateProtocol.AppContextLoadedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new ContextLoadedAction(time, Agent.forRole("system"), utils,
                appContextsByName.get(event.getAppContextName()), event.getSelectedActivity()));
        doSetAppContext(event.getAppContextName(), event.getSelectedActivity(), time,
                AbstractViewAction.Trigger.APP_STARTUP);
    }

    /**
     * Handles user selection of a different activity tab.  Handle AppUpdateProtocol.TabSwitchedEvent event.
     * This generally results in an endTime addition to an open ViewRepresentation action (either high level,
     * like a causal map, or a specific more detailed action e.g. ViewQuiz paired with the current selected
     * quiz question) and a corresponding creation of a new ViewRepresentation action.
     * @param event  the TabSwitchedEvent to handle
     */
    @Subscribe
    public void handleTabSwitched(AppUpdateProtocol.TabSwitchedEvent event) {

        // preconditions for MVC state consistency
        if (showingActivity != null && showingActivity.equals(event.getNewActivity())) {
            // no tab switch has occurred
            return;
        };
        // Membership in the current context is checked by activity name, while the branches below
        // compare whole Activity objects. currentContext must already be set by a context load or
        // switch.
        boolean activityFound = false;
        for (Activity a : currentContext.getActivities()) {
            if (event.getNewActivity().getName().equals(a.getName())) {
                activityFound = true;
                break;
            }
        }
        // A tab outside the current context is ignored entirely, and showingActivity keeps its old
        // value.
        if (! activityFound) {
            return;
        }

        // update state
        showingActivity = event.getNewActivity();

        // showingActivity has already been updated, so every branch below closes the previous view
        // and opens the view for the new tab at the same time stamp.
        if (event.getNewActivity().equals(utils.causalMapActivity)) {
            DateTime time = utils.session.getCurrentTime();
            // close prior action
            if (notesShowing.compareAndSet(true, false)) {
                // The close steps form an else-if chain, so at most one view action is ended per
                // switch. The chain relies on at most one showing flag being true. If two were
                // set, only the first would be cleared and the other view action would keep no end
                // time.
                viewNotesAction.setEndTime(time);
            }
            else if (quizzesShowing.compareAndSet(true, false)) {
                viewQuizAction.setEndTime(time);
                // quizQuestionSelected is deliberately not cleared when the quiz tab is left. When
                // the user later returns to the quiz tab, the explanation view for the same
                // question is reopened.
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction.setEndTime(time);
                }
            }
            else if (scienceResourcesShowing.compareAndSet(true, false)
                    || teacherGuideShowing.compareAndSet(true, false)) {
                viewPageAction.setEndTime(time);
            }
            // open new action
            causalMapShowing.set(true);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils, utils.userMap.getMap(),
                    AbstractViewAction.Trigger.TAB_SWITCH);
            coherenceGraphWriter.insertAction(viewCausalMapAction);
        }
        else if (event.getNewActivity().equals(utils.notebookActivity)) {
            DateTime time = utils.session.getCurrentTime();
            // close prior action
            if (causalMapShowing.compareAndSet(true, false)) {
                viewCausalMapAction.setEndTime(time);
            }
            else if (quizzesShowing.compareAndSet(true, false)) {
                viewQuizAction.setEndTime(time);
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction.setEndTime(time);
                }
            }
            else if (scienceResourcesShowing.compareAndSet(true, false)
                    || teacherGuideShowing.compareAndSet(true, false)) {
                viewPageAction.setEndTime(time);
            }
            // open new action
            notesShowing.set(true);
            viewNotesAction = new ViewNotesAction(time, event.getActor(), utils, currentNotes,
                    AbstractViewAction.Trigger.TAB_SWITCH);
            coherenceGraphWriter.insertAction(viewNotesAction);

        }
        else if (event.getNewActivity().equals(utils.quizActivity)) {
            DateTime time = utils.session.getCurrentTime();
            // close prior action
            if (causalMapShowing.compareAndSet(true, false)) {
                viewCausalMapAction.setEndTime(time);
            }
            else if (notesShowing.compareAndSet(true, false)) {
                viewNotesAction.setEndTime(time);
            }
            else if (scienceResourcesShowing.compareAndSet(true, false)
                    || teacherGuideShowing.compareAndSet(true, false)) {
                viewPageAction.setEndTime(time);
            }
            // open new action(s), if there is a selected quiz (there may be none if no quiz has been opened)
            if (selectedQuiz != null) {
                quizzesShowing.set(true);
                viewQuizAction = new ViewGradedQuestionsAction(time, event.getActor(),
                        AbstractAction.Effectiveness.NA, utils, selectedQuiz.getMap(), selectedQuiz.getGradedAnswers(),
                        true, selectedQuizIndex, numQuizzes, AbstractViewAction.Trigger.TAB_SWITCH);
                coherenceGraphWriter.insertAction(viewQuizAction);
                // open associated other action if a quiz question explanation is showing
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction = new ViewGradedCausalQuestionExplanationAction(time,
                            event.getActor(), AbstractAction.Effectiveness.NA, utils, selectedQuiz.getMap(),
                            selectedQuizQuestion.getQuestion().getQuestion(), selectedQuizQuestion.getGrade(),
                            viewQuizAction.getId(), AbstractViewAction.Trigger.TAB_SWITCH);
                    coherenceGraphWriter.insertAction(viewGradedCausalQuestionExplanationAction);

                }
            }
        }
        else if (event.getNewActivity().equals(utils.scienceResourcesActivity)) {
            DateTime time = utils.session.getCurrentTime();
            // close prior action
            if (causalMapShowing.compareAndSet(true, false)) {
                viewCausalMapAction.setEndTime(time);
            }
            else if (notesShowing.compareAndSet(true, false)) {
                viewNotesAction.setEndTime(time);
            }
            else if (quizzesShowing.compareAndSet(true, false)) {
                viewQuizAction.setEndTime(time);
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction.setEndTime(time);
                }
            }
            else if (teacherGuideShowing.compareAndSet(true, false)) {
                viewPageAction.setEndTime(time);
            }
            // open new action
            scienceResourcesShowing.set(true);
            // selectedScienceResourcePage must have been set by a navigation history event,
            // because its id is dereferenced here.
            viewPageAction = new ViewPageAction(time, event.getActor(), utils,
                    selectedScienceResourcePage.id, utils.scienceResourcesActivity.getName(),
                    selectedScienceResourcePageIsSearchHit, AbstractViewAction.Trigger.TAB_SWITCH);
            coherenceGraphWriter.insertAction(viewPageAction);
        }
        else if (event.getNewActivity().equals(utils.teacherGuideActivity)) {
            DateTime time = utils.session.getCurrentTime();
            // close prior action
            if (causalMapShowing.compareAndSet(true, false)) {
                viewCausalMapAction.setEndTime(time);
            }
            else if (notesShowing.compareAndSet(true, false)) {
                viewNotesAction.setEndTime(time);
            }
            else if (quizzesShowing.compareAndSet(true, false)) {
                viewQuizAction.setEndTime(time);
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction.setEndTime(time);
                }
            }
            else if (scienceResourcesShowing.compareAndSet(true, false)) {
                viewPageAction.setEndTime(time);
            }
            // open new action
            teacherGuideShowing.set(true);
            // selectedTeacherGuidePage must have been set by a navigation history event, because
            // its id is dereferenced here.
            viewPageAction = new ViewPageAction(time, event.getActor(), utils,
                    selectedTeacherGuidePage.id, utils.teacherGuideActivity.getName(),
                    selectedTeacherGuidePageIsSearchHit, AbstractViewAction.Trigger.TAB_SWITCH);
            coherenceGraphWriter.insertAction(viewPageAction);
        }
        else
        {
            // Tabs that are in the context but are none of the five known activities only close
            // the prior view; no new view is opened.
            DateTime time = utils.session.getCurrentTime();
            // close prior action
            if (causalMapShowing.compareAndSet(true, false)) {
                viewCausalMapAction.setEndTime(time);
            }
            else if (notesShowing.compareAndSet(true, false)) {
                viewNotesAction.setEndTime(time);
            }
            else if (quizzesShowing.compareAndSet(true, false)) {
                viewQuizAction.setEndTime(time);
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction.setEndTime(time);
                }
            }
            else if (scienceResourcesShowing.compareAndSet(true, false)
                    || teacherGuideShowing.compareAndSet(true, false)) {
                viewPageAction.setEndTime(time);
            }
        }
    }

    /**
     * Handles a switch to a specified AppContext.
     * Effect: records a context switch action; if leaving the default context, attaches an EndTime to the
     * currently open ViewX action; then opens a new ViewX action for the selected activity of the new context.
     * @param event  the AppContextSwitchedEvent to handle
     */
    @Subscribe
    public void handleAppContextSwitched(AppUpdateProtocol.AppContextSwitchedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new ContextSwitchAction(time, event.getActor(), utils, currentContext,
                appContextsByName.get(event.getNewAppContextName()), event.getSelectedActivity()));
        // Open views are closed only when leaving the default context. From any other context,
        // doSetAppContext opens a view without closing one here.
        if (currentContext.getName().equals(AppContext.DEFAULT_NAME)) {
            if (causalMapShowing.compareAndSet(true, false)) {
                viewCausalMapAction.setEndTime(time);
            }
            else if (notesShowing.compareAndSet(true, false)) {
                viewNotesAction.setEndTime(time);
            }
            else if (quizzesShowing.compareAndSet(true, false)) {
                viewQuizAction.setEndTime(time);
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction.setEndTime(time);
                }
            }
            else if (scienceResourcesShowing.compareAndSet(true, false)
                    || teacherGuideShowing.compareAndSet(true, false)) {
                viewPageAction.setEndTime(time);
            }
            showingActivity = null;
        }
        // If the selected activity equals the one already showing, doSetAppContext updates the
        // context but opens no new view.
        doSetAppContext(event.getNewAppContextName(), event.getSelectedActivity(), time,
                AbstractViewAction.Trigger.NEW_APP_CONTEXT);
    }

    /**
     * Handles new capability registration.
     * Effect: creates a capability registered action describing this event and adds it to the database.
     * @param event  the CapabilityRegisteredEvent to handle
     */
    @Subscribe
    public void handleCapabilityRegistered(CapabilityServiceProtocol.CapabilityRegisteredEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new CapabilityRegisteredAction(time, Agent.forRole("system"), utils,
                event.capability));
    }

    /**
     * Handle capability acquisitions.
     * Effect: creates and adds a capability reserved action describing the acquisition and adds it to the record of
     * reserved capabilities.
     * @param event  the CapabilityAcquiredEvent to handle
     */
    @Subscribe
    public void handleCapabilityAcquired(CapabilityServiceProtocol.CapabilityAcquiredEvent event) {
        DateTime time = utils.session.getCurrentTime();
        CapabilityReservedAction action =
                new CapabilityReservedAction(time, event.acquirer, utils, event.capability);
        coherenceGraphWriter.insertAction(action);
        // put replaces any earlier entry for the same capability, so a second acquire without a
        // release leaves the first reservation without an end time.
        reservedCapabilities.put(event.capability, action);
    }

    /**
     * Handle capability release.
     * Effect: looks up the reservation event, adds an endTime of the release, and removes it from the set of reserved
     * capabilities.
     * @param event  the CapabilityReleasedEvent to handle
     */
    @Subscribe
    public void handleCapabilityReleased(CapabilityServiceProtocol.CapabilityReleasedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        // A release is expected only after the matching acquire was seen. remove returns null
        // otherwise, and the next line would then throw.
        CapabilityReservedAction action = reservedCapabilities.remove(event.capability);
        action.setEndTime(time);
    }

    /**
     * Handle fired event SolutionSubmittedEvent.
     * Effect: adds a causal reasoning problem solution submitted action to the graph.
     * @param event  the SolutionSubmittedEvent to handle
     */
    @Subscribe
    public void handleCausalReasoningTutorialProblemSubmission(
            CausalReasoningTutorialCommandProtocol.SolutionSubmittedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new CausalReasoningProblemSolutionSubmittedAction(time, event.getActor(),
                utils, event.getProblem(), event.getSolution()));
    }

    /**
     * Handles a ProblemShownEvent.
     * Effect: adds a causal reasoning problem shown action to the graph.
     * @param event  the ProblemShownEvent to handle
     */
    @Subscribe
    public void handleCausalReasoningProblemShown(
            CausalReasoningTutorialUpdateProtocol.ProblemShownEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(
                new CausalReasoningProblemShownAction(time, event.getActor(), utils, event.getProblem()));
    }

    /**
     * Handles added entity causal map commands.
     * Effect: inserts an entity addition action and refreshes the view causal map action, if needed.
     * @param event  the EntityAddedEvent to handle
     */
    @Subscribe
    public void handleEntityAdded(CausalMapUpdateProtocol.EntityAddedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new AddEntityAction(time, event.getActor(), utils,
                event.getEntity(), event.getResultingMap(), event.getResultingMapVersion()));
        // A model change ends the current map view and starts a new one at the same time stamp, so
        // consecutive map views abut and each records the resulting map.
        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils,
                    event.getResultingMap(), AbstractViewAction.Trigger.MODEL_CHANGE);
            coherenceGraphWriter.insertAction(viewCausalMapAction);
        }
    }

    /**
     * Handles deleted entity causal map commands.
     * Effect: inserts an entity deletion action and refreshes the view causal map action, if needed.
     * @param event  the EntityDeletedEvent to handle
     */
    @Subscribe
    public void handleEntityDeleted(CausalMapUpdateProtocol.EntityDeletedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        // Effectiveness stays NA when the deleted entity had no causal links. Otherwise each
        // removed link counts as correct only if the expert map has a link with the same source
        // name, target name and sign. The delete is EFFECTIVE only when incorrect links strictly
        // outnumber correct ones. For example, 2 wrong and 1 right gives EFFECTIVE, while 1 wrong
        // and 1 right gives INEFFECTIVE because a tie is not a majority.
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;
        if (event.getCausalLinks().size() > 0) {
            int correctLinks = 0;
            int incorrectLinks = 0;
            for (CausalLink link : event.getCausalLinks()) {
                CausalLink expertLink;
                if ((expertLink = utils.expertMap.findCausalLinkBySourceTargetName(
                        link.getSource().getName(), link.getTarget().getName())) != null
                        && expertLink.getSign() == link.getSign()) {
                    correctLinks++;
                }
                else {
                    incorrectLinks++;
                }
            }
            if (incorrectLinks > correctLinks) {  // the majority of the deleted links were incorrect, so it was
                // a good delete
                effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
            }
            else {
                effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
            }
        }
        coherenceGraphWriter.insertAction(new DeleteEntityAction(time, event.getActor(),
                effectiveness, utils, event.getEntity(), event.getCausalLinks(),
                event.getResultingMap(), event.getResultingMapVersion()));
        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils,
                    event.getResultingMap(), AbstractViewAction.Trigger.MODEL_CHANGE);
            coherenceGraphWriter.insertAction(viewCausalMapAction);
        }
    }

    /**
     * Handles added causal link causal map commands.
     * Effect: inserts a causal link addition action and refreshes the view causal map action, if needed.
     * @param event  the CausalLinkAddedEvent to handle
     */
    @Subscribe
    public void handleCausalLinkAdded(CausalMapUpdateProtocol.CausalLinkAddedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        // Adding a link is EFFECTIVE only if the expert map holds a link with the same source and
        // target names and the same sign. A link between the right entities with the opposite sign
        // counts as INEFFECTIVE.
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        CausalLink expertLink;
        if ((expertLink = utils.expertMap.findCausalLinkBySourceTargetName(
                event.getCausalLink().getSource().getName(), event.getCausalLink().getTarget().getName())) != null
                && expertLink.getSign() == event.getCausalLink().getSign()) {
            effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        }
        coherenceGraphWriter.insertAction(new AddCausalLinkAction(time, event.getActor(), effectiveness, utils,
                event.getCausalLink(), event.getResultingMap(), event.getResultingMapVersion()));
        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils,
                    event.getResultingMap(), AbstractViewAction.Trigger.MODEL_CHANGE);
            coherenceGraphWriter.insertAction(viewCausalMapAction);
        }
    }

    /**
     * Handles deleted causal link causal map commands.
     * Effect: inserts a causal link deletion action and refreshes the view causal map action, if needed.
     * @param event  the CausalLinkDeletedEvent to handle
     */
    @Subscribe
    public void handleCausalLinkDeleted(CausalMapUpdateProtocol.CausalLinkDeletedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        // Deleting is judged the opposite way to adding. Removing a link that matches the expert
        // map by names and sign is INEFFECTIVE, and removing a link that is absent from it or has
        // the other sign is EFFECTIVE.
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        CausalLink expertLink;
        if ((expertLink = utils.expertMap.findCausalLinkBySourceTargetName(
                event.getCausalLink().getSource().getName(), event.getCausalLink().getTarget().getName())) != null
                && expertLink.getSign() == event.getCausalLink().getSign()) {
            effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        }
        coherenceGraphWriter.insertAction(new DeleteCausalLinkAction(time, event.getActor(), effectiveness, utils,
                event.getCausalLink(), event.getResultingMap(), event.getResultingMapVersion()));
        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils,
                    event.getResultingMap(), AbstractViewAction.Trigger.MODEL_CHANGE);
            coherenceGraphWriter.insertAction(viewCausalMapAction);
        }
    }

    /**
     * Handles changed causal link sign causal map commands.
     * Effect: inserts a causal link sign change action and refreshes the view causal map action, if needed.
     * @param event  the CausalLinkSignChangedEvent to handle
     */
    @Subscribe
    public void handleCausalLinkSignChanged(CausalMapUpdateProtocol.CausalLinkSignChangedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        CausalLink expertLink;
        // A sign change is judged on the new sign, so switching a link to match the expert sign is
        // EFFECTIVE and switching it away is INEFFECTIVE.
        if ((expertLink = utils.expertMap.findCausalLinkBySourceTargetName(
                event.getCausalLink().getSource().getName(), event.getCausalLink().getTarget().getName())) != null
                && expertLink.getSign() == event.getNewSign()) {
            effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        }
        coherenceGraphWriter.insertAction(new ChangeCausalLinkSignAction(time, event.getActor(), effectiveness, utils,
                event.getCausalLink(), event.getResultingMap(), event.getResultingMapVersion(),
                event.getOldSign(), event.getNewSign()));
        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils,
                    event.getResultingMap(), AbstractViewAction.Trigger.MODEL_CHANGE);
            coherenceGraphWriter.insertAction(viewCausalMapAction);
        }
    }

    /**
     * Handles changed causal link label causal map commands.
     * Effect: inserts a causal link label change action and refreshes the view causal map action, if needed.
     * @param event  the CausalLinkLabelChangedEvent to handle
     */
    @Subscribe
    public void handleCausalLinkLabelChanged(CausalMapUpdateProtocol.CausalLinkLabelChangedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new ChangeCausalLinkLabelAction(time, event.getActor(), utils,
                event.getCausalLink(), event.getResultingMap(), event.getResultingMapVersion(),
                event.getOldLabel(), event.getNewLabel()));
        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils,
                    event.getResultingMap(), AbstractViewAction.Trigger.MODEL_CHANGE);
            coherenceGraphWriter.insertAction(viewCausalMapAction);
        }
    }

    /**
     * Handles map objects moved causal map commands.
     * Effect: inserts a map objects moved action and refreshes the view causal map action, if needed.
     * @param event  the MapObjectsMovedEvent to handle
     */
    @Subscribe
    public void handleMapObjectsMoved(CausalMapUpdateProtocol.MapObjectsMovedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new CausalMapElementsMovedAction(time, event.getActor(), utils,
                event.getOldEntities(), event.getNewEntities(), event.getOldCausalLinks(), event.getNewCausalLinks(),
                event.getResultingMap(), event.getResultingMapVersion()));
        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils,
                    event.getResultingMap(), AbstractViewAction.Trigger.MODEL_CHANGE);
            coherenceGraphWriter.insertAction(viewCausalMapAction);
        }
    }

    /**
     * Handles changed causal link confidence causal map commands.
     * Effect: inserts the appropriate correctness marking or unmarking action and refreshes the view
     * causal map action, if needed.
     * @param event  the CausalLinkConfidenceChangedEvent to handle
     */
    @Subscribe
    public void handleCausalLinkConfidenceChanged(CausalMapUpdateProtocol.CausalLinkConfidenceChangedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        // Only marking a link CORRECT is graded, against the expert map by source name, target
        // name and sign. The MAYBE_WRONG mark and both clearing actions are always recorded as NA.
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;
        switch (event.getNewConfidence()) {
            case CORRECT: {
                CausalLink expertLink;
                if ((expertLink = utils.expertMap.findCausalLinkBySourceTargetName(
                        event.getLink().getSource().getName(), event.getLink().getTarget().getName())) != null
                        && expertLink.getSign() == event.getLink().getSign()) {
                    effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
                }
                else {
                    effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
                }
                coherenceGraphWriter.insertAction(new MarkCausalLinkCorrectAction(
                        time, event.getActor(), effectiveness, utils, event.getLink(),
                        event.getResultingMap(), event.getResultingMapVersion()));
                break;
            }
            case MAYBE_WRONG:
                coherenceGraphWriter.insertAction(new MarkCausalLinkMaybeWrongAction(
                        time, event.getActor(), effectiveness, utils, event.getLink(),
                        event.getResultingMap(), event.getResultingMapVersion()));
                break;
            case UNCHECKED:
                // A change to UNCHECKED writes an action only when the old confidence was CORRECT
                // or MAYBE_WRONG. An UNCHECKED to UNCHECKED change writes nothing here, but the
                // view is still refreshed below.
                if (event.getOldConfidence() == LinkConfidence.CORRECT) {
                    coherenceGraphWriter.insertAction(new ClearCausalLinkCorrectnessMarkAction(
                            time, event.getActor(), effectiveness, utils, event.getLink(),
                            event.getResultingMap(), event.getResultingMapVersion()));
                }
                else if (event.getOldConfidence() == LinkConfidence.MAYBE_WRONG) {
                    coherenceGraphWriter.insertAction(new ClearCausalLinkMaybeWrongMarkAction(
                            time, event.getActor(), effectiveness, utils, event.getLink(),
                            event.getResultingMap(), event.getResultingMapVersion()));
                }
                break;
            default:
                // Throwables.propagate wraps the checked exception in a RuntimeException and
                // throws it. The break below is therefore never reached, and the causal map view
                // is not refreshed for an unknown confidence value.
                Throwables.propagate(new Exception("Unexpected LinkConfidence value encountered: "
                        + event.getNewConfidence().name()));
                break;
        }
        if (causalMapShowing.get()) {
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), utils,
                    event.getResultingMap(), AbstractViewAction.Trigger.MODEL_CHANGE);
            coherenceGraphWriter.insertAction(viewCausalMapAction);
        }
    }

    /**
     * Handles a QuizzesLoadedEvent.
     * Effect: selects the last loaded quiz so that it is shown if the quiz tab is opened.
     * @param event  the QuizzesLoadedEvent to handle
     */
    @Subscribe
    public void handleQuizzesLoaded(QuizUpdateProtocol.QuizzesLoadedEvent event) {
        if (! event.getQuizzes().isEmpty()) {
            selectedQuiz = Iterables.getLast(event.getQuizzes());
            // An empty list leaves any earlier selection untouched. Otherwise the last quiz is
            // selected; for example, 3 quizzes give index 2 and count 3.
            selectedQuizIndex = event.getQuizzes().size() - 1;
            numQuizzes = event.getQuizzes().size();
        }
    }

    /**
     * Handles a QuizAdministeredEvent.
     * Effect: records a quiz taken action (linked to the previous administration of the same quiz, if any),
     * closes any open quiz explanation view and quiz view, selects the new quiz, and opens a new view for it
     * if the quiz tab is showing.
     * @param event  the QuizAdministeredEvent to handle
     */
    @Subscribe
    public void handleQuizAdministered(QuizUpdateProtocol.QuizAdministeredEvent event) {
        DateTime time = utils.session.getCurrentTime();
        QuizTakenAction action = new QuizTakenAction(
                time, utils.userAgent, AbstractAction.Effectiveness.NA, utils, event.getQuiz());
        // The lookup must happen before the put below. Each administration is paired with the
        // immediately preceding administration of the same quiz name, and the map then keeps only
        // the newest one per name.
        if (qeqData.containsKey(event.getQuiz().getName())) {
            action.setQeqData(new QuizEditQuizData(qeqData.get(event.getQuiz().getName()), action));
        }
        qeqData.put(event.getQuiz().getName(), action);

        // changes selected quiz and closes up the prior view if we were in the quiz context
        if (quizzesShowing.get()) {
            viewQuizAction.setEndTime(time);
        }
        // showingActivity must already have been set by a context load, because it is dereferenced
        // here. The explanation view is ended only while the quiz tab is showing.
        if (showingActivity.equals(utils.quizActivity) && quizQuestionSelected.compareAndSet(true, false)) {
            viewGradedCausalQuestionExplanationAction.setEndTime(time);
        }
        // The newly administered quiz becomes the selection at the end of the list. For example, a
        // new list of 4 gives index 3 and count 4.
        selectedQuiz = Iterables.getLast(event.getNewQuizList());
        selectedQuizIndex = event.getNewQuizList().size() - 1;
        numQuizzes = event.getNewQuizList().size();
        // The question selection is cleared whatever tab is showing, so a new administration never
        // reopens an old question's explanation.
        quizQuestionSelected.set(false);

        coherenceGraphWriter.insertAction(action);

        // creates the associated new action if we are in the quizzes viewing context
        if (showingActivity.equals(utils.quizActivity)) {
            quizzesShowing.set(true);
            // The view is attributed to the requester of the administration rather than to the
            // user agent used for the quiz taken action.
            viewQuizAction = new ViewGradedQuestionsAction(time, event.getInReplyTo().getActor(),
                    AbstractAction.Effectiveness.NA, utils, selectedQuiz.getMap(),
                    selectedQuiz.getGradedAnswers(), true, selectedQuizIndex,
                    numQuizzes, AbstractViewAction.Trigger.MODEL_CHANGE);
            coherenceGraphWriter.insertAction(viewQuizAction);
        }
    }

    /**
     * Handles a selected active quiz.
     * Effect: replaces the prior quiz view with the current one and closes any open question explanation view,
     * if quizzes are showing.
     * @param event  the ActiveQuizSelectedEvent to handle
     */
    @Subscribe
    public void handleActiveQuizSelected(QuizUpdateProtocol.ActiveQuizSelectedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        selectedQuiz = event.getQuiz();
        // numQuizzes is left as is, because selecting a quiz does not change how many there are.
        selectedQuizIndex = event.getQuizIndex();
        if (quizzesShowing.get()) {
            viewQuizAction.setEndTime(time);
            viewQuizAction = new ViewGradedQuestionsAction(time, event.getActor(),
                    AbstractAction.Effectiveness.NA, utils, selectedQuiz.getMap(),
                    selectedQuiz.getGradedAnswers(), true, selectedQuizIndex,
                    numQuizzes, AbstractViewAction.Trigger.SELECTION_CHANGE);
            coherenceGraphWriter.insertAction(viewQuizAction);
            // The new quiz view is opened before the explanation view is closed, and the question
            // selection is reset so the old explanation is not reopened.
            if (quizQuestionSelected.compareAndSet(true, false)) {
                viewGradedCausalQuestionExplanationAction.setEndTime(time);
            }
        }
    }

    /**
     * Handles a selected quiz question.
     * Effect: replaces prior view question with current one, if we are looking at quizzes.
     * @param event  the QuizQuestionSelectedEvent to handle
     */
    @Subscribe
    public void handleQuizQuestionSelected(QuizUpdateProtocol.QuizQuestionSelectedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        // The index must lie within the quiz's graded answers, otherwise List.get throws. The
        // selection is stored even when quizzes are not showing, but an explanation view is opened
        // only when they are.
        selectedQuizQuestion = event.getQuiz().getGradedAnswers().get(event.getSelectedQuestionIndex());
        if (quizzesShowing.get()) {
            if (quizQuestionSelected.get()) {
                viewGradedCausalQuestionExplanationAction.setEndTime(time);
            }
            else {
                quizQuestionSelected.set(true);
            }
            viewGradedCausalQuestionExplanationAction = new ViewGradedCausalQuestionExplanationAction(
                    time, event.getActor(), AbstractAction.Effectiveness.NA, utils, selectedQuiz.getMap(),
                    selectedQuizQuestion.getQuestion().getQuestion(), selectedQuizQuestion.getGrade(),
                    viewQuizAction.getId(), AbstractViewAction.Trigger.SELECTION_CHANGE);
            coherenceGraphWriter.insertAction(viewGradedCausalQuestionExplanationAction);
        }
    }

    /**
     * Handle fired event SolutionSubmittedEvent.
     * @param event  the SolutionSubmittedEvent to handle
     */
    @Subscribe
    public void handleCausalMapQuizTutorialProblemSubmitted(
            CausalMapQuizTutorialCommandProtocol.SolutionSubmittedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new CausalMapQuizProblemSolutionSubmittedAction(time, event.getActor(),
                utils, event.getProblem(), event.getSubmission().getMap(), event.getProblem().isCorrect(event.getSubmission())));
    }

    /**
     * Handles a ProblemShownEvent.
     * @param event  the ProblemShownEvent to handle
     */
    @Subscribe
    public void handleCausalMapQuizTutorialProblemShown(
            CausalMapQuizTutorialUpdateProtocol.ProblemShownEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(
                new CausalMapQuizProblemShownAction(time, event.getActor(), utils, event.getProblem()));
    }

    /**
     * Handles LinkCorrectnessFeedbackDeliveredEvent coherence module actions.
     * @param event  the LinkCorrectnessFeedbackDeliveredEvent to handle
     */
    @Subscribe
    public void handleLinkCorrectnessFeedbackDelivered(
            CoherenceModuleProtocol.LinkCorrectnessFeedbackDeliveredEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new LinkCorrectnessFeedbackAction(time, event.actor, utils,
                event.linksProvenCorrect, event.linksProvenMaybeWrong, event.linksProvenWrong));
    }

    /**
     * Handles ReadSupportingFeedbackDeliveredEvent coherence module actions.
     * @param event  the ReadSupportingFeedbackDeliveredEvent to handle
     */
    @Subscribe
    public void handleReadSupportingFeedbackDelivered(
            CoherenceModuleProtocol.ReadSupportingFeedbackDeliveredEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(
                new ReadSupportingFeedbackAction(time, event.actor, utils, event.pageIds));
    }

    /**
     * Handles EditSupportingFeedbackDeliveredEvent coherence module actions.
     * @param event  the EditSupportingFeedbackDeliveredEvent to handle
     */
    @Subscribe
    public void handleEditSupportingFeedbackDelivered(
            CoherenceModuleProtocol.EditSupportingFeedbackDeliveredEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(
                new EditSupportingFeedbackAction(time, event.actor, utils, event.entitiesSupported));
    }

    /**
     * Handles a ConversationRequestEvent.
     * Effect: creates a conversation request action and adds it to the graphDB.
     * @param event  the ConversationRequestEvent to handle
     */
    @Subscribe
    public void handleConversationRequest(ConversationCommandProtocol.ConversationRequestEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(
                new RequestConversationAction(time, event.getActor(), utils, event.addressee));
    }

    /**
     * Handles a NullPromptShownEvent.
     * Effect: closes out any prior shown NullPromptShownAction and instates a new one, so the duration is recorded.
     * @param event  the NullPromptShownEvent to handle
     */
    @Subscribe
    public void handleNullPromptShown(ConversationUpdateProtocol.NullPromptShownEvent event) {
        DateTime time = utils.session.getCurrentTime();
        // A newly shown null prompt ends the previous one at the same time stamp, so each null
        // prompt's duration covers the span until the next prompt is shown or the conversation
        // ends.
        if (showNullPromptAction != null) {
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }
        showNullPromptAction = new ShowNullPromptAction(time, event.getActor(), utils, event.getPrompt());
        coherenceGraphWriter.insertAction(showNullPromptAction);

        // open an explanation view when a path explanation starts for the current causal question
        String promptName = event.getPrompt().getName();
        // An explanation view opens only while a causal question is active and no dialog
        // explanation view is open. Repeated path-explanation prompts therefore do not open
        // duplicates until one of the response handlers ends and nulls the open view.
        if (currentQuestion != null
                && dialogViewGradedCausalQuestionExplanationAction == null
                && dialogViewUngradedCausalQuestionExplanationAction == null) {
            if (promptName.equals(CausalQuestionBehavior.EXPLAIN_PATH_PROMPT_CONT)) {
                // In the graded case the new view refers to dialogViewGradedQuestionsAction by id.
                // That field is set when a right, wrong or right-so-far prompt is shown for the
                // current question.
                if (currentQuestionIsGraded) {
                    // If the mentor asked for the explanation, the view is attributed to the
                    // mentor agent and the request flag is consumed, so later explanations default
                    // to the user agent.
                    if (mentorRequestedExplanation) {
                        mentorRequestedExplanation = false;
                        dialogViewGradedCausalQuestionExplanationAction =
                            new ViewGradedCausalQuestionExplanationAction(
                                    time, utils.mentorAgent, AbstractAction.Effectiveness.NA, utils,
                                    utils.userMap.getMap(), currentQuestion, questionGrade,
                                    dialogViewGradedQuestionsAction.getId(), AbstractViewAction.Trigger.AGENT_CONVO);
                        coherenceGraphWriter.insertAction(dialogViewGradedCausalQuestionExplanationAction);
                    }
                    else {
                        dialogViewGradedCausalQuestionExplanationAction =
                            new ViewGradedCausalQuestionExplanationAction(
                                    time, utils.userAgent, AbstractAction.Effectiveness.NA, utils,
                                    utils.userMap.getMap(), currentQuestion, questionGrade,
                                    dialogViewGradedQuestionsAction.getId(), AbstractViewAction.Trigger.AGENT_CONVO);
                        coherenceGraphWriter.insertAction(dialogViewGradedCausalQuestionExplanationAction);
                    }
                } else {
                    if (mentorRequestedExplanation) {
                        mentorRequestedExplanation = false;
                        dialogViewUngradedCausalQuestionExplanationAction =
                            new ViewUngradedCausalQuestionExplanationAction(
                                    time, utils.mentorAgent, utils,
                                    utils.userMap.getMap(), currentQuestion, AbstractViewAction.Trigger.AGENT_CONVO);
                        coherenceGraphWriter.insertAction(dialogViewUngradedCausalQuestionExplanationAction);
                    }
                    else {
                        dialogViewUngradedCausalQuestionExplanationAction =
                            new ViewUngradedCausalQuestionExplanationAction(
                                    time, utils.userAgent, utils, utils.userMap.getMap(), currentQuestion,
                                    AbstractViewAction.Trigger.AGENT_CONVO);
                        coherenceGraphWriter.insertAction(dialogViewUngradedCausalQuestionExplanationAction); 
                    }
                }
            }
        }
    }

    /**
     * Handles a ContinuePromptShownEvent.
     * Effect: closes out any prior shown NullPromptShownAction, remembers the prompter and display time, and
     * tracks grading and explanation of the current causal question in the conversation.
     * @param event  the ContinuePromptShownEvent to handle
     */
    @Subscribe
    public void handleContinuePromptShown(ConversationUpdateProtocol.ContinuePromptShownEvent event) {
        DateTime time = utils.session.getCurrentTime();
        if (showNullPromptAction != null) {
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }
        // The prompter and display time are kept so that the following continue response can be
        // recorded together with the prompt it answers.
        prompter = event.getActor();
        promptDisplayTime = time;

        // track grading and explanation of the current causal question
        String promptName = event.getPrompt().getName();
        if (currentQuestion != null) {
            // Each grading prompt marks the question graded, keeps the grade for later explanation
            // views, and opens a one-answer graded view. The answer is computed from the user's
            // current map. The false flag together with index and count of -1 means this view does
            // not come from the quiz list.
            if (promptName.equals(CausalQuestionBehavior.ANSWER_IS_RIGHT_PROMPT)) {
                currentQuestionIsGraded = true;
                questionGrade = GradedAnswer.Grade.CORRECT;
                GradedAnswer gradedAnswer = GradedAnswer.builder(
                        new AnsweredQuestion(
                                currentQuestion, CausalReasoner.getAnswer(utils.userMap.getMap(), currentQuestion)),
                        questionGrade).build();
                dialogViewGradedQuestionsAction = new ViewGradedQuestionsAction(
                            time, utils.userAgent, AbstractAction.Effectiveness.NA, utils,
                        utils.userMap.getMap(), Lists.newArrayList(gradedAnswer), false, -1, -1,
                        AbstractViewAction.Trigger.AGENT_CONVO);
                coherenceGraphWriter.insertAction(dialogViewGradedQuestionsAction);
            }
            else if (promptName.equals(CausalQuestionBehavior.ANSWER_IS_WRONG_PROMPT)) {
                currentQuestionIsGraded = true;
                questionGrade = GradedAnswer.Grade.INCORRECT;
                GradedAnswer gradedAnswer = GradedAnswer.builder(
                        new AnsweredQuestion(
                                currentQuestion, CausalReasoner.getAnswer(utils.userMap.getMap(), currentQuestion)),
                        questionGrade).build();
                dialogViewGradedQuestionsAction = new ViewGradedQuestionsAction(
                        time, utils.userAgent, AbstractAction.Effectiveness.NA, utils,
                        utils.userMap.getMap(), Lists.newArrayList(gradedAnswer), false, -1, -1,
                        AbstractViewAction.Trigger.AGENT_CONVO);
                coherenceGraphWriter.insertAction(dialogViewGradedQuestionsAction);
            }
            else if (promptName.equals(CausalQuestionBehavior.ANSWER_IS_RIGHT_SO_FAR_PROMPT)) {
                currentQuestionIsGraded = true;
                questionGrade = GradedAnswer.Grade.RIGHT_SO_FAR;
                GradedAnswer gradedAnswer = GradedAnswer.builder(
                        new AnsweredQuestion(
                                currentQuestion, CausalReasoner.getAnswer(utils.userMap.getMap(), currentQuestion)),
                        questionGrade).build();
                dialogViewGradedQuestionsAction = new ViewGradedQuestionsAction(
                        time, utils.userAgent, AbstractAction.Effectiveness.NA, utils,
                        utils.userMap.getMap(), Lists.newArrayList(gradedAnswer), false, -1, -1,
                        AbstractViewAction.Trigger.AGENT_CONVO);
                coherenceGraphWriter.insertAction(dialogViewGradedQuestionsAction);
            }
            else if (promptName.equals(CausalQuestionBehavior.MENTOR_ASKS_TA_TO_EXPLAIN)) {
                mentorRequestedExplanation = true;
            }
            else if (promptName.equals(CausalQuestionBehavior.EXPLAIN_UNKNOWN_PROMPT)
                    || promptName.equals(CausalQuestionBehavior.EXPLAIN_IT_DEPENDS_PROMPT)
                    || promptName.equals(CausalQuestionBehavior.EXPLAIN_ANSWER_PROMPT)) {
                if (currentQuestionIsGraded) {
                    if (mentorRequestedExplanation) {
                        mentorRequestedExplanation = false;
                        dialogViewGradedCausalQuestionExplanationAction =
                                new ViewGradedCausalQuestionExplanationAction(
                                        time, utils.mentorAgent, AbstractAction.Effectiveness.NA, utils,
                                        utils.userMap.getMap(), currentQuestion, questionGrade,
                                        dialogViewGradedQuestionsAction.getId(), AbstractViewAction.Trigger.AGENT_CONVO);
                        coherenceGraphWriter.insertAction(dialogViewGradedCausalQuestionExplanationAction);
                    }
                    else {
                        dialogViewGradedCausalQuestionExplanationAction =
                                new ViewGradedCausalQuestionExplanationAction(
                                        time, utils.userAgent, AbstractAction.Effectiveness.NA, utils,
                                        utils.userMap.getMap(), currentQuestion, questionGrade,
                                        dialogViewGradedQuestionsAction.getId(), AbstractViewAction.Trigger.AGENT_CONVO);
                        coherenceGraphWriter.insertAction(dialogViewGradedCausalQuestionExplanationAction);
                    }
                } else {
                    if (mentorRequestedExplanation) {
                        mentorRequestedExplanation = false;
                        dialogViewUngradedCausalQuestionExplanationAction =
                                new ViewUngradedCausalQuestionExplanationAction(
                                        time, utils.mentorAgent, utils,
                                        utils.userMap.getMap(), currentQuestion, AbstractViewAction.Trigger.AGENT_CONVO);
                        coherenceGraphWriter.insertAction(dialogViewUngradedCausalQuestionExplanationAction);
                    }
                    else {
                        dialogViewUngradedCausalQuestionExplanationAction =
                                new ViewUngradedCausalQuestionExplanationAction(
                                        time, utils.userAgent, utils, utils.userMap.getMap(), currentQuestion,
                                        AbstractViewAction.Trigger.AGENT_CONVO);
                        coherenceGraphWriter.insertAction(dialogViewUngradedCausalQuestionExplanationAction);
                    }
                }
            }
        }
    }

    /**
     * Handles a ContinueRequestedEvent.
     * Effect: outputs the RespondToContinuePromptAction.
     * @param event  the ContinueRequestedEvent to handle
     */
    @Subscribe
    public void handleContinuePromptResponse(ConversationCommandProtocol.ContinueRequestedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new RespondToContinuePromptAction(
                time, event.getActor(), utils, prompter, promptDisplayTime, event.getPrompt()));

        // close any open explanation view once the last part of the explanation has been continued past
        if (event.getPrompt().name.equals(CausalQuestionBehavior.EXPLAIN_UNKNOWN_PROMPT_CONT)) {
            if (event.getPrompt().text.contains("What I mean is this")) {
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
        else if (event.getPrompt().name.equals(CausalQuestionBehavior.EXPLAIN_ANSWER_PROMPT_CONT)) {
            if (event.getPrompt().text.contains("All of these effects")) {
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
    }

    /**
     * Handles a MultipleChoicePromptShownEvent.
     * Effect: closes out any prior shown NullPromptShownAction and remembers the prompter, display time and choices.
     * @param event  the MultipleChoicePromptShownEvent to handle
     */
    @Subscribe
    public void handleMultipleChoicePromptShown(ConversationUpdateProtocol.MultipleChoicePromptShownEvent event) {
        DateTime time = utils.session.getCurrentTime();
        if (showNullPromptAction != null) {
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }
        prompter = event.getActor();
        promptDisplayTime = time;
        // The offered choices are kept and written with the response, alongside the chosen one.
        promptChoices = event.choices;
    }

    /**
     * Handles a ChoiceSelectedEvent.
     * Effect: outputs the RespondToMultipleChoicePromptAction and closes causal question tracking state when
     * the conversation is dismissed or an explanation ends.
     * @param event  the ChoiceSelectedEvent to handle
     */
    @Subscribe
    public void handleMultipleChoiceResponse(ConversationCommandProtocol.ChoiceSelectedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        // prompter, promptDisplayTime and promptChoices come from the most recently shown prompt.
        // They are null if no prompt has been shown yet.
        coherenceGraphWriter.insertAction(new RespondToMultipleChoicePromptAction(
                time, event.getActor(), utils, prompter, promptDisplayTime, event.getPrompt(), promptChoices,
                event.getChoice()));

        // close up question context tracking vars when the causal question conversation is dismissed
        if (event.getChoice().name.equals("dismiss-causal-question-conversation")) {
            currentQuestion = null;
            currentQuestionIsGraded = false;
            if (dialogViewGradedQuestionsAction != null) {
                dialogViewGradedQuestionsAction.setEndTime(time);
                dialogViewGradedQuestionsAction = null;
            }
        }
        // A multiple-choice response can also end an explanation. The matching prompt name and
        // text fragment mark the final part, after which both dialog explanation views are closed
        // and nulled.
        if (event.getPrompt().name.equals(CausalQuestionBehavior.EXPLAIN_IT_DEPENDS_PROMPT_CONT)) {
            if (event.getPrompt().text.contains("So, some effects of")) {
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
        else if (event.getPrompt().name.equals(CausalQuestionBehavior.EXPLAIN_ANSWER_PROMPT_CONT)) {
            if (event.getPrompt().text.contains("All of these effects")) {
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
        else if (event.getPrompt().name.equals(CausalQuestionBehavior.EXPLAIN_PATH_PROMPT_CONT)) {
            if (event.getPrompt().text.contains("And that's how the path")) {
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
    }

    /**
     * Handles a ConversationEndedEvent.
     * Effect: closes out any prior shown NullPromptShownAction.
     * @param event  the ConversationEndedEvent to handle
     */
    @Subscribe
    public void handleConversationEnded(ConversationUpdateProtocol.ConversationEndedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        if (showNullPromptAction != null) {
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }
    }

    /**
     * Handles a CausalQuestionPromptShownEvent.
     * Effect: closes out any prior shown NullPromptShownAction.
     * @param event  the CausalQuestionPromptShownEvent to handle
     */
    @Subscribe
    public void handleCausalQuestionPromptShown(ConversationUpdateProtocol.CausalQuestionPromptShownEvent event) {
        DateTime time = utils.session.getCurrentTime();
        if (showNullPromptAction != null) {
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }
        // Like the other prompt handlers, this records who showed the prompt and when, for the
        // response action that follows.
        prompter = event.getActor();
        promptDisplayTime = time;
    }

    /**
     * Handles a CausalQuestionSelectedEvent.
     * Effect: sets the current causal question and outputs the AskCausalQuestionAction to the coherence graph.
     * @param event  the CausalQuestionSelectedEvent to handle
     */
    @Subscribe
    public void handleCausalQuestionResponse(ConversationCommandProtocol.CausalQuestionSelectedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        // The question's entities are looked up by name in the user's map. Each newly selected
        // question starts ungraded until a grading prompt is shown.
        currentQuestion = new CausalQuestion(
                utils.userMap.findEntityByName(event.getSourceName()),
                utils.userMap.findEntityByName(event.getTargetName()),
                CausalQuestion.Effect.fromString(event.getEffect()));
        currentQuestionIsGraded = false;
        coherenceGraphWriter.insertAction(new AskCausalQuestionAction(
                time, event.getActor(), utils, currentQuestion, utils.userMap.getMap()));
    }

    /**
     * Handles a NotesLoadedEvent.
     * Effect: keeps track of the most recent notes, which are displayed when the notebook is viewed.
     * @param event  the NotesLoadedEvent to handle
     */
    @Subscribe
    public void handleNotesLoaded(NotebookUpdateProtocol.NotesLoadedEvent event) {
        // This is only the note list used by later views. It stays null until notes are loaded or
        // changed.
        currentNotes = event.resultingNotes;
    }

    /**
     * Handles a NoteAddedEvent.
     * Effect: adds a note added action to the graph, updates the current note listing (e.g. for viewing)
     * and ends and restarts the view notes action if the notebook is showing.
     * @param event  the NoteAddedEvent to handle
     */
    @Subscribe
    public void handleNoteAdded(NotebookUpdateProtocol.NoteAddedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new AddNoteAction(
                time, event.triggerEvent.getRequester(), utils, event.getNote(), event.resultingNotes));
        // The stored notes are replaced after the add is recorded, so the restarted view and later
        // tab switches show the resulting notes.
        currentNotes = event.resultingNotes;
        if (notesShowing.get()) {
            viewNotesAction.setEndTime(time);
            viewNotesAction = new ViewNotesAction(
                    time, event.triggerEvent.getRequester(), utils, currentNotes,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            coherenceGraphWriter.insertAction(viewNotesAction);
        }
    }

    /**
     * Handles a NoteRemovedEvent.
     * Effect: adds a note deleted action to the graph, updates the current note listing (e.g. for viewing)
     * and ends and restarts the view notes action if the notebook is showing.
     * @param event  the NoteRemovedEvent to handle
     */
    @Subscribe
    public void handleNoteDeleted(NotebookUpdateProtocol.NoteRemovedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new DeleteNoteAction(
                time, event.triggerEvent.getRequester(), utils, event.getNote(), event.resultingNotes));
        currentNotes = event.resultingNotes;
        if (notesShowing.get()) {
            viewNotesAction.setEndTime(time);
            viewNotesAction = new ViewNotesAction(
                    time, event.triggerEvent.getRequester(), utils, currentNotes,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            coherenceGraphWriter.insertAction(viewNotesAction);
        }
    }

    /**
     * Handles a NoteTextUpdatedEvent.
     * Effect: adds a note text change action to the graph, updates the current note listing (e.g. for viewing)
     * and ends and restarts the view notes action if the notebook is showing.
     * @param event  the NoteTextUpdatedEvent to handle
     */
    @Subscribe
    public void handleNoteTextChanged(NotebookUpdateProtocol.NoteTextUpdatedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new ChangeNoteTextAction(
                time, event.triggerEvent.requester, utils, event.getNote(), event.resultingNotes, event.getOldText()));
        currentNotes = event.resultingNotes;
        if (notesShowing.get()) {
            viewNotesAction.setEndTime(time);
            viewNotesAction = new ViewNotesAction(
                    time, event.triggerEvent.getRequester(), utils, currentNotes,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            coherenceGraphWriter.insertAction(viewNotesAction);
        }
    }

    /**
     * Handles a NoteTagsUpdatedEvent.
     * Effect: adds a note tags change action to the graph, updates the current note listing (e.g. for viewing)
     * and ends and restarts the view notes action if the notebook is showing.
     * @param event  the NoteTagsUpdatedEvent to handle
     */
    @Subscribe
    public void handleNoteTagsChanged(NotebookUpdateProtocol.NoteTagsUpdatedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new ChangeNoteTagsAction(
                time, event.triggerEvent.requester, utils, event.getNote(), event.resultingNotes, event.getOldTags()));
        currentNotes = event.resultingNotes;
        if (notesShowing.get()) {
            viewNotesAction.setEndTime(time);
            viewNotesAction = new ViewNotesAction(
                    time, event.triggerEvent.getRequester(), utils, currentNotes,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            coherenceGraphWriter.insertAction(viewNotesAction);
        }

    }

    /**
     * Handle the submission of a solution to a training problem for the Reading tutorial.
     * Effect: records a problem solution submitted action describing it in the graph.
     * @param event  the SolutionSubmittedEvent to consider.
     */
    @Subscribe
    public void handleReadingTutorialProblemSubmitted(ReadingTutorialCommandProtocol.SolutionSubmittedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(new ReadingProblemSolutionSubmittedAction(time, event.getActor(), utils,
                event.getProblem(), event.getSubmission(), event.getProblem().getSolution()
                .hasSameSourceNameTargetNameSignAs(event.getSubmission().getLink())));
    }

    /**
     * Handles a ProblemShownEvent.
     * @param event  the ProblemShownEvent to handle
     */
    @Subscribe
    public void handleReadingTutorialProblemShown(ReadingTutorialUpdateProtocol.ProblemShownEvent event) {
        DateTime time = utils.session.getCurrentTime();
        coherenceGraphWriter.insertAction(
                new ReadingProblemShownAction(time, event.getActor(), utils, event.getProblem()));
    }

    /**
     * Handles a NavigationHistoryLoadedEvent.
     * Effect: remembers the page at the current history position, which is displayed if the resource library
     * activity is visited.
     * @param event  the NavigationHistoryLoadedEvent to handle
     */
    @Subscribe
    public void handleNavigationHistoryLoaded(ResourceLibraryUpdateProtocol.NavigationHistoryLoadedEvent event) {
        if (event.getActivity().equals(utils.scienceResourcesActivity)) {
            // The item at the history position is taken as a plain page, and List.get throws if
            // the position is outside the history. A loaded selection is never marked as a search
            // hit.
            selectedScienceResourcePage = event.getHistory().get(event.getPosition()).page;
            selectedScienceResourcePageIsSearchHit = false;
        }
        else if (event.getActivity().equals(utils.teacherGuideActivity)) {
            selectedTeacherGuidePage = event.getHistory().get(event.getPosition()).page;
            selectedTeacherGuidePageIsSearchHit = false;
        }
    }

    /**
     * Handles a NavigationHistoryUpdatedEvent.
     * @param event  the NavigationHistoryUpdatedEvent to handle
     */
    @Subscribe
    public void handleNavigationHistoryUpdated(ResourceLibraryUpdateProtocol.NavigationHistoryUpdatedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        ViewPageAction.ChangeSelectionTrigger changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.NONE;
        // The trigger is derived from the class of the command that caused the update. Any other
        // command class throws before the selection is changed, so the stored page stays as
        // before.
        if (ResourceLibraryCommandProtocol.NavigateToPageEvent.class.isInstance(event.getTriggerEvent())) {
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.INDEX_SELECTION;
        }
        else if (ResourceLibraryCommandProtocol.FollowHyperlinkEvent.class.isInstance(event.getTriggerEvent())) {
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.FOLLOW_HYPERLINK;
        }
        else if (ResourceLibraryCommandProtocol.NavigateHistoryBackEvent.class.isInstance(event.getTriggerEvent())) {
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.BACK_BUTTON;
        }
        else if (ResourceLibraryCommandProtocol.NavigateHistoryForwardEvent.class.isInstance(event.getTriggerEvent())) {
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.FORWARD_BUTTON;
        }
        else if (ResourceLibraryCommandProtocol.NavigateToSearchHitEvent.class.isInstance(event.getTriggerEvent())) {
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.SEARCH_HIT_SELECTION;
        }
        if (changeSelectionTrigger == ViewPageAction.ChangeSelectionTrigger.NONE) {
            throw new RuntimeException("No Change Selection Trigger Detected");
        }

        if (event.getActivity().equals(utils.scienceResourcesActivity)) {
            NavItem item = event.getHistory().get(event.getPosition());
            // A history item is either a page or a search hit. For a search hit, the page is taken
            // from the hit and the selection is flagged as coming from search.
            if (item.isPage()) {
                selectedScienceResourcePage = item.page;
                selectedScienceResourcePageIsSearchHit = false;
            }
            else {
                selectedScienceResourcePage = item.searchHit.page;
                selectedScienceResourcePageIsSearchHit = true;
            }

            // The view is restarted only while this library's tab is showing. Otherwise the
            // selection is just stored, to be used by the next tab switch or context load.
            if (scienceResourcesShowing.get()) {
                viewPageAction.setEndTime(time);
                viewPageAction = new ViewPageAction(time, event.getTriggerEvent().getRequester(), utils,
                        selectedScienceResourcePage.id, utils.scienceResourcesActivity.getName(),
                        item.isSearchHit(), changeSelectionTrigger);
                coherenceGraphWriter.insertAction(viewPageAction);
            }
        }
        else if (event.getActivity().equals(utils.teacherGuideActivity)) {
            NavItem item = event.getHistory().get(event.getPosition());
            if (item.isPage()) {
                selectedTeacherGuidePage = item.page;
                selectedTeacherGuidePageIsSearchHit = false;
            }
            else {
                selectedTeacherGuidePage = item.searchHit.page;
                selectedTeacherGuidePageIsSearchHit = true;
            }

            if (teacherGuideShowing.get()) {
                viewPageAction.setEndTime(time);
                viewPageAction = new ViewPageAction(time, event.getTriggerEvent().getRequester(), utils,
                        selectedTeacherGuidePage.id, utils.teacherGuideActivity.getName(),
                        item.isSearchHit(), changeSelectionTrigger);
                coherenceGraphWriter.insertAction(viewPageAction);
            }
        }
    }

    /**
     * Handles a SearchResultsUpdatedEvent.
     * Effect: adds a search action to the graph.
     * @param event  the SearchResultsUpdatedEvent to handle
     */
    @Subscribe
    public void handleSearch(ResourceLibraryUpdateProtocol.SearchResultsUpdatedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        // Events from activities other than the two libraries write nothing.
        if (event.getActivity().equals(utils.scienceResourcesActivity)) {
            coherenceGraphWriter.insertAction(new SearchScienceResourcesAction(
                    time, event.getTriggerEvent().getRequester(), utils, event.getQuery()));
        }
        else if (event.getActivity().equals(utils.teacherGuideActivity)) {
            coherenceGraphWriter.insertAction(new SearchTeacherGuideAction(
                    time, event.getTriggerEvent().getRequester(), utils, event.getQuery()));
        }
    }

    /**
     * Handles a SearchResultsClearedEvent.
     * Effect: adds a search results cleared action to the graph.
     * @param event  the SearchResultsClearedEvent to handle
     */
    @Subscribe
    public void handleSearchResultsCleared(ResourceLibraryUpdateProtocol.SearchResultsClearedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        // Events from activities other than the two libraries write nothing.
        if (event.getActivity().equals(utils.scienceResourcesActivity)) {
            coherenceGraphWriter.insertAction(new ClearScienceResourcesSearchResultsAction(
                    time, event.getTriggerEvent().getRequester(), utils));
        }
        else if (event.getActivity().equals(utils.teacherGuideActivity)) {
            coherenceGraphWriter.insertAction(new ClearTeacherGuideSearchResultsAction(
                    time, event.getTriggerEvent().getRequester(), utils));
        }
    }


    /* Private Methods */

    private void doSetAppContext(String appContextName, Activity selectedActivity,
                                 DateTime time, AbstractViewAction.Trigger trigger) {
        // currentContext is updated before the early return, so a context switch that keeps the
        // same activity still changes the context without opening a view.
        currentContext = appContextsByName.get(appContextName);

        // preconditions for MVC state consistency
        if (showingActivity != null && showingActivity.equals(selectedActivity)) {
            // no tab switch has occurred
            return;
        };

        // update state
        showingActivity = selectedActivity;  // update final state

        // This method only opens a view and sets its flag; callers end the previous view first. In
        // handleAppContextLoaded nothing is open yet, and in handleAppContextSwitched the view is
        // closed only when leaving the default context.
        if (showingActivity.equals(utils.causalMapActivity)) {
            causalMapShowing.set(true);
            viewCausalMapAction = new ViewCausalMapAction(
                    time, Agent.forRole("system"), utils, utils.userMap.getMap(), trigger);

            coherenceGraphWriter.insertAction(viewCausalMapAction);
        }
        else if (showingActivity.equals(utils.notebookActivity)) {
            notesShowing.set(true);
            viewNotesAction = new ViewNotesAction(time, Agent.forRole("system"), utils, currentNotes, trigger);
            coherenceGraphWriter.insertAction(viewNotesAction);
        }
        else if (showingActivity.equals(utils.quizActivity)) {
            // open the action(s) corresponding to the active quiz
            if (selectedQuiz != null) {
                quizzesShowing.set(true);
                viewQuizAction = new ViewGradedQuestionsAction(time, Agent.forRole("system"),
                        AbstractAction.Effectiveness.NA, utils, selectedQuiz.getMap(),
                        selectedQuiz.getGradedAnswers(), true, selectedQuizIndex, numQuizzes, trigger);
                coherenceGraphWriter.insertAction(viewQuizAction);
                // open associated other action if a quiz question explanation is showing
                if (quizQuestionSelected.get()) {
                    viewGradedCausalQuestionExplanationAction = new ViewGradedCausalQuestionExplanationAction(
                            time, Agent.forRole("system"), AbstractAction.Effectiveness.NA, utils, selectedQuiz.getMap(),
                            selectedQuizQuestion.getQuestion().getQuestion(), selectedQuizQuestion.getGrade(),
                            viewQuizAction.getId(), trigger);
                    coherenceGraphWriter.insertAction(viewGradedCausalQuestionExplanationAction);

                }
            }
        }
        else if (showingActivity.equals(utils.scienceResourcesActivity)) {
            // A science resources page must have been set by a navigation history event, because
            // its id is dereferenced here.
            scienceResourcesShowing.set(true);
            viewPageAction = new ViewPageAction(time, Agent.forRole("system"), utils,
                    selectedScienceResourcePage.id, utils.scienceResourcesActivity.getName(),
                    selectedScienceResourcePageIsSearchHit, trigger);
            coherenceGraphWriter.insertAction(viewPageAction);
        }
        else if (showingActivity.equals(utils.teacherGuideActivity)) {
            // A teacher guide page must have been set by a navigation history event, because its
            // id is dereferenced here.
            teacherGuideShowing.set(true);
            viewPageAction = new ViewPageAction(time, Agent.forRole("system"), utils,
                    selectedTeacherGuidePage.id, utils.teacherGuideActivity.getName(),
                    selectedTeacherGuidePageIsSearchHit, trigger);
            coherenceGraphWriter.insertAction(viewPageAction);
        }
    }
}
