/*
 * Declares the Guice wiring for the full achievements screen of one activity. configurePrivate
 * requires an event bus, the user agent, prefs and an AllAchievements bound under this module's
 * local key from outside. It binds the controller and Swing view as singletons, then exposes them
 * under local keys. configurePublic uses those keys to add the controller to the shared Controller
 * set and to register the view as this activity's SwingView.
 */
package org.belritia.caile.modules.achievements;

import com.google.inject.Key;
import com.google.inject.multibindings.MapBinder;

import java.lang.annotation.Annotation;

import javax.inject.Singleton;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.SwingView;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.achievements.controllers.AchievementViewController;
import org.belritia.caile.modules.achievements.models.AllAchievements;
import org.belritia.caile.modules.achievements.views.AchievementsView;
import org.belritia.caile.modules.achievements.views.SwingAchievementsView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PrefsService;

public class AchievementsActivityModule extends AbstractPluginModule {
  private final Activity activity;
  public AchievementsActivityModule(Activity activity, Annotation annotation) {
    super(annotation);
    this.activity = activity;
  }
  @Override protected void configurePrivate() {
    requireBinding(EventBusService.class);
    requireBinding(Key.get(Agent.class, UserAgent.class));
    requireBinding(PrefsService.class);
    Key<AllAchievements> orderKey = local(AllAchievements.class);
    requireBinding(orderKey);
    // Routes unannotated AllAchievements requests inside this module to the externally supplied
    // local binding.
    bind(AllAchievements.class).to(orderKey);
    bind(Activity.class).toInstance(activity);
    bind(AchievementViewController.class).in(Singleton.class);
    bind(SwingAchievementsView.class).in(Singleton.class);
    // Linking the interface to the singleton Swing view means the controller's view and the
    // exposed view are the same object.
    bind(AchievementsView.class).to(SwingAchievementsView.class);
    exposeAndBind(local(AchievementViewController.class)).to(AchievementViewController.class);
    exposeAndBind(local(SwingAchievementsView.class)).to(SwingAchievementsView.class);
    exposeAndBind(local(Activity.class)).toInstance(activity);
  }

  @Override protected void configurePublic() {
    this.addSetBinding(Controller.class).to(local(AchievementViewController.class));
    MapBinder<Activity, SwingView> activityViews = MapBinder.newMapBinder(binder(), Activity.class, SwingView.class);
    // MapBinder keys by the activity instance; Guice rejects two bindings for an equal key unless
    // duplicates are permitted.
    activityViews.addBinding(activity).to(local(SwingAchievementsView.class)); 
  }
}
