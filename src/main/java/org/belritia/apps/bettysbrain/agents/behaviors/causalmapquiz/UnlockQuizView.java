/*
 * Builds a behavior that makes the actor release both quiz view capabilities, question selection
 * and quiz selection, for the given quiz activity. This undoes LockQuizView.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiz;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.apps.bettysbrain.agents.behaviors.app.ReleaseCapabilities;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.services.CapabilityService;

public class UnlockQuizView {

    private UnlockQuizView() {
    }

    public static Behavior create(Agent actor, Activity quizActivity,
            CapabilityService capabilities) {
        List<Capability> capabilityList = Lists.newArrayList();
        // The two capability names and their activity scope must match those that LockQuizView
        // acquires, or the unlock would leave one capability held.
        capabilityList.add(Capability.getInstance(quizActivity.getName(), "view:select-questions"));
        capabilityList.add(Capability.getInstance(quizActivity.getName(), "view:select-quizzes"));

        return ReleaseCapabilities.create(actor, capabilityList, capabilities);
    }
}
