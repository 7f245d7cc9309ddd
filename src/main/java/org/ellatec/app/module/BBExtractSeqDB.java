/*
 * Reads Betty's Brain data from a MySQL database through BBMapDatabase and publishes it as a
 * Dataset on a single output port named "Data". makeRunOpts declares each configuration key with
 * its defaults and constraints, and setConfig copies the configured values into the instance
 * fields. getData opens the database and loads the SQL queries for the chosen version from a
 * tab-separated file. It then builds the dataset from either the actions or the events source,
 * names it, and closes the connection. runAlg wraps getData for the module framework, and a
 * configuration must be set, through setConfig or getData(Configuration), before getData() runs.
 */
package org.ellatec.app.module;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.configuration.Configuration;
import org.ellatec.bettysbrain.util.database.BBMapDatabase;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.DatasetBuilder;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.mdml.Taxonomy;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsConstraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

/**
 * BBMapDatabase is used to extract data from Betty's Brain MySQL
 * databases, while BBExtractSeqDB is the data module used for interacting with
 * this tool.
 * 
 */
public class BBExtractSeqDB extends AbstractDataModule { 
	/**
	 * Created in the constructor and registered in outPorts; runAlg stores the extracted Dataset
	 * here and getDefOutPort returns it.
	 */
	protected ModuleOutputPort outPort;

	//+++++++++++++++++++++++++++++++++++++++++++++++++
	// Object Variables (specific to this module)
	//+++++++++++++++++++++++++++++++++++++++++++++++++
	public static OptionsExt runOpts = makeRunOpts();
	// parameter keys
	public static final String PARAMStrDBhost  = "in.db.hostname";
	/**
	 * These keys serve two purposes: makeRunOpts registers them as long option names, and
	 * setConfig reads them from the Configuration, so renaming a key changes both at once.
	 */
	public static final String PARAMStrDBuser  = "in.db.username";
	public static final String PARAMStrDBpass  = "in.db.password";
	public static final String PARAMStrDBdatabase  = "in.db.database_name";
	public static final String PARAMStrDBDataName  = "in.db.dataset.name";
	public static final String PARAMStrDBquery = "in.db.queries.filename";
	public static final String PARAMStrDBversion = "in.db.queries.version";
	public static final String PARAMStrDBheadrows = "in.db.queries.headrows";
	public static final String PARAMStrDBversioncol = "in.db.queries.versioncol";
	public static final String PARAMStrDBtypecol = "in.db.queries.typecol";
	public static final String PARAMStrDBquerycol = "in.db.queries.querycol";
	public static final String PARAMStrDBmap = "in.db.bb.eventmap.filename";
	public static final String PARAMStrDBsource = "in.db.bb.source_type";
	public static final String PARAMStrDBactmetadata = "in.db.bb.get_action_metadata";
	public static final String PARAMStrDB_includeSubjectMetadata = "in.db.bb.include_subject_metadata";
	public static final String PARAMStrDB_taxonomyFilename = "in.db.taxonomy_filename";
	public static final String PARAMStrDB_taxonomySeparator = "in.db.taxonomy_separator";
	public static final String PARAMStrDB_dimensionSeparator = "in.db.dataset_dimension_separator";

	//parameter values
	public static final String PARAMStrDBsource_VAL_actions = "actions";
	/**
	 * getData compares datasetSource case-insensitively against the literals "actions" and
	 * "events", which equal these constants; changing a value here alone would desynchronise the
	 * option constraint from the dispatch in getData.
	 */
	public static final String PARAMStrDBsource_VAL_events = "events";
		
	//possible regular expressions used for delimination
	public static String queryColDelimRX = "[\\t]"; //delimination by tabs
	/**
	 * Both this pattern and queryColDelimRX split columns on a single tab; queryColDelimRX is
	 * passed to init_queries and this one to the event-map readers.
	 */
	public static String mapColDelimRX = "[\\t]"; //delimination by tabs
	/**
	 * Matches a line made of optional whitespace followed by '#' or '//' and anything after, so "
	 * # header" and "// note" are both treated as comment lines.
	 */
	public static String commentLineRX = "\\s*(#|//).*"; //default: comment lines start (after optional WS) with '#' or '//'

