/*
 * Sets a per-agent flag when a flowline step has finished while the student is on a tab other than
 * the flowline and the skill diary. update reads the current tab from CurrentActivitySensor's
 * entry and the last finish time from StepFinishedSensor's entry, and it remembers the last time
 * it acted on.
 */
package org.belritia.apps.simself.agents.reasoners;

import com.google.common.base.Joiner;

import org.belritia.apps.simself.agents.sensors.CurrentActivitySensor;
import org.belritia.apps.simself.agents.sensors.StepFinishedSensor;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.Reasoner;
import org.belritia.caile.agentkit.memory.BlackboardReader;
import org.belritia.caile.agentkit.memory.BlackboardWriter;

public class DirectToSkillDiaryReasoner implements Reasoner {
    public static final String KEY = "key";
    private final Agent owner;
    private final String namespace;
    private final Activity flowlineActivity;
    private final Activity skillDiaryActivity;
    private long stepFinishedTime = -1;

    public DirectToSkillDiaryReasoner(Agent owner, Activity flowlineActivity, Activity skillDiaryActivity) {
        this.owner = owner;
        this.namespace = getNamespaceFor(owner);
        this.flowlineActivity = flowlineActivity;
        this.skillDiaryActivity = skillDiaryActivity;
    }

    @Override
    public void initialize() {
        // do nothing
    }

    @Override
    public void terminate() {
        // do nothing
    }

    @Override
    public void update(BlackboardReader currentState, BlackboardWriter nextState) {
        String activityName = currentState.get(CurrentActivitySensor.NAMESPACE,
                CurrentActivitySensor.KEY,
                "");
        // With no known tab, or while on the flowline, the finish time is left unconsumed, so it
        // is checked again once the student moves elsewhere.
        if (activityName.equals("") || activityName.equals(flowlineActivity.getName())) {
            return;
        }

        String stepFinishedTimeString = currentState.get(StepFinishedSensor.getNamespaceFor(owner),
                StepFinishedSensor.KEY,
                "");
        if (stepFinishedTimeString.equals("")) {
            return;
        }

        Long time = Long.parseLong(stepFinishedTimeString);
        // Example: a finish at time 500 seen on two updates; the first stores 500 and may set the
        // flag, and the second returns here.
        if (stepFinishedTime == time.longValue()) {
            return;
        }
        this.stepFinishedTime = time;

        // The time is already stored, so a finish seen while on the skill diary never sets the
        // flag later.
        if (activityName.equals(skillDiaryActivity.getName())) {
            return;
        }

        nextState.set(namespace, KEY, true);
    }

    public static String getNamespaceFor(Agent agent) {
        return Joiner.on(":").join(agent.getRole(), "direct-to-skill-diary-reasoner");
    }
}
