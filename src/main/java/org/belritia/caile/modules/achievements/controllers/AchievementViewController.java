/*
 * Connects the full achievements view to the event bus. Every achievement update event received is
 * forwarded to the view on the Swing event thread. The controller does no view setup at startup
 * and no work at exit or shutdown. Its only role is relaying events.
 */
package org.belritia.caile.modules.achievements.controllers;

import javax.inject.Inject;
import javax.swing.SwingUtilities;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.achievements.protocols.AchievementUpdateProtocol;
import org.belritia.caile.modules.achievements.views.AchievementsView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

public class AchievementViewController extends AbstractActivityController {
  private final AchievementsView view;
  @Inject
  public AchievementViewController(EventBusService bus, Activity activity, @UserAgent Agent userAgent, AchievementsView view) {
    super(bus, activity, userAgent);
    this.view = view;
  }
  /**
   * Unlike the mini controller, startup does not initialise the view's components.
   */
  @Override protected void activityControllerStartUp() throws Exception {
  }

  @Override protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
  }

  @Override protected boolean canExit() {
    return true;
  }

  @Override protected void willExit(AppLifeCycleProtocol.AppWillExitEvent e) {
    super.notifyReadyToExit();
  }

  @Override protected void activityControllerShutDown() throws Exception {
  }
  
  @Subscribe
  public void handleChange(final AchievementUpdateProtocol.BaseEvent event) {
    // Swing components must be touched on the event thread, so the update is queued there rather
    // than run on the bus's thread.
    SwingUtilities.invokeLater(new Runnable() {
      @Override public void run() {
        view.updateAchievement(event.achievement);
      }
    });
  }
}
