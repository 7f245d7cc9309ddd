/*
 * A dynamic behavior that grades the actor's last reading-problem submission. Each run of
 * createBehavior reads the submission XML from the blackboard in the actor's LastProblemSubmission
 * namespace and parses it. If the submission is for this problem, it stores
 * problem.isCorrect(submission) under the actor's role and blackboardKey. Until such a submission
 * appears, it returns a fresh copy of itself, so the check repeats.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.readingtutorial;

import java.io.StringReader;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.sensors.readingtutorial.LastProblemSubmission;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.conditions.Always;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemSolution;

public class StoreReadingProblemGradeOnBlackboard extends DynamicBehavior {

    /**
     * This is the sentinel returned by the blackboard lookup when nothing is stored. The literal
     * compared below has to stay identical to this value.
     */
    private static final String defaultValue = "____default____";

    private final ReadingProblem problem;
    private final Agent actor;
    private final String blackboardKey;

    public StoreReadingProblemGradeOnBlackboard(Agent actor, ReadingProblem problem, String blackboardKey) {
        this.problem = problem;
        this.blackboardKey = blackboardKey;
        this.actor = actor;
    }

    @Override
    public Behavior createBehavior() {

        String solutionXml = context.blackboard.get(LastProblemSubmission.getNamespaceFor(actor),
                "last-reading-problem-submission-key", defaultValue);
        if (solutionXml.equals("____default____")) {
            return new StoreReadingProblemGradeOnBlackboard(actor, problem, blackboardKey);
        }

        try {
            StringReader reader = new StringReader(solutionXml);
            ReadingProblemSolution submission = ReadingProblemSolution.readXml(reader);

            reader.close();

            if (submission.getProblemId().equals(problem.getIdentifier())) {
                // The grade is stored as a Boolean under the actor's role namespace, not under the
                // submission namespace it was read from.
                context.blackboard.set(actor.getRole(), blackboardKey, problem.isCorrect(submission));
                // Once the grade is stored, an Always(false) condition replaces the self-copy, so
                // no further copy of this behavior is created.
                return new Always(false);
            } else {
                // For example, if the last submission has a different problem id, a new copy is
                // returned and the blackboard is read again on its next run.
                return new StoreReadingProblemGradeOnBlackboard(actor, problem, blackboardKey);
            }
        } catch (XMLStreamException e) {
            // Malformed submission XML ends the behavior with an unchecked exception.
            throw new RuntimeException("Error reading XML of problem solution");
        }
    }

}
