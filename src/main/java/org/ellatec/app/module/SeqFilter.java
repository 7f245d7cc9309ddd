package org.ellatec.app.module;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EmptyConstraint;
import org.ellatec.util.constraint.parsing.ConstraintGrammarLexer;
import org.ellatec.util.constraint.parsing.ConstraintGrammarParser;

/**
 * An ELLATEC Module to filter the sequences of a dataset by a constraint on
 * their metadata.
 */
public class SeqFilter extends AbstractDataModule {

	/**
	 * Built once when the class loads. getConfigOpts builds a new set on each call.
	 */
	public static OptionsExt runOpts = makeRunOpts();

	//Argument strings
	public static final String PARAMStrSeqMDCon = "filter.seq.mdconstraint";
	public static final String PARAMStrDSName = "filter.seq.out.name";

	protected ModuleInputPort inPort;
	protected ModuleOutputPort outPort;

	protected Boolean filterByMetadata = true;
	protected Constraint<MetaData> mdFilter = null;
	protected String dsName = null;

	/**
	 * Options to use when run from a command line.
	 */
	public static OptionsExt makeRunOpts() {
		OptionsExt options = new OptionsExt();
		options.addOption(OptionBuilderExt
				.withLongOpt("filter.seq.mdconstraint")
				.withDescription("Constraint on sequence metadata.").hasArg()
				.withArgName("CON").isRequired(true).isPrimary(true)
				.create());
		options.addOption(OptionBuilderExt
				.withLongOpt("filter.seq.out.name")
				.withDescription(
						"Dataset NAME for output (filtered) dataset (defaults to same as input dataset if no name provided).")
				.hasArg().withArgName("NAME").isRequired(false).isPrimary(false)
				.create());

		return options;
	}

	/**
	 * Constructor initializes all the input and output ports.
	 */
	public SeqFilter() {
		super();
		inPort = new ModuleInputPort(this, "In", Dataset.class);

		inPorts.add(inPort);

		outPort = new ModuleOutputPort(this, "Out", Dataset.class);

		outPorts.add(outPort);
	}

	/**
	 * This method returns the run options.
	 * 
	 * @return the run options
	 */
	@Override
	public OptionsExt getConfigOpts() {
		return SeqFilter.makeRunOpts();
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
		this.config = config;

		dsName = config.getString(PARAMStrDSName, null);
		// A blank or whitespace-only name counts as absent, so the output keeps the input
		// dataset's name.
		if (dsName == null || dsName.trim().isEmpty())
			dsName = null;

		String mdFilterStr = config.getString(PARAMStrSeqMDCon, null);
		// With no constraint text, filtering is switched off and every sequence is kept.
		if (mdFilterStr == null || mdFilterStr.trim().isEmpty()) {
			mdFilter = new EmptyConstraint<MetaData>();
			filterByMetadata = false;
		} else {
			// Stays true even if parsing below fails. In that case mdFilter is left null, so
			// filterData() refuses to run.
			filterByMetadata = true;
			Debug.println("Constraint String to parse: " + mdFilterStr, Debug.verboseLevel);

			//Leaves mdFilter null if parsing fails:
			try {
				// String is lexed to tokens and parsed from the expr rule. The result is the
				// constraint applied to each sequence's metadata.
				ANTLRStringStream input = new ANTLRStringStream(mdFilterStr);
				ConstraintGrammarLexer lexer = new ConstraintGrammarLexer(input);
				CommonTokenStream tokens = new CommonTokenStream(lexer);
				ConstraintGrammarParser parser = new ConstraintGrammarParser(
						tokens);
				mdFilter = parser.expr();

			} catch (RecognitionException e) {
				e.printStackTrace();
				System.err
						.println("ERROR in "
								+ this.getName()
								+ "("
								+ this.getDefName()
								+ ") module:  Could not parse metadata constraint from configuration parameters: "
								+ e.getMessage());
				mdFilter = null;
			} catch (Exception e) {
				e.printStackTrace();
				System.err
						.println("ERROR in "
								+ this.getName()
								+ "("
								+ this.getDefName()
								+ ") module:  Could not parse metadata constraint from configuration parameters: "
								+ e.getMessage());
				mdFilter = null;
			}
		}
	}

