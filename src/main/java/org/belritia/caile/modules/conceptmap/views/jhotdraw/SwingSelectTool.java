package org.belritia.caile.modules.conceptmap.views.jhotdraw;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.jhotdraw.draw.Figure;
import org.jhotdraw.draw.tool.DelegationSelectionTool;

/**
 * A selection tool that reports drags and popup requests back to the parent view.
 */
public class SwingSelectTool extends DelegationSelectionTool {

	private static final long serialVersionUID = -5017044234018758003L;

	private SwingJhotdrawConceptMapView parentView;
	
	/**
	 * This is the drag tracker used for concept figures.
	 */
	private SwingDragTracker dragTracker;
	
	public SwingSelectTool(SwingJhotdrawConceptMapView parentView) {
		this.parentView = parentView;
	}
	
	@Override
	protected SwingDragTracker getDragTracker(Figure f) {
		if (dragTracker == null) {
			dragTracker = new SwingDragTracker(parentView);
		}
		
		dragTracker.setDraggedFigure(f);
		return dragTracker;
	}
	
	@Override
	protected void handlePopupMenu(MouseEvent e) {
		// The mouse point is in view coordinates. A hit on a figure gives a figure popup; a miss
		// gives a drawing popup at that point, passed on in drawing coordinates.
		Point p = new Point(e.getX(), e.getY());
		Figure figure = getView().findFigure(p);
		if (figure != null) {
			parentView.figurePopupTriggered(figure);
		} else {
			Point2D.Double d = getView().viewToDrawing(p);
			parentView.drawingPopupTriggered(
					org.belritia.caile.modules.conceptmap.models.Point.create(d.x, d.y));
		}		
	}
	
}
