/*
 * Publishes a command to show a problem in the quiz tutorial activity. It then waits until a
 * solution to that same problem is submitted in that activity.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiztutorial;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalmapquiztutorial.protocols.CausalMapQuizTutorialCommandProtocol;
import org.belritia.caile.services.EventBusService;

public class AdministerCausalMapQuizProblem extends PublishAndWait {

    private final CausalMapQuizProblem problem;
    private final Activity causalMapQuizTutorialActivity;

    public AdministerCausalMapQuizProblem(EventBusService bus, Agent actor,
            CausalMapQuizProblem problem, Activity causalMapQuizTutorialActivity) {
        super(bus, actor);
        this.problem = problem;
        this.causalMapQuizTutorialActivity = causalMapQuizTutorialActivity;
    }

    @Override
    protected Event createEvent() {
        // The event carries the activity, the problem, and the actor inherited from
        // PublishAndWait.
        return new CausalMapQuizTutorialCommandProtocol.ShowProblemEvent(causalMapQuizTutorialActivity, actor,
                problem);
    }

    @Subscribe
    public void handleSolutionSubmitted(CausalMapQuizTutorialCommandProtocol.SolutionSubmittedEvent event) {
        // The problem is matched by equality on the problem object, not by identifier. A
        // submission from any actor ends the wait, because the actor is not checked.
        if (event.getActivity().equals(causalMapQuizTutorialActivity) &&
                event.getProblem().equals(problem)) {
            done();
        }
    }
}
