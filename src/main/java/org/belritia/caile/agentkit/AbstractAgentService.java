/*
 * Base for agent services that hold installed sensors, reasoners and behaviors and run them in
 * three phases driven by the caller. sense lets every sensor write into the next state, reason
 * passes each reasoner the current and next state, and act advances the behavior scheduler by one
 * tick. startUp retains the shared blackboard, runs the subclass hook, initialises sensors and
 * then reasoners, and schedules each behavior with one shared Context. shutDown undoes these steps
 * in reverse order.
 */
package org.belritia.caile.agentkit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Scheduler;
import org.belritia.caile.agentkit.memory.BlackboardReader;
import org.belritia.caile.agentkit.memory.BlackboardService;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.services.RetainedIdleService;

/**
 * The core agent loop; the framework for AI-like programs.
 */
public abstract class AbstractAgentService extends RetainedIdleService implements AgentService {
    private final Agent agent;
    private final BlackboardService blackboard;

    private final List<Sensor> sensors = Lists.newArrayList();
    private final List<Reasoner> reasoners = Lists.newArrayList();
    private final List<Behavior> behaviors = Lists.newArrayList();
    private final Scheduler scheduler = new Scheduler();
    /**
     * Every scheduled behavior receives this same Context, which carries this service's scheduler
     * and blackboard.
     */
    private final Context context;

    protected AbstractAgentService(Agent agent, BlackboardService blackboard) {
        this.agent = agent;
        this.blackboard = blackboard;
        this.context = new Context(scheduler, blackboard);
    }

    @Override
    public Agent getAgent() { return agent; }

    @Override
    public void sense(BlackboardWriter nextState) {
        for (Sensor sensor : sensors) {
            sensor.sense(nextState);
        }
    }

    @Override
    public void reason(BlackboardReader currentState, BlackboardWriter nextState) {
        for (Reasoner reasoner : reasoners) {
            reasoner.update(currentState, nextState);
        }
    }

    @Override
    public void act() {
        scheduler.tick();
    }

    protected abstract void serviceStartUp() throws Exception;
    protected abstract void serviceShutDown() throws Exception;

    @Override
    protected void startUp() throws Exception {
        // The blackboard is retained before serviceStartUp so the subclass hook can use it;
        // shutDown releases it last, after serviceShutDown.
        blackboard.retain();
        serviceStartUp();

        // The lists are read only after serviceStartUp returns, so components installed before or
        // during that hook are still initialised and scheduled.
        for (Sensor sensor : sensors) { sensor.initialize(); }
        for (Reasoner reasoner : reasoners) { reasoner.initialize(); }

        // Behaviors are scheduled only here, once per start; the install methods refuse new
        // components while the service is running.
        for (Behavior behavior : behaviors) { scheduler.schedule(behavior, context, null); }
    }

    @Override
    protected void shutDown() throws Exception {
        for (Sensor sensor : sensors) { sensor.terminate(); }
        for (Reasoner reasoner : reasoners) { reasoner.terminate(); }

        // Scheduled behaviors are stopped after sensors and reasoners have terminated and before
        // the subclass shutdown hook runs.
        scheduler.terminateAll();

        serviceShutDown();
        blackboard.release();
    }

    protected void installSensor(Sensor sensor) {
        // Each install method throws IllegalStateException once isRunning is true, because startUp
        // has already consumed the lists by then.
        Preconditions.checkState(!isRunning(), "Cannot install sensors after agent service has started");
        sensors.add(sensor);
    }

    protected void installReasoner(Reasoner reasoner) {
        Preconditions.checkState(!isRunning(), "Cannot install reasoners after agent service has started");
        reasoners.add(reasoner);
    }

    protected void installBehavior(Behavior behavior) {
        Preconditions.checkState(!isRunning(), "Cannot install behaviors after agent service has started");
        behaviors.add(behavior);
    }

}
