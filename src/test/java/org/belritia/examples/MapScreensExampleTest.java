/*
 * Opens a CSV store in a temporary folder, seeds it with a causal map of one entity, and starts
 * the example against that file. On the creator tab it adds a concept by clicking and naming it,
 * then renames it through its popup menu. It then saves the map to XML through the file chooser.
 * The file read back must hold both entities, with the renamed one at the click point.
 */
package org.belritia.examples;

import static org.junit.Assert.assertEquals;

import com.google.inject.Injector;
import com.google.inject.Key;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.belritia.caile.environments.local.CsvPersistenceService;
import org.belritia.caile.modules.causalmap.MapTestSupport;
import org.belritia.caile.modules.causalmap.controllers.CausalMapCreatorActivityViewController;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.Point;
import org.jhotdraw.draw.DefaultDrawingView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The causal-map creator as the example hosts it, on a store file that already holds a map.
 */
public class MapScreensExampleTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aConceptAddedByAFreeNameAndRenamedIsSavedAsXml() throws Exception {
		File storeFile = folder.newFile("store.csv");
		// The user, title and group strings only label the store.
		CsvPersistenceService store = new CsvPersistenceService(System.getProperty("user.name"), "map screens", "examples");
		store.open(storeFile);
		StringWriter saved = new StringWriter();
		CausalMap.builder().addEntity(Entity.builder("sun", 700, 450).build()).build().writeXml(saved);
		// The creator activity's name plus the history suffix is the key the map is seeded under,
		// before the example starts.
		store.appendValue(MapScreensExample.CREATOR.getName() + ".causal-map-history", saved.toString());

		// The store file's path is the only argument the example gets.
		Injector injector = MapScreensExample.start(new String[] {storeFile.getPath()});
		CausalMapCreatorActivityViewController controller = injector.getInstance(Key.get(
				CausalMapCreatorActivityViewController.class, MapScreensExample.CREATOR.getBindingAnnotation()));
		JTabbedPane tabs = MapTestSupport.awaitShowing(JTabbedPane.class);
		// The creator's drawing sits on tab index 1.
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
		DefaultDrawingView drawing = MapTestSupport.find(DefaultDrawingView.class, tabs.getSelectedComponent());
		// The stored map is drawn once the screen has it.
		MapTestSupport.awaitFigureAt(drawing, 700, 450);

		// Add mode is asked of the controller directly, so the next click on the drawing places
		// the new concept.
		controller.entityAddModeRequested();
		MapTestSupport.click(drawing, 200, 150);
		type("ice", "Add Entity");
		MapTestSupport.awaitFigureAt(drawing, 200, 150);

		// A press on the new concept opens its popup menu.
		MapTestSupport.post(drawing, MouseEvent.MOUSE_PRESSED, 200, 150, true);
		JMenuItem edit = MapTestSupport.find(JMenuItem.class, MapTestSupport.awaitShowing(JPopupMenu.class),
				i -> "Edit this concept".equals(i.getText()));
		// invokeLater leaves this thread free to wait for the name dialog that the click opens.
		SwingUtilities.invokeLater(() -> edit.doClick());
		type("ice sheets and glaciers", "Change Entity");
		// Only the longer name's box reaches x = 250, so the screen has the renamed map.
		MapTestSupport.awaitFigureAt(drawing, 250, 150);

		// Run later for the same reason: this thread must wait for the chooser.
		SwingUtilities.invokeLater(() -> controller.saveMapRequested());
		JFileChooser chooser = MapTestSupport.awaitShowing(JFileChooser.class);
		// The target file lives in the temporary folder, so it is removed with it.
		File xml = new File(folder.getRoot(), "map.xml");
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(xml);
			chooser.approveSelection();
		});
		// The save goes on after the chooser closes, before this runs.
		SwingUtilities.invokeAndWait(() -> {});

		CausalMap map = CausalMap.readXml(new FileReader(xml));
		assertEquals(2, map.getEntities().size());
		// The rename changes only the name; the centre stays at the clicked point.
		assertEquals(new Point(200, 150), map.findEntityByName("ice sheets and glaciers").getCenter());
	}

	/** Types the name into the showing name dialog and presses its button. */
	private static void type(String name, String buttonText) throws Exception {
		// Waits for the name dialog's text field before typing into it.
		JTextField field = MapTestSupport.awaitShowing(JTextField.class);
		SwingUtilities.invokeLater(() -> {
			field.setText(name);
			MapTestSupport.button(field, buttonText).doClick();
		});
	}
}
