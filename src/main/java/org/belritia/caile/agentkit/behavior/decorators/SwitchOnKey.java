/*
 * Picks the behavior to run by reading one blackboard value from the context when the parent
 * selector initializes. It looks up the value's string form in a copied map and falls back to the
 * default when the value or its mapping is missing.
 */
package org.belritia.caile.agentkit.behavior.decorators;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.memory.Scalar;

/**
 * A decorator that selects a target based on a value in blackboard.
 */
public class SwitchOnKey extends SelectDecorator {

    private final String namespace;
    private final String key;
    private final ImmutableMap<String, Behavior> behaviors;
    private final Behavior defaultBehavior;

    public SwitchOnKey(final String namespace,
                       final String key,
                       final Map<String, Behavior> behaviors,
                       final Behavior defaultBehavior) {
        this.namespace = namespace;
        this.key = key;
        this.behaviors = ImmutableMap.copyOf(behaviors);
        this.defaultBehavior = defaultBehavior;
    }

    @Override
    protected Behavior selectBehavior() {
        Scalar keyValue = context.blackboard.get(namespace, key);
        if (keyValue == null) {
            return defaultBehavior;
        }

        // Numbers match by their asString form, so a stored 2 becomes "2.0" and must be mapped
        // under that key.
        Behavior result = behaviors.get(keyValue.asString());
        if (result == null) {
            return defaultBehavior;
        } else {
            return result;
        }
    }
}
