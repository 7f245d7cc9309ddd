package org.ellatec.app.module;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sf.javaml.clustering.evaluation.BICScore;
import net.sf.javaml.clustering.evaluation.ClusterEvaluation;
import net.sf.javaml.clustering.evaluation.SumOfSquaredErrors;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.DSPartition;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.weka.wekaDSWrapper;

import weka.clusterers.Clusterer;
import weka.clusterers.FilteredClusterer;
import weka.clusterers.MakeDensityBasedClusterer;
import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.filters.Filter;
import weka.filters.MultiFilter;
import weka.filters.unsupervised.attribute.Normalize;
import weka.filters.unsupervised.attribute.Remove;

/**
 * The pattern-based sequence clustering module, which clusters an input dataset
 * using a Weka clustering algorithm and a set of input patterns, i.e., it uses
 * as features the frequencies of each of the patterns in the set of patterns.
 * 
 */
public class ClusterByPat extends AbstractDataModule {

    /** The input port for the input dataset. */
    protected ModuleInputPort inPortDS;
    /** The input port for the input set of patterns. */
    protected ModuleInputPort inPortPat;
    /** The output port for the output clustering. */
    protected ModuleOutputPort outPort;

    /** The configuration option for the Weka clustering class to use. -- "cluster.byptrn.weka.class". */
    public static final String PARAMStrClustClass = "cluster.byptrn.weka.class";

    /** The configuration option for the Weka clustering options to use. -- "cluster.byptrn.weka.options". */
    public static final String PARAMStrClustOpts = "cluster.byptrn.weka.options";

    /** The configuration option for whether to normalize pattern instantiation frequencies by sequence length -- "cluster.byptrn.normalizeByLength". */
    public static final String PARAMStrNormByLength = "cluster.byptrn.normalizeByLength";

    /** The configuration option for whether to write the clustering evaluation statistics and data to files -- "cluster.byptrn.out.saveclusters". */
    public static final String PARAMStrWriteFile = "cluster.byptrn.out.saveclusters";

    /** The configuration option for the base string to use for filenames when saving clustering results -- "cluster.byptrn.out.basename". */
    public static final String PARAMStrOutBasename = "cluster.byptrn.out.basename";

    /** The default base string to use when saving clustering results. -- "clusters". */
    public static final String DEFOutBasename = "clusters";

    /** The default String to use for each cluster name, giving "clusterN" for cluster N -- "cluster". */
    public static final String DEFClusterNamePrefix = "cluster";

    /** The String representing the important configuration parameters. */
    protected String paramStr = null;

    /** The clustering class to use when performing clustering. */
    protected String clustClass = null;

    /** The clustering options to use when performing clustering. */
    protected String clustOpts = null;

    /** Flag for whether to normalize pattern instantiation frequencies by sequence length. */
    protected Boolean normByLength = null;

    /** Flag for whether to write the clustering evaluation statistics and data to files. */
    protected Boolean writeValues = null;

    /** The base of the filenames to use when saving clustering results. */
    protected String filenameBase = null;

    /** The writer to use for writing clustering data instances if necessary. */
    Writer instWriter = null;

    /** The writer to use for writing clustering evaluation statistics if necessary. */
    Writer evalWriter = null;

