/*
 * Guice wiring for one resource-library activity. It requires the services and the user agent to
 * be bound elsewhere, binds the activity's controllers and view as singletons under local keys,
 * exposes those keys, and adds both controllers to the shared Controller set. Every binding is
 * keyed by the activity's binding annotation, so each activity can get its own library and
 * controllers.
 */
package org.belritia.caile.modules.resourcelibrary;

import com.google.inject.Key;
import com.google.inject.Singleton;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.resourcelibrary.controllers.ResourceLibraryActivityController;
import org.belritia.caile.modules.resourcelibrary.controllers.ResourceLibraryActivityViewController;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.views.ResourceLibraryActivityView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;

public class ResourceLibraryActivityModule extends AbstractPluginModule {

	private final Activity activity;

	public ResourceLibraryActivityModule(Activity activity) {
		super(activity.getBindingAnnotation());
		this.activity = activity;
	}

	@Override
	protected void configurePrivate() {
		requireBinding(EventBusService.class);
		requireBinding(PersistenceService.class);
		requireBinding(SessionService.class);

		requireBinding(Key.get(Agent.class, UserAgent.class));
		
		// The library must already be bound under this activity's annotation. The plain
		// ResourceLibrary binding below aliases it, so the controllers can inject it without an
		// annotation.
		Key<ResourceLibrary> key = Key.get(ResourceLibrary.class,
				activity.getBindingAnnotation());
		requireBinding(key);
		bind(ResourceLibrary.class).to(key);

		// Binds the given instance itself, so the controllers' reference checks against event
		// activities compare with this very object.
		bind(Activity.class).toInstance(activity);
		bind(local(Activity.class)).to(Activity.class);

		bind(ResourceLibraryActivityController.class).in(Singleton.class);
		bind(local(ResourceLibraryActivityController.class)).to(
				ResourceLibraryActivityController.class);

		bind(ResourceLibraryActivityViewController.class)
				.in(Singleton.class);
		bind(local(ResourceLibraryActivityViewController.class)).to(
				ResourceLibraryActivityViewController.class);

		bind(ResourceLibraryActivityView.class).in(Singleton.class);
		bind(local(ResourceLibraryActivityView.class)).to(
				ResourceLibraryActivityView.class);
		
		// The view's delegate resolves to the singleton view controller, so calls the view makes
		// reach the same instance that subscribes to update events.
		bind(ResourceLibraryActivityView.Delegate.class).to(
				ResourceLibraryActivityViewController.class);
		bind(local(ResourceLibraryActivityView.Delegate.class)).to(
				ResourceLibraryActivityView.Delegate.class);
		

		expose(local(Activity.class));
		expose(local(ResourceLibraryActivityController.class));
		expose(local(ResourceLibraryActivityViewController.class));
		expose(local(ResourceLibraryActivityView.class));
	}

	@Override
	protected void configurePublic() {
		// Both controllers join the Controller set through their local keys, so the set's members
		// are the singletons exposed above.
		addSetBinding(Controller.class).to(
				local(ResourceLibraryActivityController.class));
		addSetBinding(Controller.class).to(
				local(ResourceLibraryActivityViewController.class));
	}

}
