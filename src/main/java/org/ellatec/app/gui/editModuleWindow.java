package org.ellatec.app.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

import org.apache.commons.cli.Option;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationUtils;
import org.ellatec.common.DataModule;

/**
 * Class which initiates a window to confirm the configurations of the algorithms, including the ones set up by the default and the ones new added by the user
 */
public class editModuleWindow{
	final int COL = 15;
	private DataModule module = null;
	private Configuration config = null;
	private Configuration oldconfig = null;
	/**
	 * Long option names of required options left blank, and of values failing their constraint.
	 * Both are filled by runHelper.
	 */
	private LinkedList<String> empty = null;
	private LinkedList<String> invalid = null;
	private boolean existAdv = false;
	
	public editModuleWindow(DataModule mod) {
		module = mod;
		config = mod.getConfig();
		BaseConfiguration copy = new BaseConfiguration();
		copy.setDelimiterParsingDisabled(true);
		ConfigurationUtils.copy(config, copy);
		oldconfig = copy;
		empty = new LinkedList<String>();
		invalid = new LinkedList<String>();
	}

	public Configuration getConfig() {
		return config;
	}
	public Configuration resetConfig() {
		config = oldconfig;
		return oldconfig;
	}
	
	/**
	 * Returns true only after OK with every entry accepted. Returns false on any cancel or when
	 * there are no options.
	 */
	public boolean run() {
		final JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(0, 0));
		
		JSplitPane splitPane = new JSplitPane();
		splitPane.setEnabled(false);
		panel.add(splitPane, BorderLayout.CENTER);
		
		final JPanel lpanel = new JPanel();
		splitPane.setLeftComponent(lpanel);
		lpanel.setLayout(new GridLayout(0, 1, 0, 0));
		
		final JPanel rpanel = new JPanel();
		splitPane.setRightComponent(rpanel);
		rpanel.setLayout(new GridLayout(0, 1, 0, 0));
		rpanel.setPreferredSize(rpanel.getSize());
		
