/*
 * Releases the submit capability of the quiz tutorial activity for the actor when it starts. It
 * then waits until a solution for the given problem is submitted in that activity.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiztutorial;

import com.google.common.base.Throwables;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.actions.WaitForEvent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalmapquiztutorial.protocols.CausalMapQuizTutorialCommandProtocol;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;

public class EnableAndWaitForCausalMapQuizProblemSubmission extends WaitForEvent {

    private final CapabilityService capabilities;
    private final Agent actor;
    private final Activity causalMapQuizTutorialActivity;
    private final CausalMapQuizProblem problem;

    public EnableAndWaitForCausalMapQuizProblemSubmission(EventBusService bus,
            CapabilityService capabilities, Agent actor, Activity causalMapQuizTutorialActivity,
            CausalMapQuizProblem problem) {
        super(bus);
        this.capabilities = capabilities;
        this.actor = actor;
        this.causalMapQuizTutorialActivity = causalMapQuizTutorialActivity;
        this.problem = problem;
    }

    @Override
    public void onInitialize() {
        // Unlike DynamicRequestQuiz, this class runs the parent's initialize first, before it
        // retains the capability service and releases the capability.
        super.onInitialize();
        try {
            capabilities.retain();
        } catch (Exception e) {
            // A checked exception from retain is rethrown unchecked. In that case the release
            // below is never reached.
            Throwables.propagate(e);
        }
        // Releasing this capability is what enables submission. Nothing in this class acquires it
        // again.
        capabilities.release(Capability
                        .getInstance(causalMapQuizTutorialActivity.getName(), "view:submit-capability"),
                actor);
    }

    @Subscribe
    public void handleSolutionSubmitted(CausalMapQuizTutorialCommandProtocol.SolutionSubmittedEvent event) {
        // Matches on the submission's problem identifier, unlike AdministerCausalMapQuizProblem,
        // which compares problem objects.
        if (event.getActivity().equals(causalMapQuizTutorialActivity) &&
                event.getSubmission().getProblemId().equals(problem.getIdentifier())) {
            done();
        }
    }
}
