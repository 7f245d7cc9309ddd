package org.ellatec.app.cmdline;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.DefaultConfigurationBuilder;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.ellatec.common.DataModule;
import org.ellatec.common.ModulePort;
import org.ellatec.common.config.CLIConfiguration;
import org.ellatec.common.config.CommandLineExt;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionDefaultsConfiguration;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.common.config.PosixParserTolerant;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ExperimentCmdline {
	
	/*
	 * Configuration names.
	 */
	public static final String PARAMStrConfigFilename = "configfile";
	public static final String PARAMStrConfigBasePath = "configbasepath";
	public static final String DEFCommandStr = "java -jar ELLATEC.jar";
	/**
	 * Regular expression matching a single comma or whitespace character.
	 */
	public static final String DEFColDelimEvRX = "[,\\s]";
	public static final String DEFAULTConfigBasePath = "config";
	public static final String DEFAULTConfigFilename = "ELLATEC.config";
	public static final String ROOTStrExp = "experimentdef";
	public static final String PARAMStrExpInclude = "include";
	public static final String PARAMStrDataSource = "source";
	public static final String PARAMStrDataTransform = "transform";
	public static final String PARAMStrDataAnalysis = "analysis";
	public static final String PARAMStrDataAnalysisDual = "analysisdual";
	public static final String PARAMStrDataOutput = "output";

	public static final String PARAMStrExpParams = "parameter";
	public static final String PARAMStrExpParamGroups = "parametergroup";
	
	/**
	 * Holds the raw arguments from main for any runExp call that is not given a CLIConfiguration.
	 */
	public static String[] clArgs = new String[0];
	public String clStr = DEFCommandStr;
	public String colDelimEvRX = DEFColDelimEvRX;

	protected Multimap<String,String> portNameConnMap = HashMultimap.create();
	protected HashMap<String,ModulePort> portMap = new HashMap<String,ModulePort>();


	
	protected CombinedConfiguration config = new CombinedConfiguration();
	protected CombinedConfiguration configNoOverride = new CombinedConfiguration();
	protected CombinedConfiguration fileConfig = null;
	protected CLIConfiguration cliConfig = null;
	protected OptionDefaultsConfiguration defaultsConfig = null;
	protected HierarchicalConfiguration overrideConfig = new HierarchicalConfiguration();
	
	protected String configBasePath = null;
	protected String configFilename = null;
	
	protected List<DataModule> sourceMods = new ArrayList<DataModule>();
	protected List<DataModule> transformMods = new ArrayList<DataModule>();
	protected List<DataModule> analysisMods = new ArrayList<DataModule>();
	protected List<DataModule> outputMods = new ArrayList<DataModule>();
	protected List<DataModule> allMods = new ArrayList<DataModule>();
	
	protected List<ExpParamStr> paramStrs = new ArrayList<ExpParamStr>();
	
	/**
	 * Built once at class load. makeRunOpts is called again elsewhere for fresh, independent
	 * option sets.
	 */
	public static OptionsExt runOpts = makeRunOpts();
	
	/**
	 * Command line options for running ELLATEC.
	 * 
	 * @return the command line options for running ELLATEC
	 */
	public static OptionsExt makeRunOpts(){

		OptionsExt runOpts = new OptionsExt();
		
		runOpts.addOption("?",false, "Show command line usage help.");
		
		// Each setting accumulates in the static builder until create() is called. The calls for
		// one option must therefore stay together and end with create.
		OptionBuilderExt.withLongOpt("help");
		OptionBuilderExt.withDescription("Show command line usage help if no argument provided, or else show help for module provided as argument.");
		OptionBuilderExt.hasOptionalArg();
		OptionBuilderExt.withArgName("MODULE");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);		
		runOpts.addOption(OptionBuilderExt.create("h"));
		
		
		OptionBuilderExt.withLongOpt(PARAMStrConfigFilename);
		OptionBuilderExt.withDescription("Configuration file (path-qualified relative to current directory)");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFAULTConfigFilename);
		// create() without a short name makes this option available only by its long name.
		runOpts.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrConfigBasePath);
		OptionBuilderExt.withDescription("Optional path to try (relative to current directory) for any configuration files specified in main configuration file");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("PATH");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTConfigBasePath);
		runOpts.addOption(OptionBuilderExt.create());
		
		
		return runOpts;
	}

	/**
	 * Run an experiment using any provided CLIConfiguration, primary config filename (configFilename) and
	 * base path for configuration files (configBasePath).
	 *   
	 * @param initCLIConfig initial Apache Common CLI Configuration object (if null, will revert to using command line parameters)
	 * @param onlyPrintHelp whether only help / command line usage information should be printed, and not to actually run the experiment
	 * @param configBasePath base path for configuration files
	 * @param configFilename primary configuration filename
	 * @return TRUE if the experiment was executed correctly (and in the correct execution mode), FALSE otherwise
	 * @throws ConfigurationException configuration error in the primary configuration file
	 * @throws ELLATECException ELLATEC error while executing
	 */
	public boolean runExp(CLIConfiguration initCLIConfig, boolean onlyPrintHelp, String configBasePath, String configFilename)
			throws ConfigurationException, ELLATECException {
		
		/*
		 * Get configuration filename and default option path.
		 */
		if ((configFilename != null) && !configFilename.isEmpty()) {
			this.configFilename = configFilename;
		} else {
			this.configFilename = DEFAULTConfigFilename;
		}
		
		// A null or empty base path falls back to the default "config".
		if (!((configBasePath != null) && !configBasePath.isEmpty())) {
			this.configBasePath = DEFAULTConfigBasePath;
		} else {
			this.configBasePath = configBasePath;
		}
		
		/*
		 * Build default configuration.
		 */
		this.config = new CombinedConfiguration();
		
		/*
		 * Read in commandline options.
		 */
		if (initCLIConfig != null){
			this.cliConfig = initCLIConfig;
		} else {
			try {
				// With no configuration passed in, the static clArgs set by main are parsed. A
				// parse error yields false rather than an exception.
				this.cliConfig = new CLIConfiguration(makeRunOpts(), this.clStr, clArgs);
			} catch (ParseException e) {
				// If there's a parsing error in the command line, just return false.
				return false;
			}
		}
		// Defaults come from the shared static option set, not from the freshly built options used
		// for parsing.
		this.defaultsConfig = new OptionDefaultsConfiguration(runOpts);
		
		/*
		 * Setup override HierarchicalConfiguration.
		 */
		this.overrideConfig = new HierarchicalConfiguration();
		
		/*
		 * Read in Commons Configuration default configuration XML file config data.
		 */
		DefaultConfigurationBuilder configbuilder = new DefaultConfigurationBuilder();
		configbuilder.setConfigurationBasePath(this.configBasePath);
		configbuilder.setFile(new File(this.configFilename));
		
		try {
			// true makes the builder load the sources declared in the definition file. A failure
			// here is reported and returns false instead of propagating.
			this.fileConfig = configbuilder.getConfiguration(true);
		} catch (ConfigurationException e) {
			e.printStackTrace();
			System.err.println();
			System.err.println("ERROR:  Configuration file (" + configFilename + ") could not be loaded correctly:  "
					+ e.getMessage());
			System.err.println();
			this.printHelp();
			return false;
		}

		
		
		
		/*
		 * Add configuration data to main and non-override configuration.
		 */
		this.config.addConfiguration(this.overrideConfig, "OverrideConfig");
		// Sources are combined in this order: override, command line, experiment file, then option
		// defaults. Earlier-added configurations come first for a key, so parameter values written
		// to the override configuration win over everything else, and defaults only fill gaps.
		this.config.addConfiguration(this.cliConfig, "CLIConfig");
		this.config.addConfiguration(this.fileConfig);
		this.config.addConfiguration(this.defaultsConfig,"DefaultsConfig");
		
		// This is the same stack without the override layer. Module creation receives it alongside
		// the override configuration, so the two can be consulted separately.
		this.configNoOverride = new CombinedConfiguration();
		this.configNoOverride.addConfiguration(this.cliConfig, "CLIConfig");
		this.configNoOverride.addConfiguration(this.fileConfig);
		this.configNoOverride.addConfiguration(this.defaultsConfig,"DefaultsConfig");
		
		
		/*
		 * Run all experiment configurations with the current config.
		 */
		List<HierarchicalConfiguration> expConfigs = this.config.configurationsAt(ROOTStrExp);

		// Returns true even when no "experimentdef" nodes exist, in which case nothing runs.
		runAllExperiments(expConfigs, onlyPrintHelp);

		return true;
	}

	/**
	 * Run every experiment definition in the list, following in-line included experiment definitions.
	 * 
	 * @param expConfigs experiment configurations to run
	 * @param onlyPrintHelp whether only help should be printed instead of running the experiments
	 */
	protected void runAllExperiments(List<HierarchicalConfiguration> expConfigs, boolean onlyPrintHelp) throws ConfigurationException, ELLATECException {
		for (HierarchicalConfiguration curExp : expConfigs){

			// configurationsAt on a combined configuration yields SubnodeConfiguration instances.
			// Any other HierarchicalConfiguration here fails with a ClassCastException.
			SubnodeConfiguration tempConfig = (SubnodeConfiguration) curExp;
			List<SubnodeConfiguration> subConfigs = tempConfig.configurationsAt(PARAMStrExpInclude);
			
			if (!subConfigs.isEmpty()){

				Debug.println("Experiment has in-line experiment configuration specification.", Debug.verboseLevel);

				DefaultConfigurationBuilder configbuilder = new DefaultConfigurationBuilder();
				// Only the first "include" node is used. Its root node is treated as a
				// configuration-definition document and built without loading anything more
				// (false). The experiments it defines are run recursively, and the including
				// experiment itself is not run.
				configbuilder.setRootNode(subConfigs.get(0).getRootNode());
				CombinedConfiguration addExpConfig = configbuilder.getConfiguration(false);

				List<HierarchicalConfiguration> addExps = addExpConfig.configurationsAt(ROOTStrExp);
				runAllExperiments(addExps, onlyPrintHelp);

				continue;
			}

			// Get the experimental parameter strings.
			this.paramStrs = ExpParamStr.createExpParamStrs(curExp.configurationsAt("parameterstr"));

			// Shortcut to help, which doesn't actually run the experiment.
			if (onlyPrintHelp){
				createModules(curExp);
				printHelp();
				// Help is printed for the first runnable definition only. This returns from the
				// current call, so an enclosing call handling an include continues with its
				// remaining definitions.
				return;
			}

			// Parse the experiment parameters.
			List<ExpParam> singleParams = ExpParam.createExpParams(curExp.configurationsAt(PARAMStrExpParams));
			List<ExpParamGroup> singleParamGrps = ExpParamGroup.createExpParamGroupSingles(singleParams);
			List<ExpParamGroup> params = ExpParamGroup.createExpParamGroups(curExp.configurationsAt(PARAMStrExpParamGroups));
			// Groups declared with "parametergroup" come first and single parameters are appended
			// after them. This order fixes the nesting of the run loops.
			params.addAll(singleParamGrps);

			// Run! 
			runExpParamGrps(curExp, params, 0);
		}
	}
	

	
	/**
	 * Entry point into Experiment Command-line application
	 * 
	 * Arguments as defined by makeRunOpts()
	 * 
	 * @param args
	 *            the command-line arguments
	 */
	public static void main(String[] args)
	{
		String filename = null;
		String basePath = null;

		Debug.println("*********************************************", Debug.quietLevel);
		Debug.println("***  Welcome to ELLATEC Experiment Runner   ***", Debug.quietLevel);
		Debug.println("*********************************************", Debug.quietLevel);

		// Setup outer ELLATEC
		ExperimentCmdline exp = new ExperimentCmdline();
		
		clArgs = args;

		boolean correctCompletion = true;

		CommandLineParser parser = new PosixParserTolerant();		
		CommandLineExt cl = null;
		try {
			parser = new PosixParserTolerant();
			CommandLine oldCL = parser.parse(makeRunOpts(), args, false);
			cl = new CommandLineExt(oldCL, makeRunOpts(), DEFCommandStr);		
		} catch (ParseException e) {
			e.printStackTrace();
			System.err.println();
			System.err.println("ERROR: Could not parse command line arguments: " + e.getMessage());
			System.err.println();
			exp.printHelp();
			System.exit(-1);
		}
		
		
		try
		{
			String optStr;
			
			/*
			 * Get options from CommandLineExt.
			 */
			boolean forceInput = false;
			
			/*
			 * Get base path.
			 */
			basePath = DEFAULTConfigBasePath;
			filename = DEFAULTConfigFilename;
			
			try {
				basePath = cl.getOptionString(PARAMStrConfigBasePath, false, forceInput);
			} catch (IOException e) {
				Debug.println("WARNING: Could not get configuration base path from command line parameters.", Debug.normalLevel);
				e.printStackTrace();
			}

			// A null or empty base path from the command line falls back to the default.
			if (basePath == null || basePath.isEmpty()){
				// Set default path if not specified.
				Debug.println("WARNING: No configuration base path specified, so using default: \"" + DEFAULTConfigBasePath + "\".", Debug.verboseLevel);
				basePath = DEFAULTConfigBasePath;
			}
			
			/*
			 * Get configuration filename.
			 */
			try {
				filename = cl.getOptionString(PARAMStrConfigFilename, true, forceInput);
			} catch (IOException e) {
				Debug.println("WARNING: Could not get configuration filename from command line parameters.", Debug.normalLevel);
				e.printStackTrace();
			}

			// A null or empty filename falls back to "ELLATEC.config".
			if (filename == null || filename.isEmpty()){
				// Set default filename if not specified.
				Debug.println("WARNING: No configuration file specified, so using default: \"" + DEFAULTConfigFilename + "\".", Debug.normalLevel);
				filename = DEFAULTConfigFilename;
			}
			
			/*
			 * Get Apache Common CLI Configuration object from command line parameters
			 */
			CLIConfiguration initCLIConfig = new CLIConfiguration(makeRunOpts(), DEFCommandStr, args);
			
			/*
			 * Help
			 */
			boolean onlyPrintHelp = false;
			// "-h MODULE" prints that module's options and exits. Bare help with no config file
			// prints general usage and exits. Bare help with a config file continues in help-only
			// mode so module options from that file can be listed.
			if ( cl.hasOption('h') || cl.hasOption('?')) {
				onlyPrintHelp = true;
				optStr = cl.getOptionString("help", false, forceInput);
				if ( (optStr != null) && !optStr.isEmpty() ){
					printHelp(optStr);
					System.exit(0);
				}
				if (!cl.hasOption(PARAMStrConfigFilename)){
					exp.printHelp();
					System.exit(0);
				}
			}

			// Main run!
			correctCompletion = exp.runExp(initCLIConfig, onlyPrintHelp, basePath, filename);

		} catch (ParseException e) {
			e.printStackTrace();
			System.err.println();
			System.err.println("ERROR:  Parsing command line arguments: " + e.getMessage());
			System.err.println();
			exp.printHelp();
			System.exit(-1);
		}  catch (ELLATECException e) {
			e.printStackTrace();
			System.err.println();
			System.err.println("ERROR:  General ELLATEC error: " + e.getMessage());
			System.err.println();
			exp.printHelp();
			System.exit(-1);
		} catch (ConfigurationException e) {
			e.printStackTrace();
			System.err.println();
			System.err.println("ERROR:  Could not build the configuration: " + e.getMessage());
			System.err.println();
			exp.printHelp();
			System.exit(-1);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println();
			System.err.println("ERROR:  Exception thrown during ELLATEC run: " + e.getMessage());
			System.err.println();
			exp.printHelp();
			System.exit(-1);
		}

		Debug.println("****  ELLATEC Experiment Runner Complete   ****", Debug.quietLevel);

		// runExp returning false (parse failure or unloadable configuration file) exits with -1.
		if (!correctCompletion) {
			System.exit(-1);
		}

		System.exit(0);

	}


	/**
	 * Prints the help page for ELLATEC
	 */
	protected void printHelp()
	{
		HelpFormatter help = new HelpFormatter();
		
		// After createModules, the command-line configuration also holds module options, so help
		// then lists them. Before any configuration exists, only the static run options are shown.
		if (this.cliConfig != null){
			help.printHelp(this.clStr, this.cliConfig.getOptions());
		} else {
			help.printHelp(this.clStr, runOpts);
		}
		
	}

	/*
	 * Prints the help page for ELLATEC with a certain module name (modName)
	 * 
	 */
	public static void printHelp(String modName)
	{
		HelpFormatter help = new HelpFormatter();
		DataModule mod = ExpModuleFactory.createModByClass(modName);
		
		help.printHelp(DEFCommandStr, "Parameter options for module \"" + modName + "\":" , mod.getConfigOpts(), "");
	}
	
	/**
	 * Run experiment.
	 * 
	 * @param curExp experimental configuration
	 * @throws ELLATECException 
	 * @throws ConfigurationException 
	 */
	protected void runExperiment(HierarchicalConfiguration curExp) throws ConfigurationException, ELLATECException {
		// Create all experimental modules.
		createModules(curExp);

		// Run all modules in order.
		Debug.println("----------Getting data from sources----------", Debug.quietLevel);
		// Stages run strictly in order: sources, then transforms, analyses and outputs. Within a
		// stage, modules run in the order the configuration lists them.
		runModules(this.sourceMods);

		Debug.println("-----Running data transformation modules-----", Debug.quietLevel);
		runModules(this.transformMods);

		Debug.println("--------Running data analysis modules--------", Debug.quietLevel);
		runModules(this.analysisMods);

		Debug.println("---------Running data output modules---------", Debug.quietLevel);
		runModules(this.outputMods);
	}

	/**
	 * 
	 * Create all experimental modules as described in the experimental configuration file, with
	 * parameter overrides and named input/outputs.  Do not yet run modules.
	 * 
	 * @param curExp experimental configuration to use
	 * @throws ConfigurationException 
	 * @throws ELLATECException 
	 */
	protected void createModules(HierarchicalConfiguration curExp) throws ConfigurationException, ELLATECException {
		// createModules runs once per parameter combination. All module lists, the port table and
		// the connection map are emptied so nothing carries over between runs.
		this.allMods.clear();
		this.sourceMods.clear();
		this.transformMods.clear();
		this.analysisMods.clear();
		this.outputMods.clear();
		this.portMap.clear();
		this.portNameConnMap.clear();
			
		this.sourceMods = ExpModuleFactory.createExpModules(curExp.configurationsAt(PARAMStrDataSource), this.overrideConfig, this.configNoOverride, this.configBasePath, this.portNameConnMap);
		this.allMods.addAll(this.sourceMods);
		
		this.transformMods = ExpModuleFactory.createExpModules(curExp.configurationsAt(PARAMStrDataTransform), this.overrideConfig, this.configNoOverride, this.configBasePath, this.portNameConnMap);
		this.allMods.addAll(this.transformMods);
		
		this.analysisMods = ExpModuleFactory.createExpModules(curExp.configurationsAt(PARAMStrDataAnalysis), this.overrideConfig, this.configNoOverride, this.configBasePath, this.portNameConnMap);
		this.allMods.addAll(this.analysisMods);
		
		this.outputMods = ExpModuleFactory.createExpModules(curExp.configurationsAt(PARAMStrDataOutput), this.overrideConfig, this.configNoOverride, this.configBasePath, this.portNameConnMap);
		this.allMods.addAll(this.outputMods);
		
		// NOTE: If there are no valid input/outputs for ELLATEC, the "allMods" could be empty.
		
		this.addModuleOptions(this.allMods);
		
		/*
		 * Build array of input and output named ports for source lookup.
		 */

		// Create set of module names to ensure that each name is unique.
		HashSet<String> modNames = new HashSet<String>();
		for (DataModule curMod : this.allMods){
			/*
			 * Ensure this module has a unique name.
			 */
			if (modNames.contains(curMod.getName())){
				throw new ELLATECException("ERROR: Multiple modules cannot have the same name: " + curMod.getName());		
			}
			modNames.add(curMod.getName());
			
			/*
			 * Insert available ports into link lookup table.
			 */
			this.portMap.putAll(curMod.getPortsInMap());
			// Port names share one table across all modules, so a later module's port overwrites
			// an earlier port with the same name.
			this.portMap.putAll(curMod.getPortsOutMap());
			
			/*
			 * Add default output port.
			 */
			ModulePort defOut = curMod.getDefOutPort();
			if (defOut != null){
				// The bare module name resolves to the default output port. This replaces any port
				// that is itself named like the module.
				this.portMap.put(curMod.getName(), defOut);
			}
		}

		/*
		 * Make all links once all modules have been created and dependencies assigned to connection
		 * structures.
		 */
		this.setupConns(this.portNameConnMap, this.portMap);

	}

	/**
	 * Make links between ELLATEC modules using a multi-map with each entry of a ({source port name},{target port name}) and a map of all named
	 * ports with the respective ModulePort.
	 * 
	 * @param connMap multi-map with entries of ({source port name},{target port name})
	 * @param ports map of all named ports
	 * @throws ELLATECException
	 */
	protected void setupConns(Multimap<String,String> connMap, Map<String,ModulePort> ports) throws ELLATECException {
		// Each entry is one link from a source port name to a target port name. The first missing
		// port or failed link throws, and links already made in this loop remain.
		for(Map.Entry<String, String> entry : connMap.entries())
		{
			String curSourceStr = entry.getKey();
			String curTargetStr = entry.getValue();

			ModulePort curSource = ports.get(curSourceStr);
			ModulePort curTarget = ports.get(curTargetStr);

			if (curSource == null){
				throw new ELLATECException("In connection (" + curSourceStr + " -> " + curTargetStr + "), no port was found with the name (" +
						curSourceStr + ").");
			}
			if (curTarget == null){
				throw new ELLATECException("In connection (" + curSourceStr + " -> " + curTargetStr + "), no port was found with the name (" +
						curTargetStr + ").");
			}

			if (!ModulePort.makeLink(curSource, curTarget)){
				throw new ELLATECException("Could not connect ports (" + curSourceStr + " -> " + curTargetStr + ").  Check connection " +
						"direction and that ports have the same data type.");
			}

		}
	}

	
	/**
	 * Takes a list of experimental parameter sets and recursively performs
	 * experiments for the full combination of parameter values.  
	 * 
	 * Note that this method has side-effects in that it modifies the override configuration
	 * of this object.
	 * 
	 * If this function is called with no parameters to test, it executes an experiment by
	 * calling the "runExperiment" method.
	 * 
	 * @param curExp experimental configuration to use
	 * @param params list of experimental parameters and groups of parameters
	 * @param index current index, should be set to 0 when first called for an experiment
	 * @throws ConfigurationException 
	 * @throws ELLATECException 
	 */
	protected void runExpParamGrps(HierarchicalConfiguration curExp, List<ExpParamGroup> params, int index) throws ConfigurationException, ELLATECException {

		// Base case, reached once per combination. Parameter groups with 2 and 3 values give 2 × 3
		// = 6 runs. An empty list runs the experiment exactly once.
		if (index >= params.size()){
			// Print experimental parameter info.
			Debug.println(Debug.quietLevel);
			Debug.println("----------Starting experimental run----------", Debug.quietLevel);
			Debug.printPrefix(Debug.quietLevel);
			Debug.print("Current experiment parameter settings: ", Debug.quietLevel);
			for (ExpParamGroup curParam : params){
				Debug.print(curParam.getParamStr(" ", " = ", ";", this.config), Debug.quietLevel);
			}
			Debug.println(Debug.quietLevel);
			for (ExpParamStr curParamStr : this.paramStrs){
				// Parameter strings are rewritten into the override configuration before every
				// run, after all parameter values for that combination have been set.
				this.overrideConfig.setProperty(curParamStr.getKey(), curParamStr.getString());
				Debug.println("Current experiment parameter string for module execution: " + curParamStr.getKey() + " = " + this.overrideConfig.getString(curParamStr.getKey(), "NO VALUE FOUND") , Debug.verboseLevel);
			}

			// Do experiment at end of recursion!
			runExperiment(curExp);
			Debug.println("----------Finished experimental run----------", Debug.quietLevel);
			Debug.println(Debug.quietLevel);
			
			return;
		}
		
		ExpParamGroup curParam = params.get(index);
		// The index must be reset here. This group is iterated again from its first value for
		// every value of each outer group, and would otherwise already be exhausted on the second
		// pass.
		curParam.resetValueIndex();
		
		// Each value is written into the override configuration before recursing, so index 0 is
		// the outermost loop and the last group varies fastest. The loop ends when the group
		// reports no further value.
		while(curParam.setNextValue(this.overrideConfig)){
			runExpParamGrps(curExp, params, index+1);			
		}
		
		
	}
	
	protected void runModules(List<DataModule> modules) throws ConfigurationException, ELLATECException {
		for (DataModule curModule : modules){
			/*
			 * Run module.
			 */
			curModule.run();

		}
	}
	
	/**
	 * Add module options from each module in a list to the main configuration and defaults configuration.
	 * 
	 * @param modules modules whose options are added
	 */
	protected void addModuleOptions(List<DataModule> modules) {
		for (DataModule curModule : modules){
			try {
				// A parse failure is only logged, so those options are missing from the
				// command-line layer. Their defaults are still added on the next line.
				this.cliConfig.addOptions(curModule.getConfigOpts());
			} catch (ParseException e) {
				e.printStackTrace();
				Debug.println("WARNING: The options for module " + curModule.getName() + " (" + curModule.getDefName() + ") could not be added to the configuration due to a parse exception: " + e.getMessage(), Debug.quietLevel);
			}
			this.defaultsConfig.addOptions(curModule.getConfigOpts());
		}
	}

}
