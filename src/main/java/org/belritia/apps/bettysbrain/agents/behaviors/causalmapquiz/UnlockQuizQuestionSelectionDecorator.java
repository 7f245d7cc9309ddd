/*
 * Wraps a behavior so that the actor releases the question-selection capability of the quiz
 * activity before the target runs and acquires it again afterwards.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiz;

import org.belritia.apps.bettysbrain.agents.behaviors.app.AcquireCapability;
import org.belritia.apps.bettysbrain.agents.behaviors.app.ReleaseCapability;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.decorators.BeforeAndAfterDecorator;
import org.belritia.caile.services.CapabilityService;

public class UnlockQuizQuestionSelectionDecorator extends BeforeAndAfterDecorator {

    public UnlockQuizQuestionSelectionDecorator(Behavior target, Agent actor, Activity quizActivity,
            CapabilityService capabilities) {
        // AfterPolicy.ALWAYS is passed for the re-acquire step. Only the question-selection
        // capability is toggled; the quiz-selection capability is left as it was.
        super(
                new ReleaseCapability(actor, capabilities, Capability.getInstance(quizActivity.getName(),
                        "view:select-questions")),
                target,
                new AcquireCapability(actor, capabilities, Capability.getInstance(quizActivity.getName(),
                        "view:select-questions")),
                BeforeAndAfterDecorator.AfterPolicy.ALWAYS
        );
    }
}
