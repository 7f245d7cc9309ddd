package org.belritia.caile.modules.flowline;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Drives Swing screens of the module tests as a user would: finds components, clicks buttons,
 * drags with the mouse, and waits for the screen to show a result.
 */
public final class GuiDriver {
	private GuiDriver() {
	}

	public static <T> T onEdt(final Callable<T> task) throws Exception {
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

	/** Polls the condition on the event thread for up to 5 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (onEdt(condition)) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", onEdt(condition));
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

	/** Clicks a button that opens a modal dialog, and returns the dialog once it shows. */
	public static JDialog clickForDialog(Container container, String text) throws Exception {
		final AbstractButton button = button(container, text);
		SwingUtilities.invokeLater(() -> button.doClick());
		final AtomicReference<JDialog> dialog = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					dialog.set((JDialog) w);
				}
			}
			return dialog.get() != null;
		});
		return dialog.get();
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
