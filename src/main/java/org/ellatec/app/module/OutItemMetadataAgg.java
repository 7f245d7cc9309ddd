package org.ellatec.app.module;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.ConfigHelper;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.models.AggMetaData;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EmptyConstraint;
import org.ellatec.util.constraint.parsing.ConstraintGrammarLexer;
import org.ellatec.util.constraint.parsing.ConstraintGrammarParser;

/**
 * Occurance: Aggregate mean values of Item metadata values across event dataset sequences.
 * @ellatec.occurance.note Aggregates mean values of Item metadata from all parent events in a sequence.
 * @ellatec.occurance.note A number of configuration parameter can be used to modify functionality (see below).
 * @ellatec.occurance.note Can perform two types of aggregation (either calculate stats on raw Item metadata values or just output mean or other stats on aggregated metadata for each sequence).
 * @ellatec.input A Dataset containing level 1 events.
 * @ellatec.output A deep copy of the input Dataset with aggregated metadata added to each Sequence.
 * @ellatec.param.add out.item.meta.agg.filename
 * @ellatec.param.set This parameter contains the name of the file to which the aggregated Item metadata will be written (default is "results_agg_metadata.csv").
 * @ellatec.param.end
 * @ellatec.param.add out.item.meta.agg.col_delim
 * @ellatec.param.set This parameter controls the delimiter used to separate columns in output file (then used to separate sequence name and each piece of aggregate metadata for one row of output).
 * @ellatec.param.default ,
 * @ellatec.param.end
 * @ellatec.param.add out.item.meta.agg.items
 * @ellatec.param.set This parameter includes values of Item strings which match the items to include in aggregating metadata.<br/>
 * if parameter not set, all Items will be included.
 * @ellatec.param.end
 * @ellatec.param.add out.item.meta.agg.mdconstraint
 * @ellatec.param.set This parameter specifies a Constraint on the value(s) of specified column(s) for row selection, where only Item rows matching this constraint will be included in aggregation and those which do not will be filtered out.
 * @ellatec.param.default -- (i.e. include all metadata)
 * @ellatec.param.end
 * @ellatec.param.add out.item.meta.agg.meta_keys
 * @ellatec.param.set This parameter is a list of key strings indicating which Item metadata keys to aggregate the metadata for.
 * @ellatec.param.default -- (i.e. aggregate and output all metadata keys)
 * @ellatec.param.end
 * @ellatec.param.add out.item.meta.agg.onlymeans
 * @ellatec.param.set This "FLAG" parameter indicates whether to report only mean values for the aggregated metadata (TRUE), or all aggregate statistics (FALSE).
 * @ellatec.param.default FALSE (output all aggregate statistics, not just mean)
 * @ellatec.param.end
 * @ellatec.param.add out.item.meta.agg.rawvalues
 * @ellatec.param.set This "FLAG" parameter indicates whether to report all raw metadata values for the first specified key (out.item.meta.agg.meta_keys parameter) instead of aggregated statistics (see out.item.meta.agg.onlymeans).
 * @ellatec.param.default FALSE
 * @ellatec.param.end
 */
public class OutItemMetadataAgg extends AbstractDataModule {
	protected ModuleInputPort inPort;
	protected ModuleOutputPort outPort;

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
        
        OptionBuilderExt.withLongOpt(PARAMStrItems);
        OptionBuilderExt.withDescription("The value/type strings for Items to include in aggregating metadata (if parameter not set, all Items will be included).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("ITEMS");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        options.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrItemMDCon);
        OptionBuilderExt.withDescription("Constraint on item metadata (metadata will be included in aggregation only for items meeting the constraint).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("CON");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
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
        
        OptionBuilderExt.withLongOpt(PARAMStrValuesFlag);
        OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to output raw values " +
        		"(for first metadata key only) if TRUE, instead of default to output aggregated statistics if FALSE.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLAG");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault("FALSE");
        options.addOption(OptionBuilderExt.create());
        
        return options;
    }
	
    public static final String PARAMStrOutFileStr = "out.item.meta.agg.filename";
    public static final String PARAMStrColDelimiter = "out.item.meta.agg.col_delim";
    public static final String PARAMStrItems = "out.item.meta.agg.items";
    public static final String PARAMStrItemMDCon = "out.item.meta.agg.mdconstraint";
    public static final String PARAMStrMetaKeys = "out.item.meta.agg.meta_keys";
    public static final String PARAMStrOnlyMeansFlag = "out.item.meta.agg.onlymeans";
    public static final String PARAMStrValuesFlag = "out.item.meta.agg.rawvalues";

