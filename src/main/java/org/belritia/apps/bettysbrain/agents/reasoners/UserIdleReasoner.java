/*
 * Decides on each update whether the user has been idle longer than a fixed threshold and writes
 * the answer as a boolean under this reasoner's namespace. It compares the session clock with the
 * last-action time that UserActivitySensor publishes. initialize retains the session and terminate
 * releases it, so those two calls bracket the updates that read the session clock.
 */
package org.belritia.apps.bettysbrain.agents.reasoners;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;

import org.belritia.apps.bettysbrain.agents.sensors.UserActivitySensor;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.Reasoner;
import org.belritia.caile.agentkit.memory.BlackboardReader;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.agentkit.memory.Scalar;
import org.belritia.caile.services.SessionService;

public class UserIdleReasoner implements Reasoner {

    public static final String USER_IS_IDLE = "user-is-idle";
    private final long idleTimeMillis;
    private final SessionService session;
    private final Agent owner;

    private final String namespace;

    public UserIdleReasoner(long idleTimeMillis, SessionService session, Agent owner) {
        this.idleTimeMillis = idleTimeMillis;
        this.session = session;
        this.owner = owner;
        this.namespace = getNamespaceFor(owner);
    }

    @Override
    public void initialize() {
        try {
            // Checked exceptions from retain, and from release below, are rethrown unchecked by
            // Throwables.propagate.
            session.retain();
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public void terminate() {
        try {
            session.release();
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public void update(BlackboardReader currentState, BlackboardWriter nextState) {
        Scalar userActivityScalar = currentState.get(UserActivitySensor.getNamespaceFor(owner), UserActivitySensor.LAST_USER_ACTION_TIME_KEY);
        // Until the sensor has written a time, no idle value is written at all, rather than false.
        if(userActivityScalar == null) return;
        long lastUserActivityTime = userActivityScalar.asLong();
        long now = session.getCurrentTime().getMillis();
        // The comparison is strict. With a threshold of 60000, a last action at 1000 and now at
        // 61000, the difference is 60000 and the result is false; at 61001 it is true.
        if(now - lastUserActivityTime > idleTimeMillis) {
            nextState.set(namespace, USER_IS_IDLE, true);
        } else {
            nextState.set(namespace, USER_IS_IDLE, false);
        }
    }

    public static String getNamespaceFor(Agent agent) {
        return Joiner.on(":").join(
                agent.getRole(),
                "user-idle-reasoner");
    }
}
