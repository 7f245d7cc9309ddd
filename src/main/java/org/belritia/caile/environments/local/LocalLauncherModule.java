package org.belritia.caile.environments.local;

import com.google.inject.Module;
import com.google.inject.Singleton;

import org.belritia.caile.environments.AbstractLauncherModule;
import org.belritia.caile.services.DefaultSessionService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.PrefsService;
import org.belritia.caile.services.SessionService;

/**
 * Wires an app and one of its units for a run on this machine: the store and prefs are kept in
 * CSV files named on the command line (or in memory), and the session starts at launch.
 */
public class LocalLauncherModule extends AbstractLauncherModule {

    private final String appName;
    private final String offeringName;

    public LocalLauncherModule(String appName, String offeringName, Class<? extends Module> appModule,
            Class<? extends Module> unitModule, String title, String subtitle, String copyright) {
        super(appModule, unitModule, title, subtitle, copyright);
        this.appName = appName;
        this.offeringName = offeringName;
    }

    @Override
    protected void configureEnvironment() {
        String user = System.getProperty("user.name");
        bind(CsvPersistenceService.class).toInstance(new CsvPersistenceService(user, offeringName, appName));
        bind(PersistenceService.class).to(CsvPersistenceService.class);
        bind(CsvPrefsService.class).toInstance(new CsvPrefsService(user, appName));
        bind(PrefsService.class).to(CsvPrefsService.class);
        // Lazy: the session is created when the app is launched, not at the main menu.
        bind(SessionService.class).to(DefaultSessionService.class).in(Singleton.class);
        bind(LocalLauncher.class).in(Singleton.class);
    }
}
