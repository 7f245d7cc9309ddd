package org.ellatec.app.module;

import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.common.SpecialVal;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EmptyConstraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

/**
 * Source module that reads sequential patterns from a delimited file and publishes them as
 * SeqPatResults on its single "Out" port. It has no input port.
 */
public class SeqPatternFileIn extends AbstractDataModule
{
	protected ModuleOutputPort outPort;
	
	/**
	 * Parameter name for configuration element controlling the minimum gap between two Events (as an Integer).
	 */
	public static final String PARAMStrMinGap = "in.ptrnfile.mingap";
	/**
	 * Parameter name for configuration element controlling the maximum gap between two Events (as an Integer).
	 */
	public static final String PARAMStrMaxGap = "in.ptrnfile.maxgap";
	/**
	 * Parameter name for configuration element controlling the input file of patterns (as a String).
	 */
	public static final String PARAMStrInPatterns = "in.ptrnfile.filename";
	/**
	 * Parameter name for the (0-based) column in the Pattern file containing pattern IDs (as an Integer).
	 */
	public static final String PARAMStrPatIdCol = "in.ptrnfile.idcol";
	/**
	 * Parameter name for the (0-based) column in the Pattern file containing pattern strings (as an Integer).
	 */
	public static final String PARAMStrPatSeqCol = "in.ptrnfile.seqcol";
	/**
	 * Parameter name for configuration element controlling the number of Header rows in the Patterns file (as an Integer).
	 */
	public static final String PARAMStrNumHeadRows = "in.ptrnfile.numheadrows";
	/**
	 * Parameter name for configuration element controlling which row contains Header info in the Patterns file (as an Integer).
	 */
	public static final String PARAMStrHeadRowIndex = "in.ptrnfile.headrow";
	/**
	 * Parameter name for configuration element controlling whether to read any additional values from Patterns file as metadata (as a Boolean).
	 */
	public static final String PARAMStrGetMetadata = "in.ptrnfile.seqmetadata";
	/**
	 * Parameter name for the delimiter for input columns, i.e., the character(s) separating columns in the Patterns file (as an String).
	 */
	public static final String PARAMStrColDelimiter = "in.ptrnfile.col_delimrx";
	/**
	 * Parameter name for configuration element controlling what character(s) delimit Events in a pattern (as a String).
	 */
	public static final String PARAMStrEventDelimiter = "in.ptrnfile.event_delimrx";
	/**
	 * Parameter name for configuration element controlling what character(s) delimit unique Items in a pattern (as a String).
	 */
	public static final String PARAMStrItemDelimiter = "in.ptrnfile.item_delimrx";
	
	
	/**
	 * Default value for the configuration element controlling the minimum gap between two Events.
	 */
	public static final String DEFStrMinGap = "0";
	/**
	 * Default value for the configuration element controlling the maximum gap between two Events.
	 */
	public static final String DEFStrMaxGap = "0";
	
	/**
	 * All settings stay null until setConfig() runs, and setConfig() overwrites every one of them
	 * on each call.
	 */
	protected Integer minGap = null;
	protected Integer maxGap = null;
	protected String inFileStr = null;
	protected Integer idCol = null;
	protected Integer seqCol = null;
	protected Integer  headRows = null;
	protected Integer headRowIndex = null;
	protected Boolean getMetadata = null;
	protected String colDelimRX = null;
	protected String evDelimRX = null;
	protected String itemDelimRX = null;
	protected String paramStr = null;
	
