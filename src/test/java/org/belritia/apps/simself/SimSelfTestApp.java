package org.belritia.apps.simself;

import static org.junit.Assert.assertNotNull;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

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
  private static final long TIMEOUT_MS = 20000;

  final Injector injector;
  final EventBusService bus;
  final Agent user;
  JFrame frame;
  JTabbedPane tabs;
  private final List<Event> events = new CopyOnWriteArrayList<Event>();
  /** Windows that were open before this app started (other apps in the same JVM). */
  private final Set<Window> others = Sets.newHashSet(Window.getWindows());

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
    frame = waitFor(new Callable<JFrame>() {
      @Override public JFrame call() {
        for (Window w : Window.getWindows()) {
          if (w instanceof JFrame && w.isShowing() && !others.contains(w)
              && find((JFrame) w, JTabbedPane.class) != null) {
            return (JFrame) w;
          }
        }
        return null;
      }
    });
    tabs = find(frame, JTabbedPane.class);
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
  <T extends Event> T await(final int mark, final Class<T> type, final Predicate<? super T> test)
      throws Exception {
    return waitFor(new Callable<T>() {
      @Override public T call() {
        for (Event e : events.subList(mark, events.size())) {
          if (type.isInstance(e) && test.apply(type.cast(e))) {
            return type.cast(e);
          }
        }
        return null;
      }
    });
  }

  <T extends Event> T await(int mark, Class<T> type) throws Exception {
    return await(mark, type, com.google.common.base.Predicates.<T>alwaysTrue());
  }

  /** Selects the tab with this title, as a click on it does. */
  void selectTab(final String title) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override public void run() {
        tabs.setSelectedIndex(tabs.indexOfTab(title));
      }
    });
  }

  /** Clicks the showing button with this text, in any window of this app. */
  void click(final String text) throws Exception {
    final AbstractButton button = waitFor(new Callable<AbstractButton>() {
      @Override public AbstractButton call() {
        for (Window w : Window.getWindows()) {
          AbstractButton b = w.isShowing() && !others.contains(w) ? findButton(w, text) : null;
          if (b != null) {
            return b;
          }
        }
        return null;
      }
    });
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override public void run() {
        button.doClick();
      }
    });
  }

  static <T> T find(Container c, Class<T> type) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) {
        return type.cast(k);
      }
      if (k instanceof Container) {
        T found = find((Container) k, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static AbstractButton findButton(Container c, String text) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()) && k.isShowing()
          && k.isEnabled()) {
        return (AbstractButton) k;
      }
      if (k instanceof Container) {
        AbstractButton b = findButton((Container) k, text);
        if (b != null) {
          return b;
        }
      }
    }
    return null;
  }

  private static <T> T waitFor(Callable<T> probe) throws Exception {
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    T value = probe.call();
    while (value == null && System.currentTimeMillis() < end) {
      Thread.sleep(25);
      value = probe.call();
    }
    assertNotNull("timed out", value);
    return value;
  }
}
