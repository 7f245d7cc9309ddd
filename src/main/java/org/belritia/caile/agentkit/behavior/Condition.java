package org.belritia.caile.agentkit.behavior;

/**
 * Terminal node. This task just computes a condition and return
 * {@link Status#SUCCESS} or {@link Status#FAILURE} according to the
 * condition being met. Conditions are never executed once; they are
 * executed every time they are called by the scheduler.
 * Unlike typical behavior tree conditions, these conditions can also
 * monitor an action. If the condition is meant to monitor something that
 * doesn't directly fail or succeed, it can return
 * {@link Status#RUNNING} which means it keeps monitoring the condition.
 */
public abstract class Condition extends Behavior {
  private boolean monitor = false;

  /**
   * With monitor true, the condition never returns SUCCESS. It stays RUNNING until match() returns
   * false.
   */
  protected Condition(boolean monitor) {
    this.monitor = monitor;
  }

  /**
   * This just calls {@link #match()} for easier readability.
   */
  @Override public final Status update() {
    // In monitor mode a met condition keeps the node scheduled, and only a failed match ends it.
    if (match()) {
      return monitor ? Status.RUNNING : Status.SUCCESS;
    } else {
      return Status.FAILURE;
    }
  }

  @Override
  abstract public void onInitialize();

  @Override
  abstract public void onTerminate(Status status);

  /**
   * This should return true if the condition is met, or false
   * otherwise.
   * @return whether the condition is met or not.
   */
  abstract public boolean match();
}
