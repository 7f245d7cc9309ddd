package org.ellatec.app.module;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.cmdline.main.SPAMcMiner;
import org.ellatec.seqmine.common.SpecialVal;
import org.ellatec.seqmine.spam.regex.RegexException;
import org.ellatec.util.constraint.AndConstraint;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.LessThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

/**
 * This module mines sequential patterns ONLY from sequential datasets.
 */
public class SeqPatternMine extends AbstractDataModule {

    /* ---------------------- CONFIGURATION OPTIONS ------------------------- */
    /** This module's input & output ports. */
    protected ModuleInputPort inPort;
    /**
     * Carries the mined SeqPatResults. It is set only when analyzeData completes without an
     * exception.
     */
    protected ModuleOutputPort outPort;

    /** Minimum support */
    public static final String PARAMStrMinSupport = "spm.minsupport";
    /** Minimum gap */
    public static final String PARAMStrMinGap = "spm.mingap";
    /** Maximum gap */
    public static final String PARAMStrMaxGap = "spm.maxgap";
    /** Regular expression constraint on pattern */
    public static final String PARAMStrRegEx = "spm.regex";

    /** File to write results (Non-required parameter) */
    public static final String PARAMStrOutFileStr = "spm.out.filename";

    /** Whether to calculate i-frequency for mined patterns. */
    public static final String PARAMStrIFreq = "spm.ifreq.calculate";
    /** Whether to normalize by sequence length in i-freq calculation */
    public static final String PARAMStrNormalize = "spm.ifreq.normalize";
    /** Whether to include overlapping matches in i-frequency calculation. */
    public static final String PARAMStrOverlapMatches = "spm.ifreq.overlapmatches";

    /** Default parameter string: min support */
    public static final String DEFStrMinSupport = "0.8";
    /** Default parameter string: min gap */
    public static final String DEFStrMinGap = "0";
    /** Default parameter string: max gap */
    public static final String DEFStrMaxGap = "0";
    /** Default parameter string: regular expression */
    public static final String DEFStrRegEx = ".*";

    /** Method parameters passed in (set in "setConfig()") */
    protected Double minSup = null;
    /**
     * Boxed and null until setConfig runs. analyzeData unboxes all three, so they must be
     * configured before mining.
     */
    protected Integer minGap = null;
    protected Integer maxGap = null;
    protected String regexStr = null;
    protected String outFileStr = null;
    /** Whether to calculate i-frequency on mined patterns */
    protected boolean doIFreq = true;
    /** Whether to normalize by sequence length in i-freq calculation */
    protected boolean doNormalize = false;
    /** Whether to include overlapping matches in i-frequency calculation. */
    protected boolean useOverlapMatches = false;
    /** String of parameters describing the method run */
    protected String paramStr = null;

    /** Default separator to use between (internal) parameters in result set */
    public static final String DEFStrParamSep = "; ";
    /* ---------------------------------------------------------------------- */