		/**
	 * Constructs and returns a default {@link OptionsExt} Object with the Options that the
	 * SeqPatternFileIn module supports. The Options will be initialized with default 
	 * values (applicable where possible).
	 * The Options are:
	 * (name / type / description)
	 * {@value #PARAMStrMinGap} / Integer / [0,maxGap] Minimum gap between events in sequential pattern.
	 * {@value #PARAMStrMaxGap} / Integer / [mingap,infinity] Maximum gap between events in sequential pattern.
	 * {@value #PARAMStrInPatterns} / String / Input filename for patterns to analyze.
	 * {@value #PARAMStrPatIdCol} / Integer / Column containing unique sequence identifiers (optional).
	 * {@value #PARAMStrPatSeqCol} / Integer / Column containing sequential pattern strings.
	 * {@value #PARAMStrNumHeadRows} / Integer / Number of header rows at start of file (ignored).
	 * {@value #PARAMStrHeadRowIndex} / Integer / Row containing keys for optional metadata read from file.
	 * {@value #PARAMStrGetMetadata} / Boolean / Whether to load pattern metadata.
	 * {@value #PARAMStrColDelimiter} / String / Character(s) used to separate columns in patterns file.
	 * {@value #PARAMStrEventDelimiter} / String / Character(s) used to delimit Events in a pattern.
	 * {@value #PARAMStrItemDelimiter} / String / Character(s) used to delimit unique Items in a pattern.
	 * @return the constructed {@link OptionsExt} object.
	 */
	public static OptionsExt makeConfigOpts()
		{
		// Every call builds a new OptionsExt, so callers may modify the result without affecting
		// other callers.
		OptionsExt ext = new OptionsExt();
		// Accepts values greater than 0 or equal to 0, i.e. VALUE >= 0. It is shared by the column
		// and row options below, which are all 0-based.
		Constraint<String> conGTE0 = new OrConstraint<String>(
			new GreaterThanStrNumConstraint(0), new EqualsStrNumConstraint(0));
		
		// The builder is static: the calls below configure the option returned by the next
		// create(). Each option's calls must therefore stay together and finish with create()
		// before the next option starts.
		OptionBuilderExt.withLongOpt(PARAMStrMinGap);
		OptionBuilderExt.withDescription("Minimum gap between events in pattern (VALUE=[0,maxgap]).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("VALUE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFStrMinGap);
		// This is the same >= 0 rule as conGTE0, built as a separate instance. The upper bound of
		// maxGap from the description is not part of this constraint.
		Constraint<String> conMinGap = 
			new OrConstraint<String>(new GreaterThanStrNumConstraint(0), new EqualsStrNumConstraint(0));
		OptionBuilderExt.withConstraint(conMinGap);
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMaxGap);
		OptionBuilderExt.withDescription(
			"Maximum gap between events in pattern (VALUE=[mingap,"+SpecialVal.infGapVal+" for no max]).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("VALUE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFStrMaxGap);
		// SpecialVal.infGapVal is accepted as "no maximum gap" in addition to any value >= 0.
		Constraint<String> conMaxGap = new OrConstraint<String>(
			new EqualsStrNumConstraint(SpecialVal.infGapVal),
				new OrConstraint<String>(
					new GreaterThanStrNumConstraint(0), new EqualsStrNumConstraint(0)));
		OptionBuilderExt.withConstraint(conMaxGap);
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrInPatterns);
		OptionBuilderExt.withDescription("Input FILE for patterns.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrPatIdCol);
		OptionBuilderExt.withDescription("Column (0-based) containing ID in patterns file, if any.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withConstraint(conGTE0);
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrPatSeqCol);
		OptionBuilderExt.withDescription("Column (0-based) containing sequential patterns in file.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("0");
		OptionBuilderExt.withConstraint(conGTE0);
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrNumHeadRows);
		OptionBuilderExt.withDescription("Number of header rows to ignore in patterns file.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("ROWS");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("1");
		OptionBuilderExt.withConstraint(conGTE0);
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrHeadRowIndex);
		OptionBuilderExt.withDescription("Row (0-based) containing headers (e.g., for metadata keys).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("ROW");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("0");
		OptionBuilderExt.withConstraint(conGTE0);
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrGetMetadata);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to load pattern metadata");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("TRUE");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrColDelimiter);
		OptionBuilderExt.withDescription("Delimiter between columns, as a Java regular expression.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("RXSTRING");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(",");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrEventDelimiter);
		OptionBuilderExt.withDescription(
			"Delimiter between Events/elements in a Pattern, as a Java regular expression.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("RXSTRING");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(";");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrItemDelimiter);
		OptionBuilderExt.withDescription(
			"Delimiter between Items in Events/elements in a Pattern, as a Java regular expression.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("RXSTRING");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(":");
		ext.addOption(OptionBuilderExt.create());
		
		return ext;
		}
	
	/**
	 * Constructor.
	 */
	public SeqPatternFileIn()
	{
		outPort = new ModuleOutputPort(this, "Out", SeqPatResults.class);
		this.outPorts.add(outPort);
	}

	@Override
	public OptionsExt getConfigOpts()
	{
		return makeConfigOpts();
	}
	
	@Override
	public void setConfig(Configuration config)
	{
		// The config is kept because getData() uses a null config as its "not configured" check.
		this.config = config;
	/*
	 * Get frequently used parameter values
	 */
		paramStr = "Pattern i-Frequency (per sequence) Parameters:";
		// A missing key gives null rather than a default, so unset numeric options reach
		// loadPatterns() as null. A value that is not an integer makes commons-configuration throw
		// a ConversionException here.
		minGap = config.getInteger(SeqPatternFileIn.PARAMStrMinGap, null);
		paramStr += "MinGap = "+minGap+"; ";
		maxGap = config.getInteger(SeqPatternFileIn.PARAMStrMaxGap, null);
		paramStr += "MaxGap = "+maxGap+"; ";
		inFileStr = config.getString(SeqPatternFileIn.PARAMStrInPatterns, null);
		paramStr += "Patterns File = "+inFileStr+"; ";
		idCol = config.getInteger(SeqPatternFileIn.PARAMStrPatIdCol, null);
		seqCol = config.getInteger(SeqPatternFileIn.PARAMStrPatSeqCol, null);
		headRows = config.getInteger(SeqPatternFileIn.PARAMStrNumHeadRows, null);
		headRowIndex = config.getInteger(SeqPatternFileIn.PARAMStrHeadRowIndex, null);
		// A missing key reads as false here, even though the option's declared default is "TRUE".
		getMetadata = config.getBoolean(SeqPatternFileIn.PARAMStrGetMetadata, false);
		colDelimRX = config.getString(SeqPatternFileIn.PARAMStrColDelimiter, null);
		// An empty delimiter is treated like a missing one and falls back to the Dataset default.
		// The same rule applies to the event and item delimiters below.
		if ((colDelimRX == null)||(colDelimRX.isEmpty()))
		{
			colDelimRX = Dataset.DEFRegexColSep;
		}
		evDelimRX = config.getString(SeqPatternFileIn.PARAMStrEventDelimiter, null);
		if ((evDelimRX == null)||(evDelimRX.isEmpty()))
		{
			evDelimRX = Dataset.DEFRegexEventSep;
		}
		itemDelimRX = config.getString(SeqPatternFileIn.PARAMStrItemDelimiter, null);
		if ((itemDelimRX == null)||(itemDelimRX.isEmpty()))
		{
			itemDelimRX = Dataset.DEFRegexItemSep;
		}
	}
	
	/**
	 * Basically an alias for {@link #setConfig(Configuration)} followed immediately by
	 * {@link #getData()}.
	 * 
	 * @param config the Configration file/Object with parameter settings for this Module.
	 * @return the Dataset with the inputted pattern(s).
	 * @throws ELLATECException if any of the values in <code>config</code> are not acceptable.
	 * @throws IOException if the specified input file cannot be found.
	 */
	public SeqPatResults getData(Configuration config) throws ELLATECException, IOException
	{
		// A null config keeps whatever configuration was set before. If none was ever set,
		// getData() throws.
		if (config != null)
		{
			setConfig(config);
		}
		
		return getData();
	}
	
	/**
	 * Execute the module's main algorithm and return the results.
	 * Note: this is a convenience method which assumes the configuration is already setup 
	 * appropriately (via the <code>setConfig()</code> method).
	 * @return the Dataset with the inputted pattern(s).
	 * @throws ELLATECException if no configuration is set or one of the config values is not legal.
	 * @throws IOException if an Input/Output Error occurs.
	 */
	public SeqPatResults getData() throws ELLATECException, IOException
	{
		// setConfig() has not run, so every field is still null. Stop before loading.
		if(config == null)
		{
			throw new ELLATECException("ERROR in SeqPatternIFreq.analyzeData():  No configuration set.");
		}
		
		Debug.println(
			"Loading sequential patterns from file: \""+inFileStr+"\".", Debug.quietLevel);
		Debug.println(paramStr, Debug.quietLevel);
		
		
		// A new row constraint is built on every load and passed through unchanged to
		// loadPatterns().
		Constraint<String[]> patRowCon = new EmptyConstraint<String[]>();
		
			// The argument order must match loadPatterns(): file, header rows, header row index,
			// the three delimiter regexes, id column, sequence column, row constraint, then min
			// and max gap.
			SeqPatResults patterns = SeqPatResults.loadPatterns( inFileStr, headRows, headRowIndex,
				colDelimRX, evDelimRX, itemDelimRX, idCol, seqCol,
				patRowCon,
				minGap, maxGap );
			
			Debug.println( patterns.size()+" sequential"+
					" patterns loaded into list.", Debug.normalLevel );
		
			return patterns;
		}
	
	/**
	 * No state needs resetting: every run reloads the file from the settings captured by
	 * setConfig().
	 */
	@Override
	protected void resetState()
	{
	}

	@Override
	protected Boolean runAlg() throws ELLATECException
	{
		// If the input check fails, the run stops before the file is opened.
		if(!checkInputs())
		{
			Debug.println("WARNING Cancelling execution of "+
					this.getName()+
					"("+this.getDefName()+") module.", Debug.quietLevel);
			return false;
		}
		
		try
		{
			// outPort receives data only after a successful load. On an exception the port is left
			// untouched and the run reports false.
			SeqPatResults outData = getData();
			outPort.setData(outData);
		}
		catch(IOException ie)
		{
			Debug.println("WARNING "+this.getName()+
					"("+this.getDefName()+") module threw an IOException"+
					" while attempting to analyze data", Debug.quietLevel);
			ie.printStackTrace();
			return false;
		}
		catch(ELLATECException le)
		{
			Debug.println("WARNING "+this.getName()+
					"("+this.getDefName()+") module threw a ELLATECException"+
					" while attempting to analyze data", Debug.quietLevel);
			le.printStackTrace();
			return false;
		}
		
		// Runs after setData(), so it checks the data actually published on the port.
		if(!checkOutputs())
		{
			return false;
		}
		
		return true;
	}

	@Override
	public ModuleInputPort getDefInPort()
	{
		return null;
	}

	@Override
	public ModuleOutputPort getDefOutPort()
	{
		return outPort;
	}

}
