package org.belritia.caile.modules.flowline.views.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.border.AbstractBorder;

/**
 * A line border whose top and bottom edges can be left out, so that
 * borders of adjacent rows join up.
 *
 */
public class NestedLineBorder extends AbstractBorder {
	/** The width. */
	protected int thickness;

	/** The line color. */
	protected Color lineColor;

	/** Whether to paint rounded corners. */
	protected boolean roundedCorners = false;

	protected boolean top;

	protected boolean bottom;

	/**
	 * Instantiates a new NestedLineBorder.
	 * @param color the color
	 * @param thickness the thickness
	 * @param top whether to paint the top edge
	 * @param bottom whether to paint the bottom edge
	 */
	public NestedLineBorder(Color color, int thickness, boolean top, boolean bottom) {
		this.lineColor = color;
		this.thickness = thickness;
		this.top = top;
		this.bottom = bottom;
	}

	/**
	 * Paints the border.
	 * @param c the component to be painted
	 * @param g the Graphics object to paint with
	 * @param x the x position of the painted border
	 * @param y the y position of the painted border
	 * @param width the width of the painted border
	 * @param height the height of the painted border
	 */
	@Override public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Zero or negative thickness, or a non-Graphics2D context, draws nothing.
		if ( thickness <= 0 || !(g instanceof Graphics2D) ) return;

		// A copy is used so the colour change does not leak to the caller; it is disposed at the
		// end.
		final Graphics2D g2d = (Graphics2D)g.create();
		g2d.setColor(lineColor);
		final Point2D topLeftPoint;
		final Point2D bottomLeftPoint;
		final Point2D topRightPoint;
		final Point2D bottomRightPoint;
		topLeftPoint = new Point2D.Float(x, y);
		bottomRightPoint = new Point2D.Float(x+width-1, y+height-1);
		topRightPoint = new Point2D.Float();
		topRightPoint.setLocation(bottomRightPoint.getX(), topLeftPoint.getY());
		bottomLeftPoint = new Point2D.Float();
		bottomLeftPoint.setLocation(topLeftPoint.getX(), bottomRightPoint.getY());
		final Line2D.Float line = new Line2D.Float();
		// Each pass draws a 1-pixel ring, then moves the corners one pixel inward. For example,
		// thickness 2 and width 10 put the side lines at x 0/9, then 1/8. Corners move vertically
		// only on the edges being drawn, so open sides run the full height and join the next row.
		for ( int c1 = 0 ; c1 < thickness ; c1++ ) {
			if ( top ) {
				line.setLine(topLeftPoint.getX(), topLeftPoint.getY(), topRightPoint.getX() - 1, topRightPoint.getY());
				g2d.draw(line);
			}
			line.setLine(topRightPoint.getX(), topRightPoint.getY(), bottomRightPoint.getX(), bottomRightPoint.getY()-1);
			g2d.draw(line);
			// The side line stops one pixel short, so the corner pixel is drawn on its own.
			line.setLine(bottomRightPoint.getX(), bottomRightPoint.getY(), bottomRightPoint.getX(), bottomRightPoint.getY());
			g2d.draw(line);
			if ( bottom ) {
				line.setLine(bottomLeftPoint.getX(), bottomLeftPoint.getY(), bottomRightPoint.getX() - 1, bottomRightPoint.getY());
				g2d.draw(line);
			}
			line.setLine(topLeftPoint.getX(), topLeftPoint.getY(), bottomLeftPoint.getX(), bottomLeftPoint.getY()-1);
			g2d.draw(line);
			line.setLine(bottomLeftPoint.getX(), bottomLeftPoint.getY(), bottomLeftPoint.getX(), bottomLeftPoint.getY());
			g2d.draw(line);

			translate(topLeftPoint, 1, top?1:0);
			translate(topRightPoint, -1, top?1:0);
			translate(bottomLeftPoint, 1, bottom?-1:0);
			translate(bottomRightPoint, -1, bottom?-1:0);
		}
		g2d.dispose();
	}

	private static void translate(Point2D point, double dx, double dy) {
		point.setLocation(point.getX()+dx, point.getY()+dy);
	}

	/**
	 * Re-initialize the insets parameter with this Border's current Insets.
	 * @param c the component for which this border insets value applies
	 * @param insets the object to be reinitialized
	 * @return the re-initialized insets parameter
	 */
	@Override public Insets getBorderInsets(Component c, Insets insets) {
		// Edges that are left out reserve no space, so neighbouring rows touch.
		insets.set(top?thickness:0, thickness, bottom?thickness:0, thickness);
		return insets;
	}

	/**
	 * Returns the line color for this border.
	 * @return the line color of the border
	 */
	public Color getLineColor() {
		return lineColor;
	}

	/**
	 * Returns the thickness of the border.
	 * @return the thickness of the border, in pixels
	 */
	public int getThickness() {
		return thickness;
	}

	/**
	 * Reports whether this border is opaque. All pixels within a line border
	 * are opaque, so we return true if and only if {@code roundedCorners} is
	 * {@code false}.
	 * @return true if {@code roundedCorners} is {@code false}, false otherwise
	 */
	@Override public boolean isBorderOpaque() {
		return !roundedCorners;
	}
}
