/*
 * Declares the configuration options for reading Betty's Brain datasets from a MySQL database,
 * copies their values from a Configuration into fields, and opens a BBMapDatabase whose SQL
 * queries are loaded from a tab-delimited query file. setConfig must run before initDB, which
 * refuses to run without a configuration and builds db from the fields setConfig filled.
 * resetState closes any open db and calls initDB again, so the connection is rebuilt from the same
 * fields. Errors from opening or loading are logged to standard error and raised as
 * ELLATECException, or as IllegalStateException from resetState.
 */
package org.ellatec.app.module;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.configuration.Configuration;
import org.ellatec.bettysbrain.util.database.BBMapDatabase;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

/**
 * DBModuleBB reads datasets from Betty's Brain mysql databases.
 * 
 * 
 */
public abstract class DBModuleBB extends AbstractDataModule {
	/**
	 * Built during class initialization, textually before the PARAMStr constants. This works
	 * because those constants are compile-time String literals and are inlined, so none of them is
	 * seen as null here.
	 */
	public static OptionsExt runOpts = makeRunOpts();

	/**
	 * Each option is described by a run of static OptionBuilderExt calls ending in create(), whose
	 * result is added to opts. The settings live in the static builder rather than in a local
	 * object, so the runs for different options must not be interleaved.
	 */
	public static OptionsExt makeRunOpts() {
		OptionsExt opts = new OptionsExt();
		// Accepts a numeric string that is greater than 0 or equal to 0. For example, "0" passes
		// the equality branch, "2" passes the greater-than branch, and "-1" passes neither. It is
		// shared by the four integer options below.
		Constraint<String> conGTE0 = new OrConstraint<String>(new GreaterThanStrNumConstraint(0), new EqualsStrNumConstraint(0));
		OptionBuilderExt.withLongOpt(PARAMStrDBhost);
		OptionBuilderExt.withDescription("Hostname (IP address) of MySQL database.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("IP");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("localhost");
		opts.addOption(OptionBuilderExt.create());
		OptionBuilderExt.withLongOpt(PARAMStrDBuser);
		OptionBuilderExt.withDescription("Username for access to MySQL database.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("USER");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("root");
		opts.addOption(OptionBuilderExt.create());
		OptionBuilderExt.withLongOpt(PARAMStrDBpass);
		OptionBuilderExt.withDescription("Password for access to MySQL database.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("PASSWORD");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		opts.addOption(OptionBuilderExt.create());
		OptionBuilderExt.withLongOpt(PARAMStrDBdatabase);
		OptionBuilderExt.withDescription("Name of source database to use.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("NAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		opts.addOption(OptionBuilderExt.create());
		OptionBuilderExt.withLongOpt(PARAMStrDBDataName);
		OptionBuilderExt.withDescription("NAME to give the output dataset.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("NAME");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		opts.addOption(OptionBuilderExt.create());
		OptionBuilderExt.withLongOpt(PARAMStrDBquery);
		OptionBuilderExt.withDescription("Input FILE containing the SQL queries.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		opts.addOption(OptionBuilderExt.create());
		OptionBuilderExt.withLongOpt(PARAMStrDBversion);
		OptionBuilderExt.withDescription("Version of the database to select the SQL queries (in the file specified by " + PARAMStrDBquery + " parameter)." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STRING");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		opts.addOption(OptionBuilderExt.create());
		// The headrows, versioncol, typecol and querycol options are required but not primary,
		// carry defaults, and each must pass conGTE0.
		OptionBuilderExt.withLongOpt(PARAMStrDBheadrows);
		OptionBuilderExt.withDescription("Number of header rows to ignore (in the file specified by " + PARAMStrDBquery + " parameter).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("ROWS");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("1");
		OptionBuilderExt.withConstraint(conGTE0);
		opts.addOption(OptionBuilderExt.create());
		OptionBuilderExt.withLongOpt(PARAMStrDBversioncol);
		OptionBuilderExt.withDescription("Column (0-based) containing database version (in the file specified by " + PARAMStrDBquery + " parameter).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("0");
		OptionBuilderExt.withConstraint(conGTE0);
		opts.addOption(OptionBuilderExt.create());
		OptionBuilderExt.withLongOpt(PARAMStrDBtypecol);
		OptionBuilderExt.withDescription("Column (0-based) containing SQL Type (in the file specified by " + PARAMStrDBquery + " parameter).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("1");
		OptionBuilderExt.withConstraint(conGTE0);
		opts.addOption(OptionBuilderExt.create());
		OptionBuilderExt.withLongOpt(PARAMStrDBquerycol);
		OptionBuilderExt.withDescription("Column (0-based) containing queries (in the file specified by " + PARAMStrDBquery + " parameter), followed by default values until end of line.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("2");
		OptionBuilderExt.withConstraint(conGTE0);
		opts.addOption(OptionBuilderExt.create());

		return opts;
	} // makeRunOpts()
	
	public static final String PARAMStrDBhost = "in.db.hostname";
	public static final String PARAMStrDBuser = "in.db.username";
	public static final String PARAMStrDBpass = "in.db.password";
	public static final String PARAMStrDBdatabase = "in.db.database_name";
	public static final String PARAMStrDBDataName = "in.db.dataset.name";
	public static final String PARAMStrDBquery = "in.db.queries.filename";
	public static final String PARAMStrDBversion = "in.db.queries.version";
	public static final String PARAMStrDBheadrows = "in.db.queries.headrows";
	public static final String PARAMStrDBversioncol = "in.db.queries.versioncol";
	public static final String PARAMStrDBtypecol = "in.db.queries.typecol";
	public static final String PARAMStrDBquerycol = "in.db.queries.querycol";

	/**
	 * Column delimiter regex passed to init_queries, so query-file fields are split on tab
	 * characters.
	 */
	public static String queryColDelimRX = "[\\t]";
	/**
	 * Matches a whole line whose first non-blank text is # or //, such as "  // note" or "#x". A
	 * line with other text before the marker does not match.
	 */
	public static String commentLineRX = "\\s*(#|//).*";
	
	/**
	 * Filled by setConfig and read by initDB; they stay null until setConfig runs.
	 */
	protected String dbHost = null;
	protected String dbUser = null;
	protected String dbPass = null;
	protected String dbName = null;
	protected String queryFileStr = null;
	protected String queryVersion = null;
	protected Integer headRows = null;
	protected Integer versionCol = null;
	protected Integer typeCol = null;
	protected Integer queryCol = null;

	/**
	 * Open database handle; null before initDB, and null between the close and the reinit inside
	 * resetState.
	 */
	protected BBMapDatabase db = null;

	public DBModuleBB() {
	} // END constructor

	/**
	 * Builds a new option set on every call instead of returning the shared runOpts, so a caller
	 * changing the result does not affect runOpts.
	 */
	public OptionsExt getConfigOpts() {
		return makeRunOpts();
	}

	/**
	 * Overrides set config to allow for populating fields at initialization time 
	 * @param config
	 */
	@Override
	public void setConfig(Configuration config) {
		this.config = config;
		
		// Fallbacks for missing keys. The host, user and four integer fallbacks match the defaults
		// declared in makeRunOpts.
		dbHost = config.getString(PARAMStrDBhost, "localhost");
		dbUser = config.getString(PARAMStrDBuser, "root");
		dbPass = config.getString(PARAMStrDBpass, "secret");
		dbName = config.getString(PARAMStrDBdatabase, "wems_201205");
		queryFileStr = config.getString(PARAMStrDBquery, "setup/BB.SQL_queries.default.txt");
		queryVersion = config.getString(PARAMStrDBversion, "wems_201205");
		// Commons Configuration's getInteger raises a ConversionException when a value is present
		// but is not an integer, so a bad value fails here rather than in initDB.
		headRows = config.getInteger(PARAMStrDBheadrows, 1);
		versionCol = config.getInteger(PARAMStrDBversioncol, 0);
		typeCol = config.getInteger(PARAMStrDBtypecol, 1);
		queryCol = config.getInteger(PARAMStrDBquerycol, 2);
	} // setConfig()

	/**
	 * Opens the connection with the credentials from setConfig, then has the database load the
	 * queries for queryVersion from queryFileStr, passing headRows, the tab delimiter and the
	 * three 0-based column indexes.
	 */
	protected void initDB() throws ELLATECException {
		// A non-null config shows that setConfig has run, because setConfig sets config together
		// with every connection field used below.
		if ( config == null ) {
			throw new ELLATECException("ERROR in DBModuleBB.initDB():  No configuration set.");
		}
		try {
			// db is assigned before init_queries runs. If loading the queries then fails, db still
			// refers to the new database object, and a later resetState closes it.
			db = new BBMapDatabase(dbHost, dbUser, dbPass, dbName);
			db.init_queries(queryFileStr, queryVersion, headRows, queryColDelimRX, versionCol, typeCol, queryCol);
		} catch ( IOException e1 ) {
			System.err.println("ERROR in DBModuleBB.initDB():  Problem in IO with reading support files while initializing Betty's Brain database: " + e1.getMessage());
			throw new ELLATECException("ERROR: IOException in DBModuleBB.initDB(): " +  e1.getMessage());
		} catch ( ELLATECException e2 ) {
			System.err.println("ERROR in DBModuleBB.initDB():  General ELLATEC error while initializing Betty's Brain database: " + e2.getMessage());
			// rethrow same error
			throw e2;
		} catch ( SQLException e3 ) {
			System.err.println("ERROR in DBModuleBB.initDB():  SQL exception while initializing Betty's Brain database: " + e3.getMessage());
			throw new ELLATECException("ERROR: SQLException in DBModuleBB.initDB(): " +  e3.getMessage());
		}
	} // initDB()
	
	@Override
	protected void resetState() {
		// A failing close is logged but does not stop the reset. db is cleared either way, so
		// initDB always builds a new object.
		if ( db != null ) {
			try {
				db.close();
			} catch (SQLException e) {
				System.err.println("ERROR in DBModuleBB.resetState():  SQL exception while closing Betty's Brain database: " + e.getMessage());
				e.printStackTrace();
			}
			db = null;
		}
		// A failed re-init is rethrown as an unchecked exception, so callers of resetState() see the error.
		try {
			initDB();
		} catch (ELLATECException e) {
			e.printStackTrace();
			throw new IllegalStateException("ERROR in DBModuleBB.resetState():  Could not reinitialize Betty's Brain database: " + e.getMessage(), e);
		}
	} // resetState()
} // END DBModuleBB class
