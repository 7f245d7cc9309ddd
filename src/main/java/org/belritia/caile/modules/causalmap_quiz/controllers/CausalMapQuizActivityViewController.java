/*
 * Keeps the quiz view in step with the quiz list and answers the view's selection callbacks. The
 * list is replaced wholesale from QuizAdministeredEvent or QuizzesLoadedEvent and shown reversed,
 * newest first, so view position i maps to list index size-1-i. A quiz or question selection is
 * acted on only if the matching capability can be acquired for the user agent. Once acquired, the
 * selection updates the view and publishes a selection event before the capability is released.
 * Both capabilities are registered at start-up after the capability service is retained.
 */
package org.belritia.caile.modules.causalmap_quiz.controllers;

import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;

import org.belritia.caile.AbstractController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.belritia.caile.modules.causalmap_quiz.views.CausalMapQuizActivityView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;

/**
 * Handles selection of quizzes and questions in the quiz view
 */
public class CausalMapQuizActivityViewController extends AbstractController implements CausalMapQuizActivityView.Delegate {

    public final static String SELECT_QUIZZES_CAP = "view:select-quizzes";
    public final static String SELECT_QUESTIONS_CAP = "view:select-questions";
    private final CausalMapQuizActivityView quizView;
    private final CapabilityService capabilities;
    private List<QuizData> quizzes;
    /**
     * Index into quizzes in stored order, not the reversed order the view shows; -1 while nothing
     * is selected.
     */
    private int selectedQuizIndex;
    /**
     * Index into the selected quiz's graded answers; reset to -1 whenever the list or the selected
     * quiz changes.
     */
    private int selectedQuestionIndex;
    private final Activity activity;
    private final Agent userAgent;
    private final Capability selectQuizzesCapability;
    private final Capability selectQuestionsCapability;

    @Inject
    public CausalMapQuizActivityViewController(EventBusService bus, CapabilityService capabilities,
            CausalMapQuizActivityView quizView, Activity activity, @UserAgent Agent userAgent) {
        super(bus);
        this.capabilities = capabilities;
        this.quizView = quizView;
        this.activity = activity;
        this.userAgent = userAgent;
        quizzes = Lists.newArrayList();
        selectedQuizIndex = -1;
        selectedQuestionIndex = -1;
        // Capability names include the activity name, so each activity instance has its own pair.
        selectQuizzesCapability = Capability.getInstance(activity.getName(), SELECT_QUIZZES_CAP);
        selectQuestionsCapability = Capability.getInstance(activity.getName(), SELECT_QUESTIONS_CAP);
    }

    @Override
    public void quizSelected(final int quizIndex) {
        // If the capability cannot be acquired, the selection is ignored and nothing changes.
        if (capabilities.acquire(selectQuizzesCapability, userAgent)) {
            // Converts the view position back to a stored index: with 5 quizzes, position 0 is
            // index 4 and position 4 is index 0.
            selectedQuizIndex = quizzes.size() - 1 - quizIndex;
            selectedQuestionIndex = -1;
            // The view gets the view position, while the published event gets the stored index.
            quizView.setQuizzes(Lists.reverse(quizzes), quizIndex);
            bus.publish(new QuizUpdateProtocol.ActiveQuizSelectedEvent(activity, userAgent, quizzes
                    .get(selectedQuizIndex), selectedQuizIndex));
            capabilities.release(selectQuizzesCapability, userAgent);
        }
    }

    @Override
    public void questionSelected(final int questionIndex) {
        if (capabilities.acquire(selectQuestionsCapability, userAgent)) {
            // The question index refers to the graded answers of the quiz at selectedQuizIndex.
            selectedQuestionIndex = questionIndex;
            // Entities and links that CausalReasoner finds for this question in the selected
            // quiz's own map are the ones highlighted.
            List<Entity> questionEntities =
                    CausalReasoner.getEntitiesInAnswer(quizzes.get(selectedQuizIndex).getMap(),
                            quizzes.get(selectedQuizIndex).getGradedAnswers().get(selectedQuestionIndex)
                                    .getQuestion().getQuestion());
            List<CausalLink> questionLinks =
                    CausalReasoner.getLinksInAnswer(quizzes.get(selectedQuizIndex).getMap(),
                            quizzes.get(selectedQuizIndex).getGradedAnswers().get(selectedQuestionIndex)
                                    .getQuestion().getQuestion());
            quizView.highlightMapElements(questionEntities, questionLinks);
            bus.publish(new QuizUpdateProtocol.QuizQuestionSelectedEvent(activity, userAgent, quizzes
                    .get(selectedQuizIndex), selectedQuestionIndex));
            capabilities.release(selectQuestionsCapability, userAgent);
        }
    }

    /* Life cycle methods */
    @Override
    protected boolean canExit() {
        return true;
    }

    @Override
    protected void willExit(final AppLifeCycleProtocol.AppWillExitEvent e) {
        bus.publish(new AppLifeCycleProtocol.ReadyToExitEvent(this));
    }

    @Override
    protected void controllerStartUp() throws Exception {
        // Registration is needed before quizSelected and questionSelected can acquire these
        // capabilities.
        capabilities.retain();
        capabilities.register(selectQuestionsCapability);
        capabilities.register(selectQuizzesCapability);
    }

    @Override
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {}

    @Override
    protected void controllerShutDown() throws Exception {
        capabilities.release();
    }

    /* Event handlers */
    @Subscribe
    public void handleNewQuiz(final QuizUpdateProtocol.QuizAdministeredEvent event) {
        if (event.getActivity() != activity)
            return;
        // Takes a copy of the event's list and selects its newest quiz, which the view shows at
        // position 0.
        quizzes = Lists.newArrayList(event.getNewQuizList());
        selectedQuizIndex = quizzes.size() - 1;
        selectedQuestionIndex = -1;
        quizView.setQuizzes(Lists.reverse(quizzes), 0);
    }

    @Subscribe
    public void handleQuizzesLoaded(final QuizUpdateProtocol.QuizzesLoadedEvent event) {
        if (event.getActivity() != activity)
            return;
        // An empty loaded list leaves the current list, selection and view untouched.
        if (event.getQuizzes().size() == 0)
            return;
        quizzes = Lists.newArrayList(event.getQuizzes());
        selectedQuizIndex = quizzes.size() - 1;
        selectedQuestionIndex = -1;
        quizView.setQuizzes(Lists.reverse(quizzes), 0);
    }
}