	/**
	 * Extracts a seq dataset from the given seq dataset, according to the given
	 * configuration.
	 * 
	 * @param config
	 *            the configuration parameters to use.
	 * @param ds
	 *            the sequence dataset to filter.
	 * @return Dataset the filtered seq dataset.
	 * @throws ELLATECException
	 */
	public Dataset filterData(Configuration config, Dataset ds)
			throws ELLATECException {
		if (config != null) {
			this.setConfig(config);
		}

		return this.filterData(ds);
	}

	/**
	 * Extracts a sequential dataset from the given seq dataset, according to the
	 * preset configuration.
	 * 
	 * @param ds
	 *            the sequence dataset to filter.
	 * @return Dataset the filtered seq dataset.
	 * @throws ELLATECException
	 */
	public Dataset filterData(Dataset ds) throws ELLATECException {
		if (config == null) {
			throw new ELLATECException("ERROR in " + this.getName()
					+ "(" + this.getDefName()
					+ ") module procedure filterData():  No configuration set.");
		}
		if (filterByMetadata && mdFilter == null) {
			throw new ELLATECException("ERROR in " + this.getName()
					+ "(" + this.getDefName()
					+ ") module procedure filterData():  Metadata constraint could not be parsed.");
		}
		// Sequences added to the output come from this deep copy, so the input dataset's sequences
		// are not added to it. A null ds throws NullPointerException here.
		Dataset tempDsCopy = ds.deepCopy();
		// Starts empty but with the copy's taxonomy, ID and name. Only sequences that pass are
		// added below.
		Dataset outDS = new Dataset(tempDsCopy.getTaxonomy(),
				tempDsCopy.getID(), tempDsCopy.getName());
		outDS.metadata = ds.metadata; // Shares the input dataset's metadata object
		// A configured name replaces the copied one. Otherwise the input name stays.
		if (this.dsName != null)
			outDS.setName(dsName);

		try {
			Debug.println("Filtering dataset \"" + ds.getName() + "\" with " + ds.size()
					+ " sequences by metadata constraint: " + mdFilter.toStr(false), Debug.normalLevel);
			// Iterate through ds and keep Sequences that pass filter:
			boolean remove = false;
			for (Sequence curSeq : tempDsCopy) {
				// Reset for each sequence so one rejection does not carry over to the next.
				remove = false;

				//Check if meets constraint:
				if (filterByMetadata) {
					MetaData curSeqMD = curSeq.getMetadata();

					if (!mdFilter.check(curSeqMD))
						remove = true;
				}

				// Keep sequence unless marked to remove:
				if (!remove)
					outDS.addSequence(curSeq);
			}
		} catch (Exception e) {
			// The exception is logged and rethrown as an ELLATECException.
			System.err
					.println("ERROR in "
							+ this.getName()
							+ "("
							+ this.getDefName()
							+ ") module procedure filterData():  General ELLATEC error while filtering sequential dataset: "
							+ e.getMessage());
			throw new ELLATECException("ERROR in " + this.getName()
					+ "(" + this.getDefName()
					+ ") module procedure filterData():  Error while filtering sequential dataset: "
					+ e.getMessage());
		}
		Debug.println("Filtered dataset \"" + outDS.getName() + "\" contains " + outDS.size()
				+ " sequences.", Debug.normalLevel);
		return outDS;
	}

	/**
	 * Resets fields in the module. Empty for SeqFilter, since it keeps no state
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
			Debug.println("WARNING Cancelling execution of " + this.getName()
					+ "(" + this.getDefName() + ") module.", Debug.quietLevel);
			return false;
		}
		//else, can continue with execution:

		try {
			//Execute algorithm:
			Dataset ds = (Dataset) inPort.getData();

			// filterData throws ELLATECException when no configuration is set or filtering fails.
			Dataset outData = filterData(ds);

			//Set output port data:
			outPort.setData(outData);
		} catch (ELLATECException e) {
			Debug.println("WARNING " + this.getName() + "("
					+ this.getDefName()
					+ ") module threw a ELLATECException while attempting to transform data", Debug.quietLevel);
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
		return inPort;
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
