/*
 * Declares the Guice wiring for the compact achievements view of one activity. It follows the same
 * private/public split as the full-screen module but needs no prefs service. It expects a
 * MiniAchievements bound under this module's local key, binds the mini controller and Swing view
 * as singletons, and exposes both. Publicly it only adds the controller to the Controller set, so
 * this view gets no entry in the activity-to-view map.
 */
package org.belritia.caile.modules.achievements;

import com.google.inject.Key;

import java.lang.annotation.Annotation;

import javax.inject.Singleton;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.achievements.controllers.AchievementMiniViewController;
import org.belritia.caile.modules.achievements.models.MiniAchievements;
import org.belritia.caile.modules.achievements.views.MiniAchievementsView;
import org.belritia.caile.modules.achievements.views.SwingMiniAchievementsView;
import org.belritia.caile.services.EventBusService;

public class MiniAchievementsModule extends AbstractPluginModule {
  private final Activity activity;
  public MiniAchievementsModule(Activity activity, Annotation annotation) {
    super(annotation);
    this.activity = activity;
  }
  @Override protected void configurePrivate() {
    requireBinding(EventBusService.class);
    requireBinding(Key.get(Agent.class, UserAgent.class));
    Key<MiniAchievements> orderKey = local(MiniAchievements.class);
    requireBinding(orderKey);
    // Lets classes inside this module inject MiniAchievements without the local annotation.
    bind(MiniAchievements.class).to(orderKey);
    bind(Activity.class).toInstance(activity);
    bind(AchievementMiniViewController.class).in(Singleton.class);
    bind(SwingMiniAchievementsView.class).in(Singleton.class);
    // The view interface resolves to the singleton Swing view, so the controller drives the
    // exposed instance.
    bind(MiniAchievementsView.class).to(SwingMiniAchievementsView.class);
    exposeAndBind(local(AchievementMiniViewController.class)).to(AchievementMiniViewController.class);
    exposeAndBind(local(SwingMiniAchievementsView.class)).to(SwingMiniAchievementsView.class);
  }

  @Override protected void configurePublic() {
    this.addSetBinding(Controller.class).to(local(AchievementMiniViewController.class));
  }
}
