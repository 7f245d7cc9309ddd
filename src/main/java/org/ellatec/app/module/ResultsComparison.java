/*
 * Runs a batch of experiments listed in a delimited setup file and compares each one's result
 * files between a target and a test directory. setConfig stores the file, column indexes,
 * header-row count and delimiter, and getResults uses them to read the file line by line. For each
 * line it runs ExperimentCmdline.runExp on the configuration column, then calls
 * CompareFiles.compareAllFiles, writing to the output file. One CompareFiles instance and the
 * firstComp flag are shared across all lines. The module has no ports, and runAlg only drives
 * getResults.
 */
package org.ellatec.app.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.ellatec.app.cmdline.ExperimentCmdline;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.datatools.utils.CompareFiles;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

public class ResultsComparison extends AbstractDataModule
{

	public static final String PARAMStrInput = "resultscomp.setup.filename";
	public static final String PARAMStrOutput = "resultscomp.output.filename";
	public static final String PARAMStrExpCol = "resultscomp.configcol";
	public static final String PARAMStrTargetCol = "resultscomp.targetcol";
	public static final String PARAMStrTestCol = "resultscomp.testcol";

	/**
	 * This many lines are skipped at the top of the setup file before any row is parsed.
	 */
	public static final String PARAMStrNumHeadRows = "resultscomp.numheadrows";
	/**
	 * The delimiter is a regular expression passed to String.split, so characters such as "|" or
	 * "." must be escaped to match literally.
	 */
	public static final String PARAMStrColDelimiter = "resultscomp.col_delimrx";

	protected File input = null;
	protected String outFilename = null;
	protected Integer configCol = null;
	protected Integer targetCol = null;
	protected Integer testCol = null;
	protected Integer numHeadRows = null;
	protected String colDelimRX = null;
	

