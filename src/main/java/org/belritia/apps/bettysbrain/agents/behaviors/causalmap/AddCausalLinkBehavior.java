/*
 * Requests that a causal link be added to a causal-map activity and waits until the map reports an
 * addition. The constructor captures every link attribute. createEvent packs them with the actor
 * into an AddCausalLinkEvent for PublishAndWait. handleCausalLinkAdded calls done() when a
 * CausalLinkAddedEvent for the same activity and actor arrives.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.causalmap;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class AddCausalLinkBehavior extends PublishAndWait {
    /**
     * The map the link goes into, which is also used to filter the completion event.
     */
    private final Activity causalMapActivity;
    private final Entity sourceEntity;
    private final Entity targetEntity;
    private final CausalLink.Sign sign;
    private final String label;
    private final Point center;
    private final LinkConfidence confidence;

    public AddCausalLinkBehavior(EventBusService eventBus, Agent actor, Activity causalMapActivity, Entity sourceEntity, Entity targetEntity, CausalLink.Sign sign, String label, Point center, LinkConfidence confidence) {
        super(eventBus, actor);
        this.causalMapActivity = causalMapActivity;
        this.sourceEntity = sourceEntity;
        this.targetEntity = targetEntity;
        this.sign = sign;
        this.label = label;
        this.center = center;
        this.confidence = confidence;
    }

    @Override
    protected Event createEvent() {
        // The argument order follows the event constructor: activity, actor, then source, target,
        // sign, label, center and confidence.
        return new CausalMapCommandProtocol.AddCausalLinkEvent(causalMapActivity, actor, sourceEntity, targetEntity, sign, label, center, confidence);
    }

    @Subscribe
    public void handleCausalLinkAdded(CausalMapUpdateProtocol.CausalLinkAddedEvent event) {
        // Only the activity and the actor are compared, not the endpoints or the label, so any
        // link this actor adds in this map completes the behavior.
        if (event.getActivity().equals(causalMapActivity) && event.getActor().equals(actor)) {
            done();
        }
    }
}
