/*
 * Builds one behavior that releases three app-view capabilities for an actor at once: the
 * add-note, tab and conversation-request capabilities from AppViewController, handed to
 * ReleaseCapabilities as a list.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.apps.bettysbrain.controllers.AppViewController;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.services.CapabilityService;

public class UnlockAppView {
    private UnlockAppView() {
    }

    public static Behavior create(Agent actor, CapabilityService capabilities) {
        // A fresh mutable list is made on each call, so separate create calls never share a list.
        List<Capability> capabilityList = Lists.newArrayList();
        capabilityList.add(AppViewController.ADD_NOTE_CAP);
        capabilityList.add(AppViewController.TAB_CAP);
        capabilityList.add(AppViewController.CONVO_REQ_CAP);
        return ReleaseCapabilities.create(actor, capabilityList, capabilities);
    }
}
