/*
 * Runs a target inside a temporary app context: it switches to newContextName, runs the target,
 * then switches back to originalContextName.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.decorators.BeforeAndAfterDecorator;
import org.belritia.caile.services.EventBusService;

public class SwitchAppContextDecorator extends BeforeAndAfterDecorator {
    public SwitchAppContextDecorator(final EventBusService bus, final Agent actor, final String originalContextName, final String newContextName, final Behavior target) {
        // IF_BEFORE_SUCCEEDS ties the switch back to the first switch. The caller supplies
        // originalContextName; it is not read from the blackboard.
        super(new SwitchAppContext(bus, actor, newContextName), target, new SwitchAppContext(bus, actor, originalContextName), AfterPolicy.IF_BEFORE_SUCCEEDS);
    }
}
