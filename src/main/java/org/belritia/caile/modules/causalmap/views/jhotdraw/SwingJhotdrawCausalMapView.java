/*
 * Displays a causal map as a JHotDraw drawing and passes user actions on to a Delegate as ids and
 * points. setCausalMap rebuilds the figures from the model and keeps two maps from entity and link
 * ids to their figures, which the highlight, badge and popup methods look up. Each link is drawn
 * as its own figure between its source and target entity figures, joined to them by two connecting
 * lines. initComponents must run once before getComponent, scaling, mode or selection calls,
 * because those use the drawing view it creates. The mode methods install a select,
 * entity-creation or link-creation tool, and the package-private methods near the end take figures
 * or points from the tools and forward them to the delegate.
 */
package org.belritia.caile.modules.causalmap.views.jhotdraw;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jhotdraw.draw.DefaultDrawing;
import org.jhotdraw.draw.DefaultDrawingEditor;
import org.jhotdraw.draw.DefaultDrawingView;
import org.jhotdraw.draw.Drawing;
import org.jhotdraw.draw.Figure;
import org.jhotdraw.draw.event.FigureSelectionEvent;
import org.jhotdraw.draw.event.FigureSelectionListener;
import org.jhotdraw.draw.event.ToolAdapter;
import org.jhotdraw.draw.event.ToolEvent;
import org.jhotdraw.draw.tool.SelectionTool;
import org.jhotdraw.geom.Geom;
import org.belritia.caile.SwingView;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.models.Point;

public class SwingJhotdrawCausalMapView implements CausalMapView, SwingView {
	private final Delegate delegate;
	
	/**
	 * Keyed by entity id. addEntity rejects a second figure for the same id, and addCausalLink
	 * needs both endpoint entities to be present here first.
	 */
	private Map<UUID, EntityFigure> entityFigures;
	private Map<UUID, CausalLinkFigure> causalLinkFigures;
	private Drawing drawing;
	private DefaultDrawingView drawingView;
	private DefaultDrawingEditor drawingEditor;
	/**
	 * Holds the popup shown most recently, or null before the first popup. showPopup hides it
	 * before replacing it.
	 */
	private JPopupMenu popupMenu;
	
	@Inject
	public SwingJhotdrawCausalMapView(Delegate delegate) {
		this.delegate = delegate;
		entityFigures = Maps.<UUID, EntityFigure>newHashMap();
		causalLinkFigures = Maps.<UUID, CausalLinkFigure>newHashMap();
		drawing = new DefaultDrawing();
		drawingEditor = new DefaultDrawingEditor();
		popupMenu = null;
	}

	@Override
	public void initComponents() {
		// drawingView stays null until this runs, so a second call fails with
		// IllegalStateException.
		Preconditions.checkState(drawingView == null, "components have already been initialized");
		drawingView = new DefaultDrawingView();
		drawingView.setDrawing(drawing);
		drawingView.setScaleFactor(1);
		// An empty selection reports selectionCleared. Otherwise each selected entity or link
		// figure is reported by id, so selecting three figures gives three calls. Any other
		// selected figure, such as a connecting line, is ignored.
		drawingView.addFigureSelectionListener(new FigureSelectionListener() {
			@Override
			public void selectionChanged(FigureSelectionEvent e) {
				if (e.getNewSelection().isEmpty()) {
					delegate.selectionCleared();
				} else {
					for(Figure selectedFigure : e.getNewSelection()) {
						if (selectedFigure instanceof EntityFigure) {
							delegate.entitySelected(((EntityFigure)selectedFigure).getEntityId());
						} else if (selectedFigure instanceof CausalLinkFigure) {
							delegate.causalLinkSelected(((CausalLinkFigure)selectedFigure).getCausalLinkId());
						}
					}
				}
			}
		});
		// Registers the view with the editor so that the tools set by the mode methods act on it.
		drawingEditor.add(drawingView);
	}
	
	@Override
	public JComponent getComponent() {
		// Returns null if initComponents has not run yet.
		return drawingView;
	}
	
	private void addEntity(Entity e) {
		Preconditions.checkNotNull(e);
		Preconditions.checkArgument(!entityFigures.containsKey(e.getId()), "entity %s is already in the drawing", e.getId());
		EntityFigure figure = new EntityFigure(e);
		entityFigures.put(e.getId(), figure);
		drawing.add(figure);
	}
	
