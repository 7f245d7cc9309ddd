package org.ellatec.app.module;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.ConfigHelper;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.models.AggMetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Occurance: Aggregate similar metadata values of Sequence metadata values in set of sequences representing grouping of experimental data.
 * @ellatec.occurance.note Aggregates mean values of Sequence metadata for specified subsets of sequences defined by unique value of a specified metadata key.
 * @ellatec.occurance.note A number of configuration parameter can be used to modify functionality (see below).
 * @ellatec.input A Dataset containing event collection hierarchy (i.e. contains an event dataset or a higher level object)
 * @ellatec.output None (the input Dataset is not affected).
 * @ellatec.param.add out.seq.byvals.meta.agg.filename
 * @ellatec.param.set This parameter contains the name of the file to which the aggregated Sequence metadata will be written (default is "results_agg_metadata.csv").
 * @ellatec.param.end
 * @ellatec.param.add out.seq.byvals.meta.agg.col_delim
 * @ellatec.param.set This parameter controls the delimiter used to separate columns in output file (then used to separate sequence group and each piece of aggregate metadata for one row of output).
 * @ellatec.param.default ,
 * @ellatec.param.end
 * @ellatec.param.add out.seq.byvals.meta.agg.group.key
 * @ellatec.param.set This parameter is a sequence metadata key string whose values define the sequence groups for aggregation.
 * @ellatec.param.end
 * @ellatec.param.add out.seq.byvals.meta.agg.meta_keys
 * @ellatec.param.set This parameter is a list of key strings indicating which Sequence metadata keys to aggregate the metadata for.
 * @ellatec.param.default -- (i.e. aggregate and output all metadata keys)
 * @ellatec.param.end
 * @ellatec.param.add out.seq.byvals.meta.agg.onlymeans
 * @ellatec.param.set This "FLAG" parameter indicates whether to report only mean values for the aggregated metadata (TRUE), or all aggregate statistics (FALSE).
 * @ellatec.param.default FALSE (output all aggregate statistics, not just mean)
 * @ellatec.param.end
 */
public class OutSeqByValsMDAgg extends AbstractDataModule {
	protected ModuleInputPort inPort;

    public static OptionsExt makeConfigOpts() {
        OptionsExt options = new OptionsExt();
        
        OptionBuilderExt.withLongOpt(PARAMStrOutFileStr);
        OptionBuilderExt.withDescription("The name of the file to which to write aggregate item metadata.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FILENAME");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault("results_agg_metadata.csv");
        options.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrColDelimiter);
        OptionBuilderExt.withDescription("Delimiter between columns in output file (separating sequence name and each piece of aggregate metadata).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("DELIMITER");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault(",");
        options.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrSeqGroupMDKey);
        OptionBuilderExt.withDescription("The sequence metadata key whose values define the sequence groups for aggregation.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("KEY");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        options.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrMetaKeys);
        OptionBuilderExt.withDescription("The key strings indicating which Item metadata to aggregate and output (if parameter not set, all metadata will be aggregated and output).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("KEYS");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        options.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrOnlyMeansFlag);
        OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to output only the mean values for aggregated metadata " +
        		"if TRUE, or output all available statistics for aggregated metadata if FALSE.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLAG");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault("FALSE");
        options.addOption(OptionBuilderExt.create());
        
        return options;
    }
	
    public static final String PARAMStrOutFileStr = "out.seq.byvals.meta.agg.filename";
    public static final String PARAMStrColDelimiter = "out.seq.byvals.meta.agg.col_delim";
    public static final String PARAMStrSeqGroupMDKey = "out.seq.byvals.meta.agg.group.key";
    public static final String PARAMStrMetaKeys = "out.seq.byvals.meta.agg.meta_keys";
    public static final String PARAMStrOnlyMeansFlag = "out.seq.byvals.meta.agg.onlymeans";
    /**
     * Sequences with no value for groupKey land in this group, and so does any sequence whose real
     * value is the text ALL_OTHERS. Both end up in one row.
     */
    public final String noGroupKeyValue = "ALL_OTHERS"; // key used when grouping sequences without specified grouping key

    protected String outFileStr = null;
    protected String colDelimiter = null;
    protected String groupKey = null;
    protected List<String> metadataKeys = null;
	protected Boolean onlyMeansFlag = false;
    
	/**
	 * Create OutSeqByValsMDAgg module, including its input port and the datatype.
	 */
    public OutSeqByValsMDAgg() {
        inPort = new ModuleInputPort(this, "In", Dataset.class);
        inPorts.add(inPort);
    }

    public OptionsExt getConfigOpts() {
		return makeConfigOpts();
    }

    public void setConfig(Configuration config) {
        this.config = config;

        outFileStr = config.getString(PARAMStrOutFileStr, null);
        colDelimiter = config.getString(PARAMStrColDelimiter, null);
        // If the parameter is unset, the group key is the empty string, not null.
        groupKey = config.getString(PARAMStrSeqGroupMDKey, "");
        metadataKeys = config.getList(PARAMStrMetaKeys);
        // null makes saveData derive the key list from the sequence metadata itself.
        if(ConfigHelper.isEmpty(metadataKeys)) { metadataKeys = null; }
        onlyMeansFlag = config.getBoolean(PARAMStrOnlyMeansFlag, false);
    }
    
   
	/**
	 * Aggregate sequence metadata values across groups of sequences defined by unique values of grouping metadata and output 
	 * 
	 * @param data	Dataset containing sequence hierarchy to aggregate sequence metadata for
	 * @param config	Configuration object containing specific parameters from configuration file/cmd-line
	 */
	public void saveData(Dataset data, Configuration config) throws ELLATECException, IOException {
		// A null config keeps the settings stored by the last setConfig call.
		if(config != null)
			setConfig(config);
		saveData(data);
	}
	
