package org.belritia.caile;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.belritia.caile.eventbus.Channel;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.SessionService;

/**
 * Runs INVALID → RUNNING → EXIT_REQUESTED → EXIT_PENDING → STOPPED. A denial returns to RUNNING,
 * and STOPPED is final.
 */
public class AppLifeCycleManager {
	private final EventBusService bus;
	private final SessionService session;
	private final ImmutableSet<Controller> controllers; 
	private final Listener listener;
	
	private List<Controller> pendingQuitConfirm = Lists.newArrayList();
	private List<Controller> pendingReadyToExit = Lists.newArrayList();
	private State state;
	
	/**
	 * Lifecycle events are published on the given bus, and every given controller must
	 * answer them for the application to exit.
	 */
	public AppLifeCycleManager(EventBusService bus, SessionService session, Set<Controller> controllers, Listener listener) {
		this.bus = bus;
		this.session = session;
		this.controllers = ImmutableSet.copyOf(controllers);
		this.listener = listener;
		state = State.INVALID;
	}
	
	//
	// Here we start up the entire app by creating and subscribing to a channel then publishing
	// the AppStartedEvent.
	//
	
	private Channel channel;
	
	/**
	 * Only the first call has effect. Subscribing before publishing lets this manager hear the
	 * answers to later exit events.
	 */
	public synchronized void start() {
		if (state==State.INVALID) {
			channel = bus.newChannel();
			bus.subscribe(this, channel);
			bus.publish(new AppLifeCycleProtocol.AppStartedEvent(
					session.getSessionId(),
					session.getCurrentEnvironmentTime(),
					session.getClientStartTime()));
			state = State.RUNNING;
			listener.startComplete();
		}
	}
	
	//
	// Here we start the app shutdown process, and keep things going until we get an
	// all clear from the controllers.
	//
	
	public synchronized void quit() {
		// Ignored unless running, so a second quit while one is in progress does nothing. Every
		// controller must answer.
		if (state==State.RUNNING) {
			pendingQuitConfirm.addAll(controllers);
			state = State.EXIT_REQUESTED;
			bus.publish(new AppLifeCycleProtocol.AppExitRequestedEvent());
		}
	}
	
	@Subscribe
	public synchronized void handleAppExitOk(AppLifeCycleProtocol.AppExitOkEvent event) {
		if (state==State.EXIT_REQUESTED) {
			// A repeat or unknown sender removes nothing and is harmless.
			pendingQuitConfirm.remove(event.getSender());
			if (pendingQuitConfirm.isEmpty()) {
				pendingReadyToExit.addAll(controllers);
				state = State.EXIT_PENDING;
				bus.publish(new AppLifeCycleProtocol.AppWillExitEvent(session.getSessionId()));
			}
		}
	}
	
	@Subscribe
	public synchronized void handleAppExitDenied(AppLifeCycleProtocol.AppExitDeniedEvent event) {
		if (state==State.EXIT_REQUESTED) {
			// A single denial abandons the whole request. OKs that arrive later are ignored
			// because the state is no longer EXIT_REQUESTED.
			pendingQuitConfirm.clear();
			state = State.RUNNING;
			listener.quitVetoed();
		}
	}
	
	@Subscribe
	public synchronized void handleReadyToExit(AppLifeCycleProtocol.ReadyToExitEvent event) {
		if (state==State.EXIT_PENDING) {
			// The manager unsubscribes only when every controller has reported ready.
			pendingReadyToExit.remove(event.sender);
			if (pendingReadyToExit.isEmpty()) {
				state = State.STOPPED;
				bus.unsubscribe(this, channel);
				listener.quitComplete();
			}
		}
	}
	
	private enum State {
		INVALID, RUNNING, EXIT_REQUESTED, EXIT_PENDING, STOPPED
	}
	

	//
	// Callbacks to the owner of this manager about lifecycle transitions.
	//
	
	public interface Listener {
		/** Called when the app has started up and entered the running state. */
		void startComplete();
		
		/** Called when a controller denies the app stopping. */
		void quitVetoed();
		
		/** Called when the app has shutdown completely and cannot be brought back up. */
		void quitComplete();
	}
}
