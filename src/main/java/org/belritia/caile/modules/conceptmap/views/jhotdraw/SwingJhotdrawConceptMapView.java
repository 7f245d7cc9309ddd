package org.belritia.caile.modules.conceptmap.views.jhotdraw;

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
import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.ConceptMap;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.conceptmap.models.Point;

/**
 * Shows a concept map as JHotDraw figures and forwards user actions to the delegate. Figures are
 * keyed by the UUID of their model element, so each concept and each link can appear only once.
 */
public class SwingJhotdrawConceptMapView implements ConceptMapView, SwingView {

	/**
	 * A map from concept UUIDs to the associated ConceptFigure.
	 */
	private Map<UUID, ConceptFigure> conceptFigures;
	
	/**
	 * A map from the UUID of a Link to a LinkFigure.
	 */
	private Map<UUID, LinkFigure> linkFigures;	
	
	private final Delegate delegate;
	
	private DefaultDrawingView drawingView;
	
	/** The drawing which contains all of the ConceptFigure's and LinkFigure's. */
	private Drawing drawing;
	
	/**
	 * All actions will be handled by this drawing editor.  When we change modes,
	 * we simply create a new tool and set it on the drawing editor.
	 */
	private DefaultDrawingEditor drawingEditor;
	
	/** The currently visible popup menu, if there is one. */
	private JPopupMenu popupMenu;
	
	@Inject
	public SwingJhotdrawConceptMapView(Delegate delegate) {
		this.delegate = delegate;
		conceptFigures = Maps.newHashMap();
		linkFigures = Maps.newHashMap();
		drawing = new DefaultDrawing();
		drawingEditor = new DefaultDrawingEditor();
		popupMenu = null;
	}
	
	@Override
	public void initComponents() {
		// Runs at most once. A second call throws IllegalStateException. The methods that use
		// drawingView (highlightConcept, setScale, clearSelection, the mode and popup methods)
		// need this call first.
		Preconditions.checkState(drawingView == null, "components have already been initialized");
		
		drawingView = new DefaultDrawingView();
		drawingView.setDrawing(drawing);
		drawingView.setScaleFactor(1f);
		
		drawingView.addFigureSelectionListener(new FigureSelectionListener() {
			@Override
			public void selectionChanged(FigureSelectionEvent e) {
				// An empty selection is reported as cleared. Otherwise each selected concept or
				// link is reported in turn, and other figures such as relationship lines are
				// skipped.
				if (e.getNewSelection().isEmpty()) {
					delegate.selectionCleared();
				} else {
					for (Figure selectedFigure : e.getNewSelection()) {
						if (selectedFigure instanceof ConceptFigure) {
							delegate.conceptSelected(((ConceptFigure) selectedFigure).getConceptId());
						} else if (selectedFigure instanceof LinkFigure) {
							delegate.linkSelected(((LinkFigure) selectedFigure).getLinkId());
						}
					}
				}
			}
		});
		
		// Tools set on the editor act only on views added to it, so the mode methods depend on
		// this registration.
		drawingEditor.add(drawingView);
	}

	public Drawing getDrawing() {
		return drawing;
	}

	@Override
	public JComponent getComponent() {
		return drawingView;
	}
	
	/**
	 * Keeps conceptFigures and the drawing in step. A repeated concept ID throws
	 * IllegalArgumentException before anything is changed.
	 */
	private void addConcept(Concept concept) {
		Preconditions.checkNotNull(concept);
		Preconditions.checkArgument(!conceptFigures.containsKey(concept.getId()),
				"concept %s is already in the drawing", concept.getId());
		
		ConceptFigure figure = new ConceptFigure(concept);
		conceptFigures.put(concept.getId(), figure);
		drawing.add(figure);
	}
	
