/*
 * Drives the student causal-map screen through MapTestSupport. setUp stores one saved map holding
 * "sun", starts the app with an expert map of "rain" and "floods", shows the view and waits until
 * "sun" is drawn. The tests edit the map through simulated mouse events, controller requests or
 * commands published on the bus, and then read the saved history, where each accepted change
 * appends one map as XML. The entry from setUp is entry one, so the first change makes two
 * entries. The tests cover coordinates at zoom, dragging, selection, deletion, refused names and
 * link sign changes.
 */
package org.belritia.caile.modules.causalmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.inject.AbstractModule;
import com.google.inject.Key;

import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.controllers.CausalMapActivityViewController;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol;
import org.belritia.caile.modules.causalmap.views.CausalMapActivityView;
import org.belritia.caile.services.EventBusService;
import org.jhotdraw.draw.DefaultDrawingView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The student causal-map screen wired as the apps install it: the user adds, moves and deletes
 * concepts with the mouse and the toolbar, and every change lands in the saved map history.
 */
public class CausalMapEditingTest {
	/**
	 * Store key under which the screen appends each saved map; the tests count its entries.
	 */
	private static final String HISTORY = "causal_map.causal-map-history";

	private final MapTestSupport app = new MapTestSupport();
	private final Activity activity = new Activity("causal_map", "Causal Map");
	private CausalMapActivityViewController controller;
	private DefaultDrawingView drawing;

	@Before
	public void setUp() throws Exception {
		// New concepts must take their names from this expert map, as the refused "snow" command
		// below shows.
		final CausalMap expertMap = CausalMap.builder()
				.addEntity(Entity.builder("rain", 0, 0).build())
				.addEntity(Entity.builder("floods", 0, 0).build()).build();
		// A saved map is loaded at start; its concept is drawn once the screen has the map.
		StringWriter saved = new StringWriter();
		CausalMap.builder().addEntity(Entity.builder("sun", 700, 450).build()).build().writeXml(saved);
		// Becomes history entry one before the app starts, so each wait after an edit counts from
		// two.
		app.store.appendValue(HISTORY, saved.toString());
		app.start(new AbstractModule() {
			@Override
			protected void configure() {
				bind(CausalMap.class).annotatedWith(activity.getBindingAnnotation()).toInstance(expertMap);
			}
		}, new CausalMapActivityModule(activity));
		controller = app.injector.getInstance(
				Key.get(CausalMapActivityViewController.class, activity.getBindingAnnotation()));
		drawing = app.show(app.injector.getInstance(
				Key.get(CausalMapActivityView.class, activity.getBindingAnnotation())));
		// Waiting for "sun" at (700, 450) makes sure the screen has loaded the saved map before
		// any test edits it.
		MapTestSupport.awaitFigureAt(drawing, 700, 450);
	}

	@After
	public void tearDown() throws Exception {
		app.stop();
	}

	private static CausalMap read(String xml) throws Exception {
		return CausalMap.readXml(new StringReader(xml));
	}

	/** Add mode, a click at view (x, y), then "rain" picked in the dialog. */
	private CausalMap addRainAt(int x, int y) throws Exception {
		// The click places the concept and the dialog names it; the method then waits for the
		// second history entry and for the figure at the click, so that later clicks there hit it.
		controller.entityAddModeRequested();
		MapTestSupport.click(drawing, x, y);
		final JComboBox<?> names = MapTestSupport.awaitShowing(JComboBox.class);
		final AbstractButton add = MapTestSupport.button(names, "Add Concept");
		// Queued on the event thread and not waited on, so the test thread stays free to wait for
		// the history.
		SwingUtilities.invokeLater(() -> {
			names.setSelectedItem("rain");
			add.doClick();
		});
		CausalMap map = read(app.lastOf(app.awaitHistory(HISTORY, 2)));
		MapTestSupport.awaitFigureAt(drawing, x, y);
		return map;
	}

	@Test
	public void addingAConceptAtZoomTwoSavesItWhereTheUserClicked() throws Exception {
		// Ten zoom-in steps bring the view to zoom two, so a view point maps to half its
		// coordinates in the map.
		for (int i = 0; i < 10; i++) {
			controller.zoomInRequested();
		}
		CausalMap map = addRainAt(300, 200);

		// The click at (300, 200) is halved to (150, 100).
		assertEquals(new Point(150, 100), map.findEntityByName("rain").getCenter());
		// "sun" plus the new "rain".
		assertEquals(2, map.getEntities().size());
	}

