/*
 * Publishes a ShowProblemEvent for the problem in the reading tutorial activity on behalf of the
 * actor, then waits until a SolutionSubmittedEvent arrives for the same activity and problem.
 * PublishAndWait does the publishing through createEvent; this class only builds the event and
 * decides when to call done().
 */
package org.belritia.apps.bettysbrain.agents.behaviors.readingtutorial;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.protocols.ReadingTutorialCommandProtocol;
import org.belritia.caile.services.EventBusService;

public class AdministerReadingProblem extends PublishAndWait {

    private final ReadingProblem problem;
    private final Activity readingTutorialActivity;

    public AdministerReadingProblem(EventBusService bus,
                                    Agent actor,
                                    ReadingProblem problem,
                                    Activity readingTutorialActivity) {
    	super(bus, actor);
        this.problem = problem;
        this.readingTutorialActivity = readingTutorialActivity;
    }

	@Override
	protected Event createEvent() {
		// The actor field is inherited from PublishAndWait and is set by the super constructor.
		return new ReadingTutorialCommandProtocol.ShowProblemEvent(readingTutorialActivity, actor, problem);
	}

    @Subscribe
    public void handleSolutionSubmitted(ReadingTutorialCommandProtocol.SolutionSubmittedEvent event) {
        // This check matches on problem equality rather than on problem id, and it does not check
        // who made the submission.
        if (event.getActivity().equals(readingTutorialActivity) &&
                event.getProblem().equals(problem)) {
            done();
        }
    }

}