	/**
	 * Both end concepts must already be in the drawing, otherwise this throws
	 * IllegalStateException. A link is drawn as a LinkFigure node with two lines: source to node
	 * and node to target.
	 */
	private void addLink(Link link) {
		Preconditions.checkNotNull(link);
		Preconditions.checkArgument(!linkFigures.containsKey(link.getId()), "link %s is already in the drawing", link.getId());
		Preconditions.checkState(conceptFigures.containsKey(link.getSource().getId()),
				"source concept for link %s is not in the drawing", link.getId());
		Preconditions.checkState(conceptFigures.containsKey(link.getTarget().getId()),
				"target concept for link %s is not in the drawing", link.getId());
		
		ConceptFigure sourceFigure = conceptFigures.get(link.getSource().getId());
		ConceptFigure targetFigure = conceptFigures.get(link.getTarget().getId());
		
		LinkFigure linkFigure = new LinkFigure(link);
		linkFigures.put(link.getId(), linkFigure);
		drawing.add(linkFigure);
		
		RelationshipLineFigure inLineFigure = new RelationshipLineFigure();
		// Connectors are looked up at the centre of each figure's bounds, so every line joins
		// figures centre to centre.
		inLineFigure.setStartConnector(sourceFigure.findConnector(Geom.center(sourceFigure.getBounds()), inLineFigure));
		inLineFigure.setEndConnector(linkFigure.findConnector(Geom.center(linkFigure.getBounds()), inLineFigure));
		linkFigure.setInLineFigure(inLineFigure);
		drawing.add(inLineFigure);
		
		RelationshipLineFigure outLineFigure = new RelationshipLineFigure();
		outLineFigure.setStartConnector(linkFigure.findConnector(Geom.center(linkFigure.getBounds()), outLineFigure));
		outLineFigure.setEndConnector(targetFigure.findConnector(Geom.center(targetFigure.getBounds()), outLineFigure));
		linkFigure.setOutLineFigure(outLineFigure);
		drawing.add(outLineFigure);
	}

	@Override
	public void setConceptMap(ConceptMap map) {
		/* Remove all of the old links. */
		for (LinkFigure f : linkFigures.values()) {
			drawing.remove(f);
		}
		linkFigures.clear();
		
		/* Remove all of the old concepts. */
		for (ConceptFigure f : conceptFigures.values()) {
			drawing.remove(f);
		}
		conceptFigures.clear();
		
		for (Concept concept : map.getConcepts()) {
			addConcept(concept);
		}
		
		for (Link link : map.getLinks()) {
			addLink(link);
		}
	}

	@Override
	public void highlightConcept(Concept concept, Color color) {
		Preconditions.checkNotNull(concept);
		Preconditions.checkNotNull(color);
		Preconditions.checkArgument(conceptFigures.containsKey(concept.getId()),
				"concept %s is not in the drawing", concept.getId());
		
		ConceptFigure figure = conceptFigures.get(concept.getId());
		figure.setHighlight(color);
		drawingView.revalidate();
	}

	@Override
	public void clearConceptHighlight(Concept concept) {
		Preconditions.checkNotNull(concept);
		Preconditions.checkArgument(conceptFigures.containsKey(concept.getId()),
				"concept %s is not in the drawing", concept.getId());
		
		ConceptFigure figure = conceptFigures.get(concept.getId());
		figure.clearHighlight();
	}

	@Override
	public void highlightLink(Link link, Color color) {
		Preconditions.checkNotNull(link);
		Preconditions.checkNotNull(color);
		Preconditions.checkArgument(linkFigures.containsKey(link.getId()),
				"link %s is not in the drawing", link.getId());
		
		LinkFigure figure = linkFigures.get(link.getId());
		figure.setHighlight(color);
	}

	@Override
	public void clearLinkHighlight(Link link) {
		Preconditions.checkNotNull(link);
		Preconditions.checkArgument(linkFigures.containsKey(link.getId()),
				"link %s is not in the drawing", link.getId());
		
		LinkFigure figure = linkFigures.get(link.getId());
		figure.clearHighlight();
	}
	
	@Override
	public void setScale(float scaleFactor) {
		// Zero or a negative factor throws IllegalArgumentException. For example, 0.5 draws the
		// map at half size.
		Preconditions.checkArgument(scaleFactor > 0, "scaleFactor must be greater than zero");
		drawingView.setScaleFactor(scaleFactor);
	}

	@Override
	public void clearSelection() {
		drawingView.clearSelection();
	}

	@Override
	public void clearAllHighlights() {
		for (ConceptFigure figure : conceptFigures.values()) {
			figure.clearHighlight();
		}
		
		for (LinkFigure figure : linkFigures.values()) {
			figure.clearHighlight();
		}
	}

