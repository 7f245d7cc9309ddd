/*
 * Builds an expert structural map with two part-of links and puts a user map with only the first
 * link into the store's history. It then starts the app with the map activity module and the quiz
 * module, bound to that expert map and a two-question list. Clicking Take Quiz on the shown quiz
 * view must give one row per question. The link the user drew gets the correct badge and the
 * missing one gets the cannot-answer badge.
 */
package org.belritia.caile.modules.structural_map_quiz.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.belritia.caile.Activity;
import org.belritia.caile.modules.causalmap.MapTestSupport;
import org.belritia.caile.modules.flowline.GuiDriver;
import org.belritia.caile.modules.structural_map.StructuralMapActivityModule;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.structural_map.reasoning.StructureQuestion;
import org.belritia.caile.modules.structural_map_quiz.StructureMapQuizModule;
import org.junit.After;
import org.junit.Test;

/**
 * The structure quiz wired as the simulation units install it: taking the quiz grades the user's
 * map against the expert map and shows a grade badge per question.
 */
public class StructureQuizGradingTest {
	/**
	 * Shared harness that holds the store and injector and shows the view; tearDown stops it after
	 * each test so no window or service leaks into the next.
	 */
	private final MapTestSupport app = new MapTestSupport();

	@After
	public void tearDown() throws Exception {
		app.stop();
	}

	@Test
	public void takingTheQuizShowsAGradeBadgePerQuestion() throws Exception {
		final Activity mapActivity = new Activity("structure_map", "Structure Map");
		// One annotation names both the question list binding and the quiz view key, so the view
		// looked up below is the one given these questions.
		final Annotation quizAnnotation = Names.named("structure-quiz");
		Entity cell = Entity.builder("cell", 100, 100).build();
		Entity nucleus = Entity.builder("nucleus", 300, 100).build();
		Entity dna = Entity.builder("dna", 300, 300).build();
		// The same link object goes into both maps, so the user map holds exactly the expert's
		// nucleus-in-cell link and nothing for dna-in-nucleus.
		PartOfLink nucleusInCell = PartOfLink.builder(nucleus, cell, 200, 100).build();
		final StructuralMap expertMap = StructuralMap.builder().addEntity(cell).addEntity(nucleus).addEntity(dna)
				.addPartOfLink(nucleusInCell).addPartOfLink(PartOfLink.builder(dna, nucleus, 300, 200).build()).build();
		// The user map is written as XML and appended under the map activity's id plus
		// ".structural-map-history", so it is in the store before any module starts.
		StringWriter userMap = new StringWriter();
		StructuralMap.builder().addEntity(cell).addEntity(nucleus).addEntity(dna)
				.addPartOfLink(nucleusInCell).build().writeXml(userMap);
		app.store.appendValue("structure_map.structural-map-history", userMap.toString());
		final List<StructureQuestion> questions = ImmutableList.of(
				new StructureQuestion(nucleus, cell, StructureQuestion.Type.PART_OF),
				new StructureQuestion(dna, nucleus, StructureQuestion.Type.PART_OF));
		app.start(new AbstractModule() {
			@Override
			protected void configure() {
				// The expert map is bound under the map activity's annotation, which is also the
				// last argument of the quiz module, so both modules see the same map.
				bind(StructuralMap.class).annotatedWith(mapActivity.getBindingAnnotation()).toInstance(expertMap);
				bind(new TypeLiteral<List<StructureQuestion>>() {}).annotatedWith(quizAnnotation).toInstance(questions);
			}
		}, new StructuralMapActivityModule(mapActivity),
				new StructureMapQuizModule(new Activity("structure_quiz", "Quiz"), quizAnnotation,
						mapActivity.getBindingAnnotation()));
		app.show(app.injector.getInstance(Key.get(SwingQuizView.class, quizAnnotation)));

		final JTable table = MapTestSupport.awaitShowing(JTable.class);
		// The button is clicked on the event thread, as Swing requires.
		SwingUtilities.invokeAndWait(() -> MapTestSupport.button(table, "Take Quiz").doClick());
		// Grading may finish after the click returns, so the test polls for the rows instead of
		// asserting at once.
		GuiDriver.waitFor(() -> table.getRowCount() >= 2);

		assertEquals(2, table.getRowCount());
		// Column 2 holds the badge, compared by identity with the model's image constants:
		// question 0 matches a drawn link, and question 1 asks about the link the user left out.
		assertSame(QuizTableModel.CORRECT_IMAGE, table.getValueAt(0, 2));
		assertSame(QuizTableModel.CANNOT_ANSWER_IMAGE, table.getValueAt(1, 2));
	}
}
