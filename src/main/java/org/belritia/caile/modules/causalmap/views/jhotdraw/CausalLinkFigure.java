/*
 * Shows a causal link as a rounded, unfilled box that cannot be removed, holding a confidence
 * badge, an italic read-only label and a sign badge, placed left to right in that order. The
 * constructor builds and lays out the children, calls update to copy the label and sign from the
 * link and centre the box on the link's centre, then sets the badge to the unchecked confidence.
 * The two connection lines are supplied later through the setters and are kept so that
 * highlighting the box also highlights both lines. Every visible change is wrapped in
 * willChange/changed so the drawing repaints.
 */
package org.belritia.caile.modules.causalmap.views.jhotdraw;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.UUID;

import org.jhotdraw.draw.AttributeKeys;
import org.jhotdraw.draw.GraphicalCompositeFigure;
import org.jhotdraw.draw.RoundRectangleFigure;
import org.jhotdraw.draw.TextFigure;
import org.jhotdraw.draw.layouter.HorizontalLayouter;
import org.jhotdraw.geom.Insets2D;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.models.Point;

public class CausalLinkFigure extends GraphicalCompositeFigure {

    private static final long serialVersionUID = 5383439908670271201L;

    /**
     * Taken once from the link, so update never changes which model link this figure stands for.
     */
    private final UUID causalLinkId;
    private LinkConfidenceBadgeFigure confidenceBadgeFigure;
    private TextFigure labelTextFigure;
    private SignBadgeFigure signBadgeFigure;

    /**
     * Both lines stay null until their setters are called, and setHighlight and clearHighlight
     * dereference both without a check, so both must be set before either is used.
     */
    private RelationshipLineFigure inLineFigure;
    private RelationshipLineFigure outLineFigure;

    public CausalLinkFigure(CausalLink link) {
        super();
        causalLinkId = link.getId();

        RoundRectangleFigure pf = new RoundRectangleFigure();
        pf.set(AttributeKeys.STROKE_COLOR, Color.BLACK);
        // The stroke colour is locked after it is set, which is why the highlight methods unlock
        // it around each colour change and lock it again.
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false);
        // A null fill leaves the box transparent, so only its border and children are drawn.
        pf.set(AttributeKeys.FILL_COLOR, null);
        pf.setAttributeEnabled(AttributeKeys.FILL_COLOR, false);
        pf.set(AttributeKeys.STROKE_WIDTH, 2.0);
        pf.setArcWidth(25);
        pf.setArcHeight(25);
        setPresentationFigure(pf);

        labelTextFigure = new TextFigure();
        labelTextFigure.set(LAYOUT_INSETS, new Insets2D.Double(4, 4, 4, 4));
        labelTextFigure.set(AttributeKeys.FONT_ITALIC, true);
        labelTextFigure.setEditable(false);

        // The label's preferred height is measured before it gets any text, and it sizes both
        // badges so they match one line of text.
        double lineHeight = labelTextFigure.getPreferredSize().height;

        signBadgeFigure = new SignBadgeFigure(0.0, 0.0, lineHeight);
        signBadgeFigure.set(LAYOUT_INSETS, new Insets2D.Double(4, 4, 4, 4));
        signBadgeFigure.set(AttributeKeys.STROKE_WIDTH, 2.0);
        signBadgeFigure.set(AttributeKeys.STROKE_COLOR, Color.BLACK);
        signBadgeFigure.set(AttributeKeys.FILL_COLOR, Color.LIGHT_GRAY);

        // Both badges start at the origin; the horizontal layouter positions them.
        confidenceBadgeFigure = new LinkConfidenceBadgeFigure(0.0, 0.0, lineHeight);

        confidenceBadgeFigure.set(LAYOUT_INSETS, new Insets2D.Double(4, 4, 4, 4));
        confidenceBadgeFigure.set(AttributeKeys.STROKE_WIDTH, 2.0);
        // These stroke and fill colours are replaced by the unchecked colours when the constructor
        // ends.
        confidenceBadgeFigure.set(AttributeKeys.STROKE_COLOR, Color.WHITE);
        confidenceBadgeFigure.set(AttributeKeys.FILL_COLOR, Color.LIGHT_GRAY);


        // Under the horizontal layouter, the order of the add calls gives the left-to-right order:
        // badge, label, sign.
        add(confidenceBadgeFigure);
        add(labelTextFigure);
        add(signBadgeFigure);

        setLayouter(new HorizontalLayouter());
        // Layout has to run before update, because update reads the current bounds to centre the
        // box.
        layout();

        setRemovable(false);

        update(link);
        
