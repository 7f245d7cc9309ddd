/*
 * Starts the quiz activity module through the shared map harness, shows its view and publishes a
 * request for a final quiz. The same map fills both map arguments of the request. Because the
 * answers then match the map they are graded against, every row of the results table must hold the
 * correct-answer image. The harness is stopped after each test.
 */
package org.belritia.caile.modules.causalmap_quiz.views;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.inject.Key;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.MapTestSupport;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.causalmap_quiz.CausalMapQuizActivityModule;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizAdministrationProtocol;
import org.belritia.caile.services.EventBusService;
import org.junit.After;
import org.junit.Test;

/**
 * The causal-map quiz wired as the apps install it: a quiz requested for the user's map is
 * generated, graded against the expert map and listed with a grade badge per question.
 */
public class CausalQuizGradingTest {
	/**
	 * Holds the injector and the window helpers; tearDown stops it after each test.
	 */
	private final MapTestSupport app = new MapTestSupport();

	@After
	public void tearDown() throws Exception {
		app.stop();
	}

	@Test
	public void aRequestedQuizIsShownGradedWithBadges() throws Exception {
		Entity rain = Entity.builder("rain", 100, 100).build();
		Entity floods = Entity.builder("floods", 300, 100).build();
		Entity crops = Entity.builder("crops", 300, 300).build();
		// A three-entity chain with one increasing and one decreasing link gives the quiz
		// questions to generate; the table must end up with at least one row.
		CausalMap map = CausalMap.builder().addEntity(rain).addEntity(floods).addEntity(crops)
				.addCausalLink(CausalLink.builder(rain, floods, "makes", CausalLink.Sign.INCREASE, new Point(200, 100)).build())
				.addCausalLink(CausalLink.builder(floods, crops, "hurt", CausalLink.Sign.DECREASE, new Point(300, 200)).build())
				.build();
		Activity quiz = new Activity("causal_map_quiz", "Quiz Results");
		app.start(new CausalMapQuizActivityModule(quiz));
		final CausalMapQuizActivityView view = app.injector.getInstance(
				Key.get(CausalMapQuizActivityView.class, quiz.getBindingAnnotation()));
		// The view's components are built on the event thread before the view is shown.
		SwingUtilities.invokeAndWait(() -> view.initComponents());
		app.show(view);

		// The same map instance goes in both map positions, so each generated answer is graded
		// against an identical map.
		app.injector.getInstance(EventBusService.class).publish(new QuizAdministrationProtocol.RequestGenerateNewQuizEvent(
				quiz, map, map, QuizData.QuizType.FINAL, "Everything Quiz", "Everything", Agent.forRole("user")));

		// Waits for the results table to show, since it appears only after the published request
		// has been handled.
		JTable table = MapTestSupport.awaitShowing(JTable.class);
		assertTrue(table.getRowCount() > 0);
		// Column 3 holds the grade badge; assertSame requires the shared image instance itself,
		// not an equal copy.
		for (int row = 0; row < table.getRowCount(); row++) {
			assertSame(QuizTableModel.correctImage, table.getValueAt(row, 3));
		}
	}
}
