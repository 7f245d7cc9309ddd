/*
 * Drives every injected agent service at a fixed rate, and each tick makes three passes over all
 * agents against one shared blackboard: all agents sense, then all reason, then all act. Startup
 * retains the blackboard and then each agent, and shutdown releases them in reverse order. The
 * controller allows exit at any time and signals readiness as soon as the will-exit event arrives.
 */
package org.belritia.caile.agentkit;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.inject.BindingAnnotation;
import com.google.inject.Inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.belritia.caile.AbstractScheduledController;
import org.belritia.caile.agentkit.memory.BlackboardReader;
import org.belritia.caile.agentkit.memory.BlackboardService;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

/**
 * The controller for all agent's in the application.
 */
public class AgentDirectorController extends AbstractScheduledController {

    private final ImmutableSet<AgentService> agentServices;
    private final BlackboardService blackboard;
    private final long tickRate;

    @Inject
    public AgentDirectorController(EventBusService bus, Set<AgentService> agentServices, BlackboardService blackboard, @TickRate long tickRate) {
        super(bus);

        // Copying fixes the set of agents at construction, so later changes to the injected set
        // are not seen.
        this.agentServices = ImmutableSet.copyOf(agentServices);
        this.blackboard = blackboard;
        this.tickRate = tickRate;
    }

    @Override
    public boolean canExit() { return true; }

    @Override
    public void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
        notifyReadyToExit();
    }

    @Override
    public void controllerStartUp() throws Exception {
        blackboard.retain();
        for (AgentService agent : agentServices) {
            agent.retain();
        }
    }

    @Override
    public void controllerShutDown() throws Exception {
        for (AgentService agent : agentServices) {
            agent.release();
        }
        blackboard.release();
    }

    @Override
    protected void doOneIteration() throws Exception {
        for (AgentService agent : agentServices) {
            agent.sense(blackboard);
        }
        // The snapshot is taken after every agent has sensed, so all agents reason from the same
        // reader while their writes go to the live blackboard.
        final BlackboardReader snapshot = blackboard.newSnapshot();
        for (AgentService agent : agentServices) {
            agent.reason(snapshot, blackboard);
        }
        for (AgentService agent: agentServices) {
            agent.act();
        }
    }

    @Override
    protected AbstractScheduledService.Scheduler scheduler() {
        // tickRate milliseconds is both the initial delay and the period; for example, 100 starts
        // the first tick 100 ms after startup and repeats every 100 ms.
        return AbstractScheduledService.Scheduler.newFixedRateSchedule(tickRate, tickRate, TimeUnit.MILLISECONDS);
    }

    /**
     * This binding annotation marks which injected long is the tick period.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
    @BindingAnnotation
    public static @interface TickRate {}
}
