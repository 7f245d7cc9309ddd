/*
 * Follows the same pattern as AdministerAndGradeReadingProblem. Here the second step saves the
 * submitted solution XML and its correctness into preferences under prefsKey, instead of writing a
 * grade to the blackboard.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.readingtutorial;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PrefsService;

public class AdministerAndStoreTestReadingProblem {

    private AdministerAndStoreTestReadingProblem() {}

    public static Behavior create(EventBusService bus, Agent actor, ReadingProblem problem, Activity readingTutorialActivity,
                                  PrefsService prefs, String prefsKey) {
        // The list is filled in run order. The storing step has to follow the administering step,
        // because it looks for the submission that the first step waits for.
        List<Behavior> behaviors = Lists.newArrayList();
        behaviors.add(new AdministerReadingProblem(bus, actor, problem, readingTutorialActivity));
        behaviors.add(new StoreReadingProblemSolutionInPrefs(actor, prefs, problem, prefsKey));
        return new Sequence(behaviors);
    }

}