	@Override
	public void enterReadOnlyMode() {
		// Both the view and the editor are disabled, so no tool can react to input.
		drawingView.setEnabled(false);
		drawingEditor.setEnabled(false);
	}
	
	@Override
	public void enterSelectMode() {
		drawingView.setEnabled(true);
		drawingEditor.setEnabled(true);
		
		/* Set the active tool to be a selection tool. */
		SelectionTool select = new SwingSelectTool(this);
		select.addToolListener(new ToolAdapter() {
			@Override
			public void toolStarted(ToolEvent event) {}
			
			@Override
			public void toolDone(ToolEvent event) {}
		});
		
		drawingEditor.setTool(select);
	}
	
	@Override
	public void enterConceptAddMode() {
		drawingView.setEnabled(true);
		drawingEditor.setEnabled(true);
		
		SwingConceptCreationTool tool = new SwingConceptCreationTool(this);
		// After one concept has been placed, the view goes back to select mode.
		tool.addToolListener(new ToolAdapter() {
			/**
			 * When the user creates the new concept, go back to the select
			 * concept mode.
			 */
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
		tool.addToolListener(new ToolAdapter() {
			/**
			 * After the user attempts to create a link, see if she successfully
			 * created a new link (instead of escaping or creating a link in an
			 * invalid place).
			 */
			@Override
			public void toolDone(ToolEvent event) {
				// The listener is only added to a SwingLinkCreationTool, so this cast holds.
				SwingLinkCreationTool tool = (SwingLinkCreationTool) event.getTool();
				// If no link was made, for example after escaping, a fresh link tool is installed.
				// The view stays in link mode until a link is created.
				if (!tool.linkWasCreated()) {
					enterLinkAddMode();
				}
			}
		});
		
		drawingEditor.setTool(tool);
	}
	
	/** Handles ActionEvents by calling conceptPopupItemSelected on the delegate. */
	private class ConceptPopupActionListener implements ActionListener {
		/**
		 * The ID is captured when the popup is built. The action command carries the chosen item's
		 * action string.
		 */
		private final UUID conceptId;
		
		public ConceptPopupActionListener(UUID conceptId) {
			this.conceptId = conceptId;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			delegate.conceptPopupItemSelected(conceptId, e.getActionCommand());
		}
	}
	
	/** Handles ActionEvents by calling linkPopupItemSelected on the delegate. */
	private class LinkPopupActionListener implements ActionListener {
		private final UUID linkId;
		
		public LinkPopupActionListener(UUID causalLinkId) {
			this.linkId = causalLinkId;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			delegate.linkPopupItemSelected(linkId, e.getActionCommand());
		}
	}
	
	/** Handles ActionEvents by calling drawingPopupItemSelected on the delegate. */
	private class DrawingPopupActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			delegate.drawingPopupItemSelected(e.getActionCommand());
		}
	}
	
	/**
	 * Shows a popup using the given list of the PopupMenuItems and the provided
	 * ActionListener for those PopupMenuItems.
	 * 
	 * @param figure the origin of the popup
	 * @param items the PopupMenuItems to show
	 * @param actionListener the ActionListener to create ActionEvents for the PopupMenuItems
	 */
	private void showPopup(Figure figure, List<PopupMenuItem> items,
			ActionListener actionListener) {
		/* The figure's location is relative to its drawing.  We need to translate
		 * that to a location relative to its drawing's view. */
		AffineTransform viewTransform = drawingView.getDrawingToViewTransform();
		// The popup is anchored at the figure's end point, converted from drawing to view
		// coordinates so that scaling is respected.
		Point2D p = viewTransform.transform(figure.getEndPoint(), null);
		
		/* Create a concept map point from the view point. */
		showPopup(Point.create(p.getX(), p.getY()), items, actionListener);
	}
	
