/*
 * Waits on the event bus until a deletion leaves the causal map of one given activity with no
 * entities, then finishes. Concept deletions and causal-link deletions are both checked, because
 * either event carries the resulting map. Events from other activities are ignored.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmap;

import org.belritia.caile.Activity;
import org.belritia.caile.agentkit.behavior.actions.WaitForEvent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class WaitForEmptyUserMap extends WaitForEvent {

    private final Activity causalMapActivity;

    public WaitForEmptyUserMap(EventBusService bus, Activity causalMapActivity) {
        super(bus);
        this.causalMapActivity = causalMapActivity;
    }

    @Subscribe
    public void handleConceptDeleted(CausalMapUpdateProtocol.EntityDeletedEvent event) {
        // Only a map with zero entities counts, so a link deletion that leaves concepts in place
        // does not end the wait.
        if (event.getActivity().equals(causalMapActivity) &&
                event.getResultingMap().getEntities().size() == 0) {
            done();
        }
    }

    @Subscribe
    public void handleCausalLinkDeleted(CausalMapUpdateProtocol.CausalLinkDeletedEvent event) {
        if (event.getActivity().equals(causalMapActivity) &&
                event.getResultingMap().getEntities().size() == 0) {
            done();
        }
    }
}
