package org.belritia.caile.environments;

import com.google.common.base.Throwables;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.multibindings.OptionalBinder;
import com.google.inject.name.Names;

import org.belritia.caile.PrefsController;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.ReconfigurableEventBusService;
import org.belritia.caile.services.SystemLoggerService;
import org.belritia.caile.views.LoadingView;
import org.belritia.caile.views.MainMenuView;

/**
 * The bindings every launch environment shares: the app module and the unit module, the main
 * menu strings, the event bus, the system logger, the launcher views and the optional
 * PrefsController. Each bound class is listed explicitly, because SimModule requires explicit
 * bindings for the whole injector. Subclasses bind the session, the store, the prefs and the
 * launcher of their environment.
 */
public abstract class AbstractLauncherModule extends AbstractModule {

    private final Class<? extends Module> appModule;
    private final Class<? extends Module> unitModule;
    private final String title;
    private final String subtitle;
    private final String copyright;

    protected AbstractLauncherModule(Class<? extends Module> appModule, Class<? extends Module> unitModule,
            String title, String subtitle, String copyright) {
        this.appModule = appModule;
        this.unitModule = unitModule;
        this.title = title;
        this.subtitle = subtitle;
        this.copyright = copyright;
    }

    /**
     * Binds SessionService, PersistenceService, PrefsService and the launcher.
     */
    protected abstract void configureEnvironment();

    @Override
    protected final void configure() {
        install(newModule(appModule));
        install(newModule(unitModule));

        // The three strings of the main menu.
        bindConstant().annotatedWith(Names.named("title")).to(title);
        bindConstant().annotatedWith(Names.named("subtitle")).to(subtitle);
        bindConstant().annotatedWith(Names.named("copyright")).to(copyright);

        // One bus for everyone; the launcher needs the reconfigurable type to set the session.
        bind(ReconfigurableEventBusService.class).in(Singleton.class);
        bind(EventBusService.class).to(ReconfigurableEventBusService.class);
        bind(SystemLoggerService.class).in(Singleton.class);
        bind(MainMenuView.class).in(Singleton.class);
        bind(LoadingView.class).in(Singleton.class);
        // Only some units bind a PrefsController; the launcher gets Optional<Provider<...>>.
        OptionalBinder.newOptionalBinder(binder(), PrefsController.class);

        configureEnvironment();
    }

    private static Module newModule(Class<? extends Module> moduleClass) {
        try {
            return moduleClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw Throwables.propagate(e);
        }
    }
}
