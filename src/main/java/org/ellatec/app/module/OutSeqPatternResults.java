package org.ellatec.app.module;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.ConfigHelper;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.SeqPatResults;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * This module writes a SeqPatResults object to a delimiter separated file.
 * 
 */
public class OutSeqPatternResults extends AbstractDataModule {
	/**
	 * The single input port, typed to SeqPatResults; runAlg casts its data to that type.
	 */
	protected ModuleInputPort inPort;
	
    //	----- ----- ----- OPTIONS (begin)
    /**
     * @see outFileStr
     */
    public static final String PARAMStrOutFileStr		= "out.seqresults.file.filename";
    /**
     * @see colDelimiter
     */
    public static final String PARAMStrColDelimiter		= "out.seqresults.file.col_delim";
    /**
     * @see eventDelimiter
     */
    public static final String PARAMStrEventDelimiter	= "out.seqresults.file.event_delim";
    /**
     * @see itemDelimiter
     */
    public static final String PARAMStrItemDelimiter	= "out.seqresults.file.item_delim";
    /**
     * @see itemDimDelimiter
     */
    public static final String PARAMStrItemDimDelimiter	= "out.seqresults.file.item_dimension_delim";
    /**
     * @see itemsGrpLeft
     */
    public static final String PARAMStrItemsGrpLeft		= "out.seqresults.file.event_left_delim";
    /**
     * @see itemsGrpRight
     */
    public static final String PARAMStrItemsGrpRight	= "out.seqresults.file.event_right_delim";
    /**
     * @see metadataKeys
     */
    public static final String PARAMStrMetaKeys			= "out.seqresults.file.meta_keys";
    
    /**
     * Static so the options can be listed without an instance; getConfigOpts delegates here. Each
     * option is built by static OptionBuilderExt calls ending in create(), so keep one option's
     * calls together before the next withLongOpt.
     */
    public static OptionsExt makeConfigOpts(){    	
    	OptionsExt options = new OptionsExt();
    	
    	// The output filename is the one primary option, and it defaults to
    	// results_seqpatterns.csv.
    	OptionBuilderExt.withLongOpt(PARAMStrOutFileStr);
    	OptionBuilderExt.withDescription("The name of the file to which to write sequential pattern results.");
    	OptionBuilderExt.hasArg();
    	OptionBuilderExt.withArgName("FILENAME");
    	OptionBuilderExt.isRequired(true);
    	OptionBuilderExt.isPrimary(true);
    	OptionBuilderExt.withDefault("results_seqpatterns.csv");
    	options.addOption( OptionBuilderExt.create() );
    	
    	OptionBuilderExt.withLongOpt(PARAMStrColDelimiter);
    	OptionBuilderExt.withDescription("Delimiter between columns in output file (separating pattern and each metadata item).");
    	OptionBuilderExt.hasArg();
    	OptionBuilderExt.withArgName("DELIMITER");
    	OptionBuilderExt.isRequired(true);
    	OptionBuilderExt.isPrimary(false);
    	OptionBuilderExt.withDefault(",");
    	options.addOption( OptionBuilderExt.create() );
    	
    	OptionBuilderExt.withLongOpt(PARAMStrEventDelimiter);
    	OptionBuilderExt.withDescription("Delimiter between Events in the sequential pattern string (in output file).");
    	OptionBuilderExt.hasArg();
    	OptionBuilderExt.withArgName("DELIMITER");
    	OptionBuilderExt.isRequired(true);
    	OptionBuilderExt.isPrimary(false);
    	OptionBuilderExt.withDefault(" -> ");
    	options.addOption( OptionBuilderExt.create() );
    	
    	OptionBuilderExt.withLongOpt(PARAMStrItemDelimiter);
    	OptionBuilderExt.withDescription("Delimiter between Items in an event string (in output file).");
    	OptionBuilderExt.hasArg();
    	OptionBuilderExt.withArgName("DELIMITER");
    	OptionBuilderExt.isRequired(true);
    	OptionBuilderExt.isPrimary(false);
    	OptionBuilderExt.withDefault(":");
    	options.addOption( OptionBuilderExt.create() );
    	
    	OptionBuilderExt.withLongOpt(PARAMStrItemDimDelimiter);
    	OptionBuilderExt.withDescription("Delimiter between Item dimensions (for multi-dimensional Items) in an item string (in output file).");
    	OptionBuilderExt.hasArg();
    	OptionBuilderExt.withArgName("DELIMITER");
    	OptionBuilderExt.isRequired(true);
    	OptionBuilderExt.isPrimary(false);
    	OptionBuilderExt.withDefault(".");
    	options.addOption( OptionBuilderExt.create() );
    	
    	OptionBuilderExt.withLongOpt(PARAMStrItemsGrpLeft);
    	OptionBuilderExt.withDescription("Left enclosing delimiter of an event in a sequential pattern result string (in output file).");
    	OptionBuilderExt.hasArg();
    	OptionBuilderExt.withArgName("DELIMITER");
    	OptionBuilderExt.isRequired(true);
    	OptionBuilderExt.isPrimary(false);
    	OptionBuilderExt.withDefault("");
    	options.addOption( OptionBuilderExt.create() );
    	
    	OptionBuilderExt.withLongOpt(PARAMStrItemsGrpRight);
    	OptionBuilderExt.withDescription("Right enclosing delimiter of an event in a sequential pattern result string (in output file).");
    	OptionBuilderExt.hasArg();
    	OptionBuilderExt.withArgName("DELIMITER");
    	OptionBuilderExt.isRequired(true);
    	OptionBuilderExt.isPrimary(false);
    	OptionBuilderExt.withDefault("");
    	options.addOption( OptionBuilderExt.create() );
    	
    	// Not required and no default, so leaving it out reaches setConfig as an empty array.
    	OptionBuilderExt.withLongOpt(PARAMStrMetaKeys);
    	OptionBuilderExt.withDescription("The key strings indicating which pattern/result metadata to include in output file.  " +
    		"If empty, all result metadata is output.");
    	OptionBuilderExt.hasArg();
    	OptionBuilderExt.withArgName("KEYS");
    	OptionBuilderExt.isRequired(false);
    	OptionBuilderExt.isPrimary(false);
    	options.addOption( OptionBuilderExt.create() );
    	
    	return options;
    }
    //	----- ----- ----- OPTIONS (end)
    
