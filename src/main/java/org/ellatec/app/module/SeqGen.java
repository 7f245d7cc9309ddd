package org.ellatec.app.module;

import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

/**
 * An ELLATEC Module to generate a sequential dataset.
 */
public class SeqGen extends AbstractDataModule {

	//Argument strings
	public static final String PARAMDSName = "seqgen.dataset.name"; //The name of the
														  //generated dataset
	public static final String DEFAULTDSName = "GeneratedData";

	/**
	 * Always used as the count: setConfig assigns it without reading any configuration key.
	 */
	public static final Integer DEFNumSeqs = 100; //Default: Number of Sequences
												  //to Generate

	protected ModuleOutputPort outPort;

	protected String dsName = "";
	protected Integer numSeqs = null;

	/**
	 * Rebuilt on every setConfig call, giving e.g. "BBExtractSeqLogs Parameters:  Dataset name =
	 * GeneratedData;  Number of sequences = 100;  ".
	 */
	protected String paramStr = "";

	/**
	 * Options to use for configuring the module.
	 */
	public static OptionsExt makeConfigOpts() {
		OptionsExt options = new OptionsExt();

		//Configuration options
		new OrConstraint<String>(
				new GreaterThanStrNumConstraint(Integer.valueOf(0)),
				new EqualsStrNumConstraint(Integer.valueOf(0)));
		// The only option. Its default GeneratedData is declared here, not passed to getString in
		// setConfig.
		options.addOption(OptionBuilderExt
				.withLongOpt(PARAMDSName).withDescription(
						"The name for the generated dataset.")
				.hasArg().withArgName("NAME")
				.isRequired(true).isPrimary(false).withDefault(DEFAULTDSName)
				.create());

		return options;
	}

	/**
	 * Constructor initializes all the input and output ports.
	 */
	public SeqGen() {
		// No input port is created, so getDefInPort returns null.
		super();
		// No inport necessary
		outPort = new ModuleOutputPort(this, "Out", Dataset.class);

		outPorts.add(outPort);
	}

	/**
	 * This method returns the configuration options.
	 * 
	 * @return the configuration options
	 */
	@Override
	public OptionsExt getConfigOpts() {
		return SeqGen.makeConfigOpts();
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

		paramStr = "BBExtractSeqLogs Parameters:  ";

		// No fallback value is given in this call. The name comes only from what the configuration
		// holds.
		dsName = config
				.getString(PARAMDSName);
		paramStr += "Dataset name = " + dsName + ";  ";
		// Fixed at DEFNumSeqs (100) on each call.
		numSeqs = DEFNumSeqs;
		paramStr += "Number of sequences = " + numSeqs + ";  ";
	}

	/**
	 * Generates a sequential dataset, first applying the given configuration if
	 * it is not null.
	 * 
	 * @param config
	 *            the configuration parameters to use.
	 * @return Dataset the generated sequential dataset.
	 * @throws ELLATECException,
	 *             IOException
	 */
	public Dataset genData(Configuration config) throws ELLATECException, IOException {
		if (config != null) {
			this.setConfig(config);
		}

		return this.genData();
	}

	/**
	 * Generates a sequential dataset according to the preset configuration.
	 * 
	 * @return Dataset the generated (currently empty) dataset.
	 * @throws ELLATECException,
	 *             IOException
	 */
	public Dataset genData() throws ELLATECException, IOException {
		// setConfig must have run first. A null configuration was never applied by
		// genData(Configuration).
		if (config == null) {
			throw new ELLATECException("ERROR in " + this.getName()
					+ "(" + this.getDefName()
					+ ") module:  No configuration set.");
		}
		Debug.println("Reading dataset from CAILE log files.", Debug.quietLevel);
		// A new empty Dataset is returned. Neither dsName nor numSeqs is applied to it.
		return new Dataset();
	}

	/**
	 * Resets fields in the module. Empty for SeqGen, since it keeps no state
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
			Dataset outData = genData();

			//Set output port data:
			outPort.setData(outData);
		} catch (IOException e) {
			// Both IOException and ELLATECException end in a false return with the output port left
			// unset.
			Debug.println("WARNING " + this.getName() + "("
							+ this.getDefName()
							+ ") module threw an IOException while attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;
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
