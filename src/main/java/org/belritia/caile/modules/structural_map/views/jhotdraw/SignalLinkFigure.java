/*
 * Draws one signal link as a black rounded-rectangle outline that holds a confidence badge
 * followed by an italic, read-only label, centered on the model's center point. Construction
 * builds and lays out the children once. After that, update takes the label and position from a
 * SignalLink, and setConfidenceBadge maps a LinkConfidence level to badge colors. The incoming and
 * outgoing line figures are attached later through the setters and change color together with the
 * outline, so both must be present before setHighlight or clearHighlight runs.
 */
package org.belritia.caile.modules.structural_map.views.jhotdraw;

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
import org.belritia.caile.modules.conceptmap.models.LinkConfidence;
import org.belritia.caile.modules.structural_map.models.Point;
import org.belritia.caile.modules.structural_map.models.SignalLink;

public class SignalLinkFigure extends GraphicalCompositeFigure {

	private static final long serialVersionUID = 5383439908670271201L;	
	/**
	 * Fixed at construction from the given link; update never reads or replaces it, so a different
	 * link passed there only changes label and position.
	 */
	private final UUID signalLinkId;
	
	private LinkConfidenceBadgeFigure confidenceBadgeFigure;
	private TextFigure labelTextFigure;
	/**
	 * Stays null until setInLineFigure; setHighlight and clearHighlight call into it unchecked.
	 */
	private SignalLinkLineFigure inLineFigure;
	private SignalLinkLineFigure outLineFigure;
	
	/**
	 * Constructor.
	 * @param link
	 */
	public SignalLinkFigure(SignalLink link) {
		signalLinkId = link.getId();
		
		// Create the presentation figure (black rounded rectangle).
		RoundRectangleFigure pf = new RoundRectangleFigure();
		// The black stroke is applied before the next line disables the attribute; the highlight
		// methods enable it only around each recolor.
		pf.set(AttributeKeys.STROKE_COLOR, Color.BLACK);
		pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false); // can't edit
		pf.set(AttributeKeys.FILL_COLOR, null);
		pf.setAttributeEnabled(AttributeKeys.FILL_COLOR, false); // can't edit
		pf.set(AttributeKeys.STROKE_WIDTH, 2.0);
		pf.setArcWidth(25.0);
		pf.setArcHeight(25.0);
		setPresentationFigure(pf);
		
		// Create the label.
		labelTextFigure = new TextFigure();
		labelTextFigure.set(LAYOUT_INSETS, new Insets2D.Double(4, 4, 4, 4));
		labelTextFigure.set(AttributeKeys.FONT_ITALIC, true);
		labelTextFigure.setEditable(false);
		
		// Make the confidence badge.
		double lineHeight = labelTextFigure.getPreferredSize().height;
		confidenceBadgeFigure = new LinkConfidenceBadgeFigure(0, 0, lineHeight);
		confidenceBadgeFigure.set(LAYOUT_INSETS, new Insets2D.Double(4, 4, 4, 4));		
		confidenceBadgeFigure.set(AttributeKeys.STROKE_WIDTH, 2.0);
		confidenceBadgeFigure.set(AttributeKeys.STROKE_COLOR, Color.WHITE);
		confidenceBadgeFigure.set(AttributeKeys.FILL_COLOR, Color.LIGHT_GRAY);		
		
		// Add the badge and label.
		add(confidenceBadgeFigure);
		add(labelTextFigure);
		setLayouter(new HorizontalLayouter());
		layout();
		setRemovable(false);
		
