/*
 * Action that writes a fixed scalar value under a namespace and key on the context blackboard,
 * succeeding on its first tick.
 */
package org.belritia.caile.agentkit.behavior.actions;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.belritia.caile.agentkit.behavior.Action;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.agentkit.memory.Scalar;

/**
 * A leaf task that sets a value for the associated key.
 */
public class SetKeyValue extends Action {
  final String namespace;
  final String key;
  final Scalar value;

  public SetKeyValue(String namespace, String key, Scalar value) {
    // Rejects null or empty keys and null values at construction, so act never writes them;
    // namespace is not checked.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "key cannot be empty");
    Preconditions.checkNotNull(value, "value cannot be null");

    this.namespace = namespace;
    this.key = key;
    this.value = value;
  }

  @Override
  public void onInitialize() {}

  @Override
  public void onTerminate(Status status) {}

  @Override
  public Status act() {
    // Context must be set before this runs.
    context.blackboard.set(namespace, key, value);
    return Status.SUCCESS;
  }
}
