package org.belritia.caile;

import com.google.common.util.concurrent.AbstractScheduledService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.belritia.caile.eventbus.Channel;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

public abstract class AbstractScheduledController extends AbstractScheduledService implements Controller {
	protected final EventBusService bus;
	
	/** The channel associated with this Controller. */
	protected Channel channel;
	
	/** The message to emit when an application exit attempt is denied. */
	protected String exitDeniedMessage;
	
	/**
	 * Gates scheduled work to the span between AppStartedEvent and AppWillExitEvent. It is set by
	 * bus handlers and read on the scheduler's thread.
	 */
	private final AtomicBoolean appRunning = new AtomicBoolean(false);
	
	public AbstractScheduledController(EventBusService bus) {
		this.bus = bus;
	}
	

	//
	// Startup and Shutdown for the service portion of this controller.
	//
	
	@Override
	protected final void startUp() throws Exception {
		// Subscribes before controllerStartUp so events published during subclass startup are
		// received.
		bus.retain();
		channel = bus.newChannel();
		bus.subscribe(this, channel);
		controllerStartUp();
	}
	
	/** 
	 * Subclasses will override this as a startup phase.
	 */
	protected abstract void controllerStartUp() throws Exception;

	/** 
	 * Subclasses will override this as a shutdown phase.
	 */
	protected abstract void controllerShutDown() throws Exception;
	
	@Override
	protected final void shutDown() throws Exception {
		controllerShutDown();
		bus.unsubscribe(this, channel);
		bus.release();
	}
	
	//
	// Startup and shutdown for the application lifecycle management portion of this controller.
	//
	
	@Subscribe
	public final void handleAppStarted(AppLifeCycleProtocol.AppStartedEvent event) {
		// The flag is set after appStarted returns, so no iteration runs before subclass setup is
		// done.
		appStarted(event);
		appRunning.set(true);
	}
	
	protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {}
	
	@Subscribe
	public final void handleAppExitRequested(AppLifeCycleProtocol.AppExitRequestedEvent event) {
		if (canExit()) {
			bus.publish(new AppLifeCycleProtocol.AppExitOkEvent(this));
		} else {
			bus.publish(new AppLifeCycleProtocol.AppExitDeniedEvent(this, exitDeniedMessage));
			
			// reset this ready for another exit
			exitDeniedMessage = "";
		}
	}
	
	protected abstract boolean canExit();
	
	@Subscribe
	public final void handleAppWillExit(AppLifeCycleProtocol.AppWillExitEvent event) {
		// Cleared before willExit so no new iteration starts during exit cleanup; an iteration
		// already underway can still finish.
		appRunning.set(false);
		willExit(event);
	}
	
	protected abstract void willExit(AppLifeCycleProtocol.AppWillExitEvent event);
	
	protected final void notifyReadyToExit() {
		bus.publish(new AppLifeCycleProtocol.ReadyToExitEvent(this));
	}
	
	//
	// Framework for a scheduled service.
	//
	
	@Override
	protected abstract Scheduler scheduler();
	
	/** Iterations only run while the application is running. */
	@Override
	protected final void runOneIteration() throws Exception {
		// The scheduler can tick before the app starts or after it begins exiting; those ticks do
		// nothing.
		if (!appRunning.get()) return;
		
		doOneIteration();
	}
	
	protected abstract void doOneIteration() throws Exception;
}
