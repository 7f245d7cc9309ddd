/*
 * Raises a blackboard flag on a timer every seven minutes. A single-thread scheduler sets an
 * atomic flag at a fixed rate. Each sense call clears that flag atomically and, if it was set,
 * writes true under ASK_ABOUT_EMOTIONS_KEY in the owner's namespace. initialize must run before
 * terminate, because terminate shuts down the executor that initialize creates.
 */
package org.belritia.apps.bettysbrain.agents.mentors.shared.sensors;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.Sensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;

public class AskAboutEmotionsSensor implements Sensor {
    public static final String ASK_ABOUT_EMOTIONS_KEY = "ask-about-emotions-key";
    private final AtomicBoolean askAboutEmotions = new AtomicBoolean(false);
    private ScheduledExecutorService executor;
    private final String namespace;

    public AskAboutEmotionsSensor(Agent owner) {
        this.namespace = getNamespaceFor(owner);
    }

    @Override
    public void initialize() {
        this.askAboutEmotions.set(false);
        executor = Executors.newSingleThreadScheduledExecutor();
        // The first tick comes seven minutes after initialize. Several ticks that fire before
        // sense runs collapse into a single report, because they only set the same flag.
        executor.scheduleAtFixedRate(flagAskAboutEmotions, 7, 7, TimeUnit.MINUTES);
    }

    @Override
    public void terminate() {
        try {
            executor.shutdown();
            executor.awaitTermination(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public void sense(BlackboardWriter nextState) {
        // compareAndSet reads and clears in one step, so a tick landing between the check and the
        // reset is not lost or reported twice.
        if(this.askAboutEmotions.compareAndSet(true,false)) {
            nextState.set(this.namespace, ASK_ABOUT_EMOTIONS_KEY, true);
        }
    }

    private final Runnable flagAskAboutEmotions = new Runnable() {
        @Override
        public void run() {
            askAboutEmotions.set(true);
        }
    };

    /**
     * The namespace is the agent's role and a fixed suffix joined by a colon, so a role "mentor"
     * gives "mentor:help-needed-sensor".
     */
    public static String getNamespaceFor(Agent agent) {
        return Joiner.on(":").join(agent.getRole(), "help-needed-sensor");
    }
}
