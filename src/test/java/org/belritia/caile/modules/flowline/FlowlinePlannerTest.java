package org.belritia.caile.modules.flowline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.time.LocalDateTime;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.caile.modules.flowline.views.EditorView;
import org.belritia.caile.modules.flowline.views.MiniView;
import org.belritia.caile.modules.flowline.views.models.Palette;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.DefaultEventBusService;
import org.belritia.caile.services.DefaultSessionService;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.InMemoryPersistenceService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;
import org.belritia.util.XmlReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The planner as the app wires it: FlowlineModule with its palette, the editor and mini views in a
 * window, driven through their buttons and by dragging with the mouse.
 */
public class FlowlinePlannerTest {
	private static final Annotation PLANNER = Names.named("planner");

	private final Activity planner = new Activity("flowline", "Planner");
	private final Activity notes = new Activity("notebook", "Notes");
	private final Activity book = new Activity("science_resources", "Science Book");

	private InMemoryPersistenceService store;
	private DefaultEventBusService bus;
	private Set<Controller> controllers;
	private EditorView editor;
	private MiniView mini;
	private JFrame frame;

	@Before
	public void setUp() throws Exception {
		final Palette palette = new Palette()
				.addActivity(notes)
				.addReadingActivity(book)
				.addSrl("Plan ahead", "Think about what to do first")
				.addContentPage("cells", "Cells", null);
		final DefaultSessionService session = new DefaultSessionService();
		store = new InMemoryPersistenceService();
		bus = new DefaultEventBusService(session);
		Injector injector = Guice.createInjector(new FlowlineModule(planner, PLANNER), new AbstractModule() {
			@Override
			protected void configure() {
				bind(Palette.class).annotatedWith(PLANNER).toInstance(palette);
				bind(EventBusService.class).toInstance(bus);
				bind(PersistenceService.class).toInstance(store);
				bind(SessionService.class).toInstance(session);
				bind(Agent.class).annotatedWith(UserAgent.class).toInstance(Agent.forRole("user"));
			}
		});
		controllers = injector.getInstance(Key.get(new TypeLiteral<Set<Controller>>() {}));
		editor = injector.getInstance(Key.get(EditorView.class, PLANNER));
		mini = injector.getInstance(Key.get(MiniView.class, PLANNER));
		bus.retain();
		for (Controller controller : controllers) {
			controller.startAsync().awaitRunning();
		}
		bus.publish(new AppLifeCycleProtocol.AppStartedEvent("s", LocalDateTime.now(), LocalDateTime.now()));
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				frame = new JFrame("Planner");
				frame.getContentPane().setLayout(new java.awt.BorderLayout());
				frame.getContentPane().add(editor.getComponent(), java.awt.BorderLayout.CENTER);
				frame.getContentPane().add(mini.getComponent(), java.awt.BorderLayout.SOUTH);
				frame.setBounds(0, 0, 900, 700);
				frame.setVisible(true);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		for (Controller controller : controllers) {
			controller.stopAsync().awaitTerminated();
		}
		bus.release();
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				frame.dispose();
			}
		});
	}

	@Test
	public void dragFromPaletteIntoStepReachesSavedPlan() throws Exception {
		click("Add Step");
		final JTree steps = find(JTree.class, 1);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return steps.getRowCount() == 1;
			}
		});

		JList<?> activities = find(JList.class, 0);
		Rectangle from = onEdt(() -> activities.getCellBounds(0, 0));
		Rectangle to = onEdt(() -> steps.getRowBounds(0));
		drag(activities, from, steps, to);

		FLData saved = waitForSavedPlan(1);
		assertEquals(notes, saved.getSteps().get(0).getActivities().get(0).getActivity());
	}

	private FLData waitForSavedPlan(final int activities) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				FLData data = savedPlan();
				return data != null && !data.getSteps().isEmpty()
						&& data.getSteps().get(0).getActivities().size() == activities;
			}
		});
		return savedPlan();
	}

	private FLData savedPlan() throws Exception {
		String xml = store.getValue("flowline:current-steps");
		if (xml == null) {
			return null;
		}
		XmlReader in = new XmlReader(new StringReader(xml), "root");
		FLData data = FLData.readXml(in);
		in.close();
		return data;
	}

	private void drag(Component source, Rectangle from, Component target, Rectangle to) throws Exception {
		Point start = onEdt(() -> {
			Point p = new Point(from.x + 20, (int) from.getCenterY());
			SwingUtilities.convertPointToScreen(p, source);
			return p;
		});
		Point end = onEdt(() -> {
			Point p = new Point(to.x + 20, to.y + to.height - 3);
			SwingUtilities.convertPointToScreen(p, target);
			return p;
		});
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		robot.mouseMove(start.x, start.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++) {
			robot.mouseMove(start.x + (end.x - start.x) * i / 20, start.y + (end.y - start.y) * i / 20);
		}
		robot.delay(200);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	private void click(final String text) throws Exception {
		final AbstractButton button = onEdt(() -> {
			for (AbstractButton b : all(AbstractButton.class, frame)) {
				if (text.equals(b.getText())) {
					return b;
				}
			}
			throw new AssertionError("no button " + text);
		});
		SwingUtilities.invokeAndWait(() -> button.doClick());
	}

	private <T> T find(final Class<T> type, final int index) throws Exception {
		return onEdt(() -> all(type, frame).get(index));
	}

	private static <T> java.util.List<T> all(Class<T> type, Container container) {
		java.util.List<T> found = new java.util.ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all(type, (Container) c));
			}
		}
		return found;
	}

	private static <T> T onEdt(final Callable<T> task) throws Exception {
		final AtomicReference<T> result = new AtomicReference<>();
		final AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (onEdt(condition)) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", onEdt(condition));
	}
}
