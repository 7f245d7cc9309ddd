package org.belritia.caile.agentkit.behavior.decorators;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Status;

/**
 * A decorator that selects a target based on a certain strategy, and executes it. Subclasses should override the
 * selectBehavior method to determine the target behavior to be placed in its target field. For documentation on
 * the lifecycle methods, see {@link Behavior}.
 */
public abstract class SelectDecorator extends Behavior {

    private Behavior target;

    @Override
    @OverridingMethodsMustInvokeSuper
    public void onInitialize() {
        // The child is chosen once per run, not once per tick, so changes to what selectBehavior
        // reads only matter at the next initialization. Context must already be set, since
        // SwitchOnKey reads it here.
        target = selectBehavior();
        target.reset();
        target.setContext(context);
    }

    @Override
    public Status update() {
        return target.tick();
    }

    @Override
    public void onTerminate(Status status){
    }

    protected abstract Behavior selectBehavior();
}
