/*
 * Decides at run time whether an app context switch is needed. When DynamicBehavior asks
 * createBehavior for a behavior, the method compares the context name stored on the blackboard
 * under CurrentAppContext's namespace with the target name. Only when the two names differ does it
 * return a SwitchAppContext, which publishes the switch and waits for confirmation.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import org.belritia.apps.bettysbrain.agents.sensors.app.CurrentAppContext;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.conditions.Always;
import org.belritia.caile.services.EventBusService;

public class ConditionalSwitchAppContext extends DynamicBehavior {
    private final Agent actor;
    private final EventBusService bus;
    private final String targetAppContextName;

    public ConditionalSwitchAppContext(final Agent actor, final EventBusService bus, final String targetAppContextName) {
        super();
        this.actor = actor;
        this.bus = bus;
        this.targetAppContextName = targetAppContextName;
    }


    @Override
    public Behavior createBehavior() {
        // First, find out what the current app context name is
        String currentContextName = context.blackboard.get(CurrentAppContext.getNamespaceFor(actor), "app-context-key").asString();
        // When the names are equal, Always(false) is returned in place of a switch. For example,
        // if the current and target names are both the same context, no switch event is published.
        // The blackboard value must already be set for the comparison to run.
        if (currentContextName.equals(targetAppContextName)) {
            return new Always(false);
        }
        else {
            return new SwitchAppContext(bus, actor, targetAppContextName);
        }
    }
}
