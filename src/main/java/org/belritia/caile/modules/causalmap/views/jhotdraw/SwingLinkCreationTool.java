/*
 * Lets the user drag a connection between two entity figures and reports it as a link request
 * instead of keeping the drawn line. Both canConnect overloads accept only connectors owned by
 * EntityFigure. creationFinished removes the temporary connection, passes its endpoints to the
 * parent view and sets linkCreated, which the listener in enterLinkAddMode reads when the tool is
 * done.
 */
package org.belritia.caile.modules.causalmap.views.jhotdraw;

import org.jhotdraw.draw.AttributeKeys;
import org.jhotdraw.draw.ConnectionFigure;
import org.jhotdraw.draw.Figure;
import org.jhotdraw.draw.LineConnectionFigure;
import org.jhotdraw.draw.connector.Connector;
import org.jhotdraw.draw.decoration.ArrowTip;
import org.jhotdraw.draw.tool.ConnectionTool;

public class SwingLinkCreationTool extends ConnectionTool {
	private static final long serialVersionUID = 6231905068942996806L;
	
	private SwingJhotdrawCausalMapView parentView;
	/**
	 * Starts false and is set only in creationFinished. This is how the view tells a finished link
	 * from a cancelled drag.
	 */
	private boolean linkCreated;
	
	public SwingLinkCreationTool(SwingJhotdrawCausalMapView parentView) {
		super(buildPrototypeFigure());
		this.parentView = parentView;
		// Makes the tool report done after one connection instead of staying armed.
		setToolDoneAfterCreation(true);
		linkCreated = false;
	}
	
	public boolean linkWasCreated() {
		return linkCreated;
	}
	
	@Override
	protected boolean canConnect(ConnectionFigure f, Connector startConnector) {
		return startConnector.getOwner() instanceof EntityFigure
			&& f.canConnect(startConnector);
	}

	@Override
	protected boolean canConnect(ConnectionFigure f, Connector startConnector, Connector endConnector) {
		return startConnector.getOwner() instanceof EntityFigure
			&& endConnector.getOwner() instanceof EntityFigure
			&& f.canConnect(startConnector, endConnector);
	}
	
	@Override
	protected void creationFinished(Figure createdFigure) {
		Figure startFigure = ((ConnectionFigure)createdFigure).getStartFigure();
		Figure endFigure = ((ConnectionFigure)createdFigure).getEndFigure();
		// The drawn connection is removed straight away, so this tool leaves no figure behind for
		// the new link.
		getDrawing().remove(createdFigure);
		if ((startFigure instanceof EntityFigure) && (endFigure instanceof EntityFigure)) {
			parentView.linkSelected(startFigure, endFigure);
		}
		// Set to true even when the endpoint check above fails, so enterLinkAddMode then keeps the
		// current tool.
		linkCreated = true;
		fireToolDone();
	}

	private static LineConnectionFigure buildPrototypeFigure() {
		LineConnectionFigure figure = new LineConnectionFigure();
		// The prototype line has an arrow tip at its end and a stroke width of 2.
		figure.set(AttributeKeys.END_DECORATION, new ArrowTip());
		figure.set(AttributeKeys.STROKE_WIDTH, 2d);
		return figure;
	}
}
