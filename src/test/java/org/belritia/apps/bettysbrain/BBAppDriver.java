package org.belritia.apps.bettysbrain;

import static org.belritia.caile.modules.flowline.GuiDriver.TIMEOUT;
import static org.belritia.caile.modules.flowline.GuiDriver.click;
import static org.belritia.caile.modules.flowline.GuiDriver.collect;
import static org.belritia.caile.modules.flowline.GuiDriver.first;
import static org.belritia.caile.modules.flowline.GuiDriver.onEdt;
import static org.belritia.caile.modules.flowline.GuiDriver.showing;
import static org.belritia.caile.modules.flowline.GuiDriver.textOf;
import static org.belritia.caile.modules.flowline.GuiDriver.visibleText;
import static org.belritia.caile.modules.flowline.GuiDriver.waitFor;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;

import java.awt.Component;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.google.common.collect.Lists;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.environments.local.LocalLauncherModule;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

/**
 * Test helper: starts a unit the way its launcher does (LocalLauncherModule with AppModule and
 * the unit module, store and prefs in memory), presses "Launch application" on the main menu and
 * then works the app window through its Swing components, as a student would.
 */
public class BBAppDriver {
  public final Injector injector;
  public final EventBusService bus;
  public final Agent user;
  public JFrame frame;
  private final List<Event> events = Lists.newCopyOnWriteArrayList();

  public BBAppDriver(Class<? extends Module> unitModule, String offeringName) throws Exception {
    this(unitModule, offeringName, new String[0], true);
  }

