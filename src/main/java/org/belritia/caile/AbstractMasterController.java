package org.belritia.caile;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.Inject;

import java.util.Set;
import java.util.logging.Logger;

import org.belritia.caile.eventbus.Channel;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.SessionService;
import org.belritia.caile.services.SystemLoggerService;

/**
 * The superclass of MasterControllers.  Some of the service-specific methods of the Service
 * interface are not defined here, and are instead declared as abstract again, such that
 * compilation should fail if something is missing.
 */
public abstract class AbstractMasterController extends AbstractIdleService implements MasterController, 
   AppLifeCycleManager.Listener {
	@Inject protected Logger logger;
	
	private final SystemLoggerService systemLogger;
	protected final EventBusService bus;
	protected final SessionService session;
	private final ServiceManager controllerManager;
	private final AppLifeCycleManager lifecycleManager;
	protected Channel channel;
	
	protected AbstractMasterController(SystemLoggerService systemLogger, EventBusService bus, SessionService session,
			Set<Controller> controllers) {
		this.systemLogger = systemLogger;
		this.bus = bus;
		this.session = session;
		// Built from the same controller set the lifecycle manager waits on, so every started
		// controller must also answer exit requests.
		controllerManager = new ServiceManager(controllers);
		lifecycleManager = new AppLifeCycleManager(bus, session, controllers, this);
	}
	
	/** Put your startup logic here; it runs before the other controllers are started. */
	protected abstract void appStartUp() throws Exception;
	
	/** Put your cleanup logic here; it runs after the other controllers are stopped. */
	protected abstract void appShutDown() throws Exception;

	/**
	 * Requests that the application quit.
	 */
	public void quit() {
		lifecycleManager.quit();
	}
	
	@Override
	public void startComplete() {}
	
	@Override
	public void quitVetoed() {}
	
	/**
	 * Reached after every controller is ready to exit; stopAsync leads to shutDown on the
	 * service's own thread.
	 */
	@Override
	public void quitComplete() {
		stopAsync();
	}
	
	//
	// Here we enforce the prescribed lifecycle.  On startup the controllers are started before
	// the application lifecycle begins.  On shutdown the controllers are stopped before the
	// application cleanup runs.
	//
	
	@Override
	protected final void startUp() throws Exception {
		// Services are retained here and released in reverse order in shutDown. appStartUp runs
		// before any controller starts. awaitHealthy blocks until all controllers are running and
		// throws IllegalStateException if one fails. Only then does AppStartedEvent go out, so
		// every controller is subscribed to receive it.
		systemLogger.retain();
		session.retain();
		bus.retain();
		channel = bus.newChannel();
		bus.subscribe(this, channel);
		try {
			appStartUp();
			controllerManager.startAsync();
			controllerManager.awaitHealthy();
		} catch (Exception e) {
			controllerManager.stopAsync();
			controllerManager.awaitStopped();
			bus.unsubscribe(this, channel);
			bus.release();
			session.release();
			systemLogger.release();
			throw e;
		}
		lifecycleManager.start();
	}

	@Override
	protected final void shutDown() throws Exception {
		// Controllers are fully stopped before appShutDown and before the shared services are
		// released. System.exit means this method never returns normally.
		controllerManager.stopAsync();
		controllerManager.awaitStopped();
		appShutDown();
		bus.unsubscribe(this, channel);
		bus.release();
		session.release();
		systemLogger.release();
		
		// Terminate the process once everything has been released.
		System.exit(0);
	}
	
	@Override
	public final void run() {
		// Blocks until startUp finishes; throws IllegalStateException if startup failed.
		startAsync();
		awaitRunning();
	}
}
