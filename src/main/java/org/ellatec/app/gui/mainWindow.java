package org.ellatec.app.gui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.DefaultConfigurationBuilder;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.ellatec.app.cmdline.ExperimentCmdline;
import org.ellatec.app.module.HmmGen;
import org.ellatec.common.DataModule;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.ModulePort;
import org.ellatec.common.config.CLIConfiguration;
import org.ellatec.common.config.CommandLineExt;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionDefaultsConfiguration;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.common.config.PosixParserTolerant;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.hmm.HmmResult;

/**
 * Main ELLATEC frame. Most of its state is static (config, both list models, module maps), so the
 * static helpers act on the most recently built window.
 */
public class mainWindow {
	/**
	 * Replaced by getMasterConfig, so code holding the old reference will not see the parsed
	 * configuration.
	 */
	public static CombinedConfiguration masterConfig = new CombinedConfiguration();
	static CombinedConfiguration configNoOverride = new CombinedConfiguration();
	static CombinedConfiguration fileConfig = null;
	static CLIConfiguration cliConfig = null;
	static HierarchicalConfiguration overrideConfig = new HierarchicalConfiguration();
	static OptionDefaultsConfiguration defaultsConfig = null;
	private JFrame frame;
	private JMenuBar menuBar;
	private JMenu fileMenu;
	private JMenuItem clearWork;
	private static JTabbedPane tabbedPane;

	private JSplitPane splitPane;
	private JPanel DS_panel;
	private JPanel Work_panel;
	private JLabel lblDataSets;
	private JScrollPane DS_scroll;
	private JList DS_list;
	private static DefaultListModel model;
	private JPanel DS_btnPanel;
	private JButton btnLoad;
	private JLabel lblWorkspace;
	private JScrollPane Work_scroll;
	private JList Work_list;
	private static DefaultListModel model2;
	private JPanel Work_btnPanel;
	private static JButton btnAddMod;
	private static JButton btnRun;
	/**
	 * Keyed by module name and holds both data sets and workspace modules, so isNameTaken makes
	 * names unique across both lists.
	 */
	static HashMap<String, DataModule> upAlgs = new HashMap<String, DataModule>();
	/**
	 * Keyed by the exact string shown in Work_list (Algorithm.toString()). Two entries that show
	 * the same string share one key, and the later put overwrites the earlier.
	 */
	static HashMap<String, DataModule> modelToAlg = new HashMap<String, DataModule>();
	
	@SuppressWarnings("serial") 
	static ActionListener closeTab = new ActionListener() {
        public void actionPerformed(ActionEvent action) {
            // Relies on the close button sitting directly inside a Tab that was set as a tab
            // component.
            Tab t = (Tab)((JButton)action.getSource()).getParent();
            tabbedPane.removeTabAt(tabbedPane.indexOfTabComponent(t)); 
        }
    };

	private FocusListener focus = new FocusListener() {
		public void focusLost(FocusEvent evt) {

		}

		// Keeps a selection in at most one of the two lists at a time.
		public void focusGained(FocusEvent evt) {
			if (evt.getComponent() == DS_list)
				Work_list.clearSelection();
			
			else if (evt.getComponent() == Work_list)
				DS_list.clearSelection();	
			
			else
			{
				DS_list.clearSelection();	
				Work_list.clearSelection();	
			}
			
		}
	};

	/**
	 * Launch the application.
	 */
	public static void main(final String[] args) {
		
		
		// Configuration is parsed and the window is built on the event thread. getMasterConfig may
		// call System.exit, and other exceptions are only printed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// Parse command line arguments:
					mainWindow.getMasterConfig(args);
					// Instantiate main window:
					mainWindow window = new mainWindow();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	private mainWindow() {
		initialize();
		frame.setVisible(true);
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {

		// Data Set Panel Setup
		lblDataSets = new JLabel("Data Sets", SwingConstants.CENTER);
		model = new DefaultListModel();
		DS_list = new JList(model);
		DS_list.addFocusListener(focus);
		// mouse listener
		// left click on name -> focus
		// left double click on name -> view data set
		// right click on name -> pop up menu
		DS_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				@SuppressWarnings("rawtypes")
				JList list = (JList) evt.getSource();
				// Returns -1 when the list is empty. Otherwise it returns the nearest row, even
				// for clicks below the last one.
				int index = list.locationToIndex(evt.getPoint());
				// left click -> focus
				if (SwingUtilities.isLeftMouseButton(evt)
						&& evt.getClickCount() >= 1) {
					// Count >= 1 also covers the double click, so the row is selected before it is
					// displayed.
					list.setSelectedIndex(index);

				}
				// double left click -> view data set
				if (SwingUtilities.isLeftMouseButton(evt)
						&& evt.getClickCount() == 2 && index >= 0) {
					displayDS(index);
				}
				// right click -> pop up menu
				else if (SwingUtilities.isRightMouseButton(evt)
						&& list.isSelectedIndex(index)) {

					// Create pop up menu
					@SuppressWarnings("unused")
					dsPopupMenu dsPop = new dsPopupMenu(evt);
				}
			}
		});
		DS_scroll = new JScrollPane(DS_list);
		btnLoad = new JButton("Load");
		btnLoad.setToolTipText("Load new data set");
		DS_btnPanel = new JPanel();
		DS_btnPanel.add(btnLoad);
		DS_panel = new JPanel();
		DS_panel.setLayout(new BorderLayout(0, 0));
		DS_panel.add(lblDataSets, BorderLayout.NORTH);
		DS_panel.add(DS_scroll, BorderLayout.CENTER);
		DS_panel.add(DS_btnPanel, BorderLayout.SOUTH);

