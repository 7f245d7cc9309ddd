/*
 * Keeps the latest app context name and selected activity reported on the event bus, and copies
 * each to the blackboard on the next sense call after it changes. Each value has its own flag, so
 * a tab switch republishes only the activity, a context switch only the context, and a context
 * load both. initialize must run before events arrive or sense is called, since it creates the
 * flags.
 */
package org.belritia.apps.bettysbrain.agents.sensors.app;

import com.google.common.base.Joiner;

import java.util.concurrent.atomic.AtomicBoolean;

import org.belritia.apps.bettysbrain.protocols.AppUpdateProtocol;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

/**
 * Tracks the current app context and selected activity and writes changes to the blackboard
 */
public class CurrentAppContext extends AbstractEventSensor {

    public static final String APP_CONTEXT_KEY = "app-context-key";
    public static final String SELECTED_ACTIVITY_KEY = "selected-activity-key";

    private AtomicBoolean newContext;
    private AtomicBoolean newActivity;
    private String context;
    private Activity activity;

    private String namespace;

    public CurrentAppContext(EventBusService bus, Agent owner) {
        super(bus);
        this.namespace = getNamespaceFor(owner);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Both flags start false, so nothing is written until the first event arrives, unlike
        // UserActivitySensor, which publishes its starting value.
        this.newContext = new AtomicBoolean(false);
        this.newActivity = new AtomicBoolean(false);
    }

    @Override
    public void sense(BlackboardWriter nextState) {
        if(newContext.compareAndSet(true, false)) {
            // Only the latest value is written: two context switches between sense calls publish
            // only the second.
            nextState.set(namespace, APP_CONTEXT_KEY, context);
        }
        if(newActivity.compareAndSet(true, false)) {
            // The activity is written as its name, not as the Activity object.
            nextState.set(namespace, SELECTED_ACTIVITY_KEY, activity.getName());
        }
    }

    public static String getNamespaceFor(Agent agent) {
        return Joiner.on(":").join(
                agent.getRole(),
                "app-context-sensor");
    }

    @Subscribe
    public void handleAppContextSwitch(AppUpdateProtocol.AppContextSwitchedEvent event) {
        this.context = event.getNewAppContextName();
        // The flag is raised after the value is assigned, so a sense call that sees it reads the
        // new context.
        newContext.set(true);
    }

    @Subscribe
    public void handleActivitySwitch(AppUpdateProtocol.TabSwitchedEvent event) {
        this.activity = event.getNewActivity();
        newActivity.set(true);
    }

    @Subscribe
    public void handleAppContextLoaded(AppUpdateProtocol.AppContextLoadedEvent event) {
        this.context = event.getAppContextName();
        this.activity = event.getSelectedActivity();
        // A load sets both values first and then both flags, so the next sense call writes the
        // context and the activity together.
        newContext.set(true);
        newActivity.set(true);
    }
}
