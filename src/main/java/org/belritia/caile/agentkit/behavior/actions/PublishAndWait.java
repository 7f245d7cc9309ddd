package org.belritia.caile.agentkit.behavior.actions;

import com.google.common.base.Throwables;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Action;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.services.EventBusService;

public abstract class PublishAndWait extends Action {
  private final EventBusService bus;
  protected final Agent actor;
  /**
   * 0 means not yet published, 1 means published and waiting, and 2 means done() was received.
   */
  private final AtomicInteger eventState;

  public PublishAndWait(EventBusService bus, Agent actor) {
    this.eventState = new AtomicInteger(0);
    this.bus = bus;
    this.actor = actor;
  }

  @Override
  @OverridingMethodsMustInvokeSuper
  public void onInitialize() {
    // Cleared on each start, so a reset node publishes its event again.
    eventState.set(0);
    try {
      // TODO: Think about whether or not we will always need to retain the eventbus
      // before trying to subscribe/publish.
      bus.retain();
      // Subscribed before act publishes, so a reply to the event can reach this node.
      bus.subscribe(this);
    } catch (Exception e) {
      Throwables.propagate(e);
    }
  }

  @Override
  @OverridingMethodsMustInvokeSuper
  public void onTerminate(Status status) {
    try {
      // Teardown runs in the reverse of the setup order: unsubscribe first, then release.
      bus.unsubscribe(this);
      bus.release();
    } catch (Exception e) {
      Throwables.propagate(e);
    }
  }

  /**
   * The event will get published on the first tick. The state will be set to "DONE" when
   * something on the bus calls {@link #done()} (i.e. the event has finished from the
   * simulation's perspective), after which this returns {@link Status#SUCCESS}.
   * @return {@link Status#RUNNING} until {@link #done()} was called, then {@link Status#SUCCESS}
   */
  @Override
  public final Status act() {
    // compareAndSet ensures the event is published only once per run, however many ticks follow.
    if (eventState.compareAndSet(0, 1)) {
      bus.publish(createEvent());
      return Status.RUNNING;
    } else if (eventState.get() == 1) {
      return Status.RUNNING;
    } else if (eventState.get() == 2) {
      return Status.SUCCESS;
    }
    throw new IllegalStateException("unexpected event state: " + eventState.get());
  }

  protected abstract Event createEvent();

  protected final void done() {
    // Only moves from published to done. A call before publishing or after completion has no
    // effect.
    eventState.compareAndSet(1, 2);
  }
  // TODO: Think about whether done should just unsubscribe the subscriber
}
