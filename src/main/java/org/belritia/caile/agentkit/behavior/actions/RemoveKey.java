/*
 * Action that removes one key from a namespace of the context blackboard and succeeds in the same
 * tick.
 */
package org.belritia.caile.agentkit.behavior.actions;

import org.belritia.caile.agentkit.behavior.Action;
import org.belritia.caile.agentkit.behavior.Status;

/**
 * A leaf task that removes a key from a namespace
 */
public class RemoveKey extends Action {
  final String namespace;
  final String key;

  public RemoveKey(String namespace, String key) {
    this.namespace = namespace;
    this.key = key;
  }

  @Override
  public void onInitialize() {}

  @Override
  public void onTerminate(Status status) {}

  @Override
  public Status act() {
    // Needs a context set before ticking; Behavior.reset clears it to null.
    context.blackboard.remove(namespace, key);
    return Status.SUCCESS;
  }
}
