/*
 * Sensor base that, on initialize, retains the event bus and subscribes itself so it receives
 * posted events, and on terminate unsubscribes and then releases the bus; overrides must call
 * super. Checked exceptions from the bus are rethrown unchecked through Throwables.propagate.
 */
package org.belritia.caile.agentkit;

import com.google.common.base.Throwables;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.belritia.caile.services.EventBusService;

/**
 * An agent sensor that senses events posted on an event bus.
 */
public abstract class AbstractEventSensor implements Sensor {
    protected final EventBusService bus;

    protected AbstractEventSensor(EventBusService bus) {
        this.bus = bus;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void initialize() {
        try {
            bus.retain();
            bus.subscribe(this);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void terminate() {
        try {
            bus.unsubscribe(this);
            bus.release();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }
}
