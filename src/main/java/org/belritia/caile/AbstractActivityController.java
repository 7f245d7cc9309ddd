package org.belritia.caile;

import com.google.common.base.Joiner;

import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

/**
 * The superclass of ActivityControllers.  The lifecycle methods of AbstractController are
 * declared as abstract again, such that compilation should fail if something is missing.
 * Subclasses implement activityControllerStartUp and activityControllerShutDown rather than
 * the controller startup and shutdown methods.
 */
public abstract class AbstractActivityController extends AbstractController implements ActivityController {
	protected final Activity activity;
	protected final Agent userAgent;
	
	public AbstractActivityController(EventBusService bus, Activity activity, Agent userAgent) {
		super(bus);
		this.activity = activity;
		this.userAgent = userAgent;
	}
	
	@Override
	protected abstract void appStarted(AppLifeCycleProtocol.AppStartedEvent event);

	@Override
	protected abstract boolean canExit();

	@Override
	protected abstract void willExit(AppLifeCycleProtocol.AppWillExitEvent event);
	
	protected abstract void activityControllerStartUp() throws Exception;
	protected abstract void activityControllerShutDown() throws Exception;

	/**
	 * Final so subclasses supply activityControllerStartUp instead; it runs after the controller
	 * has subscribed to the bus.
	 */
	@Override
	protected final void controllerStartUp() throws Exception {
		activityControllerStartUp();
	}

	@Override
	public final void controllerShutDown() throws Exception {
		activityControllerShutDown();
	}
	
	@Override
	public Activity getActivity() {
		return activity;
	}
	
	private static final Joiner STORE_KEY_JOINER = Joiner.on(":");
	/**
	 * Prefixes the keys with the activity name, all joined by ":". For activity "quiz" and keys
	 * "a", "b" the result is "quiz:a:b". With no keys the result is "quiz:". Joiner throws
	 * NullPointerException on a null key.
	 */
	public String makeStoreKey(String... keys) {
		return STORE_KEY_JOINER.join(activity.getName(), STORE_KEY_JOINER.join(keys));
	}
}
