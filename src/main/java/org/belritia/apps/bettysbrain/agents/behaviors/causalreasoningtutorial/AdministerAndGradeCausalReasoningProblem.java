/*
 * Builds a two-step behavior for one causal reasoning problem. An AdministerCausalReasoningProblem
 * shows the problem and waits for its submission, and then, inside a Sequence, a grading step
 * stores the result under blackboardKey.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalreasoningtutorial;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.services.EventBusService;

public class AdministerAndGradeCausalReasoningProblem {

   private AdministerAndGradeCausalReasoningProblem() {
   }

   public static Behavior create(EventBusService bus, Agent actor, CausalReasoningProblem problem, Activity causalReasoningTutorialActivity, String blackboardKey) {
      // Order matters here: the grading step reads the last submission, so it has to come after
      // administering.
      return
         new Sequence(
            new AdministerCausalReasoningProblem(bus, actor, problem, causalReasoningTutorialActivity),
            new StoreCausalReasoningProblemGradeOnBlackboard(actor, problem, blackboardKey));
   }
}
