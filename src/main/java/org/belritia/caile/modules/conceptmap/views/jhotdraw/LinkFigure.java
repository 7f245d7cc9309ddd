package org.belritia.caile.modules.conceptmap.views.jhotdraw;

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
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.conceptmap.models.Point;

/**
 * This represents a link between two concepts. The link also
 * holds the connection lines.
 *
 */
public class LinkFigure extends GraphicalCompositeFigure {

	private static final long serialVersionUID = 5383439908670271201L;
	
	private final UUID linkId;
	private TextFigure labelTextFigure;
	/**
	 * Not set by the constructor. Both stay null until their setters are called, and setHighlight
	 * and clearHighlight need both.
	 */
	private RelationshipLineFigure inLineFigure, outLineFigure; // For convenience of lookup and manipulation when a concept moves.
	
	public LinkFigure(Link link) {
		// Store a link to the link ID to associate this figure with the link.
		this.linkId = link.getId();
		
		// Create a rounded rectangle with a black frame and no fill color.
		RoundRectangleFigure pf = new RoundRectangleFigure();	
		pf.set(AttributeKeys.STROKE_COLOR, Color.BLACK);
		pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false); // Disable editing of stroke color.
		pf.set(AttributeKeys.FILL_COLOR, null); 
		pf.setAttributeEnabled(AttributeKeys.FILL_COLOR, false); // Disable editing of the fill color.
		pf.set(AttributeKeys.STROKE_WIDTH, 2.0);
		// An arc of 25 on each corner rounds the box, setting links apart from the square-cornered
		// concept frames.
		pf.setArcWidth(25.0f);
		pf.setArcHeight(25.0f);
		this.setPresentationFigure(pf);
		
		this.labelTextFigure = new TextFigure();
		// Equal padding of 4 on all sides of the label.
		this.labelTextFigure.set(LAYOUT_INSETS, new Insets2D.Double(4.0, 4.0, 4.0, 4.0));
		this.labelTextFigure.set(AttributeKeys.FONT_ITALIC, true);
		this.labelTextFigure.setEditable(false);
		this.add(this.labelTextFigure);
		
		// Lay out the contents of the composite figure horizontally.
		this.setLayouter(new HorizontalLayouter());
		this.layout();
						
		// The figure cannot be removed (e.g. through a delete operation).
		this.setRemovable(false);
		
		this.update(link);
	}
	
	public UUID getLinkId() {
		return linkId;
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
	 * Same centring as ConceptFigure.update. Example: a 60x20 box with link centre (300,100) spans
	 * (270,90) to (330,110).
	 */
	public void update(Link link) {
		
		// Update text.
		this.willChange();
		this.labelTextFigure.setText(link.getLabel());
		this.changed();
		
		/*
		 * Resize to encapsulate all contents (i.e., label text), centered on the link's center.
		 */
		this.willChange();
		Rectangle2D.Double bounds = this.getBounds();
		
		Point center = link.getCenter();		
		Point2D.Double anchor = new Point2D.Double(center.getX() - (bounds.width / 2.0), center.getY() - (bounds.height / 2.0));
		Point2D.Double lead = new Point2D.Double(anchor.x + bounds.width, anchor.y + bounds.height);		
		this.setBounds(anchor, lead);
		
		this.changed();
	}

	/**
	 * Both line figures must already be set. The lines take the colour and a width of 4, while the
	 * box changes only its frame colour.
	 */
	public void setHighlight(Color c) {
		//Colors highlight underling connection lines
		this.inLineFigure.highlight(c);
		this.outLineFigure.highlight(c);
		this.willChange();
		
		RoundRectangleFigure pf = (RoundRectangleFigure) this.getPresentationFigure();
		pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, true);
		pf.set(AttributeKeys.STROKE_COLOR, c);
		pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false);

		this.setPresentationFigure(pf);
		
		this.changed();
	}
	
	/**
	 * Both line figures must already be set. Resets the lines to black at width 2 and the box
	 * frame to black.
	 */
	public void clearHighlight() {
		//Clearing highlighting on underlying connection lines
		this.inLineFigure.clearHighlight();
		this.outLineFigure.clearHighlight();
		this.willChange();
		
		RoundRectangleFigure pf = (RoundRectangleFigure) this.getPresentationFigure();
		pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, true);
		pf.set(AttributeKeys.STROKE_COLOR, Color.BLACK);
		pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false);
		
		this.setPresentationFigure(pf);
		
		this.changed();
	}

}
