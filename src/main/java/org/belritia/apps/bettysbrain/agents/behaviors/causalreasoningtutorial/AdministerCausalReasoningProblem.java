/*
 * Asks the tutorial activity to show one problem to the actor, and stays active until a solution
 * for that same problem is submitted in that same activity. createEvent supplies the
 * ShowProblemEvent for the PublishAndWait base, and the subscribed handler calls done() on a
 * match.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalreasoningtutorial;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.causalreasoningtutorial.protocols.CausalReasoningTutorialCommandProtocol;
import org.belritia.caile.services.EventBusService;

public class AdministerCausalReasoningProblem extends PublishAndWait {

   private final CausalReasoningProblem problem;
   private final Activity causalReasoningTutorialActivity;

   public AdministerCausalReasoningProblem(EventBusService bus, Agent actor, CausalReasoningProblem problem, Activity causalReasoningTutorialActivity) {
      super(bus, actor);
      this.problem = problem;
      this.causalReasoningTutorialActivity = causalReasoningTutorialActivity;
   }

   @Override
   protected Event createEvent() {
      return new CausalReasoningTutorialCommandProtocol.ShowProblemEvent(causalReasoningTutorialActivity, actor, problem);
   }

   @Subscribe
   public void handleSolutionSubmitted(CausalReasoningTutorialCommandProtocol.SolutionSubmittedEvent event) {
      // Both checks are needed: a submission from another tutorial activity, or one for a
      // different problem id, is ignored and the behavior keeps waiting.
      if (event.getActivity().equals(causalReasoningTutorialActivity) &&
         event.getSolution().getProblemId().equals(problem.getIdentifier())) {
         done();
      }
   }
}
