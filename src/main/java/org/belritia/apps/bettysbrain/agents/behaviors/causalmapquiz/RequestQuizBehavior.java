/*
 * Publishes a request to generate a new quiz from the user's and the expert's causal maps. It then
 * waits until a quiz-administered reply answers that exact request.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiz;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizAdministrationProtocol;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class RequestQuizBehavior extends PublishAndWait {

    private final Activity quizActivity;
    private final CausalMap expertMap;
    private final CausalMap userMap;
    private final QuizData.QuizType quizType;
    private final String quizName;
    private final String entityGroupName;
    /**
     * Holds the request from the latest createEvent call, and replies are matched against it by
     * equality. It stays null until createEvent runs.
     */
    private QuizAdministrationProtocol.RequestGenerateNewQuizEvent sentEvent;

    public RequestQuizBehavior(EventBusService bus, Agent actor, Activity quizActivity,
            CausalMap userMap, CausalMap expertMap,
            QuizData.QuizType quizType, String quizName, String entityGroupName) {
        super(bus, actor);
        this.quizActivity = quizActivity;
        this.expertMap = expertMap;
        this.userMap = userMap;
        this.quizType = quizType;
        this.quizName = quizName;
        this.entityGroupName = entityGroupName;
    }

    @Override
    public Event createEvent() {
        // Each call builds a new event and overwrites sentEvent, so only a reply to the most
        // recent request ends the wait.
        this.sentEvent = new QuizAdministrationProtocol.RequestGenerateNewQuizEvent(quizActivity, userMap,
                expertMap, quizType, quizName, entityGroupName, actor);
        return sentEvent;
    }

    @Subscribe
    public void handleQuizAdministered(QuizUpdateProtocol.QuizAdministeredEvent event) {
        if (event.getInReplyTo().equals(sentEvent)) {
            done();
        }
    }
}
