/*
 * Waits, without sending a command, until the given actor adds a concept to the given causal-map
 * activity. handleConceptAdded calls done() on the first EntityAddedEvent that matches both.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmap;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.WaitForEvent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class WaitForConceptAdd extends WaitForEvent {
    private final Activity causalMapActivity;
    /**
     * The actor is stored here because WaitForEvent's constructor takes only the event bus.
     */
    private final Agent actor;

    public WaitForConceptAdd(EventBusService eventBus, Activity causalMapActivity, Agent actor) {
        super(eventBus);
        this.causalMapActivity = causalMapActivity;
        this.actor = actor;
    }

    @Subscribe
    public void handleConceptAdded(CausalMapUpdateProtocol.EntityAddedEvent event) {
        // Additions by other agents or in other maps are ignored, so the wait goes on.
        if (event.getActivity().equals(causalMapActivity) && event.getActor().equals(actor)) {
            done();
        }
    }
}