		// Work Space Panel Setup
		lblWorkspace = new JLabel("Workspace", SwingConstants.CENTER);
		model2 = new DefaultListModel();
		Work_list = new JList(model2);
		Work_list.addFocusListener(focus);
		Work_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				@SuppressWarnings("rawtypes")
				JList list = (JList) evt.getSource();
				int index = list.locationToIndex(evt.getPoint());
				// left click -> focus
				if (SwingUtilities.isLeftMouseButton(evt)
						&& evt.getClickCount() >= 1) {
					list.setSelectedIndex(index);
				}
				// double left click -> edit algorithm
				if (SwingUtilities.isLeftMouseButton(evt)
						&& evt.getClickCount() == 2 && index >= 0) {
					editAlg(index);
				} 
				// right click -> popup menu
				else if (SwingUtilities.isRightMouseButton(evt)
						&& list.isSelectedIndex(index)) {
					
					// Create pop up menu
					@SuppressWarnings("unused")
					workPopupMenu workPop = new workPopupMenu(evt);
				}
			}
		});
		Work_scroll = new JScrollPane(Work_list);
		btnAddMod = new JButton("Add Module");
		btnAddMod.setToolTipText("Add a module to workspace");
		btnRun = new JButton("Run");
		btnRun.setToolTipText("Run the modules");
		Work_btnPanel = new JPanel();
		Work_btnPanel.add(btnAddMod);
		Work_btnPanel.add(btnRun);
		Work_panel = new JPanel();
		Work_panel.setLayout(new BorderLayout(0, 0));
		Work_panel.add(lblWorkspace, BorderLayout.NORTH);
		Work_panel.add(Work_scroll, BorderLayout.CENTER);
		Work_panel.add(Work_btnPanel, BorderLayout.SOUTH);

		// Main panel setup
		splitPane = new JSplitPane();
		splitPane.setLeftComponent(DS_panel);
		splitPane.setRightComponent(Work_panel);
		
		// Tab Panel Setup
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		tabbedPane.addTab("Main", null, splitPane, null);
		
		// Menu Bar Setup
		clearWork = new JMenuItem("Clear Workspace");
		clearWork.addActionListener(new ActionListener() {
			
			@SuppressWarnings("unchecked")
			public void actionPerformed(ActionEvent ae) {
				//remove algs until Workspace is empty
				while(!model2.isEmpty()) {
					// Each call removes element 0, so the loop ends once model2 is empty.
					removeAlg(0);
				}
			}
		});
		
		fileMenu = new JMenu("File");
		fileMenu.add(clearWork);
		
		menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		
		// Frame setup
		frame = new JFrame("ELLATEC");
		frame.setBounds(100, 100, 450, 300);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setJMenuBar(menuBar);
		frame.getContentPane().add(tabbedPane, BorderLayout.CENTER);

		// Button Actions
		btnLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				@SuppressWarnings("unchecked")
				loadWindow ld = new loadWindow();
			}
		});

		btnAddMod.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				@SuppressWarnings("unchecked")
				addAlgWindow edit = new addAlgWindow(model2.size());
			}
		});

		btnRun.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				// Nothing runs when the workspace is empty.
				if (!model2.isEmpty())
					run();
			}
		});
	}
	
	///////////////////*** Methods ***///////////////////
	/**
	 * Runs a file input module and adds the resulting data set
	 * 
	 * @param mod - module that reads the dataset
	 */
	@SuppressWarnings("unchecked")
	public static void addDSFromFile(@SuppressWarnings("rawtypes") DataModule mod) {
		// The module is run before it is named or listed. If the run fails, it is never added.
		try {
			mod.run();
			String name = mod.getConfig().getProperty("in.seqfile.dataname").toString();
			mod.setName(name);
			Algorithm alg = new Algorithm(mod); // initialize module
			addDS(alg);
		} catch (Exception e) {
			e.printStackTrace();
			Object added = mod.getName();
			if (added != null && upAlgs.get(added) == mod && model.indexOf(added) >= 0)
				removeDS(model.indexOf(added));
			JOptionPane.showMessageDialog(null, "Error occured while trying to extract action sequence from file. ", "Invalid File", JOptionPane.WARNING_MESSAGE);
		}
	}

	private static void addDS(Algorithm alg) {	
		// A put with an existing name replaces that entry, so callers check names with checkName
		// first.
		upAlgs.put(alg.getModule().getName(), alg.getModule());
		model.addElement(alg.getModule().getName());
		btnAddMod.setEnabled(true);
	}

	/**
	 * Removes dataset from list and from HashMap of algs.
	 * 
	 * @param index
	 *            - index of data set in list
	 */
	public static void removeDS(int index) { 
		
		// Clearing the data and connections of every output port means modules that were wired to
		// this data set no longer reach it.
		try {
			//for each output port, one at a time..
			for (ModuleOutputPort port : upAlgs.get(model.elementAt(index)).getPortsOut()) {
				port.resetData(); //reset input data
				port.removeAllConnections(); //remove all connections to port
			}
		} catch (ELLATECException e) {
			e.printStackTrace();
		}
		
		// Must come after the port loop, which finds the module through model.elementAt(index).
		upAlgs.remove((String) model.elementAt(index)); 		
		model.remove(index);

		if (model.isEmpty()) {
		}
	}

	/**
	 * index is the insert position, from 0 to model2.size() inclusive.
	 */
	public static void addAlg(Algorithm alg, int index) {

		upAlgs.put(alg.getModule().getName(), alg.getModule());
		// The same string is both the visible list entry and the modelToAlg key.
		model2.add(index, alg.toString());
		modelToAlg.put(alg.toString(), alg.getModule());
		btnRun.setEnabled(true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void removeAlg(int index) {
		// Both lookups read model2.elementAt(index), so the list entry is removed last.
		upAlgs.remove(modelToAlg.get(model2.elementAt(index)).getName());
		modelToAlg.remove(model2.elementAt(index));
		model2.remove(index);

		if (model2.isEmpty()) {
			// addAlg enables the button again.
			btnRun.setEnabled(false);
		}
	}

	@SuppressWarnings("unchecked")
	public static void displayDS(int index) {
		String name = (String) model.get(index); //get name
		// The title is null because the Tab component set next shows the name.
		tabbedPane.addTab(null, null, new JScrollPane(new dsDisplay(name)), null); //create scroll pane~
		// addTab appends, so the new tab is at getTabCount()-1.
		tabbedPane.setTabComponentAt(tabbedPane.getTabCount()-1, new Tab(name));
	}

	public static void editAlg(int index) {
		
		// Editing can change toString(), so the key and the list text are refreshed afterwards.
		Algorithm tmp = new Algorithm (modelToAlg.get(model2.get(index))); 
		
		tmp.editModule();
		
		// The old key is still what model2 holds at index, so it must be removed before model2.set
		// overwrites it.
		modelToAlg.remove(model2.get(index));
		modelToAlg.put(tmp.toString(), tmp.getModule());
		model2.set(index, tmp.toString());
	}
	
	public static void insertAlg (int index) {
		@SuppressWarnings("unchecked")
		addAlgWindow addAlg = new addAlgWindow(index);
	}

	@SuppressWarnings("unchecked")
	private void run() {
		// Modules run in list order, top to bottom. An exception in one is reported, and the rest
		// still run.
		for (int i = 0; i < model2.size(); i++) {
			DataModule mod = modelToAlg.get(model2.get(i));
			try {
				// run alg
				Boolean noProblem = mod.run();
				//Warn if not executed correctly
				if (!noProblem) //if run returns false...
					JOptionPane.showMessageDialog(null, "Algorithm " + mod.getName() + " not executed. Input dataset or parameter not valid.", "Error", JOptionPane.ERROR_MESSAGE);


				//Tab output
				if (!(mod instanceof HmmGen)) { //if not a hidden markov model...
					for (@SuppressWarnings("rawtypes") ModulePort port : mod.getPortsOut()) {
						String name = port.getName();
						// Opens one tab per output port, titled with the port name.
						tabbedPane.addTab(null, new seqDisplay(port));
						tabbedPane.setTabComponentAt(tabbedPane.getTabCount()-1, new Tab(name));
					}
				} else { //if it's a Hmm
					Object tmp = ((HmmGen)mod).getResult();
					// instanceof is also false for null, so an HmmGen without a result opens no
					// tab.
					if (tmp != null && tmp instanceof HmmResult) {
						tabbedPane.addTab(null, new hmmDisplay((HmmResult)tmp));
						tabbedPane.setTabComponentAt(tabbedPane.getTabCount()-1, new Tab(((HmmResult)tmp).hmmName));
					}
				}
			} catch (ELLATECException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "Ellatec Exception, setPort/module.run: Algorithm " + mod.getName() + "not executed.", "Invalid Input", JOptionPane.ERROR_MESSAGE);
					
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "Algorithm " + mod.getName() + " not executed. Input dataset or parameter not valid.", "Error", JOptionPane.ERROR_MESSAGE);

			}
		}
		  
		// reset all ports for next run
		try {
			// Only workspace modules are reset; data sets that are only in upAlgs keep their port
			// data. Open seqDisplay tabs keep their text because it was copied when they were
			// built.
			for (Map.Entry<String, DataModule> mod : modelToAlg.entrySet()) {
				for (@SuppressWarnings("rawtypes") ModulePort port : mod.getValue().getPortsOut()) {
					port.resetData();
				}
			}
		} catch (ELLATECException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "All ModulePort data not properly reset.", "Data Reset Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns a hash map of the module ports & names ( ModulePort -> String )
	 * as long they are outputs of other modules
	 * 
	 * @return
	 */
	public static HashMap<String, ModulePort> getInputs() {
		// Keyed by port name. If two modules have ports with the same name, only one survives,
		// depending on HashMap order. A module whose ports cannot be read is skipped.
		HashMap<String, ModulePort> map = new HashMap<String, ModulePort>();
		// from each algorithim
		for (Map.Entry<String, DataModule> ent: upAlgs.entrySet()) {

			try {
				for (@SuppressWarnings("rawtypes") ModulePort port : ent.getValue().getPortsOut()) {
					map.put(port.getName(), port);
				}
			} catch (ELLATECException e) {
				e.printStackTrace();
			}
			

		}

		return map;
	}
	
	public static boolean isNameTaken(String name) {
		return upAlgs.containsKey(name);
	}
	
	public static String checkName(String name) {
		String tmp = name;
		// Prompts again while the name is empty or in use, showing the rejected name. The result
		// is null only if the user cancels. Example: with "seq" loaded, "seq" prompts until an
		// unused, non-empty name is given.
		while (tmp != null && (tmp.length() == 0 || isNameTaken(tmp))) {
			tmp = JOptionPane.showInputDialog(null, "\"" + tmp + "\" is already taken or invalid. Please choose a new name: ", "Invalid Name", JOptionPane.INFORMATION_MESSAGE);
		}
		return tmp;	
	}
	
	private static CombinedConfiguration getMasterConfig(
			final String[] args)
	{
		// Program invocation string passed to the command-line wrapper and CLIConfiguration.
		final String clStr = "java -jar ELLATEC.jar";
		final String PARAMStrConfigFilename = "configfile";
		final String PARAMStrConfigBasePath = "configbasepath";
		final String DEFAULTConfigBasePath = "config";
		
		String configBasePath = null, configFilename = null;

		// Parse the command line options --------------------------------------

		// Create an options object, which will store all accepted command line options
		OptionsExt runOpts;

		// Set up the options for the program
		{
			// Create the Options object
			OptionsExt ext = new OptionsExt();

			// Add an option with brief (short) and long descriptions
			ext.addOption("h", "help", false, "Show help.");
			
			// Add an option with brief (short) description only
			ext.addOption("?", false, "Show help.");

			// Allow option configuration file to be specified
			OptionBuilderExt.withLongOpt(PARAMStrConfigFilename);
			OptionBuilderExt.withDescription("Configuration file (path-qualified relative to current directory)");
			OptionBuilderExt.hasArg();
			OptionBuilderExt.withArgName("FILE");
			OptionBuilderExt.isRequired(false);
			OptionBuilderExt.isPrimary(true);
			OptionBuilderExt.withDefault(ExperimentCmdline.DEFAULTConfigFilename);
			ext.addOption(OptionBuilderExt.create());
			
			// Allow path for configuration files to be specified:
			OptionBuilderExt.withLongOpt(PARAMStrConfigBasePath);
			OptionBuilderExt.withDescription("Optional path to try (relative to current directory) for any configuration files specified in main configuration file");
			OptionBuilderExt.hasArg();
			OptionBuilderExt.withArgName("PATH");
			OptionBuilderExt.isRequired(false);
			OptionBuilderExt.isPrimary(false);
			OptionBuilderExt.withDefault(DEFAULTConfigBasePath);
			ext.addOption(OptionBuilderExt.create());

			runOpts = ext;
		}

		CommandLineParser parser = new PosixParserTolerant();
		CommandLineExt cl = null;
		
		try
		{		
			parser = new PosixParserTolerant();
			CommandLine oldCL = parser.parse(runOpts, args, false);

			// Wrap the CommandLine object, to get any default arguments
			cl = new CommandLineExt(oldCL, runOpts, clStr);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			System.err.println();
			System.err.println("ERROR: Could not parse command line arguments: " + e.getMessage());
			System.err.println();
			// Exits on parse failure, so cl is non-null from here on.
			System.exit(-1);
		}
		
		// Act on all of the command line arguments and options:
		try
		{
			boolean forceInput = false;
			try
			{
				configBasePath = cl.getOptionString(PARAMStrConfigBasePath, false, forceInput);
			}
			catch (IOException e)
			{
				Debug.println("WARNING: Could not get configuration base path from command line parameters.", Debug.normalLevel);
				e.printStackTrace();
			}

			// With no base path obtained, the relative directory "config" is used.
			if (configBasePath == null || configBasePath.isEmpty()) {
				Debug.println("WARNING: No configuration base path specified, so using default: \"" + DEFAULTConfigBasePath + "\".", Debug.verboseLevel);
				configBasePath = DEFAULTConfigBasePath;
			}
			
			// Read the configuration file:
			try
			{
				configFilename = cl.getOptionString(PARAMStrConfigFilename, true, forceInput);
			}
			catch (IOException e)
			{
				Debug.println("WARNING: Could not get configuration filename from command line parameters.", Debug.normalLevel);
				e.printStackTrace();
			}
			
			// Clear any previous configuration information (e.g., if this is the second run in the same Java virtual machine):
			masterConfig = new CombinedConfiguration();
			cliConfig = new CLIConfiguration(runOpts, clStr, args);
			defaultsConfig = new OptionDefaultsConfiguration(runOpts);
			overrideConfig = new HierarchicalConfiguration();

			// Parse the configuration file:
			DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
			builder.setConfigurationBasePath(configBasePath);
			builder.setFile(new File(configFilename));
			
			try
			{
				// A file that fails to load is ignored, and the run continues with the
				// command-line and default sources.
				fileConfig = builder.getConfiguration(true);
			}
			catch (ConfigurationException e)
			{ //don't do anything
			}
			
			// Sources are combined with overrides first and defaults last. The names are what
			// getConfiguration looks them up by.
			masterConfig.addConfiguration(overrideConfig, "OverrideConfig");
			masterConfig.addConfiguration(cliConfig, "CLIConfig");
			
			if (fileConfig != null)
			{
				masterConfig.addConfiguration(fileConfig);
			}
			
			masterConfig.addConfiguration(defaultsConfig, "DefaultsConfig");
			
			// Create a config object *without* the override config, so that it can be passed to modules for saving:
			configNoOverride = new CombinedConfiguration();
			
			if (cliConfig != null)
			{
				configNoOverride.addConfiguration(cliConfig, "CLIConfig");
			}
			
			if (fileConfig != null)
			{
				configNoOverride.addConfiguration(fileConfig);
			}
			
			if (defaultsConfig != null)
			{
				configNoOverride.addConfiguration(defaultsConfig, "DefaultsConfig");
			}

			// Exit normally if help is requested
			if (cl.hasOption('h') || cl.hasOption('?'))
			{
				System.exit(0);
			}
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			System.err.println();
			System.err.println("ERROR:  Parsing command line arguments: " + e.getMessage());
			System.err.println();
			System.exit(-1);
		}
		catch (Exception e)
		{
			// Any other failure while reading the configuration exits with -1, so the window never
			// opens.
			e.printStackTrace();
			System.err.println();
			System.err.println("ERROR:  Exception thrown during ELLATEC run: " + e.getMessage());
			System.err.println();
			System.exit(-1);
		}
		return masterConfig;
	}
	
}