  /** With a store file in args[0], the store and prefs are kept in CSV files, as on the command line. */
  public BBAppDriver(Class<? extends Module> unitModule, String offeringName, String[] args, boolean launchNow)
      throws Exception {
    injector = Guice.createInjector(new LocalLauncherModule("Betty's Brain", offeringName, AppModule.class,
        unitModule, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    bus = injector.getInstance(EventBusService.class);
    user = injector.getInstance(Key.get(Agent.class, UserAgent.class));
    bus.subscribe(this);
    injector.getInstance(LocalLauncher.class).run(args);
    if (launchNow) {
      launch();
    }
  }

  /** Presses "Launch application" on the main menu and waits for the app window. */
  public void launch() throws Exception {
    click("Launch application");
    frame = waitFor(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JFrame && w.isShowing() && ((JFrame) w).getTitle().contains("Learning Lab")) {
          return (JFrame) w;
        }
      }
      return null;
    }, 60000);
  }

  @Subscribe
  public void record(Event event) {
    events.add(event);
  }

  /** Publishes a command as the named activity's view would, on behalf of the student. */
  public void publish(Event event) {
    bus.publish(event);
  }

  /** The app's own Activity object of that name (controllers compare activities by reference). */
  public Activity activity(String name) {
    return injector.getInstance(Key.get(Activity.class, com.google.inject.name.Names.named(name)));
  }

  /** What a test does to make the app publish an event. */
  public interface Action {
    void run() throws Exception;
  }

  /** Waits for the first event of this type published from now on that matches. */
  public <T extends Event> T awaitEvent(Class<T> type, java.util.function.Predicate<T> match, Action action)
      throws Exception {
    return awaitEvent(type, match, action, TIMEOUT);
  }

  private <T extends Event> T awaitEvent(Class<T> type, java.util.function.Predicate<T> match, Action action,
      long timeoutMillis) throws Exception {
    int start = events.size();
    action.run();
    return waitFor(() -> first(events, start, type, match), timeoutMillis);
  }

  /**
   * Teaches the agent a concept, as the causal map's add-concept tool does. The map ignores edits
   * while an agent holds it (e.g. during a conversation about the map), so this tries again.
   */
  public Entity addEntity(String name) throws Exception {
    for (int attempt = 0; ; attempt++) {
      try {
        return awaitEvent(CausalMapUpdateProtocol.EntityAddedEvent.class, e -> e.getEntity().getName().equals(name),
            () -> publish(new CausalMapCommandProtocol.AddEntityEvent(activity("causal_map"), user, name,
                new Point(100, 100))), 2000).getEntity();
      } catch (AssertionError e) {
        if (attempt == 10) {
          throw e;
        }
      }
    }
  }

  /** Teaches the agent a link, as the causal map's add-link tool does. */
  public CausalLink addLink(Entity source, Entity target, CausalLink.Sign sign) throws Exception {
    return awaitEvent(CausalMapUpdateProtocol.CausalLinkAddedEvent.class, e -> true,
        () -> publish(new CausalMapCommandProtocol.AddCausalLinkEvent(activity("causal_map"), user, source,
            target, sign, sign.toString(), new Point(150, 150)))).getCausalLink();
  }

  /**
   * Clicks through the prompts' single-answer buttons ("Continue", "Okay.") until an event of this
   * type is published, and returns it.
   */
  public <T extends Event> T advanceUntil(Class<T> type) throws Exception {
    int start = events.size();
    return clickThrough(() -> first(events, start, type, e -> true), true);
  }

  /** Closes the app window and the other windows this app left, without quitting the JVM. */
  public void dispose() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    });
  }

  public <T> T getInstance(Class<T> type) {
    return injector.getInstance(type);
  }

  /** Waits until a showing component's text contains the fragment, and returns that component. */
  public static Component waitForText(String fragment) throws Exception {
    return waitFor(() -> {
      for (Component c : showing()) {
        if (textOf(c).contains(fragment)) {
          return c;
        }
      }
      return null;
    });
  }

  /** Waits until no showing component's text contains the fragment. */
  public static void waitForTextGone(String fragment) throws Exception {
    waitFor(() -> {
      for (Component c : showing()) {
        if (textOf(c).contains(fragment)) {
          return null;
        }
      }
      return true;
    });
  }

  /**
   * Clicks through continue prompts until some showing text contains one of the fragments, and
   * returns that fragment.
   */
  public static String continueUntil(String... fragments) throws Exception {
    return clickThrough(() -> {
      String shown = visibleText();
      for (String f : fragments) {
        if (shown.contains(f)) {
          return f;
        }
      }
      return null;
    }, false);
  }

  /**
   * Until done gives a result, clicks the showing "Continue" button (and with okay, "Okay..."),
   * one click a round: done is asked on the event thread right before the click, so that a prompt
   * that shows what is waited for is not clicked away.
   */
  private static <T> T clickThrough(Callable<T> done, boolean okay) throws Exception {
    long end = System.currentTimeMillis() + TIMEOUT;
    while (System.currentTimeMillis() < end) {
      T result = onEdt(() -> {
        T found = done.call();
        if (found == null) {
          for (Component c : showing()) {
            if (c instanceof AbstractButton && c.isEnabled()
                && (textOf(c).equals("Continue") || okay && textOf(c).startsWith("Okay"))) {
              ((AbstractButton) c).doClick();
              break;
            }
          }
        }
        return found;
      });
      if (result != null) {
        return result;
      }
      Thread.sleep(150);
    }
    throw new AssertionError("timed out; visible text: " + visibleText());
  }

  /** Selects the first item containing the fragment in a showing, enabled combo box. */
  public static void choose(String fragment) throws Exception {
    chooseAt(-1, fragment);
  }

  /** As choose, in the index-th showing, enabled combo box (or the first that fits, for -1). */
  public static void chooseAt(int index, String fragment) throws Exception {
    waitFor(() -> {
      int n = -1;
      for (Component c : showing()) {
        if (c instanceof JComboBox && c.isEnabled() && (index < 0 || ++n == index)) {
          JComboBox<?> box = (JComboBox<?>) c;
          for (int i = 0; i < box.getItemCount(); i++) {
            if (String.valueOf(box.getItemAt(i)).contains(fragment)) {
              box.setSelectedIndex(i);
              return true;
            }
          }
        }
      }
      return null;
    });
  }

  /**
   * Types into the showing, editable text fields and areas of the newest dialog (or the app window
   * when no dialog shows), in their order on screen; a null leaves that field as it is. Returns
   * the texts the fields held before.
   */
  public static List<String> fill(String... texts) throws Exception {
    List<String> before = Lists.newArrayList();
    SwingUtilities.invokeAndWait(() -> {
      Window top = null;
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && w instanceof java.awt.Dialog) {
          top = w;
        }
      }
      List<Component> all = Lists.newArrayList();
      if (top != null) {
        collect(top, all);
      } else {
        all = showing();
      }
      int i = 0;
      for (Component c : all) {
        if (c instanceof JTextComponent && ((JTextComponent) c).isEditable()) {
          before.add(((JTextComponent) c).getText());
          if (i < texts.length && texts[i] != null) {
            ((JTextComponent) c).setText(texts[i]);
            if (c instanceof javax.swing.JTextField && top == null) {
              ((javax.swing.JTextField) c).postActionEvent();
            }
          }
          i++;
        }
      }
    });
    return before;
  }
}
