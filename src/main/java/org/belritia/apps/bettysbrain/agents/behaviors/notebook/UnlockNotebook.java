package org.belritia.apps.bettysbrain.agents.behaviors.notebook;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.apps.bettysbrain.agents.behaviors.app.ReleaseCapabilities;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.services.CapabilityService;

public class UnlockNotebook {

    private UnlockNotebook() {}

    public static Behavior create(Activity notebookActivity, Agent actor, CapabilityService capabilities) {
        // Keep these two entries in step with LockNotebook so that the lock and unlock pair cover
        // the same capabilities; both are keyed by the activity's name.
        List<Capability> capabilityList = Lists.newArrayList();
        capabilityList.add(Capability.getInstance(notebookActivity.getName(), "view:notes-edit"));
        capabilityList.add(Capability.getInstance(notebookActivity.getName(), "view:notes-search"));
        return ReleaseCapabilities.create(actor, capabilityList, capabilities);
    }

}
