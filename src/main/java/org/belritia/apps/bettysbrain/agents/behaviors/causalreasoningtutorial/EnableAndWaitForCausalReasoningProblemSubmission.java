/*
 * Releases the tutorial activity's view:submit-capability to the actor, then waits until that
 * activity reports a submission for the given problem. Unlike AdministerCausalReasoningProblem it
 * publishes no event to show the problem. It only makes the capability call on initialization and
 * listens for SolutionSubmittedEvent.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalreasoningtutorial;

import com.google.common.base.Throwables;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.actions.WaitForEvent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.causalreasoningtutorial.protocols.CausalReasoningTutorialCommandProtocol;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;

public class EnableAndWaitForCausalReasoningProblemSubmission extends WaitForEvent {
   private final CapabilityService capabilities;
   private final Agent actor;
   private final Activity causalReasoningTutorialActivity;
   private final CausalReasoningProblem problem;



   public EnableAndWaitForCausalReasoningProblemSubmission(EventBusService bus, CapabilityService capabilities, Agent actor, Activity causalReasoningTutorialActivity, CausalReasoningProblem problem) {
      super(bus);
      this.capabilities = capabilities;
      this.actor = actor;
      this.causalReasoningTutorialActivity = causalReasoningTutorialActivity;
      this.problem = problem;
   }

   @Override
   public void onInitialize() {
      super.onInitialize();
      try {
         // retain() is called before release(), and any exception it throws is rethrown unchecked
         // through Throwables.propagate.
         capabilities.retain();
      } catch (Exception e) {
         Throwables.propagate(e);
      }
      // The capability is looked up by the activity's name plus the fixed id
      // view:submit-capability, so the release is scoped to this tutorial activity.
      capabilities.release(Capability.getInstance(causalReasoningTutorialActivity.getName(),"view:submit-capability"), actor);
   }

   @Subscribe
   public void handleSolutionSubmitted(CausalReasoningTutorialCommandProtocol.SolutionSubmittedEvent event) {
      // Only the activity and the problem id are matched; the submitting agent is not checked.
      if (event.getActivity().equals(causalReasoningTutorialActivity) &&
         event.getSolution().getProblemId().equals(problem.getIdentifier())){
         done();
      }
   }

}
