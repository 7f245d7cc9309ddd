/*
 * Chains two behaviors in a Sequence. The first shows the reading problem to the actor and waits
 * for its solution. The second grades the latest submission and stores the result on the
 * blackboard under the given key.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.readingtutorial;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.services.EventBusService;

public class AdministerAndGradeReadingProblem {

    private AdministerAndGradeReadingProblem() {}

    public static Behavior create(EventBusService bus, Agent actor, ReadingProblem problem,
                                  Activity causalReasoningTutorialActivity, String blackboardKey) {
        // The order matters: grading reads the last submission from the blackboard, so it has to
        // run after the problem has been answered.
        return new Sequence(
                new AdministerReadingProblem(bus, actor, problem, causalReasoningTutorialActivity),
                new StoreReadingProblemGradeOnBlackboard(actor, problem, blackboardKey));
    }

}
