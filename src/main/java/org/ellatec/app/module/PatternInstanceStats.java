/*
 * Finds every occurrence of each sequential pattern in each sequence of a dataset, collects the
 * occurrences into one results object, writes them to a delimited file and publishes them on an
 * output port. Settings come from a Configuration through setConfig, which must run before
 * calcResults or calcResults throws. makeConfigOpts declares the same keys with descriptions and
 * defaults. runAlg takes the Dataset and the pattern results from the two input ports and hands
 * them to calcResults. For each pattern and sequence pair, calcResults builds a fresh SeqPtrnFSM,
 * feeds it the events in order and gathers its output.
 */
package org.ellatec.app.module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.ellatec.app.module.mda.MDAPatInstMeasurement;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.ConfigHelper;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.SeqPatInstResults;
import org.ellatec.data.SeqPatInstance;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.ptrninstantiation.InstanceMeasure;
import org.ellatec.util.SeqPtrnFSM.SeqPtrnFSM;

/**
 * Data module with two input ports and one output port, plus the settings read by setConfig that
 * decide which metadata each instance keeps and how the output file is laid out.
 */
public class PatternInstanceStats extends AbstractDataModule {
    /**
     * Carries the Dataset whose sequences are scanned; the constructor creates it and registers it
     * in inPorts.
     */
    protected ModuleInputPort inPortDS;

    /**
     * Carries the SeqPatResults whose patterns are searched for in every sequence.
     */
    protected ModuleInputPort inPortPat;

    /**
     * Receives the SeqPatInstResults, but only when calcResults in runAlg finishes without an
     * exception.
     */
    protected ModuleOutputPort outPort;

    /**
     * Configuration key names read by setConfig and declared in makeConfigOpts; the
     * stats.ptrn.instance keys choose the metadata kept per instance, the out.ptrninstances keys
     * shape the output file.
     */
    public static final String PARAMStrInclSeqMD = "stats.ptrn.instance.incl_seq_md";

    public static final String PARAMStrInclEvMD = "stats.ptrn.instance.incl_event_md";

    public static final String PARAMStrInclItemMD = "stats.ptrn.instance.incl_item_md";

    public static final String PARAMStrInclObjMD = "stats.ptrn.instance.incl_obj_md";

    public static final String PARAMStrSeqMDKeys = "stats.ptrn.instance.seq_md_keys";

    public static final String PARAMStrEvMDKeys = "stats.ptrn.instance.event_md_keys";

    public static final String PARAMStrItemMDKeys = "stats.ptrn.instance.item_md_keys";

    /**
     * Names the metadata entry that holds each item's action object; its value is passed to the
     * MDAPatInstMeasurement built in calcResults.
     */
    public static final String PARAMStrActMDKey = "stats.ptrn.instance.action_md_key";

    public static final String PARAMStrOutFileStr = "out.ptrninstances.file.filename";

    public static final String PARAMStrColDelimiter = "out.ptrninstances.file.col_delim";

    public static final String PARAMStrEventDelimiter = "out.ptrninstances.file.event_delim";

    public static final String PARAMStrItemDelimiter = "out.ptrninstances.file.item_delim";

    public static final String PARAMStrItemDimDelimiter = "out.ptrninstances.file.item_dimension_delim";

    public static final String PARAMStrItemsGrpLeft = "out.ptrninstances.file.event_left_delim";

    public static final String PARAMStrItemsGrpRight = "out.ptrninstances.file.event_right_delim";

    /**
     * Limits which result metadata is written to the file; its option text says all result
     * metadata is written when it is empty.
     */
    public static final String PARAMStrMetaKeys = "out.ptrninstances.file.meta_keys";

    /**
     * Serves as the declared option default and as the fallback in setConfig, so both paths give
     * the same key when the setting is absent.
     */
    public static final String DEFAULTActMDKey = "action";

    public static final int MAXPtrnNameStrLen = 25;

    /**
     * Readable summary of the parsed settings, rebuilt from scratch on each setConfig call; key
     * lists are appended only when they are non-empty.
     */
    protected String paramStr = null;

    /**
     * Set by setConfig, where a missing key falls back to the same TRUE/FALSE defaults that
     * makeConfigOpts declares.
     */
    protected boolean inclSeqMD = false;

    protected boolean inclEvMD = false;

    protected boolean inclItemMD = false;

    protected boolean inclObjMD = false;

