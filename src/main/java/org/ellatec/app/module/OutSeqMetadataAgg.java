package org.ellatec.app.module;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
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
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EmptyConstraint;
import org.ellatec.util.constraint.parsing.ConstraintGrammarLexer;
import org.ellatec.util.constraint.parsing.ConstraintGrammarParser;

/**
 * Outputs summary statistics for aggregated sequence metadata from a Dataset to a file in CSV format, where each row is for a different group of sequences.
 * 
 * <p>If the metadata constraint and group list are specified, the corresponding group names and constraints must be in the same order in their specified list parameters.</p>
 * 
 * <p>Configuration parameters:</p>
 * <UL>
 * <LI> "out.seq.meta.agg.filename":  The name of the file to which to write sequence metadata.</LI>
 * <LI> "out.seq.meta.agg.col_delim":  The column delimiter in the output CSV file (separating sequence name and each piece of aggregate metadata).</LI>
 * <LI> "out.seq.meta.agg.group.names":  The list of sequence group names. Must be the same length as the metadata constraint list, otherwise group names will be ignored and sequences will be output in one group. (Optional)</LI>
 * <LI> "out.seq.meta.agg.group.mdconstraint":  List of constraints on sequence metadata (metadata will be aggregated for a group only for sequences meeting a corresponding constraint in the same order in the list - ie, the constraints are either all on the same metadata keys, the constraints to match this parameter's list should also be in the same order as out.seq.meta.agg.group.names). Must be the same length as the group name list, otherwise group names will be ignored and sequences will be output in one group. (Optional)</LI>
 * <LI> "out.seq.meta.agg.meta_keys":  The list of metadata keys to aggregate and output (if parameter not set, all Metadata will be aggregated and output).</LI>
 * <LI> "out.seq.meta.agg.onlymeans":  Whether to output only the mean values for aggregated metadata.</LI>
 * </UL>
 */
