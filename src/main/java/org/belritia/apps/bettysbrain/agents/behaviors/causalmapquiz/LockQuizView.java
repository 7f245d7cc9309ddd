/*
 * Builds a behavior that makes the actor acquire the two quiz view capabilities, question
 * selection and quiz selection, for the given quiz activity. UnlockQuizView releases the same
 * pair.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmapquiz;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.apps.bettysbrain.agents.behaviors.app.AcquireCapabilities;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.services.CapabilityService;

public class LockQuizView {

    private LockQuizView() {
    }

    public static Behavior create(Agent actor, Activity quizActivity,
            CapabilityService capabilities) {
        List<Capability> capabilityList = Lists.newArrayList();
        // Capabilities are scoped by the quiz activity's name, so locking one quiz activity leaves
        // the others untouched.
        capabilityList.add(Capability.getInstance(quizActivity.getName(), "view:select-questions"));
        capabilityList.add(Capability.getInstance(quizActivity.getName(), "view:select-quizzes"));

        return AcquireCapabilities.create(actor, capabilityList, capabilities);
    }
}
