/*
 * Runs two behaviors in order. The first shows a quiz tutorial problem and waits for its solution
 * to be submitted. The second reads that submission and stores whether it is correct on the
 * actor's blackboard under the given key.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiztutorial;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.services.EventBusService;

public class AdministerAndGradeCausalMapQuizProblem {

    private AdministerAndGradeCausalMapQuizProblem() {
    }

    public static Behavior create(EventBusService bus, Agent actor,
            CausalMapQuizProblem problem, Activity causalReasoningTutorialActivity,
            String blackboardKey) {
        // Grading starts only after the problem step has finished.
        return new Sequence(
                new AdministerCausalMapQuizProblem(bus, actor, problem,
                        causalReasoningTutorialActivity),
                new StoreCausalMapQuizProblemGradeOnBlackboard(actor, problem, blackboardKey)
        );
    }
}
