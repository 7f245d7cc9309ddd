package org.belritia.util;

import java.awt.Color;

/**
 * Converts colours to and from CSS values of the form "#rrggbb".
 */
public final class Colors {

	private Colors() {
		// uninstantiable constructor.
	}

	public static String toCssValue(Color color) {
		return String.format("#%06x", color.getRGB() & 0xFFFFFF);
	}

	public static Color fromCssValue(String value) {
		return Color.decode(value);
	}

}
