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
import org.ellatec.data.DatasetSerialization;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * A module for reading a dataset from files and setting the output to it.
 */

public class InDataset extends AbstractDataModule{

	// For interface
	protected ModuleOutputPort outPort;

	//parameter string
	public static final String PARAMTaxFileStr="inDataset.taxonomyFile";
	public static final String PARAMSeqFileStr="inDataset.seqFile";
	public static final String PARAMItemFileStr="inDataset.itemFile";
	public static final String PARAMNumEventMD="inDataset.numberEventMetadata";
	public static final String PARAMNumDimensions="inDataset.numberDimensions";
	public static final String PARAMNumItemMD="inDataset.numberItemMetadata";
	public static final String PARAMDimensionDelimiter="inDataset.dimensionDelimiter";
	protected String taxFileStr;
	protected String seqFileStr;
	protected String itemFileStr;
	/**
	 * These column counts tell the reader how each file row is split into event metadata, item
	 * dimensions and item metadata.
	 */
	protected int numEventMD;
	protected int numDimensions;
	protected int numItemMD;
	protected String dimensionDelimiter;
	
	protected String paramStr="";

	/***	CONSTRUCTORS / INITIALIZATION	***/

	/**
		Constructs configuration parameters needed for this module.
	 */
	public static OptionsExt makeConfigOpts()	{
		OptionsExt moduleOpts = new OptionsExt();
		OptionBuilderExt.withLongOpt(PARAMTaxFileStr);
		OptionBuilderExt.withDescription("The file in which to write the Taxonomy.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILENAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		moduleOpts.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMSeqFileStr);
		OptionBuilderExt.withDescription("The file in which to write Sequence MetaData.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILENAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		moduleOpts.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMItemFileStr);
		OptionBuilderExt.withDescription("The file in which to write Items, Events, and MetaData.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILENAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		moduleOpts.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMNumEventMD);
		OptionBuilderExt.withDescription("The number of columns that contain Event Metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INT");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		moduleOpts.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMNumDimensions);
		OptionBuilderExt.withDescription("The number of columns that contain Item dimensions");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INT");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		moduleOpts.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMNumItemMD);
		OptionBuilderExt.withDescription("The number of columns that contain Item MetaData.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INT");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		moduleOpts.addOption(OptionBuilderExt.create());
	
		OptionBuilderExt.withLongOpt(PARAMDimensionDelimiter);
		OptionBuilderExt.withDescription("The delimiter between dimensions in an Item.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INT");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		// The default applies only if the option defaults reach the Configuration; setConfig
		// itself gives none.
		OptionBuilderExt.withDefault(".");
		moduleOpts.addOption(OptionBuilderExt.create());	
		
		return moduleOpts;
	}

	/** Creates interface associated with this module. */
	public InDataset(){
		// setup output ports
		this.outPort=new ModuleOutputPort(this,"Out",Dataset.class);
		outPorts.add(outPort);
		
	}

	/***		SETTING METHODS		***/

	/**
	 * Returns the option set associated with this module.
	 * <p>Overrides method in {@link AbstractModule}.</p>
	 * @return The option set associated with this module.
	 */
	public OptionsExt getConfigOpts(){
		return makeConfigOpts();
	}

	/**
	 *  Used to set the configuration parameters for processing
	 * <p>Overrides method in {@link AbstractModule}.</p>
	 * @param config The provided configuration.
	 */
	public void setConfig(Configuration config){
		// get configuration
		this.config=config;
		paramStr="OutDataset Parameters:  ";
		// A missing key here returns null, and readData then passes it to new File.
		taxFileStr=config.getString(PARAMTaxFileStr);
		paramStr+="Taxonomy file = "+taxFileStr;
		seqFileStr=config.getString(PARAMSeqFileStr);
		paramStr+=";  Sequence file = "+seqFileStr;
		itemFileStr=config.getString(PARAMItemFileStr);
		paramStr+=";  Item file = "+itemFileStr;
		// getInt without a default throws NoSuchElementException when the key is absent, so all
		// three counts must be present.
		numEventMD=config.getInt(PARAMNumEventMD);
		paramStr+=";  Num Event MD = "+numEventMD;
		numDimensions=config.getInt(PARAMNumDimensions);
		paramStr+=";  Num dimensions = "+numDimensions;
		numItemMD=config.getInt(PARAMNumItemMD);
		paramStr+=";  Num Item MD = "+numItemMD;
		dimensionDelimiter=config.getString(PARAMDimensionDelimiter);

	}

	/** Reads dataset from string and integer representations of filenames and other parameters. 
	 * @throws ELLATECException If no configuration is set.
	 * @throws IOException If the files cannot be read. */
	public Dataset readData () throws ELLATECException, IOException{
		// Guards readData being called before setConfig.
		if (config==null) throw new ELLATECException("ERROR in InDataset.readData():  No configuration set.");
		Debug.println("InDataset - Reading dataset", Debug.quietLevel);		
		// new File(null) throws NullPointerException, so a missing file name fails here as that,
		// not as ELLATECException.
		DatasetSerialization serial= new DatasetSerialization(new File(taxFileStr),new File(seqFileStr),new File(itemFileStr)); 
		return serial.readFromFiles(numEventMD, numDimensions, numItemMD, dimensionDelimiter);
	}

	/***	ELLATEC MODULE METHODS	***/

	/**
	  Nothing to reset.
	 */
	protected void resetState(){
	}

	/**
	 * Called when module is run.  Will succeed if the dataset can be read
	 * and if the inputs and outputs are present and match the expected
	 * class types.
	 * <p>Implements method in {@link AbstractModule}.</p>
	 * @return Whether runAlg () completed successfully.
	 */
	protected Boolean runAlg() throws ELLATECException{
		if (!checkInputs()){
			Debug.println("WARNING Cancelling execution of "+this.getName()+"("+getDefName()+") module.", Debug.quietLevel);
			return (false);
		}
		try {
			// The output port is set only after a successful read. On either exception it is left
			// untouched and the run returns false.
			Dataset outData = readData();
			outPort.setData(outData);

		}
		catch (IOException e){
			Debug.println("WARNING "+this.getName()+"("+getDefName()+") module threw an IOException while attempting to transform data",Debug.quietLevel);
			e.printStackTrace();
			return (false);
		}
		catch (ELLATECException e){
			Debug.println("WARNING "+this.getName()+"("+getDefName()+") module threw a ELLATECException while attempting to transform data",Debug.quietLevel);
			e.printStackTrace();
			return(false);}
		// The output check runs only after the port has been given the dataset.
		if (!checkOutputs()) return (false);
		return (true);
	}

	public ModuleInputPort getDefInPort(){
		return null;
	}

	public ModuleOutputPort getDefOutPort(){
		return outPort;
	}

}
