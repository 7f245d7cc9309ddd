/*
 * Builds one behavior that acquires the app view's tab and conversation-request capabilities
 * through AcquireCapabilities. It also adds the add-note capability when asked.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.apps.bettysbrain.controllers.AppViewController;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.services.CapabilityService;

public class LockAppView {
    private LockAppView() {
    }

    public static Behavior create(final Agent actor, final CapabilityService capabilities, final boolean lockNotes) {
        List<Capability> capabilityList = Lists.newArrayList();
        capabilityList.add(AppViewController.TAB_CAP);
        capabilityList.add(AppViewController.CONVO_REQ_CAP);
        // lockNotes decides between two and three capabilities; with false, the add-note control
        // is left out of the lock.
        if (lockNotes) {
            capabilityList.add(AppViewController.ADD_NOTE_CAP);
        }

        return AcquireCapabilities.create(actor, capabilityList, capabilities);
    }
}
