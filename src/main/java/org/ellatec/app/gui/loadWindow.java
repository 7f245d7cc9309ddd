/*
 * Shows a file chooser as soon as the dialog is built and, only when an existing file is approved,
 * turns it into a new data set. It loads the sequence-file input module by class name and gives it
 * either the stored masterConfig entry or fresh defaults. The user then edits the module in
 * editModuleWindow, and the chosen name is checked with mainWindow.checkName. The module is run
 * and listed through mainWindow.addDSFromFile, and its config is appended to masterConfig. Any
 * exception along the way ends in a single warning dialog.
 */
package org.ellatec.app.gui;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.DataModule;
import org.ellatec.common.config.OptionDefaultsConfiguration;

@SuppressWarnings("serial")
public class loadWindow extends JDialog {
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public loadWindow() {
		setBounds(100, 100, 450, 300);
		JFileChooser fileChooser = new JFileChooser();	
		int returnVal = fileChooser.showDialog(this, "Load");
		// A typed file name that does not exist on disk ends the constructor silently, with no
		// warning.
		if ((returnVal == JFileChooser.APPROVE_OPTION) && fileChooser.getSelectedFile().exists()) {
			File file = fileChooser.getSelectedFile();

			Configuration config = null; //empty config for editModuleWindow		
			
			try {
				Class<?> modClass = Class.forName("org.ellatec.app.module.SeqFileIn");
				// newInstance needs a public no-argument constructor; a failure here goes to the
				// warning dialog below.
				DataModule module = (DataModule) modClass.newInstance();
				
				config = mainWindow.masterConfig.getConfiguration("org.ellatec.app.module.SeqFileIn");

				// Defaults and the chosen file's path and name are only filled in when
				// masterConfig has no "org.ellatec.app.module.SeqFileIn" entry. A stored entry is
				// used as it is.
				if (config == null) {
					config = new OptionDefaultsConfiguration(module.getConfigOpts());
					config.clearProperty("in.seqfile.filename");
					config.addProperty("in.seqfile.filename", file.getAbsolutePath());
					config.clearProperty("in.seqfile.dataname");
					config.addProperty("in.seqfile.dataname", file.getName());			
				}
				
				module.setConfig(config);
	
				editModuleWindow edit = new editModuleWindow(module); // build window with appropriate parameters..

				if (!edit.run()) { //if user hits cancel or x..
					return; //..don't add dataset
				}		
				
				config = edit.getConfig();
				
				// checkName keeps prompting until the name is non-empty and not a key of upAlgs.
				// It returns null if the user cancels a prompt, and then nothing is added. A
				// missing data name property throws here and shows the warning.
				String name = mainWindow.checkName(config.getProperty("in.seqfile.dataname").toString());
				if (name != null) {
					config.clearProperty("in.seqfile.dataname");
					config.addProperty("in.seqfile.dataname", name);
					module.setConfig(config);
					mainWindow.addDSFromFile(module);
					// Path and name are cleared only after addDSFromFile has run the module and
					// read the data name, so the config appended next carries no file-specific
					// values.
					config.clearProperty("in.seqfile.dataname");
					config.clearProperty("in.seqfile.filename");
					mainWindow.masterConfig.append(config);
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null, "Error occured while trying to extract action sequence from file. ", "Invalid File", JOptionPane.WARNING_MESSAGE);
			}
		}
	}
}
