/*
 * Builds a single behavior that acquires the nine view capabilities of one causal-map activity for
 * an actor. Each capability is keyed by the activity's name plus a fixed view action string, and
 * the full list goes to AcquireCapabilities. UnlockCausalMapActivityView builds the same nine keys
 * and passes them to ReleaseCapabilities.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmap;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.apps.bettysbrain.agents.behaviors.app.AcquireCapabilities;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.services.CapabilityService;

public class LockCausalMapActivityView {
    private LockCausalMapActivityView() {
        // no-op
    }

    public static Behavior create(Activity causalMapActivity, Agent actor, CapabilityService capabilities) {
        // These strings must stay identical to the ones in UnlockCausalMapActivityView and the
        // single-button decorators. Each capability is looked up by activity name and key, so a
        // mismatch would acquire one capability and release a different one.
        List<Capability> capabilityList = Lists.newArrayList();
        capabilityList.add(Capability.getInstance(causalMapActivity.getName(), "view:add-concepts"));
        capabilityList.add(Capability.getInstance(causalMapActivity.getName(),"view:add-links"));
        capabilityList.add(Capability.getInstance(causalMapActivity.getName(),"view:clear-link-markings"));
        capabilityList.add(Capability.getInstance(causalMapActivity.getName(),"view:delete-concept-cap"));
        capabilityList.add(Capability.getInstance(causalMapActivity.getName(),"view:delete-link-cap"));
        capabilityList.add(Capability.getInstance(causalMapActivity.getName(),"view:edit-link"));
        capabilityList.add(Capability.getInstance(causalMapActivity.getName(),"view:mark-links-correct"));
        capabilityList.add(Capability.getInstance(causalMapActivity.getName(),"view:mark-links-maybe-wrong"));
        capabilityList.add(Capability.getInstance(causalMapActivity.getName(),"view:move-objects-cap"));
        return AcquireCapabilities.create(actor, capabilityList, capabilities);
    }
}
