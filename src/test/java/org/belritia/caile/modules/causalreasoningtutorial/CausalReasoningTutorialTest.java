/*
 * Drives the causal reasoning challenge end to end. The activity module starts with a stub avatar
 * service, and the test subscribes itself to the event bus. A problem is shown, its only link is
 * picked by clicking its midpoint, two answer combo boxes are set and the answer is submitted. The
 * submission reaches handleSolution through the bus and is queued, so the test thread can wait for
 * it with a timeout and check the picked links and path count.
 */
package org.belritia.caile.modules.causalreasoningtutorial;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableSet;
import com.google.inject.AbstractModule;
import com.google.inject.Key;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.MapTestSupport;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblemSolution;
import org.belritia.caile.modules.causalreasoningtutorial.protocols.CausalReasoningTutorialCommandProtocol;
import org.belritia.caile.modules.causalreasoningtutorial.views.CausalReasoningTutorialActivityView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.RetainedIdleService;
import org.jhotdraw.draw.DefaultDrawingView;
import org.junit.After;
import org.junit.Test;

/**
 * The causal reasoning challenge wired as the apps install it: the user picks the links of the
 * causal chain on the shown map (which is redrawn on every pick), answers, and submits.
 */
public class CausalReasoningTutorialTest {
	private final MapTestSupport app = new MapTestSupport();
	/**
	 * Filled by handleSolution on whichever thread the bus delivers on and drained by the test
	 * thread; the blocking queue hands the solution across threads and lets poll wait for it.
	 */
	private final BlockingQueue<CausalReasoningProblemSolution> submitted = new LinkedBlockingQueue<>();

	@After
	public void tearDown() throws Exception {
		app.stop();
	}

	/**
	 * Called for SolutionSubmittedEvent only after bus.subscribe(this) has registered the test;
	 * each solution is queued for the assertions.
	 */
	@Subscribe
	public void handleSolution(CausalReasoningTutorialCommandProtocol.SolutionSubmittedEvent e) {
		submitted.add(e.getSolution());
	}

	/** The avatar the app binds is not shown by this screen's map or answer controls. */
	static class NoAvatars extends RetainedIdleService implements AgentAvatarService {
		/**
		 * Start and stop do nothing, and every request gets an empty transparent square image of
		 * the asked size, whatever the agent or name.
		 */
		@Override protected void startUp() {}
		@Override protected void shutDown() {}
		@Override public String getDisplayName(Agent agent) { return agent.toString(); }
		@Override public Gender getGender(Agent agent) { return Gender.FEMALE; }
		@Override public Image getDefaultAvatarImage(Agent agent, int d) { return new BufferedImage(d, d, BufferedImage.TYPE_INT_ARGB); }
		@Override public Image getAvatarImage(Agent agent, String name, int d) { return getDefaultAvatarImage(agent, d); }
	}

	@Test
	public void linksPickedOnTheMapAreSubmittedWithTheAnswer() throws Exception {
		Entity salt = Entity.builder("salt", 100, 100).build();
		Entity ice = Entity.builder("ice", 400, 100).build();
		// Problem maps carry no confidence marks.
		CausalLink link = CausalLink.builder(salt, ice, "melts", CausalLink.Sign.DECREASE, new Point(250, 100)).build();
		// The question asks whether salt increases ice while the only link is a decrease. The test
		// checks only the links and path count that travel with the answer, not whether the answer
		// is right.
		CausalReasoningProblem problem = new CausalReasoningProblem(
				CausalMap.builder().addEntity(salt).addEntity(ice).addCausalLink(link).build(),
				new CausalQuestion(salt, ice, CausalQuestion.Effect.INCREASES));
		Activity activity = new Activity("causal-reasoning-tutorial", "Causal Reasoning Challenge");
		// The stub is bound in a module passed alongside the activity module, so the injector
		// satisfies AgentAvatarService with NoAvatars.
		app.start(new AbstractModule() {
			@Override
			protected void configure() {
				bind(AgentAvatarService.class).to(NoAvatars.class);
			}
		}, new CausalReasoningTutorialActivityModule(activity));
		EventBusService bus = app.injector.getInstance(EventBusService.class);
		// Subscribing before any problem is published means the later submission cannot arrive
		// unseen.
		bus.subscribe(this);
		DefaultDrawingView drawing = app.show(app.injector.getInstance(
				Key.get(CausalReasoningTutorialActivityView.class, activity.getBindingAnnotation())));

		bus.publish(new CausalReasoningTutorialCommandProtocol.ShowProblemEvent(activity, Agent.forRole("mentor"), problem));
		// (250, 100) is the link's point, midway between salt at x 100 and ice at x 400. Waiting
		// for a figure there makes sure the problem is drawn before the click.
		MapTestSupport.awaitFigureAt(drawing, 250, 100);
		// Picks the link, whose id is the one the submitted answer must contain.
		MapTestSupport.clickNow(drawing, 250, 100);
		final AbstractButton submit = MapTestSupport.button(drawing, "Submit Answers");
		// The two combo boxes are found by item count, 5 and 6, and both are set to index 2.
		// Submit is clicked in the same event-thread task, so no other queued event runs between
		// the selections and the submission.
		SwingUtilities.invokeAndWait(() -> {
			for (JComboBox<?> choice : new JComboBox<?>[] {
					MapTestSupport.find(JComboBox.class, SwingUtilities.getWindowAncestor(submit), c -> c.getItemCount() == 5),
					MapTestSupport.find(JComboBox.class, SwingUtilities.getWindowAncestor(submit), c -> c.getItemCount() == 6)}) {
				choice.setSelectedIndex(2);
			}
			submit.doClick();
		});

		// Waits up to five seconds; poll returns null if no solution arrives in that time.
		CausalReasoningProblemSolution solution = submitted.poll(5, TimeUnit.SECONDS);
		// The answer must contain exactly the clicked link's id and count one causal path.
		assertEquals(ImmutableSet.of(link.getId()), solution.getLinksInAnswer());
		assertEquals(1, solution.getNumCausalPaths());
	}
}