	//variables and values used by program
	protected String dbHost     = null;
	protected String dbUser     = null;
	protected String dbPass     = null;
	protected String dbName     = null;
	protected String datsetName = null;
	protected String queryFileStr    = null;
	protected String queryVersion    = null;
	/**
	 * setConfig fills these four with the same defaults as the options (1, 0, 1, 2), and
	 * init_queries uses them. With the defaults, one header row is skipped, and in a line like
	 * "v1<TAB>type<TAB>query..." column 0 holds the version, column 1 the type and column 2 onward
	 * the query.
	 */
	protected Integer headRows = null;
	protected Integer versionCol = null;
	protected Integer typeCol = null;
	protected Integer queryCol = null;
	protected String mapFileStr = null;
	/**
	 * Matched case-insensitively in getData to choose between the actions and events extraction
	 * paths; setConfig leaves it null when the key is absent.
	 */
	protected String datasetSource = null;
	/**
	 * Consulted only on the actions path, where it triggers create_action_metadata after the
	 * dataset is built.
	 */
	protected boolean getActionMetadata = false;
	protected boolean includeSubjectMetadata;
	/**
	 * A null or empty value makes getData use a single-dimension taxonomy instead of loading a
	 * file.
	 */
	protected String taxonomyFilename;
	/**
	 * Passed to Taxonomy.loadFileTax as the literal (non-regexp) separator between child nodes;
	 * setConfig reads it without a fallback.
	 */
	protected String taxonomySeparator;
	/**
	 * Used twice on the actions path: by Taxonomy.loadFileTax and by DatasetBuilder.create, so
	 * both agree on how item dimensions are joined.
	 */
	protected String dimensionSeparator;
	
