/*
 * Raises a blackboard flag when a quiz on the given activity yields exactly one new quiz entry.
 * handleNewQuiz sets an atomic latch and sense drains it into the blackboard under the owner's
 * namespace. initialize must run first because it creates the latch.
 */
package org.belritia.apps.bettysbrain.agents.mentors.control.sensors;

import com.google.common.base.Joiner;

import java.util.concurrent.atomic.AtomicBoolean;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class PostQuizFeedbackSensor extends AbstractEventSensor {

    public static final String DELIVER_POST_QUIZ_FEEDBACK_KEY = "deliver-post-quiz-feedback-key";

    private final Activity causalQuizActivity;
    private AtomicBoolean newData;
    private final String namespace;

    public PostQuizFeedbackSensor(EventBusService bus, Activity causalQuizActivity, Agent owner) {
        super(bus);
        this.causalQuizActivity = causalQuizActivity;
        this.namespace = getNamespaceFor(owner);
    }

    @Override
    public void sense(BlackboardWriter nextState) {
        // Several qualifying events between two sense calls collapse into a single write, since
        // the latch only holds a boolean.
        if (newData.compareAndSet(true, false)) {
            nextState.set(namespace, DELIVER_POST_QUIZ_FEEDBACK_KEY, "true");
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        newData = new AtomicBoolean(false);
    }

    @Subscribe
    public void handleNewQuiz(QuizUpdateProtocol.QuizAdministeredEvent event) {
        // Events for other activities, or with zero or several new quiz entries, are ignored.
        if (event.getActivity().equals(causalQuizActivity) && event.getNewQuizList().size() == 1) {
            newData.set(true);
        }
    }

    public static String getNamespaceFor(Agent agent) {
        return Joiner.on(":").join(agent.getRole(), "post-quiz-feedback-sensor");
    }
}
