package org.ellatec.app.module;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.DatasetFromSeqString;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

/**
 * An ELLATEC Module to read a sequential dataset from a delimited sequence file.
 */
public class SeqFileIn extends AbstractDataModule {

	/**
	 * Built once when the class loads. getConfigOpts builds a fresh set from makeRunOpts instead,
	 * so changes made to this field are not seen there.
	 */
	public static OptionsExt runOpts = makeRunOpts();

	//Argument strings
	public static final String PARAMStrInput = "in.seqfile.filename";
	public static final String PARAMStrName = "in.seqfile.dataname";
	public static final String PARAMStrIdCol = "in.seqfile.idcol";
	public static final String PARAMStrSeqCol = "in.seqfile.seqcol";
	public static final String PARAMStrNumHeadRows = "in.seqfile.numheadrows";
	public static final String PARAMStrHeadRowIndex = "in.seqfile.headrow";
	public static final String PARAMStrSeqMetadata = "in.seqfile.seqmetadata";
	public static final String PARAMStrColDelimiter = "in.seqfile.col_delimrx";
	public static final String PARAMStrEventDelimiter = "in.seqfile.event_delimrx";
	public static final String PARAMStrItemDelimiter = "in.seqfile.item_delimrx";
	public static final String PARAMStrDateFormat = "in.seqfile.date_format";
	
	protected ModuleOutputPort outPort;

	protected File input = null;
	protected String name = null;
	protected Integer idcol = null;
	protected Integer seqcol = null;
	protected Integer numHeadRows = null;
	protected String colDelimRX = null;
	protected String eventDelimRX = null;
	protected String itemDelimRX = null;
	protected Integer headRowIndex = null;
	protected Boolean getSeqMetadata = null;
	protected String dateFormat = null;

