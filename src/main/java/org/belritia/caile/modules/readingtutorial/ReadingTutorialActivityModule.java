/*
 * Guice module that wires one reading tutorial activity into the injector. configurePrivate binds
 * the given Activity instance and, as singletons, the activity controller, the view controller and
 * the view, then exposes each under a key from local(...). The view's Delegate is bound to the
 * singleton view controller, so the view and the registered controller share one instance.
 * configurePublic adds both controllers to the set of Controller bindings.
 */
package org.belritia.caile.modules.readingtutorial;

import com.google.inject.Key;
import com.google.inject.Singleton;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.readingtutorial.controllers.ReadingTutorialActivityController;
import org.belritia.caile.modules.readingtutorial.controllers.ReadingTutorialViewController;
import org.belritia.caile.modules.readingtutorial.views.ReadingTutorialActivityView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;

public class ReadingTutorialActivityModule extends AbstractPluginModule {

    private final Activity activity;

    public ReadingTutorialActivityModule(Activity activity) {
        // The activity's binding annotation is passed to the superclass.
        super(activity.getBindingAnnotation());
        this.activity = activity;
    }

    @Override
    protected void configurePrivate() {
        // Our dependencies
        requireBinding(EventBusService.class);
        requireBinding(PersistenceService.class);
        requireBinding(SessionService.class);
        requireBinding(Key.get(Agent.class, UserAgent.class));

        // Bind the activity to this instance
        bind(Activity.class).toInstance(activity);
        bind(local(Activity.class)).to(Activity.class);

        // Bind the controllers
        bind(ReadingTutorialActivityController.class).in(Singleton.class);
        bind(local(ReadingTutorialActivityController.class))
            .to(ReadingTutorialActivityController.class);

        bind(ReadingTutorialViewController.class).in(Singleton.class);
        bind(local(ReadingTutorialViewController.class))
            .to(ReadingTutorialViewController.class);

        // Bind the views
        bind(ReadingTutorialActivityView.class).in(Singleton.class);
        bind(local(ReadingTutorialActivityView.class))
            .to(ReadingTutorialActivityView.class);

        // Bind the view delegate
        bind(ReadingTutorialActivityView.Delegate.class).to(ReadingTutorialViewController.class);
        bind(local(ReadingTutorialActivityView.Delegate.class))
            .to(ReadingTutorialActivityView.Delegate.class);

        // Expose the activity, its controllers and its view
        expose(local(Activity.class));
        expose(local(ReadingTutorialActivityController.class));
        expose(local(ReadingTutorialViewController.class));
        expose(local(ReadingTutorialActivityView.class));
    }

    @Override
    protected void configurePublic() {
        // The set entries point at the local keys exposed above.
        addSetBinding(Controller.class).to(local(ReadingTutorialActivityController.class));
        addSetBinding(Controller.class).to(local(ReadingTutorialViewController.class));
    }
}
