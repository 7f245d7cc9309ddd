/*
 * Asks the simulation to switch an agent's tab to a target activity and waits. createEvent sends
 * the switch command, and handleTabSwitched calls done() once a tab-switched update names the same
 * actor and activity.
 */
package org.belritia.apps.simself.agents.behaviors;

import org.belritia.apps.simself.protocols.SimCommandProtocol;
import org.belritia.apps.simself.protocols.SimUpdateProtocol;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class SwitchTab extends PublishAndWait {
    private final Activity target;

    public SwitchTab(EventBusService bus,
                     Agent actor,
                     Activity target) {
        super(bus, actor);
        this.target = target;
    }

    @Override
    protected Event createEvent() {
        return new SimCommandProtocol.SwitchTabEvent(this.actor, target);
    }

    @Subscribe
    public void handleTabSwitched(SimUpdateProtocol.TabSwitchedEvent event) {
        // A switch by another actor, or to a different activity, does not complete the behavior.
        if (event.getActor().equals(actor) && event.getNewActivity().equals(target)){
            this.done();
        }
    }
}
