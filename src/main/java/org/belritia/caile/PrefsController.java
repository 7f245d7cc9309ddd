package org.belritia.caile;

/**
 * Controller for showing and changing the application's preferences.
 */
public interface PrefsController {
    /**
     * Shows the preferences so the user can change them.
     */
    void run();
}
