package org.belritia.caile.environments.caileserv;

import com.google.common.base.Ticker;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.io.IOException;
import java.time.LocalDateTime;

import org.belritia.caile.environments.AbstractLauncherModule;
import org.belritia.caile.services.DefaultSessionService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.PrefsService;
import org.belritia.caile.services.SessionService;

/**
 * Wires an app and the unit the server named: the store and prefs are the server's, and the
 * session is one the server starts when the app is launched.
 */
public class CaileservLauncherModule extends AbstractLauncherModule {

    private final CaileservClient client;
    private final CaileservClient.Offering offering;

    public CaileservLauncherModule(CaileservClient client, CaileservClient.Offering offering,
            Class<? extends Module> appModule, Class<? extends Module> unitModule, String title, String subtitle,
            String copyright) {
        super(appModule, unitModule, title, subtitle, copyright);
        this.client = client;
        this.offering = offering;
    }

    @Override
    protected void configureEnvironment() {
        bind(PersistenceService.class).toInstance(new CaileservPersistenceService(client, offering.offeringName));
        bind(PrefsService.class).toInstance(new CaileservPrefsService(client, offering.appName));
        bind(CaileservLauncher.class).in(Singleton.class);
    }

    /**
     * Called at launch: the server's session id and start time, timed from now on the client.
     */
    @Provides
    @Singleton
    SessionService provideSession() throws IOException {
        CaileservClient.Session session = client.startSession(offering.offeringName);
        return new DefaultSessionService(session.id, session.startedAt, LocalDateTime.now(), Ticker.systemTicker());
    }
}
