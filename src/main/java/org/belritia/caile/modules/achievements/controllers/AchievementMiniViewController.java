/*
 * Connects the compact achievements view to the event bus. Startup builds the view's components on
 * the Swing event thread and waits for that to finish. Afterwards, each achievement update event
 * received from the bus is handed to the view on the event thread. There is no exit or shutdown
 * work.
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
import org.belritia.caile.modules.achievements.views.MiniAchievementsView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

public class AchievementMiniViewController extends AbstractActivityController {
  private final MiniAchievementsView view;
  @Inject
  public AchievementMiniViewController(EventBusService bus, Activity activity, @UserAgent Agent userAgent, MiniAchievementsView view) {
    super(bus, activity, userAgent);
    this.view = view;
  }
  @Override protected void activityControllerStartUp() throws Exception {
    // invokeAndWait blocks startup until the components exist. It throws if called from the event
    // dispatch thread itself.
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override public void run() {
        view.initComponents();
      }
    });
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
    // The bus may deliver on a non-Swing thread, so the update is queued onto the event thread.
    // The parameter is final so the anonymous Runnable can capture it.
    SwingUtilities.invokeLater(new Runnable() {
      @Override public void run() {
        view.updateAchievement(event.achievement);
      }
    });
  }
}
