/*
 * Replays a logged event list, one application run after another, into an ordered list of
 * AbstractAction objects, linking each new action to earlier actions of the same run that support
 * or contradict it. The constructor sends every event through processEvent to a handler that turns
 * the publish time into a DateTime on the current session, updates mirrored lesson state (maps,
 * notes, flowline, quizzes, pages, prompts) and appends actions through addToGraph. Views are open
 * intervals: a showing flag plus the last view action lets a later tab switch, model change or
 * exit end the old view and start a new one at the same instant. appStarted resets all state and
 * must precede other events, since only it sets currentSession.
 */
package org.belritia.caile.analysis.simself01.utils;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.belritia.apps.simself.protocols.SimUpdateProtocol.TabSwitchedEvent;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.analysis.models.Session;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractAction;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractViewAction;
import org.belritia.caile.analysis.simself01.coherence.models.AchievementAwardedAction;
import org.belritia.caile.analysis.simself01.coherence.models.AddCausalEntityAction;
import org.belritia.caile.analysis.simself01.coherence.models.AddCausalLinkAction;
import org.belritia.caile.analysis.simself01.coherence.models.AddNoteAction;
import org.belritia.caile.analysis.simself01.coherence.models.AddStructureEntityAction;
import org.belritia.caile.analysis.simself01.coherence.models.AddStructureLinkAction;
import org.belritia.caile.analysis.simself01.coherence.models.AppExitedAction;
import org.belritia.caile.analysis.simself01.coherence.models.AppStartedAction;
import org.belritia.caile.analysis.simself01.coherence.models.CapabilityRegisteredAction;
import org.belritia.caile.analysis.simself01.coherence.models.CapabilityReservedAction;
import org.belritia.caile.analysis.simself01.coherence.models.CausalMapElementsMovedAction;
import org.belritia.caile.analysis.simself01.coherence.models.CausalQuizEditQuizData;
import org.belritia.caile.analysis.simself01.coherence.models.CausalQuizTakenAction;
import org.belritia.caile.analysis.simself01.coherence.models.ChangeCausalLinkLabelAction;
import org.belritia.caile.analysis.simself01.coherence.models.ChangeCausalLinkSignAction;
import org.belritia.caile.analysis.simself01.coherence.models.ChangeNoteTagsAction;
import org.belritia.caile.analysis.simself01.coherence.models.ChangeNoteTextAction;
import org.belritia.caile.analysis.simself01.coherence.models.ClearCausalLinkCorrectnessMarkAction;
import org.belritia.caile.analysis.simself01.coherence.models.ClearCausalLinkMaybeWrongMarkAction;
import org.belritia.caile.analysis.simself01.coherence.models.ClearScienceResourcesSearchResultsAction;
import org.belritia.caile.analysis.simself01.coherence.models.ClearStrategyGuideSearchResultsAction;
import org.belritia.caile.analysis.simself01.coherence.models.DeleteCausalEntityAction;
import org.belritia.caile.analysis.simself01.coherence.models.DeleteCausalLinkAction;
import org.belritia.caile.analysis.simself01.coherence.models.DeleteNoteAction;
import org.belritia.caile.analysis.simself01.coherence.models.DeletePartOfLinkAction;
import org.belritia.caile.analysis.simself01.coherence.models.DeleteSignalLinkAction;
import org.belritia.caile.analysis.simself01.coherence.models.DeleteStructureEntityAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineAddActivityToStepAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineAddContentToActivityAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineAddSRLProcessToActivityAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineAddStepAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineDeleteActivityFromStepAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineDeleteContentFromActivityAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineDeleteSRLProcessFromActivityAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineDeleteStepAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineMoveActivityAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineMoveContentAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineMoveSRLProcessAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineMoveStepAction;
import org.belritia.caile.analysis.simself01.coherence.models.MarkCausalLinkCorrectAction;
import org.belritia.caile.analysis.simself01.coherence.models.MarkCausalLinkMaybeWrongAction;
import org.belritia.caile.analysis.simself01.coherence.models.MarkFlowlineStepFinishedAction;
import org.belritia.caile.analysis.simself01.coherence.models.RequestConversationAction;
import org.belritia.caile.analysis.simself01.coherence.models.RespondToCausalQuestionPromptAction;
import org.belritia.caile.analysis.simself01.coherence.models.RespondToContinuePromptAction;
import org.belritia.caile.analysis.simself01.coherence.models.RespondToFreeTextPromptAction;
import org.belritia.caile.analysis.simself01.coherence.models.RespondToMultipleChoicePromptAction;
import org.belritia.caile.analysis.simself01.coherence.models.SearchScienceResourcesAction;
import org.belritia.caile.analysis.simself01.coherence.models.SearchStrategyGuideAction;
import org.belritia.caile.analysis.simself01.coherence.models.SetFlowlineGoalAction;
import org.belritia.caile.analysis.simself01.coherence.models.SetPartOfLinkConfidenceAction;
import org.belritia.caile.analysis.simself01.coherence.models.SetSignalLinkConfidenceAction;
import org.belritia.caile.analysis.simself01.coherence.models.SetSkillDiaryValueAction;
import org.belritia.caile.analysis.simself01.coherence.models.ShowCausalQuestionPromptAction;
import org.belritia.caile.analysis.simself01.coherence.models.ShowContinuePromptAction;
import org.belritia.caile.analysis.simself01.coherence.models.ShowFreeTextPromptAction;
import org.belritia.caile.analysis.simself01.coherence.models.ShowMultipleChoicePromptAction;
import org.belritia.caile.analysis.simself01.coherence.models.ShowNullPromptAction;
import org.belritia.caile.analysis.simself01.coherence.models.StructureMapElementsMovedAction;
import org.belritia.caile.analysis.simself01.coherence.models.StructureQuizTakenAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewAchievementsAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewCausalMapAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewCausalQuizAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewCausalQuizQuestionExplanationAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewFlowlineAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewFlowlineStepInMiniviewAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewNotesAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewPageAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewSkillDiaryAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewSkillDiaryAnswerHistoryAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewSkillDiaryTooltipAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewStructureMapAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewStructureQuizAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewStructureQuizQuestionExplanationAction;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.analysis.utils.SessionManager;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol.CausalQuestionSelectedEvent;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol.ChoiceSelectedEvent;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol.ContinueRequestedEvent;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol.ConversationRequestEvent;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol.FreeTextEnteredEvent;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol.ShowFreeTextPromptEvent;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol.CausalQuestionPromptShownEvent;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol.ContinuePromptShownEvent;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol.ConversationEndedEvent;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol.MultipleChoicePromptShownEvent;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol.NullPromptShownEvent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.achievements.protocols.AchievementUpdateProtocol.AchievementChangedEvent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.CausalLinkAddedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.CausalLinkConfidenceChangedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.CausalLinkDeletedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.CausalLinkLabelChangedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.CausalLinkSignChangedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.CausalMapLoadedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.EntityAddedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.EntityDeletedEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol.MapObjectsMovedEvent;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol.ActiveQuizSelectedEvent;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol.QuizAdministeredEvent;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol.QuizQuestionSelectedEvent;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol.QuizzesLoadedEvent;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.caile.modules.flowline.models.ReadingActivity;
import org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol;
import org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.FlowLineLoadedEvent;
import org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.GoalChangedEvent;
import org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.StepAddedEvent;
import org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.StepFinishedEvent;
import org.belritia.caile.modules.flowline.protocols.MiniFlowLineUpdateProtocol;
import org.belritia.caile.modules.flowline.protocols.MiniFlowLineUpdateProtocol.NextStepShown;
import org.belritia.caile.modules.flowline.protocols.MiniFlowLineUpdateProtocol.PreviousStepShown;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol.NoteAddedEvent;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol.NoteRemovedEvent;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol.NoteTagsUpdatedEvent;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol.NoteTextUpdatedEvent;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol.NotesLoadedEvent;
import org.belritia.caile.modules.resourcelibrary.models.NavItem;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryCommandProtocol.FollowHyperlinkEvent;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryCommandProtocol.NavigateHistoryBackEvent;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryCommandProtocol.NavigateHistoryForwardEvent;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryCommandProtocol.NavigateToPageEvent;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryCommandProtocol.NavigateToSearchHitEvent;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol.NavigationHistoryLoadedEvent;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol.NavigationHistoryUpdatedEvent;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol.SearchResultsClearedEvent;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol.SearchResultsUpdatedEvent;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.PartOfLinkAddedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.PartOfLinkConfidenceChangedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.PartOfLinkDeletedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.SignalLinkAddedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.SignalLinkConfidenceChangedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.SignalLinkDeletedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.StructuralMapLoadedEvent;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.StructuralMapSetEvent;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuestion;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuiz;
import org.belritia.caile.modules.survey.protocols.SurveyUpdateProtocol.AnswerHistoryDismissedEvent;
import org.belritia.caile.modules.survey.protocols.SurveyUpdateProtocol.AnswerHistoryShownEvent;
import org.belritia.caile.modules.survey.protocols.SurveyUpdateProtocol.QuestionValueSetEvent;
import org.belritia.caile.modules.survey.protocols.SurveyUpdateProtocol.SurveyTabSwitchedEvent;
import org.belritia.caile.modules.survey.protocols.SurveyUpdateProtocol.ToolTipHiddenEvent;
import org.belritia.caile.modules.survey.protocols.SurveyUpdateProtocol.ToolTipShownEvent;
import org.belritia.caile.protocols.AppLifeCycleProtocol.AppStartedEvent;
import org.belritia.caile.protocols.AppLifeCycleProtocol.AppWillExitEvent;
import org.belritia.caile.protocols.CapabilityServiceProtocol.CapabilityAcquiredEvent;
import org.belritia.caile.protocols.CapabilityServiceProtocol.CapabilityRegisteredEvent;
import org.belritia.caile.protocols.CapabilityServiceProtocol.CapabilityReleasedEvent;

import static org.belritia.apps.simself.SimModule.ACHIEVEMENTS_ACTIVITY;
import static org.belritia.apps.simself.SimModule.BEHAVIOR_MAP_1_ACTIVITY;
import static org.belritia.apps.simself.SimModule.BEHAVIOR_MAP_2_ACTIVITY;
import static org.belritia.apps.simself.SimModule.BEHAVIOR_MAP_3_ACTIVITY;
import static org.belritia.apps.simself.SimModule.BEHAVIOR_MAP_QUIZ_ACTIVITY;
import static org.belritia.apps.simself.SimModule.FLOWLINE_ACTIVITY;
import static org.belritia.apps.simself.SimModule.NOTEBOOK_ACTIVITY;
import static org.belritia.apps.simself.SimModule.SCIENCE_RESOURCES_ACTIVITY;
import static org.belritia.apps.simself.SimModule.SKILL_DIARY_ACTIVITY;
import static org.belritia.apps.simself.SimModule.STRATEGY_GUIDE_ACTIVITY;
import static org.belritia.apps.simself.SimModule.STRUCTURE_MAP_ACTIVITY;
import static org.belritia.apps.simself.SimModule.STRUCTURE_MAP_QUIZ_ACTIVITY;

/**
 * This class is responsible for re-constructing the coherence graph based on the event log for a session.
 */
public class CoherenceGraphConstructor {
    /**
     * Configuration data about the lesson
     */
    private final LessonData lessonData;

    /**
     * Used to look up the session for each application start
     */
    private final SessionManager session;

    /**
     * The {@link Session} that is being converted into a coherence graph.
     */
    private Session currentSession;

    /**
     * Keeps track of the current state of the causal map.
     */
    private CausalMap currentCausalMap;

    /**
     * Keeps track of the most up-to-date the state of the structure map
     */
    private StructuralMap currentStructureMap;

    /**
     * Keeps track of the current state of the notes.
     */
    private List<Note> currentNotes;

    /**
     * Keeps track of the current state of the flowline
     */
    private FLData currentFlowline;

    /**
     * Maps the name of each causal quiz to the most recent {@link CausalQuizTakenAction} for it.
     */
    private final Map<String, CausalQuizTakenAction> qeqData = Maps.newHashMap();

    /**
     * Keeps track of the most recent {@link GradedQuiz} that was presented to the user.
     */
    private GradedQuiz currentStructureQuiz;

    /**
     * Keeps track of which tab is currently selected.
     */
    private Activity selectedTab;

    /**
     * Keeps track of whether the causal map is being displayed.
     */
    private AtomicBoolean causalMapShowing = new AtomicBoolean(false);

    /**
     * Keeps track of the last reported {@link ViewCausalMapAction}
     */
    private ViewCausalMapAction viewCausalMapAction;

    /**
     * Keeps track of whether the structure map is being displayed.
     */
    private AtomicBoolean structureMapShowing = new AtomicBoolean(false);

    /**
     * Keeps track of the last reported {@link ViewStructureMapAction}
     */
    private ViewStructureMapAction viewStructureMapAction;

    /**
     * Keeps track of whether the achievement tab is being displayed
     */
    private AtomicBoolean achievementsShowing = new AtomicBoolean(false);

    /**
     * Keeps track of the last reported {@link ViewAchievementsAction}
     */
    private ViewAchievementsAction viewAchievementsAction;

    /**
     * Keeps track of whether the causal quiz tab is being displayed
     */
    private AtomicBoolean causalQuizzesShowing = new AtomicBoolean(false);

    /**
     * Keeps track of the last reported {@link ViewCausalQuizAction}
     */
    private ViewCausalQuizAction viewCausalQuizAction;

    /**
     * Keeps track of whether one of the causal quiz questions is selected
     */
    private AtomicBoolean causalQuizQuestionSelected = new AtomicBoolean(false);

    /**
     * Keeps track of the last reported {@link ViewCausalQuizQuestionExplanationAction}
     */
    private ViewCausalQuizQuestionExplanationAction viewCausalQuizQuestionExplanationAction;

    /**
     * Keeps track of whether the science resources page is being displayed
     */
    private AtomicBoolean scienceResourcesShowing = new AtomicBoolean(false);

    /**
     * Keeps track of whether the strategy guide page is being displayed
     */
    private AtomicBoolean strategyGuideShowing = new AtomicBoolean(false);

    /**
     * Keeps track of the last reported {@link ViewPageAction}
     */
    private ViewPageAction viewPageAction;

    /**
     * Keeps track of whether the structure map quiz is being displayed
     */
    private AtomicBoolean structureQuizShowing = new AtomicBoolean(false);

    /**
     * Keeps track of the last reported {@link ViewStructureQuizAction}
     */
    private ViewStructureQuizAction viewStructureQuizAction;

    /**
     * Keeps track of whether one of the structure map quiz questions is selected
     */
    private AtomicBoolean structureQuizQuestionSelected = new AtomicBoolean(false);

    /**
     * Keeps  track of the last reported {@link ViewStructureQuizQuestionExplanationAction}
     */
    private ViewStructureQuizQuestionExplanationAction viewStructureQuizQuestionExplanationAction;

    /**
     * Keeps track of whether the notebook is being displayed
     */
    private AtomicBoolean notesShowing = new AtomicBoolean(false);

    /**
     * Keeps track of the last reported {@link ViewNotesAction}
     */
    private ViewNotesAction viewNotesAction;

    /**
     * Keeps track of whether the flowline is being displayed
     */
    private AtomicBoolean flowlineShowing = new AtomicBoolean(false);

