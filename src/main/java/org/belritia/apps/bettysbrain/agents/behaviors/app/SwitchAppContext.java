/*
 * Asks the app to change to a named context and waits for confirmation. PublishAndWait publishes
 * the event built by createEvent, and the subscribed handler calls done() when the matching
 * switched event arrives.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import org.belritia.apps.bettysbrain.protocols.AppCommandProtocol;
import org.belritia.apps.bettysbrain.protocols.AppUpdateProtocol;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class SwitchAppContext extends PublishAndWait {
    private final String appContextName;

    public SwitchAppContext(final EventBusService bus, final Agent actor, final String appContextName) {
        super(bus, actor);
        this.appContextName = appContextName;
    }

    @Override
    protected Event createEvent() {
        return new AppCommandProtocol.SwitchAppContextEvent(actor, appContextName);
    }

    @Subscribe
    public void handleAppContextSwitched(AppUpdateProtocol.AppContextSwitchedEvent event) {
        // Both the actor and the new context name must match, so switches for other agents or to
        // other contexts are ignored. For example, a switch event for this actor that names a
        // different context leaves the behavior waiting.
        if (event.getActor().equals(actor) && event.getNewAppContextName().equals(appContextName)) {
            done();
        }
    }
}