	private void addCausalLink(CausalLink l) { 
		Preconditions.checkNotNull(l);
		Preconditions.checkArgument(!causalLinkFigures.containsKey(l.getId()), "causal link %s is already in the drawing", l.getId());
		// Uses checkState rather than checkArgument: a link can only be added once both its
		// entities are in the drawing, which is why setCausalMap adds every entity before any
		// link.
		Preconditions.checkState(entityFigures.containsKey(l.getSource().getId()), "source entity for causal link %s is not in the drawing", l.getId());
		Preconditions.checkState(entityFigures.containsKey(l.getTarget().getId()), "target entity for causal link %s is not in the drawing", l.getId());
			
		EntityFigure sourceFigure = entityFigures.get(l.getSource().getId());
		EntityFigure targetFigure = entityFigures.get(l.getTarget().getId());
		CausalLinkFigure linkFigure = new CausalLinkFigure(l);
		causalLinkFigures.put(l.getId(), linkFigure);
		drawing.add(linkFigure);
		
		RelationshipLineFigure inLineFigure = new RelationshipLineFigure();
		// Each line attaches through the connector found at the centre of a figure's bounds. The
		// in-line runs from the source entity to the link figure, and the out-line runs from the
		// link figure to the target entity.
		inLineFigure.setStartConnector(sourceFigure.findConnector(Geom.center(sourceFigure.getBounds()), inLineFigure));
		inLineFigure.setEndConnector(linkFigure.findConnector(Geom.center(linkFigure.getBounds()), inLineFigure));
		// The link figure keeps references to both of its lines.
		linkFigure.setInLineFigure(inLineFigure);
		drawing.add(inLineFigure);
		
		RelationshipLineFigure outLineFigure = new RelationshipLineFigure();
		outLineFigure.setStartConnector(linkFigure.findConnector(Geom.center(linkFigure.getBounds()), outLineFigure));
		outLineFigure.setEndConnector(targetFigure.findConnector(Geom.center(targetFigure.getBounds()), outLineFigure));
		linkFigure.setOutLineFigure(outLineFigure);
		drawing.add(outLineFigure);
	}
	
	@Override
	public void setCausalMap(CausalMap map) {
		// Remove existing elements
		for(CausalLinkFigure f : causalLinkFigures.values()) {
			drawing.remove(f);
		}
		causalLinkFigures.clear();
		
		for(EntityFigure f : entityFigures.values()) {
			drawing.remove(f);
		}
		entityFigures.clear();
				
		// Add entities
		for(Entity e : map.getEntities()) {
			addEntity(e);
		}
		
		// Add causal links
		for(CausalLink l : map.getCausalLinks()) {
			addCausalLink(l);
			// The badge can only be set once the link figure is registered, so it follows
			// addCausalLink directly.
			setCausalLinkConfidenceBadge(l, l.getLinkConfidence());
		}
	}

	@Override
	public void highlightEntity(Entity e, Color c) {
		Preconditions.checkNotNull(e);
		Preconditions.checkNotNull(c);
		// An entity that is not in the drawing causes IllegalArgumentException. The other
		// highlight and clear methods check links and entities the same way.
		Preconditions.checkArgument(entityFigures.containsKey(e.getId()), "entity %s is not in the drawing", e.getId());
		EntityFigure figure = entityFigures.get(e.getId());
		figure.setHighlight(c);
		// Asks Swing to lay out the view again after the highlight changes.
		drawingView.revalidate();
	}
	
	@Override
	public void clearEntityHighlight(Entity e) {
		Preconditions.checkNotNull(e);
		Preconditions.checkArgument(entityFigures.containsKey(e.getId()), "entity %s is not in the drawing", e.getId());
		EntityFigure figure = entityFigures.get(e.getId());
		figure.clearHighlight();
	}

	@Override
	public void highlightCausalLink(CausalLink l, Color c) {
		Preconditions.checkNotNull(l);
		Preconditions.checkNotNull(c);
		Preconditions.checkArgument(causalLinkFigures.containsKey(l.getId()), "causal link %s is not in the drawing", l.getId());
		CausalLinkFigure figure = causalLinkFigures.get(l.getId());
		figure.setHighlight(c);		
	}

	@Override
	public void clearCausalLinkHighlight(CausalLink l) {
		Preconditions.checkNotNull(l);
		Preconditions.checkArgument(causalLinkFigures.containsKey(l.getId()), "causal link %s is not in the drawing", l.getId());
		CausalLinkFigure figure = causalLinkFigures.get(l.getId());
		figure.clearHighlight();		
	}
	
