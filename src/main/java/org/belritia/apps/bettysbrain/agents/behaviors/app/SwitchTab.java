/*
 * Asks the app to switch the actor's tab to a target activity, then waits for confirmation.
 * createEvent supplies a SwitchTabEvent to PublishAndWait, and handleTabSwitched ends the behavior
 * by calling done() once a matching TabSwitchedEvent arrives.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import org.belritia.apps.bettysbrain.protocols.AppCommandProtocol;
import org.belritia.apps.bettysbrain.protocols.AppUpdateProtocol;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class SwitchTab extends PublishAndWait {

    private final Activity target;

    public SwitchTab(EventBusService eventbus, Agent actor, Activity target) {
        super(eventbus, actor);
        this.target = target;

    }

    @Override
    protected Event createEvent() {
        return new AppCommandProtocol.SwitchTabEvent(actor, target);
    }

    /**
     * Completes only when both the actor and the new activity match, so a tab switch by another
     * agent or to a different activity leaves the behavior waiting.
     */
    @Subscribe
    public void handleTabSwitched(AppUpdateProtocol.TabSwitchedEvent event) {
        if (event.getActor().equals(actor) && event.getNewActivity().equals(target)) {
            done();
        }
    }
}