		// Set the properties.
		update(link);
		setConfidenceBadge(LinkConfidence.UNCHECKED);
	}
	
	/**
	 * Accessor for the id.
	 */
	public UUID getSignalLinkId() {
		return signalLinkId;
	}

	/**
	 * Accessor for inLineFigure
	 */
	public SignalLinkLineFigure getInLineFigure() {
		return inLineFigure;
	}

	/**
	 * Mutator for inLineFigure
	 */
	public void setInLineFigure(SignalLinkLineFigure lineFigure) {
		inLineFigure = lineFigure;
	}

	/**
	 * Accessor for outLineFigure
	 */
	public SignalLinkLineFigure getOutLineFigure() {
		return outLineFigure;
	}

	/**
	 * Mutator for outLineFigure
	 */
	public void setOutLineFigure(SignalLinkLineFigure lineFigure) {
		outLineFigure = lineFigure;
	}

	/**
	 * Set properties based on a given SignalLink object.
	 * @param link
	 */
	public void update(SignalLink link) {
		
		// Set the label.
		willChange();
		labelTextFigure.setText(link.getLabel());
		changed();
		
		// Set the bounds.
		willChange();
		// The size is kept and only the position changes. Example: bounds 60 by 24 with center
		// (100, 50) give anchor (70, 38) and lead (130, 62).
		Rectangle2D.Double bounds = getBounds();
		Point center = link.getCenter();
		Point2D.Double anchor = new Point2D.Double(center.getX() - (bounds.width / 2.0), center.getY() - (bounds.height / 2.0));
		Point2D.Double lead = new Point2D.Double(anchor.x + bounds.width, anchor.y + bounds.height);
		setBounds(anchor, lead);
		changed();
	}
	
	/**
	 * Cause the figure to be outlined in the given color.
	 * @param c
	 */
	public void setHighlight(Color c) {
		
		// Also cause the line components to be highlighted.
		inLineFigure.highlight(c);
		outLineFigure.highlight(c);
		
		willChange();
		RoundRectangleFigure pf = (RoundRectangleFigure) getPresentationFigure();
		// The attribute is enabled only for this change, then disabled again to keep it
		// non-editable.
		pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, true);
		pf.set(AttributeKeys.STROKE_COLOR, c);
		pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false);
		setPresentationFigure(pf);
		changed();
	}
	
	/**
	 * Revert to the standard outline.
	 */
	public void clearHighlight() {
		
		// Also remove the highlights from the line components.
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
	
	// Associate content colors with LinkConfidence levels.
	private static final Color CORRECT_EVIDENCE_TEXT_COLOR = Color.GREEN.darker();
	private static final Color CORRECT_EVIDENCE_FILL_COLOR = Color.GREEN.brighter();
	private static final Color CORRECT_NO_EVIDENCE_TEXT_COLOR = Color.GREEN.darker();
	private static final Color CORRECT_NO_EVIDENCE_FILL_COLOR = Color.LIGHT_GRAY.brighter();
	private static final Color INCORRECT_TEXT_COLOR = Color.RED.darker();
	private static final Color INCORRECT_FILL_COLOR = Color.RED.brighter();
	private static final Color UNCHECKED_TEXT_COLOR = Color.LIGHT_GRAY;
	private static final Color UNCHECKED_FILL_COLOR = UNCHECKED_TEXT_COLOR.brighter();
	private static final Color MAYBE_WRONG_TEXT_COLOR = Color.BLACK;
	private static final Color MAYBE_WRONG_FILL_COLOR = new Color(255, 139, 139);

	/**
	 * Sets the color of the confidence badge based on a given confidence level.
	 * @param confidence
	 */
	public void setConfidenceBadge(LinkConfidence confidence) {
		// These defaults apply to any level not matched below, including null, which keeps the
		// light gray pair and is still handed to the badge.
		Color textColor = UNCHECKED_TEXT_COLOR;
		Color fillColor = UNCHECKED_FILL_COLOR;
		// Read and quiz evidence share one pair; CORRECT_NO_EVIDENCE keeps the dark green stroke
		// with a pale gray fill.
		if (confidence == LinkConfidence.CORRECT_READ_EVIDENCE || confidence == LinkConfidence.CORRECT_QUIZ_EVIDENCE) {
			textColor = CORRECT_EVIDENCE_TEXT_COLOR;
			fillColor = CORRECT_EVIDENCE_FILL_COLOR;			
		} else if (confidence == LinkConfidence.CORRECT_NO_EVIDENCE) {
			textColor = CORRECT_NO_EVIDENCE_TEXT_COLOR;
			fillColor = CORRECT_NO_EVIDENCE_FILL_COLOR;			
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
		willChange();		
		confidenceBadgeFigure.setLinkConfidence(confidence);
		confidenceBadgeFigure.set(AttributeKeys.STROKE_COLOR, textColor);
		confidenceBadgeFigure.set(AttributeKeys.FILL_COLOR, fillColor);
		changed();
	}
	
	/**
	 * Clears the badge content.
	 */
	public void clearConfidenceBadge() {
		// Only the level is cleared; the badge keeps whatever stroke and fill setConfidenceBadge
		// last applied.
		willChange();		
		confidenceBadgeFigure.setLinkConfidence(null);
		changed();
	}
}
