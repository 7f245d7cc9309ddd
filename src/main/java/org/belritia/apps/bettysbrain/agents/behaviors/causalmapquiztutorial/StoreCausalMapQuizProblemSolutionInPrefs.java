/*
 * Reads the actor's last quiz problem submission from the blackboard. Once the submission belongs
 * to the given problem, it stores the raw solution XML and its correctness in preferences. While
 * no matching submission exists, createBehavior returns a fresh copy of itself with the same
 * arguments.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiztutorial;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.behaviors.preferences.SetPreference;
import org.belritia.apps.bettysbrain.agents.sensors.causalmapquiztutorial.LastProblemSubmission;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.composites.Parallel;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblemSolution;
import org.belritia.caile.services.PrefsService;

public class StoreCausalMapQuizProblemSolutionInPrefs extends DynamicBehavior {

    /**
     * This is the marker for a missing blackboard entry, checked by equality against the value
     * read.
     */
    private final static String defaultValue = "____default____";
    private final PrefsService prefs;
    private final CausalMapQuizProblem problem;
    private final Agent actor;
    private final String prefsKey;

    public StoreCausalMapQuizProblemSolutionInPrefs(Agent actor, PrefsService prefs,
            CausalMapQuizProblem problem,
            String prefsKey) {
        this.problem = problem;
        this.prefsKey = prefsKey;
        this.actor = actor;
        this.prefs = prefs;
    }

    @Override
    public Behavior createBehavior() {
        String solutionXml = context.blackboard.get(
                LastProblemSubmission.getNamespaceFor(actor),
                "last-quiz-problem-submission-key", defaultValue);
        if (solutionXml.equals(defaultValue)) {
            // Nothing is stored yet, so a new copy is returned and reads the blackboard again.
            return new StoreCausalMapQuizProblemSolutionInPrefs(actor, prefs, problem, prefsKey);
        }
        try {
            StringReader reader = new StringReader(solutionXml);
            CausalMapQuizProblemSolution submission = CausalMapQuizProblemSolution
                    .readXml(reader);
            reader.close();
            if (submission.getProblemId().equals(problem.getIdentifier())) {
                List<Behavior> behaviors = Lists.newArrayList();
                // Two preferences are written: the XML under prefsKey, and the correctness under
                // prefsKey with ":is-correct" appended. For example, with prefsKey "q1" the keys
                // are "q1" and "q1:is-correct", the second holding "true" or "false".
                behaviors.add(new SetPreference(prefs, prefsKey, solutionXml));
                behaviors.add(new SetPreference(prefs, prefsKey + ":is-correct", Boolean.toString(
                        problem.isCorrect(submission)
                )));
                // Both writes run in parallel, with ALL_SUCCEED passed as the completion policy.
                return new Parallel(behaviors, Parallel.CompletionPolicy.ALL_SUCCEED);
            } else {
                // A stored submission for a different problem also leads to a retry with a fresh
                // copy.
                return new StoreCausalMapQuizProblemSolutionInPrefs(actor, prefs, problem, prefsKey);
            }
        } catch (XMLStreamException e) {
            Throwables.propagate(e);
            // Throwables.propagate always throws, so this null return exists only because every
            // path of the method must return a value.
            return null;
        }
    }
}
