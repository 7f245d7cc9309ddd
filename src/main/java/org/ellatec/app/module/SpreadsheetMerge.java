/*
 * Merges every file in one directory whose name matches a regular expression into one spreadsheet
 * and writes it to a single output file. makeRunOpts declares the options with their defaults and
 * constraints, and setConfig copies the configured values into the protected fields. getResults
 * then calls mergeAllFiles, which parses each matching file with those fields and adds it into one
 * growing Spreadsheet, and finally saves that spreadsheet with the output separator and
 * empty-value string. runAlg wraps getResults between checkInputs and checkOutputs. setConfig must
 * run before getResults, which otherwise throws.
 */
package org.ellatec.app.module;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;
import org.ellatec.util.spreadsheet.Spreadsheet;

public class SpreadsheetMerge extends AbstractDataModule
{
	
	/*********************************************************************
	 *  CONFIG OPTIONS
	 *********************************************************************/
	
	public static final String PARAMStrInput = "spreadsheet.merge.directory";
	public static final String PARAMStrOutput = "spreadsheet.merge.output.filename";
	public static final String PARAMStrNumHeadRows = "spreadsheet.merge.numheadrows";
	public static final String PARAMStrHeadRow = "spreadsheet.merge.headrow";
	public static final String PARAMStrColForRowID = "spreadsheet.merge.rowid.col";
	public static final String PARAMStrInColDelimiter = "spreadsheet.merge.in.col_delimrx";
	public static final String PARAMStrOutColSep = "spreadsheet.merge.out.col_delim";
	public static final String PARAMStrKeysToLC = "spreadsheet.merge.keys_to_lowercase";
	public static final String PARAMStrAddFilenameCol = "spreadsheet.merge.add_filename_col";
	public static final String PARAMStrAddFilePrefixToCols = "spreadsheet.merge.add_col_prefix";
	public static final String PARAMStrFilenameRX = "spreadsheet.merge.filename_rx";
	public static final String PARAMStrEmptyValStr = "spreadsheet.merge.emptyvalue";
	
	
	/**
	 * String.matches must match the whole file name, so "data.csv" is merged but "data.csv.bak" is
	 * not.
	 */
	public static final String DEFStrFilenameRX = ".*\\.csv";
	public static final String DEFStrDirectory = ".";
	public static final String DEFStrEmptyValStr = "NA";
	
	
	
	/*********************************************************************
	 *  OTHER MEMBER VARS.
	 *********************************************************************/
	
	
	protected File inputDir = null;
	protected String outFilename = null;
	/**
	 * These three Integer fields stay null when their keys are absent, because setConfig reads
	 * them with null defaults, and mergeAllFiles passes them unchanged to
	 * Spreadsheet.createFromFile.
	 */
	protected Integer numHeadRows = null;
	protected Integer headRow = null;
	protected Integer colForRowID = null;
	protected String inColDelimRX = null;
	protected String outColSep = null;
	protected boolean keysToLC = false;
	protected boolean addFilenameCol = false;
	protected boolean addFilePrefixToCols = false;
	protected String filenameRX = null;
	protected String emptyValStr = null;
	
	
	
