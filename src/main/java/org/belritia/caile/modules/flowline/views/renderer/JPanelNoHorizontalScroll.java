/*
 * JPanel whose setLocation discards the requested x and places the panel at x = 0, keeping the
 * vertical position; its constructors pass straight through to JPanel's.
 */
package org.belritia.caile.modules.flowline.views.renderer;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class JPanelNoHorizontalScroll extends JPanel {
	public JPanelNoHorizontalScroll() {
		super();
	}
	public JPanelNoHorizontalScroll(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}
	public JPanelNoHorizontalScroll(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}
	public JPanelNoHorizontalScroll(LayoutManager layout) {
		super(layout);
	}

	// keeps the panel pinned to the left edge
	@Override
	public void setLocation(int x, int y) {
		x = 0;
		super.setLocation(x, y);
	}
}
