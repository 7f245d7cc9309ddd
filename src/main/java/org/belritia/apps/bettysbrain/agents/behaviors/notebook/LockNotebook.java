package org.belritia.apps.bettysbrain.agents.behaviors.notebook;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.apps.bettysbrain.agents.behaviors.app.AcquireCapabilities;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.services.CapabilityService;

public class LockNotebook {

    private LockNotebook() {}

    public static Behavior create(Activity notebookActivity, Agent actor, CapabilityService capabilities) {
        // A fresh mutable list is built on each call, with edit before search, in the same order
        // UnlockNotebook uses.
        List<Capability> capabilityList = Lists.newArrayList();
        capabilityList.add(Capability.getInstance(notebookActivity.getName(), "view:notes-edit"));
        capabilityList.add(Capability.getInstance(notebookActivity.getName(), "view:notes-search"));
        return AcquireCapabilities.create(actor, capabilityList, capabilities);
    }

}
