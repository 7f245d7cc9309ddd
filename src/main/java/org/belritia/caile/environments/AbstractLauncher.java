package org.belritia.caile.environments;

import com.google.common.base.Optional;
import com.google.inject.Provider;

import java.util.concurrent.atomic.AtomicBoolean;

import org.belritia.caile.MasterController;
import org.belritia.caile.PrefsController;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.protocols.LauncherProtocol;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.PrefsService;
import org.belritia.caile.services.ReconfigurableEventBusService;
import org.belritia.caile.services.SessionService;
import org.belritia.caile.views.LoadingView;
import org.belritia.caile.views.MainMenuView;
import org.belritia.util.DialogUncaughtExceptionHandler;
import org.belritia.util.Swing;

/**
 * The main menu, preferences and launch flow shared by the launch environments. The menu buttons
 * only publish requests on the bus; the handlers here run on the bus thread and move to the event
 * thread for the views. Quitting is the app's own exit handshake.
 */
public abstract class AbstractLauncher {

    private final ReconfigurableEventBusService bus;
    private final PrefsService prefs;
    private final PersistenceService store;
    private final Provider<SessionService> sessionProvider;
    private final Provider<MasterController> masterProvider;
    private final Optional<Provider<PrefsController>> prefsControllerProvider;
    private final MainMenuView mainMenu;
    private final LoadingView loading;
    private final String title;
    private final AtomicBoolean launched;

    protected AbstractLauncher(ReconfigurableEventBusService bus, PrefsService prefs, PersistenceService store,
            Provider<SessionService> sessionProvider, Provider<MasterController> masterProvider,
            Optional<Provider<PrefsController>> prefsControllerProvider, MainMenuView mainMenu,
            LoadingView loading, String title) {
        this.bus = bus;
        this.prefs = prefs;
        this.store = store;
        this.sessionProvider = sessionProvider;
        this.masterProvider = masterProvider;
        this.prefsControllerProvider = prefsControllerProvider;
        this.mainMenu = mainMenu;
        this.loading = loading;
        this.title = title;
        this.launched = new AtomicBoolean(false);
    }

    /**
     * Registers the error dialog, holds the bus, prefs and store for the life of the process (a
     * stopped service cannot start again) and shows the main menu.
     */
    protected void start() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(new DialogUncaughtExceptionHandler());
        open();
        bus.retain();
        prefs.retain();
        store.retain();
        bus.subscribe(this);
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                mainMenu.init();
                loading.init();
                mainMenu.show();
            }
        });
    }

    /**
     * Opens the environment's storage before it is first retained; nothing by default.
     */
    protected void open() throws Exception {}

    @Subscribe
    public void handlePrefsEditRequested(LauncherProtocol.PrefsEditRequested event) {
        // Unscoped binding: a new controller for every edit.
        if (prefsControllerProvider.isPresent()) {
            prefsControllerProvider.get().get().run();
        }
    }

    @Subscribe
    public void handlePrefsEditStarted(LauncherProtocol.PrefsEditStarted event) {
        enableMenu(false);
    }

    @Subscribe
    public void handlePrefsEditEnded(LauncherProtocol.PrefsEditEnded event) {
        enableMenu(true);
    }

    @Subscribe
    public void handleAppLaunchRequested(LauncherProtocol.AppLaunchRequested event) {
        if (!launched.compareAndSet(false, true)) {
            return;
        }
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                mainMenu.enableButtons(false);
                mainMenu.hide();
                loading.show("Loading " + title + "...");
            }
        });
        // The session goes on the bus before the master starts, so start events carry session
        // times. run() blocks until every controller runs and the app has started.
        bus.setSession(sessionProvider.get());
        masterProvider.get().run();
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                loading.hide();
                loading.destroy();
                mainMenu.destroy();
            }
        });
    }

    private void enableMenu(final boolean enable) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                mainMenu.enableButtons(enable);
            }
        });
    }
}
