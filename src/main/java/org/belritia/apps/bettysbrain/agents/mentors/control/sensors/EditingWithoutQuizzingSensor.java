/*
 * Counts causal-map edits made since the last quiz on one activity and, once four accumulate,
 * raises a one-time blackboard flag asking for feedback. Event handlers bump or reset the counter
 * and call checkFeedbackFlag, which sets the newData latch and persists a delivered marker; sense
 * later drains the latch into the blackboard. Because initialize reads the marker back, a store
 * that already holds it keeps the flag from firing again. initialize must precede any event or
 * sense call, as it creates the latch.
 */
package org.belritia.apps.bettysbrain.agents.mentors.control.sensors;

import com.google.common.base.Joiner;

import java.util.concurrent.atomic.AtomicBoolean;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;

public class EditingWithoutQuizzingSensor extends AbstractEventSensor {

    public static final String FEEDBACK_DELIVERED_KEY = "editing-without-quizzing-sensor:feedback-delivered-key";
    public static final String DELIVER_EDITING_WITHOUT_QUIZZING_FEEDBACK_KEY = "deliver-editing-without-quizzing-feedback-key";

    private final PersistenceService store;
    private int numEditsSinceQuiz;
    private final String namespace;
    private final Activity quizActivity;
    private AtomicBoolean newData;
    private boolean feedbackDelivered;

    public EditingWithoutQuizzingSensor(Agent owner, BehaviorUtils utils) {
        super(utils.bus);
        this.store = utils.store;
        quizActivity = utils.quizActivity;
        this.namespace = getNamespaceFor(owner);
    }

    @Override
    public void initialize() {
        super.initialize();
        numEditsSinceQuiz = 0;
        newData = new AtomicBoolean(false);
        feedbackDelivered = false;
        // A missing key leaves the flag false; stored text other than "true" in any letter case
        // also parses to false.
        try {
            String feedbackDeliveredString = store.getValue(FEEDBACK_DELIVERED_KEY);
            if (feedbackDeliveredString != null) {
                feedbackDelivered = Boolean.parseBoolean(feedbackDeliveredString);
            }
        } catch (PersistenceException e) {
            throw new RuntimeException("Unable to save data in ITS CausalMap Statistics Sensor\n"
                    + e.getMessage());
        }
    }

    @Override
    public void sense(BlackboardWriter nextState) {
        // compareAndSet clears the latch while reading it, so each trigger gives exactly one
        // blackboard write.
        if (newData.compareAndSet(true, false)) {
            nextState.set(namespace, DELIVER_EDITING_WITHOUT_QUIZZING_FEEDBACK_KEY, "true");
        }
    }

    @Subscribe
    public void handleEntityDeleted(CausalMapUpdateProtocol.EntityDeletedEvent event) {
        // An entity deletion counts as an edit only if it removed at least one causal link.
        if (event.getCausalLinks().size() > 0) {
            numEditsSinceQuiz++;
            checkFeedbackFlag();
        }
    }

    @Subscribe
    public void handleCausalLinkAdded(CausalMapUpdateProtocol.CausalLinkAddedEvent event) {
        numEditsSinceQuiz++;
        checkFeedbackFlag();
    }

    @Subscribe
    public void handleCausalLinkDeleted(CausalMapUpdateProtocol.CausalLinkDeletedEvent event) {
        numEditsSinceQuiz++;
        checkFeedbackFlag();
    }

    @Subscribe
    public void handleCausalLinkSignChanged(CausalMapUpdateProtocol.CausalLinkSignChangedEvent event) {
        numEditsSinceQuiz++;
        checkFeedbackFlag();
    }

    @Subscribe
    public void handleNewQuiz(QuizUpdateProtocol.QuizAdministeredEvent event) {
        if (event.getActivity().equals(quizActivity)) {
            numEditsSinceQuiz = 0;
        }
    }

    private void checkFeedbackFlag() {
        // Example: the fourth edit after a quiz brings the count to 4 and fires; a quiz after
        // three edits resets it to 0 instead. Once fired, further edits never fire again.
        if (!feedbackDelivered && numEditsSinceQuiz >= 4) {
            newData.set(true);
            feedbackDelivered = true;
            try {
                // Persisting lets initialize restore the marker on a later run; if saving fails,
                // the in-memory flags are already set.
                store.setValue(FEEDBACK_DELIVERED_KEY, "true");
            } catch (PersistenceException e) {
                throw new RuntimeException("error while saving feedback delivered in "
                        + "EditingWithoutQuizzingSensor");
            }
        }
    }

    public static String getNamespaceFor(Agent agent) {
        return Joiner.on(":").join(agent.getRole(), "its-causal-map-statistics-sensor");
    }
}
