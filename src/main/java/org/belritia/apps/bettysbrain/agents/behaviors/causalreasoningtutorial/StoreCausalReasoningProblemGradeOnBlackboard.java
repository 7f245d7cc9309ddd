/*
 * Grades the actor's latest submission for one causal reasoning problem and writes the boolean
 * result to the blackboard. createBehavior reads the submission XML kept in the
 * LastProblemSubmission namespace for the actor. If none is there, or it is for another problem,
 * it returns a new instance with the same arguments, so the check is put off. When a matching
 * submission is found, it stores problem.isCorrect and returns Always(false).
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalreasoningtutorial;

import java.io.StringReader;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.sensors.causalreasoningtutorial.LastProblemSubmission;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.conditions.Always;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblemSolution;

public class StoreCausalReasoningProblemGradeOnBlackboard extends DynamicBehavior {

   /**
    * Sentinel returned by the blackboard lookup when no submission is stored. It is compared with
    * equals, so a stored string identical to it also counts as absent.
    */
   private static final String defaultValue = "____default____";

   private final CausalReasoningProblem problem;
   private final Agent actor;
   private final String blackboardKey;

   public StoreCausalReasoningProblemGradeOnBlackboard(Agent actor, CausalReasoningProblem problem, String blackboardKey) {
      this.problem = problem;
      this.blackboardKey = blackboardKey;
      this.actor = actor;
   }

   @Override
   public Behavior createBehavior() {
      String solutionXml = context.blackboard.get(LastProblemSubmission.getNamespaceFor(actor), "last-causal-reasoning-problem-submission-key", defaultValue);

      if (solutionXml.equals(defaultValue))
         return new StoreCausalReasoningProblemGradeOnBlackboard(actor, problem, blackboardKey);

      try {
         StringReader reader = new StringReader(solutionXml);
         CausalReasoningProblemSolution submission = CausalReasoningProblemSolution.readXml(reader);
         reader.close();
         if (submission.getProblemId().equals(problem.getIdentifier())) {
            // The grade is written under the actor's role, not under the submission namespace, so
            // readers must use actor.getRole() together with blackboardKey.
            context.blackboard.set(actor.getRole(), blackboardKey, problem.isCorrect(submission));
            return new Always(false);
         }
         else {
            return new StoreCausalReasoningProblemGradeOnBlackboard(actor, problem, blackboardKey);
         }
      }
      catch (XMLStreamException e) {
         throw new RuntimeException("Error reading XML of problem solution");
      }

   }

}
