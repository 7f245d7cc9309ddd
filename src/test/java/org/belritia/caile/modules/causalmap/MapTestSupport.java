package org.belritia.caile.modules.causalmap;

import static org.junit.Assert.assertEquals;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.SwingView;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.flowline.GuiDriver;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.DefaultCapabilityService;
import org.belritia.caile.services.DefaultEventBusService;
import org.belritia.caile.services.DefaultSessionService;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.InMemoryPersistenceService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;
import org.jhotdraw.draw.DefaultDrawingView;

/**
 * Wires map modules with the services the apps bind, shows a view in a frame and feeds mouse
 * events to its drawing, for the map tests of this package and of conceptmap and structural_map.
 */
public class MapTestSupport {
	public final InMemoryPersistenceService store = new InMemoryPersistenceService();
	public Injector injector;
	private JFrame frame;

	/** Builds the injector from the app-wide bindings plus the given modules and starts the app. */
	public Injector start(final Module... modules) throws Exception {
		injector = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(SessionService.class).to(DefaultSessionService.class).in(Singleton.class);
				bind(EventBusService.class).to(DefaultEventBusService.class).in(Singleton.class);
				bind(PersistenceService.class).toInstance(store);
				bind(CapabilityService.class).to(DefaultCapabilityService.class).in(Singleton.class);
				bind(Agent.class).annotatedWith(UserAgent.class).toInstance(Agent.forRole("user"));
				Multibinder.newSetBinder(binder(), Controller.class);
				for (Module m : modules) {
					install(m);
				}
			}
		});
		for (Controller c : controllers()) {
			c.startAsync().awaitRunning();
		}
		SessionService session = injector.getInstance(SessionService.class);
		injector.getInstance(EventBusService.class).publish(new AppLifeCycleProtocol.AppStartedEvent(
				session.getSessionId(), session.getEnvironmentStartTime(), session.getCurrentClientTime()));
		return injector;
	}

	private Set<Controller> controllers() {
		return injector.getInstance(Key.get(new TypeLiteral<Set<Controller>>() {}));
	}

	public void stop() throws Exception {
		if (frame != null) {
			SwingUtilities.invokeAndWait(() -> frame.dispose());
		}
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
		if (injector != null) {
			for (Controller c : controllers()) {
				c.stopAsync().awaitTerminated();
			}
		}
	}

	/** Shows the view in a frame and returns its drawing view. */
	public DefaultDrawingView show(final SwingView view) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			JComponent c = view.getComponent();
			frame.getContentPane().add(c);
			frame.setSize(900, 600);
			frame.setVisible(true);
		});
		return find(DefaultDrawingView.class, frame);
	}

	public static <T extends Component> T find(Class<T> type, Component root) {
		return find(type, root, c -> true);
	}

	public static <T extends Component> T find(Class<T> type, Component root, Predicate<T> test) {
		if (type.isInstance(root) && test.test(type.cast(root))) {
			return type.cast(root);
		}
		if (root instanceof Container) {
			for (Component c : ((Container) root).getComponents()) {
				T found = find(type, c, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits until a component of the type shows in some window. */
	public static <T extends Component> T awaitShowing(Class<T> type) throws Exception {
		return GuiDriver.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				T c = w.isShowing() ? find(type, w) : null;
				if (c != null && c.isShowing()) {
					return c;
				}
			}
			return null;
		});
	}

	/** The button with this text in the window of the component. */
	public static AbstractButton button(Component inWindow, String text) {
		return find(AbstractButton.class, SwingUtilities.getWindowAncestor(inWindow), b -> text.equals(b.getText()));
	}

	/**
	 * Waits until a figure is drawn under view point (x, y): the view redraws the map after the
	 * change is saved, so a click right after the save may miss it otherwise.
	 */
	public static void awaitFigureAt(DefaultDrawingView view, int x, int y) throws Exception {
		GuiDriver.waitFor(() -> view.findFigure(new java.awt.Point(x, y)) != null);
	}

	/** Posts the event; a modal dialog opened by it does not block the caller. */
	public static void post(Component c, int id, int x, int y, boolean popup) throws Exception {
		int button = popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
		int mask = id == MouseEvent.MOUSE_RELEASED ? 0
				: popup ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		MouseEvent e = new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, 1, popup, button);
		SwingUtilities.invokeLater(() -> c.dispatchEvent(e));
	}

	/** A click dispatched at once; an exception of the mouse handlers fails the caller. */
	public static void clickNow(Component c, int x, int y) throws Exception {
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
			int mask = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
			MouseEvent e = new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, 1, false, MouseEvent.BUTTON1);
			SwingUtilities.invokeAndWait(() -> c.dispatchEvent(e));
		}
	}

	public static void click(Component c, int x, int y) throws Exception {
		post(c, MouseEvent.MOUSE_PRESSED, x, y, false);
		post(c, MouseEvent.MOUSE_RELEASED, x, y, false);
		SwingUtilities.invokeAndWait(() -> {});
	}

	public static void drag(Component c, int x1, int y1, int x2, int y2) throws Exception {
		post(c, MouseEvent.MOUSE_PRESSED, x1, y1, false);
		for (int i = 1; i <= 4; i++) {
			post(c, MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, false);
		}
		post(c, MouseEvent.MOUSE_RELEASED, x2, y2, false);
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Waits until the stored history under key has the given number of entries; returns it. */
	public List<String> awaitHistory(String key, int size) throws Exception {
		GuiDriver.waitFor(() -> store.getValues(key).size() >= size);
		List<String> values = store.getValues(key);
		assertEquals("history of " + key, size, values.size());
		return values;
	}

	public String lastOf(List<String> history) {
		return history.get(history.size() - 1);
	}
}