    protected String outFileStr = null;
    protected String colDelimiter = null;
    protected List<String> itemValues = null;
    protected Boolean filterByMetadata = true;
    protected Constraint<MetaData> mdFilter = null;
    protected List<String> metadataKeys = null;
	protected Boolean onlyMeansFlag = false;
	protected Boolean valuesFlag = false;
    
	/**
	 * Create OutItemMetadataAgg module, including its input and output ports and the datatypes for each.
	 */
    public OutItemMetadataAgg() {
        inPort = new ModuleInputPort(this, "In", Dataset.class);
        inPorts.add(inPort);
        outPort = new ModuleOutputPort(this, "Out", Dataset.class);
        outPorts.add(outPort);
    }

    public OptionsExt getConfigOpts() {
		return makeConfigOpts();
    }

    public void setConfig(Configuration config) {
        this.config = config;

        outFileStr = config.getString(PARAMStrOutFileStr, null);
        colDelimiter = config.getString(PARAMStrColDelimiter, null);
        itemValues = config.getList(PARAMStrItems);
        // An empty list is stored as null, and null means Items are not filtered by value.
        if(ConfigHelper.isEmpty(itemValues)) { itemValues = null; }
        metadataKeys = config.getList(PARAMStrMetaKeys);
        // null here means all metadata keys are aggregated. The raw-values mode treats it as "no
        // key given".
        if(ConfigHelper.isEmpty(metadataKeys)) { metadataKeys = null; }
        // Commons Configuration converts TRUE/FALSE text to a boolean. A value it cannot convert
        // throws ConversionException.
        onlyMeansFlag = config.getBoolean(PARAMStrOnlyMeansFlag, false);
        valuesFlag = config.getBoolean(PARAMStrValuesFlag, false);
        
        // get and parse configuration to obtain filter/selection constraint
        // on Item metadata (used to filter which item metadata to aggregate).
        String mdFilterStr = config.getString(PARAMStrItemMDCon, null);
        // Only null, the empty string and a single space count as "no constraint". Any other text,
        // including several spaces, goes to the parser.
        if((mdFilterStr != null) && ((!mdFilterStr.isEmpty()) && (!mdFilterStr.equals(" ")))){
            filterByMetadata = true;
            // use ANTLR-generated parser to build the constraint
            Debug.println("Constraint String to parse: " + mdFilterStr, Debug.verboseLevel);
            try {
                ANTLRStringStream input = new ANTLRStringStream(mdFilterStr);
                ConstraintGrammarLexer lexer = new ConstraintGrammarLexer(input);
                CommonTokenStream tokens = new  CommonTokenStream(lexer);
                ConstraintGrammarParser parser = new ConstraintGrammarParser(tokens);
                mdFilter = parser.expr();
            } catch (RecognitionException e) {
                e.printStackTrace();
                System.err.println("ERROR in OutItemMetadataAgg:  Could not parse metadata constraint from " +
        			"configuration parameters: " + e.getMessage());
                // A parse failure leaves mdFilter null while filterByMetadata stays true,
                // so saveData() refuses to run.
                mdFilter = null;
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("ERROR in OutItemMetadataAgg:  Could not parse metadata constraint from " +
                	"configuration parameters: " + e.getMessage());
                mdFilter = null;
            }
        }
        else {
        	mdFilter = new EmptyConstraint<MetaData>(); // don't filter ANY metadata
        	filterByMetadata = false;
        }
    }
    
   
	/**
	 * Aggregate Item metadata across each Sequence in dataset and output 
	 * 
	 * @param data	Dataset containing event hierarchy to aggregate item metadata for
	 * @param config	Configuration object containing specific parameters from configuration file/cmd-line
	 * @return Deep copy of input dataset with new aggregated metadata added to each Sequence.
	 */
	public Dataset saveData(Dataset data, Configuration config) throws ELLATECException, IOException {
		// A null config keeps whatever setConfig last stored, and config must already be set or
		// the call below throws.
		if(config != null)
			setConfig(config);
		return saveData(data);
	}
	
