package org.belritia.apps.simself;

import static org.belritia.caile.modules.flowline.GuiDriver.all;
import static org.belritia.caile.modules.flowline.GuiDriver.click;
import static org.belritia.caile.modules.flowline.GuiDriver.first;
import static org.belritia.caile.modules.flowline.GuiDriver.waitFor;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

/**
 * Starts a SimSelf unit the way its local launcher does (same module, store file, main menu and
 * "Launch application" button) and records every event published on the app's bus.
 */
public final class SimSelfTestApp {
  final Injector injector;
  final EventBusService bus;
  final Agent user;
  JFrame frame;
  JTabbedPane tabs;
  private final List<Event> events = new CopyOnWriteArrayList<Event>();

  SimSelfTestApp(String offeringName, Class<? extends Module> unitModule) {
    injector = Guice.createInjector(new LocalLauncherModule("SimSelf", offeringName, SimModule.class,
        unitModule, "SimSelf", offeringName, "v0.1. Copyright 2014 Example Institute"));
    bus = injector.getInstance(EventBusService.class);
    user = injector.getInstance(Key.get(Agent.class, UserAgent.class));
  }

  /** Runs the launcher with the given store file and presses "Launch application". */
  SimSelfTestApp start(File storeFile) throws Exception {
    injector.getInstance(LocalLauncher.class).run(new String[] {storeFile.getPath()});
    bus.subscribe(this);
    click("Launch application");
    frame = waitFor(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JFrame && w.isShowing() && !all(JTabbedPane.class, (JFrame) w).isEmpty()) {
          return (JFrame) w;
        }
      }
      return null;
    });
    tabs = all(JTabbedPane.class, frame).get(0);
    return this;
  }

  /**
   * A store file in a fresh folder, removed when the JVM exits (the app keeps writing to it until
   * then, so a folder removed earlier would make it fail).
   */
  static File storeFile() throws Exception {
    File folder = Files.createTempDirectory("simself-test").toFile();
    folder.deleteOnExit();
    File store = new File(folder, "store.csv");
    store.deleteOnExit();
    new File(folder, "prefs.csv").deleteOnExit();
    return store;
  }

  @Subscribe
  public void record(Event event) {
    events.add(event);
  }

  int mark() {
    return events.size();
  }

  /** The first event of the type published after the mark that passes the test. */
  <T extends Event> T await(int mark, Class<T> type, Predicate<? super T> test) throws Exception {
    return waitFor(() -> first(events, mark, type, test));
  }

  <T extends Event> T await(int mark, Class<T> type) throws Exception {
    return await(mark, type, e -> true);
  }
}
