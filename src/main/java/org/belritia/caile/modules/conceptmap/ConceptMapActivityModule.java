/*
 * Registers the concept map activity's controller, view controller and view with dependency
 * injection, and publishes them to the rest of the application. configurePrivate binds the
 * concrete types as singletons and exposes them under the keys made by local(...). configurePublic
 * then adds both controllers to the shared Controller set and puts the view in a map of views
 * keyed by this activity's instance. It also requires the event bus, the persistence service and
 * the @UserAgent Agent to be bound elsewhere.
 */
package org.belritia.caile.modules.conceptmap;

import com.google.common.base.Preconditions;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.SwingView;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.conceptmap.controllers.ConceptMapActivityController;
import org.belritia.caile.modules.conceptmap.controllers.ConceptMapActivityViewController;
import org.belritia.caile.modules.conceptmap.views.ConceptMapActivityView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;

public class ConceptMapActivityModule extends AbstractPluginModule {
  private final Activity activity;

  public ConceptMapActivityModule(Activity activity) {
    super(activity.getBindingAnnotation());
    this.activity = Preconditions.checkNotNull(activity);
  }

  @Override
  protected void configurePrivate() {
    // These checks make injector creation fail early if the event bus, the persistence service or
    // the @UserAgent Agent is not bound elsewhere.
    requireBinding(EventBusService.class);
    requireBinding(PersistenceService.class);
    requireBinding(Key.get(Agent.class, UserAgent.class));

    bind(Activity.class).toInstance(activity);

    bind(ConceptMapActivityController.class).in(Singleton.class);
    bind(ConceptMapActivityViewController.class).in(Singleton.class);

    bind(ConceptMapActivityView.class).in(Singleton.class);
    // Both classes are singletons, so the view's Delegate is the same view controller instance
    // that is added to the Controller set.
    bind(ConceptMapActivityView.Delegate.class).to(ConceptMapActivityViewController.class);

    bind(local(ConceptMapActivityController.class)).to(ConceptMapActivityController.class);
    bind(local(ConceptMapActivityViewController.class)).to(ConceptMapActivityViewController.class);
    bind(local(ConceptMapActivityView.class)).to(ConceptMapActivityView.class);
    bind(local(Activity.class)).toInstance(activity);

    expose(local(ConceptMapActivityController.class));
    expose(local(ConceptMapActivityViewController.class));
    expose(local(ConceptMapActivityView.class));
    expose(local(Activity.class));
  }

  @Override
  protected void configurePublic() {
    addSetBinding(Controller.class).to(local(ConceptMapActivityController.class));
    addSetBinding(Controller.class).to(local(ConceptMapActivityViewController.class));
    MapBinder<Activity, SwingView> activityViews = MapBinder.newMapBinder(binder(),
        Activity.class, SwingView.class);
    // The activity instance is the map key, and Guice's MapBinder rejects a second binding for an
    // equal key unless duplicates are permitted.
    activityViews.addBinding(activity).to(local(ConceptMapActivityView.class));
  }
}