    //  The below values are read from the parameter "configuration" file.
    /**
     * <code>outFileStr</code> - the name of the file in which to save the sequential pattern results.
     */
    protected String outFileStr = null;
    /**
     * <code>colDelimiter</code> - the delimiter between columns in the output file (separating
     * the pattern and each metadata item).
     */
    protected String colDelimiter = null;
    /**
     * <code>eventDelimiter</code> - the delimiter between the Events in the output sequential
     * pattern result string.
     */
    protected String eventDelimiter = null;
    /**
     * <code>itemDelimiter</code> - the delimiter between the Items in an Event string in the
     * output file.
     */
    protected String itemDelimiter = null;
    /**
     * <code>itemDimDelimiter</code> - the delimiter between the Item dimensions (for multi-dimensional
     * Items) in an item string in the output file.
     */
    protected String itemDimDelimiter = null;
    /**
     * <code>itemsGrpLeft</code> - the "left" enclosing delimiter of an event in the
     * output file.
     */
    protected String itemsGrpLeft = null;
    /**
     * <code>itemsGrpRight</code> - the "right" enclosing delimiter of an event in the
     * output file.
     */
    protected String itemsGrpRight = null;
    /**
     * <code>metadataKeys</code> - the key strings indicating which pattern/result metadata to
     * include in output file.  If <code>null</code>, all result metadata is output.
     */
    protected String[] metadataKeys = null;

	/**
     * Constructor. Initializes the input port.
     */
    public OutSeqPatternResults() {
    	//  Add input ports to module.
        inPort = new ModuleInputPort(this, "In", SeqPatResults.class);
        this.inPorts.add(inPort);
    }
    
    @Override
    public OptionsExt getConfigOpts() {
    	return makeConfigOpts();
    }
    
