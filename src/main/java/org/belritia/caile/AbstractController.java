package org.belritia.caile;

import com.google.common.util.concurrent.AbstractIdleService;

import org.belritia.caile.eventbus.Channel;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

/**
 * The base class for controllers of all sorts.
 * 
 * This class implements the Service lifecycle straightforwardly, and does the handshakes
 * required for the Controller lifecycle.
 */
public abstract class AbstractController extends AbstractIdleService implements Controller {
	/** The EventBus associated with this Controller. */
	protected final EventBusService bus;
	
	/** The channel associated with this Controller. */
	protected Channel channel;
	
	/** The message to emit when an application exit attempt is denied. */
	protected String exitDeniedMessage;
	
	public AbstractController(EventBusService bus) {
		this.bus = bus;
	}
	
	protected abstract void appStarted(AppLifeCycleProtocol.AppStartedEvent event);
	protected abstract boolean canExit();
	protected abstract void willExit(AppLifeCycleProtocol.AppWillExitEvent event);

	/**
	 * Signals the AppLifeCycleManager that this controller is ready to exit.
	 */
	protected final void notifyReadyToExit() {
		// After AppWillExitEvent the manager waits for one of these from every controller before
		// it reports the quit complete.
		bus.publish(new AppLifeCycleProtocol.ReadyToExitEvent(this));
	}
	
	//
	// Here we ensure that the prescribed lifecycle is followed.
	//
	
	@Subscribe
	public void handleAppExitRequested(AppLifeCycleProtocol.AppExitRequestedEvent event) {
		// Every AppExitRequestedEvent gets exactly one answer, OK or denied. AppLifeCycleManager
		// waits for an answer from each controller.
		if (canExit()) {
			bus.publish(new AppLifeCycleProtocol.AppExitOkEvent(this));
		} else {
			bus.publish(new AppLifeCycleProtocol.AppExitDeniedEvent(this, exitDeniedMessage));
			
			// reset this ready for another exit
			exitDeniedMessage = "";
		}
	}

	/**
	 * Subclass initialization, run during service startup after this controller has been
	 * subscribed to the bus.
	 */
	protected abstract void controllerStartUp() throws Exception;
	
	/** Subclass cleanup, run during service shutdown before unsubscribing from the bus. */
	protected abstract void controllerShutDown() throws Exception;
	
	@Subscribe
	public void handleAppStarted(AppLifeCycleProtocol.AppStartedEvent event) {
		appStarted(event);
	}
	
	@Subscribe
	public void handleAppWillExit(AppLifeCycleProtocol.AppWillExitEvent event) {
		willExit(event);
	}

	
	//
	// Here subclasses are permitted to perform additional initialization and cleanup at the
	// proper order between Service startup and AppLifeCycle events.
	//
	
	@Override
	protected final void startUp() throws Exception {
		// The bus is retained before a channel is taken from it. Subscribing before
		// controllerStartUp lets events published during subclass startup reach this controller.
		bus.retain();
		channel = bus.newChannel();
		bus.subscribe(this, channel);
		controllerStartUp();
	}

	@Override
	protected final void shutDown() throws Exception {
		// Reverse of startUp: subclass cleanup runs while still subscribed, then the controller
		// unsubscribes, and the bus is released last.
		controllerShutDown();
		bus.unsubscribe(this, channel);
		bus.release();
	}
}
