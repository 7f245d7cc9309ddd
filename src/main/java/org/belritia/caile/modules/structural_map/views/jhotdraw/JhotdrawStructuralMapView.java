/*
 * Shows a StructuralMap as a JHotDraw drawing and turns user actions on it into Delegate callbacks
 * that carry model ids. Each entity becomes an EntityFigure. Each part-of or signal link becomes a
 * link figure, joined to its source and its target by two connection lines. Three id-keyed maps
 * let the highlight, badge and popup methods find a figure from a model object, and
 * setStructuralMap clears and refills them. initComponents must run before any method that touches
 * drawingView, such as getComponent, highlightEntity, setScale, the mode switches and the popups.
 */
package org.belritia.caile.modules.structural_map.views.jhotdraw;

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
import org.belritia.caile.modules.conceptmap.models.LinkConfidence;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.Point;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;

public class JhotdrawStructuralMapView implements SwingView {
	// assigned in constructor
	private final Delegate delegate;
	/**
	 * Model id to figure, one map per element kind. The add methods reject a duplicate id, so each
	 * id maps to exactly one figure. The link adders also require both endpoint ids to be in
	 * entityFigures.
	 */
	private Map<UUID, EntityFigure> entityFigures;
	private Map<UUID, PartOfLinkFigure> partOfLinkFigures;
	private Map<UUID, SignalLinkFigure> signalLinkFigures;
	/**
	 * Created in the constructor, so setStructuralMap, which only touches the drawing and the
	 * maps, does not depend on initComponents having run.
	 */
	private Drawing drawing;

	// drawingView is assigned in initComponents()
	private DefaultDrawingView drawingView;
	/**
	 * Holds the active tool. The enter*Mode methods enable or disable it together with the view
	 * and swap its tool.
	 */
	private DefaultDrawingEditor drawingEditor;
	/**
	 * Most recently shown popup, or null before the first one. It is kept so the next showPopup
	 * can hide it.
	 */
	private JPopupMenu popupMenu;

	@Inject
	public JhotdrawStructuralMapView(Delegate delegate) {
		this.delegate = delegate;
		this.entityFigures = Maps.newHashMap();
		this.partOfLinkFigures = Maps.newHashMap();
		this.signalLinkFigures = Maps.newHashMap();
		this.drawing = new DefaultDrawing();
		this.drawingEditor = new DefaultDrawingEditor();
		this.popupMenu = null;
	}

	@Override
	public void initComponents() {
		// A second call throws IllegalStateException instead of replacing the view that
		// getComponent may already have handed out.
		Preconditions.checkState(this.drawingView == null, "components have already been initialized");
		this.drawingView = new DefaultDrawingView();
		this.drawingView.setDrawing(this.drawing);
		// Starts unscaled until setScale changes the factor.
		this.drawingView.setScaleFactor(1.00);
		this.drawingView.addFigureSelectionListener(new FigureSelectionListener() {
			@Override
			public void selectionChanged(FigureSelectionEvent e) {
				// An empty selection maps to a single selectionCleared call. Otherwise one
				// callback fires per selected figure of a known kind, and any other figure in the
				// selection is skipped.
				if (e.getNewSelection().isEmpty()) {
					delegate.selectionCleared();
				}
				else {
					for (Figure f : e.getNewSelection()) {
						if (EntityFigure.class.isInstance(f)) {
							delegate.entitySelected(((EntityFigure) f).getEntityId());
						} else if (PartOfLinkFigure.class.isInstance(f)) {
							delegate.partOfLinkSelected(((PartOfLinkFigure) f).getPartOfLinkId());
						} else if (SignalLinkFigure.class.isInstance(f)) {
							delegate.signalLinkSelected(((SignalLinkFigure) f).getSignalLinkId());
						}
					}
				}
			}
		});
		// Registers the view with the editor, so the tool set later by the mode methods works on
		// this view.
		this.drawingEditor.add(this.drawingView);
	}

	@Override
	public JComponent getComponent() {
		// Still null if initComponents has not been called.
		return this.drawingView;
	}

