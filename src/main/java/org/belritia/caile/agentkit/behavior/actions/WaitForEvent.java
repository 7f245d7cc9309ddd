/*
 * Action that subscribes itself to the event bus on initialization and stays RUNNING until a
 * subclass calls done, then succeeds. eventState is 0 while waiting and 1 after done; the bus is
 * retained and subscribed from initialization until termination, when both are undone.
 */
package org.belritia.caile.agentkit.behavior.actions;

import com.google.common.base.Throwables;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.belritia.caile.agentkit.behavior.Action;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.services.EventBusService;

public abstract class WaitForEvent extends Action {
  private final EventBusService bus;

  private final AtomicInteger eventState;

  public WaitForEvent(EventBusService bus) {
    this.eventState = new AtomicInteger(0);
    this.bus = bus;
  }

  @Override
  @OverridingMethodsMustInvokeSuper
  public void onInitialize() {
    // Cleared on each initialization so a reused instance waits again rather than succeeding at
    // once.
    eventState.set(0);
    try {
      bus.retain();
      bus.subscribe(this);
    } catch (Exception e) {
      Throwables.propagate(e);
    }
  }

  @Override
  @OverridingMethodsMustInvokeSuper
  public void onTerminate(Status status) {
    try {
      bus.unsubscribe(this);
      bus.release();
    } catch (Exception e) {
      Throwables.propagate(e);
    }
  }

  /**
   * Similar to {@link PublishAndWait#act()}, but since we're only listening and not publishing,
   * don't do anything until we hear something.
   */
  @Override
  public final Status act() {
    if (eventState.get() == 0) {
      return Status.RUNNING;
    } else if (eventState.get() == 1) {
      return Status.SUCCESS;
    } else {
      throw new IllegalStateException("unexpected event state: " + eventState.get());
    }
  }

  protected final void done() {
    // compareAndSet makes repeated done calls harmless; only the first moves 0 to 1.
    eventState.compareAndSet(0, 1);
  }
}
