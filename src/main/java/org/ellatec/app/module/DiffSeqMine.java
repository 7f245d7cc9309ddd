package org.ellatec.app.module;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.math.MathException;
import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math.stat.inference.TestUtils;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.DSMPatResults;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.SeqPatternComp;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.cmdline.main.SMGroupCompare;
import org.ellatec.seqmine.cmdline.main.SPAMcMiner;
import org.ellatec.seqmine.common.SpecialVal;
import org.ellatec.seqmine.spam.regex.RegexException;
import org.ellatec.util.constraint.AndConstraint;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.LessThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

/**
 * Differential Sequence Mining module comparing the frequent patterns of two datasets.
 * 
 */
public class DiffSeqMine extends AbstractDataModule {
	
	// The INPUT PORT
	protected ModuleInputPort inPortLeft;
	protected ModuleInputPort inPortRight;
	// The OUTPUT PORT
	protected ModuleOutputPort outPort;
	
	// Configuration Parameters
	public static final String PARAMStrMinSupport = "dsm.minsupport";
	public static final String PARAMStrMinGap = "dsm.mingap";
	public static final String PARAMStrMaxGap = "dsm.maxgap";
	public static final String PARAMStrRegEx = "dsm.regex";
	public static final String PARAMStrOutFileStr = "dsm.out.filename";
	public static final String PARAMStrColDelimiter = "dsm.out.col_delim";
	public static final String PARAMStrToFile = "dsm.out.tofile";
	public static final String PARAMStrNormalize = "dsm.ifreq.normalize";
	// Default Parameter Settings
	public static final String DEFStrMinSupport = "0.5";
	public static final String DEFStrMinGap = "0";
	public static final String DEFStrMaxGap = "0";
	public static final String DEFStrRegEx = ".*";
	
	// State Variables
	protected Double minSup = null;
	protected Integer minGap = null;
	protected Integer maxGap = null;
	protected String regexStr = null;
	protected String outFileStr = null;
	protected String outColDelim = null;
	protected Boolean toFile = false;
	protected boolean doNormalize = false;
	
	protected String paramStr = null;
	