	/**
	 * Registers the figure in the map before adding it to the drawing. A null entity throws
	 * NullPointerException and a repeated id throws IllegalArgumentException, in both cases before
	 * anything is changed.
	 */
	private void addEntity(Entity e) {
		Preconditions.checkNotNull(e);
		Preconditions.checkArgument(!this.entityFigures.containsKey(e.getId()), "entity %s is already in the drawing", e.getId());

		EntityFigure figure = new EntityFigure(e);
		this.entityFigures.put(e.getId(), figure);
		this.drawing.add(figure);
	}

	/**
	 * Draws the link as its own figure plus two lines, source to link figure and link figure to
	 * target. Both endpoint entities must already be added, or checkState throws
	 * IllegalStateException, which is why setStructuralMap adds entities first.
	 */
	private void addPartOfLink(PartOfLink l) {
		Preconditions.checkNotNull(l);
		Preconditions.checkArgument(!this.partOfLinkFigures.containsKey(l.getId()), "part-of link %s is already in the drawing", l.getId());
		Preconditions.checkState(this.entityFigures.containsKey(l.getSource().getId()), "source entity for part-of link %s is not in the drawing", l.getId());
		Preconditions.checkState(this.entityFigures.containsKey(l.getTarget().getId()), "target entity for part-of link %s is not in the drawing", l.getId());

		EntityFigure sourceFigure = this.entityFigures.get(l.getSource().getId());
		EntityFigure targetFigure = this.entityFigures.get(l.getTarget().getId());

		PartOfLinkFigure linkFigure = new PartOfLinkFigure(l);
		this.partOfLinkFigures.put(l.getId(), linkFigure);
		this.drawing.add(linkFigure);

		PartOfLinkLineFigure inLineFigure = new PartOfLinkLineFigure();
		// Connectors are looked up at the centre of each figure's bounds, so the lines attach
		// using where the figures sit at this moment.
		inLineFigure.setStartConnector(sourceFigure.findConnector(Geom.center(sourceFigure.getBounds()), inLineFigure));
		inLineFigure.setEndConnector(linkFigure.findConnector(Geom.center(linkFigure.getBounds()), inLineFigure));
		// The link figure keeps both lines so it can reach its incoming and outgoing connections.
		linkFigure.setInLineFigure(inLineFigure);
		this.drawing.add(inLineFigure);

		PartOfLinkLineFigure outLineFigure = new PartOfLinkLineFigure();
		outLineFigure.setStartConnector(linkFigure.findConnector(Geom.center(linkFigure.getBounds()), outLineFigure));
		outLineFigure.setEndConnector(targetFigure.findConnector(Geom.center(targetFigure.getBounds()), outLineFigure));
		linkFigure.setOutLineFigure(outLineFigure);
		this.drawing.add(outLineFigure);
	}

	/**
	 * Same construction as addPartOfLink, with the signal-link figure and line classes and the
	 * signalLinkFigures map.
	 */
	private void addSignalLink(SignalLink l) {
		Preconditions.checkNotNull(l);
		Preconditions.checkArgument(!this.signalLinkFigures.containsKey(l.getId()), "signal link %s is already in the drawing", l.getId());
		Preconditions.checkState(this.entityFigures.containsKey(l.getSource().getId()), "source entity for signal link %s is not in the drawing", l.getId());
		Preconditions.checkState(this.entityFigures.containsKey(l.getTarget().getId()), "target entity for signal link %s is not in the drawing", l.getId());

		EntityFigure sourceFigure = this.entityFigures.get(l.getSource().getId());
		EntityFigure targetFigure = this.entityFigures.get(l.getTarget().getId());

		SignalLinkFigure linkFigure = new SignalLinkFigure(l);
		this.signalLinkFigures.put(l.getId(), linkFigure);
		this.drawing.add(linkFigure);

		SignalLinkLineFigure inLineFigure = new SignalLinkLineFigure();
		inLineFigure.setStartConnector(sourceFigure.findConnector(Geom.center(sourceFigure.getBounds()), inLineFigure));
		inLineFigure.setEndConnector(linkFigure.findConnector(Geom.center(linkFigure.getBounds()), inLineFigure));
		linkFigure.setInLineFigure(inLineFigure);
		this.drawing.add(inLineFigure);

		SignalLinkLineFigure outLineFigure = new SignalLinkLineFigure();
		outLineFigure.setStartConnector(linkFigure.findConnector(Geom.center(linkFigure.getBounds()), outLineFigure));
		outLineFigure.setEndConnector(targetFigure.findConnector(Geom.center(targetFigure.getBounds()), outLineFigure));
		linkFigure.setOutLineFigure(outLineFigure);
		this.drawing.add(outLineFigure);
	}

