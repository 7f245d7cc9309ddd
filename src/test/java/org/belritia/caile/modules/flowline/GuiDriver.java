package org.belritia.caile.modules.flowline;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives Swing screens of the module, app and toolkit tests as a user would: finds components,
 * clicks buttons, drags with the mouse, and waits for the screen to show a result.
 */
public final class GuiDriver {
	public static final long TIMEOUT = 30000;

	private GuiDriver() {
	}

	/** Runs the task on the event thread (at once when called there) and returns its result. */
	public static <T> T onEdt(final Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return task.call();
		}
		final AtomicReference<T> result = new AtomicReference<>();
		final AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/** Polls the probe on the event thread until it returns neither null nor false; returns that. */
	public static <T> T waitFor(Callable<T> probe) throws Exception {
		return waitFor(probe, TIMEOUT);
	}

	/** As waitFor; an exception of the probe counts as not yet, an error (a failed assert) fails at once. */
	public static <T> T waitFor(Callable<T> probe, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		Exception last = null;
		while (true) {
			try {
				T value = onEdt(probe);
				if (value != null && !Boolean.FALSE.equals(value)) {
					return value;
				}
			} catch (InvocationTargetException e) {
				throw e;
			} catch (Exception e) {
				last = e;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; visible text: " + visibleText(), last);
			}
			Thread.sleep(25);
		}
	}

	/**
	 * The first element of the type from index on that passes the test, in a list that other threads
	 * append to (read from a copy, so that an append cannot break the reading).
	 */
	public static <T> T first(List<?> list, int from, Class<T> type, Predicate<? super T> test) {
		List<?> copy = new ArrayList<>(list);
		for (Object o : copy.subList(from, copy.size())) {
			if (type.isInstance(o) && test.test(type.cast(o))) {
				return type.cast(o);
			}
		}
		return null;
	}

	public static <T> List<T> all(Class<T> type, Container container) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all(type, (Container) c));
			}
		}
		return found;
	}

	public static <T> T find(final Class<T> type, final Container container, final int index) throws Exception {
		return onEdt(() -> all(type, container).get(index));
	}

	/** The showing components of all showing windows, in their order on screen. */
	public static List<Component> showing() {
		List<Component> all = new ArrayList<>();
		for (Window w : Window.getWindows()) {
			collect(w, all);
		}
		return all;
	}

	public static void collect(Component c, List<Component> all) {
		if (!c.isShowing()) {
			return;
		}
		all.add(c);
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) {
				collect(k, all);
			}
		}
	}

	/** The text a user reads on the component, without HTML tags; a combo box shows its items. */
	public static String textOf(Component c) {
		String t = null;
		if (c instanceof AbstractButton) {
			t = ((AbstractButton) c).getText();
		} else if (c instanceof JComboBox) {
			StringBuilder items = new StringBuilder("{");
			for (int i = 0; i < ((JComboBox<?>) c).getItemCount(); i++) {
				items.append(((JComboBox<?>) c).getItemAt(i)).append(i + 1 < ((JComboBox<?>) c).getItemCount() ? " / " : "");
			}
			t = items.append("}").toString();
		} else if (c instanceof JLabel) {
			t = ((JLabel) c).getText();
		} else if (c instanceof JTextComponent) {
			try {
				t = ((JTextComponent) c).getDocument().getText(0, ((JTextComponent) c).getDocument().getLength());
			} catch (Exception e) {
				t = null;
			}
		}
		return t == null ? "" : t.replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
	}

	/** The texts on screen, buttons in brackets. */
	public static String visibleText() throws Exception {
		return onEdt(() -> {
			StringBuilder s = new StringBuilder();
			for (Component c : showing()) {
				String t = textOf(c);
				if (!t.isEmpty()) {
					s.append(c instanceof AbstractButton ? "[" + t + "]" : t).append(" | ");
				}
			}
			return s.toString();
		});
	}

	/** The button showing the text, or the tooltip for an icon button. */
	public static AbstractButton button(final Container container, final String text) throws Exception {
		return onEdt(() -> {
			for (AbstractButton b : all(AbstractButton.class, container)) {
				if (text.equals(b.getText()) || text.equals(b.getToolTipText())) {
					return b;
				}
			}
			throw new AssertionError("no button " + text);
		});
	}

	public static void click(Container container, String text) throws Exception {
		final AbstractButton button = button(container, text);
		SwingUtilities.invokeAndWait(() -> button.doClick());
	}

	/** Clicks the first showing, enabled button whose text contains the fragment, once one shows. */
	public static void click(String fragment) throws Exception {
		clickNth(fragment, 0);
	}

	/** Clicks the n-th (from 0) showing, enabled button whose text contains the fragment. */
	public static void clickNth(String fragment, int index) throws Exception {
		AbstractButton b = waitFor(() -> {
			int n = 0;
			for (Component c : showing()) {
				if (c instanceof AbstractButton && c.isEnabled() && textOf(c).contains(fragment) && n++ == index) {
					return (AbstractButton) c;
				}
			}
			return null;
		});
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Selects the tab with this title in a showing tabbed pane, as a click on it does. */
	public static void selectTab(String title) throws Exception {
		waitFor(() -> {
			for (Component c : showing()) {
				if (c instanceof JTabbedPane && ((JTabbedPane) c).indexOfTab(title) >= 0) {
					((JTabbedPane) c).setSelectedIndex(((JTabbedPane) c).indexOfTab(title));
					return true;
				}
			}
			return null;
		});
	}

	/** Clicks a button that opens a modal dialog, and returns the dialog once it shows. */
	public static JDialog clickForDialog(Container container, String text) throws Exception {
		final AbstractButton button = button(container, text);
		SwingUtilities.invokeLater(() -> button.doClick());
		return waitFor(() -> {
			JDialog dialog = null;
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					dialog = (JDialog) w;
				}
			}
			return dialog;
		});
	}

	/** Drags with the mouse from near the left of one cell to the lower half of another. */
	public static void drag(final Component source, final Rectangle from, final Component target, final Rectangle to)
			throws Exception {
		Point start = onEdt(() -> {
			Point p = new Point(from.x + 20, (int) from.getCenterY());
			SwingUtilities.convertPointToScreen(p, source);
			return p;
		});
		Point end = onEdt(() -> {
			Point p = new Point(to.x + 20, to.y + to.height - 3);
			SwingUtilities.convertPointToScreen(p, target);
			return p;
		});
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		robot.mouseMove(start.x, start.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++) {
			robot.mouseMove(start.x + (end.x - start.x) * i / 20, start.y + (end.y - start.y) * i / 20);
		}
		robot.delay(200);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}
}
