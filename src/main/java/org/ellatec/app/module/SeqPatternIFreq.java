package org.ellatec.app.module;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqFeatures;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * A ELLATEC module that writes, for each sequence of a dataset, either the
 *  i-frequency or the median percent location of each given pattern.
 */
public class SeqPatternIFreq extends AbstractDataModule {

    /** This module's input ports. */
    protected ModuleInputPort inDataPort, inPtrnPort;


    /* ---------------------- CONFIGURATION OPTIONS ------------------------- */
    /** Property key for whether to record median location rather than i-freq. */
    public static final String PARAMStrDoLocation = "ptrnifreq.location";
    /** Key for property listing name of file to write to. */
    public static final String PARAMStrOutFilename = "ptrnifreq.out.filename";
    /** Key for property listing delimiter between outputted columns. */
    public static final String PARAMStrColDelimiter = "ptrnifreq.out.col_delim";
    /** Key for whether to include overlapping matches in i-frequency calculation. */
    public static final String PARAMStrOverlapMatches = "ptrnifreq.overlapmatches";

    /**
     * Boxed to match the configuration lookup. analyzeData unboxes it to pick a
     * branch, so it must be set before analysis runs.
     */
    protected Boolean doLoc = false;
    protected String outFilename = null;
    protected String outColDelim = null;
    /** Whether to include overlapping matches in i-frequency calculation. */
    protected boolean useOverlapMatches = false;
    /** String of parameters passed in */
    protected String paramStr = null;
    /* ---------------------------------------------------------------------- */


