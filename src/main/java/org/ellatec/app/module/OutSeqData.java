package org.ellatec.app.module;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.ConfigHelper;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Outputs a Dataset to a file in "SEQ" format.
 * 
 * <p>Configuration parameters:</p>
 * <UL>
 * <LI> "out.seqfile.filename":  The name of the file containing sequence data.</LI>
 * <LI> "out.seqfile.col_delim":  The column delimiter in the output file (separating Sequence, name, and its metadata).</LI>
 * <LI> "out.seqfile.event_delim":  The event delimiter in the output file (separating Events in a sequence string).</LI>
 * <LI> "out.seqfile.item_delim":  The item delimiter in the output file (separating Items in an event string).</LI>
 * <LI> "out.seqfile.includemarks":  Whether to include marks in an item value string in the output file.</LI>
 * <LI> "out.seqfile.mark_delim":  The mark delimiter in the output file (separating Item name/value string and markup string(s)).</LI>
 * <LI> "out.seqfile.mark_keys":  The keys for which marks to include for items in the sequence string.</LI>
 * <LI> "out.seqfile.includemeta":  Whether to include Item metadata in sequence string in the output file.</LI>
 * <LI> "out.seqfile.meta_delim":  The metadata delimiter in the output file (separating pieces of Metadata).</LI>
 * <LI> "out.seqfile.meta_keys":  The keys for which Item metadata to include for items in the sequence string.</LI>
 * <LI> "out.seqfile.date_format":  How to display the timestamp of an Event, including start and end delimiters. If empty, will not output timestamp.</LI>
 * </UL>
 */
