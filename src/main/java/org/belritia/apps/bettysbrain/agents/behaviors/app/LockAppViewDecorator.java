/*
 * Wraps a target so that the app view is locked before the target runs and unlocked afterwards,
 * using BeforeAndAfterDecorator.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.decorators.BeforeAndAfterDecorator;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;

public class LockAppViewDecorator extends BeforeAndAfterDecorator {
    public LockAppViewDecorator(final Behavior target, final EventBusService bus, final CapabilityService capabilities, final Agent actor, final boolean lockNotes) {
        // IF_BEFORE_SUCCEEDS is the policy for the unlock step, which ties it to the outcome of
        // the lock acquisition. lockNotes reaches only the lock side; UnlockAppView takes just the
        // actor and the service.
        super(LockAppView.create(actor, capabilities, lockNotes),
                target,
                UnlockAppView.create(actor, capabilities),
                AfterPolicy.IF_BEFORE_SUCCEEDS);
    }
}