		Collection<Option> options = module.getConfigOpts().getOptions();
		if (options != null && options instanceof Collection) {
			for (Iterator iterator = options.iterator(); iterator.hasNext();) {			
				/// for each module configuration options, create a label and textbox
				Option opt = (Option) iterator.next();
				String lbl = opt.getArgName();
				JLabel label = new JLabel(lbl);
				// The label's name carries the long option name, which runHelper reads back as the
				// property key. The visible text is the arg name.
				label.setName(opt.getLongOpt());
			
				final JTextField text;
				// Prefills the current value. An unset option starts blank.
				if (config.getProperty(opt.getLongOpt()) != null)
					text = new JTextField(((config.getProperty(opt.getLongOpt())).toString()), COL);
				else {
					text = new JTextField(COL);
				}
				text.setToolTipText(opt.getDescription());
				///set unique advanced options invisible
				if (!module.getConfigOpts().isPrimary(opt.getLongOpt())){
					label.setVisible(false);
					text.setVisible(false);
					existAdv = true;
				}
				// Label i and field i describe the same option.
				lpanel.add(label);
				rpanel.add(text);
			}

			if (existAdv) {
				final JButton advBtn = new JButton("Advanced Options");
				panel.add(advBtn, BorderLayout.SOUTH);
				advBtn.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						// Reveals every row, hidden or not, and removes the button.
						advBtn.setVisible(false);
						for (Component c: lpanel.getComponents())
							c.setVisible(true);
						for (Component c: rpanel.getComponents())
							c.setVisible(true);
					}
				});
			}

			int result = JOptionPane.showConfirmDialog(null, panel , module.getClass().getSimpleName(), JOptionPane.OK_CANCEL_OPTION , JOptionPane.PLAIN_MESSAGE);

			if (result == JOptionPane.OK_OPTION) {
				// The config is rebuilt from the fields. Blank optional fields leave their option
				// unset.
				config.clear();
				
				runHelper(lpanel, rpanel);

				/// if any required options are empty or are of invalid format
				while (!invalid.isEmpty()||!empty.isEmpty()) {
					final JPanel panel2 = new JPanel();
					
					JSplitPane splitPane2 = new JSplitPane();
					splitPane2.setEnabled(false);
					panel2.add(splitPane2, BorderLayout.CENTER);
					
					final JPanel lpanel2 = new JPanel();
					splitPane2.setLeftComponent(lpanel2);
					lpanel2.setLayout(new GridLayout(0, 1, 0, 0));
					
					final JPanel rpanel2 = new JPanel();
					splitPane2.setRightComponent(rpanel2);
					rpanel2.setLayout(new GridLayout(0, 1, 0, 0));
					
					for (String longOpt : empty) {
						JLabel label = new JLabel(module.getConfigOpts().getOption(longOpt).getArgName());
						label.setName(longOpt);
						final JTextField text;
						// Prefills from masterConfig, not from the rejected input.
						if (mainWindow.masterConfig.getProperty(longOpt) != null)
							text = new JTextField(((mainWindow.masterConfig.getProperty(longOpt)).toString()), COL);
						else
							text = new JTextField(COL);
						text.setToolTipText(module.getConfigOpts().getOption(longOpt).getDescription());
							
						lpanel2.add(label);
						rpanel2.add(text);
					}
					for (String longOpt : invalid) {	
						JLabel label = new JLabel(module.getConfigOpts().getOption(longOpt).getArgName());
						label.setName(longOpt);
						final JTextField text;
						if (mainWindow.masterConfig.getProperty(longOpt) != null){
							text = new JTextField(((mainWindow.masterConfig.getProperty(longOpt)).toString()), COL);
						}else 
							text = new JTextField(COL);
						String tip = module.getConfigOpts().getOption(longOpt).getDescription();
						// Shows the constraint in the tooltip so the expected format is visible.
						if (module.getConfigOpts().hasConstraint(longOpt))
							tip+="\n"+module.getConfigOpts().getConstraint(longOpt).toString();
						text.setToolTipText(tip);
							
						lpanel2.add(label);
						rpanel2.add(text);
					}
						
					int result2 = JOptionPane.showConfirmDialog(null, panel2 , "Invalid Input", JOptionPane.OK_CANCEL_OPTION , JOptionPane.WARNING_MESSAGE);
					// Cancelling returns false and puts back the settings config had before.
					if (result2!=JOptionPane.OK_OPTION) {
						config.clear();
						ConfigurationUtils.copy(oldconfig, config);
						return false;
					}
					// Cleared before runHelper, so the lists hold only this round's failures.
					invalid.clear();
					empty.clear();					

					runHelper(lpanel2, rpanel2);
				}
				return true;
			}
				
		}
		return false;
	}
	
	/**
	 * a shared helper method for changing and retrieving the configs from GUI 
	 */
	private void runHelper(JPanel labels, JPanel txtfields) {

		// Field i is read under label i's long option name. Non-blank text is added only if it
		// meets any constraint. Blank text is kept for options whose default is blank (such as an
		// empty delimiter) and otherwise recorded only for required options. Rejected options
		// were never added, so later rounds do not duplicate them.
		for (int i=0; i<labels.getComponentCount(); i++){
			String longOpt = ((JLabel)labels.getComponent(i)).getName();

					Object input = ((JTextField)txtfields.getComponent(i)).getText();
					String text = (String)input;
					if (text.length() != 0 || "".equals(module.getConfigOpts().getDefault(longOpt))) {
						if (!module.getConfigOpts().hasConstraint(longOpt) || module.getConfigOpts().getConstraint(longOpt).check(text))
							config.addProperty(longOpt, text);
						else
							invalid.add(longOpt);
					}
					else 
						if(module.getConfigOpts().isAlgRequired(longOpt))
							empty.add(longOpt);
		}
	}

}
