/*
 * Launches an app whose store and prefs are kept on the learning-environment server. The injector
 * builds it with the shared bus, services, views and the title bound under the name "title". run
 * starts the base launcher's flow and turns its checked exceptions into unchecked ones.
 */
package org.belritia.caile.environments.caileserv;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import org.belritia.caile.MasterController;
import org.belritia.caile.PrefsController;
import org.belritia.caile.environments.AbstractLauncher;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.PrefsService;
import org.belritia.caile.services.ReconfigurableEventBusService;
import org.belritia.caile.services.SessionService;
import org.belritia.caile.views.LoadingView;
import org.belritia.caile.views.MainMenuView;

/**
 * The main menu, preferences and launch flow over the server's store and prefs.
 */
public class CaileservLauncher extends AbstractLauncher {

    @Inject
    public CaileservLauncher(ReconfigurableEventBusService bus, PrefsService prefs, PersistenceService store,
            Provider<SessionService> sessionProvider, Provider<MasterController> masterProvider,
            Optional<Provider<PrefsController>> prefsControllerProvider, MainMenuView mainMenu,
            LoadingView loading, @Named("title") String title) {
        // Every argument goes unchanged to the base class.
        super(bus, prefs, store, sessionProvider, masterProvider, prefsControllerProvider, mainMenu, loading, title);
    }

    public void run() {
        try {
            start();
        } catch (Exception e) {
            // Throwables.propagate rethrows a runtime exception as it is and wraps a checked one
            // in a RuntimeException.
            throw Throwables.propagate(e);
        }
    }
}
