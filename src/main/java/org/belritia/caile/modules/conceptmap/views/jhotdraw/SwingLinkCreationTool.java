package org.belritia.caile.modules.conceptmap.views.jhotdraw;

import org.jhotdraw.draw.AttributeKeys;
import org.jhotdraw.draw.ConnectionFigure;
import org.jhotdraw.draw.Figure;
import org.jhotdraw.draw.LineConnectionFigure;
import org.jhotdraw.draw.connector.Connector;
import org.jhotdraw.draw.decoration.ArrowTip;
import org.jhotdraw.draw.tool.ConnectionTool;

/**
 * A tool used to create links when a user drags a connection point from one
 * ConceptFigure to another.  Once the link is added, the tool deletes it (but
 * remembers what it saw) and notifies the parent view directly.
 */
public class SwingLinkCreationTool extends ConnectionTool {

	private static final long serialVersionUID = 6231905068942996806L;
	
	private SwingJhotdrawConceptMapView parentView;
	private boolean linkCreated;
	
	public SwingLinkCreationTool(SwingJhotdrawConceptMapView parentView) {		
		super(buildPrototypeFigure());
		this.parentView = parentView;
		// Ending the tool after each creation lets the view's listener read linkWasCreated and
		// choose the next tool.
		setToolDoneAfterCreation(true);
		linkCreated = false;
	}
	
	public boolean linkWasCreated() {
		return linkCreated;
	}
	
	/**
	 * A connection may only start on a ConceptFigure.
	 */
	@Override
	protected boolean canConnect(ConnectionFigure f, Connector startConnector) {
		return (startConnector.getOwner() instanceof ConceptFigure
				&& f.canConnect(startConnector));
	}
	
	@Override
	protected boolean canConnect(ConnectionFigure f,
			Connector startConnector, Connector endConnector) {
		// Both ends must be ConceptFigures, on top of the prototype's own connection rules.
		return (startConnector.getOwner() instanceof ConceptFigure
				&& endConnector.getOwner() instanceof ConceptFigure
				&& f.canConnect(startConnector, endConnector));
	}

	@Override
	protected void creationFinished(Figure createdFigure) {
		Figure startFigure = ((ConnectionFigure) createdFigure).getStartFigure();
		Figure endFigure = ((ConnectionFigure) createdFigure).getEndFigure();
		
		// The dragged connection only records the gesture. It is removed, so the drawing holds
		// only figures added by the view.
		getDrawing().remove(createdFigure);
		
		/* Make sure the user selected an appropriate start and end point. */
		if (startFigure instanceof ConceptFigure
				&& endFigure instanceof ConceptFigure) {
			parentView.linkSelected(startFigure, endFigure);
		}
		
		// This is set before fireToolDone so the toolDone listener sees it.
		linkCreated = true;
		
		fireToolDone();
	}
	
	/**
	 * This is the figure shown while dragging: an arrow toward the target, drawn with a stroke
	 * width of 2.
	 */
	private static LineConnectionFigure buildPrototypeFigure() {
		LineConnectionFigure figure = new LineConnectionFigure();
		figure.set(AttributeKeys.END_DECORATION, new ArrowTip());
		figure.set(AttributeKeys.STROKE_WIDTH, 2.0);
		return figure;
	}

}