	public static OptionsExt makeRunOpts()
	{
		OptionsExt o = new OptionsExt();

		// Accepts numeric strings greater than or equal to 0; it is shared by the three column
		// options and the header-row count.
		Constraint<String> conGTE0 = new OrConstraint<String>(
				new GreaterThanStrNumConstraint(0), new EqualsStrNumConstraint(0));

		OptionBuilderExt.withLongOpt(PARAMStrInput);
		OptionBuilderExt
				.withDescription("Setup FILE specifying experimental configurations and target/test directories to compare.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		o.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrOutput);
		OptionBuilderExt.withDescription("Output FILE for comparison results.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		o.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrExpCol);
		OptionBuilderExt
				.withDescription("Column (0-based) containing experimental configuration filename.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("0");
		OptionBuilderExt.withConstraint(conGTE0);
		o.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrTargetCol);
		OptionBuilderExt.withDescription("Column (0-based) containing target directory for comparison.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("1");
		OptionBuilderExt.withConstraint(conGTE0);
		o.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrTestCol);
		OptionBuilderExt.withDescription("Column (0-based) containing test directory for comparison.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("2");
		OptionBuilderExt.withConstraint(conGTE0);
		o.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrNumHeadRows);
		OptionBuilderExt.withDescription("Number of header rows to ignore.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("ROWS");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("1");
		OptionBuilderExt.withConstraint(conGTE0);
		o.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrColDelimiter);
		OptionBuilderExt
				.withDescription("Delimiter between columns, as a Java regular expression.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("RXSTRING");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		// The default splits rows on commas; no quoting is handled, so a comma inside a field
		// splits it.
		OptionBuilderExt.withDefault(",");
		o.addOption(OptionBuilderExt.create());

		return o;

	}

	@Override
	public OptionsExt getConfigOpts()
	{
		return makeRunOpts();
	}

	@Override
	public void setConfig(Configuration config)
	{

		this.config = config;

        // If the setup filename is absent, the File constructor receives null and throws
        // NullPointerException.
        input = new File(config.getString(PARAMStrInput, null));
		outFilename = config.getString(PARAMStrOutput, null);
		// These Integer fields are unboxed in getResults, so they must all be set before it runs.
		configCol = config.getInteger(PARAMStrExpCol, null);
		targetCol = config.getInteger(PARAMStrTargetCol, null);
		testCol = config.getInteger(PARAMStrTestCol, null);
		numHeadRows = config.getInteger(PARAMStrNumHeadRows, null);
		colDelimRX = config.getString(PARAMStrColDelimiter, null);
		
	}

	/**
	 * A null config keeps whatever configuration was set before.
	 */
	public void getResults(Configuration config) throws ELLATECException
	{
		if (config != null)
			setConfig(config);
		getResults();
	}

	public void getResults() throws ELLATECException
	{
		// Check configuration
		if (config == null)
			throw new ELLATECException(
					"ERROR in BBExtractSeqDB.getData():  No configuration set.");

        Debug.println("Comparing results.", Debug.normalLevel);
		BufferedReader reader = null;
		// Cleared by any mismatch; it only selects the final log message and does not change the
		// return or raise an error.
		boolean allCompMatch = true;
		
		// Run each configured experiment and compare its result files
		try
		{

			// Read in file 
			CompareFiles comp = new CompareFiles();
			reader = new BufferedReader(new FileReader(input));
			
			// Get past header rows
			for (int headRow = 0; headRow < numHeadRows; headRow++)
			{
				reader.readLine();
			}
			
			// Process each setup line: configuration, target directory, test directory
			String aLine = null;
			int lineCtr = 0;
			// Its negation is passed to compareAllFiles. It is cleared after the first comparison
			// and also by any empty line, so only a comparison made before both passes false.
			boolean firstComp = true;
			while ((aLine = reader.readLine()) != null)
			{
				 lineCtr++;
				// The split runs before the empty check. A line made only of spaces is not empty,
				// so it reaches the column check below.
				String[] columns = aLine.split(colDelimRX);
				if(aLine.isEmpty())
				{
					firstComp = false;
					continue;
				}
				// The largest configured column index must exist in the row. With the defaults 0,
				// 1 and 2, a row needs at least three columns. This ELLATECException is not caught
				// below, so it ends the whole run after the reader is closed.
				if (columns.length <= Math.max(Math.max(configCol,targetCol),testCol))
					throw new ELLATECException("ERROR: In " + getName() + "("
							+ getDefName() + ") module: Invalid input file '"
							+ input.getName() + "', "
							+ "not enough columns in line: " + aLine);

                boolean expStatus = false;
                Debug.println(columns[configCol] + ": Running experiment.", Debug.normalLevel);
                // A new ExperimentCmdline is made for each line. A ConfigurationException is
                // logged and leaves expStatus false, and the comparison below still runs even if
                // the experiment did not complete.
                ExperimentCmdline exp = new ExperimentCmdline();
                try {
                	expStatus = exp.runExp(null, false, null, columns[configCol]);
                } catch (ConfigurationException e)
                {
                	Debug.println("ERROR: Configuration exception thrown for " + columns[configCol] + ": " + e.getMessage(), Debug.quietLevel);
					e.printStackTrace();
                }
                if(expStatus == true)
                {
                    Debug.println(columns[configCol] + ": Experiment completed successfully.", Debug.normalLevel);
                }
                else
                {
                    Debug.println("****ERROR**** Could not complete experiment: " + columns[configCol], Debug.normalLevel);
                }
                
                Debug.println(columns[configCol] + ": Comparing Result Files.",Debug.normalLevel);
                // The line's configuration filename, the output file, and the target and test
                // directories are passed straight from the row and from configuration.
                boolean matched = comp.compareAllFiles(columns[configCol], 
                		outFilename,
                		columns[targetCol], 
                		columns[testCol],
                		! firstComp,
                		true);
                if(!matched)
                {
                	Debug.println("***MISMATCHES***\t found for results of: " + columns[configCol],Debug.normalLevel); 
                	allCompMatch = false;
                }
                else
                {
                	Debug.println("OK\t\t Results matched for: " + columns[configCol],Debug.normalLevel);
                }
                Debug.println(Debug.normalLevel);
                firstComp = false;
                
			}

		}
		catch (FileNotFoundException e)
		{
			// A missing setup file is rethrown, so runAlg returns false.
			System.err.println("ERROR in " + getName() + "(" + getDefName()
					+ ") module getData():  Input file not found: "
					+ e.getMessage());
			throw new ELLATECException("ERROR in " + getName() + "(" + getDefName()
					+ ") module getData():  Input file not found: "
					+ e.getMessage());
		}
		catch (IOException e)
		{
			// Other read errors are only logged, so getResults returns normally and the final
			// verdict covers only the lines processed before the error.
			System.err.println("ERROR in " + getName() + "(" + getDefName()
					+ ") module getData():  Problem in IO with reading input file: "
					+ e.getMessage());
		}
		finally
		{
			// Closes the reader on every exit, including the ELLATECException thrown for a short
			// row.
			try
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (IOException e)
			{
				System.err.println("ERROR in " + getName() + "(" + getDefName()
						+ ") module getData():  Problem in IO with closing input file: "
						+ e.getMessage());
			}
		}
		
		// The overall verdict is only logged; runAlg cannot see mismatches, so its result depends
		// only on exceptions and checkOutputs.
		if(!allCompMatch)
		{
			Debug.println("======MISMATCHES====== found in results comparison.",Debug.normalLevel);
		}
		else
		{
			Debug.println("======OK====== no mismatches found in results comparison.",Debug.normalLevel);
		}

	}

	@Override
	protected void resetState()
	{
		// This module does not need any extra state actions
	}

	/**
	 * Returns false if the input check fails or getResults throws; otherwise returns the result of
	 * checkOutputs.
	 */
	@Override
	protected Boolean runAlg() throws ELLATECException
	{

		// Check inputs
		if (!checkInputs())
		{
			Debug.println("WARNING Cancelling execution of " + getName() + "("
					+ getDefName() + ") module.", Debug.quietLevel);
			return false;
		}

		// Get data
		try
		{
			getResults();
		}
		catch (ELLATECException e)
		{
			Debug.println("WARNING " + getName() + "(" + getDefName()
					+ ") module threw an exception while attempting to get data",
					Debug.quietLevel);
			e.printStackTrace();
			return false;
		}

		// Check outputs
        return checkOutputs();
	}

	/**
	 * With no ports, both defaults are null, so this module cannot be linked to others through
	 * default ports.
	 */
	@Override
	public ModuleInputPort getDefInPort()
	{
		return null;
	}

	@Override
	public ModuleOutputPort getDefOutPort()
	{
		return null;
	}

}
