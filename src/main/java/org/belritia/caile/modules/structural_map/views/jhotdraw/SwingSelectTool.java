package org.belritia.caile.modules.structural_map.views.jhotdraw;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.jhotdraw.draw.Figure;
import org.jhotdraw.draw.tool.DelegationSelectionTool;

/**
 * Selection tool that uses a SwingDragTracker for dragging figures and
 * forwards popup menu requests to the containing structural map view.
 */
public class SwingSelectTool extends DelegationSelectionTool {
	private static final long serialVersionUID = -5017044234018758003L;
	private JhotdrawStructuralMapView parentView;
	/**
	 * Created lazily and reused for every drag, being pointed at the new figure on each call.
	 */
	private SwingDragTracker dragTracker;
	
	/**
	 * Constructor
	 */
	public SwingSelectTool(JhotdrawStructuralMapView parentView) {
		super();
		this.parentView = parentView;
	}
	
    /**
     * Gets the DragTracker for the specified Figure.
     * <p>
     * Override this method to provide a DragTracker object for your selection
     * delegates.
     */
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
		Point p = new Point(e.getX(), e.getY());
        // A hit opens the figure's popup. Empty space passes the point to the view as a model
        // Point in drawing coordinates.
        Figure figure = getView().findFigure(p);
        if (figure != null) {
        	parentView.figurePopupTriggered(figure);
        } else {
        	Point2D.Double d = getView().viewToDrawing(p);
        	parentView.drawingPopupTriggered(new org.belritia.caile.modules.structural_map.models.Point(d.x, d.y));
        }
    }	
}