    /**
     * Keeps track of the last reported {@link ViewFlowlineAction}
     */
    private ViewFlowlineAction viewFlowlineAction;

    /**
     * Keeps track of whether the diary is being displayed
     */
    private AtomicBoolean skillDiaryShowing = new AtomicBoolean(false);

    /**
     * Keeps track of the last reported {@link ViewSkillDiaryAction}
     */
    private ViewSkillDiaryAction viewSkillDiaryAction;

    /**
     * Keeps track of if an answer history for a skill diary question is showing
     */
    private AtomicBoolean skillDiaryAnswerHistoryShowing = new AtomicBoolean(false);

    /**
     * Keeps track of the last reported {@link ViewSkillDiaryAnswerHistoryAction}
     */
    private ViewSkillDiaryAnswerHistoryAction viewSkillDiaryAnswerHistoryAction;

    /**
     * Keeps track of whether a tooltip on a skill diary question is showing
     */
    private AtomicBoolean skillDiaryTooltipShowing = new AtomicBoolean(false);

    /**
     * Keeps track of the last reported {@link ViewSkillDiaryTooltipAction}
     */
    private ViewSkillDiaryTooltipAction viewSkillDiaryTooltipAction;

    /**
     * Keeps track of whether a flowline step is being shown in the miniview.
     */
    private AtomicBoolean flowlineMiniviewShowing = new AtomicBoolean(false);

    /**
     * The last reported {@link ViewFlowlineStepInMiniviewAction}
     */
    private ViewFlowlineStepInMiniviewAction viewFlowlineMiniviewAction;

    /**
     * Keeps track of which tab of the skill diary is shown.
     */
    private String skillDiaryTabId;

    /**
     * Index of the flowline step that is current being displayed in the miniview.
     */
    private int flowlineStepInMiniViewIndex;

    /**
     * The currently selected {@link GradedAnswer}
     */
    private GradedAnswer selectedCausalQuizQuestion;

    /**
     * The currently selected {@link GradedQuestion}
     */
    private GradedQuestion selectedStructureQuizQuestion;

    /**
     * The last selected science resource page
     */
    private Page selectedScienceResourcePage;

    /**
     * Keeps track of whether the current science resource page is from search results or not
     */
    private boolean selectedScienceResourcePageIsSearchHit;

    /**
     * Last selected strategy guide page
     */
    private Page selectedStrategyGuidePage;

    /**
     * Keeps track of whether the current strategy guide page is from search results or not
     */
    private boolean selectedStrategyGuidePageIsSearchHit;

    /**
     * The current causal quiz
     */
    private QuizData selectedCausalQuiz;

    /**
     * The index of the currently selected causal map quiz
     */
    private int selectedQuizIndex;

    /**
     * The number of causal map quizzes that are available
     */
    private int numQuizzes;

    /**
     * The most recent agent to prompt the user.
     */
    private Agent prompter;

    /**
     * The time when the last prompt was displayed
     */
    private DateTime promptDisplayTime;

    /**
     * For multiple choice questions, keeps track of the choices given to the student.
     */
    private List<Choice> promptChoices;

    /**
     * The most recently shown null prompt
     */
    private ShowNullPromptAction showNullPromptAction;

    /**
     * Keeps track of reserved capabilities
     */
    private ConcurrentHashMap<Capability, CapabilityReservedAction> reservedCapabilities = new ConcurrentHashMap<>();

    /**
     * The coherence graph
     */
    private List<AbstractAction> graph = Lists.newArrayList();

    /**
     * The nine top-level view action classes. In calcEndTimeForViewAction an open view ends at the
     * start of the next action whose exact class is in this set, so subclasses of these classes do
     * not count. The set is immutable, so callers that need a larger set copy it first.
     */
    private final ImmutableSet<Class<? extends AbstractViewAction>> allViewClasses;
    /**
     * Constructs a new coherence graph from the provided logs and configuration data
     * @param events All of the events from the log
     * @param session Used to look up the session for each application start
     * @param lessonData Configuration data about the lesson
     */
    public CoherenceGraphConstructor(List<Event> events, SessionManager session, LessonData lessonData) {
        this.session = session;
        this.lessonData = lessonData;

        // The set is built before any event is replayed because appStarted, reached during the
        // replay, calls calcEndTime, which reads allViewClasses; building it after the loop would
        // leave the field null at the first application start.
        Set<Class<? extends AbstractViewAction>> allClasses = new HashSet<>();
        allClasses.add(ViewAchievementsAction.class);
        allClasses.add(ViewCausalMapAction.class);
        allClasses.add(ViewCausalQuizAction.class);
        allClasses.add(ViewFlowlineAction.class);
        allClasses.add(ViewNotesAction.class);
        allClasses.add(ViewPageAction.class);
        allClasses.add(ViewSkillDiaryAction.class);
        allClasses.add(ViewStructureMapAction.class);
        allClasses.add(ViewStructureQuizAction.class);

        this.allViewClasses = ImmutableSet.copyOf(allClasses);

        // Events are handled strictly in list order, since each handler reads state left by
        // earlier ones, such as currentSession set by appStarted or the selected quiz set by a
        // quizzes-loaded event. Event types that processEvent does not recognize are dropped
        // without any record.
        for (int i = 0; i < events.size(); i++){
            Event event = events.get(i);
            processEvent(event);
        }

        //finish up all of the open-ended actions (those with a null endTime)
        for(int i = graph.size() - 1; i >= 0; i--){
            // Walking backwards means removing the action at index i only shifts entries already
            // visited. Removal also changes which action is last: if the two newest actions are
            // both open, the newest is dropped because it is last, then the one before it becomes
            // last and is dropped as well, so a run of trailing open actions is removed whatever
            // its types.
            AbstractAction a = graph.get(i);
            if(a.getEndTime() == null){
                // A null result means no later action can bound this one; the removal below is by
                // object, which selects List.remove(Object) because a is an AbstractAction.
                DateTime newEndTime = calcEndTime(a, i);
                if(newEndTime == null){
                    // Since we don't have an end time for this action,
                    // it can't really play a role in the final graph, so just remove it
                    graph.remove(a);
                    System.out.println("\t\t\t\tDeleting action " + a.getClass().getSimpleName() + ": start time " +
                            a.getStartTime().toString() + " : no end time");
                } else {
                    // The action keeps its position in the graph; only its interval is closed.
                    a.setEndTime(newEndTime);
                    System.out.println("\t\t\t\tSetting end time of action " + a.getClass().getSimpleName() + ": start time " +
                            a.getStartTime().toString() + " to " + newEndTime.toString());
                }
            }
        }
    }

    /**
     * Processes the specified event
     * @param event The event to be processed
     */
    private void processEvent(Event event) {
        // The branches test event types in turn and the first match wins. The cast picks the
        // handler overload, which matters where the causal-map and structure-map protocols share
        // an event name such as EntityAddedEvent or MapObjectsMovedEvent.
        if(AppStartedEvent.class.isInstance(event)){
            appStarted((AppStartedEvent) event);
        } else if(AppWillExitEvent.class.isInstance(event)) {
            willExit((AppWillExitEvent) event);
        } else if(TabSwitchedEvent.class.isInstance(event)){
            handleTabSwitched((TabSwitchedEvent) event);
        } else if(CapabilityRegisteredEvent.class.isInstance(event)) {
            handleCapabilityRegistered((CapabilityRegisteredEvent) event);
        } else if(CapabilityAcquiredEvent.class.isInstance(event)) {
            handleCapabilityAcquired((CapabilityAcquiredEvent) event);
        } else if(CapabilityReleasedEvent.class.isInstance(event)) {
            handleCapabilityReleased((CapabilityReleasedEvent) event);
        } else if(EntityAddedEvent.class.isInstance(event)) {
            handleEntityAdded((EntityAddedEvent) event);
        } else if(EntityDeletedEvent.class.isInstance(event)) {
            handleEntityDeleted((EntityDeletedEvent) event);
        } else if(CausalLinkAddedEvent.class.isInstance(event)) {
            handleCausalLinkAdded((CausalLinkAddedEvent) event);
        } else if(CausalLinkDeletedEvent.class.isInstance(event)) {
            handleCausalLinkDeleted((CausalLinkDeletedEvent) event);
        } else if(CausalLinkSignChangedEvent.class.isInstance(event)) {
            handleCausalLinkSignChanged((CausalLinkSignChangedEvent) event);
        } else if(CausalLinkLabelChangedEvent.class.isInstance(event)) {
            handleCausalLinkLabelChanged((CausalLinkLabelChangedEvent) event);
        } else if(MapObjectsMovedEvent.class.isInstance(event)) {
            handleMapObjectsMoved((MapObjectsMovedEvent) event);
        } else if(CausalLinkConfidenceChangedEvent.class.isInstance(event)) {
            handleCausalLinkConfidenceChanged((CausalLinkConfidenceChangedEvent) event);
        } else if(CausalMapLoadedEvent.class.isInstance(event)) {
            handleMapLoaded((CausalMapLoadedEvent) event);
        } else if(QuizzesLoadedEvent.class.isInstance(event)) {
            handleQuizzesLoaded((QuizzesLoadedEvent) event);
        } else if(QuizAdministeredEvent.class.isInstance(event)) {
            handleQuizAdministered((QuizAdministeredEvent) event);
        } else if(ActiveQuizSelectedEvent.class.isInstance(event)) {
            handleActiveQuizSelected((ActiveQuizSelectedEvent) event);
        } else if(QuizQuestionSelectedEvent.class.isInstance(event)) {
            handleQuizQuestionSelected((QuizQuestionSelectedEvent) event);
        } else if(ConversationRequestEvent.class.isInstance(event)) {
            handleConversationRequest((ConversationRequestEvent) event);
        } else if(NullPromptShownEvent.class.isInstance(event)) {
            handleNullPromptShown((NullPromptShownEvent) event);
        } else if(ContinuePromptShownEvent.class.isInstance(event)) {
            handleContinuePromptShown((ContinuePromptShownEvent) event);
        } else if(ContinueRequestedEvent.class.isInstance(event)) {
            handleContinuePromptResponse((ContinueRequestedEvent) event);
        } else if(MultipleChoicePromptShownEvent.class.isInstance(event)) {
            handleMultipleChoicePromptShown((MultipleChoicePromptShownEvent) event);
        } else if(ChoiceSelectedEvent.class.isInstance(event)) {
            handleMultipleChoiceResponse((ChoiceSelectedEvent) event);
        } else if(ConversationEndedEvent.class.isInstance(event)) {
            handleConversationEnded((ConversationEndedEvent) event);
        } else if(CausalQuestionPromptShownEvent.class.isInstance(event)) {
            handleCausalQuestionPromptShown((CausalQuestionPromptShownEvent) event);
        } else if(CausalQuestionSelectedEvent.class.isInstance(event)) {
            handleCausalQuestionResponse((CausalQuestionSelectedEvent) event);
        } else if(ShowFreeTextPromptEvent.class.isInstance(event)) {
            handleFreeTextPromptShown((ShowFreeTextPromptEvent) event);
        } else if(FreeTextEnteredEvent.class.isInstance(event)) {
            handleFreeTextPromptResponse((FreeTextEnteredEvent) event);
        } else if(NotesLoadedEvent.class.isInstance(event)) {
            handleNotesLoaded((NotesLoadedEvent) event);
        } else if(NoteAddedEvent.class.isInstance(event)) {
            handleNoteAdded((NoteAddedEvent) event);
        } else if(NoteRemovedEvent.class.isInstance(event)) {
            handleNoteDeleted((NoteRemovedEvent) event);
        } else if(NoteTextUpdatedEvent.class.isInstance(event)) {
            handleNoteTextChanged((NoteTextUpdatedEvent) event);
        } else if(NoteTagsUpdatedEvent.class.isInstance(event)) {
            handleNoteTagsChanged((NoteTagsUpdatedEvent) event);
        } else if(NavigationHistoryLoadedEvent.class.isInstance(event)) {
            handleNavigationHistoryLoaded((ResourceLibraryUpdateProtocol.NavigationHistoryLoadedEvent) event);
        } else if(NavigationHistoryUpdatedEvent.class.isInstance(event)) {
            handleNavigationHistoryUpdated((NavigationHistoryUpdatedEvent) event);
        } else if(SearchResultsUpdatedEvent.class.isInstance(event)) {
            handleSearch((SearchResultsUpdatedEvent) event);
        } else if(SearchResultsClearedEvent.class.isInstance(event)) {
            handleSearchResultsCleared((SearchResultsClearedEvent) event);
        } else if(AchievementChangedEvent.class.isInstance(event)) {
            handleAchievementChanged((AchievementChangedEvent) event);
        } else if(FlowLineLoadedEvent.class.isInstance(event)) {
            handleFlowLineLoaded((FlowLineLoadedEvent) event);
        } else if(StepFinishedEvent.class.isInstance(event)) {
            handleStepFinished((StepFinishedEvent) event);
        } else if(GoalChangedEvent.class.isInstance(event)) {
            handleGoalChanged((GoalChangedEvent) event);
        } else if(StepAddedEvent.class.isInstance(event)) {
            handleStepAdded((StepAddedEvent) event);
        } else if(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ActivityAddedEvent.class.isInstance(event)) {
            handleActivityAddedToStep((FlowLineUpdateProtocol.ActivityAddedEvent) event);
        } else if(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.SrlAddedEvent.class.isInstance(event)) {
            handleSrlProcessAddedToActivity((FlowLineUpdateProtocol.SrlAddedEvent) event);
        }  else if(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ContentAddedEvent.class.isInstance(event)) {
            handleContentAddedToActivity((FlowLineUpdateProtocol.ContentAddedEvent) event);
        } else if(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.StepRemovedEvent.class.isInstance(event)) {
            handleStepRemoved((FlowLineUpdateProtocol.StepRemovedEvent) event);
        }  else if(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ActivityRemovedEvent.class.isInstance(event)) {
            handleActivityRemovedFromStep((FlowLineUpdateProtocol.ActivityRemovedEvent) event);
        } else if(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.SrlRemovedEvent.class.isInstance(event)) {
            handleSrlProcessRemovedFromActivity((FlowLineUpdateProtocol.SrlRemovedEvent) event);
        } else if(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ContentRemovedEvent.class.isInstance(event)) {
            handleContentRemovedFromActivity((FlowLineUpdateProtocol.ContentRemovedEvent) event);
        } else if(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.StepMovedEvent.class.isInstance(event)) {
            handleStepMoved((FlowLineUpdateProtocol.StepMovedEvent) event);
        }  else if(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ActivityMovedEvent.class.isInstance(event)) {
            handleActivityMoved((FlowLineUpdateProtocol.ActivityMovedEvent) event);
        } else if(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.SrlMovedEvent.class.isInstance(event)) {
            handleSrlProcessMoved((FlowLineUpdateProtocol.SrlMovedEvent) event);
        } else if(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ContentMovedEvent.class.isInstance(event)) {
            handleContentMoved((FlowLineUpdateProtocol.ContentMovedEvent) event);
        } else if(NextStepShown.class.isInstance(event)) {
            handleNextStepShown((NextStepShown) event);
        } else if(PreviousStepShown.class.isInstance(event)) {
            handlePreviousStepShown((PreviousStepShown) event);
        } else if(SurveyTabSwitchedEvent.class.isInstance(event)) {
            handleSkillDiaryTabSwitched((SurveyTabSwitchedEvent) event);
        } else if(AnswerHistoryShownEvent.class.isInstance(event)){
            handleAnswerHistoryShown((AnswerHistoryShownEvent) event);
        } else if(AnswerHistoryDismissedEvent.class.isInstance(event)){
            handleAnswerHistoryDismissed((AnswerHistoryDismissedEvent) event);
        } else if(QuestionValueSetEvent.class.isInstance(event)){
            handleQuestionValueSet((QuestionValueSetEvent) event);
        } else if(ToolTipShownEvent.class.isInstance(event)) {
            handleTooltipShown((ToolTipShownEvent) event);
        } else if(ToolTipHiddenEvent.class.isInstance(event)){
            handleTooltipHiddent((ToolTipHiddenEvent) event);
        } else if(StructuralMapSetEvent.class.isInstance(event)){
            handleStructureMapSet((StructuralMapSetEvent) event);
        } else if(StructuralMapUpdateProtocol.EntityAddedEvent.class.isInstance(event)) {
            handleEntityAdded((StructuralMapUpdateProtocol.EntityAddedEvent) event);
        } else if(StructuralMapUpdateProtocol.EntityDeletedEvent.class.isInstance(event)) {
            handleEntityDeleted((StructuralMapUpdateProtocol.EntityDeletedEvent) event);
        } else if(PartOfLinkAddedEvent.class.isInstance(event)){
            handlePartOfLinkAdded((PartOfLinkAddedEvent) event);
        } else if(SignalLinkAddedEvent.class.isInstance(event)){
            handleSignalLinkAdded((SignalLinkAddedEvent) event);
        }  else if(PartOfLinkDeletedEvent.class.isInstance(event)){
            handlePartOfLinkDeleted((PartOfLinkDeletedEvent) event);
        } else if(SignalLinkDeletedEvent.class.isInstance(event)){
            handleSignalLinkDeleted((SignalLinkDeletedEvent) event);
        } else if(StructuralMapUpdateProtocol.MapObjectsMovedEvent.class.isInstance(event)){
            handleMapObjectsMoved((StructuralMapUpdateProtocol.MapObjectsMovedEvent) event);
        } else if(PartOfLinkConfidenceChangedEvent.class.isInstance(event)){
            handlePartOfLinkConfidenceChanged((PartOfLinkConfidenceChangedEvent) event);
        } else if(SignalLinkConfidenceChangedEvent.class.isInstance(event)){
            handleSignalLinkConfidenceChanged((SignalLinkConfidenceChangedEvent) event);
        } else if(StructuralMapLoadedEvent.class.isInstance(event)){
            handleStructureMapLoaded((StructuralMapLoadedEvent) event);
        } else if(org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol.QuizLoadedEvent.class.isInstance(event)){
            handleQuizLoaded((org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol.QuizLoadedEvent) event);
        } else if(org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol.QuizTakenEvent.class.isInstance(event)){
            handleQuizTaken((org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol.QuizTakenEvent) event);
        } else if(org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol.QuizQuestionSelectedEvent.class.isInstance(event)){
            handleQuizQuestionSelected((org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol.QuizQuestionSelectedEvent) event);
        }
    }

