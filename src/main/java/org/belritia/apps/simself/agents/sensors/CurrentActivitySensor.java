/*
 * Tracks which tab the simulation last switched to and copies its name to the blackboard.
 * handleActivityChange stores the new activity and marks fresh data, and sense writes the name
 * once per change.
 */
package org.belritia.apps.simself.agents.sensors;

import java.util.concurrent.atomic.AtomicBoolean;

import org.belritia.apps.simself.protocols.SimUpdateProtocol;
import org.belritia.caile.Activity;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class CurrentActivitySensor extends AbstractEventSensor {
    public static final String NAMESPACE = null;
    public static final String KEY = "current-activity";
    private final AtomicBoolean newData = new AtomicBoolean(false);
    private Activity currentActivity;

    public CurrentActivitySensor(EventBusService bus) {
        super(bus);
    }

    @Override
    public void sense(BlackboardWriter nextState) {
        // compareAndSet clears the mark as it reads it, so several switches between two sense
        // calls produce one write, of the latest activity.
        if (this.newData.compareAndSet(true, false)) {
            nextState.set(NAMESPACE, KEY, currentActivity.getName());
        }
    }

    @Subscribe
    public void handleActivityChange(SimUpdateProtocol.TabSwitchedEvent event) {
        this.currentActivity = event.getNewActivity();
        this.newData.set(true);
    }

}
