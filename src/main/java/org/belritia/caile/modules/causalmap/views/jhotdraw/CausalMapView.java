/*
 * Declares the contract between a causal map view and whatever drives it. The driver pushes a map,
 * highlights, scale, editing mode and popup menus into the view, and the view reports clicks,
 * moves, new entity positions, new links and popup choices back through Delegate. Elements are
 * named by their model UUIDs in the callbacks and by model objects in the view's methods.
 * PopupMenuItem pairs an action string with the label shown, and the ItemSelected callbacks report
 * an action string.
 */
package org.belritia.caile.modules.causalmap.views.jhotdraw;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.Point;

public interface CausalMapView {
    /**
     * An immutable pair: action is the key reported back, label is the text shown.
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
     * Callbacks from the view. Every element is identified by its UUID, never by its figure.
     */
    public interface Delegate {
        public void entitySelected(UUID id);
        public void causalLinkSelected(UUID id);
        public void selectionCleared();

        /**
         * Both maps are keyed by element id and hold each moved element's position before and
         * after the move.
         */
        public void mapElementsMoved(Map<UUID, Point> oldPositions, Map<UUID, Point> newPositions);

        /**
         * Receives a map position, not an element id, since the entity does not exist yet.
         */
        public void entityLocationSelected(Point position);
        /**
         * Takes the two entity ids chosen as endpoints, unlike causalLinkSelected, which takes an
         * existing link's id.
         */
        public void linkSelected(UUID entityId1, UUID entityId2);
        
        public void entityPopupTriggered(UUID entityId);
        public void causalLinkPopupTriggered(UUID causalLinkId);
        public void drawingPopupTriggered(Point position);
        
        public void entityPopupItemSelected(UUID entityId, String action);
        public void causalLinkPopupItemSelected(UUID causalLinkId, String action);
        public void drawingPopupItemSelected(String action);   
    }
    
    public void setCausalMap(CausalMap map);
    
    public void highlightEntity(Entity entity, Color color);
    public void clearEntityHighlight(Entity entity);
    public void highlightCausalLink(CausalLink link, Color color);
    public void clearCausalLinkHighlight(CausalLink link);

    public void setScale(float scale);
    public void clearSelection();
    public void clearAllHighlights();
    
    /**
     * These four calls switch what a user's clicks and drags do on the drawing.
     */
    public void enterReadOnlyMode();
    public void enterSelectMode();
    public void enterEntityAddMode();
    public void enterLinkAddMode();
    
    public void showEntityPopup(Entity entity, List<PopupMenuItem> popupItems);
    public void showCausalLinkPopup(CausalLink link, List<PopupMenuItem> popupItems);
    public void showDrawingPopup(Point position, List<PopupMenuItem> popupItems);
}
