/*
 * Builds the quiz request behavior when it starts rather than when it is constructed, so the
 * request uses the user's causal map as it stands at that point. The reader service is retained on
 * initialize before the parent's own initialization runs. It is released on terminate, so it is
 * held for the whole run.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiz;

import com.google.common.base.Throwables;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.services.CausalMapReaderService;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;

public class DynamicRequestQuiz extends DynamicBehavior {

    private final BehaviorUtils utils;
    private final Agent actor;
    private final CausalMapReaderService userMap;
    private final CausalMap expertMap;
    private final QuizData.QuizType quizType;
    private final String quizName;
    private final String entityGroupName;

    public DynamicRequestQuiz(BehaviorUtils utils, Agent actor, CausalMapReaderService userMap,
            CausalMap expertMap,
            QuizData.QuizType quizType, String quizName, String entityGroupName) {
        this.utils = utils;
        this.actor = actor;
        this.userMap = userMap;
        this.expertMap = expertMap;
        this.quizType = quizType;
        this.quizName = quizName;
        this.entityGroupName = entityGroupName;
    }

    @Override
    public Behavior createBehavior() {
        // The user's map is fetched from the reader service here, at creation time, rather than
        // stored at construction.
        return utils
                .requestQuiz(actor, userMap.getMap(), expertMap, quizType, quizName, entityGroupName);
    }

    @Override
    public void onInitialize() {
        try {
            userMap.retain();
            super.onInitialize();
        } catch (Exception e) {
            // Any checked exception from retain or from the parent's initialize is rethrown
            // unchecked through Guava's Throwables.propagate.
            Throwables.propagate(e);
        }
    }

    @Override
    public void onTerminate(Status status) {
        try {
            // Release comes before the parent's termination. If release throws, super.onTerminate
            // is skipped and the exception propagates.
            userMap.release();
            super.onTerminate(status);
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }
}
