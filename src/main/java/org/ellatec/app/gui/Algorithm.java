package org.ellatec.app.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.ellatec.common.DataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.ModulePort;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * An Algorithm wraps a DataModule and allows it to be edited
 */
public class Algorithm {
	private final DataModule module;

	public Algorithm(DataModule mod) {
		module = mod;
	}

	@Override
	public String toString() {
		// Produces "name(src.port, src2.port2) -> name.out1, name.out2". The arrow part is left
		// off when there are no outputs.
		String str = module.getName() + "(";
		// Null means no inputs or a lookup failure. Either way the parentheses stay empty.
		if (this.inputToString() != null)
			str += this.inputToString();
		str += ")";
		if (this.outputToString() != null)
			str += " -> " + this.outputToString();
		return str;
	}
	
	/**
	 * A method to list which inputs are connected to this Algorithm
	 * @return a String representing the list of inputs
	 */
	private String inputToString() {		
		try {
			// Inputs are listed by the module and port they are connected to, not by their own
			// names.
			Collection<ModuleInputPort> ports = module.getPortsIn();
			if (!ports.isEmpty()) {
				Iterator<ModuleInputPort> it = ports.iterator();
				ModuleInputPort port = it.next();
				// The first entry is added without a separator, so commas fall only between
				// entries.
				String str = port.getConnectedPort().getModName() + "."
						+ port.getConnectedPort().getPortName();
				while (it.hasNext()) {
					port = it.next();
					str += ", " + port.getConnectedPort().getModName() + "."
							+ port.getConnectedPort().getPortName();
				}
				return str;
			} else
				return null;
		} catch (ELLATECException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A method to list which output ports are connected to this Algorithm
	 * @return a String representing the list of outputs
	 */
	private String outputToString() {
		try {
			Collection<ModuleOutputPort> ports = module.getPortsOut();
			if (!ports.isEmpty()) {
				Iterator<ModuleOutputPort> it = ports.iterator();
				ModuleOutputPort port = it.next();
				// Outputs are listed by this module's own port names.
				String str = port.getModName() + "." + port.getPortName();
				while (it.hasNext()) {
					port = it.next();
					str += ", " + port.getModName() + "." + port.getPortName();
				}
				return str;
			} else
				return null;
		} catch (ELLATECException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A method for retrieving the DataModule that this Algorithm encapsulates
	 * @return the encapsulated DataModule
	 */
	public DataModule getModule() {
		return module;
	}

	/**
	 * A method which launches a dialog to edit this Module and its connections
	 */
	public void editModule() {
		// The input dialog appears only for modules with inputs. Cancelling it skips config
		// editing. Connections change only if the config dialog is confirmed.
		try {
			///set up inputs of Algorithm
			int result = 0;
			final JPanel lpanel = new JPanel();
			final JPanel rpanel = new JPanel();		
			HashMap<String, ModulePort> map = new HashMap<String, ModulePort>();
			if (!module.getPortsIn().isEmpty()) {
				// Dialog choices are the map's keys. The selected key is later looked up here to
				// get the port to connect.
				map = mainWindow.getInputs();
				Object[] posInputs = map.keySet().toArray();
				final JPanel inputPane = new JPanel();
				inputPane.setLayout(new GridLayout(0,1,0,0));
				
				JSplitPane splitPane = new JSplitPane();
				splitPane.setEnabled(false);
				inputPane.add(splitPane, BorderLayout.CENTER);
				splitPane.setLeftComponent(lpanel);
				lpanel.setLayout(new GridLayout(0,1,0,0));
				splitPane.setRightComponent(rpanel);
				rpanel.setLayout(new GridLayout(0,1,0,0));
				
				// Labels and boxes are added in the same order, so component i of each panel
				// refers to the same port.
				for (ModuleInputPort entry : module.getPortsIn()) {
					JComboBox cBox = new JComboBox(posInputs);
					// Preselects the current source. A name not among the choices leaves the box
					// on its first entry.
					cBox.setSelectedItem(entry.getConnectedPort().getName());
					rpanel.add(cBox);
					JLabel label = new JLabel(entry.getPortName());
					lpanel.add(label);
				}

				result = JOptionPane.showConfirmDialog(null, inputPane,
						"Set Inputs", JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.PLAIN_MESSAGE);
			}

			// 0 is OK_OPTION. It also stays 0 when no input dialog was shown.
			if (result != 0)
				return;
			///launches module editing window and config
			editModuleWindow editWindow = new editModuleWindow(module);

			// Connections are rewired only after the config is confirmed. Cancelling keeps the old
			// ones.
			if (editWindow.run()) {
				this.module.setConfig(editWindow.getConfig());
				for (int i = 0; i < module.getNumPortsIn(); i++) {
					String connectedPort = (String) ((JComboBox) rpanel.getComponent(i)).getSelectedItem();
					// Ports are keyed as "moduleName.portName".
					String portName = ((JLabel) lpanel.getComponent(i)).getText();
					module.getPortsInMap().get(module.getName() + "." + portName).makeConnection(map.get(connectedPort));
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing port, is reported with this one generic dialog.
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Invalid parameter input type detected. Please check the module parameters.", "Invalid Input", JOptionPane.ERROR_MESSAGE);
		}
	}

}