    /**
     * Generates and returns an OptionsExt with the module-specific configuration options.
     * 
     * @return the Options with the necessary options.
     */
    public static OptionsExt makeConfigOpts() {
        // OptionBuilderExt is used through static calls that apply to the next create(). Each
        // option's calls must stay grouped before its own create().
        OptionsExt opts = new OptionsExt();

        // -- Class name of the clustering class to use
        OptionBuilderExt.withLongOpt(PARAMStrClustClass);
        OptionBuilderExt.withDescription("Class name of Weka clusterer to use (e.g., \"weka.clusterers.XMeans\".");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("CLASS");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault("weka.clusterers.XMeans");
        opts.addOption(OptionBuilderExt.create());

        // -- Option string to use with the clustering class
        OptionBuilderExt.withLongOpt(PARAMStrClustOpts);
        OptionBuilderExt.withDescription("Options for Weka clusterer as a standard Weka option string (e.g., \"-I 1 -L 2 -H 4\".");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("OPTIONS");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault("-I 1 -M 100 -J 100 -L 2 -H 4 -B 1.0 -C 0.5 -D \"weka.core.EuclideanDistance -R first-last\" -S 10");
        opts.addOption(OptionBuilderExt.create());

        // -- Flag of whether or not to normalize frequency by length of the sequence.
        OptionBuilderExt.withLongOpt(PARAMStrNormByLength);
        OptionBuilderExt.withDescription("Flag for whether to normalize pattern i-frequency features by sequence length.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLAG");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault("TRUE");
        opts.addOption(OptionBuilderExt.create());

        // -- Flag of whether or not to write clustering data and evaluation to files.
        OptionBuilderExt.withLongOpt(PARAMStrWriteFile);
        OptionBuilderExt.withDescription("Flag for whether to write clusters (instance data and cluster evaluation) to files.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLAG");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault("FALSE");
        opts.addOption(OptionBuilderExt.create());

        // -- The base string to use for filenames if writing clustering results.
        OptionBuilderExt.withLongOpt(PARAMStrOutBasename);
        OptionBuilderExt.withDescription("The base string to use for filenames if saving clusters.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("BASE");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault(DEFOutBasename);
        opts.addOption(OptionBuilderExt.create());

        return opts;
    }

    /**
     * Creates a new ClusterByPat algorithm with default settings.
     */
    public ClusterByPat() {
        super();

        inPortDS = new ModuleInputPort(this, "Dataset", Dataset.class, true);
        inPorts.add(inPortDS);

        inPortPat = new ModuleInputPort(this, "Patterns", SeqPatResults.class, true);
        inPorts.add(inPortPat);

        outPort = new ModuleOutputPort(this, "Clusters", DSPartition.class);
        outPorts.add(outPort);
    }

    /**
     * Returns a description of the module for showing to the user.
     * @return the module's description.
     */
    @Override
    public String getDescription() {
        String des = "The " + getDefName() + " module";
        des += " employs a Weka clustering algorithm to cluster sequences based on the frequency of a set of patterns in the sequences (i.e., each feature used in clustering is defined as the i-frequency of one of the provided patterns in the sequence).";
        return des;
    }

    @Override
    public OptionsExt getConfigOpts() {
        return makeConfigOpts();
    }

    @Override
    public void setConfig(Configuration config) {
        this.config = config;

        // The two output options are not included in the parameter string.
        paramStr = "Pattern Instantiation Calculation Parameters: ";

        clustClass = config.getString(PARAMStrClustClass);
        paramStr += "Weka clusterer = " + clustClass + "; ";

        clustOpts = config.getString(PARAMStrClustOpts);
        paramStr += "Weka clustering options = " + clustOpts + "; ";
        
        // These fallbacks match the TRUE/FALSE defaults declared in makeConfigOpts.
        normByLength = config.getBoolean(PARAMStrNormByLength, true);
        paramStr += "Normalize frequency by sequence length? = " + normByLength + "; ";

        writeValues = config.getBoolean(PARAMStrWriteFile, false);

        // The fallback here is "", not DEFOutBasename.
        filenameBase = config.getString(PARAMStrOutBasename, "");
    }

    /**
     * Clusters the sequences of the given dataset, using the frequencies of the
     * given patterns as features. The parameters in config are used.
     * 
     * @param patterns - The set of patterns to use in clustering.
     * @param ds - The Dataset to cluster.
     * @param config - The Configuration to use in clustering.
     * @return the clustering of the sequences of the dataset, as a partition of the dataset.
     * @throws ELLATECException
     * @throws IOException
     */
    public DSPartition calcResults(SeqPatResults patterns, Dataset ds, Configuration config) throws ELLATECException, IOException {
        if (config != null) {
            // A null config keeps whatever configuration was set earlier.
            setConfig(config);
        }

        return calcResults(patterns, ds);
    }

    /**
     * Clusters the sequences of the given dataset, using the frequencies of the
     * given patterns as features. The currently set configuration is used.
     * 
     * @param patterns - The set of patterns to use in clustering.
     * @param ds - The Dataset to cluster.
     * @return the clustering of the sequences of the dataset, as a partition of the dataset.
     * @throws ELLATECException
     * @throws IOException
     */
    public DSPartition calcResults(SeqPatResults patterns, Dataset ds) throws ELLATECException, IOException {
        // A configuration must have been set, either via setConfig or via the three-argument
        // calcResults.
        if (config == null)
            throw new ELLATECException("ERROR in " + getName() + "(" + getDefName() + ") module :  No configuration set.");

        // Both patterns and ds must be non-null; they are dereferenced here.
        Debug.println("Calculating sequence clusters for the given set of patterns \"" + patterns.getShortName() + "\" and dataset \"" + ds.getName() + ".", Debug.normalLevel);

        // The partition starts empty. Every sequence found in wData is added to it by the
        // assignment loop.
        DSPartition result = new DSPartition(ds);

        long startTime = System.currentTimeMillis();

        ////// ************** Prepare data  *************** //////
        // -- First, calc the values of the pattern features for the data, with an extra cluster attribute
        ArrayList<Attribute> extraAttrs = new ArrayList<Attribute>(1);
        // Passing a null value list makes this a Weka string attribute. The cast picks the List
        // overload. The cluster names set in the assignment loop, e.g. "cluster2", are added as
        // new string values.
        Attribute clusterAttr = new Attribute("Cluster", (List<String>)null);
        extraAttrs.add(clusterAttr);

        wekaDSWrapper wekaDS = new wekaDSWrapper(ds);
        // The extra attributes come after the pattern features. The Remove range below depends on
        // this, because it strips everything after the last pattern.
        Instances wData = wekaDS.calcPtrnFeatures(patterns, normByLength, extraAttrs);

        ////// ************* Calculate clustering *************** //////
        Debug.printPrefix(Debug.quietLevel);
        Debug.println("Calculating clusters.", Debug.quietLevel);

        Debug.println(Debug.superverboseLevel);
        Object scheme;
        try {
            // The class must have an accessible no-argument constructor. Lookup or construction
            // failures are rethrown as ELLATECException.
            scheme = Class.forName(clustClass).newInstance();
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
            throw new ELLATECException("ERROR in " + getName() + "(" + getDefName() + ") module :  Could not instantiate specified Weka clustering class \"" + clustClass + "\".");
        }
        // Both interfaces are required, since the options below are applied through
        // OptionHandler.setOptions.
        if (!(scheme instanceof Clusterer))
            throw new ELLATECException("ERROR in " + getName() + "(" + getDefName() + ") module :  Could not instantiate specified Weka clustering class \"" + clustClass + "\" as a Weka Clusterer.");
        if (!(scheme instanceof OptionHandler))
            throw new ELLATECException("ERROR in " + getName() + "(" + getDefName() + ") module :  Could not instantiate specified Weka clustering class \"" + clustClass + "\" as a Weka OptionHandler to set options.");
        Clusterer clusterer = (Clusterer) scheme;

        // set clustering options
        String[] options;
        try {
            // splitOptions keeps quoted parts as one element. In the default string, -D
            // "weka.core.EuclideanDistance -R first-last" stays a single argument.
            options = Utils.splitOptions(clustOpts);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new ELLATECException("ERROR in " + getName() + "(" + getDefName() + ") module :  Could not parse options string for Weka clusterer: \"" + clustOpts + "\".");
        }
        try {
            ((OptionHandler) clusterer).setOptions(options);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new ELLATECException("ERROR in " + getName() + "(" + getDefName() + ") module :  Could not set options for Weka clusterer.");
        }

        // Prepare filters to remove non-feature attributes and normalize, and wrap the clusterer
        // as a density-based clusterer
        weka.clusterers.FilteredClusterer fc = new FilteredClusterer();
        // The Remove and Normalize filters run inside the FilteredClusterer, so wData itself is
        // never reduced. It keeps the name, ID and cluster attributes that the assignment loop
        // reads. Only the pattern features reach the clusterer.
        try {
            String[] rmFilterOpts = new String[2];
            rmFilterOpts[0] = "-R";
            // -- Remove the attributes after the last pattern (its index is 1-based, as in Weka's ranges) up to the end,
            //     i.e., the non-feature attributes such as the cluster attribute.
            rmFilterOpts[1] = (wekaDS.getWekaAttrIndexLastPattern() + 1) + "-last";
            Remove remove = new Remove();
            remove.setOptions(rmFilterOpts);
            remove.setInputFormat(wData);

            // -- A second filter for normalization
            Normalize norm = new Normalize();
            norm.setInputFormat(wData);

            // -- A MultiFilter to include both of those
            Filter[] filters = new Filter[2];
            filters[0] = remove;
            filters[1] = norm;
            MultiFilter comboFilter = new MultiFilter();
            comboFilter.setFilters(filters);

            // -- Make wrapped density-based clusterer
            MakeDensityBasedClusterer densityClusterer = new MakeDensityBasedClusterer(clusterer);

            // -- Prepare the filtered clusterer
            fc.setFilter(comboFilter);
            fc.setClusterer(densityClusterer);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new ELLATECException("ERROR in " + getName() + "(" + getDefName() + ") module :  Could not filter attributes before clustering with Weka clusterer.");
        }

        // Run the actual clustering
        try {
            fc.buildClusterer(wData);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new ELLATECException("ERROR in " + getName() + "(" + getDefName() + ") module :  Could not perform clustering with Weka clusterer.");
        }

        ////// ************** Print some evaluation info   *************** //////
        // Use Java-ML for some remaining evaluation but convert first
        ClusterEvaluation sse = new SumOfSquaredErrors();
        BICScore bic = new BICScore();

        // -- Print Weka clustering evaluation data
        Debug.println("Data summary:  " + wData.toSummaryString(), 1);
        // This is fully qualified because the Java-ML ClusterEvaluation is imported under the same
        // simple name.
        weka.clusterers.ClusterEvaluation eval = new weka.clusterers.ClusterEvaluation();
        eval.setClusterer(fc);

        try {
            // Evaluation runs over a new Instances built from wData. The assignment loop indexes
            // its result by the iteration order of wData, so the two orders must match.
            eval.evaluateClusterer(new Instances(wData));
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new ELLATECException("ERROR in " + getName() + "(" + getDefName() + ") module :  Could not evaluate clustering with Weka evaluator.");
        }
        Debug.println("Clustering results: " + eval.clusterResultsToString(), 1);
        Debug.println("# of clusters: " + eval.getNumClusters(), 1);
        Debug.println("Log likelihood of clusters: " + Double.toString(eval.getLogLikelihood()), 1);
        Debug.println("Cluster assignments: ", Debug.verboseLevel);
        double[] assign = eval.getClusterAssignments();

        ////// ************** Assign clusters to sequences  *************** //////
        int i = 0;
        for (Instance curInst : wData) {
            String curName = curInst.toString(wekaDS.getSeqNameAttr());
            // The ID attribute must hold a UUID string. A malformed value makes UUID.fromString
            // throw an unchecked IllegalArgumentException, which nothing here catches.
            UUID curID = UUID.fromString(curInst.toString(wekaDS.getSeqIDAttr()));
            Sequence curSeq = ds.getSequence(curID);
            // Every instance must map back to a sequence of ds. Otherwise the whole clustering
            // fails.
            if (curSeq == null) {
                throw new ELLATECException("ERROR: Could not find sequence corresponding to ID in a Weka data instance from clustering.");
            }

            // Get cluster assignment from two ways, to check:
            int clusterClassified = -1;
            try {
                // clusterInstance may throw; the -1 set above then marks "no classification".
                clusterClassified = fc.clusterInstance(curInst);
            }
            catch (Exception e) {
                // classification didn't work, cluster already has background value of -1
            }
            // The evaluator's assignment is the one actually used; the direct classification only
            // serves as a cross-check. Assignments are doubles and are rounded to an index, e.g.
            // 2.0 gives "cluster2".
            int clusterAssignment = (int) Math.round(assign[i]);
            // The check is skipped when classification failed (-1). A mismatch only logs a warning
            // and does not stop the run.
            if (clusterAssignment != clusterClassified && clusterClassified != -1) {
                Debug.println("WARNING: Data instance ordering may have changed during clustering because an assignment in the list does not match classifying the corresponding instance with the trained clusterer.", Debug.quietLevel);
            }

            // -- Add assigned cluster to current instance and current sequence
            String curClusterName = DEFClusterNamePrefix + clusterAssignment;
            Debug.println("  Seq " + curName + ":  Cluster " + assign[i] + " (" + clusterClassified + ")", Debug.verboseLevel);
            result.addToPartition(curID, curClusterName);
            // The cluster attribute must be filled before the Java-ML split below and before the
            // ARFF file is written. Both read these values.
            curInst.setValue(clusterAttr, curClusterName);

            i++;
        }

        // Evaluate the clustering manually (convert using Java-ML)
        net.sf.javaml.core.Dataset[] jmlClusters2 = wekaDSWrapper.getJMLdsParts(wData, clusterAttr, 0.0);
        double sseScore2 = sse.score(jmlClusters2);
        double bicScore2 = bic.score(jmlClusters2);
        Debug.println("SSE Score (Java-ML from cluster-assigned dataset): " + sseScore2, 1);
        Debug.println("BIC Score (Java-ML from cluster-assigned dataset): " + bicScore2, 1);
        // BIC = -2 * logL + ln(n) * k, with k the number of clusters. For example, logL = -500, n
        // = 100, k = 3 gives 1000 + 4.605 * 3 ≈ 1013.8.
        double myBIC = -2.0 * eval.getLogLikelihood() + Math.log(wData.size()) * eval.getNumClusters();
        Debug.println("My BIC Calculation (from Weka cluster eval loglikelihood of clusterer wrapped as density-based): " + myBIC, 1);

        ////// ************** Write Data if requested  *************** //////       
        try {
        if (writeValues) {
            // -- Instance values
            instWriter = new BufferedWriter(new FileWriter(filenameBase + "_clustering_instances.arff"));
            instWriter.write(wData.toString());

            // -- Write evaluation
            evalWriter = new BufferedWriter(new FileWriter(filenameBase + "_clustering_evaluation.txt"));
            evalWriter.write("Data Instances Summary: ");
            evalWriter.write(System.getProperty("line.separator"));
            evalWriter.write(wData.toSummaryString());
            evalWriter.write(System.getProperty("line.separator"));
            evalWriter.write(System.getProperty("line.separator"));
            evalWriter.write(System.getProperty("line.separator"));
            evalWriter.write("Clustering Evaulation Summary:  ");
            evalWriter.write(System.getProperty("line.separator"));
            evalWriter.write("SSE Score (Java-ML from cluster-assigned dataset): " + sseScore2);
            evalWriter.write(System.getProperty("line.separator"));
            evalWriter.write("BIC Score (Java-ML from cluster-assigned dataset): " + bicScore2);
            evalWriter.write(System.getProperty("line.separator"));
            evalWriter.write("Log likelihood of clusters: " + Double.toString(eval.getLogLikelihood()));
            evalWriter.write(System.getProperty("line.separator"));
            evalWriter.write("My BIC Calculation (from Weka cluster eval loglikelihood of clusterer wrapped as density-based): " + Double.toString(myBIC));
            evalWriter.write(System.getProperty("line.separator"));
            evalWriter.write(eval.clusterResultsToString());
            evalWriter.write(System.getProperty("line.separator"));
        }

        long endTime = System.currentTimeMillis();
        Debug.println("Sequence Clustering Total Time (including calculating pattern frequency features): " + (endTime - startTime) + "ms.", Debug.quietLevel);

        }
        finally {
        // close writers, if necessary
        if (instWriter != null) {
            instWriter.close();
            instWriter = null;
        }
        if (evalWriter != null) {
            evalWriter.close();
            evalWriter = null;
        }
        }

        return result;
    }

    @Override
    protected void resetState() {

    }

    @Override
    protected Boolean runAlg() throws ELLATECException {
        // Failures are reported by returning false, not by throwing. The output port is left unset
        // in that case.
        if (!checkInputs()) {
            Debug.println("WARNING Cancelling execution of " + getName() + "(" + getDefName() + ") module.", Debug.quietLevel);
            return false;
        }

        try {
            Dataset ds = (Dataset) inPortDS.getData();
            SeqPatResults patterns = (SeqPatResults) inPortPat.getData();

            // Uses the configuration already set on the module, not one passed in.
            DSPartition results = calcResults(patterns, ds);
            outPort.setData(results);
        }
        catch (IOException e) {
            Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw an IOException while attempting to analyze data", Debug.quietLevel);
            e.printStackTrace();
            return false;
        }
        catch (ELLATECException e) {
            Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw a ELLATECException while attempting to analyze data", Debug.quietLevel);
            e.printStackTrace();
            return false;
        }

        // Output checks run only after a successful calcResults and setData.
        if (!checkOutputs())
            return false;
        return true;
    }

    @Override
    public ModuleInputPort getDefInPort() {
        return null;
    }

    @Override
    public ModuleOutputPort getDefOutPort() {
        return outPort;
    }
}