	//+++++++++++++++++++++++++++++++++++++++++++++++++
	// Class Methods
	//+++++++++++++++++++++++++++++++++++++++++++++++++
	/**
	 * method to define all run time options
	 * @return OptionsExt options that can be supplied for this module
	 */
	public static OptionsExt makeRunOpts() {		
		// Each call builds a new OptionsExt. The settings given to OptionBuilderExt before each
		// create() describe that one option, so their order within a block matters. conGTE0
		// accepts numeric strings greater than or equal to 0, for example "0" or "3", and rejects
		// "-1".
		OptionsExt runOpts = new OptionsExt();

		// contraints header rows, version column, query column
		Constraint<String> conGTE0 = new OrConstraint<String>(new GreaterThanStrNumConstraint(0),
                                                      new EqualsStrNumConstraint(0));
		// .................................................................
		OptionBuilderExt.withLongOpt(PARAMStrDBhost);
		// Primary and required, but defaults to localhost, so a configuration may omit it.
		OptionBuilderExt.withDescription("Hostname (IP address) of MySQL database.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("IP");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("localhost");
		runOpts.addOption(OptionBuilderExt.create());
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDBuser);
		OptionBuilderExt.withDescription("Username for access to MySQL database.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("USER");	
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("root");
		runOpts.addOption(OptionBuilderExt.create()); 
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDBpass);
		OptionBuilderExt.withDescription("Password for access to MySQL database.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("PASSWORD");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		// Unlike the host and user options, the password has no default, so it must be supplied.
		runOpts.addOption(OptionBuilderExt.create());
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDBdatabase);
		OptionBuilderExt.withDescription("Name of source database to use.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("NAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		runOpts.addOption(OptionBuilderExt.create());
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDBDataName);
		OptionBuilderExt.withDescription("NAME to give the output dataset.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("NAME");
		// Optional; when absent, setConfig leaves datsetName null and getData passes that null to
		// setName.
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		runOpts.addOption(OptionBuilderExt.create()); 
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDBquery);
		OptionBuilderExt.withDescription("Input FILE containing the SQL queries.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		runOpts.addOption(OptionBuilderExt.create());
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDBversion);
		OptionBuilderExt.withDescription("Version of the database to select the SQL queries (in the file specified by " + PARAMStrDBquery + " parameter).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STRING");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		runOpts.addOption(OptionBuilderExt.create());
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDBheadrows);
		OptionBuilderExt.withDescription("Number of header rows to ignore (in the file specified by " + PARAMStrDBquery + " parameter).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("ROWS");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		// The default of one header row matches the fallback of 1 used by setConfig.
		OptionBuilderExt.withDefault("1");
		OptionBuilderExt.withConstraint(conGTE0);
		runOpts.addOption(OptionBuilderExt.create());
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDBversioncol);
		OptionBuilderExt.withDescription("Column (0-based) containing database version (in the file specified by " + PARAMStrDBquery + " parameter).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("0");
		OptionBuilderExt.withConstraint(conGTE0);
		runOpts.addOption(OptionBuilderExt.create());
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDBtypecol);
		OptionBuilderExt.withDescription("Column (0-based) containing SQL Type (in the file specified by " + PARAMStrDBquery + " parameter).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("1");
		OptionBuilderExt.withConstraint(conGTE0);
		runOpts.addOption(OptionBuilderExt.create());
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDBquerycol);
		// The query column is read from this index to the end of the line, so the default values
		// after the query stay attached to it.
		OptionBuilderExt.withDescription("Column (0-based) containing queries (in the file specified by " + PARAMStrDBquery + " parameter), followed by default values until end of line.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("2");
		OptionBuilderExt.withConstraint(conGTE0);
		runOpts.addOption(OptionBuilderExt.create());
		// .................................................................
		OptionBuilderExt.withLongOpt(PARAMStrDBmap);
		OptionBuilderExt.withDescription("Input FILE containing event to action mappings.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		runOpts.addOption(OptionBuilderExt.create());
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDBsource);
		OptionBuilderExt.withDescription("Source from which to create a Dataset. (SRC=\"" + PARAMStrDBsource_VAL_actions + "\" OR \"" + PARAMStrDBsource_VAL_events + "\".)");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SRC");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(PARAMStrDBsource_VAL_actions);
		Constraint<String> conSrc = new OrConstraint<String>(new EqualsConstraint(PARAMStrDBsource_VAL_actions),
																											 new EqualsConstraint(PARAMStrDBsource_VAL_events));
		// Only "actions" or "events" pass this constraint, matching the two branches in getData.
		OptionBuilderExt.withConstraint(conSrc);
		runOpts.addOption(OptionBuilderExt.create());
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDBactmetadata);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to add metadata containing Action objects to events.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		// The option defaults to "TRUE", but setConfig falls back to false when the key is missing
		// from the Configuration.
		OptionBuilderExt.withDefault("TRUE");
		runOpts.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrDB_includeSubjectMetadata);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to add subject metadata to each Sequence.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("TRUE");
		runOpts.addOption(OptionBuilderExt.create());
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDB_taxonomyFilename);
		OptionBuilderExt.withDescription("Name of the Taxonomy file to use. If no filename is specified, a single-dimension taxonomy is used.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(false);
		// Optional yet marked primary; leaving it out selects the single-dimension taxonomy in
		// getData.
		OptionBuilderExt.isPrimary(true);
		runOpts.addOption(OptionBuilderExt.create());
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDB_taxonomySeparator);
		OptionBuilderExt.withDescription("Non-regexp separator between child nodes in a taxonomy file.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STRING");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		// This default exists only in the option definition; setConfig calls getString without a
		// fallback for this key.
		OptionBuilderExt.withDefault(",");
		runOpts.addOption(OptionBuilderExt.create());		
		
		// ............................................
		OptionBuilderExt.withLongOpt(PARAMStrDB_dimensionSeparator);
		OptionBuilderExt.withDescription("Separator to be used between item dimensions in the dataset.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STRING");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		// Matches the "-" fallback that setConfig uses for the dimension separator.
		OptionBuilderExt.withDefault("-");
		runOpts.addOption(OptionBuilderExt.create());
		// .................................................................

		return runOpts;
	}
	
	//+++++++++++++++++++++++++++++++++++++++++++++++++
	// Constructors
	//+++++++++++++++++++++++++++++++++++++++++++++++++
	/**
	 * Constructor which sets up the output port of this module.
	 */
	public BBExtractSeqDB() {
		// The port advertises Dataset as its data type, so the value runAlg stores must be a
		// Dataset or null.
		outPort   = new ModuleOutputPort(this, "Data",   Dataset.class);

		//Add output port.
		this.outPorts.add(outPort);
	}

	//+++++++++++++++++++++++++++++++++++++++++++++++++
	// Commons Configuration-Related Overridden Methods
	//+++++++++++++++++++++++++++++++++++++++++++++++++
	/**
	 * returns the OptionsExt of all options specifically defined for this module
	 * these Options are used to check integrity of config.
	 * NOTE: This does not include entries to Module or its superclass objects
	 */
	public OptionsExt getConfigOpts() {
		// Returns a newly built set each call rather than the static runOpts field.
		return makeRunOpts();
	}
	/**
	 * set configuration file (override method from AbstractModule)
	 * @param config the config file associated with this module
	 */
	public void setConfig(Configuration config) {
		// Storing config in the inherited field is what lets getData() pass its null check; the
		// remaining lines copy each key into a field with the fallbacks shown.
		this.config  = config;
		dbHost = config.getString (PARAMStrDBhost, null); 
		dbUser = config.getString (PARAMStrDBuser, null); 
		dbPass = config.getString (PARAMStrDBpass, null); 	
		dbName = config.getString (PARAMStrDBdatabase, null); 
		datsetName = config.getString(PARAMStrDBDataName, null);
		queryFileStr = config.getString(PARAMStrDBquery, null);
		queryVersion = config.getString(PARAMStrDBversion, null);
	    // The integer fallbacks mirror the option defaults, so a Configuration without these keys
	    // behaves like one holding the defaults.
	    headRows = config.getInt(PARAMStrDBheadrows, 1);
	    versionCol = config.getInt(PARAMStrDBversioncol, 0);
	    typeCol = config.getInt(PARAMStrDBtypecol, 1);
	    queryCol = config.getInt(PARAMStrDBquerycol, 2);
	    mapFileStr = config.getString(PARAMStrDBmap, null);
	    datasetSource = config.getString(PARAMStrDBsource, null);
	    // A missing key yields false here, not the "TRUE" default declared for the option.
	    getActionMetadata = config.getBoolean(PARAMStrDBactmetadata, false);
	    includeSubjectMetadata = config.getBoolean(PARAMStrDB_includeSubjectMetadata, false);
	    taxonomyFilename = config.getString(PARAMStrDB_taxonomyFilename, null);
	    // No fallback is given, unlike the other string keys.
	    taxonomySeparator = config.getString(PARAMStrDB_taxonomySeparator);
	    dimensionSeparator = config.getString(PARAMStrDB_dimensionSeparator, "-");
	}

	//+++++++++++++++++++++++++++++++++++++++++++++++++
	// Processing Methods
	//+++++++++++++++++++++++++++++++++++++++++++++++++  

	/**
	 * public routine that executes this class externally provided config file
	 * @throws ELLATECException 
	 */
	public Dataset getData(Configuration config) throws ELLATECException {
		// A null argument keeps whatever configuration was set earlier instead of clearing it.
		if (config != null) setConfig(config);
		return getData();
	}

	/**
	 * actual routine that loads, processes data from the Betty's Brain database.
	 * 
	 */
	public Dataset getData() throws ELLATECException {
		// Guards against running before setConfig; the fields would otherwise still hold their
		// initial nulls.
		if (config == null) throw new ELLATECException("ERROR in BBExtractSeqDB.getData():  No configuration set.");

		Dataset data = null;
		try {
		    // The inner try/finally starting below closes this connection whether extraction
		    // succeeds or throws.
		    BBMapDatabase db    = new BBMapDatabase(dbHost,dbUser,dbPass,dbName);
		    try {
		    	// Queries must be loaded before either report method runs, since both extraction
		    	// paths execute them.
		    	db.init_queries(queryFileStr,queryVersion,headRows,queryColDelimRX,versionCol,typeCol,queryCol);
			    
			    if (datasetSource.equalsIgnoreCase("actions")) {
			    	Debug.println("Creating Betty's Brain dataset from database \"" + dbName + "\" using actions table (query version = " + queryVersion + ").", Debug.normalLevel);
			    	
			    	Taxonomy tax;
			    	// A taxonomy with one dimension and fixed key/root names is used when no
			    	// taxonomy file is configured.
			    	if (taxonomyFilename == null || taxonomyFilename.isEmpty()) {
			    		tax = Taxonomy.newSingleDimension("defaultPrimaryKey", "defaultPrimaryRoot");
			    	} else {
			    		tax = Taxonomy.loadFileTax(new File(taxonomyFilename), taxonomySeparator, dimensionSeparator);
			    	}
			    	
					// The builder is created with the same dimensionSeparator the taxonomy used,
					// and the event map file is read with the tab and comment patterns.
					data = db.report_action_seq(DatasetBuilder.create(tax,dimensionSeparator), mapFileStr, mapColDelimRX, commentLineRX, includeSubjectMetadata);
					if (getActionMetadata) {
						Debug.println("Creating Action metadata in Betty's Brain dataset.", Debug.quietLevel);
						// Adds metadata to the already built dataset in place, so it must follow
						// report_action_seq.
						db.create_action_metadata(data);
					}
				} else if (datasetSource.equalsIgnoreCase("events")) {
					Debug.println("Creating Betty's Brain dataset from database \"" + dbName + "\" using events table (query version = " + queryVersion + ").", Debug.normalLevel);
					// The events path uses no taxonomy or builder and ignores both metadata flags.
					data = db.report_action_seq_from_events(mapFileStr, mapColDelimRX, commentLineRX);	
				}
			    
			    //set dataset name:
				data.setName(this.datsetName);
		    } finally {
			    // Runs on success and on every exception thrown inside the inner try, so the
			    // connection is released before the outer catch blocks log and rethrow.
			    db.close();
			    db = null;
		    }
		}
		catch (IOException ioe) {
			// Only the message is carried into the ELLATECException; the original exception is not
			// attached.
			System.err.println("ERROR in BBExtractSeqDB.getData():  Problem in IO with reading support files while extracting action sequence from Betty's Brain database: " + ioe.getMessage());
			// Converts the IOException into the module's checked exception type so that callers
			// such as runAlg only handle ELLATECException.
			throw new ELLATECException("ERROR: IOException in BBExtractSeqDB.getData(): " + ioe.getMessage());
	    }
		catch (ELLATECException le) {
	    	// Caught separately so it is logged with its own message and passes through without
	    	// being wrapped again.
	    	System.err.println("ERROR in BBExtractSeqDB.getData():  General ELLATEC error while extracting action sequence from Betty's Brain database: " + le.getMessage());
	    	// The error is rethrown unchanged after logging, so callers see the original
	    	// ELLATECException.
	    	throw le;
	    }
		catch (SQLException sqle) {
		    System.err.println("ERROR in BBExtractSeqDB.getData():  SQL exception while extracting action sequence from Betty's Brain database: " + sqle.getMessage());
		    // SQLExceptions are handled the same way: their message is logged to stderr and
		    // carried into a new ELLATECException.
		    throw new ELLATECException("ERROR: SQLException in BBExtractSeqDB.getData(): " + sqle.getMessage());
		}
		
		// A null result only logs a warning; the method still returns null rather than throwing.
		if (data == null) {
			Debug.println("WARNING in BBExtractSeqDB.getData(): Unable to load dataset from database", Debug.quietLevel);
		}

		return data;
	}

	/**
	 * RESET MODULE TO INITIALIZED STATE
	 * @see AbstractModule#resetState()
	 */
	protected void resetState() {
	}

	/**
	 * method called when module is started -
	 * basically a wrapper which calls getData() of this class
	 * and returns true if successful
	 * @returns false when inputs or outputs fail their checks or getting the data throws
	 */
	protected Boolean runAlg() throws ELLATECException {
		//check whether to cancel
		if (!checkInputs()) {
			// When the input check fails, getData is never called and the output port keeps its
			// previous data.
			Debug.println("WARNING Cancelling execution of " + getName() + "(" + getDefName() + ") module.", Debug.quietLevel);
			return false;
		}

		try {
			Dataset outData = getData();
			// Data is placed on the port before checkOutputs runs, so that check sees the new
			// dataset.
			outPort.setData(outData);
		}
		catch (ELLATECException le) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw an exception while attempting to get data" , Debug.quietLevel);
			// The exception is printed and converted into a false return, so it does not propagate
			// to the framework.
			le.printStackTrace();
			return false;
		}
		if (!checkOutputs()) {
			return false;
		}
		return true;
	}
	/**
	 * method that returns the data module's default primary InputPort
	 */
	@Override
	public ModuleInputPort getDefInPort() {
		// The module is a pure source with no input port, so there is no default input to return.
		return null;
	}	
	/**
	 * method that returns the data module's default primary OutputPort
	 */
	@Override
	public ModuleOutputPort getDefOutPort() {
		// The single port created in the constructor, which runAlg fills with the extracted
		// dataset.
		return outPort;
	}

}
