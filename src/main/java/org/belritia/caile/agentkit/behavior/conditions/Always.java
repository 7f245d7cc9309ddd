/*
 * A condition whose match returns true on every call, without reading context or blackboard state.
 * Its lifecycle hooks do nothing.
 */
package org.belritia.caile.agentkit.behavior.conditions;

import org.belritia.caile.agentkit.behavior.Condition;
import org.belritia.caile.agentkit.behavior.Status;

/**
 * Condition that always passes.
 */
public class Always extends Condition {
  /**
   * The monitor flag goes straight to Condition.
   */
  public Always(boolean monitor) {
    super(monitor);
  }

  @Override
  public void onInitialize() {}
  @Override
  public void onTerminate(Status status) {}

  @Override
  public boolean match() {
    return true;
  }
}
