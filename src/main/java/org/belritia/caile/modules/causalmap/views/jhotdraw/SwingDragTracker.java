package org.belritia.caile.modules.causalmap.views.jhotdraw;

import java.awt.event.MouseEvent;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jhotdraw.draw.Figure;
import org.jhotdraw.draw.tool.DefaultDragTracker;

/**
 * Moves the selected figures like a DefaultDragTracker and, when the mouse was really dragged,
 * reports the moved figures to the parent view on release. A plain click reports nothing.
 */
public class SwingDragTracker extends DefaultDragTracker {
	private static final long serialVersionUID = 1L;

	private final SwingJhotdrawCausalMapView parentView;
	private final Set<Figure> draggedFigures;
	private boolean dragged;
	private boolean pressedOnSelection;

	public SwingDragTracker(SwingJhotdrawCausalMapView parentView) {
		super();
		this.parentView = parentView;
		this.draggedFigures = new LinkedHashSet<Figure>();
		this.dragged = false;
		this.pressedOnSelection = false;
	}

	@Override
	public void mousePressed(MouseEvent evt) {
		dragged = false;
		draggedFigures.clear();
		super.mousePressed(evt);
		pressedOnSelection = !getView().getSelectedFigures().isEmpty();
		// The figures that move are the transformable ones in the selection made on press.
		for (Figure f : getView().getSelectedFigures()) {
			if (f.isTransformable()) {
				draggedFigures.add(f);
			}
		}
	}

	@Override
	public void mouseDragged(MouseEvent evt) {
		if (draggedFigures.isEmpty()) {
			return;
		}
		super.mouseDragged(evt);
		dragged = true;
	}

	@Override
	public void mouseReleased(MouseEvent evt) {
		if (!pressedOnSelection) {
			// DefaultDragTracker's release reads the figure set its press collects, and a press
			// that left nothing selected (a view that redraws its map on selection) collects none.
			isWorking = false;
			fireToolDone();
			return;
		}
		super.mouseReleased(evt);
		if (dragged) {
			dragged = false;
			Set<Figure> movedFigures = new LinkedHashSet<Figure>(draggedFigures);
			draggedFigures.clear();
			parentView.figuresMoved(movedFigures);
		}
	}
}