	/*********************************************************************
	 *  OPTION SETTING
	 *********************************************************************/
	
	
	/**
	 * method to get spec for run options in the standardized manner of making sure
	 * there's only one specification, so it's not repeated in several places
	 * @return the run option specification
	 */
	public static OptionsExt makeRunOpts()
	{
		OptionsExt ext = new OptionsExt();
		
		// Accepts any value that is greater than 0 or equal to 0, so "0" passes by equality, "3"
		// passes by the greater-than test and "-1" fails both. The three row and column options
		// share this one instance.
		Constraint<String> conGTE0 = new OrConstraint<String>( new GreaterThanStrNumConstraint((Integer)0), new EqualsStrNumConstraint((Integer)0));
		
		
		//INPUT FILE/DIR
		OptionBuilderExt.withLongOpt(PARAMStrInput);
		OptionBuilderExt.withDescription("Directory for which to merge all spreadsheets.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFStrDirectory);
		// create() builds one option from the settings made by the static builder calls above it,
		// so all of an option's settings must come before its own create() call.
		ext.addOption( OptionBuilderExt.create() );

		//OUTPUT FILE
		OptionBuilderExt.withLongOpt(PARAMStrOutput);
		OptionBuilderExt.withDescription("Output FILE for merged results.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		ext.addOption( OptionBuilderExt.create() );

		//HEAD ROW
		OptionBuilderExt.withLongOpt(PARAMStrHeadRow);
		OptionBuilderExt.withDescription("Row (0-based) containing containing column headers in spreadsheets.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("0");
		OptionBuilderExt.withConstraint(conGTE0);
		ext.addOption( OptionBuilderExt.create() );
		
		//COLUMN FOR ROW ID
		OptionBuilderExt.withLongOpt(PARAMStrColForRowID);
		OptionBuilderExt.withDescription("Column (0-based) containing row ID.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("0");
		OptionBuilderExt.withConstraint(conGTE0);
		ext.addOption( OptionBuilderExt.create() );
		
		//NUM HEAD ROWS
		OptionBuilderExt.withLongOpt(PARAMStrNumHeadRows);
		OptionBuilderExt.withDescription("Number of header rows to ignore.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("ROWS");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		// With the defaults, headRow 0 and numHeadRows 1 describe the same top row: it supplies
		// the column headers and is the one header row ignored.
		OptionBuilderExt.withDefault("1");
		OptionBuilderExt.withConstraint(conGTE0);
		ext.addOption( OptionBuilderExt.create() );
	
		//INPUT COLUMN SEPARATOR/DELIMITER
		OptionBuilderExt.withLongOpt(PARAMStrInColDelimiter);
		OptionBuilderExt.withDescription("Delimiter between columns, as a Java regular expression, for input spreadsheets.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("RXSTRING");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		// This value is a regular expression, so delimiters such as "|" or "." must be escaped to
		// be matched literally. The default "," has no special meaning in a regex.
		OptionBuilderExt.withDefault(",");
		ext.addOption( OptionBuilderExt.create() );
		
		//OUTPUT COLUMN SEPARATOR
		OptionBuilderExt.withLongOpt(PARAMStrOutColSep);
		OptionBuilderExt.withDescription("Delimiter to use between columns for output (merged spreadsheet).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DELIM");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(",");
		ext.addOption( OptionBuilderExt.create() );
		
		//KEYS TO LOWERCASE
		OptionBuilderExt.withLongOpt(PARAMStrKeysToLC);
		OptionBuilderExt.withDescription("Flag for whether to convert all (row & column) keys to lower case (e.g., for case insensitive merge).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		// setConfig reads the flag options with Configuration.getBoolean and falls back to false
		// when a key is absent.
		OptionBuilderExt.withDefault("FALSE");
		ext.addOption( OptionBuilderExt.create() );
		
		//ADD FILENAME COL
		OptionBuilderExt.withLongOpt(PARAMStrAddFilenameCol);
		OptionBuilderExt.withDescription("Flag for whether to add a column containing the filename from which the row came.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");
		ext.addOption( OptionBuilderExt.create() );
		
		//ADD FILEPREFIX TO COLS
		OptionBuilderExt.withLongOpt(PARAMStrAddFilePrefixToCols);
		OptionBuilderExt.withDescription("Flag for whether to add the filename as a prefix to each column.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");
		ext.addOption( OptionBuilderExt.create() );
		
		//FILENAME REGEX
		OptionBuilderExt.withLongOpt(PARAMStrFilenameRX);
		OptionBuilderExt.withDescription("Only files with names matching this Java regular expression will be merged.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("RXSTRING");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFStrFilenameRX);
		ext.addOption( OptionBuilderExt.create() );
		
		//EMPTY VALUE STRING
		OptionBuilderExt.withLongOpt(PARAMStrEmptyValStr);
		OptionBuilderExt.withDescription("String to use for any empty values in merged spreadsheet.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STRING");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFStrEmptyValStr);
		ext.addOption( OptionBuilderExt.create() );
		
		
		return ext;
	}
	
	
	/**
	 * returns opt spec.
	 */
	@Override
	public OptionsExt getConfigOpts()
	{
		// Builds a new specification on every call, so separate callers never share one OptionsExt
		// instance.
		return makeRunOpts();
	}
	
	
	/**
	 * set the configuration and read the merge params from it.
	 * @param config
	 */
	@Override
	public void setConfig(Configuration config)
	{
		// Stores the configuration in the inherited field. getResults checks this field and throws
		// when it is null.
		this.config = config;
		
		String inputDirName = config.getString(PARAMStrInput, null);
		try
		{
			// new File(null) throws NullPointerException, so when the directory key is missing the
			// catch below falls back to the current directory.
			inputDir = new File(inputDirName);
		}
		catch (Exception e)
		{
			inputDir = new File(".");
		}
		outFilename = config.getString(PARAMStrOutput, null);
		headRow = config.getInteger(PARAMStrHeadRow, null);
		colForRowID = config.getInteger(PARAMStrColForRowID, null);
		numHeadRows = config.getInteger(PARAMStrNumHeadRows, null);
		inColDelimRX = config.getString(PARAMStrInColDelimiter, null);
		outColSep = config.getString(PARAMStrOutColSep, null);
		keysToLC = config.getBoolean(PARAMStrKeysToLC, false);
		addFilenameCol = config.getBoolean(PARAMStrAddFilenameCol, false);
		addFilePrefixToCols = config.getBoolean(PARAMStrAddFilePrefixToCols, false);
		filenameRX = config.getString(PARAMStrFilenameRX, null);
		emptyValStr = config.getString(PARAMStrEmptyValStr, null);
	}

	
	
	
	/*********************************************************************
	 *  MODULE METHODS
	 *********************************************************************/
	
	
	/**
	 * sets the passed-in config object (if not null) with setConfig(),
	 * then merges the spreadsheets.
	 * @param config
	 * @throws ELLATECException
	 */
	public void getResults(Configuration config) throws ELLATECException
	{
		// A null argument keeps any configuration set earlier. The no-argument getResults then
		// runs with those settings, or throws if none was ever set.
		if (config != null)
		{
			setConfig(config);
		}
		getResults();
	}
	
	
	
	/**
	 * merges the matching spreadsheets in the input directory and saves the result to the output file.
	 * @throws ELLATECException if no configuration is set
	 */
	public void getResults() throws ELLATECException
	{
		// Fails before any file is read or written.
		if (config == null)  throw new ELLATECException("ERROR in BBExtractSeqDB.getData():  No configuration set.");
		// getName() gives only the last element of the directory path, not the full path.
		Debug.println("Merging spreadsheets in directory \""+inputDir.getName()+"\".", Debug.normalLevel);
		
		
		// If no file matches, this empty spreadsheet is still saved, so the output file is written
		// even when the directory yields no rows.
		Spreadsheet merged = new Spreadsheet();
		try
		{
			merged = mergeAllFiles(inputDir, filenameRX, merged);
			merged.saveToFile(outFilename, outColSep, emptyValStr);
		}
		catch (FileNotFoundException fnfe)
		{
			// I/O failures are printed here and not rethrown, so getResults returns normally and
			// runAlg still goes on to checkOutputs.
			System.err.println("ERROR in "+getName()+"("+getDefName()+") module getData():  An input file was not found: "+fnfe.getMessage());
		}
		catch (IOException ioe)
		{
			System.err.println("ERROR in "+getName()+"("+getDefName()+") module getData():  Problem in IO with reading or writing a file: "+ioe.getMessage());
		}
	}
	
	
	
	/**
	 * Adds each regular file directly inside dir whose name matches filenameRX into ss and returns
	 * the result. Subdirectories are not searched. A null ss is replaced by a new spreadsheet, and
	 * a null or missing dir returns ss unchanged. For example, with the default regex a directory
	 * holding a.csv, b.txt and a folder named sub merges only a.csv.
	 */
	protected Spreadsheet mergeAllFiles(File dir, String filenameRX, Spreadsheet ss) throws IOException
	{
		if (ss == null)
		{
			ss = new Spreadsheet();
		}
		if (dir == null || !(dir.exists()))
		{
			return ss;
		}
		
		// listFiles returns null when dir is not a directory or cannot be read. Its order is not
		// guaranteed, so the order in which files are added follows the platform's listing.
		File[] files = dir.listFiles();
		// not a directory, or not readable
		if (files == null)
		{
			return ss;
		}
		
		for (File targetFile : files)
		{
			// Skips directories and other entries that are not regular files.
			if (!targetFile.isFile() || !targetFile.exists())
			{
				continue;
			}
			if (targetFile.getName().matches(filenameRX))
			{
				// Parses one file using the input delimiter, key case, header and row-ID settings
				// and the filename flags that setConfig loaded, then adds its contents into the
				// accumulated spreadsheet.
				Spreadsheet mergeSS = Spreadsheet.createFromFile(targetFile, inColDelimRX, true, true, keysToLC, numHeadRows, headRow, colForRowID, addFilenameCol, addFilePrefixToCols);
				ss.addAll(mergeSS, false);
			}
		}
		
		return ss;
	}

	
	/**
	 * nothing to reset between runs.
	 */
	@Override
	protected void resetState()
	{
	}
	

	

	/**
	 * checks inputs, runs getResults(), which does spreadsheet merging, then checks outputs.
	 */
	@Override
	protected Boolean runAlg() throws ELLATECException
	{
		// When checkInputs fails, the module stops without reading or writing any file.
		if (!checkInputs())
		{
			Debug.println("WARNING Cancelling execution of "+getName()+"("+getDefName()+") module.", Debug.quietLevel);
			return false;
		}
		
		try
		{
			// An ELLATECException here, such as one for a missing configuration, is logged and
			// turned into a false result.
			getResults();
		}
		catch (ELLATECException le)
		{
			Debug.println("WARNING "+getName()+"("+getDefName()+") module threw an exception while attempting to get data", Debug.quietLevel);
			le.printStackTrace();
			return false;
		}

		// The module reports success only when the input check, the merge and the output check all
		// pass. I/O errors inside getResults do not by themselves make this method return false.
		if (!checkOutputs())
		{
			return false;
		}
		
		return true;
	}

	
	/**
	 * this module has no default input port.
	 */
	@Override
	public ModuleInputPort getDefInPort()
	{
		// Returns null because the input comes from the configured directory, not from a port.
		return null;
	}

	/**
	 * Returns null because the merged result is written only to the output file, not to a port.
	 */
	@Override
	public ModuleOutputPort getDefOutPort()
	{
		return null;
	}

	
	
}
