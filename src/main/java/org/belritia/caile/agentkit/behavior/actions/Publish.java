/*
 * Action that publishes one event and succeeds on its first tick, holding the bus retained between
 * initialization and termination.
 */
package org.belritia.caile.agentkit.behavior.actions;

import com.google.common.base.Throwables;

import org.belritia.caile.agentkit.behavior.Action;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.services.EventBusService;

public class Publish extends Action {
  private final EventBusService bus;
  private final Event event;

  public Publish(EventBusService bus, Event event) {
    this.bus = bus;
    this.event = event;
  }

  @Override
  public void onInitialize() {
    try {
      bus.retain();
    } catch (Exception e) {
      // Rethrows checked exceptions unchecked so the tick fails rather than proceeding without a
      // retained bus.
      Throwables.propagate(e);
    }
  }

  @Override
  public void onTerminate(Status status) {
    try {
      bus.release();
    } catch (Exception e) {
      Throwables.propagate(e);
    }
  }

  @Override
  public Status act() {
    bus.publish(event);
    return Status.SUCCESS;
  }
}
