package org.ellatec.app.module;

import java.io.File;
import java.io.IOException;
import java.util.List;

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
import org.ellatec.seqmine.mdml.Algorithm;
import org.ellatec.seqmine.mdml.ItemDimensions;
import org.ellatec.seqmine.mdml.Taxonomy;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

/** 
 * Inputs a text file of <b>Multiple Dimensional</b> Sequences in the following format via the Seqfile library routines: 
 * <i>idcol,seqcol</i>, with one such dataset per text file. 
 * A typical line of input shows up as "1, A:B;C".  The Item Dimension delimiters are specified by the taxonomy file and associated options.
 */
public class MultiDimSeqFileIn extends AbstractDataModule {

	/** Container of command line arguments for this module */
	public static OptionsExt runOpts = makeRunOpts();
	/**
	 * Creates the allowable command line options for this module.
	 * 
	 * @return A container of command line parameters.
	 */
	public static OptionsExt makeRunOpts() {
		// conGTE0 accepts numeric strings that are either greater than zero or equal to zero. It
		// is shared by the column and row options below.
		OptionsExt ext = new OptionsExt();
		// Formulate constraints
		Constraint<String> conGTE0 = new OrConstraint<String>(new GreaterThanStrNumConstraint(0), new EqualsStrNumConstraint(0));

		// Create options

		// Filename
		OptionBuilderExt.withLongOpt(PARAMStrInput);
		OptionBuilderExt.withDescription("Input FILE containing sequential data.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		ext.addOption(OptionBuilderExt.create());
		
		// Taxonomy Filename
				OptionBuilderExt.withLongOpt(PARAMTaxInput);
				OptionBuilderExt.withDescription("Input FILE containing Taxonomy for Multiple Dimensions.");
				OptionBuilderExt.hasArg();
				OptionBuilderExt.withArgName("TAXFILE");
				OptionBuilderExt.isRequired(true);
				OptionBuilderExt.isPrimary(true);
				ext.addOption(OptionBuilderExt.create());
		
		// Dataset Name
		OptionBuilderExt.withLongOpt(PARAMStrName);
		OptionBuilderExt.withDescription("Dataset NAME for data from file.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("NAME");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		// The default interpolates the input filename key, so the dataset name matches the file
		// unless one is given.
		OptionBuilderExt.withDefault("${"+PARAMStrInput+"}");
		ext.addOption(OptionBuilderExt.create());
		
		// Delimiter between Taxonomy children
		OptionBuilderExt.withLongOpt(PARAMTaxChldDelimiter);
		OptionBuilderExt.withDescription("Delimiter between columns to separate children, as a Java regular expression.");
				OptionBuilderExt.hasArg();
				OptionBuilderExt.withArgName("CHLDRXSTRING");
				OptionBuilderExt.isRequired(true);
				OptionBuilderExt.isPrimary(false);
				OptionBuilderExt.withDefault(",");
				ext.addOption(OptionBuilderExt.create());
		
		// Delimiter between Item Dimensions
		OptionBuilderExt.withLongOpt(PARAMDimDelimiter);
		OptionBuilderExt.withDescription("Delimiter between columns to separate children, as a Java regular expression.");
				OptionBuilderExt.hasArg();
				OptionBuilderExt.withArgName("DIMRXSTRING");
				OptionBuilderExt.isRequired(true);
				OptionBuilderExt.isPrimary(false);
				// The escaped dot matches a literal '.', because these delimiters are regular
				// expressions and a bare '.' would match any character.
				OptionBuilderExt.withDefault("\\.");
				ext.addOption(OptionBuilderExt.create());
		
			// Multi Dimensional Support
				OptionBuilderExt.withLongOpt(PARAMStrMultiSup);
				// setConfig reads this value as a Double and uses it as a fraction of the sequence
				// count, not as a block count.
				OptionBuilderExt.withDescription("Number of Blocks in a MultiDimensional Environment Required to be Frequent");
				OptionBuilderExt.hasArg();
				OptionBuilderExt.withArgName("MULTISUP");
				OptionBuilderExt.isRequired(true);
				OptionBuilderExt.isPrimary(true);
				ext.addOption(OptionBuilderExt.create());
				
		// Column with ID
		OptionBuilderExt.withLongOpt(PARAMStrIdCol);
		OptionBuilderExt.withDescription("Column (0-based) containing sequence ID.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("0");
		// Column indices are 0-based, so the constraint allows 0 but rejects negatives.
		OptionBuilderExt.withConstraint(conGTE0);
		ext.addOption(OptionBuilderExt.create());

		// Column with sequence
		OptionBuilderExt.withLongOpt(PARAMStrSeqCol);
		OptionBuilderExt.withDescription("Column (0-based) containing sequences.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("1");
		OptionBuilderExt.withConstraint(conGTE0);
		ext.addOption(OptionBuilderExt.create());

		// Header rows
		OptionBuilderExt.withLongOpt(PARAMStrNumHeadRows);
		OptionBuilderExt.withDescription("Number of header rows to ignore.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("ROWS");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		// By default one leading row is skipped, and that row is the header.
		OptionBuilderExt.withDefault("1");
		OptionBuilderExt.withConstraint(conGTE0);
		ext.addOption(OptionBuilderExt.create());

		// Header row containing key values
		OptionBuilderExt.withLongOpt(PARAMStrHeadRowIndex);
		OptionBuilderExt.withDescription("Row (0-based) containing headers (e.g., for metadata keys).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("ROW");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		// The header row index is ignored when the number of header rows is 0.
		OptionBuilderExt.withDefault("0");
		OptionBuilderExt.withConstraint(conGTE0);
		ext.addOption(OptionBuilderExt.create());
		
		// Whether to load sequence metadata
		OptionBuilderExt.withLongOpt(PARAMStrSeqMetadata);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to load sequence metadata");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("TRUE");
		ext.addOption(OptionBuilderExt.create());
		
		// Delimiter between columns
		OptionBuilderExt.withLongOpt(PARAMStrColDelimiter);
		OptionBuilderExt.withDescription("Delimiter between columns, as a Java regular expression.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("RXSTRING");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(",");
		ext.addOption(OptionBuilderExt.create());
		
		// Delimiter between Events within a Sequence
		OptionBuilderExt.withLongOpt(PARAMStrEventDelimiter);
		OptionBuilderExt.withDescription("Delimiter between Events in a Sequence, as a Java regular expression.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("RXSTRING");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(";");
		ext.addOption(OptionBuilderExt.create());
		
		// Delimiter between Items within an Event
		OptionBuilderExt.withLongOpt(PARAMStrItemDelimiter);
		OptionBuilderExt.withDescription("Delimiter between Items in Events in a Sequence, as a Java regular expression.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("RXSTRING");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(":");
		ext.addOption(OptionBuilderExt.create());
		
		// Format for Date Timestamps
		OptionBuilderExt.withLongOpt(PARAMStrDateFormat);
		OptionBuilderExt.withDescription("The parser string to use for determining the Event's timestamp. If empty, no parsing is done.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DATE_FORMAT");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		ext.addOption(OptionBuilderExt.create());
		
		return ext;
	}

	// -- Parameter names --
	/** Parameter key. Container for input text filename containing sequences; required. */
	public static final String PARAMStrInput = "in.seqfile.filename";
	
	/** Parameter key. Container for taxonomy text filename; required. */
		public static final String PARAMTaxInput = "in.seqfile.taxfilename";
		
	/** Parameter key. Container for dataset name; if absent, same as input filename. */
	public static final String PARAMStrName = "in.seqfile.dataname";
	/** Parameter key. Container for children delimiter */
	public static final String PARAMTaxChldDelimiter = "in.seqfile.tax_chld_delimrx";
	/** Parameter key. Container for item dimension delimiter */
	public static final String PARAMDimDelimiter = "in.seqfile.dim_delimrx";
	/** Parameter key. Container for MultiDimensional support threshold; required. */
	public static final String PARAMStrMultiSup = "in.seqfile.multisup";
	/** Parameter key. Container for integer index for column with identifier; required. */
	public static final String PARAMStrIdCol = "in.seqfile.idcol";
	/** Parameter key. Container for integer index for column with sequences; required. */
	public static final String PARAMStrSeqCol = "in.seqfile.seqcol";
	/** Parameter key. Container for number of rows to ignore at the beginning of the file; required. */
	public static final String PARAMStrNumHeadRows = "in.seqfile.numheadrows";
	/** Parameter key. Container for integer index of row containing "column header" names; required (but ignored if <em>NumHeadRows</em> is 0). */
	public static final String PARAMStrHeadRowIndex = "in.seqfile.headrow";
	/** Parameter key. Container for whether metadata columns should be included; required. */
	public static final String PARAMStrSeqMetadata = "in.seqfile.seqmetadata";
	/** Parameter key. Container for regular expression separating columns; required. */
	public static final String PARAMStrColDelimiter = "in.seqfile.col_delimrx";
	/** Parameter key. Container for regular expression separating events within sequences; required. */
	public static final String PARAMStrEventDelimiter = "in.seqfile.event_delimrx";
	/** Parameter key. Container for regular expression separating items within events; required. */
	public static final String PARAMStrItemDelimiter = "in.seqfile.item_delimrx";
	/** Parameter key. Container for the string to use for parsing timestamps; optional. */
	public static final String PARAMStrDateFormat = "in.seqfile.date_format";
	
	// -- Module Ports --
	/** Output port to place loaded dataset. */
	protected ModuleOutputPort outPort;

	// -- Configuration Variables --
	protected String input = null;
	protected String taxinput = null;
	protected String name = null;
	protected String taxDelimRX = null;
	protected String dimDelimRX = null;
	protected Double multiSup = null;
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
	 * Creates a new DataModule reading a Dataset/DatasetSequential
	 */
	public MultiDimSeqFileIn() {
		// This port carries the transformed Dataset produced by getData.
		outPort = new ModuleOutputPort(this, "Dataset", Dataset.class);
		outPorts.add(outPort);
	}

	@Override
	public OptionsExt getConfigOpts() {
		// A new option set is built on each call rather than returning the static runOpts.
		return makeRunOpts();
	}

	@Override
	public void setConfig(Configuration config) {
		this.config = config;
		input = config.getString(PARAMStrInput, null);
		name = config.getString(PARAMStrName, null);
		// With no explicit dataset name, the input filename is used as the name.
		if (name == null) name = input;
		taxinput = config.getString(PARAMTaxInput, null);
		taxDelimRX = config.getString(PARAMTaxChldDelimiter,null);
		dimDelimRX = config.getString(PARAMDimDelimiter,null);
		multiSup = config.getDouble(PARAMStrMultiSup, null);
		idcol = config.getInteger(PARAMStrIdCol, null);
		seqcol = config.getInteger(PARAMStrSeqCol, null);
		numHeadRows = config.getInteger(PARAMStrNumHeadRows, null);
		headRowIndex = config.getInteger(PARAMStrHeadRowIndex, null);
		// An absent key reads as false here, even though the option itself advertises a TRUE
		// default.
		getSeqMetadata = config.getBoolean(PARAMStrSeqMetadata, false);
		colDelimRX = config.getString(PARAMStrColDelimiter, null);
		eventDelimRX = config.getString(PARAMStrEventDelimiter, null);
		itemDelimRX = config.getString(PARAMStrItemDelimiter, null);
		// An absent key becomes an empty string, which the option description treats as "no
		// timestamp parsing".
		dateFormat = config.getString(PARAMStrDateFormat, "");
	}

	/**
	 * Creates and returns a new Dataset using raw sequence inputs
	 * 
	 * @param config
	 *            container for unifying module parameters
	 * @return Newly created dataset
	 * @throws ELLATECException
	 *             upon exceptions while transforming sequences
	 */
	public Dataset getData(Configuration config) throws ELLATECException {
		// A null config keeps whatever configuration was set earlier, so getData() runs on stored
		// parameters.
		if (config != null)
			setConfig(config);
		return getData();
	}

	/**
	 * Creates and returns a new Dataset using sequences from stored parameters
	 * 
	 * @return Newly created dataset
	 * @throws ELLATECException
	 *             upon exceptions while transforming sequences
	 */
	public Dataset getData() throws ELLATECException {
		// setConfig must have run first, because every field read below comes from it.
		if (config == null)
			throw new ELLATECException(  "ERROR in BBExtractSeqDB.getData():  No configuration set.");
		Taxonomy taxIn = null;
		Dataset startData = null;
		Dataset data = null;
		try {
			Debug.println( "Building Taxonomy from file \"" + taxinput + ").", Debug.normalLevel );
			// The taxonomy is loaded first because the dataset builder below is created from it;
			// the child and dimension delimiters are applied as regular expressions.
			taxIn = Taxonomy.loadFileTax(new File(taxinput), taxDelimRX, dimDelimRX);
			
			Debug.println( "Building MultiDimensional Item Dataset from file \"" + input + ").", Debug.normalLevel );
			DatasetFromSeqString factory = DatasetFromSeqString.newOrderedMultiDimensionBuilder(taxIn);
			factory.setDatasetName(name);
			factory.setSkipRows(numHeadRows);
			// The header row index is only meaningful when numHeadRows is greater than 0.
			factory.setHeaderRowIndex(headRowIndex);
			factory.setGetSeqMetadata(getSeqMetadata);
			factory.setColSeparator(colDelimRX);
			factory.setEventSeparator(eventDelimRX);
			factory.setItemSeparator(itemDelimRX);
			factory.setDateFormat(dateFormat);
			factory.setSeqNameColumn(idcol);
			factory.setSeqStringColumn(seqcol);

			// The size of this dataset sets the support threshold computed below, so it has to be
			// built before the Algorithm is created.
			startData = factory.buildFromFile(new File(input));
			
			// Compute Support as a Minimum number of Blocks .
			int blocksForSupport = (int)(multiSup*startData.size());
			
			Algorithm alg = new Algorithm(taxIn, startData, blocksForSupport);
			
			Debug.println( "Mining MAF Sequences in Data and Taxonomy .", Debug.normalLevel );
			// The MAF sequences found here are the only input used to transform the dataset on the
			// next step.
			List<ItemDimensions> mafs = alg.findMAFSequences();
			
			Debug.println( "Transform Dataset using MAFs.", Debug.normalLevel );
			// The returned dataset is the transformed one, not startData; if no exception occurs,
			// this is what getData hands back.
			data = alg.transformDataset(mafs);

		} catch (IOException e) {
			// Only the IOException message is carried into the ELLATECException that is thrown.
			System.err.println(  "ERROR in " + getName() + "(" + getDefName() + ") module getData():  Problem in IO with reading input file: " + e.getMessage() );
			throw new ELLATECException("ERROR: IOException in " + getName() + "(" + getDefName() + ") module "+"getData(): " + e.getMessage());
		} catch (ELLATECException e) {
			System.err.println(  "ERROR in " + getName() + "(" + getDefName() + ") module getData():  General ELLATEC error while extracting action sequence from sequential dataset file: " + e.getMessage() );
			// ELLATEC errors are logged and then rethrown unchanged.
			throw e;
		}

		return data;
	}

	@Override
	protected void resetState() {
		// Nothing to reset
	}

	@Override
	protected Boolean runAlg() throws ELLATECException {
		// When inputs fail the check, the module stops before any file is read.
		if (!this.checkInputs()) {
			Debug.println( "WARNING Cancelling execution of " + getName() + "(" + getDefName() + ") module.", Debug.quietLevel );
			return false;
		}

		try {
			// Any ELLATECException from loading or mining is caught here, so runAlg reports failure
			// by returning false instead of throwing. The output port is left untouched in that
			// case.
			Dataset outData = getData();
			outPort.setData(outData);
		} catch (ELLATECException e) {
			Debug.println( "WARNING " + getName() + "(" + getDefName() + ") module threw an exception "+ "while attempting to get data", Debug.quietLevel );
			e.printStackTrace();
			return false;
		}

		// Outputs are checked only after the dataset has been placed on the port.
		if (!this.checkOutputs()) {
			return false;
		}

		return true;
	}

	@Override
	public ModuleInputPort getDefInPort() {
		// This module reads from files and has no input port, so there is no default to return.
		return null;
	}

	@Override
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}
}