	/**
	 * Removes the link figures and entity figures, clears the three maps, then adds the entities
	 * before the links, since the link adders need their endpoints present. Each link's badge is
	 * set right after it is added, because the badge setters require the id to be in the map. A
	 * duplicate id in the model throws partway through and leaves a partly filled drawing.
	 */
	public void setStructuralMap(StructuralMap map) {
		for (PartOfLinkFigure f : this.partOfLinkFigures.values()) {
			this.drawing.remove(f);
		}
		this.partOfLinkFigures.clear();
		for (SignalLinkFigure f : this.signalLinkFigures.values()) {
			this.drawing.remove(f);
		}
		this.signalLinkFigures.clear();
		for (EntityFigure f : this.entityFigures.values()) {
			this.drawing.remove(f);
		}
		this.entityFigures.clear();

		for (Entity e : map.getEntities()) {
			addEntity(e);
		}
		for (PartOfLink l : map.getPartOfLinks()) {
			addPartOfLink(l);
			setPartOfLinkConfidenceBadge(l, l.getLinkConfidence());
		}
		for (SignalLink l : map.getSignalLinks()) {
			addSignalLink(l);
			setSignalLinkConfidenceBadge(l, l.getLinkConfidence());
		}
	}

	/**
	 * An entity that is not in the drawing throws IllegalArgumentException. The revalidate call
	 * needs initComponents to have run.
	 */
	public void highlightEntity(Entity e, Color c) {
		Preconditions.checkNotNull(e);
		Preconditions.checkNotNull(c);
		Preconditions.checkArgument(this.entityFigures.containsKey(e.getId()), "entity %s is not in the drawing", e.getId());

		EntityFigure figure = this.entityFigures.get(e.getId());
		figure.setHighlight(c);
		this.drawingView.revalidate();
	}

	/**
	 * Like highlightEntity, this throws IllegalArgumentException for an entity that is not in the
	 * drawing.
	 */
	public void clearEntityHighlight(Entity e) {
		Preconditions.checkNotNull(e);
		Preconditions.checkArgument(this.entityFigures.containsKey(e.getId()), "entity %s is not in the drawing", e.getId());

		EntityFigure figure = this.entityFigures.get(e.getId());
		figure.clearHighlight();
	}

	/**
	 * The figure is found by the link's id. A link that is not shown throws
	 * IllegalArgumentException.
	 */
	public void highlightPartOfLink(PartOfLink l, Color c) {
		Preconditions.checkNotNull(l);
		Preconditions.checkNotNull(c);
		Preconditions.checkArgument(this.partOfLinkFigures.containsKey(l.getId()), "part-of link %s is not in the drawing", l.getId());

		PartOfLinkFigure figure = this.partOfLinkFigures.get(l.getId());
		figure.setHighlight(c);
	}

	/**
	 * The figure is found by the link's id. A link that is not shown throws
	 * IllegalArgumentException.
	 */
	public void highlightSignalLink(SignalLink l, Color c) {
		Preconditions.checkNotNull(l);
		Preconditions.checkNotNull(c);
		Preconditions.checkArgument(this.signalLinkFigures.containsKey(l.getId()), "signal link %s is not in the drawing", l.getId());

		SignalLinkFigure figure = this.signalLinkFigures.get(l.getId());
		figure.setHighlight(c);
	}

	/**
	 * Throws IllegalArgumentException for a link that is not in the drawing.
	 */
	public void clearPartOfLinkHighlight(PartOfLink l) {
		Preconditions.checkNotNull(l);
		Preconditions.checkArgument(this.partOfLinkFigures.containsKey(l.getId()), "part-of link %s is not in the drawing", l.getId());

		PartOfLinkFigure figure = this.partOfLinkFigures.get(l.getId());
		figure.clearHighlight();
	}

	/**
	 * Throws IllegalArgumentException for a link that is not in the drawing.
	 */
	public void clearSignalLinkHighlight(SignalLink l) {
		Preconditions.checkNotNull(l);
		Preconditions.checkArgument(this.signalLinkFigures.containsKey(l.getId()), "signal link %s is not in the drawing", l.getId());

		SignalLinkFigure figure = this.signalLinkFigures.get(l.getId());
		figure.clearHighlight();
	}

