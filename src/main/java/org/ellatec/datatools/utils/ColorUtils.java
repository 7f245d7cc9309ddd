package org.ellatec.datatools.utils;

import java.awt.Color;

import javax.swing.text.html.StyleSheet;

/** Helper methods for colours. */
public class ColorUtils {

    private ColorUtils() {
        // Nothing to initialize.
    }

    /**
     * Gets the colour a string names: an HTML colour name ("White", "RED", "lime"), a hex value
     * ("#213737") or a CSS-style RGB string ("rgb(33,55,55)").
     *
     * @param str the colour string
     * @return the colour
     * @throws NumberFormatException if the string names no colour
     */
    public static Color getColor(String str) {
        Color color = new StyleSheet().stringToColor(str.trim());
        if (color == null) {
            color = Color.decode(str.trim());
        }
        return color;
    }
}
