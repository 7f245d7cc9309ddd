package org.belritia.caile.modules.structural_map.views.jhotdraw;

import org.jhotdraw.draw.AttributeKeys;
import org.jhotdraw.draw.ConnectionFigure;
import org.jhotdraw.draw.Figure;
import org.jhotdraw.draw.LineConnectionFigure;
import org.jhotdraw.draw.connector.Connector;
import org.jhotdraw.draw.decoration.ArrowTip;
import org.jhotdraw.draw.tool.ConnectionTool;

/**
 * A specialized ConnectionTool that creates JHotDraw links between JHotDraw entity figures.
 * The links are still created in JHotDraw, but the created figure is removed from the
 * drawing right away.  This doesn't get folded in to the model right away; when this tool
 * is done, it calls the view's linkSelected method to create link models.
 */
public class SwingLinkCreationTool extends ConnectionTool {

	private static final long serialVersionUID = 6231905068942996806L;
	
	private JhotdrawStructuralMapView parentView; // containing structural map view
	private boolean linkCreated; // was a link created?

	/**
	 * Constructor.
	 * @param parent: parent view.
	 */
	public SwingLinkCreationTool(JhotdrawStructuralMapView parent) {
		// The prototype comes from a static helper because nothing on the instance can run before
		// super().
		super(buildPrototypeFigure());
		this.parentView = parent;
		setToolDoneAfterCreation(true); // only draw one link at a time.
		// Nothing in this class sets the flag back to false, so once true it stays true for this
		// tool instance.
		linkCreated = false;
	}
	
	/**
	 * Was a link creation?
	 * @return whether or not the mouse events leading up to this point resulted in a link
	 * 		drawn between two EntityFigures.
	 */
	public boolean linkWasCreated() {
		return linkCreated;
	}
	
	/**
	 * Override the superclass's canConnect checks to ensure that an EntityFigure
	 * is at the source of the connection.
	 */
	@Override
	protected boolean canConnect(ConnectionFigure f, Connector startConnector) {
		// A drag may only begin a connection when it starts on an EntityFigure.
		return startConnector.getOwner() instanceof EntityFigure && f.canConnect(startConnector);
	}

	/**
	 * Override the superclass's canConnect checks to ensure that
	 * EntityFigures are at the source AND target of the connection.
	 */
	@Override
	protected boolean canConnect(ConnectionFigure f, Connector startConnector, Connector endConnector) {
        // Both ends must be EntityFigures for the connection to be accepted.
        return startConnector.getOwner() instanceof EntityFigure && 
        	endConnector.getOwner() instanceof EntityFigure && 
        	f.canConnect(startConnector, endConnector);
	}

	/**
	 * Called by JHotDraw when the ConnectionTool is finished creating a connection.
	 * This is set up so that the overall drawing module can decide whether and how that should
	 * be reflected in the drawing model via the JhotdrawStructuralMapView linkSelected method.
	 */
	@Override
	protected void creationFinished(Figure createdFigure) {
		// See if a connection between two entities was created.
		Figure startFigure = ((ConnectionFigure) createdFigure).getStartFigure();
		// The casts rely on the tool creating ConnectionFigures from its prototype. Both ends are
		// read before the figure is removed just below.
		Figure endFigure = ((ConnectionFigure) createdFigure).getEndFigure();
		
		// Remove the temporary figure.			
		getDrawing().remove(createdFigure);
		
		// If a link was attempted between two entities, notify the containing structural map view.
		if (startFigure instanceof EntityFigure && endFigure instanceof EntityFigure) {
			// Only entity-to-entity drags reach the view, and creating link models is left to it.
			parentView.linkSelected(startFigure, endFigure);
		}
		
		// Record that link creation was performed and return to the calling event.
		linkCreated = true;
		// The flag is set before the tool reports done, so listeners see linkWasCreated() as true,
		// even when the view was not notified.
		fireToolDone();
	}
	
	/**
	 * Factory helper for constructor super call.
	 * @return prototype figure for configuring superclass ConnectionTool.
	 */
	private static LineConnectionFigure buildPrototypeFigure() {
		// Arrow tip and width 2 match the normal look of the link line figures.
		LineConnectionFigure figure = new LineConnectionFigure();
		figure.set(AttributeKeys.END_DECORATION, new ArrowTip());
		figure.set(AttributeKeys.STROKE_WIDTH,2.0);
		return figure;
	}
}
