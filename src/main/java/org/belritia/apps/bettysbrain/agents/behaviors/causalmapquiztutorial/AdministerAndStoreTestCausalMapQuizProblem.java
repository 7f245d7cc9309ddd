/*
 * Runs two behaviors in order. The first shows a tutorial quiz problem and waits for its
 * submission. The second saves the submitted solution XML and its correctness to preferences under
 * the given key.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiztutorial;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PrefsService;

public class AdministerAndStoreTestCausalMapQuizProblem {

    private AdministerAndStoreTestCausalMapQuizProblem() {
    }

    public static Behavior create(EventBusService bus, Agent actor,
            CausalMapQuizProblem problem, Activity quizTutorialActivity,
            PrefsService prefs, String prefsKey) {
        List<Behavior> behaviors = Lists.newArrayList();
        behaviors.add(new AdministerCausalMapQuizProblem(bus, actor,
                problem,
                quizTutorialActivity));
        // The store step comes second, so it looks for the submission only after the problem has
        // been answered. It writes to prefsKey and to prefsKey plus ":is-correct".
        behaviors.add(
                new StoreCausalMapQuizProblemSolutionInPrefs(actor, prefs, problem, prefsKey));
        return new Sequence(behaviors
        );
    }
}