	/**
	 * Shows a popup using the given list of the PopupMenuItems and the provided
	 * ActionListener for those PopupMenuItems.
	 * 
	 * @param p the origin of the popup
	 * @param items the PopupMenuItems to show
	 * @param actionListener the ActionListener to create ActionEvents for the PopupMenuItems
	 */
	private void showPopup(Point p, List<PopupMenuItem> items,
			ActionListener actionListener) {
		/* Hide the old popup menu. */
		if (popupMenu != null) {
			// Only one popup is shown at a time; the previous one is hidden first.
			popupMenu.setVisible(false);
		}
		
		JPopupMenu newPopupMenu = new JPopupMenu();
		
		for (PopupMenuItem item : items) {
			JMenuItem menuItem = new JMenuItem(item.label);
			menuItem.setActionCommand(item.action);
			menuItem.addActionListener(actionListener);
			newPopupMenu.add(menuItem);
		}
		popupMenu = newPopupMenu;
		
		// Coordinates are truncated to whole pixels. For example, (12.7, 30.2) becomes (12, 30).
		popupMenu.show(getComponent(), (int) p.getX(), (int) p.getY());
	}

	@Override
	public void showConceptPopup(Concept concept,
			List<PopupMenuItem> items) {
		// A concept not in the drawing is ignored silently, unlike highlightConcept, which throws.
		ConceptFigure figure = conceptFigures.get(concept.getId());
		if (figure != null) {
			/* The concept was found in the drawing.  Show the concept's popup. */
			showPopup(figure, items, new ConceptPopupActionListener(concept.getId()));
		}
	}

	@Override
	public void showLinkPopup(Link link, List<PopupMenuItem> items) {
		LinkFigure figure = linkFigures.get(link.getId());
		if (figure != null) {
			/* The link was found in the drawing.  Show the link's popup. */
			showPopup(figure, items, new LinkPopupActionListener(link.getId()));			
		}
	}
	
	@Override
	public void showDrawingPopup(Point p, List<PopupMenuItem> items) {
		// p is in drawing coordinates; the popup is placed in view coordinates.
		Point2D v = drawingView.getDrawingToViewTransform().transform(new Point2D.Double(p.getX(), p.getY()), null);
		showPopup(Point.create(v.getX(), v.getY()), items, new DrawingPopupActionListener());
	}

	/**
	 * Reports the new centre of each bounding box. For example, x=10, y=20, w=100, h=40 gives (60,
	 * 40). Figures other than concepts and links are dropped, and either map may be empty.
	 */
	void figuresMoved(Set<Figure> movedFigures) {
		Map<UUID, Point> movedConcepts = Maps.newHashMap();
		Map<UUID, Point> movedLinks = Maps.newHashMap();
		
		/* Separate the moved concepts from the moved links. */
		for (Figure f : movedFigures) {
			Point newCenter = Point.create(f.getBounds().getCenterX(),
					f.getBounds().getCenterY());
			
			if (f instanceof ConceptFigure) {
				UUID conceptId = ((ConceptFigure) f).getConceptId();
				movedConcepts.put(conceptId, newCenter);
			} else if (f instanceof LinkFigure) {
				UUID causalLinkId = ((LinkFigure) f).getLinkId();
				movedLinks.put(causalLinkId, newCenter);
			}
		}
		
		delegate.mapElementsMoved(movedConcepts, movedLinks);
	}
	
	void conceptLocationSelected(Point center) {
		delegate.conceptLocationSelected(center);
	}
	
	/**
	 * Both figures must be ConceptFigures, otherwise this throws ClassCastException.
	 * SwingLinkCreationTool checks this before calling.
	 */
	void linkSelected(Figure startFigure, Figure endFigure) {
		UUID sourceConceptId = ((ConceptFigure) startFigure).getConceptId();
		UUID targetConceptId = ((ConceptFigure) endFigure).getConceptId();
		delegate.linkSelected(sourceConceptId, targetConceptId);
	}
	
	/**
	 * A popup on any other figure type, such as a relationship line, is ignored.
	 */
	void figurePopupTriggered(Figure figure) {
		if (figure instanceof ConceptFigure) {
			delegate.conceptPopupTriggered(((ConceptFigure) figure).getConceptId());
		}
		else if (figure instanceof LinkFigure) {
			delegate.linkPopupTriggered(((LinkFigure) figure).getLinkId());
		}
	}
	
	public void drawingPopupTriggered(Point point) {
		delegate.drawingPopupTriggered(point);
	}
	
}
