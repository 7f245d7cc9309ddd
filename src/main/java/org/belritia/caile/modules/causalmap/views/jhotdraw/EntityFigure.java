/*
 * Shows an entity as an unfilled rectangle with a black border holding its name in bold read-only
 * text, laid out vertically, and the figure cannot be removed. The constructor builds and lays out
 * the child, then calls update, which sets the name and centres the rectangle on the entity's
 * centre without changing its size. The highlight methods only change the border colour, unlocking
 * it for the change and locking it again.
 */
package org.belritia.caile.modules.causalmap.views.jhotdraw;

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
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.Point;

public class EntityFigure extends GraphicalCompositeFigure {

    private static final long serialVersionUID = 5383439908670271201L;

    /**
     * Fixed at construction; update reads name and centre only.
     */
    private final UUID entityId;
    private final TextFigure nameFigure;

    public EntityFigure(Entity entity) {
        super();
        entityId = entity.getId();

        RectangleFigure pf = new RectangleFigure();
        pf.set(AttributeKeys.STROKE_COLOR, Color.BLACK);
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false);
        pf.set(AttributeKeys.FILL_COLOR, null);
        pf.setAttributeEnabled(AttributeKeys.FILL_COLOR, false);
        pf.set(AttributeKeys.STROKE_WIDTH, 2.0);
        setPresentationFigure(pf);

        nameFigure = new TextFigure();
        // Insets run top, left, bottom, right, so the name gets 8 units of side padding and 4
        // above and below.
        nameFigure.set(LAYOUT_INSETS, new Insets2D.Double(4, 8, 4, 8));
        nameFigure.set(AttributeKeys.FONT_BOLD, true);
        nameFigure.setEditable(false);

        add(nameFigure);

        setLayouter(new VerticalLayouter());
        // Layout runs before update so that getBounds in update returns the laid-out size.
        layout();

        setRemovable(false);

        update(entity);
    }

    public UUID getEntityId() {
        return entityId;
    }

    /**
     * Keeps the current width and height and moves the box so its centre equals the entity's
     * centre. For example, centre (40, 30) with a 60×20 box gives corners (10, 20) and (70, 40).
     */
    public void update(Entity entity) {
        willChange();
        nameFigure.setText(entity.getName());
        changed();

        willChange();
        Rectangle2D.Double bounds = getBounds();

        Point center = entity.getCenter();
        Point2D.Double anchor = new Point2D.Double(center.getX() - bounds.width / 2.0, center.getY() - bounds.height / 2.0);
        Point2D.Double lead = new Point2D.Double(anchor.x + bounds.width, anchor.y + bounds.height);
        setBounds(anchor, lead);
        changed();
    }

    /**
     * The stroke colour is locked, so it is unlocked, set to c and locked again inside a single
     * change block.
     */
    public void setHighlight(Color c) {
        willChange();
        RectangleFigure pf = (RectangleFigure) getPresentationFigure();
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, true);
        pf.set(AttributeKeys.STROKE_COLOR, c);
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false);
        setPresentationFigure(pf);
        changed();
    }

    public void clearHighlight() {
        willChange();
        RectangleFigure pf = (RectangleFigure) getPresentationFigure();
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, true);
        pf.set(AttributeKeys.STROKE_COLOR, Color.BLACK);
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false);
        setPresentationFigure(pf);
        changed();
    }
}