    @Override
	public void setConfig(Configuration config) {
		// The config is stored first because saveResults only checks this.config before writing.
		// Every string value is read with a null default, so a missing key leaves its field null
		// and it goes to toFile as is.
		this.config = config;
		// load parameters
		outFileStr = config.getString(PARAMStrOutFileStr, null);
		colDelimiter = config.getString(PARAMStrColDelimiter, null);
		eventDelimiter = config.getString(PARAMStrEventDelimiter, null);
		itemDelimiter = config.getString(PARAMStrItemDelimiter, null);
		itemDimDelimiter = config.getString(PARAMStrItemDimDelimiter, null);
		itemsGrpLeft = config.getString(PARAMStrItemsGrpLeft, null);
		itemsGrpRight = config.getString(PARAMStrItemsGrpRight, null);
		// getStringArray returns an empty array rather than null when the key is absent, so the
		// emptiness check below covers both cases.
		metadataKeys = config.getStringArray(PARAMStrMetaKeys);
		// An empty array becomes null, matching the field's rule that null means all metadata.
		if(ConfigHelper.isEmpty(metadataKeys)){ metadataKeys = null; }	//  Empty vector -> no keys entered
	}
	
	/**
	 * Saves the argument data to the file indicated by the "out.seqresults.file.filename" key in the
	 * configuration.
	 * 
	 * @param	config	The configuration.
	 * @param	results	The sequential pattern results to save.
	 * @throws ELLATECException, IOException
	 */
	public void saveResults(SeqPatResults results, Configuration config) throws ELLATECException, IOException{
		// A null config keeps the configuration and fields already set, so this overload can reuse
		// an earlier setConfig.
		if(config != null){
			this.setConfig(config);
		}
		this.saveResults(results);
	}

	/**
	 * Saves the argument data to the file indicated by the "out.seqresults.file.filename" key in the
	 * configuration.
	 * 
	 * @param	results	The sequential pattern results to save.
	 * @throws ELLATECException, IOException
	 */
	public void saveResults(SeqPatResults results) throws ELLATECException, IOException{
		// The fields are only filled by setConfig, so without a configuration there is no filename
		// or delimiters to write with.
		if(config == null){ throw new ELLATECException("ERROR in "+getName()+"("+getDefName()+") module "+
			"saveResults() function:  No configuration set."); }

		Debug.println("Saving results to file: \""+outFileStr+"\".", Debug.normalLevel);
		
		//  Save SeqPatResults object to file
		results.toFile(outFileStr, colDelimiter, eventDelimiter, itemDelimiter, itemDimDelimiter,
			itemsGrpLeft, itemsGrpRight, metadataKeys == null ? null : Arrays.asList(metadataKeys), true);
	}

	/**
	 * No run state to clear; the fields only change through setConfig.
	 */
	@Override
	protected void resetState() {
		
	}
	
	@Override
	protected Boolean runAlg() throws ELLATECException {
        //check that input data has been set
        if (!checkInputs()){
            // Input is never read when checkInputs fails.
            Debug.println("WARNING Cancelling execution of " + getName()
                    + "(" + getDefName() + ") module.", Debug.quietLevel);
            return false;
        }

    	try{
        	//  Get input
            SeqPatResults results = (SeqPatResults)inPort.getData();
            
            saveResults(results);
        } catch (IOException e){
            // Both exception types are logged and turned into a false return instead of being
            // propagated, so the caller sees the failure only through the return value.
            Debug.println("WARNING " + getName() + "("
                    + getDefName() + ") module threw an IOException"
                    + " while attempting to save results",
                    Debug.quietLevel);
            e.printStackTrace();
            return false;
        } catch (ELLATECException e){
            Debug.println("WARNING " + getName() + "("
                    + getDefName() + ") module threw a ELLATECException"
                    + " while attempting to save results",
                    Debug.quietLevel);
            e.printStackTrace();
            return false;
        }

		// Make sure outputs are valid
        if (!checkOutputs()){
            return false;
        }

        return true;
	}

	@Override
	public ModuleInputPort getDefInPort() {
		return this.inPort;
	}

	@Override
	public ModuleOutputPort getDefOutPort() {
		// This module is a sink: it writes a file and has no output port.
		return null;
	}
}
