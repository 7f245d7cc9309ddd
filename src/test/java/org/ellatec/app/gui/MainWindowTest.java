package org.ellatec.app.gui;

import static org.belritia.caile.modules.flowline.GuiDriver.all;
import static org.belritia.caile.modules.flowline.GuiDriver.button;
import static org.belritia.caile.modules.flowline.GuiDriver.onEdt;
import static org.belritia.caile.modules.flowline.GuiDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.belritia.caile.modules.flowline.GuiDriver;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the ELLATEC window as a user does (buttons, dialogs, lists, popup menus, tabs); needs a
 * display, e.g. xvfb-run. The window keeps its state in statics, so all tests share one window.
 */
public class MainWindowTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static JFrame frame;
	static File seqFile;

	@BeforeClass
	public static void startWindow() throws Exception {
		seqFile = new File(tmp.getRoot(), "students.csv");
		Files.write(seqFile.toPath(), ("id,sequence,grade\n" + "s1,a;b;c;a;b,7\n" + "s2,a;b;a;b;c,8\n" + "s3,a;c;b;a;b,8\n"
				+ "s4,c;c;a,9\n").getBytes(StandardCharsets.UTF_8));
		// no --configfile: the window must open without asking on the console
		mainWindow.main(new String[0]);
		frame = waitFor(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing() && "ELLATEC".equals(f.getTitle())) {
					return (JFrame) f;
				}
			}
			return null;
		});
	}

	@AfterClass
	public static void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	// ------------------------------------------------------------------ helpers

	static List<String> dialogTitles() {
		List<String> t = new ArrayList<String>();
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof JDialog) {
				t.add(((JDialog) w).getTitle());
			}
		}
		return t;
	}

	/** The showing dialog with this title that holds a component of the given type. */
	static JDialog dialog(String title, Class<? extends Component> holding) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && (title == null || title.equals(((JDialog) w).getTitle()))
						&& !all(holding, w).isEmpty()) {
					return (JDialog) w;
				}
			}
			return null;
		});
	}

	/** Clicks later on the event thread: the click may open a modal dialog. */
	static void click(AbstractButton b) {
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	static void ok(JDialog d) throws Exception {
		click(button(d, "OK"));
	}

	static JList<?> list(String label) {
		for (JLabel l : all(JLabel.class, frame)) {
			if (label.equals(l.getText())) {
				return all(JList.class, l.getParent()).get(0);
			}
		}
		throw new AssertionError("no list " + label);
	}

	static List<String> items(JList<?> l) throws Exception {
		return onEdt(() -> {
			List<String> out = new ArrayList<String>();
			for (int i = 0; i < l.getModel().getSize(); i++) {
				out.add(String.valueOf(l.getModel().getElementAt(i)));
			}
			return out;
		});
	}

	/** A mouse click on row index of the list, as the list's own listener receives it. */
	static void clickRow(JList<?> l, int index, int count, boolean right) throws Exception {
		SwingUtilities.invokeAndWait(() -> l.setSelectedIndex(index));
		Rectangle r = waitFor(() -> l.getCellBounds(index, index));
		MouseEvent e = new MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
				right ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK, r.x + 2, r.y + 2, count, right,
				right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
		SwingUtilities.invokeLater(() -> l.dispatchEvent(e));
	}

	static void popup(JList<?> l, int index, String item) throws Exception {
		clickRow(l, index, 1, true);
		JMenuItem mi = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				for (JMenuItem m : all(JMenuItem.class, w)) {
					if (m.isShowing() && item.equals(m.getText())) {
						return m;
					}
				}
			}
			return null;
		});
		click(mi);
	}

	/** Sets the option fields (label name = option key) of a module options dialog and confirms. */
	static void options(String title, String... keyValues) throws Exception {
		JDialog d = dialog(title, JTextField.class);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < keyValues.length; i += 2) {
				boolean set = false;
				for (JLabel l : all(JLabel.class, d)) {
					if (keyValues[i].equals(l.getName())) {
						Container labels = l.getParent();
						int row = java.util.Arrays.asList(labels.getComponents()).indexOf(l);
						Container fields = (Container) ((JSplitPane) labels.getParent()).getRightComponent();
						((JTextField) fields.getComponent(row)).setText(keyValues[i + 1]);
						set = true;
					}
				}
				assertTrue("no option " + keyValues[i], set);
			}
		});
		ok(d);
	}

	/** Load: choose the file and name the data set. */
	static void load(String name) throws Exception {
		click(button(frame, "Load"));
		JDialog chooserDialog = dialog(null, JFileChooser.class);
		JFileChooser chooser = all(JFileChooser.class, chooserDialog).get(0);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(seqFile);
			chooser.approveSelection();
		});
		options("SeqFileIn", "in.seqfile.dataname", name);
	}

	static String loadDataSet(String name) throws Exception {
		load(name);
		waitFor(() -> items(list("Data Sets")).contains(name));
		return name;
	}

	/** Add Module: choose the class, name it, wire its inputs (port names), set options. */
	static void addModule(String className, String name, String[] inputs, String... keyValues) throws Exception {
		click(button(frame, "Add Module"));
		addModuleDialogs(className, name, inputs, keyValues);
	}

	static void addModuleDialogs(String className, String name, String[] inputs, String... keyValues) throws Exception {
		JDialog choose = dialog("Add Module", JList.class);
		SwingUtilities.invokeAndWait(() -> all(JList.class, choose).get(0).setSelectedValue("org.ellatec.app.module." + className, true));
		ok(choose);
		JDialog naming = dialog("Add Module", JTextField.class);
		SwingUtilities.invokeAndWait(() -> all(JTextField.class, naming).get(0).setText(name));
		ok(naming);
		if (inputs.length > 0) {
			JDialog wiring = dialog("Add Module: Set Inputs", JComboBox.class);
			SwingUtilities.invokeAndWait(() -> {
				List<JComboBox> boxes = all(JComboBox.class, wiring);
				for (int i = 0; i < inputs.length; i++) {
					boxes.get(i).setSelectedItem(inputs[i]);
					assertEquals(inputs[i], boxes.get(i).getSelectedItem());
				}
			});
			ok(wiring);
		}
		options(className, keyValues);
		waitFor(() -> {
			for (String s : items(list("Workspace"))) {
				if (s.startsWith(name + "(")) {
					return true;
				}
			}
			return false;
		});
	}

	static JTabbedPane tabs() {
		return all(JTabbedPane.class, frame).get(0);
	}

	/** Text of the result tab with this title (the tab's Tab label); null if none. */
	static String tabText(String title) throws Exception {
		return waitFor(() -> {
			JTabbedPane t = tabs();
			for (int i = 1; i < t.getTabCount(); i++) {
				Component tc = t.getTabComponentAt(i);
				if (tc instanceof Tab && title.equals(all(JLabel.class, (Container) tc).get(0).getText())) {
					List<JTextArea> areas = all(JTextArea.class, (Container) t.getComponentAt(i));
					return areas.get(areas.size() - 1).getText();
				}
			}
			return null;
		});
	}

	static void run(int newTabs) throws Exception {
		int before = waitFor(() -> tabs().getTabCount());
		click(button(frame, "Run"));
		waitFor(() -> {
			List<String> t = dialogTitles();
			if (t.contains("Error") || t.contains("Invalid Input")) {
				fail("run reported an error: " + t);
			}
			return tabs().getTabCount() == before + newTabs;
		});
	}

	static void closeTabs() throws Exception {
		while (waitFor(() -> tabs().getTabCount()) > 1) {
			int n = tabs().getTabCount();
			GuiDriver.click((Container) onEdt(() -> tabs().getTabComponentAt(n - 1)), "x");
			assertEquals(n - 1, (int) waitFor(() -> tabs().getTabCount()));
		}
	}

	static void clearWorkspace() throws Exception {
		click(button(frame.getJMenuBar().getMenu(0).getPopupMenu(), "Clear Workspace"));
		waitFor(() -> items(list("Workspace")).isEmpty());
	}

	// ------------------------------------------------------------------ tests

	@Test
	public void loadDisplayRenameAndDeleteDataSets() throws Exception {
		loadDataSet("students");
		JList<?> ds = list("Data Sets");
		int row = items(ds).indexOf("students");

		// double click shows the data set in a new tab
		clickRow(ds, row, 2, false);
		String shown = tabText("students");
		assertTrue(shown, shown.contains("s4") && shown.contains("grade"));
		closeTabs();

		// a taken name is refused and asked again
		load("students");
		JDialog rename = dialog("Invalid Name", JTextField.class);
		SwingUtilities.invokeAndWait(() -> all(JTextField.class, rename).get(0).setText("students2"));
		ok(rename);
		waitFor(() -> items(ds).contains("students2"));

		popup(ds, items(ds).indexOf("students2"), "Delete");
		waitFor(() -> !items(ds).contains("students2"));
		assertTrue(items(ds).contains("students"));
	}

	@Test
	public void workspaceRunsFilterMiningPatternOutputAndHmm() throws Exception {
		String data = loadDataSet("grades");
		File patterns = new File(tmp.getRoot(), "patterns.csv");
		File hmmPng = new File(tmp.getRoot(), "hmm");
		addModule("SeqFilter", "older", new String[] { data + ".Dataset" }, "filter.seq.mdconstraint", "[grade = Integer: >= 8]");
		addModule("SeqPatternMine", "mine", new String[] { "older.Out" }, "spm.minsupport", "1");
		addModule("OutSeqPatternResults", "save", new String[] { "mine.Patterns" }, "out.seqresults.file.filename", patterns.getPath());
		addModule("HmmGen", "hmm", new String[] { data + ".Dataset" }, "hmm.hmmdraw.fname", hmmPng.getPath(),
				"hmm.hmminit.max_nb_states", "2", "hmm.hmminit.repeat", "1", "hmm.hmminit.hmm_name", "gradesHmm");
		assertEquals("older(" + data + ".Dataset) -> older.Out", items(list("Workspace")).get(0));

		// one tab per output port (older.Out, mine.Patterns; save has none) plus the HMM tab
		run(3);
		String filtered = tabText("older.Out");
		assertTrue(filtered, filtered.contains("s2") && filtered.contains("s3") && filtered.contains("s4"));
		assertFalse(filtered, filtered.contains("s1"));
		// a and c occur in all of s2, s3, s4 (a 2+2+1 times, c 1+1+2 times); b is not in s4
		String mined = tabText("mine.Patterns");
		String saved = new String(Files.readAllBytes(patterns.toPath()), StandardCharsets.UTF_8);
		for (String text : new String[] { mined, saved }) {
			assertTrue(text, text.contains("\na,1.6666666666666667,0.5773502691896257,5.0,3,1.0\n"));
			assertTrue(text, text.contains("\nc,1.3333333333333333,0.5773502691896257,4.0,3,1.0\n"));
			assertFalse(text, text.contains("\nb,"));
		}
		// the one-state HMM emits the item frequencies of all 18 events: a 7, b 6, c 5
		String hmm = tabText("gradesHmm");
		assertTrue(hmm, hmm.contains("HMM with 1 state(s)") && hmm.contains("a 0.389, b 0.333, c 0.278"));
		assertTrue(new File(hmmPng.getPath() + ".png").length() > 0);
		closeTabs();
		clearWorkspace();
	}

	@Test
	public void modulesAreEditedInsertedDeletedAndWorkspaceCleared() throws Exception {
		String data = loadDataSet("edits");
		clearWorkspace();
		addModule("SeqPatternMine", "spm", new String[] { data + ".Dataset" }, "spm.minsupport", "1");
		run(1);
		String all = tabText("spm.Patterns");
		closeTabs();

		// double click: rewire (same input) and raise the support
		JList<?> work = list("Workspace");
		clickRow(work, 0, 2, false);
		ok(dialog("Set Inputs", JComboBox.class));
		options("SeqPatternMine", "spm.minsupport", "0.5");
		// wait until the new configuration is in place, then run again: b (in 3 of 4) is now frequent
		waitFor(() -> "0.5".equals(mainWindow.modelToAlg.get(items(work).get(0)).getConfig().getString("spm.minsupport")));
		run(1);
		String more = tabText("spm.Patterns");
		assertFalse(all, all.contains("\nb,"));
		assertTrue(more, more.contains("\nb,"));
		closeTabs();

		// popup: insert a module above the first one, then delete the first one
		popup(work, 0, "Insert Alg Above");
		addModuleDialogs("MetaTimeInterval", "times", new String[] { data + ".Dataset" });
		assertTrue(items(work).get(0).startsWith("times("));
		assertTrue(items(work).get(1).startsWith("spm("));
		popup(work, 0, "Delete");
		waitFor(() -> items(work).size() == 1 && items(work).get(0).startsWith("spm("));

		clearWorkspace();
		assertFalse(button(frame, "Run").isEnabled());
	}
}
