/*
 * Runs an app locally: run stores the command-line arguments and calls the base class's start, and
 * the open override reads those stored arguments to point the store and prefs at their CSV files.
 * The base class gets the store and prefs as services, while this class keeps their CSV types so
 * it can call their open methods.
 */
package org.belritia.caile.environments.local;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.io.File;

import org.belritia.caile.MasterController;
import org.belritia.caile.PrefsController;
import org.belritia.caile.environments.AbstractLauncher;
import org.belritia.caile.services.ReconfigurableEventBusService;
import org.belritia.caile.services.SessionService;
import org.belritia.caile.views.LoadingView;
import org.belritia.caile.views.MainMenuView;

/**
 * Starts an app on this machine. {@code args[0]}, when given, names the store file; the prefs are
 * kept in {@code prefs.csv} in the same folder. Without it, both are kept in memory only.
 */
public class LocalLauncher extends AbstractLauncher {

    private final CsvPersistenceService store;
    private final CsvPrefsService prefs;
    /**
     * Set only by run and read by open, so open must not run before run has stored the arguments.
     */
    private String[] args;

    @Inject
    public LocalLauncher(ReconfigurableEventBusService bus, CsvPrefsService prefs, CsvPersistenceService store,
            Provider<SessionService> sessionProvider, Provider<MasterController> masterProvider,
            Optional<Provider<PrefsController>> prefsControllerProvider, MainMenuView mainMenu,
            LoadingView loading, @Named("title") String title) {
        super(bus, prefs, store, sessionProvider, masterProvider, prefsControllerProvider, mainMenu, loading, title);
        this.store = store;
        this.prefs = prefs;
    }

    public void run(String[] args) {
        this.args = args;
        try {
            start();
        } catch (Exception e) {
            // run declares no exception, so a checked exception from start is rethrown unchecked.
            throw Throwables.propagate(e);
        }
    }

    @Override
    protected void open() throws Exception {
        if (args.length > 0) {
            // getAbsoluteFile gives a bare name a parent: new File("store.csv").getParentFile() is
            // null, but the absolute form's parent is the working directory, so prefs.csv lands
            // beside the store file.
            File storeFile = new File(args[0]).getAbsoluteFile();
            store.open(storeFile);
            // The store is opened first, so if it throws, the prefs are never opened and stay in
            // memory only.
            prefs.open(new File(storeFile.getParentFile(), CsvPrefsService.FILE_NAME));
        }
    }
}