    /**
     * Create all the options.
     *
     * @return Option group with all parameters of this module
     */
    public static OptionsExt makeConfigOpts() {
        OptionsExt opts = new OptionsExt();

        // Each option is configured by a run of static builder calls that ends in create(). One
        // option's calls must all come before its create(), and must not be mixed with another
        // option's calls.
        OptionBuilderExt.withLongOpt(PARAMStrDoLocation);
        OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") to calculate median percent location instead of i-frequency for patterns.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("VALUE");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        // Defaults are strings; setConfig parses this flag with config.getBoolean.
        OptionBuilderExt.withDefault("FALSE");
        opts.addOption( OptionBuilderExt.create() );

        OptionBuilderExt.withLongOpt(PARAMStrOutFilename);
        OptionBuilderExt.withDescription("The name of the file to which to write results.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FILENAME");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault("results_ptrnifreq.csv");
        opts.addOption( OptionBuilderExt.create() );

        OptionBuilderExt.withLongOpt(PARAMStrColDelimiter);
        OptionBuilderExt.withDescription("Delimiter between columns in output file (separating Sequence, name, and its metadata).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("DELIMITER");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault(",");
        opts.addOption( OptionBuilderExt.create() );

        OptionBuilderExt.withLongOpt(PARAMStrOverlapMatches);
        OptionBuilderExt.withDescription("Flag for whether to calculate i-frequency including overlapping pattern matches.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLAG");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault("FALSE");
        opts.addOption( OptionBuilderExt.create() );
        return opts;
    }


    /**
     * Create a new SeqPatternIFreq module.
     */
    public SeqPatternIFreq() {
        // Ports are registered in this order: the dataset first, then the patterns. runAlg reads
        // each port by field, and getDefInPort returns the dataset port.
        inDataPort = new ModuleInputPort(this, "Dataset", Dataset.class);
        inPorts.add(inDataPort);
        inPtrnPort = new ModuleInputPort(this, "Patterns", SeqPatResults.class);
        inPorts.add(inPtrnPort);
    }

    /** {@inheritDoc} */
    public OptionsExt getConfigOpts() {
        // Create the Options
        return(makeConfigOpts());
    }
    /** {@inheritDoc} */
    public void setConfig(Configuration config) {
        // This is stored first, because analyzeData uses a non-null config as its sign that setup
        // ran.
        this.config = config;

        // Rebuilt from scratch on every call, so calling setConfig again replaces the description
        // instead of appending to it.
        paramStr = "Pattern i-Frequency (per sequence) Parameters:";

        // A missing key falls back to false, which matches the option default "FALSE".
        doLoc = config.getBoolean(PARAMStrDoLocation, Boolean.FALSE);
        paramStr += "Median Location (vs. I-Frequency) = " + doLoc + "; ";

        // A missing key falls back to false, which matches the option default "FALSE".
        useOverlapMatches = config.getBoolean(PARAMStrOverlapMatches,false);
        paramStr += "Count overlapping matches in i-frequency? = "
                + useOverlapMatches + "; ";

        // Both values are null when their keys are absent. The delimiter is concatenated as is,
        // and the filename is opened in analyzeData.
        outColDelim = config.getString(PARAMStrColDelimiter, null);
        outFilename = config.getString(PARAMStrOutFilename, null);
    }

    /**
     *  Analyze the given dataset and write results directly to file.
     *  This is a convenience method that modifies the configuration
     *  object before analyzing.
     *
     * @param data              dataset to count patterns in
     * @param patterns          mined patterns
     * @param redata            configuration object
     * @throws ELLATECException
     * @throws IOException          from file I/O of report file
     */
    public void analyzeData(Dataset data, SeqPatResults patterns,
                            Configuration redata)
                    throws ELLATECException, IOException {
        // Maybe replace the configuration object
        if(redata != null) setConfig(redata);

        // A null redata keeps the configuration from the last setConfig call.
        analyzeData(data, patterns);
    }
    /**
     *  Analyze the given dataset and write results to the configured file.
     *
     * @param data      dataset to count patterns in
     * @param patterns  mined patterns
     * @throws ELLATECException
     * @throws IOException          from file I/O of report file
     */
    public void analyzeData(Dataset data, SeqPatResults patterns)
                    throws ELLATECException, IOException {
        // Make sure config is set / not null
        if(config == null) {
            // Thrown before any file is opened, so no output file is created or truncated.
            throw new ELLATECException("ERROR in SeqPatternIFreq.analyzeData():  No configuration set.");
        }

        Debug.println("Analyzing dataset (Pattern i-Frequency) and saving results to file: \""
                                   + outFilename + "\".", Debug.normalLevel);

        // Run Feature Experiment
        String outStr = "";
        // Locations are Doubles and frequencies are Integers, so each mode builds its own typed
        // feature set and uses its own formatter. Both formatters produce the same layout.
        if(doLoc) {
            LinkedHashSet<SeqFeatures<String,Double>> seqFeatSet;
            seqFeatSet = calcLocations(data, patterns);
            outStr = formatFeaturesDbl(seqFeatSet, patterns, outColDelim);
        } else {
            LinkedHashSet<SeqFeatures<String,Integer>> seqFeatSet;
            seqFeatSet = runFeatureExper(data, patterns);
            outStr = formatFeatures(seqFeatSet, patterns, outColDelim);
        }

        // Print results to file
        PrintWriter writer = new PrintWriter(new FileWriter(outFilename));
        // The whole report is built in memory before the file is opened. FileWriter truncates any
        // existing file with this name.
        writer.print(outStr);
        // PrintWriter does not throw on write errors. The declared IOException can only come from
        // opening the file above. Closing also flushes the buffered text.
        writer.close();
    }

    /**
     * Calculate pattern frequencies for sequences.
     *
     * @param ds Dataset to find features for.
     * @param patterns Pattern Results to use as features
     * @return Set of SeqFeatures with found frequencies
     */
    protected LinkedHashSet<SeqFeatures<String,Integer>> runFeatureExper(
                                    Dataset ds, SeqPatResults patterns) {
        // Insertion order is kept, so output rows follow the order in which the dataset iterates
        // its sequences.
        LinkedHashSet<SeqFeatures<String,Integer>> features =
            new LinkedHashSet<SeqFeatures<String,Integer>>();
        // Process each sequence
        for(Sequence curSeq : ds) {
            // Create a seq feature object for this sequence
            SeqFeatures<String,Integer> curSeqFeat =
                new SeqFeatures<String, Integer>(curSeq);
            // Run through all pattern features, add them to SeqFeatures
            for(SeqPattern pat : patterns) {
                // Every sequence gets a value for every pattern, including patterns that do not
                // occur in it.
                int patFreq = pat.calcIntraSeqFreq(curSeq, useOverlapMatches);
                String patStr = pat.toString();
                // Keyed by the pattern's string form. The formatters look values up with the same
                // toString() key, so patterns that print the same share one feature key.
                curSeqFeat.setFeature(patStr, patFreq);
            }
            // Add the features of this sequence to the returned set
            features.add(curSeqFeat);
        }
        return features;
    }

    /**
     * Calculate pattern locations for sequences.
     *
     * @param ds Dataset to find features for.
     * @param patterns Pattern Results to use as features
     * @return Set of SeqFeatures with found locations
     */
    protected LinkedHashSet<SeqFeatures<String, Double>> calcLocations(
                            Dataset ds, SeqPatResults patterns) {
        // Mirrors runFeatureExper, with Double location values in place of Integer frequencies.
        LinkedHashSet<SeqFeatures<String, Double>> features =
            new LinkedHashSet<SeqFeatures<String,Double>>();
        // Process each sequence
        for(Sequence curSeq : ds) {
            // Create a seq feature object for this sequence
            SeqFeatures<String,Double> curSeqFeat =
                new SeqFeatures<String, Double>(curSeq);
            // Run through all pattern features, add them to SeqFeatures
            for(SeqPattern pat : patterns) {
                Double patLoc = pat.calcIntraSeqLoc(curSeq);
                String patStr = pat.toString();
                curSeqFeat.setFeature(patStr, patLoc);
            }
            // Add the features of this sequence to the returned set
            features.add(curSeqFeat);
        }
        return features;
    }


    /**
     * Used to pull out all the features, sequences info, and event descriptions
     *  and return them in a single String.
     *
     * @param sequences The sequences (along with associated features) to be
     *                  written to file
     * @param features The set of features (mined patterns) in this result set
     * @param infoSep The string with which to separate classes / properties/
     *                sequences in the output string.
     * @return The formatted output string
     */
    protected String formatFeatures(Set<SeqFeatures<String,Integer>> sequences,
                                    SeqPatResults features, String infoSep) {
        String outStr = "";

        // Write names of patterns (features) in first row
        outStr += "Sequence ID";
        // The header columns and each row's values both iterate features in the same way. The
        // columns line up only if SeqPatResults iterates in a consistent order.
        for(SeqPattern curPat : features) {
            outStr += infoSep + curPat.toString();
        }
        // Table rows always end with "\n". Only the footer lines below use the platform line
        // separator.
        outStr += "\n";

        // Iterate through the sequences and print its details
        for(SeqFeatures<String,Integer> seq : sequences) {
            // Write sequence name
            outStr += seq.getSequence().getName();
            // Now write the feature values for each pattern to file
            for(SeqPattern curPat : features) {
                // If a sequence has no value for a pattern, Java string concatenation writes
                // "null" into that cell.
                outStr += infoSep + seq.getFeature(curPat.toString());
            }
            outStr += "\n";
        }

        // The last row ends with "\n", so these two separators leave two blank lines between the
        // table and the footer.
        outStr += System.getProperty("line.separator");
        outStr += System.getProperty("line.separator");
        // Uses the column delimiter, so each footer line reads as a label column followed by a
        // value column.
        outStr += "Dataset Info: " + infoSep
                    + features.getDataDescription();
        outStr += System.getProperty("line.separator");
        // Print out the parameters that this experiment was run with
        outStr += "Applied Algorithm(s) Info: " + infoSep
                + features.getGenDescription() + "; "
                + paramStr;
        outStr += System.getProperty("line.separator");

        return outStr;
    }

    /**
     * Used to pull out all the features, sequences info, and event descriptions
     *  and return them in a single String.
     *
     * @param sequences The sequences (along with associated features) to be
     *                  written to file
     * @param features The set of features (mined patterns) in this result set
     * @param infoSep The string with which to separate classes / properties/
     *                sequences in the output string.
     * @return The formatted output string
     */
    protected String formatFeaturesDbl(Set<SeqFeatures<String,Double>> sequences,
                                    SeqPatResults features, String infoSep) {
        // Same layout as formatFeatures, for Double values. Change both together so the two modes
        // produce identically shaped files.
        String outStr = "";

        // Write names of patterns (features) in first row
        outStr += "Sequence ID";
        for(SeqPattern curPat : features) {
            outStr += infoSep + curPat.toString();
        }
        outStr += "\n";

        // Iterate through the sequences and print its details
        for(SeqFeatures<String,Double> seq : sequences) {
            // Write sequence name
            outStr += seq.getSequence().getName();
            // Now write the feature values for each pattern to file
            for(SeqPattern curPat : features) {
                outStr += infoSep + seq.getFeature(curPat.toString());
            }
            outStr += "\n";
        }

        outStr += System.getProperty("line.separator");
        outStr += System.getProperty("line.separator");
        outStr += "Dataset Info: " + infoSep
                    + features.getDataDescription();
        outStr += System.getProperty("line.separator");
        // Print out the parameters that this experiment was run with
        outStr += "Applied Algorithm(s) Info: " + infoSep
                + features.getGenDescription() + "; "
                + paramStr;
        outStr += System.getProperty("line.separator");

        return outStr;
    }

    /** {@inheritDoc} */
    protected void resetState() {
        // nothing to reset
    }

    /** {@inheritDoc} */
    protected Boolean runAlg() throws ELLATECException {
        // A failed input check cancels the run with FALSE instead of an exception.
        if( !checkInputs() ) {
            Debug.println("WARNING Cancelling execution of "+getName()+"("+getDefName()+") module.",Debug.quietLevel);
            return Boolean.FALSE;
        }

        try {
            // The casts rely on the port types declared in the constructor, which checkInputs has
            // just verified.
            Dataset ds = (Dataset) inDataPort.getData();
            SeqPatResults patterns = (SeqPatResults) inPtrnPort.getData();
            analyzeData(ds, patterns);
        } catch (IOException e) {

            // Failures are logged and reported as FALSE, not rethrown. This includes the
            // missing-configuration ELLATECException.
            Debug.println("WARNING "+getName()+"("+getDefName()+") module threw an IOException while attempting to analyze data",Debug.quietLevel);
            e.printStackTrace();
            return Boolean.FALSE;
        } catch (ELLATECException e) {
            Debug.println("WARNING "+getName()+"("+getDefName()+") module threw a ELLATECException while attempting to analyze data",Debug.quietLevel);
            e.printStackTrace();
            return Boolean.FALSE;
        }

        // This module sets no outputs, so this passes unless the base class expects something
        // more.
        if( !checkOutputs() ) return Boolean.FALSE;

        return Boolean.TRUE;
    }


    /**
     * {@inheritDoc}
     *
     * @return  Dataset input port
     */
    public ModuleInputPort getDefInPort() {
        return inDataPort;
    }
    /**
     * {@inheritDoc}
     *
     * @return  null, this module has no output port
     */
    public ModuleOutputPort getDefOutPort() {
        // Results are written only to the configured file. No downstream module receives them
        // through a port.
        return null;
    }
}