    /**
     * Asserts all supports and contradictions between the specified action and previous actions in the graph.
     * The action is then added to the graph.
     *
     * @param newAction The action to be added to the graph.
     */
    private void addToGraph(AbstractAction newAction){
        // Scans from the newest action back to the latest AppStartedAction and stops there without
        // comparing it, so links only form within one application run. Either side may declare the
        // relation: the old action's supports or the new action's isSupportedBy is enough, and the
        // ids are then recorded on both actions. Example: with [AppStarted, A, B] and new action
        // C, B is checked, then A, then the loop breaks. The work grows with the number of actions
        // since the last start.
        for(int i = graph.size() - 1; i >= 0; i--){
            AbstractAction action = graph.get(i);
            if(action instanceof AppStartedAction){
                break;
            }
            if(action.supports(newAction) || (newAction.isSupportedBy(Sets.newHashSet(action)))){
                action.addSupportedAction(newAction.getId());
                newAction.addSupportingActions(Sets.newHashSet(action.getId()));
            }
            // Support and contradiction are tested independently, so one pair of actions can end
            // up linked both ways.
            if(action.contradicts(newAction) || (newAction.isContradictedBy(Sets.newHashSet(action)))){
                action.addContradictedAction(newAction.getId());
                newAction.addContradictingActions(Sets.newHashSet(action.getId()));
            }
        }
        // Appended only after the scan, so the new action is never compared with itself and the
        // list stays in event order, which calcEndTime relies on when it looks for later actions.
        graph.add(newAction);
    }

    /**
     * @return The coherence graph.
     */
    public List<AbstractAction> getGraph(){
        // Returns the internal list itself, so changes made by the caller show up in this object
        // as well.
        return graph;
    }

    /**
     * Processes an {@link AppStartedEvent}
     * @param event The event to be processed
     */
    protected void appStarted(AppStartedEvent event){
        //clean out all of the tracked state
        currentCausalMap = null;
        // Every mirrored field returns to its empty state so nothing from the previous application
        // run carries into the next one; the showing flags are reset with set because the same
        // AtomicBoolean objects are reused for the whole replay.
        currentStructureMap = null;
        currentNotes = null;
        currentFlowline = null;
        // Clearing this map means a causal quiz taken in a new run is never paired with a taking
        // from an earlier run.
        qeqData.clear();
        currentStructureQuiz = null;
        selectedTab = null;
        causalMapShowing.set(false);
        viewCausalMapAction = null;
        structureMapShowing.set(false);
        viewStructureMapAction = null;
        achievementsShowing.set(false);
        viewAchievementsAction = null;
        causalQuizzesShowing.set(false);
        viewCausalQuizAction = null;
        causalQuizQuestionSelected.set(false);
        viewCausalQuizQuestionExplanationAction = null;
        scienceResourcesShowing.set(false);
        strategyGuideShowing.set(false);
        viewPageAction = null;
        structureQuizShowing.set(false);
        viewStructureQuizAction = null;
        structureQuizQuestionSelected.set(false);
        viewStructureQuizQuestionExplanationAction = null;
        notesShowing.set(false);
        viewNotesAction = null;
        flowlineShowing.set(false);
        viewFlowlineAction = null;
        skillDiaryShowing.set(false);
        viewSkillDiaryAction = null;
        skillDiaryAnswerHistoryShowing.set(false);
        viewSkillDiaryAnswerHistoryAction = null;
        skillDiaryTooltipShowing.set(false);
        viewSkillDiaryTooltipAction = null;
        flowlineMiniviewShowing.set(false);
        viewFlowlineMiniviewAction = null;
        selectedCausalQuiz = null;
        // An index of -1 together with zero quizzes marks that no causal quiz list has been loaded
        // yet; handleQuizzesLoaded or handleQuizAdministered fill both in.
        selectedQuizIndex = -1;
        numQuizzes = 0;
        selectedCausalQuizQuestion = null;
        selectedStructureQuizQuestion = null;
        selectedScienceResourcePage = null;
        selectedScienceResourcePageIsSearchHit = false;
        selectedStrategyGuidePage = null;
        selectedStrategyGuidePageIsSearchHit = false;
        // The skill diary opens on this tab id until a SurveyTabSwitchedEvent names another one.
        skillDiaryTabId = "Learning Strategies";
        // -1 marks that no flowline step is in the miniview; flowline handlers compare event step
        // indexes against this value, and -1 never matches a real step.
        flowlineStepInMiniViewIndex = -1;
        prompter = null;
        promptDisplayTime = null;
        promptChoices = null;
        // Reservations left from the previous run are forgotten, so a later release of the same
        // capability is logged as released without being acquired and skipped; the old
        // CapabilityReservedAction then gets its end time from calcEndTime in the loop below.
        reservedCapabilities.clear();
        showNullPromptAction = null;

        //finish up all of the open-ended actions (those with a null endTime).  This is similar to what is done
        //at the end of doing all of the event processing in the constructor, but has to be done here as well
        //since the tracked state was just reset
        for(int i = graph.size() - 1; i >= 0; i--){
            // Runs before the new AppStartedAction is appended, so "last in the graph" inside
            // calcEndTime means the last action of the previous run. At the first start the graph
            // is empty and the loop does nothing.
            AbstractAction a = graph.get(i);
            if(a.getEndTime() == null){
                DateTime newEndTime = calcEndTime(a, i);
                if(newEndTime == null){
                    // Since we don't have an end time for this action,
                    // it can't really play a role in the final graph, so just remove it
                    graph.remove(a);
                    System.out.println("\t\t\t\tDeleting action " + a.getClass().getSimpleName() + ": start time " +
                            a.getStartTime().toString() + " : no end time");
                } else {
                    a.setEndTime(newEndTime);
                    System.out.println("\t\t\t\tSetting end time of action " + a.getClass().getSimpleName() + ": start time " +
                            a.getStartTime().toString() + " to " + newEndTime.toString());
                }
            }
        }

        // The session is found by the id carried on the start event; every later handler adds
        // publish times to this session's start time until the next application start.
        currentSession = session.findSessionById(event.sessionId);
        // The publish time is divided by one million and the result added as milliseconds, the
        // unit DateTime.plus(long) takes. Example: a publish time of 2,500,000,000 becomes 2,500
        // ms, so the action starts 2.5 seconds after the session start. Every handler repeats this
        // formula.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // The start action is itself linked by addToGraph to the previous run's actions, back to
        // the earlier start, but from now on it is the boundary at which later scans stop.
        addToGraph(new AppStartedAction(time, Agent.forRole("system"), lessonData, event.sessionId));

        // The science resources tab counts as selected from startup, yet no view is opened here;
        // handleNavigationHistoryLoaded opens that view when the loaded history arrives.
        // handleTabSwitched calls equals on this field, so it has to be set before any tab switch
        // is handled.
        selectedTab = SCIENCE_RESOURCES_ACTIVITY;
    }

    /**
     * Calculates the end time for the specified action
     * @param a The action for which the end time is to be determined
     * @param i The index of the action in the graph
     * @return The end time
     */
    private DateTime calcEndTime(AbstractAction a, int i){
        // An open action at the end of the list has nothing later to measure against, so null is
        // returned and the caller removes it.
        if(i == graph.size() - 1){
            //if an open-ended action is the last in the graph, then we can't actually determine the end time!
            return null;
        }

        // These action types take the end time of the newest action in the graph; if that newest
        // action is itself open, the result is null and the caller removes this one too.
        if(CapabilityReservedAction.class.isInstance(a) || ShowNullPromptAction.class.isInstance(a) ||
                ShowMultipleChoicePromptAction.class.isInstance(a) ||
                ViewFlowlineStepInMiniviewAction.class.isInstance(a) ||
                ViewSkillDiaryAnswerHistoryAction.class.isInstance(a) ||
                ViewSkillDiaryTooltipAction.class.isInstance(a)){
            //if any of these event types was never ended by a following action,
            //end it with the end time of the last action in the graph
            return graph.get(graph.size() - 1).getEndTime();
        }

        //Lets take advantage of the fact that most "View" type actions should be interrupted by other actions
        else if(ViewAchievementsAction.class.isInstance(a) ||  ViewCausalMapAction.class.isInstance(a) ||
                ViewCausalQuizAction.class.isInstance(a) ||  ViewFlowlineAction.class.isInstance(a) ||
                ViewNotesAction.class.isInstance(a) ||  ViewPageAction.class.isInstance(a) ||
                ViewSkillDiaryAction.class.isInstance(a) ||  ViewStructureMapAction.class.isInstance(a) ||
                ViewStructureQuizAction.class.isInstance(a)){
            // Any of the nine top-level views is taken to be replaced by the next top-level view,
            // whatever its kind.
            return calcEndTimeForViewAction((AbstractViewAction) a, i, allViewClasses);
        }
        else if(ViewCausalQuizQuestionExplanationAction.class.isInstance(a)){
            // A causal quiz explanation ends at the next top-level view or at the next explanation
            // of its own kind. Example: an explanation at index 10, another explanation at 12 and
            // a ViewCausalMapAction at 14 give an end time equal to the start of index 12. A fresh
            // set is built because allViewClasses cannot be changed.
            Set<Class<? extends AbstractViewAction>> interruptingClasses = Sets.newHashSet();
            interruptingClasses.addAll(allViewClasses);
            interruptingClasses.add(ViewCausalQuizQuestionExplanationAction.class);
            return calcEndTimeForViewAction((AbstractViewAction) a, i, interruptingClasses);
        }
        else if(ViewStructureQuizQuestionExplanationAction.class.isInstance(a)){
            // Same rule as for the causal quiz explanation, with the structure quiz explanation
            // class as the extra interrupter.
            Set<Class<? extends AbstractViewAction>> interruptingClasses = Sets.newHashSet();
            interruptingClasses.addAll(allViewClasses);
            interruptingClasses.add(ViewStructureQuizQuestionExplanationAction.class);
            return calcEndTimeForViewAction((AbstractViewAction) a, i, interruptingClasses);
        }
        else {
            //The end time of any other action can't just be calculated in a general way, or else we are assuming
            //some relationship between the subsequent action and the current action that may not exist.  Thus,
            //in these cases this action is left open (i.e. no end time).
            return null;
        }
    }

    /**
     * Calculates the end time for a {@link AbstractViewAction}, assuming it was interrupted by some defined set
     * of subsequent actions.
     * @param a The action whose end time is to be calculated.
     * @param startingIndex The index of the action in the graph
     * @param interruptingClasses The subset of {@link AbstractAction} subclasses that end the action
     * @return The end time for the action, determined by the time of the next interrupting action.
     */
    private DateTime calcEndTimeForViewAction(AbstractViewAction a, int startingIndex, Set<Class<? extends AbstractViewAction>> interruptingClasses){
        // Searches forward from the action's own position, so only actions logged after it can end
        // it; getClass is matched against the set, so the class must be exactly one listed there.
        for(int j = startingIndex + 1; j < graph.size(); j++){
            AbstractAction futureAction = graph.get(j);
            if(interruptingClasses.contains(futureAction.getClass())){
                return futureAction.getStartTime();
            }
        }
        // With no interrupter later in the list, the view lasts until the newest action ends; that
        // may be null when the newest action is open, and the caller then drops the view.
        return graph.get(graph.size() - 1).getEndTime();
    }

