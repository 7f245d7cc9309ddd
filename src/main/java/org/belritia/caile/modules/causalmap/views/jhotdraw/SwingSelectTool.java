package org.belritia.caile.modules.causalmap.views.jhotdraw;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.jhotdraw.draw.Figure;
import org.jhotdraw.draw.tool.DelegationSelectionTool;

public class SwingSelectTool extends DelegationSelectionTool {
	private static final long serialVersionUID = -5017044234018758003L;
	
	private SwingJhotdrawCausalMapView parentView;
	private SwingDragTracker dragTracker;
		
	public SwingSelectTool(SwingJhotdrawCausalMapView parentView) {
		this.parentView = parentView;
	}
	
	@Override
	protected SwingDragTracker getDragTracker(Figure f) {
		// One drag tracker is reused for the life of this tool and pointed at the new figure on
		// each call.
		if (dragTracker == null) {
			dragTracker = new SwingDragTracker(parentView);
		}
		dragTracker.setDraggedFigure(f);
		return dragTracker;
	}
	
    @Override
	protected void handlePopupMenu(MouseEvent e) {
		// Mouse coordinates are in view space. A figure under the pointer gets a figure popup;
		// empty space gets a drawing popup at that point, passed on in drawing coordinates.
		Point p = new Point(e.getX(), e.getY());
		Figure figure = getView().findFigure(p);
		if (figure != null) {
			parentView.figurePopupTriggered(figure);
		} else {
			Point2D.Double d = getView().viewToDrawing(p);
			parentView.drawingPopupTriggered(new org.belritia.caile.modules.causalmap.models.Point(d.x, d.y));
		}
	}
}
