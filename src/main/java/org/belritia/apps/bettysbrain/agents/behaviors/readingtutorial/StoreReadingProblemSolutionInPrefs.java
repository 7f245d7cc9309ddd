/*
 * A dynamic behavior that waits for the actor's last reading-problem submission on the blackboard
 * and, once it is for this problem, saves it to preferences. The raw XML goes under prefsKey, and
 * "true" or "false" goes under prefsKey + ":is-correct". Until then, createBehavior returns a
 * fresh copy of itself so the blackboard is read again. Two SetPreference behaviors do the
 * writing, running in a Parallel that requires both to succeed.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.readingtutorial;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.behaviors.preferences.SetPreference;
import org.belritia.apps.bettysbrain.agents.sensors.readingtutorial.LastProblemSubmission;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.composites.Parallel;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemSolution;
import org.belritia.caile.services.PrefsService;

public class StoreReadingProblemSolutionInPrefs extends DynamicBehavior {

    /**
     * This is the sentinel returned when no submission is on the blackboard. The literal compared
     * below has to stay identical to it.
     */
    private static final String defaultValue = "____default____";

    private final PrefsService prefs;
    private final ReadingProblem problem;
    private final Agent actor;
    private final String prefsKey;

    public StoreReadingProblemSolutionInPrefs(Agent actor, PrefsService prefs, ReadingProblem problem, String prefsKey) {
        this.problem = problem;
        this.prefsKey = prefsKey;
        this.actor = actor;
        this.prefs = prefs;
    }

    @Override
    public Behavior createBehavior() {

        // StoreReadingProblemGradeOnBlackboard reads the same namespace and key.
        String solutionXml = context.blackboard.get(LastProblemSubmission.getNamespaceFor(actor),
                "last-reading-problem-submission-key", defaultValue);
        if (solutionXml.equals("____default____")) {
            return new StoreReadingProblemSolutionInPrefs(actor, prefs, problem, prefsKey);
        }

        try {
            StringReader reader = new StringReader(solutionXml);
            ReadingProblemSolution submission = ReadingProblemSolution.readXml(reader);

            reader.close();

            // A submission for a different problem id does not count, and a new copy keeps
            // polling.
            if (submission.getProblemId().equals(problem.getIdentifier())) {
                List<Behavior> behaviors = Lists.newArrayList();
                // The stored value is the XML string exactly as it was read from the blackboard,
                // not a re-serialized form of the parsed submission.
                behaviors.add(new SetPreference(prefs, prefsKey, solutionXml));
                // For example, with prefsKey "test1" and a correct answer, this writes
                // "test1:is-correct" = "true".
                behaviors.add(new SetPreference(prefs, prefsKey + ":is-correct", Boolean.toString(problem.isCorrect(submission))));

                // Both writes run under one Parallel with the ALL_SUCCEED completion policy, and
                // each SetPreference retains and releases the prefs service around its own write.
                return new Parallel(behaviors, Parallel.CompletionPolicy.ALL_SUCCEED);
            } else {
                return new StoreReadingProblemSolutionInPrefs(actor, prefs, problem, prefsKey);
            }
        } catch (XMLStreamException e) {
			// Throwables.propagate always throws, so the return null is never reached; it is there
			// only because the method has to return a value.
			Throwables.propagate(e);
			return null;
        }
    }
}
