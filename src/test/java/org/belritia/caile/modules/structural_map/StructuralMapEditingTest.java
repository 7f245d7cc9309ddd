/*
 * Starts the structure-map activity through MapTestSupport with an expert map bound and a saved
 * map already in the store's history, then shows the view's drawing. The tests add, drag, select
 * and delete entities with the mouse and the view controller's requests. Each edit is checked by
 * reading the newest map XML appended under the history key, and by waiting for a figure at the
 * clicked view point. A mentor's delete event is also checked against the map edit capability.
 */
package org.belritia.caile.modules.structural_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Key;

import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.modules.causalmap.MapTestSupport;
import org.belritia.caile.modules.structural_map.controllers.StructuralMapActivityController;
import org.belritia.caile.modules.structural_map.controllers.StructuralMapActivityViewController;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.Point;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapCommandProtocol;
import org.belritia.caile.modules.structural_map.views.StructuralMapActivityView;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;
import org.jhotdraw.draw.DefaultDrawingView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The structure-map screen wired as the apps install it: entities added with the mouse, dragged
 * and deleted change the saved map history.
 */
public class StructuralMapEditingTest {
	/**
	 * The tests count history entries under this key. The saved map appended in setUp is entry
	 * one, an add is entry two, and a drag or delete after it is entry three.
	 */
	private static final String HISTORY = "structure_map.structural-map-history";

	private final MapTestSupport app = new MapTestSupport();
	private final Activity activity = new Activity("structure_map", "Structure Map");
	private StructuralMapActivityViewController controller;
	private DefaultDrawingView drawing;

	@Before
	public void setUp() throws Exception {
		// The expert map offers cell and nucleus. "cell" is the name the tests pick in the add
		// dialog and find in the saved map.
		final StructuralMap expertMap = StructuralMap.builder()
				.addEntity(Entity.builder("cell", 0, 0).build())
				.addEntity(Entity.builder("nucleus", 0, 0).build()).build();
		// A saved map is loaded at start; its entity is drawn once the screen has the map.
		StringWriter saved = new StringWriter();
		// Written into the history before app.start, so the screen starts from this map with only
		// "dna" in it.
		StructuralMap.builder().addEntity(Entity.builder("dna", 700, 450).build()).build().writeXml(saved);
		app.store.appendValue(HISTORY, saved.toString());
		app.start(new AbstractModule() {
			@Override
			protected void configure() {
				bind(StructuralMap.class).annotatedWith(activity.getBindingAnnotation()).toInstance(expertMap);
			}
		}, new StructuralMapActivityModule(activity));
		controller = app.injector.getInstance(
				Key.get(StructuralMapActivityViewController.class, activity.getBindingAnnotation()));
		drawing = app.show(app.injector.getInstance(
				Key.get(StructuralMapActivityView.class, activity.getBindingAnnotation())));
		// setUp ends only once the loaded entity is drawn. At the default zoom its map centre,
		// (700, 450), is also its view point.
		MapTestSupport.awaitFigureAt(drawing, 700, 450);
	}

	@After
	public void tearDown() throws Exception {
		app.stop();
	}

	private static StructuralMap read(String xml) throws Exception {
		return StructuralMap.readXml(new StringReader(xml));
	}

	/**
	 * After ten zoom-in requests, the tests expect map coordinates to be half the view ones.
	 */
	private void zoomToTwo() {
		for (int i = 0; i < 10; i++) {
			controller.zoomInRequested();
		}
	}

	/** Add mode, a click at view (x, y), then "cell" picked in the dialog. */
	private StructuralMap addCellAt(int x, int y) throws Exception {
		// Each step waits for the one before: add mode, then a click that opens the name dialog,
		// then its combo box and button once they show.
		controller.entityAddModeRequested();
		MapTestSupport.click(drawing, x, y);
		final JComboBox<?> names = MapTestSupport.awaitShowing(JComboBox.class);
		final AbstractButton add = MapTestSupport.button(names, "Add Concept");
		// Posted with invokeLater, so the test thread goes on to wait for the history entry and
		// does not block on the dialog's click.
		SwingUtilities.invokeLater(() -> {
			names.setSelectedItem("cell");
			add.doClick();
		});
		// The second history entry holds the map with the new cell. Waiting for its figure too
		// keeps a later click at (x, y) from landing before it is drawn.
		StructuralMap map = read(app.lastOf(app.awaitHistory(HISTORY, 2)));
		MapTestSupport.awaitFigureAt(drawing, x, y);
		return map;
	}

