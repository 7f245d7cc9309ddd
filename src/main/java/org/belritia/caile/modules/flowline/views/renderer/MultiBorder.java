package org.belritia.caile.modules.flowline.views.renderer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.border.Border;

/**
 * Several borders nested in each other. The first border of the list is the outermost one; each
 * later border is painted inside the insets of those before it.
 */
public class MultiBorder implements Border {
	private final List<Border> borders;

	public MultiBorder(List<Border> borders) {
		this.borders = new ArrayList<>(borders);
	}

	@Override public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		for ( Border border : borders ) {
			border.paintBorder(c, g, x, y, width, height);
			final Insets insets = border.getBorderInsets(c);
			x += insets.left;
			y += insets.top;
			width -= insets.left + insets.right;
			height -= insets.top + insets.bottom;
		}
	}

	/**
	 * The insets are the sums of the insets of all borders.
	 */
	@Override public Insets getBorderInsets(Component c) {
		final Insets sum = new Insets(0, 0, 0, 0);
		for ( Border border : borders ) {
			final Insets insets = border.getBorderInsets(c);
			sum.top += insets.top;
			sum.left += insets.left;
			sum.bottom += insets.bottom;
			sum.right += insets.right;
		}
		return sum;
	}

	@Override public boolean isBorderOpaque() {
		return false;
	}
}
