/*
 * Waits, without sending any command, until the given actor adds a causal link in the given
 * causal-map activity. handleCausalLinkAdded calls done() on the first matching
 * CausalLinkAddedEvent.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmap;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.WaitForEvent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class WaitForCausalLinkAdd extends WaitForEvent {
    private final Activity causalMapActivity;
    /**
     * The actor is stored here because WaitForEvent's constructor takes only the event bus.
     */
    private final Agent actor;

    public WaitForCausalLinkAdd(EventBusService eventBus, Activity causalMapActivity, Agent actor) {
        super(eventBus);
        this.causalMapActivity = causalMapActivity;
        this.actor = actor;
    }

    @Subscribe
    public void handleCausalLinkAdded(CausalMapUpdateProtocol.CausalLinkAddedEvent event) {
        // Links added by other agents or in other activities are ignored, and the wait goes on.
        if (event.getActivity().equals(causalMapActivity) && event.getActor().equals(actor)) {
            done();
        }
    }
}
