package org.belritia.util;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

public class ColorsTest {

	@Test
	public void coloursRoundTrip() {
		for (Color color : new Color[] { Color.yellow.darker(), Color.black, Color.white, new Color(1, 2, 3) }) {
			assertEquals(color, Colors.fromCssValue(Colors.toCssValue(color)));
		}
	}

}
