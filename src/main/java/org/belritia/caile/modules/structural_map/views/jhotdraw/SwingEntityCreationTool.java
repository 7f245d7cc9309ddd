package org.belritia.caile.modules.structural_map.views.jhotdraw;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.jhotdraw.draw.tool.AbstractTool;

/**
 * Lets the user pick the spot for a new entity with one click. The release point is converted
 * from view to drawing coordinates and handed to the view as the new entity's centre; then the
 * tool is done.
 */
public class SwingEntityCreationTool extends AbstractTool {
	private static final long serialVersionUID = 1L;

	private final JhotdrawStructuralMapView parentView;

	public SwingEntityCreationTool(JhotdrawStructuralMapView parentView) {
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
		parentView.entityLocationSelected(new org.belritia.caile.modules.structural_map.models.Point(p.x, p.y));
		fireToolDone();
	}
}
