package org.belritia.examples;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.belritia.caile.AbstractMasterController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.MasterController;
import org.belritia.caile.UserAgent;
import org.belritia.caile.environments.local.CsvPersistenceService;
import org.belritia.caile.environments.local.LocalLauncherModule;
import org.belritia.caile.modules.causalmap.CausalMapCreatorActivityModule;
import org.belritia.caile.modules.causalmap.views.CausalMapActivityView;
import org.belritia.caile.modules.conceptmap.ConceptMapActivityModule;
import org.belritia.caile.modules.conceptmap.views.ConceptMapActivityView;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.DefaultCapabilityService;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.ReconfigurableEventBusService;
import org.belritia.caile.services.SessionService;
import org.belritia.caile.services.SystemLoggerService;
import org.belritia.util.DialogUncaughtExceptionHandler;

/**
 * An example host for the concept map and the causal-map creator screens. This class is the unit
 * module that installs both; {@link App} binds the app's part (user agent, capabilities, master
 * controller); {@link LocalLauncherModule} binds bus, session and store. {@code args[0]}, when
 * given, is the store file, else the maps are kept in memory. Closing the window quits the app.
 */
public class MapScreensExample extends AbstractModule {
	public static final Activity CONCEPT_MAP = new Activity("concept_map", "Concept Map");
	public static final Activity CREATOR = new Activity("causal_map_creator", "Causal Map Creator");

	@Override
	protected void configure() {
		install(new ConceptMapActivityModule(CONCEPT_MAP));
		install(new CausalMapCreatorActivityModule(CREATOR));
	}

	/** What an app module binds for its units. */
	public static class App extends AbstractModule {
		@Override
		protected void configure() {
			bind(Agent.class).annotatedWith(UserAgent.class).toInstance(Agent.forRole("user"));
			bind(CapabilityService.class).to(DefaultCapabilityService.class).in(Singleton.class);
			bind(Master.class).in(Singleton.class);
			bind(MasterController.class).to(Master.class);
			Multibinder.newSetBinder(binder(), Controller.class);
		}
	}

	static class Master extends AbstractMasterController {
		@Inject
		Master(SystemLoggerService systemLogger, EventBusService bus, SessionService session, Set<Controller> controllers) {
			super(systemLogger, bus, session, controllers);
		}

		@Override
		protected void appStartUp() {}

		@Override
		protected void appShutDown() {}
	}

	/** Starts the app and shows its window; returns the app's injector. */
	public static Injector start(String[] args) throws Exception {
		final Injector injector = Guice.createInjector(new LocalLauncherModule("examples", "map screens", App.class,
				MapScreensExample.class, "Map screens", "", ""));
		if (args.length > 0) {
			injector.getInstance(CsvPersistenceService.class).open(new File(args[0]).getAbsoluteFile());
		}
		// As the launcher does: the session goes on the bus, then the master starts every
		// controller and publishes AppStartedEvent.
		injector.getInstance(ReconfigurableEventBusService.class).setSession(injector.getInstance(SessionService.class));
		final Master master = injector.getInstance(Master.class);
		master.run();
		SwingUtilities.invokeAndWait(() -> {
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(CONCEPT_MAP.getDisplayName(), injector.getInstance(
					Key.get(ConceptMapActivityView.class, CONCEPT_MAP.getBindingAnnotation())).getComponent());
			tabs.addTab(CREATOR.getDisplayName(), injector.getInstance(
					Key.get(CausalMapActivityView.class, CREATOR.getBindingAnnotation())).getComponent());
			JFrame frame = new JFrame("Map screens");
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					master.quit();
				}
			});
			frame.add(tabs);
			frame.setSize(1000, 700);
			frame.setVisible(true);
		});
		return injector;
	}

	public static void main(String[] args) throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(new DialogUncaughtExceptionHandler());
		start(args);
	}
}