	/**
	 * Aggregate sequence metadata values across groups of sequences defined by unique values of grouping metadata and output 
	 * 
	 * @param data Dataset containing sequence hierarchy to aggregate sequence metadata for
	 */
	public void saveData(Dataset data) throws ELLATECException, IOException {
		if(config == null)
			throw new ELLATECException("ERROR in OutSeqByValsMDAgg.saveData():  No configuration set.");

        Debug.println("Saving sequence metadata (aggregated per unique value of MD key \"" + groupKey + "\")" +
        		" to file: \"" + outFileStr + "\".", Debug.normalLevel);
        
        PrintWriter writer = new PrintWriter(new FileWriter(outFileStr));
        // LinkedHashMap keeps groups in first-seen order, so output rows follow the order in which
        // each group value first appears in data. For values ctrl, test, ctrl, the rows are ctrl
        // then test.
        Map<String,Set<Sequence>> groups = new LinkedHashMap<String,Set<Sequence>>();
        
        // Assign sequences to new grouping objects
        for(Sequence curSeq : data) {
        	String curVal = curSeq.getMetadata().getValStr(groupKey);
        	if(curVal == null)
        		curVal = noGroupKeyValue;
        	Set<Sequence> curGroup = groups.get(curVal);
        	if(curGroup == null)
        		curGroup = new HashSet<Sequence>();
        	curGroup.add(curSeq);
        	// Putting an existing key again does not change its position in the LinkedHashMap.
        	groups.put(curVal, curGroup);
        }
        
        // If no metadata keys were specified, use all keys found in the sequence metadata
        List<String> keys = metadataKeys;
        if(keys == null) {
	        AggMetaData agg = new AggMetaData();
	        for(Sequence curSeq : data) {
				agg.addValues(curSeq.getMetadata());
	        }
	        // Keys are gathered from all sequences, so every group is asked for the same key list
	        // even when a group lacks some keys.
	        keys = new ArrayList<String>(agg.keySet());
        }
        
        // Aggregate metadata within each group and output aggregated metadata.
        // A new header row is printed whenever a group's header differs from the previous one.
        Boolean firstGrp = true;
        String lastHdr = "";
        for(String curGroupStr : groups.keySet()) {
        	Set<Sequence> curGroup = groups.get(curGroupStr);
        	AggMetaData agg = new AggMetaData();
        	for(Sequence curSeq : curGroup) {
        		agg.addValues(curSeq.getMetadata());
            }
        	String curHdr = agg.getStatHdrStr(keys, colDelimiter, !onlyMeansFlag);
            // A header is written before the first group and again whenever a group's header text
            // differs from the one last written. A file can therefore contain several header rows,
            // each applying to the rows below it.
            if((firstGrp) || (!curHdr.equals(lastHdr))) {
            	// print column header row for requested metadata keys
            	writer.println("Sequence Group" + colDelimiter + curHdr);
            	lastHdr = curHdr;
            }
            // Each group's row is its group value, then the statistics. The all-statistics choice
            // is again the inverse of onlyMeansFlag.
            writer.println(curGroupStr + colDelimiter + agg.getStatStr(keys, colDelimiter, !onlyMeansFlag));
            // firstGrp is cleared only after the first row, so the first group always gets a
            // header even if its text equals the initial empty lastHdr.
            firstGrp = false;
        }
        
        writer.close();
    }

	/**
	 * Does nothing; This module has no internal state to reset.
	 * 
	 * @see org.ellatec.common.ELLATECModule#resetState()
	 */
	protected void resetState() {
		// nothing to reset
	}

	/**
	 * Get Dataset from input port, save aggregated sequence metadata by value of specified group key to file, and leave original data unchanged.
	 * 
	 * @see org.ellatec.common.AbstractModule#runAlg()
	 */
	protected Boolean runAlg() throws ELLATECException {
		if(!checkInputs()) {
            Debug.println("WARNING Cancelling execution of " + this.getName() + 
            		"(" + this.getDefName() + ") module.", Debug.quietLevel);
			return false;
		}
		try {
			Dataset ds = (Dataset)inPort.getData();
			// The dataset is only read and written to file, and nothing is placed on any output
			// port.
			saveData(ds);
		} catch(IOException e) {
			Debug.println("WARNING " + this.getName() +
					"(" + this.getDefName() + ") module threw an IOException " +
					"while attempting to save data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		} catch(ELLATECException e) {
			Debug.println("WARNING " + this.getName() +
					"(" + this.getDefName() + ") module threw a ELLATECException " +
					"while attempting to save data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}
		// checkOutputs still runs even though this module registers no output ports.
		if(!checkOutputs())
			return false;
		return true;
	}

	/**
	 * Get reference to the primary input port for this module (In).
	 * 
	 * @see org.ellatec.common.AbstractModule#getDefInPort()
	 */
	public ModuleInputPort getDefInPort() {
		return inPort;
	}

	/**
	 * This module has no output port, so there is no default one to return.
	 */
	public ModuleOutputPort getDefOutPort() {
		return null;
	}

}
