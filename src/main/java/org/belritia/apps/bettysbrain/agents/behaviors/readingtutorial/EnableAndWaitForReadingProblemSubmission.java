/*
 * Releases the reading tutorial activity's "view:submit-capability" to the actor, then waits on
 * the event bus for a submission to that activity whose problem id matches the given problem.
 * Unlike AdministerReadingProblem, it does not publish the problem itself; it only opens
 * submission and waits.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.readingtutorial;

import com.google.common.base.Throwables;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.actions.WaitForEvent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.protocols.ReadingTutorialCommandProtocol;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;

public class EnableAndWaitForReadingProblemSubmission extends WaitForEvent {

    private final CapabilityService capabilities;
    private final Agent actor;
    private final Activity readingTutorialActivity;
    private final ReadingProblem problem;

    public EnableAndWaitForReadingProblemSubmission(EventBusService bus, CapabilityService capabilities, Agent actor, Activity readingTutorialActivity, ReadingProblem problem) {
    	super(bus);
        this.capabilities = capabilities;
        this.actor = actor;
        this.readingTutorialActivity = readingTutorialActivity;
        this.problem = problem;
    }

    @Override
    public void onInitialize() {
        // super.onInitialize() runs first so that this override does not skip the base class's own
        // setup.
        super.onInitialize();
        try {
            // retain() comes before the release call on the service. A checked failure is rethrown
            // unchecked via Throwables.propagate, which keeps the release from running.
            capabilities.retain();
        } catch (Exception e) {
        	Throwables.propagate(e);
        }
        capabilities.release(Capability.getInstance(readingTutorialActivity.getName(), "view:submit-capability"), actor);
    }

    @Subscribe
    public void handleSolutionSubmitted(ReadingTutorialCommandProtocol.SolutionSubmittedEvent event) {
        // Matching compares the submission's problem id with the problem's identifier, so a
        // different problem object with the same id also ends the wait. The submitter is not
        // checked.
        if (event.getActivity().equals(readingTutorialActivity) &&
                event.getSubmission().getProblemId().equals(problem.getIdentifier())) {
            done();
        }
    }

}
