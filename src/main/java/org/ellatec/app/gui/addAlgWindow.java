/*
 * Walks the user through adding one data module to the experiment, all inside the constructor. The
 * user picks a class name from a fixed list and names the module; the class is then built by
 * reflection and given a configuration from the master configuration or from its option defaults.
 * Each input port is wired to a port chosen from the main window's available inputs, and the
 * options editor runs last. The module reaches the main window only if every dialog is confirmed;
 * cancelling any step returns and drops it.
 */
package org.ellatec.app.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.ellatec.common.DataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModulePort;
import org.ellatec.common.config.OptionDefaultsConfiguration;

/**
 * Class which initiates windows for adding algorithms to experiments on the GUI
 */
@SuppressWarnings("serial")
public class addAlgWindow extends JDialog {
	final int COL = 15;
	/**
	 * Fully qualified class names offered in the chooser; each must be loadable by name and build
	 * a DataModule with a no-argument constructor.
	 */
	private Object[] mods = {
		"org.ellatec.app.module.BBExtractSeqDB",
		"org.ellatec.app.module.BBMapModule",
		"org.ellatec.app.module.BBMetaMapScore",
		"org.ellatec.app.module.BBMetaReadInfo",
		"org.ellatec.app.module.BBMetaRelScore",
		"org.ellatec.app.module.DiffSeqMine",
		"org.ellatec.app.module.DSMerge",
		"org.ellatec.app.module.HeatMapOut",
		"org.ellatec.app.module.HmmGen",
		"org.ellatec.app.module.IGTemporal",
		"org.ellatec.app.module.InSeqMongoDBMapReduce",
		"org.ellatec.app.module.MarkApplyToItems",
		"org.ellatec.app.module.MarkItemsByMeta",
		"org.ellatec.app.module.MarkItemsByMetaConstraint",
		"org.ellatec.app.module.MetaTimeInterval",
		"org.ellatec.app.module.MultiDimSeqFileIn",
		"org.ellatec.app.module.OutBinGraph",
		"org.ellatec.app.module.OutItemMetadata",
		"org.ellatec.app.module.OutItemMetadataAgg",
		"org.ellatec.app.module.OutSeqData",
		"org.ellatec.app.module.OutSeqPatternResults",
		"org.ellatec.app.module.PatternStatsByDS",
		"org.ellatec.app.module.PitchSeqPatternMine",
		"org.ellatec.app.module.ResultFilter",
		"org.ellatec.app.module.ResultHeatMapOut",
		"org.ellatec.app.module.ResultSort",
		"org.ellatec.app.module.SegmentCalcOut",
		"org.ellatec.app.module.SegmentFilter",
		"org.ellatec.app.module.SeqCondenseEvents",
		"org.ellatec.app.module.SeqFileIn",
		"org.ellatec.app.module.SeqFilter",
		"org.ellatec.app.module.SeqPatternFileIn",
		"org.ellatec.app.module.SeqPatternIFreq",
		"org.ellatec.app.module.SeqPatternMine",
		"org.ellatec.app.module.StateTransGraph",
	};
	private String className = null;
	private DataModule module = null;
	private String name = null;

	/**
	 * index is passed through unchanged to mainWindow.addAlg as the position of the new algorithm.
	 */
	public addAlgWindow(final int index) {
		// The keys of this map become the choices in every input combo box, and the chosen key is
		// mapped back to its ModulePort when connecting.
		HashMap<String, ModulePort> map = mainWindow.getInputs();
		Object[] posInputs = map.keySet().toArray();
		// Returns null when the dialog is cancelled, which skips everything below.
		className = (String) JOptionPane.showInputDialog(null, "Choose a Module", "Add Module", JOptionPane.DEFAULT_OPTION, null, mods, mods[0]);
		
		if (className!=null) {
			name = (String) JOptionPane.showInputDialog(null, "Name Module", "Add Module", JOptionPane.DEFAULT_OPTION, null, null, className);
			
			// checkName either returns a usable name or null, and null ends the constructor before
			// any module is built.
			if ((name = mainWindow.checkName(name)) == null)
				return;
			
			try {				
				///creates class and set up module config and name
				Class modClass = Class.forName(className);
				module = (DataModule) modClass.newInstance();
				// A class-specific section in the master configuration takes precedence; otherwise
				// the module starts from the defaults its own options declare.
				if (mainWindow.masterConfig.getConfiguration(className)!=null)
					module.setConfig(mainWindow.masterConfig.getConfiguration(className));
				else
					module.setConfig(new OptionDefaultsConfiguration(module.getConfigOpts()));
				// The name is set before wiring because input ports are looked up below as name +
				// "." + port name.
				module.setName(name);
				
				int in = 0;
				in = module.getNumPortsIn();

				///sets up inputs for module if it has inputs
				if (in!=0) {
					JPanel inputPane = new JPanel();
					inputPane.setLayout(new BorderLayout(0, 0)); 

					JSplitPane splitPane = new JSplitPane();
					JPanel left = new JPanel();
					JPanel right = new JPanel();
					left.setLayout(new GridLayout(0,1,0,0));
					right.setLayout(new GridLayout(0,1,0,0));
					splitPane.setRightComponent(right);
					splitPane.setLeftComponent(left);
					inputPane.add(splitPane, BorderLayout.CENTER);
					right.setPreferredSize(right.getSize());

					// Labels and combo boxes are added in the same order, so child i of left and
					// child i of right describe the same port.
					for (ModuleInputPort port : module.getPortsIn()) {
						JComboBox cBox = new JComboBox(posInputs);
						right.add(cBox);
						JLabel label = new JLabel(port.getPortName());
						left.add(label);
					}
					int result = JOptionPane.showConfirmDialog(null, inputPane , "Add Module: Set Inputs",	JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
					
					// Any result other than OK_OPTION (0), including closing the window, aborts
					// without adding the module.
					if (result != 0)
						return;

					for (int i = 0; i < in; i++) {
						String connectedPort = (String) ((JComboBox) right.getComponent(i)).getSelectedItem();
						String portName = ((JLabel) left.getComponent(i)).getText();
						// Reads pair i back by index and connects that port to the ModulePort
						// stored under the chosen key.
						module.getPortsInMap().get(module.getName() + "." + portName).makeConnection(map.get(connectedPort));
					}
				}
				///launches module editing window and config
				editModuleWindow editWindow = new editModuleWindow(module);
				
				// The module has already been wired at this point; if the options editor is
				// cancelled it is discarded rather than added.
				if (editWindow.run()) {
					module.setConfig(editWindow.getConfig());
					mainWindow.addAlg(new Algorithm(module), index);
					}
			}catch (ClassNotFoundException ex) {
				System.err.println(ex + " - " + className + ": Data module class in experiment must be package qualified and in class path.");
			}catch (InstantiationException ex) {
				System.err.println(ex + " - " + className + ": Data module class in experiment must be concrete.");
			}catch (IllegalAccessException ex) {
				System.err.println(ex + " - " + className + ": Data module class in experiment must have a no-argument constructor.");
			}catch (ClassCastException ex) {
				System.err.println(ex + " - " + className + ": Data module class in experiment must implement the org.ellatec.common.DataSource interface.");
			}catch (Exception ex){
				ex.printStackTrace();
				JOptionPane.showMessageDialog(null, "Invalid parameter input type detected. Algorithm not created.", "Invalid Input", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

}