    /**
     * Process an {@link AppWillExitEvent}
     * @param event The event to be processed
     */
    protected void willExit(AppWillExitEvent event){
        // Exit closes every view that is showing; the flags are read with get and left set, so
        // they stay true until appStarted clears them for the next run.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);

        //Closing the program ends whatever views are open

        if(causalMapShowing.get()){
            viewCausalMapAction.setEndTime(time);
        }

        if(structureMapShowing.get()){
            viewStructureMapAction.setEndTime(time);
        }

        if(achievementsShowing.get()){
            viewAchievementsAction.setEndTime(time);
        }

        if(causalQuizzesShowing.get()){
            viewCausalQuizAction.setEndTime(time);
            // An explanation is closed only together with its quiz tab: while the tab is hidden
            // the selection flag may stay true, but its explanation action was already ended at
            // the tab switch.
            if(causalQuizQuestionSelected.get()){
                viewCausalQuizQuestionExplanationAction.setEndTime(time);
            }
        }

        // Science resources and strategy guide share one ViewPageAction, so one check covers both
        // tabs.
        if(scienceResourcesShowing.get() || strategyGuideShowing.get()){
            viewPageAction.setEndTime(time);
        }

        if(structureQuizShowing.get()){
            viewStructureQuizAction.setEndTime(time);
            if(structureQuizQuestionSelected.get()){
                viewStructureQuizQuestionExplanationAction.setEndTime(time);
            }
        }

        if(notesShowing.get()){
            viewNotesAction.setEndTime(time);
        }

        if(flowlineShowing.get()){
            viewFlowlineAction.setEndTime(time);
        }

        // The miniview is not a tab, so its action is closed whichever tab is selected.
        if(flowlineMiniviewShowing.get()){
            viewFlowlineMiniviewAction.setEndTime(time);
        }

        if(skillDiaryShowing.get()){
            viewSkillDiaryAction.setEndTime(time);
            // Answer history and tooltip actions are closed here only when the diary tab is
            // showing; otherwise they keep a null end time unless dismissed, and calcEndTime later
            // gives them the end time of the newest action.
            if(skillDiaryAnswerHistoryShowing.get()){
                viewSkillDiaryAnswerHistoryAction.setEndTime(time);
            }
            if(skillDiaryTooltipShowing.get()){
                viewSkillDiaryTooltipAction.setEndTime(time);
            }
        }

        // Recorded under the user role and appended after the views are closed, so it follows them
        // in the graph.
        addToGraph(new AppExitedAction(time, Agent.forRole("user"), lessonData, event.sessionId));
    }

    /**
     * Processes a {@link TabSwitchedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleTabSwitched(TabSwitchedEvent event) {
        // Selecting the tab that is already selected records nothing. selectedTab is dereferenced
        // here, so appStarted must have run first in this replay.
        if(selectedTab.equals(event.getNewActivity())){
            return;
        }

        //user switched from one of the tabs to another
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);

        // compareAndSet tests and clears each flag in one step, so every view that was showing is
        // ended once at the switch time and marked hidden before the new tab's view is chosen.
        if(causalMapShowing.compareAndSet(true, false)){
            viewCausalMapAction.setEndTime(time);
        }

        if(structureMapShowing.compareAndSet(true, false)){
            viewStructureMapAction.setEndTime(time);
        }

        if(achievementsShowing.compareAndSet(true, false)){
            viewAchievementsAction.setEndTime(time);
        }

        // The explanation is ended with its quiz view, but causalQuizQuestionSelected stays true
        // so that returning to the quiz tab re-creates an explanation for the same question.
        if(causalQuizzesShowing.compareAndSet(true, false)){
            viewCausalQuizAction.setEndTime(time);
            if(causalQuizQuestionSelected.get()) {
                viewCausalQuizQuestionExplanationAction.setEndTime(time);
            }
        }

        // Both page tabs write to the shared viewPageAction; whichever one was showing closes it.
        if(scienceResourcesShowing.compareAndSet(true, false)){
            viewPageAction.setEndTime(time);
        }

        if(strategyGuideShowing.compareAndSet(true, false)){
            viewPageAction.setEndTime(time);
        }

        if(structureQuizShowing.compareAndSet(true, false)){
            viewStructureQuizAction.setEndTime(time);
            if(structureQuizQuestionSelected.get()){
                viewStructureQuizQuestionExplanationAction.setEndTime(time);
            }
        }

        if(notesShowing.compareAndSet(true, false)){
            viewNotesAction.setEndTime(time);
        }

        if(flowlineShowing.compareAndSet(true, false)){
            viewFlowlineAction.setEndTime(time);
        }

        // Only the main diary view is ended on a switch; an open answer-history or tooltip action,
        // and the flowline miniview, keep running until their own events or calcEndTime close
        // them.
        if(skillDiaryShowing.compareAndSet(true, false)){
            viewSkillDiaryAction.setEndTime(time);
        }

        // Updated before the new view is built; quiz handlers later read selectedTab to decide
        // whether to open views.
        this.selectedTab = event.getNewActivity();

        // The new activity picks at most one view. An activity that matches none of these branches
        // leaves every showing flag false, so no view is open until the next switch.
        if(event.getNewActivity().equals(ACHIEVEMENTS_ACTIVITY)){
            achievementsShowing.set(true);
            viewAchievementsAction = new ViewAchievementsAction(time, event.getActor(), lessonData, AbstractViewAction.Trigger.TAB_SWITCH);
            addToGraph(viewAchievementsAction);
        } else if(event.getNewActivity().equals(BEHAVIOR_MAP_1_ACTIVITY) || event.getNewActivity().equals(BEHAVIOR_MAP_2_ACTIVITY) ||
                event.getNewActivity().equals(BEHAVIOR_MAP_3_ACTIVITY)){
            // The three behavior map activities open the same kind of view on currentCausalMap,
            // which is null if no map has been loaded or edited in this run.
            causalMapShowing.set(true);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), lessonData, currentCausalMap, AbstractViewAction.Trigger.TAB_SWITCH);
            addToGraph(viewCausalMapAction);
        } else if(event.getNewActivity().equals(BEHAVIOR_MAP_QUIZ_ACTIVITY)) {
            // With no causal quiz loaded or selected yet, the quiz tab opens no view and its
            // showing flag stays false, though selectedTab has already changed.
            if(this.selectedCausalQuiz != null) {
                causalQuizzesShowing.set(true);
                viewCausalQuizAction = new ViewCausalQuizAction(time, event.getActor(), AbstractAction.Effectiveness.NA,
                        lessonData, selectedCausalQuiz.getMap(), selectedCausalQuiz, selectedQuizIndex, numQuizzes, AbstractViewAction.Trigger.TAB_SWITCH);
                addToGraph(viewCausalQuizAction);

                if (causalQuizQuestionSelected.get()) {
                    // The explanation carries the id of the quiz view just added, so it gets a new
                    // parent id each time the tab is re-entered.
                    viewCausalQuizQuestionExplanationAction = new ViewCausalQuizQuestionExplanationAction(time, event.getActor(), AbstractAction.Effectiveness.NA,
                            lessonData, selectedCausalQuiz.getMap(), selectedCausalQuizQuestion.getQuestion().getQuestion(),
                            selectedCausalQuizQuestion.getGrade(), viewCausalQuizAction.getId(), AbstractViewAction.Trigger.TAB_SWITCH);
                    addToGraph(viewCausalQuizQuestionExplanationAction);
                }
            }
        } else if(event.getNewActivity().equals(FLOWLINE_ACTIVITY)){
            flowlineShowing.set(true);
            viewFlowlineAction = new ViewFlowlineAction(time, event.getActor(), lessonData, AbstractViewAction.Trigger.TAB_SWITCH, currentFlowline);
            addToGraph(viewFlowlineAction);
        } else if(event.getNewActivity().equals(NOTEBOOK_ACTIVITY)){
            notesShowing.set(true);
            viewNotesAction = new ViewNotesAction(time, event.getActor(), lessonData, currentNotes, AbstractViewAction.Trigger.TAB_SWITCH);
            addToGraph(viewNotesAction);
        } else if(event.getNewActivity().equals(SCIENCE_RESOURCES_ACTIVITY)){
            // Uses the page remembered from navigation events; selectedScienceResourcePage is
            // dereferenced, so a navigation history for this activity must have been loaded or
            // updated earlier in the run.
            scienceResourcesShowing.set(true);
            viewPageAction = new ViewPageAction(time, event.getActor(), lessonData,
                    selectedScienceResourcePage.id, "science_resources", selectedScienceResourcePageIsSearchHit,
                    AbstractViewAction.Trigger.TAB_SWITCH);
            addToGraph(viewPageAction);
        } else if(event.getNewActivity().equals(STRATEGY_GUIDE_ACTIVITY)){
            // The strategy guide page comes from handleNavigationHistoryLoaded or
            // handleNavigationHistoryUpdated and must have been set by one of them before this
            // switch.
            strategyGuideShowing.set(true);
            viewPageAction = new ViewPageAction(time, event.getActor(), lessonData,
                    selectedStrategyGuidePage.id, "strategy_guide", selectedStrategyGuidePageIsSearchHit,
                    AbstractViewAction.Trigger.TAB_SWITCH);
            addToGraph(viewPageAction);
        } else if(event.getNewActivity().equals(SKILL_DIARY_ACTIVITY)){
            skillDiaryShowing.set(true);
            viewSkillDiaryAction = new ViewSkillDiaryAction(time, event.getActor(), lessonData, skillDiaryTabId, AbstractViewAction.Trigger.TAB_SWITCH);
            addToGraph(viewSkillDiaryAction);
        }  else if(event.getNewActivity().equals(STRUCTURE_MAP_ACTIVITY)) {
            structureMapShowing.set(true);
            viewStructureMapAction = new ViewStructureMapAction(time, event.getActor(), lessonData, currentStructureMap, AbstractViewAction.Trigger.TAB_SWITCH);
            addToGraph(viewStructureMapAction);
        }  else if(event.getNewActivity().equals(STRUCTURE_MAP_QUIZ_ACTIVITY)) {
            structureQuizShowing.set(true);
            // Unlike the causal quiz tab, this opens a view without checking for a quiz; it
            // receives whatever currentStructureQuiz holds, which is null until a structure quiz
            // event arrives in this run.
            viewStructureQuizAction = new ViewStructureQuizAction(time, event.getActor(), lessonData, currentStructureQuiz, AbstractViewAction.Trigger.TAB_SWITCH);
            addToGraph(viewStructureQuizAction);
            // structureQuizQuestionSelected survives hiding the tab, so the explanation for the
            // last selected question returns with the tab.
            if(structureQuizQuestionSelected.get()){
                viewStructureQuizQuestionExplanationAction = new ViewStructureQuizQuestionExplanationAction(time, event.getActor(), lessonData,
                        selectedStructureQuizQuestion, viewStructureQuizAction.getId(), AbstractViewAction.Trigger.TAB_SWITCH);
                addToGraph(viewStructureQuizQuestionExplanationAction);
            }
        }
    }

    /**
     * Processes a {@link CapabilityRegisteredEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleCapabilityRegistered(CapabilityRegisteredEvent event){
        // Registration is recorded under the system role and nothing further is tracked for it.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        addToGraph(new CapabilityRegisteredAction(time, Agent.forRole("system"), lessonData, event.capability));
    }

    /**
     * Processes a {@link CapabilityAcquiredEvent}
     * @param event The event to be processed.
     */
    @Subscribe
    public void handleCapabilityAcquired(CapabilityAcquiredEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // The reservation is attributed to the acquirer carried on the event, not to the role used
        // for registration.
        CapabilityReservedAction action = new CapabilityReservedAction(time, event.acquirer, lessonData, event.capability);
        addToGraph(action);
        // Keyed by capability: a second acquire of the same capability before its release replaces
        // the entry, and the earlier reservation is then closed only by calcEndTime.
        reservedCapabilities.put(event.capability, action);
    }

