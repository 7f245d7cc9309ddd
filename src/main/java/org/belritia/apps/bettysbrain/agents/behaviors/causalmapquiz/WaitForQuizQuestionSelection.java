/*
 * Waits on the event bus until a given user selects a given question of a given quiz in the quiz
 * activity, then finishes.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiz;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.WaitForEvent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class WaitForQuizQuestionSelection extends WaitForEvent {

    private final Activity quizActivity;
    private final Agent userAgent;
    private final QuizData quizData;
    private final int questionIndex;

    public WaitForQuizQuestionSelection(EventBusService bus, Activity quizActivity,
            Agent userAgent,
            QuizData quizData, int questionIndex) {
        super(bus);
        this.quizActivity = quizActivity;
        this.userAgent = userAgent;
        this.quizData = quizData;
        this.questionIndex = questionIndex;
    }

    @Subscribe
    public void handleQuizQuestionSelected(QuizUpdateProtocol.QuizQuestionSelectedEvent event) {
        // All four must match. The quiz is compared by identifier rather than as an object, so any
        // QuizData with the same identifier counts. For example, with questionIndex 2, selecting
        // question 1, or question 2 of another quiz, keeps the wait running.
        if (event.getActivity().equals(quizActivity) &&
                event.getActor().equals(userAgent) &&
                event.getQuiz().getIdentifier().equals(quizData.getIdentifier()) &&
                event.getSelectedQuestionIndex() == questionIndex) {
            done();
        }
    }
}
