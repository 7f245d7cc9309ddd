/*
 * Saves the actor's latest submission for one causal reasoning problem into preferences, together
 * with its correctness. createBehavior reads the submission XML from the blackboard namespace kept
 * by LastProblemSubmission and parses it. When its problem id matches, it returns a Parallel of
 * two SetPreference steps. With no submission, or one for a different problem, it returns a new
 * instance with the same arguments instead.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalreasoningtutorial;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.behaviors.preferences.SetPreference;
import org.belritia.apps.bettysbrain.agents.sensors.causalreasoningtutorial.LastProblemSubmission;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.composites.Parallel;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblemSolution;
import org.belritia.caile.services.PrefsService;

public class StoreCausalReasoningProblemSolutionInPrefs extends DynamicBehavior {

   /**
    * Fallback for the blackboard read; getting it back means no submission has been recorded yet.
    */
   private static final String defaultValue = "____default____";

   private final PrefsService prefs;
   private final CausalReasoningProblem problem;
   private final Agent actor;
   private final String prefsKey;

   public StoreCausalReasoningProblemSolutionInPrefs(Agent actor, PrefsService prefs, CausalReasoningProblem problem, String prefsKey) {
      this.problem = problem;
      this.prefsKey = prefsKey;
      this.actor = actor;
      this.prefs = prefs;
   }

   @Override
   public Behavior createBehavior() {
      String solutionXml = context.blackboard.get(LastProblemSubmission.getNamespaceFor(actor), "last-causal-reasoning-problem-submission-key", defaultValue);

      if (solutionXml.equals(defaultValue))
         return new StoreCausalReasoningProblemSolutionInPrefs(actor, prefs, problem, prefsKey);

      try {
         StringReader reader = new StringReader(solutionXml);
         CausalReasoningProblemSolution submission = CausalReasoningProblemSolution.readXml(reader);
         reader.close();
         if (submission.getProblemId().equals(problem.getIdentifier())) {

            List<Behavior> behaviors = Lists.newArrayList();
            // The raw XML is stored, not the parsed object, so the preference holds exactly the
            // submitted text.
            behaviors.add(new SetPreference(prefs, prefsKey, solutionXml));
            // The grade goes under a derived key. For prefsKey "test-1", a correct answer stores
            // "true" under "test-1:is-correct" and a wrong one stores "false".
            behaviors.add(new SetPreference(prefs, prefsKey + ":is-correct", Boolean.toString(problem.isCorrect(submission))));

            Parallel parallel = new Parallel(behaviors, Parallel.CompletionPolicy.ALL_SUCCEED);

            return parallel;
         }
         else {
            return new StoreCausalReasoningProblemSolutionInPrefs(actor, prefs, problem, prefsKey);
         }

      }
      catch (XMLStreamException e) {
         // Throwables.propagate always throws, wrapping the checked XMLStreamException in a
         // RuntimeException, so the return after the catch is never reached.
         Throwables.propagate(e);
      }
       return null;

   }

}
