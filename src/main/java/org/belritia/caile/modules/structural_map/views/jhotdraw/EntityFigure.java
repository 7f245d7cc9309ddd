package org.belritia.caile.modules.structural_map.views.jhotdraw;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.UUID;

import org.jhotdraw.draw.AttributeKeys;
import org.jhotdraw.draw.GraphicalCompositeFigure;
import org.jhotdraw.draw.RectangleFigure;
import org.jhotdraw.draw.TextFigure;
import org.jhotdraw.draw.layouter.VerticalLayouter;
import org.jhotdraw.geom.Insets2D;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.Point;

/**
 * Implementation of a JHotDraw figure for rendering {@link Entity} objects
 * with their corresponding names.
 *
 * Uses a rectangle presentation figure with the entity's name laid out inside it.
 */
public class EntityFigure
        extends GraphicalCompositeFigure {

    private static final long serialVersionUID = 5383439908670271201L;

    /** The unique identifier of the structural map Entity this figure renders. */
    private final UUID entityId;

    /** Render object for displaying the entity's name. */
    private final TextFigure nameFigure;

    public EntityFigure(Entity entity) {
        entityId = entity.getId();

        /* Create the visuals representing the entity object. */
        RectangleFigure pf = new RectangleFigure();
        pf.set(AttributeKeys.STROKE_COLOR, Color.BLACK);
        // A disabled attribute ignores later set calls. The color is therefore set first and then
        // locked, and the highlight methods unlock it briefly to change it.
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false);
        // No fill, so whatever is behind the entity shows through the rectangle.
        pf.set(AttributeKeys.FILL_COLOR, null);
        pf.setAttributeEnabled(AttributeKeys.FILL_COLOR, false);
        pf.set(AttributeKeys.STROKE_WIDTH, 2d);
        setPresentationFigure(pf);

        nameFigure = new TextFigure();
        // Pads the name 4 units above and below and 8 units left and right inside the rectangle.
        nameFigure.set(LAYOUT_INSETS, new Insets2D.Double(4, 8, 4, 8));
        nameFigure.set(AttributeKeys.FONT_BOLD, true);
        nameFigure.setEditable(false);
        add(nameFigure);

        setLayouter(new VerticalLayouter());
        // Must follow adding nameFigure, so the rectangle is sized around the text.
        layout();

        setRemovable(false);

        update(entity);
    }

    public UUID getEntityId() {
        return entityId;
    }

    /**
     * Update the visual representation of this figure with the name and
     * center point of a new Entity.
     *
     * @param entity
     *            The entity modeling the new appearance of this figure.
     */
    public void update(Entity entity) {
        // Each willChange/changed pair brackets one mutation, so listeners see the area before and
        // after it.
        willChange();
        nameFigure.setText(entity.getName());
        changed();

        /* Explicitly calculate the center of the entity. */
        willChange();
        // Read after the name change. Example: center (100, 50) with bounds 60 by 20 gives anchor
        // (70, 40) and lead (130, 60), keeping the figure centered on the entity.
        Rectangle2D.Double bounds = getBounds();
        Point center = entity.getCenter();
        Point2D.Double anchor = new Point2D.Double(center.getX() - bounds.width / 2.0,
                center.getY() - bounds.height / 2.0);
        Point2D.Double lead = new Point2D.Double(anchor.x + bounds.width, anchor.y + bounds.height);
        setBounds(anchor, lead);
        changed();
    }

    /**
     * Highlights the borders of this figure to visually distinguish them from
     * other non-selected figures.
     *
     * @param c
     *            the choice of highlight color
     */
    public void setHighlight(Color c) {
        willChange();
        // The cast relies on the constructor having installed a RectangleFigure as the
        // presentation figure.
        RectangleFigure pf = (RectangleFigure)getPresentationFigure();
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, true);
        pf.set(AttributeKeys.STROKE_COLOR, c);
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false);
        setPresentationFigure(pf);
        changed();
    }

    /**
     * Reverses the highlighting of {@link #setHighlight(Color)} and re-applies
     * the figure's default display settings.
     */
    public void clearHighlight() {
        willChange();
        RectangleFigure pf = (RectangleFigure)getPresentationFigure();
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, true);
        pf.set(AttributeKeys.STROKE_COLOR, Color.BLACK);
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false);
        setPresentationFigure(pf);
        changed();
    }

}
