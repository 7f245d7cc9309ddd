package org.belritia.caile.agentkit.behavior;

import com.google.common.base.Preconditions;

import org.belritia.caile.agentkit.Context;

/**
 * Behavior tree node base class.
 */
public abstract class Behavior {
  protected Status status = Status.INVALID;
  protected Context context = null;

  /**
   * The method is called every time by the scheduler.
   * @return The current status of the tree.
   */
  abstract public Status update();

  abstract public void onInitialize();
  abstract public void onTerminate(Status status);

  public void setContext(Context context) {
    this.context = context;
  }

  /**
   * Each behavior has an internal status {@link #status}.
   * This status starts in {@link Status#INVALID}, and along its
   * execution, it can return 3 different states:
   * {@link Status#SUCCESS}, {@link Status#FAILURE} or
   * {@link Status#RUNNING}. The Tick system works as follows:
   * <pre>
   * {@code
   * public Status tick() {
   *   if (status == Status.INVALID) {
   *     onInitialize();
   *   }
   *
   *   status = update();
   *
   *   if (status != Status.RUNNING) {
   *     onTerminate(status);
   *   }
   *
   *   return status;
   * }
   * }
   * </pre>
   * @return Internal status
   */
  public Status tick() {
    // Setup runs only while status is INVALID, which is before the first tick after construction
    // or reset().
    if (status == Status.INVALID) {
      onInitialize();
    }

    status = update();

    // Every non-RUNNING result triggers onTerminate. A finished node ticked again without reset()
    // terminates again but does not initialize again.
    if (status != Status.RUNNING) {
      onTerminate(status);
    }

    return status;
  }

  /**
   * Only SUCCESS or FAILURE are accepted. onTerminate runs even if the node never initialized or
   * has already finished.
   */
  public void cancel(Status exitStatus) {
    Preconditions.checkArgument(
        exitStatus == Status.FAILURE || exitStatus == Status.SUCCESS);
    status = exitStatus;
    onTerminate(status);
  }

  /**
   * When a task is finished (has a {@link Status#SUCCESS} or
   * {@link Status#FAILURE} status), its reset method must be invoked
   * so it can run again without issues.
   */
  public void reset() {
    status = Status.INVALID;
    // The context is cleared too, so setContext must be called again before the next tick.
    context = null;
  }

  /**
   * Return internal status.
   * @return Node status.
   */
  public Status status() {
    return status;
  }

  /**
   * Equality and hash are final and identity-based, so each node is a distinct key in the
   * Scheduler's map.
   */
  @Override
  public final boolean equals(Object o) {
    return super.equals(o);
  }

  @Override
  public final int hashCode() {
    return super.hashCode();
  }
}
