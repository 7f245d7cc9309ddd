/*
 * Wires FlowlineModule under the name planner with a palette, an in-memory store and a real event
 * bus, and starts the module's controllers. It announces app start and shows the editor and mini
 * views in one frame. Tests click buttons, fill dialogs and drag from the palette list into the
 * step tree, then poll the store. Under flowline:current-steps the store holds the plan as XML,
 * and under flowline:recent-history the finished steps. tearDown stops the controllers, releases
 * the bus and disposes the frame; one test instead reads a ChangeGoalEvent back from its XML form.
 */
package org.belritia.caile.modules.flowline;

import static org.belritia.caile.modules.flowline.GuiDriver.click;
import static org.belritia.caile.modules.flowline.GuiDriver.clickForDialog;
import static org.belritia.caile.modules.flowline.GuiDriver.drag;
import static org.belritia.caile.modules.flowline.GuiDriver.find;
import static org.belritia.caile.modules.flowline.GuiDriver.onEdt;
import static org.belritia.caile.modules.flowline.GuiDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.awt.BorderLayout;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.caile.modules.flowline.models.GoalTemplate;
import org.belritia.caile.modules.flowline.protocols.FlowLineCommandProtocol.ChangeGoalEvent;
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
	/**
	 * Binding annotation used for the module, the palette binding and both view lookups; each must
	 * match the name given to FlowlineModule.
	 */
	private static final Annotation PLANNER = Names.named("planner");

	private final Activity planner = new Activity("flowline", "Planner");
	private final Activity notes = new Activity("notebook", "Notes");

	private InMemoryPersistenceService store;
	private DefaultEventBusService bus;
	private Set<Controller> controllers;
	private EditorView editor;
	private MiniView mini;
	private JFrame frame;

	@Before
	public void setUp() throws Exception {
		// The palette offers one activity, one reading activity, one item from addSrl and one
		// content page. planNotesInNewStep drags the first list cell, expected to be Notes.
		final Palette palette = new Palette()
				.addActivity(notes)
				.addReadingActivity(new Activity("science_resources", "Science Book"))
				.addSrl("Plan ahead", "Think about what to do first")
				.addContentPage("cells", "Cells", null);
		// One session instance backs both the bus and the SessionService binding.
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
		// Views are looked up with the same annotation as the palette.
		editor = injector.getInstance(Key.get(EditorView.class, PLANNER));
		mini = injector.getInstance(Key.get(MiniView.class, PLANNER));
		bus.retain();
		for (Controller controller : controllers) {
			controller.startAsync().awaitRunning();
		}
		// Published after every controller is running, so each can receive the start event.
		bus.publish(new AppLifeCycleProtocol.AppStartedEvent("s", LocalDateTime.now(), LocalDateTime.now()));
		// The frame is built on the event thread, with the editor at the centre and the mini
		// planner along the bottom.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("Planner");
			frame.add(editor.getComponent(), BorderLayout.CENTER);
			frame.add(mini.getComponent(), BorderLayout.SOUTH);
			frame.setBounds(0, 0, 900, 700);
			frame.setVisible(true);
		});
	}

	@After
	public void tearDown() throws Exception {
		for (Controller controller : controllers) {
			controller.stopAsync().awaitTerminated();
		}
		bus.release();
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	public void changedGoalIsSavedAndKeptToFiftyCharacters() throws Exception {
		// clickForDialog presses the button and returns the dialog it opens.
		JDialog dialog = clickForDialog(frame, "Change Goal");
		final JTextField goal = find(JTextField.class, dialog, 0);
		SwingUtilities.invokeAndWait(() -> {
			goal.setText("learn how the body keeps warm");
			// Both calls go through the field's document. The 29-character goal fits, but the
			// 42-character tail would bring it to 71, past the 50-character limit. The assertion
			// expects the whole insert to be refused, not cut short.
			goal.replaceSelection(" and also how it keeps cool when it is hot");
		});
		assertEquals("learn how the body keeps warm", onEdt(() -> goal.getText()));
		click(dialog, "Set Goal");

		// The save is checked by polling the store, since it shows up some time after the click.
		waitFor(() -> savedPlan() != null && savedPlan().getGoal().equals("learn how the body keeps warm"));
	}

	@Test
	public void miniPlannerFinishesTheStepItShows() throws Exception {
		// Leaves a first step holding Notes; the next Add Step creates an empty second step.
		planNotesInNewStep();
		click(frame, "Add Step");
		// JTree index 1 is the editor's step tree and index 2 the mini planner's.
		final JTree miniTree = find(JTree.class, frame, 2);
		// Back and forward are the first buttons of the mini planner (not of its scroll bars).
		final List<JButton> arrows = onEdt(() -> Arrays.stream(mini.getComponent().getComponents())
				.filter(c -> c instanceof JButton).map(c -> (JButton) c).collect(Collectors.toList()));
		// Forward, at index 1, must be enabled before the click. The click moves the mini view to
		// Step 2, which shows as one row because the step is empty.
		waitFor(() -> arrows.get(1).isEnabled());
		SwingUtilities.invokeAndWait(() -> arrows.get(1).doClick());
		waitFor(() -> miniTree.getRowCount() == 1 && miniTree.getPathForRow(0).getLastPathComponent().toString().equals("Step 2"));

		click(frame, "Finish Step");
		// The empty second step is finished; the step with Notes stays and is shown again.
		waitFor(() -> savedPlan().getSteps().size() == 1
				&& savedPlan().getSteps().get(0).getActivities().size() == 1
				&& miniTree.getRowCount() == 2);
		// The first history entry is the finished step and has no activities, which shows that
		// step 2, not step 1, was finished.
		assertTrue(FLData.readHistoryXml(store.getValue("flowline:recent-history")).get(0).getActivities().isEmpty());
	}

	@Test
	public void changedGoalClearsTheSavedHistory() throws Exception {
		click(frame, "Add Step");
		// Waits for the step to be saved so Finish Step has a step to finish.
		waitFor(() -> savedPlan() != null && savedPlan().getSteps().size() == 1);
		click(frame, "Finish Step");
		// A history value must exist before the goal changes, so the empty history checked below
		// shows it was cleared.
		waitFor(() -> store.getValue("flowline:recent-history") != null);
		JDialog dialog = clickForDialog(frame, "Change Goal");
		final JTextField goal = find(JTextField.class, dialog, 0);
		SwingUtilities.invokeAndWait(() -> goal.setText("learn about cells"));
		click(dialog, "Set Goal");

		waitFor(() -> savedPlan().getGoal().equals("learn about cells"));
		assertTrue(FLData.readHistoryXml(store.getValue("flowline:recent-history")).isEmpty());
	}

	@Test
	public void loggedGoalChangeThatKeepsTheStepsReadsBackSo() throws Exception {
		// The last argument sets keepSteps, the flag checked after reading back.
		ChangeGoalEvent change = new ChangeGoalEvent(planner, Agent.forRole("user"), "learn about cells", GoalTemplate.create(), true);
		change.setPublishTime(1L);
		XmlReader in = new XmlReader(new StringReader(change.toXmlString(true)), "event");
		UUID identifier = UUID.fromString(in.readStringElement("identifier"));
		Long publishTime = in.readLongElement("publish-time");
		// The type element is read only to move past it; the constructor is called directly
		// instead of through reflection.
		in.readStringElement("type");
		ChangeGoalEvent read = new ChangeGoalEvent(identifier, publishTime, in);
		in.close();
		// keepSteps must come back true, as it was set on the written event.
		assertTrue(read.keepSteps);
	}

	/** Adds a step and drags the Notes activity from the palette into it; returns the saved plan. */
	private FLData planNotesInNewStep() throws Exception {
		click(frame, "Add Step");
		// Waiting for one row makes sure the new step exists before anything is dropped on it.
		final JTree steps = find(JTree.class, frame, 1);
		waitFor(() -> steps.getRowCount() == 1);
		final JList<?> activities = find(JList.class, frame, 0);
		// Drags from the first list cell's bounds to the first tree row's bounds, both read on the
		// event thread.
		drag(activities, onEdt(() -> activities.getCellBounds(0, 0)), steps, onEdt(() -> steps.getRowBounds(0)));

		// The drop is confirmed through the saved plan, which is what the tests check, not through
		// the tree.
		waitFor(() -> {
			FLData data = savedPlan();
			return data != null && data.getSteps().get(0).getActivities().size() == 1;
		});
		return savedPlan();
	}

	/**
	 * Reads the store afresh on each call, so waitFor conditions see new saves. It returns null
	 * until a plan has been saved; otherwise it parses the XML, whose top element is root.
	 */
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
}
