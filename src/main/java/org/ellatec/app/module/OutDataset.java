/*
 * Writes a Dataset received on its In port to three files through DatasetSerialization: taxonomy,
 * sequence metadata and items. setConfig reads the three file names and builds a one-line summary
 * in paramStr. runAlg checks inputs, takes the dataset from the port and passes it to writeData.
 * writeData refuses to run before a configuration is set, and the module has no output port.
 */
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
 * Generalized module for writting datasets.
 */
public class OutDataset extends AbstractDataModule {

    /**
     * Only input port; runAlg casts its data to Dataset.
     */
    protected ModuleInputPort inPortDataset;

    /**
     * Keys for the three output files; all three options are required and primary and have no
     * default.
     */
    public final static String PARAMTaxFileStr = "outDataset.taxonomyFile";
	public final static String PARAMSeqFileStr = "outDataset.seqFile";
    public final static String PARAMItemFileStr = "outDataset.itemFile";
    
    protected String taxFileStr = null;
    protected String seqFileStr;
    protected String itemFileStr;
        
    /**
     * Summary of the file settings, rebuilt on every setConfig call, e.g. "OutDataset Parameters:
     * Taxonomy file = t.txt;  Sequence file = s.txt;  Item file = i.txt".
     */
    protected String paramStr="";
    
    /**
     * Create the config options data strucutre
     * 
     * @return An Options object with the configuration options for this class
     */ 
    @SuppressWarnings("static-access")
    public static OptionsExt makeConfigOpts() {
        OptionsExt result = new OptionsExt();

        // File
        OptionBuilderExt.withLongOpt(PARAMTaxFileStr);
        OptionBuilderExt.withDescription("The file in which to write the Taxonomy.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FILENAME");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        result.addOption(OptionBuilderExt.create());
        
     // File
        OptionBuilderExt.withLongOpt(PARAMSeqFileStr);
        OptionBuilderExt.withDescription("The file in which to write Sequence MetaData.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FILENAME");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        result.addOption(OptionBuilderExt.create());
        
     // File
        OptionBuilderExt.withLongOpt(PARAMItemFileStr);
        OptionBuilderExt.withDescription("The file in which to write Items, Events, and MetaData.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FILENAME");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        result.addOption(OptionBuilderExt.create());
     

        return result;        
    }

    /** Constructor
    */
    public OutDataset() {
        inPortDataset = new ModuleInputPort(this,"In", Dataset.class);
        inPorts.add(inPortDataset);
    }
    
    /**
     * Get a new config opts object
     * 
     * @return New config options object
     */ 
    public OptionsExt getConfigOpts() {
        return makeConfigOpts();
    }
       
    /**
     * Set the config
     * 
     * @param config The config file
     */     
    public void setConfig(Configuration config) {
        this.config = config;
        paramStr = "OutDataset Parameters:  ";
        // getString returns null for a missing key unless the configuration is set to throw. A
        // null name is appended as the text null and later reaches new File in writeData, which
        // throws NullPointerException.
        taxFileStr = config.getString(OutDataset.PARAMTaxFileStr);
        paramStr += "Taxonomy file = "+taxFileStr;
        seqFileStr = config.getString(OutDataset.PARAMSeqFileStr);
        paramStr += ";  Sequence file = "+seqFileStr;
        itemFileStr = config.getString(OutDataset.PARAMItemFileStr);
        paramStr += ";  Item file = "+itemFileStr;
        
    }
    
    /** Write out dataset into a dataset serialization db.
     */
    public void writeData(Dataset ds) throws ELLATECException, IOException {
    	// config stays null until setConfig runs, so this check requires setConfig to be called
    	// first.
    	if (this.config == null) {
    		throw new ELLATECException("ERROR in OutDataset.writeData():  No configuration set.");
    	}
    	Debug.println("OutDataset - Saving dataset",Debug.quietLevel);
    	// A new DatasetSerialization is built over the current file names on every write, so a
    	// later setConfig changes where the next write goes.
    	DatasetSerialization serial = new DatasetSerialization(new File(taxFileStr),new File(seqFileStr),new File(itemFileStr));
    	serial.writeToFiles(ds);    	
    	
    }

    /**
     * Reset the state of the class
     */
    protected void resetState() {
    }

    /**
     * Run the module algorithm
     * 
     * @return True if successfull
     */
    protected Boolean runAlg() throws ELLATECException {
        // Cancel before reading the port if the input check fails.
        if(!checkInputs()){
            Debug.println("WARNING Cancelling execution of "+getName()+"("+getDefName()+") module.",Debug.quietLevel);
            return false;
        }        

        try {                        
           Dataset dataset = (Dataset) inPortDataset.getData();       
           writeData(dataset);
        } catch (IOException e) {
            // IOException and ELLATECException, including the no-configuration error from
            // writeData, are logged and become a false result; other exceptions propagate.
            Debug.println("WARNING "+getName()+"("+getDefName()+") module threw an IOException while attempting to transform data",Debug.quietLevel);
            e.printStackTrace();
            return false;
        } catch (ELLATECException e) {
            Debug.println("WARNING "+getName()+"("+getDefName()+") module threw a ELLATECException while attempting to transform data",Debug.quietLevel);
            e.printStackTrace();
            return false;
        }
        
        // A successful write still returns false if checkOutputs fails.
        if(!checkOutputs())
            return false;

        return true;
    }        
    
    public ModuleInputPort getDefInPort() {
        return inPortDataset;
    }

    /**
     * No output: the module's only effect is the written files.
     */
    public ModuleOutputPort getDefOutPort() {
        return null;
    }

    
}