	public void setScale(float scaleFactor) {
		// Zero and negative factors are rejected with IllegalArgumentException.
		Preconditions.checkArgument(scaleFactor > 0.00, "scaleFactor must be greater than zero");
		this.drawingView.setScaleFactor(scaleFactor);
	}

	public void clearSelection() {
		this.drawingView.clearSelection();
	}

	/**
	 * Walks all three maps, so every figure added through setStructuralMap has its highlight
	 * cleared.
	 */
	public void clearAllHighlights() {
		for (EntityFigure figure : this.entityFigures.values()) {
			figure.clearHighlight();
		}
		for (PartOfLinkFigure figure : this.partOfLinkFigures.values()) {
			figure.clearHighlight();
		}
		for (SignalLinkFigure figure : this.signalLinkFigures.values()) {
			figure.clearHighlight();
		}
	}

	/**
	 * Called only from setStructuralMap, after addPartOfLink. The confidence is passed to the
	 * figure without a null check.
	 */
	private void setPartOfLinkConfidenceBadge(PartOfLink link, LinkConfidence confidence) {
		Preconditions.checkNotNull(link);
		Preconditions.checkArgument(this.partOfLinkFigures.containsKey(link.getId()), "part-of link %s is not in the drawing", link.getId());

		PartOfLinkFigure figure = this.partOfLinkFigures.get(link.getId());
		figure.setConfidenceBadge(confidence);
	}

	/**
	 * Called only from setStructuralMap, after addSignalLink. The confidence is passed to the
	 * figure without a null check.
	 */
	private void setSignalLinkConfidenceBadge(SignalLink link, LinkConfidence confidence) {
		Preconditions.checkNotNull(link);
		Preconditions.checkArgument(this.signalLinkFigures.containsKey(link.getId()), "signal link %s is not in the drawing", link.getId());

		SignalLinkFigure figure = this.signalLinkFigures.get(link.getId());
		figure.setConfidenceBadge(confidence);
	}

	/**
	 * Disables the view and the editor but leaves the current tool set. Any enter*Mode method
	 * re-enables both.
	 */
	public void enterReadOnlyMode() {
		this.drawingView.setEnabled(false);
		this.drawingEditor.setEnabled(false);
	}

	/**
	 * Installs a new selection tool on every call. The listener's two methods are empty, so
	 * finishing a selection does not change the mode.
	 */
	public void enterSelectMode() {
		this.drawingView.setEnabled(true);
		this.drawingEditor.setEnabled(true);
		SelectionTool select = new SwingSelectTool(this);
		select.addToolListener(new ToolAdapter() {
			@Override
			public void toolStarted(ToolEvent event) {
			}
			@Override
			public void toolDone(ToolEvent event) {
			}
		});
		this.drawingEditor.setTool(select);
	}

	/**
	 * Once the creation tool reports done, the editor returns to select mode, so each entry into
	 * this mode allows one placement.
	 */
	public void enterEntityAddMode() {
		this.drawingView.setEnabled(true);
		this.drawingEditor.setEnabled(true);
		SwingEntityCreationTool tool = new SwingEntityCreationTool(this);
		tool.addToolListener(new ToolAdapter() {
			@Override
			public void toolDone(ToolEvent event) {
				enterSelectMode();
			}
		});
		this.drawingEditor.setTool(tool);
	}

	public void enterLinkAddMode() {
		this.drawingView.setEnabled(true);
		this.drawingEditor.setEnabled(true);
		// While a finished tool reports that no link was created, a new link tool is installed.
		// After a link is made, the finished tool stays set.
		SwingLinkCreationTool tool = new SwingLinkCreationTool(this);
		tool.addToolListener(new ToolAdapter() {
			@Override
			public void toolDone(ToolEvent event) {
				SwingLinkCreationTool tool = (SwingLinkCreationTool) event.getTool();
				// stay in link mode until a link has been created
				if (!tool.linkWasCreated()) {
					enterLinkAddMode();
				}
			}
		});
		this.drawingEditor.setTool(tool);
	}

	/**
	 * Each popup listener captures the element id when its menu is built and reports it with the
	 * chosen item's action command.
	 */
	private class EntityPopupActionListener implements ActionListener {
		private final UUID entityId;
		public EntityPopupActionListener(UUID entityId) {
			this.entityId = entityId;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			delegate.entityPopupItemSelected(this.entityId, e.getActionCommand());
		}
	}

