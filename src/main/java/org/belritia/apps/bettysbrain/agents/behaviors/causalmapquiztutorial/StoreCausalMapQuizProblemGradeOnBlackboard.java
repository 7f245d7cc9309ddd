/*
 * Reads the actor's last quiz problem submission from the blackboard. Once the submission is for
 * the given problem, it writes whether the answer is correct to the actor's role namespace under
 * blackboardKey. Until then, createBehavior returns a fresh copy of itself, so the dynamic
 * behavior keeps looking.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiztutorial;

import java.io.StringReader;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.sensors.causalmapquiztutorial.LastProblemSubmission;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.conditions.Always;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblemSolution;

public class StoreCausalMapQuizProblemGradeOnBlackboard extends DynamicBehavior {

    /**
     * This is the sentinel that the blackboard lookup returns when no submission is stored. A
     * submission whose text equals it would be treated as absent.
     */
    private final static String defaultValue = "____default____";
    private final CausalMapQuizProblem problem;
    private final Agent actor;
    private final String blackboardKey;

    public StoreCausalMapQuizProblemGradeOnBlackboard(Agent actor, CausalMapQuizProblem problem,
            String blackboardKey) {
        this.problem = problem;
        this.blackboardKey = blackboardKey;
        this.actor = actor;
    }

    @Override
    public Behavior createBehavior() {
        String solutionXml = context.blackboard.get(
                LastProblemSubmission.getNamespaceFor(actor),
                "last-quiz-problem-submission-key", defaultValue);
        if (solutionXml.equals(defaultValue)) {
            // No submission exists yet, so a new instance with the same arguments becomes the
            // child and repeats the lookup when it is created.
            return new StoreCausalMapQuizProblemGradeOnBlackboard(actor, problem, blackboardKey);
        }
        try {
            StringReader reader = new StringReader(solutionXml);
            CausalMapQuizProblemSolution submission = CausalMapQuizProblemSolution
                    .readXml(reader);
            reader.close();
            if (submission.getProblemId().equals(problem.getIdentifier())) {
                context.blackboard.set(actor.getRole(), blackboardKey, problem.isCorrect(submission));
                // After the grade is stored, the child is Always(false) rather than another copy,
                // so the lookup stops.
                return new Always(false);
            } else {
                // A stored submission for another problem is treated like no submission and is
                // retried.
                return new StoreCausalMapQuizProblemGradeOnBlackboard(actor, problem, blackboardKey);
            }
        } catch (XMLStreamException e) {
            throw new RuntimeException("Error reading XML of problem solution");
        }
    }
}
