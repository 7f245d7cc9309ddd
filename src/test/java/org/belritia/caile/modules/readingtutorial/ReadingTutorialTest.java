/*
 * Wires the reading tutorial activity with Guice, shows its view in a frame, and has a mentor
 * agent publish a one-link problem on the bus. A queue subscribed to the bus collects each link
 * the view submits. setUp waits until the first combo box holds the problem's choices and is
 * enabled, so each test starts from a shown, open problem. The tests drive the three combo boxes
 * and the submit button, then publish the agent's follow-up events to check that the view locks,
 * unlocks or empties its choices.
 */
package org.belritia.caile.modules.readingtutorial;

import static org.belritia.caile.modules.flowline.GuiDriver.all;
import static org.belritia.caile.modules.flowline.GuiDriver.button;
import static org.belritia.caile.modules.flowline.GuiDriver.onEdt;
import static org.belritia.caile.modules.flowline.GuiDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.protocols.ReadingTutorialCommandProtocol;
import org.belritia.caile.modules.readingtutorial.views.ReadingTutorialActivityView;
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
 * The reading tutorial screen: an agent shows a passage, the user builds one causal link from the
 * three choices and submits it.
 */
public class ReadingTutorialTest {
	private final Activity tutorial = new Activity("reading_tutorial", "Reading Practice");
	private final Agent mentor = Agent.forRole("mentor");
	private final Entity sweat = Entity.builder("sweat", 0, 0).build();
	private final Entity temperature = Entity.builder("body temperature", 0, 0).build();
	/**
	 * The problem's link is sweat decreases body temperature, and both entities are the concepts
	 * offered. The test selects exactly this link.
	 */
	private final ReadingProblem problem = new ReadingProblem("p1", "Sweating lowers body temperature.",
			CausalLink.builder(sweat, temperature, ".", CausalLink.Sign.DECREASE, 0, 0).build(),
			ImmutableList.of(sweat, temperature), null);

	private DefaultEventBusService bus;
	private Set<Controller> controllers;
	private JFrame frame;
	private final Submissions submissions = new Submissions();

	/**
	 * Bus subscriber that adds the link of each SolutionSubmittedEvent. Because it is a blocking
	 * queue, the test thread can poll it with a timeout.
	 */
	public static class Submissions extends LinkedBlockingQueue<CausalLink> {
		@Subscribe
		public void handle(ReadingTutorialCommandProtocol.SolutionSubmittedEvent event) {
			add(event.getSubmission().getLink());
		}
	}

	@Before
	public void setUp() throws Exception {
		final DefaultSessionService session = new DefaultSessionService();
		bus = new DefaultEventBusService(session);
		Injector injector = Guice.createInjector(new ReadingTutorialActivityModule(tutorial), new AbstractModule() {
			@Override
			protected void configure() {
				bind(EventBusService.class).toInstance(bus);
				bind(PersistenceService.class).toInstance(new InMemoryPersistenceService());
				bind(SessionService.class).toInstance(session);
				bind(CapabilityService.class).to(DefaultCapabilityService.class).asEagerSingleton();
				bind(Agent.class).annotatedWith(UserAgent.class).toInstance(Agent.forRole("user"));
			}
		});
		controllers = injector.getInstance(Key.get(new TypeLiteral<Set<Controller>>() {}));
		final ReadingTutorialActivityView view = injector.getInstance(
				Key.get(ReadingTutorialActivityView.class, tutorial.getBindingAnnotation()));
		bus.retain();
		// Subscribed before the controllers start, so the queue already listens when a solution
		// can first be submitted.
		bus.subscribe(submissions);
		for (Controller controller : controllers) {
			controller.startAsync().awaitRunning();
		}
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("Reading");
			frame.add(view.getComponent());
			frame.setBounds(0, 0, 700, 400);
			frame.setVisible(true);
		});
		bus.publish(new ReadingTutorialCommandProtocol.ShowProblemEvent(tutorial, mentor, problem));
		// Three items are the placeholder plus the problem's two concepts. Waiting for them, and
		// for the box to be enabled, makes both tests start from the shown problem.
		waitFor(() -> combo(0).getItemCount() == 3 && combo(0).isEnabled());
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
	public void chosenLinkIsSubmittedOnceUntilTheAgentAllowsAnother() throws Exception {
		final AbstractButton submit = button(frame, "Submit Answer");
		// All three choices and the click run in one event-thread task, so the submit sees the
		// selections together. Index 2 of the effect box is the decrease entry, which the DECREASE
		// assertion checks.
		SwingUtilities.invokeAndWait(() -> {
			// After the placeholders: the concepts sorted, the effects increase(s), decrease(s).
			combo(0).setSelectedItem("sweat");
			combo(1).setSelectedIndex(2);
			combo(2).setSelectedItem("body temperature");
			submit.doClick();
		});
		// Returns null if nothing is submitted within five seconds, and the first assertion then
		// fails.
		CausalLink link = submissions.poll(5, TimeUnit.SECONDS);
		assertEquals("sweat", link.getSource().getName());
		assertEquals(CausalLink.Sign.DECREASE, link.getSign());
		assertEquals("body temperature", link.getTarget().getName());
		// After one submission, both the button and the first combo box are off. The agent's
		// AllowNewProblemSubmissionEvent below is what turns them back on.
		assertFalse(onEdt(() -> submit.isEnabled() || combo(0).isEnabled()));

		bus.publish(new ReadingTutorialCommandProtocol.AllowNewProblemSubmissionEvent(tutorial, mentor));
		waitFor(() -> combo(0).isEnabled() && submit.isEnabled());
	}

	@Test
	public void hiddenProblemLeavesNoConceptsToChoose() throws Exception {
		bus.publish(new ReadingTutorialCommandProtocol.HideProblemEvent(tutorial, mentor));
		// A single item in the first and third boxes means only the placeholder is left once the
		// problem is hidden.
		waitFor(() -> combo(0).getItemCount() == 1 && combo(2).getItemCount() == 1);
	}

	@SuppressWarnings("unchecked")
	private JComboBox<String> combo(int index) {
		// Combo boxes are taken in GuiDriver.all's depth-first order: 0 is the cause, 1 the effect
		// and 2 the affected concept, as the test selects them. The double cast turns the raw
		// JComboBox list into a typed one.
		List<JComboBox<String>> combos = (List<JComboBox<String>>) (List<?>) all(JComboBox.class, frame);
		return combos.get(index);
	}
}
