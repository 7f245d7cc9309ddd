/*
 * Configures a Guice private module for an activity in which a causal map is created. The creator
 * controllers, the causal-map view and the reader/writer service are bound as singletons, and the
 * activity, both controllers, the view and the reader are exposed through local keys. Unlike
 * CausalMapActivityModule, it neither requires nor binds a CausalMap under the activity's
 * annotation, and it always seeds with a new empty map. configurePublic adds both creator
 * controllers to the Controller set binding.
 */
package org.belritia.caile.modules.causalmap;

import com.google.inject.Key;
import com.google.inject.Singleton;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.causalmap.controllers.CausalMapCreatorActivityController;
import org.belritia.caile.modules.causalmap.controllers.CausalMapCreatorActivityViewController;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.services.CausalMapReaderService;
import org.belritia.caile.modules.causalmap.services.CausalMapReaderWriterService;
import org.belritia.caile.modules.causalmap.services.CausalMapWriterService;
import org.belritia.caile.modules.causalmap.services.SeedMap;
import org.belritia.caile.modules.causalmap.views.CausalMapActivityView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;

public class CausalMapCreatorActivityModule extends AbstractPluginModule {

	private final Activity activity;

	public CausalMapCreatorActivityModule(Activity activity) {
		super(activity.getBindingAnnotation());
		this.activity = activity;
	}

	@Override
	protected void configurePrivate() {
		// requireBinding makes injector creation fail if the enclosing injector does not supply
		// these.
		requireBinding(EventBusService.class);
		requireBinding(PersistenceService.class);
		requireBinding(SessionService.class);
		requireBinding(Key.get(Agent.class, UserAgent.class));

		// The seed is always one empty map built during configuration; no constructor argument
		// selects another.
		bind(CausalMap.class).annotatedWith(SeedMap.class).toInstance(CausalMap.builder().build());

		bind(Activity.class).toInstance(activity);
		// Only local keys are exposed, so the plain Activity binding stays private to this module.
		bind(local(Activity.class)).to(Activity.class);

		// With singleton scope, the plain key and its local alias give the same instance within
		// this module.
		bind(CausalMapCreatorActivityController.class).in(Singleton.class);
		bind(local(CausalMapCreatorActivityController.class)).to(CausalMapCreatorActivityController.class);
		bind(CausalMapCreatorActivityViewController.class).in(Singleton.class);
		bind(local(CausalMapCreatorActivityViewController.class)).to(CausalMapCreatorActivityViewController.class);
		bind(CausalMapActivityView.class).in(Singleton.class);
		bind(local(CausalMapActivityView.class)).to(CausalMapActivityView.class);
		// The shared view class reports to the creator view controller here instead of the plain
		// view controller.
		bind(CausalMapActivityView.Delegate.class).to(CausalMapCreatorActivityViewController.class);
		bind(local(CausalMapActivityView.Delegate.class)).to(CausalMapActivityView.Delegate.class);

		// One reader/writer instance serves both the reader and the writer interfaces within this
		// module.
		bind(CausalMapReaderWriterService.class).in(Singleton.class);
		bind(local(CausalMapReaderWriterService.class)).to(CausalMapReaderWriterService.class);
		bind(CausalMapReaderService.class).to(CausalMapReaderWriterService.class);
		bind(local(CausalMapReaderService.class)).to(CausalMapReaderService.class);
		bind(CausalMapWriterService.class).to(CausalMapReaderWriterService.class);
		bind(local(CausalMapWriterService.class)).to(CausalMapWriterService.class);

		// expose the bindings which have been ascribed to this module:
		expose(local(Activity.class));
		// Of the services, only the reader is exposed. The writer and the view delegate stay
		// internal.
		expose(local(CausalMapCreatorActivityController.class));
		expose(local(CausalMapCreatorActivityViewController.class));
		expose(local(CausalMapActivityView.class));
		expose(local(CausalMapReaderService.class));
	}

	@Override
	protected void configurePublic() {
		// Both creator controllers join the Controller set binding through their exposed local
		// keys.
		addSetBinding(Controller.class).to(local(CausalMapCreatorActivityController.class));
		addSetBinding(Controller.class).to(local(CausalMapCreatorActivityViewController.class));
	}

}