    /**
     * Create all the parameter options.
     *
     * @return Option group with all parameters of this module
     */
    public static OptionsExt makeConfigOpts() {
        OptionsExt opts = new OptionsExt();

        // Minimum Support
        OptionBuilderExt.withLongOpt(SeqPatternMine.PARAMStrMinSupport);
        // The bounds are inclusive on both ends, as enforced by the constraint below.
        OptionBuilderExt.withDescription("Minimum support (VALUE=[0,1]).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("VALUE");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault(SeqPatternMine.DEFStrMinSupport);
        // The rule is (x > 0 or x == 0) and (x < 1 or x == 1). So "0", "0.5" and "1" pass, while
        // "-0.1" and "1.5" are rejected.
        Constraint<String> conSup =
            new AndConstraint<String>(
                new OrConstraint<String>(
                    new GreaterThanStrNumConstraint(0.0),
                    new EqualsStrNumConstraint(0.0)),
                new OrConstraint<String>(
                    new LessThanStrNumConstraint(1.0),
                    new EqualsStrNumConstraint(1.0)));
        OptionBuilderExt.withConstraint(conSup);
        opts.addOption( OptionBuilderExt.create() );

        // Minimum Gap & Maximum Gap
        OptionBuilderExt.withLongOpt(SeqPatternMine.PARAMStrMinGap);
        OptionBuilderExt.withDescription("Minimum gap between events in pattern (VALUE=[0,maxgap]).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("VALUE");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault(SeqPatternMine.DEFStrMinGap);
        // Only non-negativity is checked here. The relation to the maximum gap is not tested by
        // this constraint.
        Constraint<String> conMinGap =
            new OrConstraint<String>(
                new GreaterThanStrNumConstraint(0),
                new EqualsStrNumConstraint(0));
        OptionBuilderExt.withConstraint(conMinGap);
        opts.addOption( OptionBuilderExt.create() );
        OptionBuilderExt.withLongOpt(SeqPatternMine.PARAMStrMaxGap);
        OptionBuilderExt.withDescription("Maximum gap between events in pattern (VALUE=[mingap,infinity],"
                                        + " NOTE: Use " + SpecialVal.infGapVal + " for infinity / no max).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("VALUE");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault(SeqPatternMine.DEFStrMaxGap);
        // The special no-maximum value is accepted in addition to any non-negative number.
        Constraint<String> conMaxGap =
            new OrConstraint<String>(
                new EqualsStrNumConstraint(Integer.valueOf(SpecialVal.infGapVal)),
                new OrConstraint<String>(
                    new GreaterThanStrNumConstraint(0),
                    new EqualsStrNumConstraint(0)));
        OptionBuilderExt.withConstraint(conMaxGap);
        opts.addOption( OptionBuilderExt.create() );

        // RegEx Constraint
        OptionBuilderExt.withLongOpt(SeqPatternMine.PARAMStrRegEx);
        OptionBuilderExt.withDescription("Regular expression constraint on patterns.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("REGEX");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault(SeqPatternMine.DEFStrRegEx);
        opts.addOption( OptionBuilderExt.create() );

        // Output file (*non-standard* Optional parameter)
        OptionBuilderExt.withLongOpt(SeqPatternMine.PARAMStrOutFileStr);
        OptionBuilderExt.withDescription("The name of the file to which to write"
                                         + " sequence data. No output written if"
                                         + " this parameter is not set.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FILENAME");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        opts.addOption( OptionBuilderExt.create() );

        // I-Frequency Calculation
        OptionBuilderExt.withLongOpt(SeqPatternMine.PARAMStrIFreq);
        OptionBuilderExt.withDescription("Flag for whether to"
                                         + " calculate i-frequency for mined patterns.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLAG");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        // Defaults are strings. The booleans are parsed with config.getBoolean in setConfig.
        OptionBuilderExt.withDefault("TRUE");
        opts.addOption( OptionBuilderExt.create() );

        // Normalize by sequence length i-frequency calculation
        OptionBuilderExt.withLongOpt(SeqPatternMine.PARAMStrNormalize);
        OptionBuilderExt.withDescription("Flag for whether to normalize all"
                                     + " i-frequency calculations by sequence length.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLAG");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault("FALSE");
        opts.addOption( OptionBuilderExt.create() );

        // I-Frequency with overlapping matches calculation
        OptionBuilderExt.withLongOpt(SeqPatternMine.PARAMStrOverlapMatches);
        OptionBuilderExt.withDescription("Flag for whether to calculate i-frequency"
                                     + " including overlapping pattern matches.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLAG");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault("FALSE");
        opts.addOption( OptionBuilderExt.create() );


        return opts;
    }


    /**
     * Constructor - Sets list of input and output ports.
     *
     */
    public SeqPatternMine() {
        inPort = new ModuleInputPort(this, "In", Dataset.class);
        inPorts.add(inPort);

        // Output is named "Patterns", the same name as SeqPatternIFreq's pattern input port.
        outPort = new ModuleOutputPort(this, "Patterns", SeqPatResults.class);
        outPorts.add(outPort);

    }


    /* ---------------------------------------------------------------------- */
    /* -------------------- Module Algorithm Methods ----------------------- */
    /* ---------------------------------------------------------------------- */
    /** {@inheritDoc} */
    public OptionsExt getConfigOpts() {
        // Create the Options
        return(makeConfigOpts());
    }
    /** {@inheritDoc} */
    public void setConfig(Configuration config) {
        this.config = config;
        // Rebuilt on every call. Each entry ends in DEFStrParamSep, giving for example "MinSupport
        // = 0.8; MinGap = 0; MaxGap = 0; ...".
        paramStr = "Sequential Pattern Mining Parameters: ";

        // A null default leaves minSup null when the key is missing.
        minSup = config.getDouble(SeqPatternMine.PARAMStrMinSupport, null);
        paramStr += "MinSupport = " + minSup + SeqPatternMine.DEFStrParamSep;

        minGap = config.getInteger(SeqPatternMine.PARAMStrMinGap, null);
        paramStr += "MinGap = " + minGap + SeqPatternMine.DEFStrParamSep;

        maxGap = config.getInteger(SeqPatternMine.PARAMStrMaxGap, null);
        paramStr += "MaxGap = " + maxGap + SeqPatternMine.DEFStrParamSep;

        regexStr = config.getString(SeqPatternMine.PARAMStrRegEx, null);
        paramStr += "RegEx = " + regexStr + SeqPatternMine.DEFStrParamSep;

        // The fallbacks here match the option defaults: TRUE for i-frequency, FALSE for the other
        // two flags.
        doIFreq = config.getBoolean(SeqPatternMine.PARAMStrIFreq, true);
        paramStr += "Calculate i-frequency? = " + doIFreq
                        + SeqPatternMine.DEFStrParamSep;

        doNormalize = config.getBoolean(SeqPatternMine.PARAMStrNormalize, false);
        paramStr += "Normalize by sequence length? = " + doNormalize +
                        SeqPatternMine.DEFStrParamSep;

        useOverlapMatches = config.getBoolean(SeqPatternMine.PARAMStrOverlapMatches, false);
        paramStr += "Count overlapping matches in i-frequency? = " + useOverlapMatches +
                        SeqPatternMine.DEFStrParamSep;

        // Deliberately left out of paramStr, so the output location does not appear in the
        // parameter description stored with the results.
        outFileStr = config.getString(SeqPatternMine.PARAMStrOutFileStr, null);

    }
    /** {@inheritDoc} */
    protected void resetState() {
        // nothing to reset
    }
    /**
     *   Runs the pattern mining algorithm on the data of the input port.
     *
     * @return <code>Boolean.TRUE</code> if the module ran without error
     *      and all outputs were successfully set, <code>Boolean.FALSE</code>
     *      otherwise.
     *
     * @throws ELLATECException
     *
     */
    protected Boolean runAlg() throws ELLATECException {
        // Check that inputs have the expected data types.
        if( !checkInputs() ) {
            Debug.println("WARNING Cancelling execution of "+getName()+"("+getDefName()+") module.",Debug.quietLevel);
            return Boolean.FALSE;
        }

        try {
            // Get input data from ports and cast to correct types
            Dataset ds = (Dataset) inPort.getData();

            // Call analysis method
            SeqPatResults results = analyzeData(ds);
            // Push results to output ports
            outPort.setData(results);
        } catch (IOException e) {

            Debug.println("WARNING "+getName()+"("+getDefName()+") module threw an IOException while attempting to analyze data",Debug.quietLevel);
            e.printStackTrace();
            return Boolean.FALSE;
        } catch (ELLATECException e) {

            Debug.println("WARNING "+getName()+"("+getDefName()+") module threw a ELLATECException while attempting to analyze data",Debug.quietLevel);
            e.printStackTrace();
            return Boolean.FALSE;
        }

        // Make sure that all expected data was successfully set
        if( !checkOutputs() ) return Boolean.FALSE;

        // Return success
        return Boolean.TRUE;
    }
    /* ---------------------------------------------------------------------- */
    /* ----------------------------- Analysis ------------------------------- */
    /* ---------------------------------------------------------------------- */
    /**
     * Mines sequential patterns from the given dataset, after replacing the
     *  configuration if one is given.
     * @param data Dataset to mine patterns from
     * 
     * @param redata configuration object to use for this analysis run.
     * @throws IOException
     *             from file I/O of report file
     * @throws ELLATECException
     *             if no configuration is set or mining fails
     */
    public void analyzeData(Dataset data, Configuration redata) throws 
        ELLATECException, IOException {
        // Replace the Configuration object if given
        if (redata != null) {
            // A null redata keeps the current configuration.
            setConfig(redata);
        }

        // Call normal analysis method with new Configuration
        outPort.setData(analyzeData(data));
    }
    /**
     *  Mine the given dataset and return the frequent patterns.
     *
     * @param data      dataset to mine patterns from
     * @return the mined patterns
     * @throws ELLATECException
     * @throws IOException          from file I/O of report file
     */
    public SeqPatResults analyzeData(Dataset data)
                    throws ELLATECException, IOException {
        // Make sure config is set / not null
        if(config == null) {
            // Thrown before any mining is attempted.
            throw new ELLATECException("ERROR in SeqPatternMine.analyzeData():  No configuration set.");
        }

        
        Debug.println("Performing sequential pattern mining.", Debug.normalLevel);
        Debug.println(paramStr, Debug.normalLevel);

        // Call SPAM sequential pattern mining algorithm method
        SPAMcMiner sm = new SPAMcMiner();
        Set<SeqPattern> patterns;
        try {
            // The arguments are positional. The last three are all booleans, so swapping
            // doNormalize, doIFreq or useOverlapMatches still compiles but changes behavior.
            // minSup is narrowed to float.
            patterns = sm.calcFreqPatterns(data, minSup.floatValue(),
                                           minGap.intValue(), maxGap.intValue(),
                                           regexStr, doNormalize, doIFreq, useOverlapMatches);
        } catch(RegexException e) {
            // Printed here because only the message is carried into the ELLATECException, not the
            // original exception.
            e.printStackTrace();
            // runAlg therefore reports regex problems as a ELLATECException failure.
            throw new ELLATECException("RegexException during SPM on dataset: " +
                                     e.getMessage());
        }
        
        // Save resulting patterns and return
        SeqPatResults results = new SeqPatResults("SPM Frequent Patterns (" 
                                       + data.getName() + ")",paramStr,
                                       "Dataset: " + data.getName());
        // paramStr travels with the results, so consumers can report the parameters the patterns
        // were mined with.
        results.addAllResults(patterns);
        // Directly print results to file, if the filename is given
        if(outFileStr != null && !outFileStr.isEmpty()) {
            results.toFile(outFileStr, ",", " -> ", ":", ".", "", 
                                   "", null, true);
        }
        // Returned even when the pattern set is empty. runAlg pushes it to outPort unchanged.
        return results;
    }


    /* ---------------------------------------------------------------------- */
    /* ----------------------------- Accessors ------------------------------ */
    /* ---------------------------------------------------------------------- */

    /**
     * {@inheritDoc}
     *
     * @return  Dataset input port
     */
    public ModuleInputPort getDefInPort() {
        // This is the only input port: a Dataset, cast in runAlg.
        return inPort;
    }
    /**
     * {@inheritDoc}
     *
     * @return  Pattern results output port
     */
    public ModuleOutputPort getDefOutPort() {
        return outPort;
    }
}
