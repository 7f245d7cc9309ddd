/*
 * Highlights one entity in a causal map with a color and waits for confirmation. createEvent wraps
 * the activity, actor, entity and color in a HighlightEntityEvent, and handleEntityHighlighted
 * calls done() once an EntityHighlightedEvent from the same activity and actor is seen.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmap;

import java.awt.Color;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationCommandProtocol;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class HighlightEntityBehavior extends PublishAndWait {

    private final Activity causalMapActivity;
    private final Entity entity;
    /**
     * The highlight color, forwarded as it is into the command event.
     */
    private final Color color;

    public HighlightEntityBehavior(EventBusService eventBus, Agent actor, Activity causalMapActivity, Entity entity, Color color) {
        super(eventBus, actor);
        this.causalMapActivity = causalMapActivity;
        this.entity = entity;
        this.color = color;
    }

    /**
     * Matching ignores which entity was highlighted, so any entity highlight by this actor in this
     * activity ends the behavior.
     */
    @Subscribe
    public void handleEntityHighlighted(CausalMapAnnotationUpdateProtocol.EntityHighlightedEvent event) {
        if (event.getActivity().equals(causalMapActivity) && event.getActor().equals(actor)) {
            done();
        }
    }

    @Override
    protected Event createEvent() {
        return new CausalMapAnnotationCommandProtocol.HighlightEntityEvent(causalMapActivity, actor, entity, color);
    }
}
