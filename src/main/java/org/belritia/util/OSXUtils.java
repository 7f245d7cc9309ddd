package org.belritia.util;

import java.awt.Desktop;

/**
 * Hooks into the macOS application menu.
 */
public final class OSXUtils {

	private OSXUtils() {
		// uninstantiable constructor.
	}

	public static boolean isOSX() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	/**
	 * Sends the application menu's Quit to the given handler, which starts the app's own exit
	 * handshake; the system's quit is cancelled.
	 */
	public static void setQuitHandler(final Runnable handler) {
		Desktop.getDesktop().setQuitHandler((event, response) -> {
			response.cancelQuit();
			handler.run();
		});
	}

}
