/*
 * Waits on the event bus until a given agent sets a causal link in a given activity to a target
 * confidence value, then finishes.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmap;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.WaitForEvent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class WaitForLinkAnnotation extends WaitForEvent {

    private final Activity causalMapActivity;
    private final Agent actor;
    private final LinkConfidence targetAnnotation;

    public WaitForLinkAnnotation(EventBusService bus, Activity causalMapActivity, Agent actor,
            LinkConfidence targetAnnotation) {
        super(bus);
        this.causalMapActivity = causalMapActivity;
        this.actor = actor;
        this.targetAnnotation = targetAnnotation;
    }

    @Subscribe
    public void handleCausalLinkConfidenceChanged(
            CausalMapUpdateProtocol.CausalLinkConfidenceChangedEvent event) {
        // All three must match: the activity, the agent who made the change, and the new
        // confidence. A change by another agent, or to a different confidence, keeps the wait
        // running. Any link qualifies, since the link itself is not checked.
        if (event.getActivity().equals(causalMapActivity) && event.getActor()
                .equals(actor) && event.getNewConfidence().equals(targetAnnotation)) {
            done();
        }
    }
}
