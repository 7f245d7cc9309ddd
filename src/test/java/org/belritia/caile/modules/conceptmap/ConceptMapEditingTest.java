/*
 * Exercises the concept-map screen through the shared harness. setUp stores a saved map with one
 * concept, moon, starts the module, shows the view and waits until moon is drawn. Each test acts
 * through the view controller and the mouse helpers. It then reads the XML entries appended under
 * the history key, checking concept positions after zoom and after a drag, the map after a delete,
 * and the exported image.
 */
package org.belritia.caile.modules.conceptmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.inject.Key;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.belritia.caile.Activity;
import org.belritia.caile.modules.causalmap.MapTestSupport;
import org.belritia.caile.modules.conceptmap.controllers.ConceptMapActivityViewController;
import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.ConceptMap;
import org.belritia.caile.modules.conceptmap.models.Point;
import org.belritia.caile.modules.conceptmap.views.ConceptMapActivityView;
import org.jhotdraw.draw.DefaultDrawingView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The concept-map screen wired as a module of the app: concepts added, dragged and deleted by the
 * user change the saved map history.
 */
public class ConceptMapEditingTest {
	/**
	 * Store key under which each saved version of the user's map is kept; awaitHistory waits for a
	 * given number of entries under it.
	 */
	private static final String HISTORY = "concept_map:user_map_history";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final MapTestSupport app = new MapTestSupport();
	private final Activity activity = new Activity("concept_map", "Concept Map");
	private ConceptMapActivityViewController controller;
	private DefaultDrawingView drawing;

	@Before
	public void setUp() throws Exception {
		// A saved map is loaded at start; its concept is drawn once the screen has the map.
		StringWriter saved = new StringWriter();
		// The saved map holds only moon at (700, 450), so after an add the map holds two concepts.
		ConceptMap.builder().addConcept(Concept.create("moon", Point.create(700, 450))).build().writeXml(saved);
		// Written before start so the module finds a saved map when it loads.
		app.store.setValue("concept_map:user_map", saved.toString());
		app.start(new ConceptMapActivityModule(activity));
		controller = app.injector.getInstance(
				Key.get(ConceptMapActivityViewController.class, activity.getBindingAnnotation()));
		drawing = app.show(app.injector.getInstance(
				Key.get(ConceptMapActivityView.class, activity.getBindingAnnotation())));
		// Tests begin only once moon is drawn at (700, 450), so the loaded map is on screen.
		MapTestSupport.awaitFigureAt(drawing, 700, 450);
	}

	@After
	public void tearDown() throws Exception {
		app.stop();
	}

	private static ConceptMap read(String xml) throws Exception {
		return ConceptMap.readXml(new StringReader(xml));
	}

	/** Add mode, a click at view (x, y), then the name typed into the dialog. */
	private ConceptMap addSunAt(int x, int y) throws Exception {
		// Add mode is turned on first, so the click opens the name dialog instead of selecting.
		controller.conceptAddModeRequested();
		MapTestSupport.click(drawing, x, y);
		final JTextField name = MapTestSupport.awaitShowing(JTextField.class);
		final AbstractButton add = MapTestSupport.button(name, "Add Concept");
		// invokeLater returns at once; the test then waits on the saved history rather than on the
		// event thread.
		SwingUtilities.invokeLater(() -> {
			name.setText("sun");
			add.doClick();
		});
		// Waits for at least one history entry and parses the latest.
		ConceptMap map = read(app.lastOf(app.awaitHistory(HISTORY, 1)));
		// Also waits for the new figure, so a later click or drag at (x, y) lands on it.
		MapTestSupport.awaitFigureAt(drawing, x, y);
		return map;
	}

	@Test
	public void addingAConceptAtZoomTwoSavesItWhereTheUserClicked() throws Exception {
		// Ten zoom-in requests are expected to reach zoom two. The click at view (300, 200),
		// divided by 2, then gives the model point (150, 100) asserted below.
		for (int i = 0; i < 10; i++) {
			controller.zoomInRequested();
		}
		ConceptMap map = addSunAt(300, 200);

		assertEquals(Point.create(150, 100), map.findConceptByName("sun").getCenter());
	}

	@Test
	public void draggingAConceptSavesItsNewCentre() throws Exception {
		addSunAt(100, 100);

		// Drags from the concept's centre to (40, 180); the saved centre must lie within 1 of the
		// drop point on each axis.
		MapTestSupport.drag(drawing, 100, 100, 40, 180);

		// Entry 1 of the history is the add; entry 2 is the save after the drag.
		Point center = read(app.lastOf(app.awaitHistory(HISTORY, 2))).findConceptByName("sun").getCenter();
		assertEquals(40, center.getX(), 1);
		assertEquals(180, center.getY(), 1);
	}

	@Test
	public void aClickSelectsWithoutMovingAndDeleteSavesTheMapWithoutTheConcept() throws Exception {
		addSunAt(100, 100);

		// This click only selects. The second history entry already lacks sun, so the click saved
		// nothing and the next save was the delete.
		MapTestSupport.click(drawing, 100, 100);
		controller.deleteSelectedRequested();

		List<String> history = app.awaitHistory(HISTORY, 2);
		assertNotNull(read(history.get(0)).findConceptByName("sun"));
		assertNull(read(history.get(1)).findConceptByName("sun"));
		// Only moon remains after the delete, so the map has one concept.
		assertEquals(1, read(history.get(1)).getConcepts().size());
	}

	@Test
	public void theMapSavedAsAnImageHoldsEveryConcept() throws Exception {
		addSunAt(100, 100);

		// invokeLater leaves the test thread free to find and approve the file chooser that the
		// request shows.
		SwingUtilities.invokeLater(() -> controller.saveMapAsImageRequested());
		final JFileChooser chooser = MapTestSupport.awaitShowing(JFileChooser.class);
		final File png = new File(folder.getRoot(), "map.png");
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(png);
			chooser.approveSelection();
		});
		// The image is written after the chooser closes, before this runs.
		SwingUtilities.invokeAndWait(() -> {});

		// The boxes of sun (top left) and moon (bottom right) are drawn in the image's corners.
		BufferedImage image = ImageIO.read(png);
		// Records the leftmost and rightmost columns that hold opaque pure-black pixels, the box
		// outlines.
		int minX = image.getWidth(), maxX = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// Zero low 24 bits means black, and a top byte of 0xff means fully opaque, so
				// transparent pixels that also read as zero RGB are skipped.
				if ((image.getRGB(x, y) & 0xffffff) == 0 && image.getRGB(x, y) >>> 24 == 0xff) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
				}
			}
		}
		// Sun's box must start within 2 pixels of the left edge, and moon's box must end 10 pixels
		// short of the right edge, give or take 2.
		assertEquals(0, minX, 2);
		assertEquals(image.getWidth() - 10, maxX, 2);
	}
}
