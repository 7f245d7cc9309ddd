/*
 * Highlights one causal link in a given color and waits for the map to confirm. The constructor
 * stores the activity, link and color. createEvent turns them into a HighlightCausalLinkEvent, and
 * handleCausalLinkHighlighted calls done() when a CausalLinkHighlightedEvent for the same activity
 * and actor arrives.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmap;

import java.awt.Color;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationCommandProtocol;
import org.belritia.caile.modules.causalmap.protocols.CausalMapAnnotationUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class HighlightCausalLinkBehavior extends PublishAndWait {

    private final Activity causalMapActivity;
    private final CausalLink link;
    /**
     * An AWT color, passed unchanged into the highlight command.
     */
    private final Color color;

    public HighlightCausalLinkBehavior(EventBusService eventBus, Agent actor, Activity causalMapActivity, CausalLink link, Color color) {
        super(eventBus, actor);
        this.causalMapActivity = causalMapActivity;
        this.link = link;
        this.color = color;
    }

    @Override
    protected Event createEvent() {
        return new CausalMapAnnotationCommandProtocol.HighlightCausalLinkEvent(causalMapActivity, actor, link, color);
    }

    @Subscribe
    public void handleCausalLinkHighlighted(CausalMapAnnotationUpdateProtocol.CausalLinkHighlightedEvent event) {
        // The link itself is not compared, so any link highlight by this actor in this map
        // completes the wait, even one for a different link.
        if (event.getActivity().equals(causalMapActivity) && event.getActor().equals(actor)) {
            done();
        }
    }
}