public class OutSeqData extends AbstractDataModule
{
    /**
     * Use this method to get this module's configuration parameters. The user will be able to set these, and they will be used by the setConfig function.
     * 
     * @return the configuration parameters this module will use
     */
    public static OptionsExt makeConfigOpts() {
        // Options are built one at a time through the static OptionBuilderExt calls, so each chain
        // must be followed by its create() before the next withLongOpt starts, or settings would
        // land on the wrong option.
        OptionsExt opts = new OptionsExt();
        
        OptionBuilderExt.withLongOpt(PARAMStrOutFileStr)
        .withDescription("The name of the file to which to write sequence data.")
        .hasArg()
        .withArgName("FILENAME")
        .isRequired(true)
        .isPrimary(true)
        .withDefault("output_sequences.csv");
        opts.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrColDelimiter)
        .withDescription("Delimiter between columns in output file (separating Sequence, name, and its metadata).")
        .hasArg()
        .withArgName("DELIMITER")
        .isRequired(true)
        .isPrimary(false)
        .withDefault(",");
        opts.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrEventDelimiter)
        .withDescription("Delimiter between Events in a sequence string (in output file).")
        .hasArg()
        .withArgName("DELIMITER")
        .isRequired(true)
        .isPrimary(false)
        .withDefault(";");
        opts.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrItemDelimiter)
        .withDescription("Delimiter between Items in an event string (in output file).")
        .hasArg()
        .withArgName("DELIMITER")
        .isRequired(true)
        .isPrimary(false)
        .withDefault(":");
        opts.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrIncludeMarks)
        .withDescription("Flag (\"TRUE\" or \"FALSE\") whether to include marks in item value string (in output file).")
        .hasArg()
        .withArgName("FLAG")
        .isRequired(true)
        .isPrimary(false)
        .withDefault("FALSE");
        opts.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrMarkDelimiter)
        .withDescription("Delimiter between Item name/value (base string) and markup string(s) (in output file).")
        .hasArg()
        .withArgName("DELIMITER")
        .isRequired(true)
        .isPrimary(false)
        .withDefault("-");
        opts.addOption(OptionBuilderExt.create());
        
        // Mark keys have no default; when unset, setConfig leaves markKeys null even if marks are
        // switched on.
        OptionBuilderExt.withLongOpt(PARAMStrMarkKeys)
        .withDescription("The key strings indicating which marks to include for items in the sequence string (in output file).")
        .hasArg()
        .withArgName("KEYS")
        .isRequired(false)
        .isPrimary(false);
        opts.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrIncludeMeta)
        .withDescription("Flag (\"TRUE\" or \"FALSE\") whether to include Item metadata (in output file).")
        .hasArg()
        .withArgName("FLAG")
        .isRequired(true)
        .isPrimary(false)
        .withDefault("FALSE");
        opts.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrMetaDelimiter)
        .withDescription("Delimiter between pieces of Metadata in sequence string (in output file).")
        .hasArg()
        .withArgName("DELIMITER")
        .isRequired(false)
        .isPrimary(false)
        .withDefault("|");
        opts.addOption(OptionBuilderExt.create());
        
        OptionBuilderExt.withLongOpt(PARAMStrMetaKeys)
        .withDescription("The key strings indicating which Item metadata to include for items in the sequence string (in output file).")
        .hasArg()
        .withArgName("KEYS")
        .isRequired(false)
        .isPrimary(false);
        opts.addOption(OptionBuilderExt.create());
        
        // No default pattern here; setConfig falls back to an empty pattern when this key is
        // absent.
        OptionBuilderExt.withLongOpt(PARAMStrDateFormat)
        .withDescription("How to display the timestamp of an Event, including start and end delimiters. If empty, will not output timestamp.")
        .hasArg()
        .withArgName("DATE_FORMAT")
        .isRequired(false)
        .isPrimary(false);
        opts.addOption(OptionBuilderExt.create());
        
        return opts;
    }

    /**
     * These keys are read both by makeConfigOpts and setConfig; renaming one changes the key users
     * must put in their configuration.
     */
    public static final String PARAMStrOutFileStr = "out.seqfile.filename";
    public static final String PARAMStrColDelimiter = "out.seqfile.col_delim";
    public static final String PARAMStrEventDelimiter = "out.seqfile.event_delim";
    public static final String PARAMStrItemDelimiter = "out.seqfile.item_delim";
    public static final String PARAMStrIncludeMarks = "out.seqfile.includemarks";
    public static final String PARAMStrMarkDelimiter = "out.seqfile.mark_delim";
    public static final String PARAMStrMarkKeys = "out.seqfile.mark_keys";
    public static final String PARAMStrIncludeMeta = "out.seqfile.includemeta";
    public static final String PARAMStrMetaDelimiter = "out.seqfile.meta_delim";
    public static final String PARAMStrMetaKeys = "out.seqfile.meta_keys";
    public static final String PARAMStrDateFormat = "out.seqfile.date_format";

    protected String outFileStr=null;
    protected String colDelimiter=null;
    protected String eventDelimiter=null;
    protected String itemDelimiter=null;
    protected String markDelimiter=null;
    protected String[] markKeys=null;
    protected String metadataDelimiter=null;
    protected String[] metadataKeys=null;
    protected DateFormat dateFormat=null;
    
    protected ModuleInputPort inPort;
    
    public OutSeqData() {
        inPort = new ModuleInputPort(this, "In", Dataset.class);
        inPorts.add(inPort);
    }
    
    @Override
    public OptionsExt getConfigOpts() {
        return makeConfigOpts();
    }
    
    @Override
    public void setConfig(Configuration config) {
        // The stored config is what saveData(Dataset) checks, so a module is only usable for
        // writing after this has run once.
        this.config = config;
        outFileStr = config.getString(PARAMStrOutFileStr,null);
        colDelimiter = config.getString(PARAMStrColDelimiter,null);
        eventDelimiter = config.getString(PARAMStrEventDelimiter,null);
        itemDelimiter = config.getString(PARAMStrItemDelimiter,null);
        // Cleared before reading the flag so that reconfiguring with marks turned off drops keys
        // and delimiter left over from an earlier call.
        markDelimiter = null;
        markKeys = null;
        if (config.getBoolean(PARAMStrIncludeMarks,false)) {
            markDelimiter = config.getString(PARAMStrMarkDelimiter,null);
            markKeys = config.getStringArray(PARAMStrMarkKeys);
            // An empty key list is passed on as null rather than as a zero-length array.
            if (ConfigHelper.isEmpty(markKeys))
                markKeys = null;
        }
        // Same reset as for marks, so a later call with metadata turned off leaves both fields
        // null.
        metadataDelimiter = null;
        metadataKeys = null;
        if (config.getBoolean(PARAMStrIncludeMeta,false)) {
            metadataDelimiter = config.getString(PARAMStrMetaDelimiter,null);
            metadataKeys = config.getStringArray(PARAMStrMetaKeys);
            if (ConfigHelper.isEmpty(metadataKeys))
                metadataKeys = null;
        }
        // dateFormat is never null after this call; an unset parameter gives a formatter built
        // from an empty pattern, and an invalid pattern makes SimpleDateFormat throw
        // IllegalArgumentException here.
        dateFormat = new SimpleDateFormat(config.getString(PARAMStrDateFormat,""));
    }
    
    /**
     * Writes the Dataset to file, using the provided Configuration.
     * 
     * @param data The Dataset to write to file.
     * @param config The configuration parameters to use.
     * @throws ELLATECException
     * @throws IOException
     */
    public void saveData(Dataset data, Configuration config) throws ELLATECException, IOException {
        // A null config keeps whatever setConfig stored earlier instead of clearing it.
        if (config != null) {
            setConfig(config);
        }
        
        saveData(data);
    }
    
    /**
     * Writes the Dataset to file.
     * 
     * @param data The Dataset to write to file.
     * @throws ELLATECException
     * @throws IOException
     */
    public void saveData(Dataset data) throws ELLATECException, IOException{
        // Guards the direct-call path: without a prior setConfig every field would still be null.
        if (config == null)
            throw new ELLATECException("ERROR in OutSeqData.saveData():  No configuration set.");
        
        Debug.println("Saving dataset to file: \""+outFileStr+"\".", Debug.normalLevel);
        // Mark and metadata arguments are null whenever their include flags were off in setConfig.
        data.toFile(outFileStr, colDelimiter, eventDelimiter, itemDelimiter, dateFormat, markDelimiter, markKeys, metadataDelimiter, metadataKeys);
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
        // This is a sink module: it writes to a file and exposes no output port.
        return null;
    }
}