	@Test
	public void addingAConceptFromTheDrawingPopupAtZoomTwoPlacesItUnderThePointer() throws Exception {
		for (int i = 0; i < 10; i++) {
			controller.zoomInRequested();
		}
		// A right-button press marked as a popup trigger, at view point (400, 300).
		MapTestSupport.post(drawing, MouseEvent.MOUSE_PRESSED, 400, 300, true);
		final JMenuItem item = MapTestSupport.awaitShowing(JMenuItem.class);
		assertEquals("Add floods here", item.getText());
		// The menu opens under the pointer.
		java.awt.Point menu = SwingUtilities.convertPoint(item.getParent(), 0, 0, drawing);
		// The menu's top-left corner, converted into drawing coordinates, must equal the press
		// point.
		assertEquals(new java.awt.Point(400, 300), menu);
		SwingUtilities.invokeLater(() -> item.doClick());

		CausalMap map = read(app.lastOf(app.awaitHistory(HISTORY, 2)));
		// At zoom two the press at (400, 300) becomes (200, 150).
		assertEquals(new Point(200, 150), map.findEntityByName("floods").getCenter());
	}

	@Test
	public void draggingAConceptSavesItsNewCentre() throws Exception {
		addRainAt(100, 100);

		// Four drag steps from (100, 100) to (160, 140); at the starting zoom view and map points
		// coincide.
		MapTestSupport.drag(drawing, 100, 100, 160, 140);

		// The drag moves the box's corner to whole pixels, so the new centre is within a pixel.
		Point center = read(app.lastOf(app.awaitHistory(HISTORY, 3))).findEntityByName("rain").getCenter();
		assertEquals(160, center.getX(), 1);
		assertEquals(140, center.getY(), 1);
	}

	@Test
	public void aClickSelectsWithoutMovingAndDeleteSavesTheMapWithoutTheConcept() throws Exception {
		addRainAt(100, 100);

		MapTestSupport.click(drawing, 100, 100);
		// Deletes the concept that the click selected.
		controller.deleteSelectedRequested();

		// The click adds no move entry: the delete is the third entry and the one before it is
		// still the map with the concept.
		List<String> history = app.awaitHistory(HISTORY, 3);
		// Entry two, just after the add, still holds "rain".
		assertNotNull(read(history.get(1)).findEntityByName("rain"));
		assertNull(read(history.get(2)).findEntityByName("rain"));
		// Only "sun" is left.
		assertEquals(1, read(history.get(2)).getEntities().size());
	}

	@Test
	public void aRefusedCommandLeavesTheMapFreeForAnotherEditor() throws Exception {
		EventBusService bus = app.injector.getInstance(EventBusService.class);
		// "snow" is not in the expert map, so the user's command is refused.
		bus.publish(new CausalMapCommandProtocol.AddEntityEvent(activity, Agent.forRole("user"), "snow", new Point(100, 100)));
		// Sent after the refused command; if the refusal had left the map held, this add would not
		// be saved and the wait for two entries would fail.
		bus.publish(new CausalMapCommandProtocol.AddEntityEvent(activity, Agent.forRole("teacher"), "rain", new Point(300, 300)));

		assertNotNull(read(app.lastOf(app.awaitHistory(HISTORY, 2))).findEntityByName("rain"));
	}

	@Test
	public void changingTheSignOfAMarkedLinkSavesItUnchecked() throws Exception {
		EventBusService bus = app.injector.getInstance(EventBusService.class);
		Agent user = Agent.forRole("user");
		bus.publish(new CausalMapCommandProtocol.AddEntityEvent(activity, user, "rain", new Point(100, 100)));
		bus.publish(new CausalMapCommandProtocol.AddEntityEvent(activity, user, "floods", new Point(300, 100)));
		// Entries so far: the one from setUp, rain and floods.
		CausalMap map = read(app.lastOf(app.awaitHistory(HISTORY, 3)));
		// The link uses entities read from the saved map, so their ids match the screen's.
		bus.publish(new CausalMapCommandProtocol.AddCausalLinkEvent(activity, user, map.findEntityByName("rain"),
				map.findEntityByName("floods"), CausalLink.Sign.INCREASE, "causes", new Point(200, 100), LinkConfidence.CORRECT));
		CausalLink link = read(app.lastOf(app.awaitHistory(HISTORY, 4))).getCausalLinks().iterator().next();

		// The link was saved with sign INCREASE and confidence CORRECT.
		bus.publish(new CausalMapCommandProtocol.ChangeCausalLinkEffectEvent(activity, user, link, CausalLink.Sign.DECREASE));

		CausalLink changed = read(app.lastOf(app.awaitHistory(HISTORY, 5))).findCausalLink(link.getId());
		assertEquals(CausalLink.Sign.DECREASE, changed.getSign());
		// Changing the sign resets the confidence to UNCHECKED.
		assertEquals(LinkConfidence.UNCHECKED, changed.getLinkConfidence());
	}
}
