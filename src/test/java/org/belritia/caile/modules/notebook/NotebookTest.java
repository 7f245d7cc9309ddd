/*
 * Builds the notebook activity with Guice over an in-memory store and a fresh event bus and
 * session, then shows its view in a frame. The test adds a note through the Add Note dialog and
 * checks that the note is saved, and that it is shown again after the screen is torn down and
 * built anew. start and tearDown are paired: start fills bus, controllers and frame, and tearDown
 * stops and disposes exactly those. The test calls both itself, and JUnit's @After then tears down
 * the second set.
 */
package org.belritia.caile.modules.notebook;

import static org.belritia.caile.modules.flowline.GuiDriver.all;
import static org.belritia.caile.modules.flowline.GuiDriver.click;
import static org.belritia.caile.modules.flowline.GuiDriver.clickForDialog;
import static org.belritia.caile.modules.flowline.GuiDriver.find;
import static org.belritia.caile.modules.flowline.GuiDriver.onEdt;
import static org.belritia.caile.modules.flowline.GuiDriver.waitFor;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.notebook.views.NotePanel;
import org.belritia.caile.modules.notebook.views.NotebookActivityView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.DefaultCapabilityService;
import org.belritia.caile.services.DefaultEventBusService;
import org.belritia.caile.services.DefaultSessionService;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.InMemoryPersistenceService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The notebook screen as the simself app wires it, used through its buttons and dialogs.
 */
public class NotebookTest {
	/**
	 * The test expects the added note's text under this store key. It only checks with contains,
	 * so other data in the same value does not matter.
	 */
	private static final String NOTES_KEY = "notebook:notebook:notes";

	private final Activity notebook = new Activity("notebook", "Notes");
	/**
	 * Created once per test instance and bound by instance in every start, so the restarted screen
	 * reads what the first one saved.
	 */
	private final InMemoryPersistenceService store = new InMemoryPersistenceService();
	private DefaultEventBusService bus;
	private Set<Controller> controllers;
	private JFrame frame;

	@Before
	public void setUp() throws Exception {
		// The store outlives a restart of the screen, as the saved data of a user does.
		store.retain();
		start();
	}

	/**
	 * The bus is retained before the controllers start, and each controller is awaited running
	 * before the view is built. The app-start event is published last, once the frame is showing.
	 */
	private void start() throws Exception {
		final DefaultSessionService session = new DefaultSessionService();
		bus = new DefaultEventBusService(session);
		Injector injector = Guice.createInjector(new NotebookActivityModule(notebook), new AbstractModule() {
			@Override
			protected void configure() {
				bind(EventBusService.class).toInstance(bus);
				bind(PersistenceService.class).toInstance(store);
				bind(SessionService.class).toInstance(session);
				bind(CapabilityService.class).to(DefaultCapabilityService.class).asEagerSingleton();
				bind(Agent.class).annotatedWith(UserAgent.class).toInstance(Agent.forRole("user"));
			}
		});
		controllers = injector.getInstance(Key.get(new TypeLiteral<Set<Controller>>() {}));
		final NotebookActivityView view = injector.getInstance(
				Key.get(NotebookActivityView.class, notebook.getBindingAnnotation()));
		bus.retain();
		for (Controller controller : controllers) {
			controller.startAsync().awaitRunning();
		}
		SwingUtilities.invokeAndWait(() -> {
			view.initComponents();
			frame = new JFrame("Notes");
			frame.add(view.getComponent());
			frame.setBounds(0, 0, 600, 700);
			frame.setVisible(true);
		});
		bus.publish(new AppLifeCycleProtocol.AppStartedEvent("s", LocalDateTime.now(), LocalDateTime.now()));
	}

	@After
	public void tearDown() throws Exception {
		// Each controller is awaited terminated before the bus is released and the frame disposed
		// on the event thread.
		for (Controller controller : controllers) {
			controller.stopAsync().awaitTerminated();
		}
		bus.release();
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	public void addedNoteIsSavedAndShownAgainAfterRestart() throws Exception {
		addNote("Cells take in food", "cells");
		assertTrue(store.getValue(NOTES_KEY).contains("Cells take in food"));

		tearDown();
		start();
		// List equality asks for exactly one note. An empty screen, or the note shown twice after
		// loading, keeps the wait going until the timeout.
		waitFor(() -> shownNotes().equals(List.of("Cells take in food")));
	}

	private void addNote(String text, String tag) throws Exception {
		// The count is read on the event thread because shownNotes walks Swing components. The
		// wait at the end asks for exactly one more panel.
		int before = onEdt(() -> shownNotes().size());
		JDialog dialog = clickForDialog(frame, "Add Note");
		// Indexes follow the depth-first order of GuiDriver.all inside the dialog: the first text
		// area takes the note, and the second text field the tag.
		JTextArea area = find(JTextArea.class, dialog, 0);
		JTextField tagField = find(JTextField.class, dialog, 1);
		SwingUtilities.invokeAndWait(() -> {
			area.setText(text);
			tagField.setText(tag);
		});
		// Same label as the frame's button, but searched inside the dialog, so this clicks the
		// dialog's own button.
		click(dialog, "Add Note");
		waitFor(() -> shownNotes().size() == before + 1);
	}

	/**
	 * Gives one string per NotePanel, taken from the first text area inside it. Callers run it on
	 * the event thread through onEdt and waitFor.
	 */
	private List<String> shownNotes() {
		return all(NotePanel.class, frame).stream()
				.map(p -> all(JTextArea.class, p).get(0).getText())
				.collect(Collectors.toList());
	}
}
