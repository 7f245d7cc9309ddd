/*
 * Implements every callback of the JhotdrawStructuralMapView delegate interface with an empty
 * body, so the map embedded in the quiz view ignores selections, moves, link requests and popup
 * actions.
 */
package org.belritia.caile.modules.structural_map_quiz.views;

import java.util.Map;
import java.util.UUID;

import org.belritia.caile.modules.structural_map.models.Point;
import org.belritia.caile.modules.structural_map.views.jhotdraw.JhotdrawStructuralMapView;

/**
 * Delegate for the map view. Does nothing.
 */
class MapDelegate implements JhotdrawStructuralMapView.Delegate {
    public MapDelegate() {
    }

    /**
     * Selecting an entity in the quiz map has no effect; question highlighting is driven by the
     * question table instead.
     */
    @Override
    public void entitySelected(UUID entityId) {
    }

    @Override
    public void partOfLinkSelected(UUID partOfLinkId) {
    }

    @Override
    public void signalLinkSelected(UUID signalLinkId) {
    }

    @Override
    public void selectionCleared() {
    }

    /**
     * Reported moves are discarded, so dragging elements never changes the quizzed map.
     */
    @Override
    public void mapElementsMoved(Map<UUID, Point> movedEntities, Map<UUID, Point> movedPartOfLinks,
                                 Map<UUID, Point> movedSignalLinks) {
    }

    @Override
    public void entityLocationSelected(Point center) {
    }

    /**
     * New link requests are dropped; the quizzed map is shown for review only.
     */
    @Override
    public void newLinkRequested(UUID sourceEntityId, UUID targetEntityId) {

    }

    @Override
    public void entityPopupTriggered(UUID entityId) {
    }

    @Override
    public void partOfLinkPopupTriggered(UUID partOfLinkId) {
    }

    @Override
    public void signalLinkPopupTriggered(UUID signalLinkId) {
    }

    @Override
    public void drawingPopupTriggered(Point point) {
    }

    @Override
    public void entityPopupItemSelected(UUID entityId, String action) {
    }

    @Override
    public void partOfLinkPopupItemSelected(UUID partOfLinkId, String action) {
    }

    @Override
    public void signalLinkPopupItemSelected(UUID signalLinkId, String action) {
    }

    @Override
    public void drawingPopupItemSelected(String action) {

    }
}