	/**
	 * Options to use when run from a command line.
	 */
	public static OptionsExt makeRunOpts() {
		OptionsExt options = new OptionsExt();
		// Passes a value that is greater than 0 or equal to 0, so "0" and "3" pass and "-1" fails.
		// Shared by the idcol, seqcol, numheadrows and headrow options.
		Constraint<String> conGTE0 = new OrConstraint<String>(new GreaterThanStrNumConstraint(Integer.valueOf(0)), new EqualsStrNumConstraint(Integer.valueOf(0)));

		options.addOption(OptionBuilderExt.withLongOpt("in.seqfile.filename").withDescription("Input FILE containing sequential data.").hasArg().withArgName("FILE").isRequired(true).isPrimary(true).create());
		// The default refers to the filename key, so an unset dataset name takes the input file
		// path.
		options.addOption(OptionBuilderExt.withLongOpt("in.seqfile.dataname").withDescription("Dataset NAME for data from file.").hasArg().withArgName("NAME").isRequired(false).isPrimary(false).withDefault("${in.seqfile.filename}").create());
		options.addOption(OptionBuilderExt.withLongOpt("in.seqfile.idcol").withDescription("Column (0-based) containing sequence ID.").hasArg().withArgName("COL").isRequired(true).isPrimary(false).withDefault("0").withConstraint(conGTE0).create());
		options.addOption(OptionBuilderExt.withLongOpt("in.seqfile.seqcol").withDescription("Column (0-based) containing sequences.").hasArg().withArgName("COL").isRequired(true).isPrimary(false).withDefault("1").withConstraint(conGTE0).create());
		options.addOption(OptionBuilderExt.withLongOpt("in.seqfile.numheadrows").withDescription("Number of header rows to ignore.").hasArg().withArgName("ROWS").isRequired(true).isPrimary(false).withDefault("1").withConstraint(conGTE0).create());
		options.addOption(OptionBuilderExt.withLongOpt("in.seqfile.headrow").withDescription("Row (0-based) containing headers (e.g., for metadata keys).").hasArg().withArgName("ROW").isRequired(true).isPrimary(false).withDefault("0").withConstraint(conGTE0).create());
		options.addOption(OptionBuilderExt.withLongOpt("in.seqfile.seqmetadata").withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to load sequence metadata").hasArg().withArgName("FLAG").isRequired(true).isPrimary(false).withDefault("TRUE").create());
		options.addOption(OptionBuilderExt.withLongOpt("in.seqfile.col_delimrx").withDescription("Delimiter between columns, as a Java regular expression.").hasArg().withArgName("RXSTRING").isRequired(true).isPrimary(false).withDefault(",").create());
		options.addOption(OptionBuilderExt.withLongOpt("in.seqfile.event_delimrx").withDescription("Delimiter between Events in a Sequence, as a Java regular expression.").hasArg().withArgName("RXSTRING").isRequired(true).isPrimary(false).withDefault(";").create());
		options.addOption(OptionBuilderExt.withLongOpt("in.seqfile.item_delimrx").withDescription("Delimiter between Items in Events in a Sequence, as a Java regular expression.").hasArg().withArgName("RXSTRING").isRequired(true).isPrimary(false).withDefault(":").create());

		// Neither required nor given a default. setConfig falls back to "" when the key is absent,
		// which the description treats as no parsing.
		options.addOption(OptionBuilderExt.withLongOpt("in.seqfile.date_format").withDescription("The parser string to use for determining the " +
				"Event's timestamp. If empty, no parsing is done.").
				hasArg().withArgName("DATE_FORMAT").isRequired(false).isPrimary(false).
				create());

		return options;
	}

	/**
	 * Constructor initializes all the input and output ports.
	 */
	public SeqFileIn() {
		// The only port is the "Dataset" output. There is no input port, so getDefInPort returns
		// null.
		super();
		outPort = new ModuleOutputPort(this, "Dataset", Dataset.class);

		outPorts.add(outPort);
	}

	/**
	 * This method returns the run options.
	 * 
	 * @return the run options
	 */
	@Override
	public OptionsExt getConfigOpts() {
		// Returns a newly built option set on every call, not the static runOpts instance.
		return makeRunOpts();
	}

	/**
	 * Sets the configuration object to be used by module routines. Should be
	 * called at least once after module is instantiated, before first execution
	 * of other functions, and not reset afterwards (except to restart an
	 * execution from the beginning).
	 * 
	 * @param config
	 *            commons.configuration object containing configuration key/value
	 *            pairs for use by other module routines.
	 */
	@Override
	public void setConfig(Configuration config) {
		// The filename key must be present before this call: a null path makes the File
		// constructor throw NullPointerException.
		this.config = config;

		input = new File(config.getString(PARAMStrInput, null));
		name = config.getString(PARAMStrName, null);
		// Falls back to the path text, so a file "data/seqs.csv" gives a dataset named
		// "data/seqs.csv".
		if (name == null)
			name = input.toString();
		// These four stay null when their keys are absent, and they are handed to the builder
		// unchanged.
		idcol = config.getInteger(PARAMStrIdCol, null);
		seqcol = config.getInteger(PARAMStrSeqCol, null);
		numHeadRows = config.getInteger(PARAMStrNumHeadRows, null);
		headRowIndex = config.getInteger(PARAMStrHeadRowIndex, null);
		// Defaults to false here, while the declared option default is "TRUE". Metadata is
		// therefore loaded only when the key is present and true in the given configuration.
		getSeqMetadata = config.getBoolean(PARAMStrSeqMetadata, false);
		colDelimRX = config.getString(PARAMStrColDelimiter, null);
		eventDelimRX = config.getString(PARAMStrEventDelimiter, null);
		itemDelimRX = config.getString(PARAMStrItemDelimiter, null);
		// Defaults to "" rather than null, unlike the delimiter fields above.
		dateFormat = config.getString(PARAMStrDateFormat, "");
	}

	/**
	 * Extracts a sequential dataset from the given input file, specified by the
	 * given configuration.
	 * 
	 * @param config
	 *            the configuration parameters to use.
	 * @return Dataset the sequential dataset read.
	 * @throws ELLATECException
	 */
	public Dataset getData(Configuration config) throws ELLATECException {
		// A null argument keeps the configuration set earlier; getData() then fails if none was
		// ever set.
		if (config != null) {
			this.setConfig(config);
		}

		return this.getData();
	}

	/**
	 * Extracts a sequential dataset from the file specified by the
	 * configuration.
	 * 
	 * @return Dataset the dataset extracted.
	 * @throws ELLATECException
	 */
	public Dataset getData() throws ELLATECException {
		// setConfig must have run first, since every builder setting below comes from the fields
		// it fills.
		if (config == null) {
			throw new ELLATECException(
					"ERROR in BBExtractSeqDB.getData():  No configuration set.");
		}
		Dataset data = null;
	
		try {
			Debug.println("Creating dataset from file \"" + this.input
					+ "\" (sequence column (0-based) = " + this.seqcol + ").",
					Debug.normalLevel);

			// Every setting is applied to the builder before buildFromFile reads the file.
			DatasetFromSeqString builder = DatasetFromSeqString
					.newSingleDimensionBuilder("defaultPrimaryKey", "defaultPrimaryRoot");
			builder.setDatasetName(this.name);
			builder.setSkipRows(numHeadRows);
			builder.setHeaderRowIndex(headRowIndex);
			builder.setGetSeqMetadata(getSeqMetadata);
			builder.setColSeparator(colDelimRX);
			builder.setEventSeparator(eventDelimRX);
			builder.setItemSeparator(itemDelimRX);
			builder.setDateFormat(dateFormat);
			builder.setSeqNameColumn(idcol);
			builder.setSeqStringColumn(seqcol);

			data = builder.buildFromFile(input);
		} catch (IOException e) {
			// Logged to stderr, then rethrown as a ELLATECException that carries only the message
			// text, not the IOException itself.
			System.err
					.println("ERROR in "
							+ this.getName()
							+ "("
							+ this.getDefName()
							+ ") module getData():  Problem in IO with reading input file: "
							+ e.getMessage());
			throw new ELLATECException(
					"ERROR: IOException in "
							+ this.getName()
							+ "("
							+ this.getDefName()
							+ ") module getData(): "
							+ e.getMessage());
		} catch (ELLATECException e) {
			// Logged, then rethrown unchanged so callers see the original exception.
			System.err
					.println("ERROR in "
							+ this.getName()
							+ "("
							+ this.getDefName()
							+ ") module getData():  General ELLATEC error while extracting action sequence from sequential dataset file: "
							+ e.getMessage());
			throw e;
		}
		return data;
	}

	/**
	 * Resets fields in the module. Empty for SeqFileIn, since it keeps no state
	 * between executions.
	 */
	@Override
	protected void resetState() {
	}

	/**
	 * Executes the module algorithm on the set input data ports (setting them as new data to handle, if applicable), and writes output data to any requisite output data ports. Includes checking input ports and output ports, and printing error messages and return 'false' upon failure.
	 * 
	 * @return Boolean indicating success or failure.
	 * @throws ELLATECException
	 */
	@Override
	protected Boolean runAlg() throws ELLATECException {
		// Check Input ports:
		if (!checkInputs()) {
			// Failed input checks return false without calling getData, so the output port is not
			// set.
			Debug.println("WARNING Cancelling execution of " + this.getName()
					+ "(" + this.getDefName() + ") module.", Debug.quietLevel);
			return false;
		}
		//else, can continue with execution:

		try {
			//Execute algorithm:
			Dataset outData = getData();

			//Set output port data:
			outPort.setData(outData);
		} catch (ELLATECException e) {
			// Any ELLATECException from getData is turned into a false return and the output port is
			// left unset.
			Debug.println("WARNING " + this.getName() + "("
					+ this.getDefName()
					+ ") module threw an exception while attempting to get data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}

		//Check Output ports:
		if (!checkOutputs()) {
			return false;
		}

		return true;
	}

	/**
	 * @return this module's default input port, i.e., the main one for this
	 *         module to use during a flow (most modules should have only 0 or 1
	 *         input ports to allow for inclusion in a linear flow sequence,
	 *         though some useful modules (e.g., catchers) violate this).
	 */
	@Override
	public ModuleInputPort getDefInPort() {
		// This module has no input port, so there is no default one.
		return null;
	}

	/**
	 * @return this module's default output port, i.e., the main one for this
	 *         module to use during a flow (most modules should have only 0 or 1
	 *         output ports to allow for inclusion in a linear flow sequence,
	 *         though some useful modules (e.g., throwers) violate this).
	 */
	@Override
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}
}
