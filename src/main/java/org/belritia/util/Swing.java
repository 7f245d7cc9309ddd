package org.belritia.util;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Utility functions for working with the Swing event dispatch thread.
 */
public final class Swing {

	private Swing() {
		// uninstantiable constructor.
	}

	/**
	 * Runs the task on the event dispatch thread: inline when already there,
	 * otherwise waiting until it is done. An exception of the task is rethrown.
	 */
	public static void runOnEdt(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(task);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
	}

	public static void checkRunningOnEdt() {
		Preconditions.checkState(SwingUtilities.isEventDispatchThread(),
				"must run on the event dispatch thread");
	}

	public static void changeFontSizeBy(Component component, float delta) {
		Font font = component.getFont();
		component.setFont(font.deriveFont(font.getSize2D() + delta));
	}

}
