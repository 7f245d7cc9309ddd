/*
 * Starts and stops the app's view controller inside the framework's master-controller lifecycle,
 * and turns quit events from the bus into a framework quit. Startup retains the capability service
 * and registers the app-control capability, then starts the view controller and blocks until it
 * runs. Shutdown reverses this: it stops the view controller, waits for it to end and then
 * releases the capability service.
 */
package org.belritia.apps.bettysbrain.controllers;

import com.google.inject.Inject;

import java.util.Set;

import org.belritia.apps.bettysbrain.protocols.AppCommandProtocol;
import org.belritia.caile.AbstractMasterController;
import org.belritia.caile.Capability;
import org.belritia.caile.Controller;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.SessionService;
import org.belritia.caile.services.SystemLoggerService;

public class AppMasterController extends AbstractMasterController {
	private static final String PROVIDER_NAME = "app-controller";
	/**
	 * Public capability keyed by this controller's provider name; appStartUp registers it with the
	 * capability service.
	 */
	public static final Capability CONTROL_CAP = Capability.getInstance(PROVIDER_NAME, "app-control");
	
	private final AppViewController appViewController;
	private final CapabilityService capabilities;

	@Inject
	public AppMasterController(SystemLoggerService systemLogger, EventBusService bus,
			CapabilityService capabilities, SessionService session, Set<Controller> controllers,
			AppViewController appViewController) {
		super(systemLogger, bus, session, controllers);
		
		this.appViewController = appViewController;
		this.capabilities = capabilities;
	}
	
	@Override
	protected void appStartUp() throws Exception {
		// This retain is paired with the release at the end of appShutDown, so the service is held
		// for the controller's whole running life.
		capabilities.retain();
		capabilities.register(CONTROL_CAP);
		
		appViewController.startAsync();
		// Blocking here means appStartUp does not return until the view controller has finished
		// its own startup.
		appViewController.awaitRunning();
	}
	
	@Override
	protected void appShutDown() throws Exception {
		// The view controller is stopped and awaited before the capability service is released,
		// the reverse of the startup order.
		appViewController.stopAsync();
		appViewController.awaitTerminated();
		
		capabilities.release();
	}
	
	@Subscribe
	public void handleQuitRequest(AppCommandProtocol.QuitEvent event) {
		// Any QuitEvent on the bus, whoever sent it, ends in the inherited quit.
		super.quit();
	}
}