	@Override
	public void setScale(float scaleFactor) {
		// Zero or a negative factor causes IllegalArgumentException. initComponents starts the
		// view at factor 1.
		Preconditions.checkArgument(scaleFactor > 0, "scaleFactor must be greater than zero");
		drawingView.setScaleFactor(scaleFactor);
	}

	@Override
	public void clearSelection() {
		drawingView.clearSelection();
	}
	
	@Override
	public void clearAllHighlights() {
		// Clears every figure in both maps without checking ids, so this is a no-op on an empty
		// map.
		for(EntityFigure figure : entityFigures.values()) {
			figure.clearHighlight();
		}
		
		for(CausalLinkFigure figure : causalLinkFigures.values()) {
			figure.clearHighlight();		
		}
	}

	/**
	 * Looks up the figure by link id. The confidence value is handed to the figure as given.
	 */
	private void setCausalLinkConfidenceBadge(CausalLink link, LinkConfidence confidence) {
		Preconditions.checkNotNull(link);
		Preconditions.checkArgument(causalLinkFigures.containsKey(link.getId()), "causal link %s is not in the drawing", link.getId());
		CausalLinkFigure figure = causalLinkFigures.get(link.getId());
		figure.setConfidenceBadge(confidence);	
	}
	
	@Override
	public void enterReadOnlyMode() {
		// Both the view and the editor are disabled. The current tool stays installed until
		// another mode method replaces it.
		drawingView.setEnabled(false);
		drawingEditor.setEnabled(false);
	}

	@Override
	public void enterSelectMode() {
		drawingView.setEnabled(true);
		drawingEditor.setEnabled(true);
		
		SelectionTool select = new SwingSelectTool(this);
		// The listener does nothing, so select mode lasts until another mode method is called.
		select.addToolListener(new ToolAdapter() {
			@Override
			public void toolStarted(ToolEvent event) { }
			@Override
			public void toolDone(ToolEvent event) { }
		});
		
		drawingEditor.setTool(select);
	}
	
	@Override
	public void enterEntityAddMode() {
		drawingView.setEnabled(true);
		drawingEditor.setEnabled(true);
		
		SwingEntityCreationTool tool = new SwingEntityCreationTool(this);
		// Once the creation tool reports done, the editor switches back to select mode, so each
		// entity-add mode places at most one entity.
		tool.addToolListener(new ToolAdapter() {
			@Override
			public void toolDone(ToolEvent event) {
				enterSelectMode();
			}
		});
		
		drawingEditor.setTool(tool);
	}
	
	@Override
	public void enterLinkAddMode() {
		drawingView.setEnabled(true);
		drawingEditor.setEnabled(true);
		
		SwingLinkCreationTool tool = new SwingLinkCreationTool(this);
		// If the tool finishes without creating a link, a fresh link tool is installed so the user
		// stays in link mode. After a successful link, the current tool is left as it is.
		tool.addToolListener(new ToolAdapter() {
			@Override
			public void toolDone(ToolEvent event) {
				SwingLinkCreationTool tool = (SwingLinkCreationTool)event.getTool();
				if (!tool.linkWasCreated()) {
					enterLinkAddMode();
				}
			}
		});
		
		drawingEditor.setTool(tool);
	}
	
	/**
	 * Each popup listener carries the id of the element the popup was opened for and forwards the
	 * chosen item's action command with it.
	 */
	private class EntityPopupActionListener implements ActionListener {
		private final UUID entityId;
		
		public EntityPopupActionListener(UUID entityId) {
			this.entityId = entityId;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			delegate.entityPopupItemSelected(entityId, e.getActionCommand());
		}	
	}
	
	private class CausalLinkPopupActionListener implements ActionListener {
		private final UUID causalLinkId;
		
		public CausalLinkPopupActionListener(UUID causalLinkId) {
			this.causalLinkId = causalLinkId;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			delegate.causalLinkPopupItemSelected(causalLinkId, e.getActionCommand());
		}	
	}
	
