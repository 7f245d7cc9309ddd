package org.belritia.caile.agentkit.behavior.composites;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Composite;
import org.belritia.caile.agentkit.behavior.Scheduler;
import org.belritia.caile.agentkit.behavior.Status;

/**
 * Evaluates its children in sequence. As soon as any child yields {@code
 * SUCCESS}, {@link Sequence} continues to the next child. As soon as any child
 * yields {@code FAILURE}, the Sequence terminates with {@code FAILURE}.
 * However, if all children yield {@code SUCCESS}, the Sequence itself also
 * yields {@code SUCCESS}.
 */
public class Sequence extends Composite implements Scheduler.Observer {

  private Iterator<Behavior> pendingChildren;

  public Sequence(List<Behavior> children) {
    super(children);
  }

  public Sequence(Behavior... children) {
    this(ImmutableList.copyOf(children));
  }

  @Override
  public void onInitialize() {
    // Each run gets a fresh iterator, so a restarted Sequence begins at the first child. update
    // needs this to have run first.
    pendingChildren = children.iterator();
  }

  @Override
  public Status update() {
    if (status == Status.INVALID) {
      return scheduleNextChild();
    } else {
      return status;
    }
  }

  @Override
  public void taskFinished(Behavior child) {
    // Only SUCCESS moves on to the next child. FAILURE or any other child status becomes the
    // Sequence's own.
    if (child.status() == Status.SUCCESS) {
      status = scheduleNextChild();
    } else {
      status = child.status();
    }
  }

  @Override
  public void onTerminate(Status status) {}

  private Status scheduleNextChild() {
    if (pendingChildren.hasNext()) {
      Behavior next = pendingChildren.next();
      context.scheduler.schedule(next, context, this);
      return Status.RUNNING;
    } else {
      // Every child has succeeded. With no children at all, the Sequence succeeds on its first
      // update.
      return Status.SUCCESS;
    }
  }
}