	private class PartOfLinkPopupActionListener implements ActionListener {
		private final UUID partOfLinkId;
		public PartOfLinkPopupActionListener(UUID partOfLinkId) {
			this.partOfLinkId = partOfLinkId;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			delegate.partOfLinkPopupItemSelected(this.partOfLinkId, e.getActionCommand());
		}
	}

	private class SignalLinkPopupActionListener implements ActionListener {
		private final UUID signalLinkId;
		public SignalLinkPopupActionListener(UUID signalLinkId) {
			this.signalLinkId = signalLinkId;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			delegate.signalLinkPopupItemSelected(this.signalLinkId, e.getActionCommand());
		}
	}

	/**
	 * Drawing popups refer to no element, so only the action command is forwarded.
	 */
	private class DrawingPopupActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			delegate.drawingPopupItemSelected(e.getActionCommand());
		}
	}

	/**
	 * Anchors the popup at the figure's end point, mapped from drawing to view coordinates with
	 * the current transform so the current scale is applied.
	 */
	private void showPopup(Figure figure, List<PopupMenuItem> items, final ActionListener actionListener) {
		AffineTransform viewTransform = this.drawingView.getDrawingToViewTransform();
		Point2D p = viewTransform.transform(figure.getEndPoint(), null);
		showPopup(new Point(p.getX(), p.getY()), items, actionListener);
	}

	/**
	 * Hides any earlier popup and builds a fresh menu. Each item shows its label, uses its action
	 * as the command, and shares the one listener. An empty item list still shows an empty menu.
	 */
	private void showPopup(Point p, List<PopupMenuItem> items, final ActionListener actionListener) {
		if (this.popupMenu != null) {
			this.popupMenu.setVisible(false);
		}
		final JPopupMenu newPopupMenu = new JPopupMenu();
		for (PopupMenuItem item : items) {
			JMenuItem menuItem = new JMenuItem(item.label);
			menuItem.setActionCommand(item.action);
			menuItem.addActionListener(actionListener);
			newPopupMenu.add(menuItem);
		}
		this.popupMenu = newPopupMenu;
		// The int casts drop the fraction, so a view point of (12.7, 40.2) places the menu at (12,
		// 40).
		this.popupMenu.show(this.getComponent(), (int) p.getX(), (int) p.getY());

	}

	/**
	 * An entity without a figure is silently ignored here, unlike the highlight methods, which
	 * throw.
	 */
	public void showEntityPopup(Entity entity, List<PopupMenuItem> items) {
		EntityFigure figure = this.entityFigures.get(entity.getId());
		if (figure != null) {
			showPopup(figure, items, new EntityPopupActionListener(entity.getId()));
		}
	}

	/**
	 * A link without a figure is silently ignored.
	 */
	public void showPartOfLinkPopup(PartOfLink l, List<PopupMenuItem> items) {
		PartOfLinkFigure figure = this.partOfLinkFigures.get(l.getId());
		if (figure != null) {
			showPopup(figure, items, new PartOfLinkPopupActionListener(l.getId()));
		}
	}

	/**
	 * A link without a figure is silently ignored.
	 */
	public void showSignalLinkPopup(SignalLink l, List<PopupMenuItem> items) {
		SignalLinkFigure figure = this.signalLinkFigures.get(l.getId());
		if (figure != null) {
			showPopup(figure, items, new SignalLinkPopupActionListener(l.getId()));
		}
	}

	public void showDrawingPopup(Point p, List<PopupMenuItem> items) {
		// p is in drawing coordinates; the popup is placed in view coordinates.
		Point2D v = this.drawingView.getDrawingToViewTransform().transform(new Point2D.Double(p.getX(), p.getY()), null);
		showPopup(new Point(v.getX(), v.getY()), items, new DrawingPopupActionListener());
	}

	/**
	 * Reports the new centre of each moved figure's bounding box, grouped by kind and keyed by
	 * model id. Bounds spanning x 10..30 and y 0..20 give the centre (20, 10). Figures of other
	 * kinds, such as the connection lines, are skipped, and the delegate is called only if at
	 * least one known figure moved.
	 */
	void figuresMoved(Set<Figure> movedFigures) {
		Map<UUID, Point> movedEntities = Maps.newHashMap();
		Map<UUID, Point> movedPartOfLinks = Maps.newHashMap();
		Map<UUID, Point> movedSignalLinks = Maps.newHashMap();
		for (Figure f : movedFigures) {
			Point newCenter = new Point(f.getBounds().getCenterX(), f.getBounds().getCenterY());
			if (EntityFigure.class.isInstance(f)) {
				UUID entityId = ((EntityFigure) f).getEntityId();
				movedEntities.put(entityId, newCenter);
			} else if (PartOfLinkFigure.class.isInstance(f)) {
				UUID partOfLinkId = ((PartOfLinkFigure) f).getPartOfLinkId();
				movedPartOfLinks.put(partOfLinkId, newCenter);
			} else if (SignalLinkFigure.class.isInstance(f)) {
				UUID signalLinkId = ((SignalLinkFigure) f).getSignalLinkId();
				movedSignalLinks.put(signalLinkId, newCenter);
			}
		}
		if (movedEntities.size() + movedPartOfLinks.size() + movedSignalLinks.size() > 0) {
			delegate.mapElementsMoved(movedEntities, movedPartOfLinks, movedSignalLinks);
		}
	}

	/**
	 * Package-private pass-through that forwards a chosen centre point to the delegate.
	 */
	void entityLocationSelected(Point center) {
		delegate.entityLocationSelected(center);
	}

	/**
	 * Both figures are cast to EntityFigure, so any other figure kind throws ClassCastException.
	 * The first figure is reported as the source and the second as the target.
	 */
	void linkSelected(Figure startFigure, Figure endFigure) {
		UUID sourceEntityId = ((EntityFigure) startFigure).getEntityId();
		UUID targetEntityId = ((EntityFigure) endFigure).getEntityId();
		delegate.newLinkRequested(sourceEntityId, targetEntityId);
	}

	/**
	 * Dispatches by figure kind to the matching delegate call. Figures of any other kind trigger
	 * nothing.
	 */
	void figurePopupTriggered(Figure figure) {
		if (EntityFigure.class.isInstance(figure)) {
			delegate.entityPopupTriggered(((EntityFigure) figure).getEntityId());
		} else if (PartOfLinkFigure.class.isInstance(figure)) {
			delegate.partOfLinkPopupTriggered(((PartOfLinkFigure) figure).getPartOfLinkId());
		} else if (SignalLinkFigure.class.isInstance(figure)) {
			delegate.signalLinkPopupTriggered(((SignalLinkFigure) figure).getSignalLinkId());
		}
	}

	/**
	 * Forwards the point unchanged to the delegate.
	 */
	public void drawingPopupTriggered(Point point) {
		this.delegate.drawingPopupTriggered(point);
	}

	/**
	 * Returns the live drawing that the view renders, not a copy.
	 */
	public Drawing getDrawing() {
		return this.drawing;
	}

	/**
	 * A single popup entry: action is the command sent back through the delegate, and label is the
	 * text shown.
	 */
	public static class PopupMenuItem {
		public final String action;
		public final String label;
		public PopupMenuItem(String action, String label) {
			this.action = action;
			this.label = label;
		}
	}

	/**
	 * Callbacks from the view to its owner. Ids are model ids, and points are in drawing
	 * coordinates.
	 */
	public static interface Delegate {
		public void entitySelected(UUID entityId);
		public void partOfLinkSelected(UUID id);
		public void signalLinkSelected(UUID id);
		public void selectionCleared();
		public void mapElementsMoved(Map<UUID, Point> movedEntities, Map<UUID, Point> movedPartOfLinks, Map<UUID, Point> movedSignalLinks);
		public void entityLocationSelected(Point center);
		public void newLinkRequested(UUID sourceEntityId, UUID entityId);
		public void entityPopupTriggered(UUID entityId);
		public void partOfLinkPopupTriggered(UUID id);
		public void signalLinkPopupTriggered(UUID id);
		public void drawingPopupTriggered(Point p);
		public void entityPopupItemSelected(UUID entityId, String action);
		public void partOfLinkPopupItemSelected(UUID id, String action);
		public void signalLinkPopupItemSelected(UUID id, String action);
		public void drawingPopupItemSelected(String action);
	}
}