public class OutSeqMetadataAgg extends AbstractDataModule
{
    /**
     * Use this method to get this module's configuration parameters. The user will be able to set these, and they will be used by the setConfig function.
     * 
     * @return the configuration parameters this module will use
     */
    public static OptionsExt makeConfigOpts() {
        OptionsExt opts = new OptionsExt();
        
        OptionBuilderExt.withLongOpt(PARAMStrOutFileStr)
        .withDescription("The name of the file to which to write aggregate item metadata.")
        .hasArg()
        .withArgName("FILENAME")
        .isRequired(true)
        .isPrimary(true)
        .withDefault("results_agg_metadata.csv");
        opts.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrColDelimiter)
        .withDescription("Delimiter between columns in output file (separating sequence name and each piece of aggregate metadata).")
        .hasArg()
        .withArgName("DELIMITER")
        .isRequired(true)
        .isPrimary(false)
        .withDefault(",");
        opts.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrSeqGroupNames)
        .withDescription("The list of sequence group names (in same order as constraint list to match corresponding group names and constraints).")
        .hasArg()
        .withArgName("LIST")
        .isRequired(false)
        .isPrimary(false);
        opts.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrSeqMDCon)
        .withDescription("Constraint on sequence metadata (metadata will be included in the corresponding sequence group aggregation only for sequences meeting a constraint), in the same order as group names list to match corresponding group names and constraints.")
        .hasArg()
        .withArgName("LIST")
        .isRequired(false)
        .isPrimary(false);
        opts.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrMetaKeys)
        .withDescription("The key strings indicating which Item metadata to aggregate and output (if parameter not set, all metadata will be aggregated and output).")
        .hasArg()
        .withArgName("KEYS")
        .isRequired(false)
        .isPrimary(false);
        opts.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrOnlyMeansFlag)
        .withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to output only the mean values for aggregated metadata if TRUE, or output all available statistics for aggregated metadata if FALSE.")
        .hasArg()
        .withArgName("FLAG")
        .isRequired(true)
        .isPrimary(false)
        .withDefault("FALSE");
        opts.addOption(OptionBuilderExt.create());
        
        return opts;
    }
    
    public static final String PARAMStrOutFileStr = "out.seq.meta.agg.filename";
    public static final String PARAMStrColDelimiter = "out.seq.meta.agg.col_delim";
    public static final String PARAMStrSeqGroupNames = "out.seq.meta.agg.group.names";
    public static final String PARAMStrSeqMDCon = "out.seq.meta.agg.group.mdconstraint";
    public static final String PARAMStrMetaKeys = "out.seq.meta.agg.meta_keys";
    public static final String PARAMStrOnlyMeansFlag = "out.seq.meta.agg.onlymeans";
    
    protected String outFileStr=null;
    protected String colDelimiter=null;
    protected LinkedHashMap<String, Constraint<MetaData>> mdFilters=null;
    protected List<String> metadataKeys=null;
    protected Boolean onlyMeansFlag=false;

    protected ModuleInputPort inPort;
    
    public OutSeqMetadataAgg() {
        inPort = new ModuleInputPort(this, "In", Dataset.class);
        inPorts.add(inPort);
    }
    
    @Override
    public OptionsExt getConfigOpts() {
        return makeConfigOpts();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void setConfig(Configuration config) {
        this.config = config;
        outFileStr = config.getString(PARAMStrOutFileStr,null);
        colDelimiter = config.getString(PARAMStrColDelimiter,null);
        // An empty key list becomes null, which per the parameter description means all metadata
        // is aggregated.
        metadataKeys = config.getList(PARAMStrMetaKeys);
        if (ConfigHelper.isEmpty(metadataKeys))
            metadataKeys = null;
        // Stored here and inverted when passed to AggMetaData: TRUE for this flag requests the
        // short, means-only statistics.
        this.onlyMeansFlag = config.getBoolean(PARAMStrOnlyMeansFlag,false);
        
        List<String> groupStrs = config.getList(PARAMStrSeqGroupNames);
        if (ConfigHelper.isEmpty(groupStrs)) {
            // No group names means all sequences are aggregated in a single group
            mdFilters = null;
        }
        else {
            List<String> mdFilterStrs = config.getList(PARAMStrSeqMDCon,null);
            // Names and constraints are paired by index, so a length mismatch (for example 3 names
            // and 2 constraints) or a missing constraint list drops all grouping and writes one
            // "All" row.
            if (ConfigHelper.isEmpty(mdFilterStrs) || (groupStrs.size() != mdFilterStrs.size())) {
                mdFilters = null;
                Debug.println("WARNING:  List of sequence group names and sequence metadata filters were not the same size, so all sequences will be aggregated.", Debug.quietLevel);
            }
            else {
                mdFilters = new LinkedHashMap<String, Constraint<MetaData>>();
                for (int x = 0; x < groupStrs.size(); x++) {
                    String group = groupStrs.get(x);
                    String mdFilterStr = mdFilterStrs.get(x);
                    
                    Constraint<MetaData> curFilter = null;
                    // A null, empty or single-space entry means "no constraint" for that group; it
                    // gets an EmptyConstraint. A parse failure leaves null, so saveData() refuses to run.
                    if ((mdFilterStr != null) && !mdFilterStr.isEmpty() && !mdFilterStr.equals(" ")) {
                        Debug.println("Constraint String to parse: "+mdFilterStr, Debug.verboseLevel);
                        try {
                            ANTLRStringStream input = new ANTLRStringStream(mdFilterStr);
                            ConstraintGrammarLexer lexer = new ConstraintGrammarLexer(input);
                            CommonTokenStream tokens = new CommonTokenStream(lexer);
                            ConstraintGrammarParser parser = new ConstraintGrammarParser(tokens);
                            // The parser result is cast unchecked; the cast to
                            // Constraint<MetaData> is what the suppressed warning on this method
                            // covers.
                            curFilter = (Constraint<MetaData>)parser.expr();
                        } catch (RecognitionException e) {  
                            e.printStackTrace();
                            System.err.println("ERROR in OutSeqMetadataAgg:  Could not parse metadata constraint from configuration parameters: "+e.getMessage());
                            curFilter = null;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            System.err.println("ERROR in OutSeqMetadataAgg:  Could not parse metadata constraint from configuration parameters: "+e.getMessage());
                            curFilter = null;
                        }
                    }
                    else {
                        curFilter = new EmptyConstraint<MetaData>();
                    }
                    
                    // A repeated group name replaces the earlier constraint but keeps the first
                    // name's position in the LinkedHashMap, so names A, B, A give two rows, A
                    // using the third constraint.
                    mdFilters.put(group, curFilter);
                }
            }
        }
    }
    
    /**
     * Writes aggregated metadata statistics to file, using the provided Configuration.
     * 
     * @param data The Dataset containing Sequences for which to aggregate and write Metadata statistics to file.
     * @param config The configuration parameters to use.
     * @throws ELLATECException
     * @throws IOException
     */
    public void saveData(Dataset data, Configuration config) throws ELLATECException, IOException {
        // A null config reuses the settings stored by an earlier setConfig.
        if (config != null) {
            setConfig(config);
        }
        
        saveData(data);
    }
    
    /**
     * Writes aggregated metadata statistics to file.
     * 
     * @param data The Dataset containing Sequences for which to aggregate and write Metadata statistics to file.
     * @throws ELLATECException
     * @throws IOException
     */
    public void saveData(Dataset data) throws ELLATECException, IOException{
        // Without a prior setConfig the file name, delimiter and filters would all be unset.
        if (config == null)
            throw new ELLATECException("ERROR in OutSeqMetadataAgg.saveData():  No configuration set.");
        if (mdFilters != null && mdFilters.containsValue(null))
            throw new ELLATECException("ERROR in OutSeqMetadataAgg.saveData():  Metadata constraint could not be parsed.");
        
        Debug.println("Saving sequence metadata (aggregated per specified group of sequences) to file: \""+outFileStr+"\".", Debug.normalLevel);
        // FileWriter replaces any existing file of that name rather than appending.
        PrintWriter writer = new PrintWriter(new FileWriter(outFileStr));
        
        Boolean firstGrp = true;
        String lastHdr = "";
        // With groups configured, keySet() iterates in configuration order, so rows follow the
        // group name list; otherwise a single "All" group is written.
        Set<String> groups = new HashSet<String>();
        if (mdFilters != null)
            groups = mdFilters.keySet();
        else
            groups.add("All");
            
        for (String curGroup : groups) {
            AggMetaData agg = new AggMetaData();

            // Used only for the "All" group; configured groups always have their own entry in
            // mdFilters.
            Constraint<MetaData> curMDCon = new EmptyConstraint<MetaData>();
            if (mdFilters != null)
                curMDCon = mdFilters.get(curGroup);
            
            // Every sequence is tested against every group's constraint, so one sequence can count
            // toward several groups or none.
            for (Sequence curSeq : data) {
                if (curMDCon.check(curSeq.getMetadata())) {
                    agg.addValues(curSeq.getMetadata());
                }
            }
            
            // The header depends on which statistics the aggregate produced, so it is rebuilt for
            // every group.
            String curHdr = agg.getStatHdrStr(metadataKeys, colDelimiter, !onlyMeansFlag);
            // A header row is written before the first group and again whenever a group's
            // statistic columns differ from the previous one; groups A and B with identical
            // columns share one header, followed by their two rows.
            if (firstGrp || !curHdr.equals(lastHdr)) {
                // The leading "Sequence Group" column lines up with the group name written first
                // in each data row.
                writer.println("Sequence Group"+colDelimiter+curHdr);
                lastHdr = curHdr;
            }
            writer.println(curGroup + colDelimiter + agg.getStatStr(metadataKeys, colDelimiter, !onlyMeansFlag));
            firstGrp = false;
        }
        
        writer.close();
    }
    
    @Override
    protected void resetState() {
    }
    
    @Override
    protected Boolean runAlg() throws ELLATECException {
        // Failed input checks cancel the run with false rather than an exception.
        if (!checkInputs()) {
            Debug.println("WARNING Cancelling execution of "+this.getName()+"("+this.getDefName()+") module.", Debug.quietLevel);
            return false;
        }
        
        try {
            Dataset ds = (Dataset)inPort.getData();
            
            saveData(ds);
        }
        catch (IOException e) {
            Debug.println("WARNING "+this.getName()+"("+this.getDefName()
                    +") module threw an IOException while attempting to save data", Debug.quietLevel);
            e.printStackTrace();
            return false;
        }
        catch (ELLATECException e) {
            Debug.println("WARNING "+this.getName()+"("+this.getDefName()
                    +") module threw a ELLATECException while attempting to save data", Debug.quietLevel);
            e.printStackTrace();
            return false;
        }
        
        if (!checkOutputs()) {
            return false;
        }
        
        return true;
    }

    @Override
    public ModuleInputPort getDefInPort() {
        return inPort;
    }

    @Override
    public ModuleOutputPort getDefOutPort() {
        // Sink module: results go to the file only, so there is no output port.
        return null;
    }
}