    /**
     * Processes a {@link CapabilityReleasedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleCapabilityReleased(CapabilityReleasedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // remove both finds and forgets the reservation, so a repeated release finds nothing and
        // takes the skip path below.
        CapabilityReservedAction action = reservedCapabilities.remove(event.capability);
        // Also reached for releases of capabilities acquired in an earlier run, since appStarted
        // clears the map.
        if (null == action) {
            System.out.println("\t\t\t\tCapability released without being acquired...skipping event");
            return;
        }
        action.setEndTime(time);
    }

    /**
     * Processes in an {@link AchievementChangedEvent}.
     * @param event The event to be processed
     */
    public void handleAchievementChanged(AchievementChangedEvent event) {
        // The award action comes first; then an open achievements view is ended and restarted at
        // the same instant, so the new view follows the award in the graph and can be linked to
        // it.
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        addToGraph(new AchievementAwardedAction(time, event.actor, lessonData, event.achievement));

        if (achievementsShowing.get()) {
            viewAchievementsAction.setEndTime(time);
            viewAchievementsAction = new ViewAchievementsAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewAchievementsAction);
        }
    }

    /**
     * Processes an {@link EntityAddedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleEntityAdded(EntityAddedEvent event) {
        // Every causal-map edit handler follows one pattern: store the map the event reports as
        // resulting, append the edit action, then, if the map view is showing, end the current
        // view and start a MODEL_CHANGE view of the new map at the same time, so view intervals
        // meet without gaps.
        currentCausalMap = event.getResultingMap();
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        addToGraph(new AddCausalEntityAction(time, event.getActor(), lessonData,
                event.getEntity(), event.getResultingMap(), event.getResultingMapVersion()));

        if(causalMapShowing.get()){
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), lessonData, event.getResultingMap(), AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    /**
     * Processes an {@link EntityDeletedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleEntityDeleted(EntityDeletedEvent event) {
        currentCausalMap = event.getResultingMap();
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // Deleting an entity is judged by the links removed with it: each is looked up in the
        // expert map by source and target names and counts as correct only when it exists there
        // with the same sign. The deletion is EFFECTIVE when incorrect links strictly outnumber
        // correct ones. Example: two wrong and one right give EFFECTIVE; one of each ties and
        // gives INEFFECTIVE; no links leave NA.
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;
        if(event.getCausalLinks().size() > 0) {
            int correctLinks = 0;
            int incorrectLinks = 0;
            for (CausalLink link : event.getCausalLinks()) {
                CausalLink expertLink = lessonData.expertCausalMap.findCausalLinkBySourceTargetName(link.getSource().getName(), link.getTarget().getName());
                if (expertLink != null && expertLink.getSign() == link.getSign()) {
                    correctLinks++;
                } else {
                    incorrectLinks++;
                }
            }
            if(incorrectLinks > correctLinks){
                effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
            } else {
                effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
            }
        }
        addToGraph(new DeleteCausalEntityAction(time, event.getActor(), effectiveness, lessonData,
                event.getEntity(), event.getCausalLinks(), event.getResultingMap(), event.getResultingMapVersion()));

        if(causalMapShowing.get()){
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), lessonData, event.getResultingMap(),
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    /**
     * Processes a {@link CausalLinkAddedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleCausalLinkAdded(CausalLinkAddedEvent event) {
        currentCausalMap = event.getResultingMap();
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // Adding a link is EFFECTIVE only when the expert map holds a link between the same two
        // entity names with the same sign. Example: a link whose sign differs from the expert's,
        // or a link the expert map lacks, stays INEFFECTIVE.
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        CausalLink expertLink = lessonData.expertCausalMap.findCausalLinkBySourceTargetName(
                event.getCausalLink().getSource().getName(), event.getCausalLink().getTarget().getName());
        if(expertLink != null && expertLink.getSign() == event.getCausalLink().getSign()){
            effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        }
        addToGraph(new AddCausalLinkAction(time, event.getActor(), effectiveness, lessonData,
                event.getCausalLink(), event.getResultingMap(), event.getResultingMapVersion()));

        if(causalMapShowing.get()){
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), lessonData, event.getResultingMap(),
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    /**
     * Processes a {@link CausalLinkDeletedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleCausalLinkDeleted(CausalLinkDeletedEvent event) {
        currentCausalMap = event.getResultingMap();
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // The reverse of adding: removing a link that matches the expert map in names and sign is
        // INEFFECTIVE, while removing one that is missing there or has the other sign is
        // EFFECTIVE.
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        CausalLink expertLink = lessonData.expertCausalMap.findCausalLinkBySourceTargetName(
                event.getCausalLink().getSource().getName(), event.getCausalLink().getTarget().getName());
        if(expertLink != null && expertLink.getSign() == event.getCausalLink().getSign()){
            effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        }
        addToGraph(new DeleteCausalLinkAction(time, event.getActor(), effectiveness, lessonData,
                event.getCausalLink(), event.getResultingMap(), event.getResultingMapVersion()));

        if(causalMapShowing.get()){
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), lessonData, event.getResultingMap(),
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    /**
     * Processes a {@link CausalLinkSignChangedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleCausalLinkSignChanged(CausalLinkSignChangedEvent event) {
        currentCausalMap = event.getResultingMap();
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        CausalLink expertLink = lessonData.expertCausalMap.findCausalLinkBySourceTargetName(
                event.getCausalLink().getSource().getName(), event.getCausalLink().getTarget().getName());
        // Judged on the new sign from the event: changing a link to the expert's sign is
        // EFFECTIVE, while changing it away from that sign, or changing a link the expert map
        // lacks, is INEFFECTIVE.
        if(expertLink != null && expertLink.getSign() == event.getNewSign()){
            effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        }
        addToGraph(new ChangeCausalLinkSignAction(time, event.getActor(), effectiveness, lessonData,
                event.getCausalLink(), event.getResultingMap(), event.getResultingMapVersion(), event.getOldSign(), event.getNewSign()));

        if(causalMapShowing.get()){
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), lessonData, event.getResultingMap(),
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    /**
     * Processes a {@link CausalLinkLabelChangedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleCausalLinkLabelChanged(CausalLinkLabelChangedEvent event) {
        currentCausalMap = event.getResultingMap();
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // Label changes are recorded with old and new label and no expert comparison.
        addToGraph(new ChangeCausalLinkLabelAction(time, event.getActor(), lessonData,
                event.getCausalLink(), event.getResultingMap(), event.getResultingMapVersion(), event.getOldLabel(), event.getNewLabel()));

        if(causalMapShowing.get()){
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), lessonData, event.getResultingMap(),
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    /**
     * Processes a {@link MapObjectsMovedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleMapObjectsMoved(MapObjectsMovedEvent event) {
        currentCausalMap = event.getResultingMap();
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // Moves keep both old and new entities and links, and are recorded without an expert
        // comparison.
        addToGraph(new CausalMapElementsMovedAction(time, event.getActor(), lessonData,
                event.getOldEntities(), event.getNewEntities(), event.getOldCausalLinks(), event.getNewCausalLinks(),
                event.getResultingMap(), event.getResultingMapVersion()));

        if(causalMapShowing.get()){
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), lessonData, event.getResultingMap(),
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    /**
     * Processes a {@link CausalLinkConfidenceChangedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleCausalLinkConfidenceChanged(CausalLinkConfidenceChangedEvent event) {
        currentCausalMap = event.getResultingMap();
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;
        // Effectiveness starts as NA and only the CORRECT branch changes it.
        switch (event.getNewConfidence()){
            case CORRECT:
                // Marking a link correct is EFFECTIVE when the expert map agrees on names and
                // sign, INEFFECTIVE otherwise.
                CausalLink expertLink = lessonData.expertCausalMap.findCausalLinkBySourceTargetName(
                        event.getLink().getSource().getName(), event.getLink().getTarget().getName());
                if(expertLink != null && expertLink.getSign() == event.getLink().getSign()){
                    effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
                } else {
                    effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
                }
                addToGraph(new MarkCausalLinkCorrectAction(time, event.getActor(), effectiveness, lessonData,
                        event.getLink(), event.getResultingMap(), event.getResultingMapVersion()));
                break;
            case MAYBE_WRONG:
                addToGraph(new MarkCausalLinkMaybeWrongAction(time, event.getActor(), effectiveness, lessonData,
                        event.getLink(), event.getResultingMap(), event.getResultingMapVersion()));
                break;
            // Clearing a mark yields an action only when the old confidence was CORRECT or
            // MAYBE_WRONG; any other old value adds no action, though the view below is still
            // refreshed.
            case UNCHECKED:
                if(event.getOldConfidence() == LinkConfidence.CORRECT){
                    addToGraph(new ClearCausalLinkCorrectnessMarkAction(time, event.getActor(), effectiveness, lessonData,
                            event.getLink(), event.getResultingMap(), event.getResultingMapVersion()));
                } else if(event.getOldConfidence() == LinkConfidence.MAYBE_WRONG){
                    addToGraph(new ClearCausalLinkMaybeWrongMarkAction(time, event.getActor(), effectiveness, lessonData,
                            event.getLink(), event.getResultingMap(), event.getResultingMapVersion()));
                }
                break;
            default:
                // Throwables.propagate wraps the checked exception in a RuntimeException and
                // throws it, so an unknown confidence aborts the whole construction.
                Throwables.propagate(new Exception("Unexpected LinkConfidence value encountered: " + event.getNewConfidence().name()));
        }

        if(causalMapShowing.get()){
            viewCausalMapAction.setEndTime(time);
            viewCausalMapAction = new ViewCausalMapAction(time, event.getActor(), lessonData, event.getResultingMap(), AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalMapAction);
        }
    }

    /**
     * Processes a {@link CausalMapLoadedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleMapLoaded(CausalMapLoadedEvent event){
        // Loading only updates the mirrored map; no action is added and no open view is refreshed,
        // so the next map view or causal question response uses this map.
        currentCausalMap = event.getMap();
    }

    /**
     * Processes a {@link QuizzesLoadedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleQuizzesLoaded(QuizzesLoadedEvent event) {
        // An empty list keeps the previous selection. Otherwise the last quiz is selected.
        // Example: three quizzes give selectedQuizIndex 2 and numQuizzes 3.
        if(!event.getQuizzes().isEmpty()) {
            selectedCausalQuiz = Iterables.getLast(event.getQuizzes());
            selectedQuizIndex = event.getQuizzes().size() - 1;
            numQuizzes = event.getQuizzes().size();
        }
    }

    /**
     * Processes a {@link QuizAdministeredEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleQuizAdministered(QuizAdministeredEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // Quiz taking is attributed to the user role.
        CausalQuizTakenAction action = new CausalQuizTakenAction(time, Agent.forRole("user"), AbstractAction.Effectiveness.NA, lessonData, event.getQuiz());

        // Pairs this taking with the previous taking of a quiz with the same name in this run.
        // Example: quiz "Q" taken at t1 stores the t1 action; when taken again at t2 the new
        // action receives CausalQuizEditQuizData built from the t1 action and itself, and the map
        // then points at the t2 action for any third taking.
        if(qeqData.containsKey(event.getQuiz().getName())){
            action.setQeqData(new CausalQuizEditQuizData(qeqData.get(event.getQuiz().getName()), action));
        }
        qeqData.put(event.getQuiz().getName(), action);

        // The old quiz view is ended but its flag is left set; a new view replaces it below while
        // the quiz tab is still selected.
        if(causalQuizzesShowing.get()){
            viewCausalQuizAction.setEndTime(time);
        }

        // compareAndSet closes an open explanation and clears the selection in one step, but only
        // while the quiz tab is selected.
        if(selectedTab.equals(BEHAVIOR_MAP_QUIZ_ACTIVITY) && causalQuizQuestionSelected.compareAndSet(true, false)){
            viewCausalQuizQuestionExplanationAction.setEndTime(time);
        }

        // The newly reported list becomes the quiz set with its last quiz selected;
        // Iterables.getLast throws on an empty list, so the event must carry at least one quiz.
        selectedCausalQuiz = Iterables.getLast(event.getNewQuizList());
        selectedQuizIndex = event.getNewQuizList().size() - 1;
        numQuizzes = event.getNewQuizList().size();
        // Cleared in any case, so a question selected before this quiz no longer re-creates an
        // explanation when the quiz tab is entered again.
        causalQuizQuestionSelected.set(false);

        // Appended after the old views are closed and before the new one, so the new quiz view
        // follows the taking action in the graph.
        addToGraph(action);

        if(selectedTab.equals(BEHAVIOR_MAP_QUIZ_ACTIVITY)){
            causalQuizzesShowing.set(true);
            // The new view is credited to the actor of the request that this event replies to.
            viewCausalQuizAction = new ViewCausalQuizAction(time, event.getInReplyTo().getActor(),
                    AbstractAction.Effectiveness.NA, lessonData, selectedCausalQuiz.getMap(), selectedCausalQuiz,
                    selectedQuizIndex, numQuizzes, AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewCausalQuizAction);
        }
    }

    /**
     * Processes an {@link ActiveQuizSelectedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleActiveQuizSelected(ActiveQuizSelectedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);

        // The selection is stored even while the quiz tab is hidden so the next tab switch shows
        // this quiz; numQuizzes keeps the count from the last load or taking.
        selectedCausalQuiz = event.getQuiz();
        selectedQuizIndex = event.getQuizIndex();

        if(causalQuizzesShowing.get()){
            viewCausalQuizAction.setEndTime(time);
            viewCausalQuizAction = new ViewCausalQuizAction(time, event.getActor(), AbstractAction.Effectiveness.NA, lessonData,
                    selectedCausalQuiz.getMap(), selectedCausalQuiz, selectedQuizIndex, numQuizzes, AbstractViewAction.Trigger.SELECTION_CHANGE);
            addToGraph(viewCausalQuizAction);

            // Changing quizzes ends the open explanation and clears the selection, but only while
            // the tab is showing; when hidden, the flag is left as it was.
            if(causalQuizQuestionSelected.compareAndSet(true, false)){
                viewCausalQuizQuestionExplanationAction.setEndTime(time);
            }
        }
    }

    /**
     * Processes a {@link QuizQuestionSelectedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleQuizQuestionSelected(QuizQuestionSelectedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // The answer is picked from the event's own quiz by index and stored even when the tab is
        // hidden, yet causalQuizQuestionSelected is raised only while the tab is showing, so a
        // selection made while hidden is not turned into an explanation when the tab returns.
        selectedCausalQuizQuestion = event.getQuiz().getGradedAnswers().get(event.getSelectedQuestionIndex());

        if(causalQuizzesShowing.get()){
            // At most one explanation is open: an existing one is ended at this instant, otherwise
            // the flag is raised before the first one is created.
            if(causalQuizQuestionSelected.get()) {
                viewCausalQuizQuestionExplanationAction.setEndTime(time);
            } else {
                causalQuizQuestionSelected.set(true);
            }

            // The explanation stores the id of the current quiz view, which ties it to that view
            // in the graph.
            viewCausalQuizQuestionExplanationAction = new ViewCausalQuizQuestionExplanationAction(time, event.getActor(),
                    AbstractAction.Effectiveness.NA, lessonData, selectedCausalQuiz.getMap(),selectedCausalQuizQuestion.getQuestion().getQuestion(),
                    selectedCausalQuizQuestion.getGrade(), viewCausalQuizAction.getId(), AbstractViewAction.Trigger.SELECTION_CHANGE);
            addToGraph(viewCausalQuizQuestionExplanationAction);
        }
    }

    /**
     * Processes a {@link ConversationRequestEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleConversationRequest(ConversationRequestEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // The request is recorded with the addressee named on the event; no state is kept for it.
        addToGraph(new RequestConversationAction(time, event.getActor(), lessonData, event.addressee));
    }

    /**
     * Processes a {@link NullPromptShownEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleNullPromptShown(NullPromptShownEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);

        // Only one null prompt is tracked, so a new one ends the previous one at its own start
        // time.
        if(showNullPromptAction != null){
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }

        // The null prompt stays open until the next prompt of another kind, the end of the
        // conversation, another null prompt, or calcEndTime closes it.
        showNullPromptAction = new ShowNullPromptAction(time, event.getActor(), lessonData, event.getPrompt());
        addToGraph(showNullPromptAction);
    }

    /**
     * Processes a {@link ContinuePromptShownEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleContinuePromptShown(ContinuePromptShownEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);

        //null prompts get dismissed when something else happens...go ahead and set null's end time and remove it from the
        //tracking class variable
        if(showNullPromptAction != null){
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }

        //record the time so we can associate the response with it later
        this.prompter = event.getActor();
        this.promptDisplayTime = time;

        // The continue prompt action gets no end time here; its response is linked through
        // prompter and promptDisplayTime instead.
        addToGraph(new ShowContinuePromptAction(time, event.getActor(), lessonData, event.getPrompt()));
    }

    /**
     * Processes a {@link ContinueRequestedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleContinuePromptResponse(ContinueRequestedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // The response reuses the prompter and display time of the latest prompt of any kind in
        // this run; neither is cleared after a response and neither is checked here, so both may
        // be null when no prompt came earlier in the run.
        addToGraph(new RespondToContinuePromptAction(time, event.getActor(), lessonData, this.prompter,
                this.promptDisplayTime, event.getPrompt()));
    }

    /**
     * Processes a {@link MultipleChoicePromptShownEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleMultipleChoicePromptShown(MultipleChoicePromptShownEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);

        //null prompts get dismissed when something else happens...go ahead and set null's end time and remove it from the
        //tracking class variable
        if(showNullPromptAction != null){
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }

        //record the time so we can associate the response with it later
        this.prompter = event.getActor();
        this.promptDisplayTime = time;
        // Only the multiple-choice prompt stores choices; other prompt types leave the previous
        // choice list in place.
        this.promptChoices = event.choices;

        addToGraph(new ShowMultipleChoicePromptAction(time, event.getActor(), lessonData, event.getPrompt(), event.getChoices()));
    }

    /**
     * Processes a {@link ChoiceSelectedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleMultipleChoiceResponse(ChoiceSelectedEvent event) {
        // A choice with no earlier prompt in this run is logged and skipped; promptChoices is not
        // checked and may hold the choices of an older prompt.
        if(this.promptDisplayTime == null || this.prompter == null){
            System.out.println("\t\t\t\tHandle multiple choice response received without receiving a show" +
                    " multiple choice prompt. Skipping");
            return;
        }
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        addToGraph(new RespondToMultipleChoicePromptAction(time, event.getActor(), lessonData, this.prompter,
                this.promptDisplayTime, event.getPrompt(), this.promptChoices, event.getChoice()));
    }

    /**
     * Processes a {@link ConversationEndedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleConversationEnded(ConversationEndedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // The end of a conversation closes only a pending null prompt; the prompter and display
        // time are kept.
        if(showNullPromptAction != null){
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }
    }

    /**
     * Processes a {@link CausalQuestionPromptShownEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleCausalQuestionPromptShown(CausalQuestionPromptShownEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);

        //null prompts get dismissed when something else happens...go ahead and set null's end time and remove it from the
        //tracking class variable
        if(showNullPromptAction != null){
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }

        //record the time so we can associate the response with it later
        this.prompter = event.getActor();
        this.promptDisplayTime = time;

        // The entities on the event are stored with the causal question prompt.
        addToGraph(new ShowCausalQuestionPromptAction(time, event.getActor(), lessonData, event.getPrompt(),
                event.getEntities()));
    }

    /**
     * Processes a {@link CausalQuestionSelectedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleCausalQuestionResponse(CausalQuestionSelectedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // Entity names from the response are resolved against currentCausalMap, which must have
        // been loaded or edited earlier in this run, and the effect string is converted through
        // CausalQuestion.Effect.fromString.
        addToGraph(new RespondToCausalQuestionPromptAction(time, event.getActor(), lessonData, this.prompter,
                this.promptDisplayTime, event.getPrompt(), new CausalQuestion(
                currentCausalMap.findEntityByName(event.getSourceName()),
                currentCausalMap.findEntityByName(event.getTargetName()),
                CausalQuestion.Effect.fromString(event.getEffect()))));
    }

    /**
     * Processes a {@link ShowFreeTextPromptEvent}
     * @param event The event to be processed
     */
    public void handleFreeTextPromptShown(ShowFreeTextPromptEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);

        //null prompts get dismissed when something else happens...go ahead and set null's end time and remove it from the
        //tracking class variable
        if(showNullPromptAction != null){
            showNullPromptAction.setEndTime(time);
            showNullPromptAction = null;
        }

        //record the time so we can associate the response with it later
        this.prompter = event.getActor();
        this.promptDisplayTime = time;

        // Free-text prompts take part in the same prompter and display-time hand-off as the other
        // prompt types.
        addToGraph(new ShowFreeTextPromptAction(time, event.getActor(), lessonData, event.getPrompt()));
    }

    /**
     * Processes a {@link FreeTextEnteredEvent}
     * @param event The event to be processed
     */
    public void handleFreeTextPromptResponse(FreeTextEnteredEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // As with continue responses, no check is made that a prompt preceded this one in the run.
        addToGraph(new RespondToFreeTextPromptAction(time, event.getActor(), lessonData, this.prompter, this.promptDisplayTime,
                event.getPrompt(), event.getResponse()));
    }

    /**
     * Processes a {@link FlowLineLoadedEvent}
     * @param event The event to be processed
     */
    public void handleFlowLineLoaded(FlowLineLoadedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // The loaded flowline replaces the mirror. When it has steps, the miniview is placed on
        // step 0 by the system at startup; when it has none, no miniview is opened and the index
        // keeps its value, -1 after an application start.
        currentFlowline = event.flowline;
        if(currentFlowline.getSteps().size() > 0){
            flowlineStepInMiniViewIndex = 0;
            // getAndSet returns the previous flag while raising it, so the earlier miniview action
            // is ended only when one was actually open. The same idiom appears in the flowline
            // handlers below.
            if(flowlineMiniviewShowing.getAndSet(true)){
                viewFlowlineMiniviewAction.setEndTime(time);
            }
            viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, Agent.forRole("system"), lessonData,
                    AbstractViewAction.Trigger.APP_STARTUP, currentFlowline, flowlineStepInMiniViewIndex);
            addToGraph(viewFlowlineMiniviewAction);
        }
    }

    /**
     * Processes a {@link StepFinishedEvent}
     * @param event The event to be processed
     */
    public void handleStepFinished(StepFinishedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        // The last entry of the event's history is passed to the action.
        addToGraph(new MarkFlowlineStepFinishedAction(time, event.actor, lessonData, event.flowline,
                Iterables.getLast(event.history), event.stepIndex));

        // As with the maps, an open flowline view is ended and restarted as a MODEL_CHANGE view of
        // the new flowline at the same instant; every flowline edit handler repeats this.
        if(flowlineShowing.get()){
            viewFlowlineAction.setEndTime(time);
            viewFlowlineAction = new ViewFlowlineAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline);
            addToGraph(viewFlowlineAction);
        }

        // Finishing a step moves the miniview back to step 0 whenever steps remain.
        if(currentFlowline.getSteps().size() > 0) {
            flowlineStepInMiniViewIndex = 0;
            if(flowlineMiniviewShowing.getAndSet(true)){
                viewFlowlineMiniviewAction.setEndTime(time);
            }
            viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
            addToGraph(viewFlowlineMiniviewAction);
        }
    }

    /**
     * Processes a {@link GoalChangedEvent}
     * @param event The event to be processed
     */
    public void handleGoalChanged(GoalChangedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);

        // The old goal is read before the mirror is replaced, so a goal change needs a flowline
        // loaded or changed earlier in the run.
        String oldGoal = currentFlowline.getGoal();
        currentFlowline = event.flowline;

        addToGraph(new SetFlowlineGoalAction(time, event.actor, lessonData, currentFlowline, oldGoal, event.flowline.getGoal()));

        if(flowlineShowing.get()){
            viewFlowlineAction.setEndTime(time);
            viewFlowlineAction = new ViewFlowlineAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline);
            addToGraph(viewFlowlineAction);
        }

        // A flowline without steps leaves nothing for the miniview, so the index returns to -1 and
        // an open miniview is ended.
        if(currentFlowline.getSteps().size() == 0){
            flowlineStepInMiniViewIndex = -1;
            if(flowlineMiniviewShowing.getAndSet(false)){
                viewFlowlineMiniviewAction.setEndTime(time);
            }
        }
    }

    /**
     * Processes in a {@link StepAddedEvent}
     * @param event The event to be processed
     */
    public void handleStepAdded(StepAddedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        addToGraph(new FlowlineAddStepAction(time, event.actor, lessonData, event.flowline, event.stepIndex));

        if(flowlineShowing.get()){
            viewFlowlineAction.setEndTime(time);
            viewFlowlineAction = new ViewFlowlineAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline);
            addToGraph(viewFlowlineAction);
        }

        // The miniview is opened only when the flowline goes from no steps to one; with more steps
        // it keeps its index even if the new step shifted the shown one.
        if(currentFlowline.getSteps().size() == 1){
            flowlineStepInMiniViewIndex = 0;
            flowlineMiniviewShowing.set(true);
            viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
            addToGraph(viewFlowlineMiniviewAction);
        }
    }

    /**
     * Process a an {@link org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ActivityAddedEvent} that
     * had occured at one point in time.
     * @param event The Event to be processed
     */
    public void handleActivityAddedToStep(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ActivityAddedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        addToGraph(new FlowlineAddActivityToStepAction(time, event.actor, lessonData, event.flowline, event.stepIndex, event.activityIndex));

        if (flowlineShowing.get()) {
            viewFlowlineAction.setEndTime(time);
            viewFlowlineAction = new ViewFlowlineAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline);
            addToGraph(viewFlowlineAction);
        }

        // The miniview is refreshed only when the change hit the step it shows. Example: with step
        // 2 shown, an activity added to step 2 restarts the miniview view, while one added to step
        // 0 leaves it alone.
        if (flowlineStepInMiniViewIndex == event.stepIndex) {
            //The step shown in the miniview just got a new activity
            if (flowlineMiniviewShowing.getAndSet(true)) {
                //only end the previous miniview action if one was showing
                viewFlowlineMiniviewAction.setEndTime(time);
            }
            viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData,
                    AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
            addToGraph(viewFlowlineMiniviewAction);
        }
    }

    /**
     * Process a an {@link org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.SrlAddedEvent} that
     * had occured at one point in time.
     * @param event The Event to be processed
     */
    public void handleSrlProcessAddedToActivity(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.SrlAddedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        addToGraph(new FlowlineAddSRLProcessToActivityAction(time, event.actor, lessonData, event.flowline,
                event.stepIndex, event.activityIndex, event.srlIndex));

        if (flowlineShowing.get()) {
            viewFlowlineAction.setEndTime(time);
            viewFlowlineAction = new ViewFlowlineAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline);
            addToGraph(viewFlowlineAction);
        }

        // Same rule as for added activities: only a change to the shown step restarts the
        // miniview.
        if (flowlineStepInMiniViewIndex == event.stepIndex) {
            //The step shown in the miniview just got a new SRL process
            if (flowlineMiniviewShowing.getAndSet(true)) {
                //only end the previous miniview action if one was showing
                viewFlowlineMiniviewAction.setEndTime(time);
            }
            viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData,
                    AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
            addToGraph(viewFlowlineMiniviewAction);
        }
    }

    /**
     * Process an {@link org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ContentAddedEvent} that
     * had occured at one point in time.
     * @param event The Event to be processed
     */
    public void handleContentAddedToActivity(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ContentAddedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        addToGraph(new FlowlineAddContentToActivityAction(time, event.actor, lessonData, event.flowline, event.stepIndex,
                event.activityIndex, event.contentIndex));

        if(flowlineShowing.get()){
            viewFlowlineAction.setEndTime(time);
            viewFlowlineAction = new ViewFlowlineAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline);
            addToGraph(viewFlowlineAction);
        }

        // Content added elsewhere than the shown step leaves the miniview view running.
        if (flowlineStepInMiniViewIndex == event.stepIndex) {
            //The step shown in the miniview just got new content
            if (flowlineMiniviewShowing.getAndSet(true)) {
                //only end the previous miniview action if one was showing
                viewFlowlineMiniviewAction.setEndTime(time);
            }
            viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData,
                    AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
            addToGraph(viewFlowlineMiniviewAction);
        }
    }

    /**
     * Process an {@link org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.StepRemovedEvent} that
     * had occured at one point in time.
     * @param event The Event to be processed
     */
    public void handleStepRemoved(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.StepRemovedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        addToGraph(new FlowlineDeleteStepAction(time, event.actor, lessonData, event.flowline, event.stepIndex, event.removed));

        if(flowlineShowing.get()){
            viewFlowlineAction.setEndTime(time);
            viewFlowlineAction = new ViewFlowlineAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline);
            addToGraph(viewFlowlineAction);
        }

        // Removing the last step ends an open miniview and resets the index to -1; if none was
        // open, the index is left as it was.
        if(currentFlowline.getSteps().size() == 0){
            if(flowlineMiniviewShowing.getAndSet(false)){
                viewFlowlineMiniviewAction.setEndTime(time);
                flowlineStepInMiniViewIndex = -1;
            }
        } else {
            // Keeps the shown position unless it now lies past the end. Example: step 3 of four
            // shown, one step removed, three remain, so the index becomes min(3, 2) = 2. A -1
            // index stays -1, since min keeps the smaller value.
            flowlineStepInMiniViewIndex = Math.min(flowlineStepInMiniViewIndex, currentFlowline.getSteps().size() - 1);

            // The miniview is restarted after any removal that leaves steps, whichever step was
            // removed.
            if (flowlineMiniviewShowing.getAndSet(true)) {
                //only end the previous miniview action if one was showing
                viewFlowlineMiniviewAction.setEndTime(time);
            }
            viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData,
                    AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
            addToGraph(viewFlowlineMiniviewAction);
        }
    }

    /**
     * Process an {@link org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ActivityRemovedEvent} that
     * had occured at one point in time.
     * @param event The Event to be processed
     */
    public void handleActivityRemovedFromStep(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ActivityRemovedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        addToGraph(new FlowlineDeleteActivityFromStepAction(time, event.actor, lessonData, event.flowline, event.stepIndex,
                event.activityIndex, event.removed));

        if(flowlineShowing.get()){
            viewFlowlineAction.setEndTime(time);
            viewFlowlineAction = new ViewFlowlineAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline);
            addToGraph(viewFlowlineAction);
        }

        // Removing an activity restarts the miniview only if it came from the shown step.
        if (flowlineStepInMiniViewIndex == event.stepIndex) {
            if (flowlineMiniviewShowing.getAndSet(true)) {
                viewFlowlineMiniviewAction.setEndTime(time);
            }
            viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData,
                    AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
            addToGraph(viewFlowlineMiniviewAction);
        }
    }

    /**
     * Process an {@link org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ContentRemovedEvent} that
     * had occured at one point in time.
     * @param event The Event to be processed
     */
    public void handleContentRemovedFromActivity(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ContentRemovedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        addToGraph(new FlowlineDeleteContentFromActivityAction(time, event.actor, lessonData, event.flowline, event.stepIndex,
                event.activityIndex, event.contentIndex, event.removed));

        if(flowlineShowing.get()){
            viewFlowlineAction.setEndTime(time);
            viewFlowlineAction = new ViewFlowlineAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline);
            addToGraph(viewFlowlineAction);
        }

        // Content removed from another step leaves the miniview view running.
        if (flowlineStepInMiniViewIndex == event.stepIndex) {
            if (flowlineMiniviewShowing.getAndSet(true)) {
                viewFlowlineMiniviewAction.setEndTime(time);
            }
            viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData,
                    AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
            addToGraph(viewFlowlineMiniviewAction);
        }
    }

    /**
     * Process an {@link org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.SrlRemovedEvent} that
     * had occured at one point in time.
     * @param event The Event to be processed
     */
    public void handleSrlProcessRemovedFromActivity(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.SrlRemovedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        addToGraph(new FlowlineDeleteSRLProcessFromActivityAction(time, event.actor, lessonData, event.flowline, event.stepIndex,
                event.activityIndex, event.srlIndex, event.removed));

        if(flowlineShowing.get()){
            viewFlowlineAction.setEndTime(time);
            viewFlowlineAction = new ViewFlowlineAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline);
            addToGraph(viewFlowlineAction);
        }

        // SRL processes removed from another step leave the miniview view running.
        if (flowlineStepInMiniViewIndex == event.stepIndex) {
            if (flowlineMiniviewShowing.getAndSet(true)) {
                viewFlowlineMiniviewAction.setEndTime(time);
            }
            viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData,
                    AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
            addToGraph(viewFlowlineMiniviewAction);
        }
    }

    /**
     * Process an {@link org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.StepMovedEvent} that
     * had occured at one point in time.
     * @param event The Event to be processed
     */
    public void handleStepMoved(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.StepMovedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        // The moved step is read from its new position in the resulting flowline.
        addToGraph(new FlowlineMoveStepAction(time, event.actor, lessonData, event.flowline,
                event.flowline.getSteps().get(event.newStepIndex), event.oldStepIndex, event.newStepIndex));

        if(flowlineShowing.get()){
            viewFlowlineAction.setEndTime(time);
            viewFlowlineAction = new ViewFlowlineAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline);
            addToGraph(viewFlowlineAction);
        }

        //The step list just changed order and we want to still make sure this is shown
        if (flowlineMiniviewShowing.getAndSet(true)) {
            //only end the previous miniview action if one was showing
            viewFlowlineMiniviewAction.setEndTime(time);
        }
        // The miniview is restarted on every step move with its index unchanged, so it now shows
        // whichever step sits at that position. Example: with step 0 shown and step 0 moved to
        // position 2, the miniview stays on index 0, which now holds another step.
        viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData,
                AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
        addToGraph(viewFlowlineMiniviewAction);
    }

    /**
     * Process an {@link org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ActivityMovedEvent} that
     * had occured at one point in time.
     * @param event The Event to be processed
     */
    public void handleActivityMoved(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ActivityMovedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        // The moved activity is read from its new step and position in the resulting flowline.
        addToGraph(new FlowlineMoveActivityAction(time, event.actor, lessonData, event.flowline,
                event.flowline.getSteps().get(event.newStepIndex).getActivities().get(event.newActivityIndex), event.oldStepIndex,
                event.oldActivityIndex, event.newStepIndex, event.newActivityIndex));

        if(flowlineShowing.get()){
            viewFlowlineAction.setEndTime(time);
            viewFlowlineAction = new ViewFlowlineAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline);
            addToGraph(viewFlowlineAction);
        }

        //The activity list may have changed for the step being shown, so we want to make sure this is still shown
        if(flowlineStepInMiniViewIndex == event.oldStepIndex || flowlineStepInMiniViewIndex == event.newStepIndex){
            // Restarted when either the source or the target step is the shown one, since both
            // steps' activity lists changed.
            if (flowlineMiniviewShowing.getAndSet(true)) {
                //only end the previous miniview action if one was showing
                viewFlowlineMiniviewAction.setEndTime(time);
            }
            viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData,
                    AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
            addToGraph(viewFlowlineMiniviewAction);
        }
    }

    /**
     * Process an {@link org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.SrlMovedEvent} that
     * had occured at one point in time.
     * @param event The Event to be processed
     */
    public void handleSrlProcessMoved(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.SrlMovedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        // The moved SRL process is read from its new step, activity and position.
        addToGraph(new FlowlineMoveSRLProcessAction(time, event.actor, lessonData, event.flowline,
                event.flowline.getSteps().get(event.newStepIndex).getActivities().get(event.newActivityIndex).getSrlProcesses().get(event.newSrlIndex),
                event.oldStepIndex, event.oldActivityIndex, event.oldSrlIndex, event.newStepIndex, event.newActivityIndex, event.newSrlIndex));

        if(flowlineShowing.get()){
            viewFlowlineAction.setEndTime(time);
            viewFlowlineAction = new ViewFlowlineAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline);
            addToGraph(viewFlowlineAction);
        }

        //The step being shown may have changed, so we want to make sure this is still shown
        if(flowlineStepInMiniViewIndex == event.oldStepIndex || flowlineStepInMiniViewIndex == event.newStepIndex){
            // Same source-or-target rule as for moved activities.
            if (flowlineMiniviewShowing.getAndSet(true)) {
                //only end the previous miniview action if one was showing
                viewFlowlineMiniviewAction.setEndTime(time);
            }
            viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData,
                    AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
            addToGraph(viewFlowlineMiniviewAction);
        }
    }

    /**
     * Process an {@link org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ContentMovedEvent} that
     * had occured at one point in time.
     * @param event The Event to be processed
     */
    public void handleContentMoved(org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol.ContentMovedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        // The activity at the new position is cast to ReadingActivity to read its content, so
        // content moves must target a reading activity.
        addToGraph(new FlowlineMoveContentAction(time, event.actor, lessonData, event.flowline,
                ((ReadingActivity) event.flowline.getSteps().get(event.newStepIndex).getActivities().get(event.newActivityIndex)).getContent().get(event.newContentIndex),
                event.oldStepIndex, event.oldActivityIndex, event.oldContentIndex, event.newStepIndex, event.newActivityIndex, event.newContentIndex));

        if(flowlineShowing.get()){
            viewFlowlineAction.setEndTime(time);
            viewFlowlineAction = new ViewFlowlineAction(time, event.actor, lessonData, AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline);
            addToGraph(viewFlowlineAction);
        }

        //The step being shown may have changed, so we want to make sure this is still shown
        if(flowlineStepInMiniViewIndex == event.oldStepIndex || flowlineStepInMiniViewIndex == event.newStepIndex){
            // Same source-or-target rule as for moved activities.
            if (flowlineMiniviewShowing.getAndSet(true)) {
                //only end the previous miniview action if one was showing
                viewFlowlineMiniviewAction.setEndTime(time);
            }
            viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData,
                    AbstractViewAction.Trigger.MODEL_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
            addToGraph(viewFlowlineMiniviewAction);
        }
    }

    /**
     * Process a {@link MiniFlowLineUpdateProtocol.NextStepShown} that
     * had occured at one point in time.
     * @param event The Event to be processed
     */
    public void handleNextStepShown(MiniFlowLineUpdateProtocol.NextStepShown event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        // Next and previous step views differ only in event type; the index comes from the event
        // rather than being stepped locally, and the mirror takes the event's flowline.
        if (flowlineMiniviewShowing.getAndSet(true)) {
            viewFlowlineMiniviewAction.setEndTime(time);
        }
        flowlineStepInMiniViewIndex = event.stepIndex;
        viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData,
                AbstractViewAction.Trigger.SELECTION_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
        addToGraph(viewFlowlineMiniviewAction);
    }

    /**
     * Process a {@link MiniFlowLineUpdateProtocol.PreviousStepShown} that
     * had occured at one point in time.
     * @param event The Event to be processed
     */
    public void handlePreviousStepShown(MiniFlowLineUpdateProtocol.PreviousStepShown event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentFlowline = event.flowline;
        if (flowlineMiniviewShowing.getAndSet(true)) {
            viewFlowlineMiniviewAction.setEndTime(time);
        }
        flowlineStepInMiniViewIndex = event.stepIndex;
        viewFlowlineMiniviewAction = new ViewFlowlineStepInMiniviewAction(time, event.actor, lessonData,
                AbstractViewAction.Trigger.SELECTION_CHANGE, currentFlowline, flowlineStepInMiniViewIndex);
        addToGraph(viewFlowlineMiniviewAction);
    }

    /**
     * Processes a {@link NotesLoadedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleNotesLoaded(NotesLoadedEvent event){
        // Loading updates the mirrored notes only; no action is added and no view refreshed.
        currentNotes = event.resultingNotes;
    }

    /**
     * Processes a {@link NoteAddedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleNoteAdded(NoteAddedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // The action is credited to the requester of the triggering event, and the mirror is
        // updated afterwards so the refreshed view below shows the resulting notes.
        addToGraph(new AddNoteAction(time, event.triggerEvent.getRequester(), lessonData, event.getNote(), event.resultingNotes));
        currentNotes = event.resultingNotes;

        if(notesShowing.get()){
            viewNotesAction.setEndTime(time);
            viewNotesAction = new ViewNotesAction(time, event.triggerEvent.getRequester(), lessonData, currentNotes, AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewNotesAction);
        }
    }

    /**
     * Processes a {@link NoteRemovedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleNoteDeleted(NoteRemovedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        addToGraph(new DeleteNoteAction(time, event.triggerEvent.getRequester(), lessonData, event.getNote(), event.resultingNotes));
        currentNotes = event.resultingNotes;

        if(notesShowing.get()){
            viewNotesAction.setEndTime(time);
            viewNotesAction = new ViewNotesAction(time, event.triggerEvent.getRequester(), lessonData, currentNotes, AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewNotesAction);
        }
    }

    /**
     * Processes a {@link NoteTextUpdatedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleNoteTextChanged(NoteTextUpdatedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // The old text is stored on the action alongside the edited note and the resulting notes.
        addToGraph(new ChangeNoteTextAction(time, event.triggerEvent.requester, lessonData, event.getNote(), event.resultingNotes, event.getOldText()));
        currentNotes = event.resultingNotes;

        if(notesShowing.get()){
            viewNotesAction.setEndTime(time);
            viewNotesAction = new ViewNotesAction(time, event.triggerEvent.getRequester(), lessonData, currentNotes, AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewNotesAction);
        }
    }

    /**
     * Processes a {@link NoteTagsUpdatedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleNoteTagsChanged(NoteTagsUpdatedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        addToGraph(new ChangeNoteTagsAction(time, event.triggerEvent.requester, lessonData, event.getNote(), event.resultingNotes, event.getOldTags()));
        currentNotes = event.resultingNotes;

        if(notesShowing.get()){
            viewNotesAction.setEndTime(time);
            viewNotesAction = new ViewNotesAction(time, event.triggerEvent.getRequester(), lessonData, currentNotes, AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewNotesAction);
        }
    }

    /**
     * Processes a {@link NavigationHistoryLoadedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleNavigationHistoryLoaded(NavigationHistoryLoadedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);

        // Only the science resources history opens a view here, by the system at startup, matching
        // the tab appStarted selects; a strategy guide history just remembers its page for a later
        // tab switch. The entry at the current position is read as a page and the search-hit flag
        // is cleared.
        if(event.getActivity().equals(SCIENCE_RESOURCES_ACTIVITY)) {
            selectedScienceResourcePage = event.getHistory().get(event.getPosition()).page;
            selectedScienceResourcePageIsSearchHit = false;
            scienceResourcesShowing.set(true);
            viewPageAction = new ViewPageAction(time, Agent.forRole("system"), lessonData,
                    selectedScienceResourcePage.id, "science_resources", selectedScienceResourcePageIsSearchHit,
                    AbstractViewAction.Trigger.APP_STARTUP);
            addToGraph(viewPageAction);
        } else if(event.getActivity().equals(STRATEGY_GUIDE_ACTIVITY)){
            selectedStrategyGuidePage = event.getHistory().get(event.getPosition()).page;
            selectedStrategyGuidePageIsSearchHit = false;
        }
    }

    /**
     * Processes a {@link NavigationHistoryUpdatedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleNavigationHistoryUpdated(NavigationHistoryUpdatedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        ViewPageAction.ChangeSelectionTrigger changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.NONE;
        // The first matching type of the request behind the update names how the page was reached;
        // the new ViewPageAction records it as its trigger.
        if(NavigateToPageEvent.class.isInstance(event.getTriggerEvent())){
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.INDEX_SELECTION;
        } else if(FollowHyperlinkEvent.class.isInstance(event.getTriggerEvent())){
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.FOLLOW_HYPERLINK;
        } else if(NavigateHistoryBackEvent.class.isInstance(event.getTriggerEvent())){
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.BACK_BUTTON;
        } else if(NavigateHistoryForwardEvent.class.isInstance(event.getTriggerEvent())){
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.FORWARD_BUTTON;
        } else if(NavigateToSearchHitEvent.class.isInstance(event.getTriggerEvent())){
            changeSelectionTrigger = ViewPageAction.ChangeSelectionTrigger.SEARCH_HIT_SELECTION;
        }

        if(changeSelectionTrigger == ViewPageAction.ChangeSelectionTrigger.NONE){
            //Every known trigger type is mapped above, so an unknown one is an error
            throw new RuntimeException("No Change Selection Trigger Detected");
        }

        if(event.getActivity().equals(SCIENCE_RESOURCES_ACTIVITY)) {
            NavItem item = event.getHistory().get(event.getPosition());

            // A history entry is either a page or a search hit; for a hit, the hit's page is used
            // and the flag records that it came from search results.
            if(item.isPage()){
                selectedScienceResourcePage = item.page;
                selectedScienceResourcePageIsSearchHit = false;
            } else {
                selectedScienceResourcePage = item.searchHit.page;
                selectedScienceResourcePageIsSearchHit = true;
            }

            // The new page is remembered in any case, but a view is restarted only while this tab
            // is showing; otherwise the next tab switch opens it.
            if(scienceResourcesShowing.get()) {
                viewPageAction.setEndTime(time);
                viewPageAction = new ViewPageAction(time, event.getTriggerEvent().getRequester(), lessonData,
                        selectedScienceResourcePage.id, "science_resources", item.isSearchHit(), changeSelectionTrigger);
                addToGraph(viewPageAction);
            }
        } else if(event.getActivity().equals(STRATEGY_GUIDE_ACTIVITY)){
            NavItem item = event.getHistory().get(event.getPosition());

            if(item.isPage()){
                selectedStrategyGuidePage = item.page;
                selectedStrategyGuidePageIsSearchHit = false;
            } else {
                selectedStrategyGuidePage = item.searchHit.page;
                selectedStrategyGuidePageIsSearchHit = true;
            }

            if(strategyGuideShowing.get()) {
                viewPageAction.setEndTime(time);
                viewPageAction = new ViewPageAction(time, event.getTriggerEvent().getRequester(), lessonData,
                        selectedStrategyGuidePage.id, "strategy_guide", item.isSearchHit(), changeSelectionTrigger);
                addToGraph(viewPageAction);
            }
        }
    }

    /**
     * Processes a {@link SearchResultsUpdatedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleSearch(SearchResultsUpdatedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // Searches in other activities are ignored.
        if(event.getActivity().equals(SCIENCE_RESOURCES_ACTIVITY)) {
            addToGraph(new SearchScienceResourcesAction(time, event.getTriggerEvent().getRequester(), lessonData, event.getQuery()));
        } else if(event.getActivity().equals(STRATEGY_GUIDE_ACTIVITY)){
            addToGraph(new SearchStrategyGuideAction(time, event.getTriggerEvent().getRequester(), lessonData, event.getQuery()));
        }
    }

    /**
     * Processes a {@link SearchResultsClearedEvent}
     * @param event The event to be processed
     */
    @Subscribe
    public void handleSearchResultsCleared(SearchResultsClearedEvent event) {
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        if(event.getActivity().equals(SCIENCE_RESOURCES_ACTIVITY)) {
            addToGraph(new ClearScienceResourcesSearchResultsAction(time, event.getTriggerEvent().getRequester(), lessonData));
        } else if(event.getActivity().equals(STRATEGY_GUIDE_ACTIVITY)){
            addToGraph(new ClearStrategyGuideSearchResultsAction(time, event.getTriggerEvent().getRequester(), lessonData));
        }
    }

    /**
     * Process a {@link SurveyTabSwitchedEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handleSkillDiaryTabSwitched(SurveyTabSwitchedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // The tab id is remembered even while the diary is hidden and is used by the next diary
        // view.
        skillDiaryTabId = event.sectionId;
        if(skillDiaryShowing.get()){
            viewSkillDiaryAction.setEndTime(time);
            viewSkillDiaryAction = new ViewSkillDiaryAction(time, event.actor, lessonData,
                    skillDiaryTabId, AbstractViewAction.Trigger.SELECTION_CHANGE);
            addToGraph(viewSkillDiaryAction);
        }
    }

    /**
     * Process a {@link AnswerHistoryShownEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handleAnswerHistoryShown(AnswerHistoryShownEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);

        // The flag is raised whether or not the diary tab is showing; a second history shown
        // before dismissal replaces the tracked action without ending the first, which then gets
        // its end time from calcEndTime.
        skillDiaryAnswerHistoryShowing.set(true);

        viewSkillDiaryAnswerHistoryAction = new ViewSkillDiaryAnswerHistoryAction(time, event.actor, lessonData, event.section,
                event.question, AbstractViewAction.Trigger.SELECTION_CHANGE);
        addToGraph(viewSkillDiaryAnswerHistoryAction);
    }

    /**
     * Process a {@link AnswerHistoryDismissedEvent} that had occurred at one time
     * @param event The event to be processed
     */
    public void handleAnswerHistoryDismissed(AnswerHistoryDismissedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        skillDiaryAnswerHistoryShowing.set(false);
        // Ends the last history shown, so a dismissal needs a history shown earlier in the run.
        viewSkillDiaryAnswerHistoryAction.setEndTime(time);
    }

    /**
     * Process a {@link QuestionValueSetEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handleQuestionValueSet(QuestionValueSetEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // Setting a value is recorded with its section and question; no view is changed.
        addToGraph(new SetSkillDiaryValueAction(time, event.actor, lessonData, event.section, event.question, event.value));
    }

    /**
     * Process a {@link ToolTipShownEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handleTooltipShown(ToolTipShownEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // Tooltips are tracked like answer histories: one tracked action, opened here and ended by
        // a ToolTipHiddenEvent or, if never hidden, by calcEndTime.
        skillDiaryTooltipShowing.set(true);
        viewSkillDiaryTooltipAction = new ViewSkillDiaryTooltipAction(time, event.actor, lessonData, event.section, event.question,
                AbstractViewAction.Trigger.SELECTION_CHANGE);
        addToGraph(viewSkillDiaryTooltipAction);
    }

    /**
     * Process a {@link ToolTipHiddenEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handleTooltipHiddent(ToolTipHiddenEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        skillDiaryTooltipShowing.set(false);
        viewSkillDiaryTooltipAction.setEndTime(time);
    }

    /**
     * Process a {@link StructuralMapSetEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handleStructureMapSet(StructuralMapSetEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // A replaced structure map counts as a model change for an open structure map view.
        currentStructureMap = event.getResultingMap();
        if(structureMapShowing.get()){
            viewStructureMapAction.setEndTime(time);
            viewStructureMapAction = new ViewStructureMapAction(time, event.getActor(), lessonData, currentStructureMap, AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewStructureMapAction);
        }
    }

    /**
     * Process a {@link org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.EntityAddedEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handleEntityAdded(org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.EntityAddedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // Structure-map handlers follow the causal-map pattern: store the resulting map, append
        // the edit action, then restart an open view as a MODEL_CHANGE at the same instant.
        currentStructureMap = event.getResultingMap();
        addToGraph(new AddStructureEntityAction(time, event.getActor(), lessonData, event.getEntity(), event.getResultingMap(),
                event.getResultingMapVersion()));

        if(structureMapShowing.get()){
            viewStructureMapAction.setEndTime(time);
            viewStructureMapAction = new ViewStructureMapAction(time, event.getActor(), lessonData, currentStructureMap,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewStructureMapAction);
        }
    }

    /**
     * Process a {@link org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.EntityDeletedEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handleEntityDeleted(org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.EntityDeletedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentStructureMap = event.getResultingMap();
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;
        // Part-of and signal links removed with the entity are counted together; a link counts as
        // correct when the expert structure map has a link of the same kind between the same
        // names, with no sign involved. Example: one matching part-of link and two unmatched
        // signal links give two incorrect against one correct, so EFFECTIVE; a tie gives
        // INEFFECTIVE; no links leave NA.
        if(event.getPartOfLinks().size() > 0 || event.getSignalLinks().size() > 0) {
            int correctLinks = 0;
            int incorrectLinks = 0;
            for (PartOfLink link : event.getPartOfLinks()) {
                PartOfLink expertLink = lessonData.expertStructureMap.findPartOfLinkBySourceTargetName(link.getSource().getName(), link.getTarget().getName());
                if (expertLink != null) {
                    correctLinks++;
                } else {
                    incorrectLinks++;
                }
            }
            for (SignalLink link : event.getSignalLinks()) {
                SignalLink expertLink = lessonData.expertStructureMap.findSignalLinkBySourceTargetName(link.getSource().getName(), link.getTarget().getName());
                if (expertLink != null) {
                    correctLinks++;
                } else {
                    incorrectLinks++;
                }
            }
            if(incorrectLinks > correctLinks){
                effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
            } else {
                effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
            }
        }
        addToGraph(new DeleteStructureEntityAction(time, event.getActor(), effectiveness, lessonData, event.getEntity(),
                event.getPartOfLinks(), event.getSignalLinks(), event.getResultingMap(), event.getResultingMapVersion()));

        if(structureMapShowing.get()){
            viewStructureMapAction.setEndTime(time);
            viewStructureMapAction = new ViewStructureMapAction(time, event.getActor(), lessonData, currentStructureMap,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewStructureMapAction);
        }
    }

    /**
     * Process a {@link PartOfLinkAddedEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handlePartOfLinkAdded(PartOfLinkAddedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentStructureMap = event.getResultingMap();
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;
        // The NA start value is always overwritten: a link the expert map has is EFFECTIVE to add,
        // any other INEFFECTIVE.
        PartOfLink expertLink = lessonData.expertStructureMap.findPartOfLinkBySourceTargetName(
                event.getPartOfLink().getSource().getName(), event.getPartOfLink().getTarget().getName());
        if(expertLink != null){
            effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        } else {
            effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        }
        addToGraph(new AddStructureLinkAction(time, event.getActor(), effectiveness, lessonData,
                event.getPartOfLink(), event.getResultingMap(), event.getResultingMapVersion()));

        if(structureMapShowing.get()){
            viewStructureMapAction.setEndTime(time);
            viewStructureMapAction = new ViewStructureMapAction(time, event.getActor(), lessonData, currentStructureMap,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewStructureMapAction);
        }
    }

    /**
     * Process a {@link SignalLinkAddedEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handleSignalLinkAdded(SignalLinkAddedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentStructureMap = event.getResultingMap();
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;
        // Signal links are judged the same way against the expert's signal links; both kinds
        // produce an AddStructureLinkAction.
        SignalLink expertLink = lessonData.expertStructureMap.findSignalLinkBySourceTargetName(
                event.getSignalLink().getSource().getName(), event.getSignalLink().getTarget().getName());
        if(expertLink != null){
            effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        } else {
            effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        }
        addToGraph(new AddStructureLinkAction(time, event.getActor(), effectiveness, lessonData,
                event.getSignalLink(), event.getResultingMap(), event.getResultingMapVersion()));

        if(structureMapShowing.get()){
            viewStructureMapAction.setEndTime(time);
            viewStructureMapAction = new ViewStructureMapAction(time, event.getActor(), lessonData, currentStructureMap,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewStructureMapAction);
        }
    }

    /**
     * Process a {@link PartOfLinkDeletedEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handlePartOfLinkDeleted(PartOfLinkDeletedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentStructureMap = event.getResultingMap();
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;
        // Deleting reverses the rule: removing a link the expert map has is INEFFECTIVE, removing
        // any other is EFFECTIVE.
        PartOfLink expertLink = lessonData.expertStructureMap.findPartOfLinkBySourceTargetName(
                event.getPartOfLink().getSource().getName(), event.getPartOfLink().getTarget().getName());
        if(expertLink != null){
            effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        } else {
            effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        }
        addToGraph(new DeletePartOfLinkAction(time, event.getActor(), effectiveness, lessonData,
                event.getPartOfLink(), event.getResultingMap(), event.getResultingMapVersion()));

        if(structureMapShowing.get()){
            viewStructureMapAction.setEndTime(time);
            viewStructureMapAction = new ViewStructureMapAction(time, event.getActor(), lessonData, currentStructureMap,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewStructureMapAction);
        }
    }

    /**
     * Process a {@link SignalLinkDeletedEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handleSignalLinkDeleted(SignalLinkDeletedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentStructureMap = event.getResultingMap();
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;
        SignalLink expertLink = lessonData.expertStructureMap.findSignalLinkBySourceTargetName(
                event.getSignalLink().getSource().getName(), event.getSignalLink().getTarget().getName());
        if(expertLink != null){
            effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        } else {
            effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        }
        addToGraph(new DeleteSignalLinkAction(time, event.getActor(), effectiveness, lessonData,
                event.getSignalLink(), event.getResultingMap(), event.getResultingMapVersion()));

        if(structureMapShowing.get()){
            viewStructureMapAction.setEndTime(time);
            viewStructureMapAction = new ViewStructureMapAction(time, event.getActor(), lessonData, currentStructureMap,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewStructureMapAction);
        }
    }

    /**
     * Process a {@link org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.MapObjectsMovedEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handleMapObjectsMoved(org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol.MapObjectsMovedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentStructureMap = event.getResultingMap();
        // Moves keep old and new positions of entities and both link kinds, without an expert
        // comparison.
        addToGraph(new StructureMapElementsMovedAction(time, event.getActor(), lessonData,
                event.getOldEntities(), event.getNewEntities(), event.getOldPartOfLinks(), event.getNewPartOfLinks(),
                event.getOldSignalLinks(), event.getNewSignalLinks(), event.getResultingMap(),
                event.getResultingMapVersion()));

        if(structureMapShowing.get()){
            viewStructureMapAction.setEndTime(time);
            viewStructureMapAction = new ViewStructureMapAction(time, event.getActor(), lessonData, currentStructureMap,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewStructureMapAction);
        }
    }

    /**
     * Process a {@link PartOfLinkConfidenceChangedEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handlePartOfLinkConfidenceChanged(PartOfLinkConfidenceChangedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentStructureMap = event.getResultingMap();
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;
        // Confidence here uses the concept-map LinkConfidence, not the causal-map one. Any of the
        // three CORRECT values is judged like marking correct: EFFECTIVE if the expert map has the
        // link. INCORRECT is the reverse, EFFECTIVE when the expert map lacks it. Example: marking
        // a link the expert lacks as INCORRECT gives EFFECTIVE. Every other value stays NA.
        if(event.getNewConfidence() == org.belritia.caile.modules.conceptmap.models.LinkConfidence.CORRECT_READ_EVIDENCE ||
                event.getNewConfidence() == org.belritia.caile.modules.conceptmap.models.LinkConfidence.CORRECT_QUIZ_EVIDENCE ||
                event.getNewConfidence() == org.belritia.caile.modules.conceptmap.models.LinkConfidence.CORRECT_NO_EVIDENCE){
            PartOfLink expertLink = lessonData.expertStructureMap.findPartOfLinkBySourceTargetName(
                    event.getLink().getSource().getName(), event.getLink().getTarget().getName());
            if(expertLink != null){
                effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
            } else {
                effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
            }
        } else if(event.getNewConfidence() == org.belritia.caile.modules.conceptmap.models.LinkConfidence.INCORRECT){
            PartOfLink expertLink = lessonData.expertStructureMap.findPartOfLinkBySourceTargetName(
                    event.getLink().getSource().getName(), event.getLink().getTarget().getName());
            if(expertLink != null){
                effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
            } else {
                effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
            }
        }

        addToGraph(new SetPartOfLinkConfidenceAction(time, event.getActor(), effectiveness, lessonData,
                event.getLink(), event.getOldConfidence(), event.getNewConfidence(), event.getResultingMap(),
                event.getResultingMapVersion()));

        if(structureMapShowing.get()){
            viewStructureMapAction.setEndTime(time);
            viewStructureMapAction = new ViewStructureMapAction(time, event.getActor(), lessonData, currentStructureMap,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewStructureMapAction);
        }
    }

    /**
     * Process a {@link SignalLinkConfidenceChangedEvent} that had occurred at one time.
     * @param event The event to be processed
     */
    public void handleSignalLinkConfidenceChanged(SignalLinkConfidenceChangedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentStructureMap = event.getResultingMap();
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;
        // Signal links follow the same rule as part-of links above.
        if(event.getNewConfidence() == org.belritia.caile.modules.conceptmap.models.LinkConfidence.CORRECT_READ_EVIDENCE ||
                event.getNewConfidence() == org.belritia.caile.modules.conceptmap.models.LinkConfidence.CORRECT_QUIZ_EVIDENCE ||
                event.getNewConfidence() == org.belritia.caile.modules.conceptmap.models.LinkConfidence.CORRECT_NO_EVIDENCE){
            SignalLink expertLink = lessonData.expertStructureMap.findSignalLinkBySourceTargetName(
                    event.getLink().getSource().getName(), event.getLink().getTarget().getName());
            if(expertLink != null){
                effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
            } else {
                effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
            }
        } else if(event.getNewConfidence() == org.belritia.caile.modules.conceptmap.models.LinkConfidence.INCORRECT){
            SignalLink expertLink = lessonData.expertStructureMap.findSignalLinkBySourceTargetName(
                    event.getLink().getSource().getName(), event.getLink().getTarget().getName());
            if(expertLink != null){
                effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
            } else {
                effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
            }
        }

        addToGraph(new SetSignalLinkConfidenceAction(time, event.getActor(), effectiveness, lessonData,
                event.getLink(), event.getOldConfidence(), event.getNewConfidence(), event.getResultingMap(),
                event.getResultingMapVersion()));

        if(structureMapShowing.get()){
            viewStructureMapAction.setEndTime(time);
            viewStructureMapAction = new ViewStructureMapAction(time, event.getActor(), lessonData, currentStructureMap,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewStructureMapAction);
        }
    }

    /**
     * Processes a {@link StructuralMapLoadedEvent}
     * @param event The event to be processed
     */
    public void handleStructureMapLoaded(StructuralMapLoadedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // Loading refreshes an open structure map view as a system startup view; otherwise the map
        // waits for the next tab switch.
        currentStructureMap = event.getMap();

        if(structureMapShowing.get()){
            viewStructureMapAction.setEndTime(time);
            viewStructureMapAction = new ViewStructureMapAction(time, Agent.forRole("system"), lessonData, currentStructureMap,
                AbstractViewAction.Trigger.APP_STARTUP);
            addToGraph(viewStructureMapAction);
        }
    }

    /**
     * Process a {@link org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol.QuizLoadedEvent} that occurred at one point in time.
     * @param event The event to be processed
     */
    public void handleQuizLoaded(org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol.QuizLoadedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        // A loaded quiz likewise refreshes an open quiz view under the system role; an open
        // explanation is not touched.
        currentStructureQuiz = event.quiz;
        if(structureQuizShowing.get()){
            viewStructureQuizAction.setEndTime(time);
            viewStructureQuizAction = new ViewStructureQuizAction(time, Agent.forRole("system"), lessonData,
                    currentStructureQuiz, AbstractViewAction.Trigger.APP_STARTUP);
            addToGraph(viewStructureQuizAction);
        }
    }

    /**
     * Process a {@link org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol.QuizTakenEvent} that occurred at one point in time.
     * @param event The event to be processed
     */
    public void handleQuizTaken(org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol.QuizTakenEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentStructureQuiz = event.quiz;
        // The taking action uses the quiz the event reports, which also becomes the mirrored quiz.
        addToGraph(new StructureQuizTakenAction(time, event.actor, lessonData, currentStructureQuiz));

        if(structureQuizShowing.get()){
            viewStructureQuizAction.setEndTime(time);
            // getAndSet(false) ends an open explanation and drops the selected question, but only
            // while the quiz tab is showing; when hidden, the selection survives into the new
            // quiz.
            if(structureQuizQuestionSelected.getAndSet(false)){
                viewStructureQuizQuestionExplanationAction.setEndTime(time);
                selectedStructureQuizQuestion = null;
            }

            viewStructureQuizAction = new ViewStructureQuizAction(time, event.actor, lessonData, currentStructureQuiz,
                    AbstractViewAction.Trigger.MODEL_CHANGE);
            addToGraph(viewStructureQuizAction);
        }
    }

    /**
     * Process a {@link org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol.QuizQuestionSelectedEvent} that occurred at one point in time.
     * @param event The event to be processed
     */
    public void handleQuizQuestionSelected(org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol.QuizQuestionSelectedEvent event){
        DateTime time = currentSession.startTime.plus(event.getPublishTime() / 1000000L);
        currentStructureQuiz = event.quiz;
        // The question is taken from the event's quiz by index and becomes the selection whether
        // or not the tab is showing.
        selectedStructureQuizQuestion = event.quiz.getQuestions().get(event.questionIndex);
        if(structureQuizShowing.get()){
            // An open explanation is ended before a new one starts, so at most one is open; the
            // new one is tied to the current quiz view by its id.
            if(structureQuizQuestionSelected.get()) {
                viewStructureQuizQuestionExplanationAction.setEndTime(time);
            }
            viewStructureQuizQuestionExplanationAction = new ViewStructureQuizQuestionExplanationAction(time, event.actor,
                    lessonData, selectedStructureQuizQuestion, viewStructureQuizAction.getId(),
                    AbstractViewAction.Trigger.SELECTION_CHANGE);
            addToGraph(viewStructureQuizQuestionExplanationAction);
        }
        // Raised in every case, unlike the causal quiz, so a question selected while the tab is
        // hidden gets an explanation view when the tab is next entered.
        structureQuizQuestionSelected.set(true);
    }
}
