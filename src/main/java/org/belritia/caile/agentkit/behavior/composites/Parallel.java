package org.belritia.caile.agentkit.behavior.composites;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Composite;
import org.belritia.caile.agentkit.behavior.Scheduler;
import org.belritia.caile.agentkit.behavior.Status;

/**
 * Schedules all of its children for evaluation at once. The {@link Parallel}
 * terminates with {@code SUCCESS} or {@code FAILURE} according to one of
 * these policies:
 * 
 * <ul>
 * <li>{@code FIRST_SUCCEED} - Terminate when the first child succeeds</li>
 * <li>{@code FIRST_FAIL} - Terminate when the first child fails</li>
 * <li>{@code ALL_SUCCEED} - Terminate when all children succeed</li>
 * <li>{@code ALL_FAIL} - Terminate when all children fail</li>
 * <li>{@code FIRST_FINISHED} - Terminate with {@code SUCCESS} if any child
 * succeeds, else with {@code FAILURE}</li>
 * </ul>
 */
public class Parallel extends Composite implements Scheduler.Observer {
  public static enum CompletionPolicy {
    FIRST_FAIL, FIRST_SUCCEED, ALL_FAIL, ALL_SUCCEED, FIRST_FINISHED;
  }

  private final CompletionPolicy completionPolicy;

  /**
   * Children scheduled and not yet finished. It is cleared with both counters in onInitialize so
   * the Parallel can run again.
   */
  private Set<Behavior> activeChildren = new HashSet<Behavior>();
  private int successCount;
  private int failureCount;

  public Parallel(List<Behavior> children, CompletionPolicy completionPolicy) {
    super(children);
    this.completionPolicy = completionPolicy;
  }

  @Override
  public void onInitialize() {
    activeChildren.clear();
    successCount = 0;
    failureCount = 0;
  }

  @Override
  public Status update() {
    // All children are scheduled on the first update only. Later updates return the status that
    // taskFinished has set.
    if (status == Status.INVALID) {
      for (Behavior child : children) {
        activeChildren.add(child);
        context.scheduler.schedule(child, context, this);
      }
      return Status.RUNNING;
    } else {
      return status;
    }
  }

  @Override
  public void taskFinished(Behavior child) {
    activeChildren.remove(child);
    // A child that finishes with a status other than SUCCESS or FAILURE counts toward neither
    // total.
    if (child.status() == Status.SUCCESS) {
      successCount++;
    } else if (child.status() == Status.FAILURE) {
      failureCount++;
    }

    switch (completionPolicy) {
      case FIRST_FAIL:
        if (failureCount > 0) {
          status = Status.FAILURE;
          // Once the outcome is fixed, the children still running are stopped with FAILURE.
          terminateActiveChildren();
        } else if (activeChildren.isEmpty()) {
          status = Status.SUCCESS;
        }
        break;

      case FIRST_SUCCEED:
        if (successCount > 0) {
          status = Status.SUCCESS;
          // Once the outcome is fixed, the children still running are stopped with FAILURE.
          terminateActiveChildren();
        } else if (activeChildren.isEmpty()) {
          status = Status.FAILURE;
        }
        break;

      case ALL_FAIL:
        if (activeChildren.isEmpty()) {
          if (successCount > 0) {
            status = Status.SUCCESS;
          } else {
            status = Status.FAILURE;
          }
        }
        break;

      case ALL_SUCCEED:
        if (activeChildren.isEmpty()) {
          if (failureCount > 0) {
            status = Status.FAILURE;
          } else {
            status = Status.SUCCESS;
          }
        }
        break;

      // The first child to finish decides the result, whatever its status, and the rest are
      // stopped.
      case FIRST_FINISHED:
        if (successCount > 0) {
          status = Status.SUCCESS;
        } else {
          status = Status.FAILURE;
        }
        terminateActiveChildren();
        break;
    }
  }

  @Override
  public void onTerminate(Status status) {}

  private void terminateActiveChildren() {
    for (Behavior child : activeChildren) {
      context.scheduler.terminate(child, Status.FAILURE);
    }
  }
}
