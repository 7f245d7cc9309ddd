package org.belritia.caile;

import com.google.common.util.concurrent.AbstractIdleService;

import org.belritia.caile.eventbus.Channel;
import org.belritia.caile.protocols.LauncherProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PrefsService;

/**
 * The superclass of PrefsControllers.  Some of the service-specific methods
 * of the Service interface are not defined here, and are instead declared as
 * abstract again, such that compilation should fail if something is missing.
 */
public abstract class AbstractPrefsController extends AbstractIdleService implements PrefsController {
	protected final EventBusService bus;
	protected final PrefsService prefs;
	protected Channel channel;
	
	public AbstractPrefsController(EventBusService bus, PrefsService prefs) {
		this.bus = bus;
		this.prefs = prefs;
	}
	
	/**
	 * Put your startup logic in this method, it will be run before
	 * subscribing to the bus.
	 */
	protected abstract void controllerStartUp() throws Exception;
	
	/**
	 * Put your shutdown logic in this method, it will be run when
	 * prefs are no longer needed.
	 */
	protected abstract void controllerShutDown() throws Exception;
	
	@Override
	public void run() {
		startAsync();
		awaitRunning();
	}
	
	@Override
	protected final void startUp() throws Exception {
		// Unlike the other controllers, controllerStartUp runs before subscribing, so subclass
		// handlers get no events during it. PrefsEditStarted is published only once this
		// controller is subscribed.
		bus.retain();
		prefs.retain();
		channel = bus.newChannel();
		controllerStartUp();
		bus.subscribe(this, channel);
		bus.publish(new LauncherProtocol.PrefsEditStarted());
	}

	@Override
	protected final void shutDown() throws Exception {
		// Prefs are released before unsubscribing. PrefsEditEnded is published after unsubscribing
		// but while the bus is still retained.
		controllerShutDown();
		prefs.release();
		bus.unsubscribe(this, channel);
		bus.publish(new LauncherProtocol.PrefsEditEnded());
		bus.release();
	}
}
