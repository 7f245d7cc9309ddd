/*
 * Concatenates the datasets on the Primary and Secondary input ports into one new dataset on the
 * Out port. setConfig reads an optional output name. runAlg checks the inputs, reads both ports,
 * calls mergeData and publishes the result. mergeData deep-copies both inputs, keeps the primary's
 * taxonomy and ID, merges the metadata, and appends every primary sequence followed by every
 * secondary one, leaving both inputs unchanged.
 */
package org.ellatec.app.module;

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

/**
 * DSMerge merges two sequential datasets together.
 * 
 * 
 */
public class DSMerge extends AbstractDataModule {
	public static OptionsExt runOpts = makeRunOpts();

	public static OptionsExt makeRunOpts() {
		OptionsExt opts = new OptionsExt();
		OptionBuilderExt.withLongOpt(PARAMStrDSName);
		OptionBuilderExt.withDescription("Dataset NAME for output (merged) dataset (defaults to same as primary dataset if no name provided).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("NAME");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		opts.addOption(OptionBuilderExt.create());
		return opts;
	} // makeRunOpts()
	
	public static final String PARAMStrDSName = "merge.ds.out.name";

	protected ModuleInputPort inPortLeft;
	protected ModuleInputPort inPortRight;
	protected ModuleOutputPort outPort;

	protected String dsName = null;

	public DSMerge() {
		// Registers Primary before Secondary in inPorts; runAlg reads each one through its own
		// field.
		inPortLeft = new ModuleInputPort(this, "Primary", Dataset.class);
		inPorts.add(inPortLeft);
		inPortRight = new ModuleInputPort(this, "Secondary", Dataset.class);
		inPorts.add(inPortRight);
		outPort = new ModuleOutputPort(this, "Out", Dataset.class);
		outPorts.add(outPort);
	} // END constructor
	
	public String getDescription() {
		String des = "The " + this.getDefName() + " module";
		des += " merges two provided sequential datasets into a single dataset.";
		return des;
	}

	public OptionsExt getConfigOpts() {
		return makeRunOpts();
	}

	@Override
	public void setConfig(Configuration config) {
		this.config = config;
		// A blank or all-space name is stored as null, so mergeData falls back to a combined name.
		dsName = config.getString(PARAMStrDSName, null);
		if ( (dsName == null) || dsName.trim().isEmpty() ) {
			dsName = null;
		}
	} // setConfig()

	/**
	 * Applies config only when it is non-null; with null, the configuration and dsName set earlier
	 * are reused.
	 */
	public Dataset mergeData ( Configuration config, Dataset dsL, Dataset dsR ) throws ELLATECException {
		if ( config != null ) {
			setConfig(config);
		}
		return mergeData ( dsL, dsR );
	}
	
	public Dataset mergeData ( Dataset dsL, Dataset dsR ) throws ELLATECException {
		// The check is on config rather than dsName because a null dsName is valid and selects the
		// combined default name.
		if ( config == null ) {
			throw new ELLATECException("ERROR in " + this.getName() + "(" + this.getDefName() + ") module procedure filterData():  No configuration set.");
		}
		Dataset tempDsL = dsL.deepCopy();
		Dataset tempDsR = dsR.deepCopy();

		// Taxonomy, ID and an initial name come from the primary copy, and the name is then always
		// replaced. For example, inputs "A" and "B" with no configured name give "A_B".
		Dataset outDS = new Dataset(tempDsL.getTaxonomy(), tempDsL.getID(), tempDsL.getName());
		if ( dsName != null ) {
			outDS.setName(dsName);
		} else {
			outDS.setName(dsL.getName() + "_" + dsR.getName());
		}

		try {
			Debug.println("Merging datasets \"" + dsL.getName() + "\" with " + dsL.size() + " sequences and \"" + dsR.getName() + "\" with " + dsR.size() + " sequences.", Debug.normalLevel);
			outDS.metadata = MetaData.mergeMD(dsL.metadata, dsR.metadata, false);
			// Sequences are added in order, first all of the primary's and then all of the
			// secondary's, each copied again from the already-copied datasets.
			for ( Sequence curSeq : tempDsL ) {
				Sequence newSeq = curSeq.deepCopy();
				outDS.addSequence(newSeq);
			}
			for ( Sequence curSeq : tempDsR ) {
				Sequence newSeq = curSeq.deepCopy();
				outDS.addSequence(newSeq);
			}
		} catch (Exception e) {
			System.err.println("ERROR in " + this.getName() + "(" + this.getDefName() + ") module procedure filterData():  General ELLATEC error while filtering sequential dataset: " + e.getMessage());
			// Any exception from merging metadata or adding sequences, unchecked ones included, is
			// raised as an ELLATECException that keeps only the message.
			throw new ELLATECException("ERROR in " + this.getName() + "(" + this.getDefName() + ") module procedure mergeData():  " + e.getMessage());
		}
		Debug.println("Merged dataset \"" + outDS.getName() + "\" contains " + outDS.size() +  " sequences.", Debug.normalLevel);
		return outDS;
	} // mergeData()

	/**
	 * The only state kept between runs is the configured name, which this reset leaves in place.
	 */
	@Override
	protected void resetState() {
	}

	@Override
	protected Boolean runAlg() throws ELLATECException {
		// Returns false without throwing when the inputs are not ready, when merging throws
		// ELLATECException, or when the outputs fail their check.
		if( !checkInputs() ) {
			Debug.println("WARNING Cancelling execution of " + this.getName() + "(" + this.getDefName() + ") module.", Debug.quietLevel);
			return false;
		}
		try {
			Dataset dsL = (Dataset)inPortLeft.getData();
			Dataset dsR = (Dataset)inPortRight.getData();
			// mergeData throws when no configuration has been set; the catch below turns that into
			// a false return.
			Dataset outData = mergeData(dsL, dsR);
			outPort.setData(outData);
		} catch (ELLATECException lae) {
			Debug.println("WARNING " + this.getName() + "(" + this.getDefName() + ") module threw a ELLATECException while attempting to transform data", Debug.quietLevel);
			lae.printStackTrace();
			return false;
		}
		// The output is set before this check, so the merged dataset stays on outPort even when
		// the check fails.
		if ( !checkOutputs() ) {
			return false;
		}
		return true;
	} // runAlg 

	@Override
	public ModuleInputPort getDefInPort() {
		return null;
	}

	@Override
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}
} // END DSMerge class
