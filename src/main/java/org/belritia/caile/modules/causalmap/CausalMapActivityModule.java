/*
 * Configures a Guice private module for one causal-map activity. Inside it, the controllers, the
 * view and the map reader/writer service are bound as singletons, and the activity, both
 * controllers, the view and the reader are exposed through local keys. The map it works on is the
 * CausalMap bound outside under the activity's binding annotation. The seed map is either a new
 * empty map or another CausalMap chosen by annotation. configurePublic adds both controllers to
 * the Controller set binding.
 */
package org.belritia.caile.modules.causalmap;

import com.google.common.base.Preconditions;
import com.google.inject.Key;
import com.google.inject.Singleton;

import java.lang.annotation.Annotation;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.causalmap.controllers.CausalMapActivityController;
import org.belritia.caile.modules.causalmap.controllers.CausalMapActivityViewController;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.services.CausalMapReaderService;
import org.belritia.caile.modules.causalmap.services.CausalMapReaderWriterService;
import org.belritia.caile.modules.causalmap.services.CausalMapWriterService;
import org.belritia.caile.modules.causalmap.services.SeedMap;
import org.belritia.caile.modules.causalmap.views.CausalMapActivityView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;

/**
* Services required by the {@link CausalMapActivityController}
*/
public class CausalMapActivityModule extends AbstractPluginModule {

	private final Activity activity;
	/**
	 * A null value here means no seed annotation was given, which selects an empty seed map in
	 * configurePrivate.
	 */
	private final Annotation seedMapAnno;

	public CausalMapActivityModule(Activity activity) {
		super(activity.getBindingAnnotation());
		this.activity = activity;
		// Without a seed annotation, configurePrivate binds a freshly built empty CausalMap as the
		// seed.
		this.seedMapAnno = null;
	}

	public CausalMapActivityModule(Activity activity, Annotation seedMapAnnotation) {
		super(activity.getBindingAnnotation());
		this.activity = activity;
		// Null is rejected because null is reserved to mean "no seed map".
		this.seedMapAnno = Preconditions.checkNotNull(seedMapAnnotation);
	}

	@Override
	protected void configurePrivate() {
		// requireBinding makes injector creation fail if these bindings are not supplied from
		// outside this module.
		requireBinding(EventBusService.class);
		requireBinding(PersistenceService.class);
		requireBinding(SessionService.class);
		requireBinding(Key.get(Agent.class, UserAgent.class));

		// The activity's map must already be bound under the activity's annotation. The plain
		// CausalMap key inside this module points to it, so injected classes here need no
		// annotation.
		Key<CausalMap> key = Key.get(CausalMap.class, activity.getBindingAnnotation());
		requireBinding(key);
		bind(CausalMap.class).to(key);

		if (seedMapAnno == null) {
			bind(CausalMap.class).annotatedWith(SeedMap.class).toInstance(CausalMap.builder().build());
		} else {
			// The seed resolves to whichever CausalMap is bound under the given annotation.
			bind(CausalMap.class).annotatedWith(SeedMap.class).to(Key.get(CausalMap.class, seedMapAnno));
		}

		bind(Activity.class).toInstance(activity);
		// Only the local keys are exposed, so the plain bindings stay private to this module.
		bind(local(Activity.class)).to(Activity.class);


		// With singleton scope, the plain key and its local alias give the same instance within
		// this module.
		bind(CausalMapActivityController.class).in(Singleton.class);
		bind(local(CausalMapActivityController.class)).to(CausalMapActivityController.class);
		bind(CausalMapActivityViewController.class).in(Singleton.class);
		bind(local(CausalMapActivityViewController.class)).to(CausalMapActivityViewController.class);
		bind(CausalMapActivityView.class).in(Singleton.class);
		bind(local(CausalMapActivityView.class)).to(CausalMapActivityView.class);
		// The view's delegate is the view controller, so view callbacks reach the same singleton
		// that is exposed as the controller.
		bind(CausalMapActivityView.Delegate.class).to(CausalMapActivityViewController.class);
		bind(local(CausalMapActivityView.Delegate.class)).to(CausalMapActivityView.Delegate.class);

		// One reader/writer instance backs both the reader and the writer interfaces, so reads see
		// what was written.
		bind(CausalMapReaderWriterService.class).in(Singleton.class);
		bind(local(CausalMapReaderWriterService.class)).to(CausalMapReaderWriterService.class);
		bind(CausalMapReaderService.class).to(CausalMapReaderWriterService.class);
		bind(local(CausalMapReaderService.class)).to(CausalMapReaderService.class);
		bind(CausalMapWriterService.class).to(CausalMapReaderWriterService.class);
		bind(local(CausalMapWriterService.class)).to(CausalMapWriterService.class);

		// expose the bindings which have been ascribed to this module:
		expose(local(Activity.class));
		// Of the services, only the reader is exposed. The writer and the view delegate remain
		// internal.
		expose(local(CausalMapActivityController.class));
		expose(local(CausalMapActivityViewController.class));
		expose(local(CausalMapActivityView.class));
		expose(local(CausalMapReaderService.class));
	}

	@Override
	protected void configurePublic() {
		// Both controllers join the Controller set binding through their exposed local keys.
		addSetBinding(Controller.class).to(local(CausalMapActivityController.class));
		addSetBinding(Controller.class).to(local(CausalMapActivityViewController.class));
	}
}