	@Test
	public void addingAnEntityAtZoomTwoSavesItWhereTheUserClicked() throws Exception {
		zoomToTwo();
		StructuralMap map = addCellAt(300, 200);

		Point center = map.findEntityByName("cell").getCenter();
		// At zoom two, the click at view (300, 200) is saved as map (150, 100).
		assertEquals(150, center.getX(), 0);
		assertEquals(100, center.getY(), 0);
	}

	@Test
	public void addingAnEntityFromTheDrawingPopupAtZoomTwoPlacesItUnderThePointer() throws Exception {
		zoomToTwo();
		// A press at view (400, 300) opens the drawing's menu. At zoom two the test expects the
		// cell at map (200, 150).
		MapTestSupport.post(drawing, MouseEvent.MOUSE_PRESSED, 400, 300, true);
		final JMenuItem item = MapTestSupport.awaitShowing(JMenuItem.class);
		assertEquals("Add cell here", item.getText());
		SwingUtilities.invokeLater(() -> item.doClick());

		Point center = read(app.lastOf(app.awaitHistory(HISTORY, 2))).findEntityByName("cell").getCenter();
		assertEquals(200, center.getX(), 0);
		assertEquals(150, center.getY(), 0);
	}

	@Test
	public void draggingAnEntitySavesItsNewCentre() throws Exception {
		addCellAt(100, 100);

		// At the default zoom, view and map points match. The drag from (100, 100) to (220, 60)
		// should save about that centre, so one unit of tolerance is allowed.
		MapTestSupport.drag(drawing, 100, 100, 220, 60);

		Point center = read(app.lastOf(app.awaitHistory(HISTORY, 3))).findEntityByName("cell").getCenter();
		assertEquals(220, center.getX(), 1);
		assertEquals(60, center.getY(), 1);
	}

	@Test
	public void aMentorDeletingAnEntityNotOnTheMapLeavesTheMapEditable() throws Exception {
		final CountDownLatch released = new CountDownLatch(1);
		// The latch counts down when the map edit capability of this activity is released.
		app.injector.getInstance(CapabilityService.class).addListener(
				Capability.getInstance(activity.getName(), StructuralMapActivityController.MAP_EDIT_CAP),
				new CapabilityService.CapabilityListener() {
					@Override
					public void capabilityAcquired(Capability capability, Agent who) {
					}

					@Override
					public void capabilityReleased(Capability capability, Agent who) {
						released.countDown();
					}
				});
		app.injector.getInstance(EventBusService.class).publish(new StructuralMapCommandProtocol.DeleteEntityEvent(
				activity, Agent.forRole("mentor"), Entity.builder("cell", 0, 0).build()));
		// The mentor deletes a "cell" that the map lacks, since it holds only "dna". The test
		// waits up to ten seconds for the capability's release, then checks that a user add still
		// saves.
		assertTrue(released.await(10, TimeUnit.SECONDS));

		assertNotNull(addCellAt(100, 100).findEntityByName("cell"));
	}

	@Test
	public void aClickSelectsWithoutMovingAndDeleteSavesTheMapWithoutTheEntity() throws Exception {
		addCellAt(100, 100);

		// This click at the cell's centre only selects it. The delete is then requested through
		// the controller, not a key press.
		MapTestSupport.click(drawing, 100, 100);
		controller.deleteSelectedRequested();

		List<String> history = app.awaitHistory(HISTORY, 3);
		assertNotNull(read(history.get(1)).findEntityByName("cell"));
		assertNull(read(history.get(2)).findEntityByName("cell"));
		// Entry three keeps only the loaded "dna" entity, so the click moved nothing into a new
		// entry before the delete.
		assertEquals(1, read(history.get(2)).getEntities().size());
	}
}
