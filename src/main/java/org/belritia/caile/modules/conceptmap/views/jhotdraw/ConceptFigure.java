package org.belritia.caile.modules.conceptmap.views.jhotdraw;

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
import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.Point;

/**
 * Figure for one Concept: a bold, non-editable name inside a black-framed, unfilled rectangle. It
 * keeps only the concept's ID, so update() must be given the current Concept.
 */
public class ConceptFigure extends GraphicalCompositeFigure {

	private static final long serialVersionUID = 5383439908670271201L;
	
	private final UUID conceptId;
	private final TextFigure nameFigure;
	
	public ConceptFigure(Concept concept) {
		// Store a link to the concept ID to associate this figure with the concept.
		this.conceptId = concept.getId();
		
		// Create a rectangle with a black frame and no fill color.
		RectangleFigure pf = new RectangleFigure();	
		pf.set(AttributeKeys.STROKE_COLOR, Color.BLACK);
		// The colour is set before the key is disabled. setHighlight and clearHighlight enable it
		// around each change for the same reason.
		pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false); // Disable editing of stroke color.
		pf.set(AttributeKeys.FILL_COLOR, null); 
		pf.setAttributeEnabled(AttributeKeys.FILL_COLOR, false); // Disable editing of the fill color.
		pf.set(AttributeKeys.STROKE_WIDTH, 2.0);
		this.setPresentationFigure(pf);
		
		// Create and customize the name text figure.
		this.nameFigure = new TextFigure();
		// Insets are top, left, bottom, right: 4 above and below the name, 8 on either side.
		this.nameFigure.set(LAYOUT_INSETS, new Insets2D.Double(4.0, 8.0, 4.0, 8.0));
		this.nameFigure.set(AttributeKeys.FONT_BOLD, true);
		this.nameFigure.setEditable(false);		
		this.add(nameFigure);
		
		// Lay out the contents of the composite figure vertically.
		this.setLayouter(new VerticalLayouter());
		this.layout();
						
		// The figure cannot be removed (e.g. through a delete operation).
		this.setRemovable(false);
		
		this.update(concept);
	}
	
	public UUID getConceptId() {
		return conceptId;
	}
	
	/**
	 * Keeps the current size and moves the figure so its centre is the concept's centre. Example:
	 * bounds 100x30 with centre (200,150) give anchor (150,135) and lead (250,165).
	 */
	public void update(Concept concept) {
		// Update text.
		this.willChange();
		// The text changes in its own willChange/changed pair, before the bounds below are read.
		this.nameFigure.setText(concept.getName());		
		this.changed();
		
		/*
		 * Resize to encapsulate all contents (i.e., name text), centered on the concept's center.
		 */
		this.willChange();
		Rectangle2D.Double bounds = this.getBounds();
		
		Point center = concept.getCenter();		
		Point2D.Double anchor = new Point2D.Double(center.getX() - (bounds.width / 2.0), center.getY() - (bounds.height / 2.0));
		Point2D.Double lead = new Point2D.Double(anchor.x + bounds.width, anchor.y + bounds.height);		
		this.setBounds(anchor, lead);
		
		this.changed();
	}

	/**
	 * Changes only the frame colour; the stroke width stays at 2.
	 */
	public void setHighlight(Color c) {		
		this.willChange();
		
		RectangleFigure pf = (RectangleFigure) this.getPresentationFigure();
		pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, true);
		pf.set(AttributeKeys.STROKE_COLOR, c);
		pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false);

		this.setPresentationFigure(pf);
		
		this.changed();
	}
	
	/**
	 * Restores the black frame set in the constructor.
	 */
	public void clearHighlight() {
		this.willChange();
		
		RectangleFigure pf = (RectangleFigure) this.getPresentationFigure();
		pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, true);
		pf.set(AttributeKeys.STROKE_COLOR, Color.BLACK);
		pf.setAttributeEnabled(AttributeKeys.STROKE_COLOR, false);
		
		this.setPresentationFigure(pf);
		
		this.changed();
	}

}
