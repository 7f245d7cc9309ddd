/*
 * Reports when a flowline step finishes. handleStepFinished keeps the publish time of the latest
 * finish in the watched flowline activity, and sense writes it as a decimal string under the
 * owner's namespace, where DirectToSkillDiaryReasoner parses it back to a long.
 */
package org.belritia.apps.simself.agents.sensors;

import com.google.common.base.Joiner;

import java.util.concurrent.atomic.AtomicBoolean;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class StepFinishedSensor extends AbstractEventSensor {
    public static final String KEY = "key";
    private AtomicBoolean newData;
    private final Activity flowlineActivity;
    private long finishedTime;
    private final String namespace;

    public StepFinishedSensor(EventBusService bus, Activity flowlineActivity, Agent owner) {
        super(bus);
        this.flowlineActivity = flowlineActivity;
        this.namespace = getNamespaceFor(owner);
    }

    @Override
    public void initialize() {
        super.initialize();
    	// newData is created here and not in the constructor, so initialize must run before any
    	// event arrives or sense is called.
    	newData = new AtomicBoolean(false);
    }

    @Override
    public void sense(BlackboardWriter nextState) {
        if (newData.compareAndSet(true, false)) {
            nextState.set(namespace, KEY, Long.toString(finishedTime));
        }
    }

    @Subscribe
    public void handleStepFinished(FlowLineUpdateProtocol.StepFinishedEvent event) {
        if (event.activity.equals(flowlineActivity)) {
            this.finishedTime = event.getPublishTime();
            this.newData.set(true);
        }
    }

    /**
     * Joins the agent's role and a fixed suffix with a colon, so each role has its own entry and
     * readers can build the same namespace.
     */
    public static String getNamespaceFor(Agent agent) {
        return Joiner.on(":").join(agent.getRole(), "step-finished-sensor");
    }
}
