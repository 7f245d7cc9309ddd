package org.belritia.caile.modules.conceptmap.views.jhotdraw;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.jhotdraw.draw.tool.AbstractTool;

/**
 * Lets the user pick the spot for a new concept with one click. The release point is converted
 * from view to drawing coordinates and handed to the view as the new concept's centre; then the
 * tool is done.
 */
public class SwingConceptCreationTool extends AbstractTool {
	private static final long serialVersionUID = 1L;

	private final SwingJhotdrawConceptMapView parentView;

	public SwingConceptCreationTool(SwingJhotdrawConceptMapView parentView) {
		super();
		this.parentView = parentView;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
		Point2D.Double p = viewToDrawing(e.getPoint());
		parentView.conceptLocationSelected(org.belritia.caile.modules.conceptmap.models.Point.create(p.x, p.y));
		fireToolDone();
	}
}
