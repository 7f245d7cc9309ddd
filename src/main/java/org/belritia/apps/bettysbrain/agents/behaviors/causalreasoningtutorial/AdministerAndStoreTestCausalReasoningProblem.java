/*
 * Builds a behavior that shows one causal reasoning problem, waits for its solution, then saves
 * that solution and whether it is correct into preferences. The two steps run in list order inside
 * a Sequence, and the second derives every preference key it writes from prefsKey.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalreasoningtutorial;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PrefsService;

public class AdministerAndStoreTestCausalReasoningProblem {




   private AdministerAndStoreTestCausalReasoningProblem() {
   }

   public static Behavior create(EventBusService bus, Agent actor, CausalReasoningProblem problem, Activity causalReasoningTutorialActivity, PrefsService prefs, String prefsKey) {
      List<Behavior> behaviors = Lists.newArrayList();

      behaviors.add(
         new AdministerCausalReasoningProblem(bus, actor, problem, causalReasoningTutorialActivity));

      // This step is added after administering so that the last submission it reads from the
      // blackboard can be the one for this problem.
      behaviors.add(new StoreCausalReasoningProblemSolutionInPrefs(
         actor, prefs, problem, prefsKey)
      );

      return new Sequence(behaviors);
   }
}
