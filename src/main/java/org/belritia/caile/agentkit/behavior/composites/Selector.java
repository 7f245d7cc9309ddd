package org.belritia.caile.agentkit.behavior.composites;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Composite;
import org.belritia.caile.agentkit.behavior.Scheduler;
import org.belritia.caile.agentkit.behavior.Status;

/**
 * Evaluates its children in order. As soon as any child yields {@code
 * FAILURE}, {@link Selector} continues to the next child; any other result
 * of a child becomes the Selector's own. If all children yield
 * {@code FAILURE}, the Selector itself also yields {@code FAILURE}.
 */
public class Selector extends Composite implements Scheduler.Observer {

  private Iterator<Behavior> pendingChildren;

  public Selector(List<Behavior> children) {
    super(children);
  }

  public Selector(Behavior... children) {
    this(ImmutableList.copyOf(children));
  }

  @Override
  public void onInitialize() {
    // Each run gets a fresh iterator, so a restarted Selector begins at the first child. update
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
    // Only FAILURE moves on to the next child. Any other child status, SUCCESS included, becomes
    // the Selector's own.
    if (child.status() == Status.FAILURE) {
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
      // Every child has failed. With no children at all, the Selector fails on its first update.
      return Status.FAILURE;
    }
  }
}
