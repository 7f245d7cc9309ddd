package org.belritia.caile.environments.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.awt.Frame;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.belritia.caile.environments.TestAppModule;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.flowline.GuiDriver;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.protocols.LauncherProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.PrefsService;
import org.belritia.caile.services.SessionService;
import org.belritia.caile.services.SystemLoggerService;
import org.belritia.util.DialogUncaughtExceptionHandler;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local start as the launchers wire it. Opens windows: run under a display (xvfb-run).
 */
public class LocalLauncherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Injector launched;
    private static final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();

    @After
    public void tearDown() throws Exception {
        if (launched != null) {
            // Takes the system log off the root logger; the test app is never quit.
            launched.getInstance(SystemLoggerService.class).release();
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                for (Frame frame : Frame.getFrames()) {
                    frame.dispose();
                }
            }
        });
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(Collections.emptyList(), uncaught);
    }

    private static Injector start(String appName, String offeringName, Class<? extends Module> unit, File store) {
        Injector injector = Guice.createInjector(new LocalLauncherModule(appName, offeringName,
                TestAppModule.class, unit, "Test App", "Unit", "Copyright"));
        injector.getInstance(LocalLauncher.class).run(new String[] { store.getPath() });
        // The launcher reports uncaught exceptions in a dialog; here they are collected instead, so
        // that a failure cannot wait for a click.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DialogUncaughtExceptionHandler);
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                uncaught.add(e);
            }
        });
        return injector;
    }

    public static class Events {
        public final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

        @Subscribe
        public void started(AppLifeCycleProtocol.AppStartedEvent event) {
            received.add(event);
        }

        @Subscribe
        public void prefsStarted(LauncherProtocol.PrefsEditStarted event) {
            received.add(event);
        }

        @Subscribe
        public void prefsEnded(LauncherProtocol.PrefsEditEnded event) {
            received.add(event);
        }
    }

    @Test
    public void menuPrefsTwiceThenLaunchStartsTheApp() throws Exception {
        File store = folder.newFile("store.csv");
        Injector injector = start("Test App", "Unit A", TestAppModule.UnitWithPrefs.class, store);
        EventBusService bus = injector.getInstance(EventBusService.class);
        Events events = new Events();
        bus.subscribe(events);
        assertTrue(menuShowing());

        // A new editor each time; the second works only if the launcher holds the prefs service.
        bus.publish(new LauncherProtocol.PrefsEditRequested());
        TestAppModule.Prefs first = TestAppModule.EDITORS.poll(10, TimeUnit.SECONDS);
        first.awaitRunning();
        // Delivered after the launcher's request handler returns (one channel, in order), so
        // stopping now cannot race that handler's own wait for the editor to run.
        assertTrue(events.received.poll(10, TimeUnit.SECONDS) instanceof LauncherProtocol.PrefsEditStarted);
        first.stopAsync().awaitTerminated();
        assertTrue(events.received.poll(10, TimeUnit.SECONDS) instanceof LauncherProtocol.PrefsEditEnded);
        bus.publish(new LauncherProtocol.PrefsEditRequested());
        TestAppModule.Prefs second = TestAppModule.EDITORS.poll(10, TimeUnit.SECONDS);
        assertNotSame(first, second);
        second.awaitRunning();
        // Delivered after the launcher's request handler returns (one channel, in order), so
        // stopping now cannot race that handler's own wait for the editor to run.
        assertTrue(events.received.poll(10, TimeUnit.SECONDS) instanceof LauncherProtocol.PrefsEditStarted);
        second.stopAsync().awaitTerminated();
        assertTrue(events.received.poll(10, TimeUnit.SECONDS) instanceof LauncherProtocol.PrefsEditEnded);
        assertEquals("2", injector.getInstance(PrefsService.class).getPref("edits"));

        launched = injector;
        bus.publish(new LauncherProtocol.AppLaunchRequested());
        Object started = events.received.poll(10, TimeUnit.SECONDS);
        assertTrue(started instanceof AppLifeCycleProtocol.AppStartedEvent);
        assertEquals(injector.getInstance(SessionService.class).getSessionId(),
                ((AppLifeCycleProtocol.AppStartedEvent) started).sessionId);
        // Stamped by the session clock, which the launcher put on the bus before the start.
        assertTrue(((AppLifeCycleProtocol.AppStartedEvent) started).getPublishTime() >= 0);
        // The system log went through to the store file while the app ran.
        assertTrue(Files.toString(store, Charsets.UTF_8).contains(SystemLoggerService.STARTUP_MESSAGE));
        // The menu goes away once the app has started.
        GuiDriver.waitFor(() -> !menuShowing());
    }

    @Test
    public void storeIsKeptAcrossARestartAndPrefsAcrossOfferingsOfOneApp() throws Exception {
        File storeA = new File(folder.getRoot(), "store-Unit A.csv");
        Injector first = start("Test App", "Unit A", TestAppModule.NamedUnit.class, storeA);
        first.getInstance(PersistenceService.class).appendValue("notes", "<note a=\"1\">x, y\n\\z</note>");
        first.getInstance(PersistenceService.class).appendValue("notes", "second");
        first.getInstance(PrefsService.class).setPref("user-name", "Ann");

        Injector restarted = start("Test App", "Unit A", TestAppModule.NamedUnit.class, storeA);
        assertEquals("<note a=\"1\">x, y\n\\z</note>", restarted.getInstance(PersistenceService.class).getValue("notes"));
        assertEquals(2, restarted.getInstance(PersistenceService.class).getValues("notes").size());

        Injector otherUnit = start("Test App", "Unit B", TestAppModule.NamedUnit.class,
                new File(folder.getRoot(), "store-Unit B.csv"));
        assertEquals("Ann", otherUnit.getInstance(PrefsService.class).getPref("user-name"));
        assertNull(otherUnit.getInstance(PersistenceService.class).getValue("notes"));

        Injector otherApp = start("Other App", "Unit A", TestAppModule.NamedUnit.class,
                new File(folder.getRoot(), "store-other.csv"));
        assertNull(otherApp.getInstance(PrefsService.class).getPref("user-name"));
    }

    private static boolean menuShowing() throws Exception {
        return GuiDriver.onEdt(() -> Arrays.stream(Frame.getFrames())
                .anyMatch(frame -> frame.getTitle().equals("Test App") && frame.isShowing()));
    }
}
