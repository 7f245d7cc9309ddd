/*
 * Draws a connection line with an arrow at its end that users cannot select, remove, restyle or
 * click. highlight sets a given colour and a stroke width of 4, and clearHighlight restores black
 * at width 2. The constructor ends with clearHighlight, so a new line looks the same as one whose
 * highlight has been cleared.
 */
package org.belritia.caile.modules.causalmap.views.jhotdraw;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.jhotdraw.draw.AttributeKeys;
import org.jhotdraw.draw.Drawing;
import org.jhotdraw.draw.DrawingView;
import org.jhotdraw.draw.LineConnectionFigure;
import org.jhotdraw.draw.decoration.ArrowTip;

public class RelationshipLineFigure extends LineConnectionFigure {

    private static final long serialVersionUID = -2621806804436713555L;
    
    /**
     * Built from RGB value 0, so it is opaque black.
     */
    private static final Color defaultColor = new Color(0x00);
    private static final double NORMAL_STROKE_WIDTH = 2.0;
    private static final double HIGHLIGHTED_STROKE_WIDTH = 4.0;
    
    public RelationshipLineFigure() {
        super();
        set(AttributeKeys.END_DECORATION, new ArrowTip());
        set(AttributeKeys.STROKE_WIDTH, NORMAL_STROKE_WIDTH);

        // Make non-editable
        this.setAttributeEnabled(AttributeKeys.END_DECORATION, false);
        // With the decorations, dashes and font styles locked, the arrow and plain style set here
        // stay as they are.
        this.setAttributeEnabled(AttributeKeys.START_DECORATION, false);
        this.setAttributeEnabled(AttributeKeys.STROKE_DASHES, false);
        this.setAttributeEnabled(AttributeKeys.FONT_ITALIC, false);
        this.setAttributeEnabled(AttributeKeys.FONT_UNDERLINE, false);

        // Make un-selectable and un-removable
        this.setSelectable(false);
        this.setRemovable(false);

        // Also sets the initial black colour, since no stroke colour is set above.
        clearHighlight();
    }

    /**
     * Returns false to report the click as not handled.
     */
    @Override
    public boolean handleMouseClick(Point2D.Double p, MouseEvent evt, DrawingView view) {
        return false;
    }

    @Override
    public void removeNotify(Drawing d) {
        super.removeNotify(d);
    }

    /**
     * The stroke colour is left unlocked here, so it is set directly. The doubled width makes the
     * highlight visible even when c is close to black.
     */
    public void highlight(Color c) {
        willChange();
        set(AttributeKeys.STROKE_COLOR, c);
        set(AttributeKeys.STROKE_WIDTH, HIGHLIGHTED_STROKE_WIDTH);
        changed();
    }
    
    /**
     * Restores exactly the state the constructor leaves.
     */
    public void clearHighlight() {
        willChange();
        set(AttributeKeys.STROKE_COLOR, defaultColor);
        set(AttributeKeys.STROKE_WIDTH, NORMAL_STROKE_WIDTH);
        changed();
    }
}
