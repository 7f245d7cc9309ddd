/*
 * Guice wiring for one structural-map activity, using private bindings keyed by an annotation. The
 * constructor takes the annotation from the activity or from the caller. configurePrivate requires
 * the event bus, persistence, session, user agent and an annotated StructuralMap from the
 * enclosing injector. It then binds the activity's controllers, view and map service as singletons
 * and exposes some of them. configurePublic adds both controllers to the shared Controller set.
 */
package org.belritia.caile.modules.structural_map;

import com.google.inject.Key;
import com.google.inject.Singleton;

import java.lang.annotation.Annotation;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.structural_map.controllers.StructuralMapActivityController;
import org.belritia.caile.modules.structural_map.controllers.StructuralMapActivityViewController;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.structural_map.services.StructuralMapReaderService;
import org.belritia.caile.modules.structural_map.services.StructuralMapReaderWriterService;
import org.belritia.caile.modules.structural_map.services.StructuralMapWriterService;
import org.belritia.caile.modules.structural_map.views.StructuralMapActivityView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;

public class StructuralMapActivityModule extends AbstractPluginModule {

    private final Activity activity;

    public StructuralMapActivityModule(Activity activity) {
        // The activity's own binding annotation becomes moduleAnnotation, which qualifies the
        // required StructuralMap key below.
        super(activity.getBindingAnnotation());
        this.activity = activity;
    }

    public StructuralMapActivityModule(Activity activity, Annotation annotation) {
        super(annotation);
        this.activity = activity;
    }

    @Override
    protected void configurePrivate() {
        // Requirements
        requireBinding(EventBusService.class);
        requireBinding(PersistenceService.class);
        requireBinding(SessionService.class);
        requireBinding(Key.get(Agent.class, UserAgent.class));
        // The map comes from outside under the annotated key, and the plain StructuralMap binding
        // inside this module points to it. StructuralMapActivityController injects that
        // unqualified map as its expert map.
        Key<StructuralMap> key = Key.get(StructuralMap.class, moduleAnnotation);
        requireBinding(key);
        bind(StructuralMap.class).to(key);

        // Bindings
        bind(Activity.class).toInstance(activity);
        bind(local(Activity.class)).to(Activity.class);

        bind(StructuralMapActivityController.class).in(Singleton.class);
        bind(local(StructuralMapActivityController.class)).to(StructuralMapActivityController.class);

        bind(StructuralMapActivityViewController.class).in(Singleton.class);
        bind(local(StructuralMapActivityViewController.class)).to(StructuralMapActivityViewController.class);

        bind(StructuralMapActivityView.class).in(Singleton.class);
        bind(local(StructuralMapActivityView.class)).to(StructuralMapActivityView.class);
        // Delegate calls from the view go to the singleton view controller, so the view and its
        // controller are the same pair of instances throughout the module.
        bind(StructuralMapActivityView.Delegate.class).to(StructuralMapActivityViewController.class);
        bind(local(StructuralMapActivityView.Delegate.class)).to(StructuralMapActivityView.Delegate.class);

        // The reader and writer interfaces both resolve to this one singleton, so any code that
        // reads and any that writes through these keys share the same map state.
        bind(StructuralMapReaderWriterService.class).in(Singleton.class);
        bind(local(StructuralMapReaderWriterService.class)).to(StructuralMapReaderWriterService.class);
        bind(StructuralMapReaderService.class).to(StructuralMapReaderWriterService.class);
        bind(local(StructuralMapReaderService.class)).to(StructuralMapReaderService.class);
        bind(StructuralMapWriterService.class).to(StructuralMapReaderWriterService.class);
        bind(local(StructuralMapWriterService.class)).to(StructuralMapWriterService.class);

        // Exports
        expose(local(Activity.class));
        expose(local(StructuralMapActivityController.class));
        expose(local(StructuralMapActivityViewController.class));
        expose(local(StructuralMapActivityView.class));
        expose(local(StructuralMapReaderService.class));
    }

    @Override
    protected void configurePublic() {
        // Set bindings
        addSetBinding(Controller.class).to(local(StructuralMapActivityController.class));
        addSetBinding(Controller.class).to(local(StructuralMapActivityViewController.class));
    }

}
