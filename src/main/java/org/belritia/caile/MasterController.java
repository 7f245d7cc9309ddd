package org.belritia.caile;

/**
 * Controller for the overall UI and application.
 */
public interface MasterController {
    /**
     * Starts the overall UI and application.
     */
    void run();
}
