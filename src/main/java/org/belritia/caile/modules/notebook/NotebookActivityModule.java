/*
 * Guice module that wires one notebook activity: it binds the given Activity, two controllers and
 * the view as singletons and exposes each through its local key. The view's Delegate resolves to
 * the view controller, so the view and the Controller set share that one instance. configurePublic
 * then adds both controllers to the Controller set binding, pointing at the exposed local keys.
 */
package org.belritia.caile.modules.notebook;

import com.google.inject.Key;
import com.google.inject.Singleton;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.notebook.controllers.NotebookActivityController;
import org.belritia.caile.modules.notebook.controllers.NotebookActivityViewController;
import org.belritia.caile.modules.notebook.views.NotebookActivityView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;

public class NotebookActivityModule extends AbstractPluginModule {


    protected final Activity activity;

    public NotebookActivityModule(Activity activity) {
        super(activity.getBindingAnnotation());
        this.activity = activity;
    }


    @Override
    protected void configurePrivate() {
        // Declares bindings this module uses but does not provide; injector creation fails if any
        // is absent, including the Agent annotated with UserAgent.
        requireBinding(EventBusService.class);
        requireBinding(PersistenceService.class);
        requireBinding(SessionService.class);
        requireBinding(Key.get(Agent.class, UserAgent.class));

        bind(Activity.class).toInstance(activity);
        bind(local(Activity.class)).to(Activity.class);

        // Controller
        bind(NotebookActivityController.class).in(Singleton.class);
        bind(local(NotebookActivityController.class)).to(NotebookActivityController.class);

        bind(NotebookActivityViewController.class).in(Singleton.class);
        bind(local(NotebookActivityViewController.class)).to(NotebookActivityViewController.class);


        bind(NotebookActivityView.class).in(Singleton.class);
        bind(local(NotebookActivityView.class)).to(NotebookActivityView.class);
        // Delegate is linked to the singleton view controller, so the view's delegate and the
        // exposed view controller are the same object.
        bind(NotebookActivityView.Delegate.class).to(NotebookActivityViewController.class);
        bind(local(NotebookActivityView.Delegate.class)).to(NotebookActivityView.Delegate.class);

        expose(local(Activity.class));
        expose(local(NotebookActivityController.class));
        expose(local(NotebookActivityViewController.class));
        expose(local(NotebookActivityView.class));

    }


    @Override
    protected void configurePublic() {
        // Both entries resolve through the local keys exposed above, so the set holds the same
        // singletons the private bindings create.
        addSetBinding(Controller.class).to(local(NotebookActivityController.class));
        addSetBinding(Controller.class).to(local(NotebookActivityViewController.class));

    }
}