	private class DrawingPopupActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			delegate.drawingPopupItemSelected(e.getActionCommand());
		}	
	}
	
	/**
	 * Places the popup at the figure's end point, mapped through the drawing-to-view transform so
	 * that it follows the scale. For example, at scale 2 with no offset, an end point of (50, 30)
	 * becomes (100, 60).
	 */
	private void showPopup(Figure figure, List<PopupMenuItem> items, ActionListener actionListener) {		
		AffineTransform viewTransform = drawingView.getDrawingToViewTransform();
		Point2D p = viewTransform.transform(figure.getEndPoint(), null);
		showPopup(new Point(p.getX(), p.getY()), items, actionListener);
	}
	
	private void showPopup(Point p, List<PopupMenuItem> items, ActionListener actionListener) {
		// Hides the previous popup so that only one is visible at a time.
		if (popupMenu != null) {
			popupMenu.setVisible(false);
		}
		JPopupMenu newPopupMenu = new JPopupMenu();
		
		for(PopupMenuItem item : items) {
			// The item label is the menu text. The action string becomes the action command that
			// the listener passes back to the delegate.
			JMenuItem menuItem = new JMenuItem(item.label);
			menuItem.setActionCommand(item.action);
			menuItem.addActionListener(actionListener);
			newPopupMenu.add(menuItem);
		}
		
		popupMenu = newPopupMenu;
		
		// The int casts drop any fractional part of the view coordinates.
		popupMenu.show(getComponent(), (int)p.getX(), (int)p.getY());
	}
	
	@Override
	public void showEntityPopup(Entity entity, List<PopupMenuItem> items) {
		// An entity with no figure shows no popup and raises no error, unlike the highlight
		// methods. Links behave the same way below.
		EntityFigure figure = entityFigures.get(entity.getId());
		if (figure != null) {
			showPopup(figure, items, new EntityPopupActionListener(entity.getId()));
		}
	}

	@Override
	public void showCausalLinkPopup(CausalLink l, List<PopupMenuItem> items) {
		CausalLinkFigure figure = causalLinkFigures.get(l.getId());
		if (figure != null) {
			showPopup(figure, items, new CausalLinkPopupActionListener(l.getId()));
		}
	}

	@Override
	public void showDrawingPopup(Point p, List<PopupMenuItem> items) {
		// p is in drawing coordinates; the popup is placed in view coordinates.
		Point2D v = drawingView.getDrawingToViewTransform().transform(new Point2D.Double(p.getX(), p.getY()), null);
		showPopup(new Point(v.getX(), v.getY()), items, new DrawingPopupActionListener());
	}
	
	/**
	 * Reports each moved entity or link by the new centre of its bounds. For example, bounds at
	 * (10, 20) with size 40×20 give the centre (30, 30). Other figures are skipped.
	 */
	void figuresMoved(Set<Figure> movedFigures) {
		Map<UUID, Point> movedEntities = Maps.newHashMap();
		Map<UUID, Point> movedCausalLinks = Maps.newHashMap();
		
		for(Figure f : movedFigures) {
			Point newCenter = new Point(f.getBounds().getCenterX(), f.getBounds().getCenterY());
			if (f instanceof EntityFigure) {
				UUID entityId = ((EntityFigure) f).getEntityId();
				movedEntities.put(entityId, newCenter);
			} else if (f instanceof CausalLinkFigure) {
				UUID causalLinkId = ((CausalLinkFigure) f).getCausalLinkId();
				movedCausalLinks.put(causalLinkId, newCenter);
			}
		}
		
		// The delegate is only called when at least one entity or link moved.
		if (movedEntities.size() + movedCausalLinks.size() > 0) {
			delegate.mapElementsMoved(movedEntities, movedCausalLinks);
		}
	}
	
	void entityLocationSelected(Point center) {
		delegate.entityLocationSelected(center);
	}
	
	/**
	 * Both casts assume entity figures. SwingLinkCreationTool checks this before calling, and any
	 * other figure would throw ClassCastException.
	 */
	void linkSelected(Figure startFigure, Figure endFigure) {
		UUID sourceEntityId = ((EntityFigure) startFigure).getEntityId();
		UUID targetEntityId = ((EntityFigure) endFigure).getEntityId();
		delegate.linkSelected(sourceEntityId, targetEntityId);
	}
	
	/**
	 * Figures that are neither entities nor links are ignored.
	 */
	void figurePopupTriggered(Figure figure) {
		if (figure instanceof EntityFigure) {
			delegate.entityPopupTriggered(((EntityFigure) figure).getEntityId());
		} else if (figure instanceof CausalLinkFigure) {
			delegate.causalLinkPopupTriggered(((CausalLinkFigure) figure).getCausalLinkId());
		}
	}
	
	/**
	 * The point is in drawing coordinates, because SwingSelectTool converts it from view space
	 * before calling.
	 */
	public void drawingPopupTriggered(Point point) {
		delegate.drawingPopupTriggered(point);
	}
	
	public Drawing getDrawing() {
		return drawing;
	}
}
