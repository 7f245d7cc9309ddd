/*
 * Supplies launcher tests with the smallest app that starts: configure demands explicit bindings,
 * requires other modules to bind the event bus, persistence and session services, binds
 * MasterController to Master as a singleton and declares an empty Controller set. Master hands its
 * dependencies to AbstractMasterController and does nothing on app start or shutdown. The two unit
 * modules add either a PrefsController bound to Prefs or a string named "unit". Each started Prefs
 * editor writes the "edits" pref and then puts itself in the static EDITORS queue, where a test
 * can take it and stop it.
 */
package org.belritia.caile.environments;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.belritia.caile.AbstractMasterController;
import org.belritia.caile.AbstractPrefsController;
import org.belritia.caile.Controller;
import org.belritia.caile.MasterController;
import org.belritia.caile.PrefsController;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.PrefsService;
import org.belritia.caile.services.SessionService;
import org.belritia.caile.services.SystemLoggerService;

/**
 * A smallest app for the launcher tests: a master controller with no controllers, wired like
 * SimModule under explicit bindings. The units bind a PrefsController or name themselves.
 */
public class TestAppModule extends AbstractModule {

    @Override
    protected void configure() {
        binder().requireExplicitBindings();
        requireBinding(EventBusService.class);
        requireBinding(PersistenceService.class);
        requireBinding(SessionService.class);
        bind(MasterController.class).to(Master.class).in(Singleton.class);
        // Declaring the set binder with no elements makes Set<Controller> injectable as an empty
        // set, which Master's constructor needs under explicit bindings.
        Multibinder.newSetBinder(binder(), Controller.class);
    }

    public static class Master extends AbstractMasterController {
        @Inject
        public Master(SystemLoggerService systemLogger, EventBusService bus, SessionService session,
                Set<Controller> controllers) {
            super(systemLogger, bus, session, controllers);
        }

        @Override
        protected void appStartUp() {}

        @Override
        protected void appShutDown() {}
    }

    /** A unit with a preferences editor; each started editor waits in {@link #EDITORS}. */
    public static class UnitWithPrefs extends AbstractModule {
        @Override
        protected void configure() {
            bind(PrefsController.class).to(Prefs.class);
        }
    }

    /** A unit that only says its name. */
    public static class NamedUnit extends AbstractModule {
        @Override
        protected void configure() {
            // Tests read this constant back to see that the launcher installed this unit module.
            bindConstant().annotatedWith(Names.named("unit")).to("named unit");
        }
    }

    /**
     * Static, so it is shared by every test in the JVM; an editor that is never polled stays
     * queued for a later poll.
     */
    public static final BlockingQueue<Prefs> EDITORS = new LinkedBlockingQueue<Prefs>();

    public static class Prefs extends AbstractPrefsController {
        @Inject
        public Prefs(EventBusService bus, PrefsService prefs) {
            super(bus, prefs);
        }

        @Override
        protected void controllerStartUp() {
            // The first start in a prefs store finds no "edits" pref and writes "1"; any later
            // start writes "2", so reading "2" shows that a second editor ran against the same
            // prefs.
            prefs.setPref("edits", prefs.getPref("edits") == null ? "1" : "2");
            // Queued after the pref is written, so a test that takes this editor already sees the
            // pref.
            EDITORS.add(this);
        }

        @Override
        protected void controllerShutDown() {}
    }
}
