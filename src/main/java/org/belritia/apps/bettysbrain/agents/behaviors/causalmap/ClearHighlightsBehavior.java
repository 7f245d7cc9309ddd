/*
 * Asks the causal map's annotation layer to clear all highlights in one activity on behalf of the
 * actor, then waits. createEvent supplies a ClearAllHighlightsEvent, and handleHighlightsCleared
 * calls done() on the matching AllHighlightsClearedEvent.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmap;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationCommandProtocol;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class ClearHighlightsBehavior extends PublishAndWait {
    private final Activity causalMapActivity;

    public ClearHighlightsBehavior(EventBusService eventBus, Agent actor, Activity causalMapActivity) {
        super(eventBus, actor);
        this.causalMapActivity = causalMapActivity;
    }

    @Override
    protected Event createEvent() {
        return new CausalMapAnnotationCommandProtocol.ClearAllHighlightsEvent(causalMapActivity, actor);
    }

    @Subscribe
    public void handleHighlightsCleared(CausalMapAnnotationUpdateProtocol.AllHighlightsClearedEvent event) {
        // Both the actor and the activity must match, so a clear done by another agent or in
        // another map does not finish this behavior.
        if (event.getActor().equals(actor) && event.getActivity().equals(causalMapActivity)) {
            done();
        }
    }
}
