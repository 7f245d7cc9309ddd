package org.belritia.caile.modules.conceptmap.views.jhotdraw;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.ConceptMap;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.conceptmap.models.Point;

/**
 * This interface indicates the functions to support a view of a ConceptMap 
 * (regardless of how it is drawn). It supports synchronization with the ConceptMap
 * model and allows for basic configuration of the concept map view.
 * 
 * The Delegate is used for notifying the listener when the user selects 
 * something within the ConceptMap.
 *
 */
public interface ConceptMapView {

	public void setConceptMap(ConceptMap map);
		
	/**
	 * Receives user actions as model IDs and Points, never as figures.
	 */
	public interface Delegate {

		/**
		 * When a {@link Concept} is selected, inform the delegate
		 * the assigned ID.
		 * 
		 * @param conceptID
		 */
		public void conceptSelected(UUID conceptID);
		
		/**
		 * When a {@link Link} is selected, inform the delegate the assigned ID.
		 * @param linkID
		 */
		public void linkSelected(UUID linkID);
		
		/**
		 * called when a {@link Concept} is deselected. If there is only a visual
		 * change to selection (no information update for the model or controller)
		 * this method will not be called.
		 */
		public void selectionCleared();
		
		/**
		 * When any number of map elements are moved, the delegate is informed
		 * of the UUIDs affected and the start and end locations of each.
		 */
		public void mapElementsMoved(Map<UUID, Point> start, Map<UUID, Point> end);

		/**
		 * when a location in the ConceptMap is selected for
		 * {@link Concept} addition, the delegate is informed
		 * of that location. 
		 */
		public void conceptLocationSelected(Point p);
		
		/**
		 * Overload used when link-add mode finishes with two different concepts. The single-ID
		 * form reports selecting an existing link.
		 */
		public void linkSelected(UUID firstConceptID, UUID secondConceptID);
		
		public void conceptPopupTriggered(UUID conceptID);
		public void linkPopupTriggered(UUID linkID);
		public void drawingPopupTriggered(Point p);
		
		/**
		 * Carries an action string, the same kind of value as PopupMenuItem.action. The label is
		 * only for display.
		 */
		public void conceptPopupItemSelected(UUID conceptID, String action);
		public void linkPopupItemSelected(UUID linkID, String action);
		public void drawingPopupItemSelected(String action);
			
	}

	/**
	 * Clearing restores the view's default look rather than a previous highlight colour.
	 */
	public void highlightConcept(Concept concept, Color c);
	public void clearConceptHighlight(Concept concept);
	
	public void highlightLink(Link link, Color c); 
	public void clearLinkHighlight(Link link);

	/**
	 * Sets the scale factor for the concept map view.
	 * 
	 * @param scaleFactor
	 */
	public void setScale(float scaleFactor);

	/**
	 * Clear selection.
	 */
	public void clearSelection();	

	/**
	 * Clear all highlights.
	 */
	public void clearAllHighlights();
		
	/**
	 * Enter full read-only mode; any prior selections should be deselected.
	 */
	public void enterReadOnlyMode();
	
	/**
	 * Enter general selection mode; any prior selections should be deselected.
	 */
	public void enterSelectMode();
	

	/**
	 * Enter concept addition mode.
	 * In concept addition mode, the cursor becomes a concept add tool.
	 * Selection is disabled in this mode, but the mode is exclusive
	 * in that selecting any point in the concept map logs the location
	 * of the selected point and invokes 
	 * @see ConceptMapView.Delegate#conceptLocationSelected(Point) to dispatch
	 * the location.
	 * 
	 * This mode is implicitly turned off once the concept dialog prompt is displayed.
	 */
	public void enterConceptAddMode();
	
	/**
	 * Enter link addition mode.
	 * In link addition mode, the cursor becomes snagged on the selected subject 
	 * concept, prompting an additional selection to complete the mode. Concepts
	 * other than subject concept may be selected but will not be counted in hitting
	 * the termination condition (identifying selection of two different concepts). 
	 * When the secondary concept is selected, the application drops in to 
	 * @see ConceptMapView.Delegate#linkSelected(UUID, UUID)
	 * to dispatch both the subject and secondary concept IDs.
	 * 
	 * This mode is implicitly turned off once the concept dialog prompt is 
	 * displayed.
	 */
	public void enterLinkAddMode();
	
	/**
	 * One popup entry. action identifies the choice and label is the text shown. Both are fixed at
	 * construction.
	 */
	public static class PopupMenuItem {
		public final String action;
		public final String label;
		
		public PopupMenuItem(String action, String label) {
			this.action = action;
			this.label = label;
		}
	}
	
	public void showConceptPopup(Concept concept, List<PopupMenuItem> options);
	
	public void showLinkPopup(Link link, List<PopupMenuItem> options);
	
	public void showDrawingPopup(Point location, List<PopupMenuItem> options);
	
}