    /**
     * Null, never empty, when no keys are configured, because setConfig turns empty lists into
     * null before they reach SeqPatInstResults.
     */
    protected List<String> seqMDKeys = null;

    protected List<String> evMDKeys = null;

    protected List<String> itemMDKeys = null;

    protected String actionMDKey = "";

    /**
     * Base name of the results file; calcResults removes one trailing ".csv" and then adds it
     * back.
     */
    protected String outFileStr = null;

    protected String colDelimiter = null;

    protected String eventDelimiter = null;

    protected String itemDelimiter = null;

    protected String itemDimDelimiter = null;

    protected String itemsGrpLeft = null;

    protected String itemsGrpRight = null;

    /**
     * Null when unset or empty, which is the case that, by its option text, writes all result
     * metadata.
     */
    protected List<String> metadataKeys = null;

    /**
     * Builds a new OptionsExt that describes every key setConfig reads, with its argument name,
     * whether it is required or primary, and its default.
     */
    public static OptionsExt makeConfigOpts() {
        OptionsExt ext = new OptionsExt();

        // The builder is used through static calls, so each option's settings must be completed by
        // create() before the next option starts; a setting left out would otherwise carry over.
        OptionBuilderExt.withLongOpt(PARAMStrInclSeqMD);
        OptionBuilderExt.withDescription("Flag for whether to include any metadata from the Sequence that contains the pattern instance.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLAG");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault("TRUE");
        ext.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrInclEvMD);
        OptionBuilderExt.withDescription("Flag for whether to include any metadata from the Events in the pattern instance.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLAG");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault("FALSE");
        ext.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrInclItemMD);
        OptionBuilderExt.withDescription("Flag for whether to include any metadata from the Items in the pattern instance.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLAG");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault("FALSE");
        ext.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrInclObjMD);
        // The object-valued metadata flag applies only when a kind of metadata is included in
        // full; per this text it is ignored once explicit keys are given.
        OptionBuilderExt.withDescription("Flag for whether to include metadata whose value is an Object when adding all Sequence, Event, or Item metadata in the pattern instance." +
                        " This is ignored if specific metadata keys are provided.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLAG");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault("FALSE");
        ext.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrSeqMDKeys);
        OptionBuilderExt.withDescription("List of metadata keys for metadata to include from the Sequence that contains this pattern instance"
                        + " (includes all Sequence metadata if not specified and \"" + PARAMStrInclSeqMD + "\" parameter is TRUE).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("LIST");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        ext.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrEvMDKeys);
        OptionBuilderExt.withDescription("List of metadata keys for metadata to include from Events in the pattern instance"
                        + " (includes all Event metadata if not specified and \"" + PARAMStrInclEvMD + "\" parameter is TRUE).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("LIST");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        ext.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrItemMDKeys);
        OptionBuilderExt.withDescription("List of metadata keys for metadata to include from Items in the pattern instance"
                        + " (includes all Item metadata if not specified and \"" + PARAMStrInclItemMD + "\" parameter is TRUE).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("LIST");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        ext.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrActMDKey);
        OptionBuilderExt.withDescription("Metadata key for action object associated with each item.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("KEY");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault(DEFAULTActMDKey);
        ext.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrOutFileStr);
        OptionBuilderExt.withDescription("The name of the file to which to write sequential pattern instance results.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FILENAME");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        // The default already ends in ".csv", so the suffix handling in calcResults leaves it as
        // "results_seqpatinstances.csv".
        OptionBuilderExt.withDefault("results_seqpatinstances.csv");
        ext.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrColDelimiter);
        OptionBuilderExt.withDescription("Delimiter between columns in output file (separating pattern instance and each metadata item).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("DELIMITER");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault(",");
        ext.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrEventDelimiter);
        OptionBuilderExt.withDescription("Delimiter between Events in the sequential pattern instance string (in output file).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("DELIMITER");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault(" -> ");
        ext.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrItemDelimiter);
        OptionBuilderExt.withDescription("Delimiter between Items in an event string (in output file).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("DELIMITER");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault(":");
        ext.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrItemDimDelimiter);
        OptionBuilderExt.withDescription("Delimiter between Item dimensions (for multi-dimensional Items) in an item string (in output file).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("DELIMITER");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault(".");
        ext.addOption(OptionBuilderExt.create());

        // An empty left and right delimiter by default means events are written without enclosing
        // characters.
        OptionBuilderExt.withLongOpt(PARAMStrItemsGrpLeft);
        OptionBuilderExt.withDescription("Left enclosing delimiter of an event in a sequential pattern instance result string (in output file).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("DELIMITER");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault("");
        ext.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrItemsGrpRight);
        OptionBuilderExt.withDescription("Right enclosing delimiter of an event in a sequential pattern instance result string (in output file).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("DELIMITER");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault("");
        ext.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrMetaKeys);
        OptionBuilderExt.withDescription("The key strings indicating which pattern instance/result metadata to include in output file." +
                        "  If empty, all result metadata is output.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("KEYS");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        ext.addOption(OptionBuilderExt.create());

        return ext;
    }

    /**
     * Creates the ports and registers them in order: inputs Dataset then Patterns, both passed
     * true, and the single PatternInstances output.
     */
    public PatternInstanceStats() {
        inPortDS = new ModuleInputPort(this, "Dataset", Dataset.class, true);
        inPorts.add(inPortDS);

        inPortPat = new ModuleInputPort(this,"Patterns", SeqPatResults.class,true);
        inPorts.add(inPortPat);

        outPort = new ModuleOutputPort(this, "PatternInstances", SeqPatInstResults.class);
        outPorts.add(outPort);

    }

    @Override
    public String getDescription() {
        // Builds the text from getDefName(), so it follows the module's definition name.
        String des = "The " + getDefName() + " module";
        des += " calculates a variety of features about each occurrence " +
            "(in each sequence) of each provided pattern.";
        return des;
    }

    @Override
    public OptionsExt getConfigOpts() {
        // Returns a freshly built option set on each call, so callers can change it without
        // touching later results.
        return makeConfigOpts();
    }


    @Override
    public void setConfig(Configuration config) {
        // The configuration is stored first so that the null check in calcResults passes
        // afterwards.
        this.config = config;

        this.paramStr = "Pattern Instantiation Calculation Parameters: ";

        // Each flag is read and then appended to paramStr in the same pass, so the summary records
        // exactly the values in use.
        this.inclSeqMD = config.getBoolean(PARAMStrInclSeqMD, true);
        this.paramStr += "Include Sequence metadata? = " + this.inclSeqMD + "; ";
        this.inclEvMD = config.getBoolean(PARAMStrInclEvMD, false);
        this.paramStr += "Include Event metadata? = " + this.inclEvMD + "; ";
        this.inclItemMD = config.getBoolean(PARAMStrInclItemMD, false);
        this.paramStr += "Include Item metadata? = " + this.inclItemMD + "; ";
        this.inclObjMD = config.getBoolean(PARAMStrInclObjMD, false);
        this.paramStr += "Include Objects when adding all Seq/Ev/Item metadata? = " + this.inclObjMD + "; ";

        // An absent key yields null and an empty list also becomes null, so later code sees only
        // null or a non-empty list.
        this.seqMDKeys = config.getList(PARAMStrSeqMDKeys, null);
        if (ConfigHelper.isEmpty(this.seqMDKeys)) {
            this.seqMDKeys = null;
        }
        else {
            this.paramStr += "Sequence metadata keys = " + this.seqMDKeys + "; ";
        }

        this.evMDKeys = config.getList(PARAMStrEvMDKeys, null);
        if (ConfigHelper.isEmpty(this.evMDKeys)) {
            this.evMDKeys = null;
        }
        else {
            this.paramStr += "Event metadata keys = " + this.evMDKeys + "; ";
        }

        this.itemMDKeys = config.getList(PARAMStrItemMDKeys, null);
        if (ConfigHelper.isEmpty(this.itemMDKeys)) {
            this.itemMDKeys = null;
        }
        else {
            this.paramStr += "Item metadata keys = " + this.itemMDKeys + "; ";
        }

        // Falls back to "action" when unset, matching DEFAULTActMDKey.
        this.actionMDKey = config.getString(PARAMStrActMDKey, DEFAULTActMDKey);

        // No fallback here; calcResults relies on this name when it builds the file path.
        this.outFileStr = config.getString(PARAMStrOutFileStr, null);

        // Every delimiter falls back to null when absent and is passed to toFile as read.
        this.colDelimiter = config.getString(PARAMStrColDelimiter, null);
        this.eventDelimiter = config.getString(PARAMStrEventDelimiter, null);
        this.itemDelimiter = config.getString(PARAMStrItemDelimiter, null);
        this.itemDimDelimiter = config.getString(PARAMStrItemDimDelimiter, null);
        this.itemsGrpLeft = config.getString(PARAMStrItemsGrpLeft, null);
        this.itemsGrpRight = config.getString(PARAMStrItemsGrpRight, null);

        this.metadataKeys = config.getList(PARAMStrMetaKeys, null);
        if (ConfigHelper.isEmpty(this.metadataKeys)) {
            this.metadataKeys = null;
        }

    }


    /**
     * A null config keeps the settings already held; a non-null one overwrites all of them through
     * setConfig before the search.
     */
    public SeqPatInstResults calcResults(SeqPatResults patterns, Dataset ds, Configuration config) throws ELLATECException, IOException{
        if (config != null) {
            setConfig(config);
        }
        return calcResults(patterns, ds);
    }

    /**
     * Needs a configuration already set, and throws ELLATECException otherwise; both patterns and
     * ds are dereferenced without checks.
     */
    public SeqPatInstResults calcResults(SeqPatResults patterns, Dataset ds) throws ELLATECException, IOException {
        if (this.config == null) {
            throw new ELLATECException("ERROR in PatternInstanceStats:  No configuration set.");
        }

        Debug.println("Calculating Pattern Instantiations for the given set of patterns \"" + patterns.getShortName() + "\" and dataset \"" + ds.getName() + ".", Debug.normalLevel);

        // Only one instance measure is registered, keyed by actionMDKey; the results object
        // receives this list along with the metadata flags and keys.
        ArrayList<InstanceMeasure> instMeasures = new ArrayList<InstanceMeasure>();
        instMeasures.add(new MDAPatInstMeasurement(this.actionMDKey));

        // Create blank Pattern Instance Results Data File
        SeqPatInstResults results = new SeqPatInstResults(patterns.getShortName() + "-Instances", patterns.getGenDescription(), patterns.getDataDescription(),
                                                                               this.inclSeqMD, this.inclEvMD, this.inclItemMD, this.inclObjMD, this.seqMDKeys,
                                                                                this.evMDKeys, this.itemMDKeys, instMeasures);

        // Get all sequences of Events, and instantiate each pattern
        Debug.printPrefix(Debug.quietLevel);
        // The progress markers printed below give one dot per sequence at normal verbosity and one
        // dot per pattern at quiet level.
        Debug.print("Finding instances of each pattern:", Debug.quietLevel); Debug.println(Debug.normalLevel);
        List<SeqPatInstance> ptrnInsts;
        long calcStartTime;
        long calcEndTime;
        long calcElapsedTime;
        // Sums only the time spent building and running the FSMs; the wall-clock span from
        // startTime also covers adding results and logging.
        long elapsedTime = 0;
        long startTime = System.currentTimeMillis();
        int patNum = 0;
        // Patterns form the outer loop and sequences the inner one, so results arrive grouped by
        // pattern, then by sequence. For example, 3 patterns and 100 sequences build 300 FSMs.
        for (SeqPattern curPattern: patterns) {
            Debug.print("Pattern " + curPattern.toString() + ": ",Debug.normalLevel);
            String curPtrnHeader = "-";
            curPtrnHeader += curPattern.toStr("", "", ".",   "--");

            // Every sequence in the dataset is scanned for the current pattern; no sequence is
            // skipped.
            for (Sequence curSeq: ds) {
                calcStartTime = System.currentTimeMillis();
                Debug.print(".",Debug.normalLevel);

                // Sequence FSM
                SeqPtrnFSM fsm = new SeqPtrnFSM(curPattern,curSeq);                                    //Makes the FSM for the sequence and the pattern

                // init() runs before any input so that the machine starts from its initial state
                // on every new pattern and sequence pair.
                fsm.init();                                                                            //Initializes the FSM.
                Debug.println("FSM: " + fsm.toString(),Debug.superverboseLevel);                   //Shows the FSM in the debug output

                // Gives the zero-based position of each event in sequence order, so the third
                // event is fed with index 2.
                int evIndex = 0;
                for (Event curEv : curSeq) {
                    fsm.input(curEv, evIndex);
                    evIndex ++;
                }

                // Read only after the last event has been fed, so the output reflects the whole
                // sequence.
                ptrnInsts = fsm.getOutput();                                                           //Retrieves the Pattern instantiations.

                calcEndTime = System.currentTimeMillis();
                // This pair's duration is added to the running search total. For example, pairs
                // taking 4 ms and 6 ms give an elapsedTime of 10.
                calcElapsedTime = calcEndTime - calcStartTime;
                elapsedTime += calcElapsedTime;

                // A null output adds nothing; each instance in a non-null list is added in the
                // order the FSM returned them.
                if (ptrnInsts != null) {
                    for (SeqPatInstance curResult : ptrnInsts) {
                        results.addResult(curResult);
                        Debug.println("Instance: "+ curResult.toString(),Debug.superverboseLevel);
                    }
                }
            }

            // Ends the progress line for this pattern after all of its sequences are done.
            Debug.print(".", Debug.quietLevel); Debug.println(Debug.normalLevel);
            patNum++;
        }
        Debug.println(Debug.quietLevel);

        // Measured after all patterns, so the total time includes result collection and logging,
        // not only matching.
        long endTime = System.currentTimeMillis();

        // The two timings are printed at quiet level, so they appear even when per-pattern
        // progress output is off.
        Debug.println("Pattern Instance Search Time: " + elapsedTime + "ms.", Debug.quietLevel);
        Debug.println("Pattern Instance Total Time (including calculating instance metadata): " + (endTime - startTime) + "ms.", Debug.quietLevel);

        // Write results to file
        Debug.println("Saving Pattern Instance results to file: \"" + this.outFileStr + ".csv" + "\".", Debug.normalLevel);
        // The ".csv" suffix is appended to the configured name unless it already ends in it, so
        // "out" and "out.csv" both write "out.csv". The final true argument and the delimiter
        // settings read in setConfig control the row layout.
        results.toFile(this.outFileStr.replaceFirst("\\.csv$", "")+".csv", this.colDelimiter, this.eventDelimiter, this.itemDelimiter, this.itemDimDelimiter,
                       this.itemsGrpLeft, this.itemsGrpRight, this.metadataKeys, true);

        // The same object that was written to file is returned, so callers and the output port see
        // the same instances that were saved.
        return results;
    }

    /**
     * Does nothing; the settings held come from setConfig and the port data, and each calcResults
     * call builds its own results object.
     */
    @Override
    protected void resetState(){
        return;
    }


    /**
     * Returns false without setting output when the inputs fail checks or calcResults throws;
     * returns true only if checkOutputs also passes.
     */
    @Override
    protected Boolean runAlg() throws ELLATECException {

        // Make sure everything is properly set up.
        if (!checkInputs()) {
            // Stops before reading the ports, so calcResults never runs on inputs that failed
            // checkInputs.
            Debug.println("WARNING Cancelling execution of " + this.getName() + "(" + this.getDefName() + ") module.", Debug.quietLevel);
            return false;
        }

        SeqPatInstResults results;
        try {
            // The casts rely on the port types set in the constructor: Dataset on the first input
            // and SeqPatResults on the second.
            Dataset ds = (Dataset) this.inPortDS.getData();
            SeqPatResults patterns = (SeqPatResults) this.inPortPat.getData();

            // Uses the two-argument form, so the configuration must already have been set on this
            // module.
            results = calcResults(patterns, ds);

            // Reached only after calcResults returns, so a failure leaves the output port
            // unchanged.
            this.outPort.setData(results);
        }
        catch (IOException e) {
            // I/O errors, such as a failed file write in calcResults, are logged with a stack
            // trace and turned into a false return instead of being passed on.
            Debug.println("WARNING " + this.getName() + "(" + this.getDefName() + ") module threw an IOException while attempting to analyze data", Debug.quietLevel);
            e.printStackTrace();
            return false;
        }
        catch (ELLATECException e) {
            // Raised, among other cases, when no configuration was set; handled like the I/O case.
            Debug.println("WARNING " + this.getName() + "(" + this.getDefName() + ") module threw a ELLATECException while attempting to analyze data", Debug.quietLevel);
            e.printStackTrace();
            return false;
        }

        // Make sure the outputs are properly set.
        if (!checkOutputs()) {
            // The output was set, but the framework's output check still decides success.
            return false;
        }

        return true;
    }

    @Override
    public ModuleInputPort getDefInPort() {
        // Returns null rather than either of the two input ports.
        return null;
    }

    @Override
    public ModuleOutputPort getDefOutPort() {
        // The single PatternInstances port is the default output.
        return this.outPort;
    }

}
