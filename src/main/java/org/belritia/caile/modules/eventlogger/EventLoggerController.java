package org.belritia.caile.modules.eventlogger;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.AbstractController;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;

/**
 * Controller that simply logs all events from the eventbus.
 *
 * This controller is quite different from a typical AbstractController in that
 * it needs all events from all activities and does the shut down itself instead
 * of waiting for other controllers.
 */
public class EventLoggerController extends AbstractController {
  public static final String EVENT_LOG_KEY = "eventLog";

  private final PersistenceService store;
  private final String eventLogKey;
  private boolean shutdownPending;

  @Inject
  public EventLoggerController(
      EventBusService bus,
      PersistenceService store,
      @Named("name") String name
      ) {
    super(bus);
    this.store = store;
    // The key is the prefix plus the injected name, e.g. "eventLog.default", so each named logger
    // appends to its own log in the shared store.
    this.eventLogKey = EVENT_LOG_KEY + "." + name;

    this.shutdownPending = false;
  }

  @Override
  protected void controllerStartUp() throws Exception {
    // Pairs with the release in controllerShutDown, so the store is held for exactly this
    // controller's lifetime.
    store.retain();
  }

  @Override
  protected void controllerShutDown() throws Exception {
    store.release();
  }

  @Subscribe
  public void handleEvent(Event event) {
    // Set by willExit, so events published after the app-will-exit event are dropped rather than
    // written to a store that is about to be released.
    if (this.shutdownPending) {
      // Shutting down; don't save anymore.
      return;
    }
    try {
      // Every event is appended before the lifecycle dispatch below, so the exit events themselves
      // still reach the log.
      store.appendValue(this.eventLogKey, event.toXmlString(false));
    } catch (XMLStreamException e) {
      throw Throwables.propagate(e);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    } catch (PersistenceException e) {
      throw Throwables.propagate(e);
    }

    // This handler receives every event, so the lifecycle events are passed on to the inherited
    // handlers from here, after logging.
    if (event instanceof AppLifeCycleProtocol.AppExitRequestedEvent) {
      handleAppExitRequested((AppLifeCycleProtocol.AppExitRequestedEvent) event);
    } else if (event instanceof AppLifeCycleProtocol.AppWillExitEvent) {
      handleAppWillExit((AppLifeCycleProtocol.AppWillExitEvent) event);
    }
  }

  @Override
  protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
  }

  @Override
  protected boolean canExit() {
    return true;  // We can exit any time, because we log all events as they come.
  }

  @Override
  protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
    // Set before notifyReadyToExit so nothing is appended once exit is acknowledged.
    this.shutdownPending = true;
    notifyReadyToExit();
  }

  @VisibleForTesting
  String getEventLogKey() {
    return this.eventLogKey;
  }
}