	/**
	 * Generate the Command Line options needed for this module.
	 * 
	 * @return The Set of command line Options.
	 */
	public static OptionsExt makeConfigOpts()
	{
		// Each option's settings accumulate on the static OptionBuilderExt and are taken by
		// create(), so all calls for one option must come before its create() and before the next
		// option's calls begin.
		OptionsExt ext = new OptionsExt();
		
		// Min Support
		OptionBuilderExt.withLongOpt(PARAMStrMinSupport);
		OptionBuilderExt.withDescription("Minimum support (VALUE=[0,1]).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("VALUE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFStrMinSupport);
		// Inclusive bounds are built as (greater than x OR equal to x), giving the closed range
		// [0,1]. For example, 0 and 1 pass and 1.01 fails.
		Constraint<String> conSup = new AndConstraint<String>(
				new OrConstraint(new GreaterThanStrNumConstraint(0.0),
								 new EqualsStrNumConstraint(0.0)),
						new OrConstraint(new LessThanStrNumConstraint(1.0),
										 new EqualsStrNumConstraint(1.0)));
		OptionBuilderExt.withConstraint(conSup);
		ext.addOption(OptionBuilderExt.create());
		
		// Min Gap
		OptionBuilderExt.withLongOpt(PARAMStrMinGap);
		OptionBuilderExt.withDescription("Minimum gap between events in pattern (VALUE=[0,maxgap]).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("VALUE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFStrMinGap);
		// Minimum gap accepts any value of at least zero. For example, 0 and 3 pass and -1 fails.
		Constraint<String> conMinGap =
			new OrConstraint<String>(
					new GreaterThanStrNumConstraint(0),
					new EqualsStrNumConstraint(0));
		OptionBuilderExt.withConstraint(conMinGap);
		ext.addOption(OptionBuilderExt.create());
		
		// Max Gap
		OptionBuilderExt.withLongOpt(PARAMStrMaxGap);
		OptionBuilderExt.withDescription("Maximum gap between events in pattern (VALUE=[mingap,infinity],"
				+ " NOTE: Use " + SpecialVal.infGapVal + " for infinity / no max).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("VALUE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFStrMaxGap);
		// Maximum gap accepts the SpecialVal.infGapVal marker for no upper limit, or any value of
		// at least zero.
		Constraint<String> conMaxGap =
			new OrConstraint<String>(
			new EqualsStrNumConstraint(SpecialVal.infGapVal),
			new OrConstraint(
					new GreaterThanStrNumConstraint(0),
					new EqualsStrNumConstraint(0)));
		OptionBuilderExt.withConstraint(conMaxGap);
		ext.addOption(OptionBuilderExt.create());
		
		// Regular Expression
		OptionBuilderExt.withLongOpt(PARAMStrRegEx);
		OptionBuilderExt.withDescription("Regular expression constraint on patterns.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("REGEX");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFStrRegEx);
		ext.addOption(OptionBuilderExt.create());
		
		// Output File Name
		OptionBuilderExt.withLongOpt(PARAMStrOutFileStr);
		OptionBuilderExt.withDescription("The name of the file to which to write sequence data.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILENAME");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		ext.addOption(OptionBuilderExt.create());
		
		// Output Column Delimiter
		OptionBuilderExt.withLongOpt(PARAMStrColDelimiter);
		OptionBuilderExt.withDescription("Delimiter between columns in output file (separating pattern and its various feature/measure values).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DELIMITER");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(",");
		ext.addOption(OptionBuilderExt.create());
		
		// Output To File?
		OptionBuilderExt.withLongOpt(PARAMStrToFile);
		OptionBuilderExt.withDescription("Flag for whether to output results to a file (if TRUE).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");
		ext.addOption(OptionBuilderExt.create());
		
		// Should every i-frequency instance be normalized by the length of the sequence?
		OptionBuilderExt.withLongOpt(PARAMStrNormalize);
		OptionBuilderExt.withDescription("Flag for whether to normalize all i-frequency calculations by sequence length.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("FALSE");
		ext.addOption(OptionBuilderExt.create());
		
		return ext;
	}
	
	/**
	 * Both inputs are Dataset ports. runAlg reads each through its own field, not by its position
	 * in inPorts.
	 */
	public DiffSeqMine()
	{
		//create the input ports
		inPortLeft = new ModuleInputPort(this, "Left", Dataset.class);
		inPortRight = new ModuleInputPort(this, "Right", Dataset.class);
		//add the input ports
		inPorts.add(inPortLeft);
		inPorts.add(inPortRight);
		
		//create the output port
		outPort = new ModuleOutputPort(this, "Patterns", DSMPatResults.class);
		//add the output ports
		outPorts.add(outPort);
	}
	
	@Override
	public String getDescription()
	{
		String des = "The " + this.getDefName() + " module";
		des += " performs Differential Sequence Mining on a pair of datasets to identify a set of differentially-frequent patterns.";
		des += " Differential Sequence Mining involves: 1) generating a set of candidate sequential patterns that are";
		des += " common (occur at least once in a given percentage of sequences) for one or both input datasets;";
		des += " 2) calculating the i-frequency of candidate patterns for each sequence as the number of times the pattern occurs *within* the sequence;";
		des += " 3) filtering candidate patterns to those that illustrate a strong difference in i-frequency value distribution between the two input datasets (e.g., with a t-test);";
		des += " and 4) ranking filtered pattern set based on the difference or ratio of average i-frequency between the input datasets.";
		des += " This module performs steps 1 and 2, as well as additional calculations needed for steps 3 and 4, which can then be achieved with the ResultFilter and ResultSort modules, respectively.";
		return des;
	}
	
	/**
	 * Returns the set of Command Line Interface options for this 
	 * module. 
	 * @return The command line options.
	 */
	@Override
	public OptionsExt getConfigOpts()
	{
		return makeConfigOpts();
	}
	
	/**
	 * Prepare this component to execute with the given 
	 * configuration parameters.
	 * 
	 * @param config The Commons configuration parameters 
	 * that we would like to use.
	 */
	@Override
	public void setConfig(Configuration config)
	{
		// The config must be stored first, because analyzeData(Dataset, Dataset) refuses to run
		// while it is null.
		this.config = config;
		// For debugging, compile a string listing all parameter settings for this module.
		paramStr = "Differential Sequence Mining Parameters: ";
		// With a null default, a field stays null when its key is absent. analyzeData calls
		// minSup.floatValue(), so the min support key must be present.
		minSup = config.getDouble(PARAMStrMinSupport, null);
		paramStr += " MinSupport = "+minSup+"; ";
		minGap = config.getInteger(PARAMStrMinGap, null);
		paramStr += " MinGap = "+minGap+"; ";
		maxGap = config.getInteger(PARAMStrMaxGap, null);
		paramStr += " MaxGap = "+maxGap+"; ";
		regexStr=config.getString(PARAMStrRegEx, null);
		paramStr += " RegEx = "+regexStr+"; ";
		doNormalize = config.getBoolean(PARAMStrNormalize, false);
		paramStr += " Normalize by sequence length? = "+doNormalize+"; ";
		outColDelim = config.getString(PARAMStrColDelimiter, null);
		outFileStr = config.getString(PARAMStrOutFileStr, null);
		// The value read here never survives: the filename check below always replaces it, so file
		// output depends only on whether dsm.out.filename is non-empty.
		toFile = config.getBoolean(PARAMStrToFile, false);
		// Make sure toFile flag is set appropriately.
		if ((outFileStr == null) || (outFileStr.isEmpty()))
		{
			// No output file name given, so do not write to a file.
			toFile = false;
		}
		else
		{
			// An output file name is given, so write the results to it.
			toFile = true;
		}			
	}
		
	/**
	 * Does the processing of the inputs, first applying the given configuration (if any).
	 * 
	 * @param data1 The Dataset input for the left side
	 * @param data2 The Dataset input for the right side
	 * @param config The configuration parameters for this module
	 * 
	 * @throws ELLATECException if there is an error in the underlying 
	 * algorithm for the module.
	 * @throws IOException if we could not write to the output file.
	 */
	public void analyzeData(Dataset data1, Dataset data2, Configuration config) 
		throws ELLATECException, IOException
	{
		// Set the Configuration 
		if (config != null) setConfig(config);
		
		// With a null config, the previously set configuration is used. The returned results go
		// to the output port.
		outPort.setData(analyzeData(data1, data2));
	}
	
	public DSMPatResults analyzeData(Dataset dsLeft, Dataset dsRight)
			throws ELLATECException, IOException
	{
		// This guard also covers callers that skip setConfig, since it is the only place the
		// config is loaded.
		if (config == null) 
		{
			throw new ELLATECException("ERROR in DiffSeqMine.analyzeData():"
					+ "  No configuration set.");
		}
		
		Debug.println("Performing differential sequence mining"					
					    +   " and saving results to file: \""
					    +   outFileStr + "\".", Debug.normalLevel);
		
		// Display names fall back to "Left"/"Right" when a dataset name is null, empty or the
		// Dataset default. These names label the output title, the headers and the comparison.
		String dsLeftName = dsLeft.getName();
		if ((dsLeftName == null) || (dsLeftName.isEmpty()) ||
		    (dsLeftName.equals(Dataset.DEF_DS_NAME)))
		{
			dsLeftName = "Left";
		}
		String dsRightName = dsRight.getName();
		if ((dsRightName == null) || (dsRightName.isEmpty()) ||
		    (dsRightName.equals(Dataset.DEF_DS_NAME)))
		{
			dsRightName = "Right";
		}
		
		// For debugging, finish compiling a string listing all parameter settings for this module.
		String runParamStr = paramStr + ";  Input (LEFT) = "+dsLeft.getName();
		// The raw input names are appended to a per-run copy, so paramStr itself stays as setConfig
		// built it. Unlike the display names, they can print as null.
		runParamStr += ";  Input (RIGHT) = "+dsRight.getName();
		Debug.println(runParamStr, Debug.quietLevel);

		// Perform SPAM-based frequent pattern mining on both input datasets
		SPAMcMiner smLeft = new SPAMcMiner();
		Set<SeqPattern> patLeftResults;// For the Left
		try 
		{
			// Both sides are mined independently with identical parameters. min support is
			// narrowed from double to float here.
			patLeftResults = smLeft.calcFreqPatterns(dsLeft, minSup.floatValue(),
												 minGap, maxGap, regexStr, doNormalize);
		} 
		catch (RegexException e) 
		{
			// RegexException is wrapped so callers only have to handle ELLATECException. The stack
			// trace is printed first because only the message is carried over.
			e.printStackTrace();
			throw new ELLATECException("RegexException during SPM on left dataset: "
								   + e.getMessage());
		}
		SPAMcMiner smRight = new SPAMcMiner();
		Set<SeqPattern> patRightResults;// For the Right
		try 
		{
			patRightResults = smRight.calcFreqPatterns(dsRight, minSup.floatValue(),
					 					 minGap, maxGap, regexStr, doNormalize);
		} 
		catch (RegexException e) 
		{
			e.printStackTrace();
			throw new ELLATECException("RegexException during SPM on right dataset: "
									+ e.getMessage());
		}
		// Compare the two sets of frequent sequential patterns
		Set<SeqPatternComp> patComps = SMGroupCompare.compare(patLeftResults, patRightResults,
															  dsLeft, dsRight, dsLeftName, dsRightName, doNormalize);
		// Store the comparison results for the output port
		DSMPatResults results = new DSMPatResults("DSM Patterns (" + dsLeftName + " vs. "
												  	+ dsRightName + ")", runParamStr,
												  "Dataset Left: " + dsLeftName
												  	+ "; Dataset Right: " + dsRightName +".",
												  dsLeftName, dsRightName);
		// The file write comes after the results are filled. If it throws IOException, nothing is
		// returned and runAlg leaves the output port unset.
		results.addAllCompResults(patComps);
		// Write the results of this analysis to file.
		if (toFile) results.toFile(outFileStr, outColDelim, " -> ", ":",
							   		".", "", "", null, true);
		return results;
	}
	/**
	 * Builds a text table: the parameter string, one header line, then one line per comparison.
	 * Columns are separated by infoSep and each line ends with a newline.
	 */
	private String formatComparisons(Set<SeqPatternComp> patComps,
									String dsLeftName, String dsRightName,
									String elSep, String infoSep,
									String itemSep, String itemsGrpLeft, String itemsGrpRight) 
		throws ELLATECException, IllegalArgumentException, MathException
	{
		String outStr = "";
		
		// The configuration parameters:
		outStr += paramStr + "\n";
		// The header for columns.
		String compStr = "(" + dsLeftName +
				   		" - " + dsRightName + ")";
		// Header columns must stay in the same order as the values appended for each row below.
		outStr += "Pattern" + infoSep;
		outStr += "I-Frequency Diff " + compStr + infoSep;
		outStr += "S-Support Diff " + compStr + infoSep;
		outStr += "S-Frequent Group" + infoSep;
		outStr += "t-test (p value)" + infoSep;
		outStr += "S-Support ("+dsLeftName+")" + infoSep;
		outStr += "S-Support ("+dsRightName+")" + infoSep;
		outStr += "I-Support ("+dsLeftName+")" + infoSep;
		outStr += "I-Support ("+dsRightName+")";
		outStr += "\n";
		// The columns to be printed:
		for (SeqPatternComp curComp : patComps)
		{
			// The pattern text comes from the left side when present, otherwise from the right.
			SeqPattern seqPat = null;
			if (curComp.hasLeft()) seqPat = curComp.getLeft();
			else seqPat = curComp.getRight();
			// ---------------------- PATTERN ------------------------
			outStr += seqPat.toStr(itemsGrpLeft, itemsGrpRight, itemSep, elSep);
			// ---
			String sFreqGroupStr = ""; // To store which group(s) pattern is frequent in.
			// "N/A" remains for any group in which the pattern is not frequent. For example, a
			// left-only pattern prints its left s-support and "N/A" for the right.
			String sSupLeft = "N/A", sSupRight = "N/A"; // To store the s-support (if any) stored for each group.
			Double iSupLeft = 0.0, iSupRight = 0.0;
			Double pVal = 0.0;
			DescriptiveStatistics statsLeft = null, statsRight = null;
			// Retrieve I-support values
			statsLeft = curComp.getLeft().getIntraStats();
			statsRight = curComp.getRight().getIntraStats();
			iSupLeft = statsLeft.getMean(); iSupRight = statsRight.getMean();
			// Calculate t-test p-value comparing the i-frequency distributions
			pVal = TestUtils.tTest(statsLeft, statsRight);
			if (curComp.bothFreq())
			{
				sFreqGroupStr = "BOTH";
				sSupLeft = ""+curComp.getLeft().getSupportRel();
				sSupRight = ""+curComp.getRight().getSupportRel();
			}
			else if (curComp.leftFreq())
			{
				sFreqGroupStr = dsLeftName;
				sSupLeft = ""+curComp.getLeft().getSupportRel();
			}
			else if (curComp.rightFreq())
			{
				sFreqGroupStr = dsRightName;
				sSupRight = ""+curComp.getRight().getSupportRel();
			}
			else
			{
				// ERROR!
				outStr += "ERROR" + infoSep + infoSep + infoSep + infoSep;
			}
			// ------ I-FREQUENCY DIFF | S-SUPPORT DIFF | ... -----
			outStr += infoSep + curComp.getIntraFreqDiff() + infoSep
					+ curComp.getSupportDiff() + infoSep
					+ sFreqGroupStr + infoSep
					+ pVal + infoSep
					+ sSupLeft + infoSep + sSupRight + infoSep
					+ iSupLeft + infoSep + iSupRight;
			outStr += "\n";
		}
		
		return outStr;
	}
	
	@Override
	protected void resetState()
	{
		// Nothing to reset.
	}
	
	@Override
	protected Boolean runAlg() throws ELLATECException
	{
		// Failures are reported by returning false rather than throwing, so the caller sees no
		// exception from missing inputs or analysis errors.
		if (!checkInputs())
		{
			Debug.println("WARNING Cancelling execution of "
						   + getName() + "(" + getDefName() + ") module.", Debug.quietLevel);
			return false;
		}
		
		try
		{
			//retrieve the data from the input ports
			Dataset dsLeft = (Dataset)inPortLeft.getData();
			Dataset dsRight = (Dataset)inPortRight.getData();

			//analyze the data
			DSMPatResults results = analyzeData(dsLeft, dsRight);
			//set the output data and push it 
			outPort.setData(results);
		}
		catch (IOException e)
		{
			Debug.println("WARNING " + getName() + "(" + getDefName() +
					      ") module threw an IOException while attempting to analyze data", Debug.quietLevel);
			// The warning goes through Debug at level 10 and the trace to standard error. The
			// output port is left unset on this path.
			e.printStackTrace();
			return false;
		}
		catch (ELLATECException e)
		{
			Debug.println("WARNING " + getName() + "(" + getDefName() +
						   ") module threw a ELLATECException while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return false;			
		}
		//now we need to check our outputs
		if (!checkOutputs())
		{
			return false;
		}
		return true;
	}

	@Override
	public ModuleInputPort getDefInPort()
	{
		// No default input port; ports must be chosen explicitly.
		return null;
	}
	
	@Override
	public ModuleOutputPort getDefOutPort()
	{
		return outPort;
	}
}