        // Set the default confidence
        setConfidenceBadge(LinkConfidence.UNCHECKED);
    }

    public UUID getCausalLinkId() {
        return causalLinkId;
    }

    public RelationshipLineFigure getInLineFigure() {
        return inLineFigure;
    }

    public void setInLineFigure(RelationshipLineFigure inLineFigure) {
        this.inLineFigure = inLineFigure;
    }

    public RelationshipLineFigure getOutLineFigure() {
        return outLineFigure;
    }

    public void setOutLineFigure(RelationshipLineFigure outLineFigure) {
        this.outLineFigure = outLineFigure;
    }

    /**
     * The first change block sets the text and sign. The second keeps the current width and height
     * and only moves the box so its centre lands on the link's centre. For example, centre (100,
     * 50) with a 80×20 box gives anchor (60, 40) and lead (140, 60).
     */
    public void update(CausalLink link) {
        willChange();
        labelTextFigure.setText(link.getLabel());
        signBadgeFigure.setSign(link.getSign());
        changed();

        willChange();
        Rectangle2D.Double bounds = getBounds();

        Point center = link.getCenter();
        Point2D.Double anchor = new Point2D.Double(center.getX() - bounds.width / 2.0, center.getY() - bounds.height / 2.0);
        Point2D.Double lead = new Point2D.Double(anchor.x + bounds.width, anchor.y + bounds.height);
        setBounds(anchor, lead);
        changed();
    }

    /**
     * Colours both attached lines and the box border with c. Both line figures must already be
     * set.
     */
    public void setHighlight(Color c) {
        inLineFigure.highlight(c);
        outLineFigure.highlight(c);

        willChange();
        RoundRectangleFigure pf = (RoundRectangleFigure) getPresentationFigure();
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, true);
        pf.set(AttributeKeys.STROKE_COLOR, c);
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false);
        setPresentationFigure(pf);
        changed();
    }

    public void clearHighlight() {
        inLineFigure.clearHighlight();
        outLineFigure.clearHighlight();

        willChange();
        RoundRectangleFigure pf = (RoundRectangleFigure) getPresentationFigure();
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, true);
        pf.set(AttributeKeys.STROKE_COLOR, Color.BLACK);
        pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false);
        setPresentationFigure(pf);
        changed();
    }

    // Color definitions for the confidence badge
    private static final Color CORRECT_TEXT_COLOR = Color.GREEN.darker();
    private static final Color CORRECT_FILL_COLOR = Color.GREEN.brighter();
    private static final Color INCORRECT_TEXT_COLOR = Color.RED.darker();
    private static final Color INCORRECT_FILL_COLOR = Color.RED.brighter();
    private static final Color UNCHECKED_TEXT_COLOR = Color.LIGHT_GRAY;
    private static final Color UNCHECKED_FILL_COLOR = UNCHECKED_TEXT_COLOR.brighter();
    private static final Color MAYBE_WRONG_TEXT_COLOR = Color.BLACK;
    private static final Color MAYBE_WRONG_FILL_COLOR = new Color(0xFF, 0x8B, 0x8B);

    /**
     * The colours start as the unchecked pair, so any value not matched below, including null,
     * still gets the unchecked colours, while the value itself is passed on to the badge
     * unchanged.
     */
    public void setConfidenceBadge(LinkConfidence confidence) {
        Color textColor = UNCHECKED_TEXT_COLOR;
        Color fillColor = UNCHECKED_FILL_COLOR;
        
        if (confidence == LinkConfidence.CORRECT) {
            textColor = CORRECT_TEXT_COLOR;
            fillColor = CORRECT_FILL_COLOR;
        } else if (confidence == LinkConfidence.INCORRECT) {
            textColor = INCORRECT_TEXT_COLOR;
            fillColor = INCORRECT_FILL_COLOR;
        } else if (confidence == LinkConfidence.UNCHECKED) {
            textColor = UNCHECKED_TEXT_COLOR;
            fillColor = UNCHECKED_FILL_COLOR;
        } else if (confidence == LinkConfidence.MAYBE_WRONG) {
            textColor = MAYBE_WRONG_TEXT_COLOR;
            fillColor = MAYBE_WRONG_FILL_COLOR;
        }

        // Setting the confidence and the two colours in one change block gives a single repaint.
        willChange();
        confidenceBadgeFigure.setLinkConfidence(confidence);
        confidenceBadgeFigure.set(AttributeKeys.STROKE_COLOR, textColor);
        confidenceBadgeFigure.set(AttributeKeys.FILL_COLOR, fillColor);
        changed();
    }
    
    /**
     * Only the badge's confidence is cleared. Its stroke and fill keep whatever colours were last
     * set.
     */
    public void clearConfidenceBadge() {
        willChange();
        confidenceBadgeFigure.setLinkConfidence(null);
        changed();
    }
}
