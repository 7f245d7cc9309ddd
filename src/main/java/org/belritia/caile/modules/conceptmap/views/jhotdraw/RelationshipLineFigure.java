package org.belritia.caile.modules.conceptmap.views.jhotdraw;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.jhotdraw.draw.AttributeKeys;
import org.jhotdraw.draw.Drawing;
import org.jhotdraw.draw.DrawingView;
import org.jhotdraw.draw.LineConnectionFigure;
import org.jhotdraw.draw.decoration.ArrowTip;

/**
 * This class represents the line that connects the two
 * ConceptFigures on the screen.
 *
 */
public class RelationshipLineFigure extends LineConnectionFigure {

	private static final long serialVersionUID = -2621806804436713555L;
	/**
	 * Black, the same as the frames of concept and link figures.
	 */
	private static final Color defaultColor = new Color(0,0,0);
	/**
	 * A highlighted line is twice the normal width.
	 */
	private static final double NORMAL_STROKE_WIDTH = 2.0, HIGHLIGHTED_STROKE_WIDTH = 4.0;
	
	public RelationshipLineFigure() {
		//Setting arrow tip to point at the end/target figure
		set(AttributeKeys.END_DECORATION, new ArrowTip());
		
		//Sets the line width to the normal width
		set(AttributeKeys.STROKE_WIDTH, NORMAL_STROKE_WIDTH);
		
		//Turning off editable options that ought not be shown to user
		setAttributeEnabled(AttributeKeys.END_DECORATION, false);
		// Only the end carries an arrow, and none of these keys can be edited.
		setAttributeEnabled(AttributeKeys.START_DECORATION, false);
		setAttributeEnabled(AttributeKeys.STROKE_DASHES, false);
		setAttributeEnabled(AttributeKeys.FONT_ITALIC, false);
		setAttributeEnabled(AttributeKeys.FONT_UNDERLINE, false);
		
		//Not allowing selection or removal of this element
		setSelectable(false);
		setRemovable(false);
		
		//Ensure highlighting removed at creation
		clearHighlight();
		
				
	}
	
	/**
	 * This stops the mouse from being able to select the underlying
	 * connection lines within a LinkFigure.
	 */
	@Override
	public boolean handleMouseClick(Point2D.Double p, MouseEvent evt, DrawingView view) {
		// Returning false reports the click as not handled. Together with setSelectable(false),
		// this keeps the line from being picked by the mouse.
		return false;
	}

	@Override
	public void removeNotify(Drawing d) {
		super.removeNotify(d);
	}	
	
	/**
	 * Changes both colour and width. clearHighlight resets both, and the constructor calls it so
	 * every new line starts black at width 2.
	 */
	public void highlight(Color c) {
		this.willChange();
		this.set(AttributeKeys.STROKE_COLOR, c);
		this.set(AttributeKeys.STROKE_WIDTH, HIGHLIGHTED_STROKE_WIDTH);
		this.changed();
	}
	
	public void clearHighlight() {
		this.willChange();
		this.set(AttributeKeys.STROKE_COLOR, defaultColor);
		this.set(AttributeKeys.STROKE_WIDTH, NORMAL_STROKE_WIDTH);
		this.changed();
	}

}