	/**
	 * Aggregate Item metadata across each Sequence in dataset and output 
	 * 
	 * @param data	Dataset containing event hierarchy to aggregate item metadata for
	 * @return Deep copy of input dataset with new aggregated metadata added to each Sequence.
	 */
	public Dataset saveData(Dataset data) throws ELLATECException, IOException {
		if(config == null)
			throw new ELLATECException("ERROR in OutItemMetadataAgg.saveData():  No configuration set.");
		if(filterByMetadata && (mdFilter == null))
			throw new ELLATECException("ERROR in OutItemMetadataAgg.saveData():  Metadata constraint could not be parsed.");

        Debug.println("Saving item metadata (aggregated per sequence) to file: \"" + outFileStr + "\".", Debug.normalLevel);
        
        // Everything below is iterated, written and merged into on the object returned by
        // deepCopy, never on data; that object is also what goes to the output port.
        Dataset copyDS = data.deepCopy();
        PrintWriter writer = new PrintWriter(new FileWriter(outFileStr));
        Boolean firstSeq = true;
        // These are warnings only. The loop below enforces the same key rules per sequence.
        if(valuesFlag) {
        	if((metadataKeys == null) || (metadataKeys.size() < 1)) {
        		Debug.println("WARNING: No item metadata will be output " +
        				"because metadata raw values can only be output for a single metadata key (not all keys).", Debug.normalLevel);
        	} else if(metadataKeys.size() > 1) {
        		Debug.println("WARNING: Item metadata raw values will only be output for first metadata key provided " +
        			"(\"" + metadataKeys.get(0) + "\").", Debug.normalLevel);
        	}
        }
        for(Sequence curSeq : copyDS) {
        	AggMetaData agg = new AggMetaData();
            for(Event curEvent : curSeq) {
                for(Item curItem : curEvent) {
		            // An Item must pass both the metadata constraint and, when itemValues is set,
		            // an exact contains() match of its value. Either test alone skips it.
		            if(filterByMetadata && (!mdFilter.check(curItem.getMetadata())))
		            	continue;
                    if((itemValues != null) && (!itemValues.contains(curItem.getValue())))
                    	continue;
        			agg.addValues(curItem.getMetadata());
                }
        	}
			// In raw-values mode nothing is merged back into the sequence metadata. Only the
			// aggregate branch below changes copyDS.
			if(valuesFlag) {
				// Output raw values for first key only
				if((metadataKeys == null) || (metadataKeys.size() < 1))
					continue;
				String firstKey = metadataKeys.get(0);
        		// The header is written once, before the first row actually written. Sequences
        		// skipped above never consume it.
        		if(firstSeq) {
        			// print column header row
        			writer.println("Sequence ID" + colDelimiter + firstKey + " (All Values)");
        			firstSeq = false;
        		}
    			writer.print(curSeq.getName());
    			DescriptiveStatistics stats = agg.getStats(firstKey);
    			if(stats != null) {
	    			// Rows are ragged: one column per stored value. For values 2.0, 3.0 and 5.0
	    			// under firstKey, the row is name,2.0,3.0,5.0 with the default ',' delimiter.
	    			double[] values = stats.getValues();
	    			for(int i = 0; i < values.length; i++)
	    				writer.print(colDelimiter + values[i]);
    			} else {
		        	Debug.println("WARNING: no item metadata found for key \"" + firstKey + "\"" +
		        			" in sequence \"" + curSeq.getName() + "\".", Debug.normalLevel);
    			}
    			// The line ends even when stats is null, so a sequence without the key still gets
    			// a row holding just its name.
    			writer.println();
        	} else {
	            // The header is built from the first sequence's aggregate only and written once.
	            // Later rows are written without comparing their columns to it.
	            if(firstSeq) {
	            	// print column header row for requested metadata keys
	            	writer.println("Sequence ID" + colDelimiter + agg.getStatHdrStr(metadataKeys, colDelimiter, !onlyMeansFlag));
	            	firstSeq = false;
	            }
	            writer.println(curSeq.getName() + colDelimiter + agg.getStatStr(metadataKeys, colDelimiter, !onlyMeansFlag));
	            // also add aggregated values back into metadata for the current sequence
	            MetaData addMD = agg.getStatsMD(metadataKeys, !onlyMeansFlag);
	            // With false, keys already present in the sequence's metadata keep their values,
	            // and only keys not present are added from the aggregate.
	            curSeq.getMetadata().merge(addMD, false); // never overwrite existing metadata keys
        	}
        }
        
        writer.close();
        return copyDS;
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
	 * Get Dataset from input port, save aggregated item metadata to file, and place results of saving data onto output port.
	 * 
	 * @see org.ellatec.common.AbstractModule#runAlg()
	 */
	protected Boolean runAlg() throws ELLATECException {
		// Returning false cancels this module without touching the output port.
		if(!checkInputs()) {
            Debug.println("WARNING Cancelling execution of " + this.getName() + 
            		"(" + this.getDefName() + ") module.", Debug.quietLevel);
			return false;
		}
		try {
			Dataset ds = (Dataset)inPort.getData();
			// The output port receives the modified copy. The dataset taken from the input port is
			// left as it was.
			Dataset outData = saveData(ds);
			outPort.setData(outData);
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
	 * Get reference to the primary output port for this module (Out).
	 * 
	 * @see org.ellatec.common.AbstractModule#getDefOutPort()
	 */
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}

}
