package org.belritia.caile.modules.structural_map.views.jhotdraw;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.jhotdraw.draw.AttributeKeys;
import org.jhotdraw.draw.Drawing;
import org.jhotdraw.draw.DrawingView;
import org.jhotdraw.draw.LineConnectionFigure;
import org.jhotdraw.draw.decoration.ArrowTip;

/**
 * Line used to connect SignalLinkFigure to EntityFigure.
 * This basic figure is just used to distinguish lines that flow
 * into a SignalLink from lines that flow out.
 */
public class SignalLinkLineFigure extends LineConnectionFigure {

	private static final long serialVersionUID = -2621806804436713555L;
	/**
	 * new Color(0) is opaque black, matching the link figures' default outline.
	 */
	private static final Color defaultColor = new Color(0); // = black.
	private static final double NORMAL_STROKE_WIDTH = 2.0;
	/**
	 * Highlighting doubles the stroke, from 2 to 4.
	 */
	private static final double HIGHLIGHTED_STROKE_WIDTH = 4.0;

	/**
	 * Constructor.
	 */
	public SignalLinkLineFigure() {
		set(AttributeKeys.END_DECORATION, new ArrowTip());
		set(AttributeKeys.STROKE_WIDTH,NORMAL_STROKE_WIDTH);
		// Disabled after the arrow tip is set, so the arrow end stays fixed.
		setAttributeEnabled(AttributeKeys.END_DECORATION, false); // can't edit
		setAttributeEnabled(AttributeKeys.START_DECORATION, false); // can't edit
		setAttributeEnabled(AttributeKeys.STROKE_DASHES, true); // SignalLinks have dashed lines
		setAttributeEnabled(AttributeKeys.FONT_ITALIC, false); // can't edit
		setAttributeEnabled(AttributeKeys.FONT_UNDERLINE, false); // can't edit
		// Neither selectable nor removable on its own. Its look is changed through the owning link
		// figure.
		setSelectable(false);
		setRemovable(false);
		// Ends by applying the normal style, so every line starts with the 5-on, 3-off dash
		// pattern.
		clearHighlight();
	}
	
	/**
	 * Override the superclass to do nothing.
	 */
	@Override
    public boolean handleMouseClick(Point2D.Double p, MouseEvent evt, DrawingView view) {
		// Returning false reports the click as not handled.
		return false;
	}
	
	@Override
	public void removeNotify(Drawing d) {
       super.removeNotify(d);
   }
	
	/**
	 * Cause the figure to be in the highlight color.
	 * @param c
	 */
	public void highlight(Color c) {
		// Highlighting also swaps the dash pattern from 5 on, 3 off to a denser 1 on, 1 off.
		willChange();
		set(AttributeKeys.STROKE_COLOR, c);
		set(AttributeKeys.STROKE_WIDTH,HIGHLIGHTED_STROKE_WIDTH);
		set(AttributeKeys.STROKE_DASHES,new double[] {1,1}); // Denser dash pattern in highlight
		changed();
	}
	
	/**
	 * Revert to the standard color.
	 */
	public void clearHighlight() {
		// Restores width 2 and the 5-on, 3-off dashes that highlight() replaced.
		willChange();
		set(AttributeKeys.STROKE_COLOR, defaultColor);
		set(AttributeKeys.STROKE_WIDTH,NORMAL_STROKE_WIDTH);
		set(AttributeKeys.STROKE_DASHES, new double[] {5,3}); // Default dash pattern
		changed();
	}
}
