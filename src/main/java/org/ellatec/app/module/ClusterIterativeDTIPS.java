package org.ellatec.app.module;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.ellatec.app.cmdline.ExpModuleFactory;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.DataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionDefaultsConfiguration;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.DSPartition;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.weka.wekaDSWrapper;

import weka.attributeSelection.AttributeSelection;
import weka.attributeSelection.GreedyStepwise;
import weka.attributeSelection.WrapperSubsetEval;
import weka.core.Attribute;
import weka.core.Instances;
import weka.core.Utils;
import weka.filters.Filter;
import weka.filters.MultiFilter;
import weka.filters.unsupervised.attribute.ClassAssigner;
import weka.filters.unsupervised.attribute.RemoveType;
import weka.filters.unsupervised.attribute.StringToNominal;

/**
 * Module to iteratively employ sequence mining (to identify the most 
 * differential patterns by i-frequency across clusters) and clustering 
 * (using X-Means to determine the number and content of clusters) 
 * based on the frequency of the differential patterns for each sequence 
 * (i.e., for clustering each instance is a sequence from the dataset and 
 * each feature is defined as the i-frequency of one of the differential 
 * patterns in the sequence).
 */
public class ClusterIterativeDTIPS extends AbstractDataModule
{
    protected ModuleInputPort   inPort;
    protected ModuleOutputPort  outPortDS;
    protected ModuleOutputPort outPortPat;
       
    public static final String PARAMStrNumInit          = "cluster.iterative.numInits";
    public static final String PARAMStrMinInitClusters  = "cluster.iterative.minInitClusters";
    public static final String PARAMStrMaxInitClusters  = "cluster.iterative.maxInitClusters";
    public static final String PARAMStrMaxIterations    = "cluster.iterative.maxIterations";
    public static final String PARAMStrMinClusterSize   = "cluster.iterative.minClusterSize";

    protected String  paramStr              = null;
    protected Integer numInits              = null;
    protected Integer minInitClusters       = null;
    protected Integer maxInitClusters       = null;
    protected Integer maxIterations         = null;
    protected Integer minClusterSize        = null;
    
    /** 
     * Default value for the number of  
     * random initializations for iterative sequence mining + clustering (<b>current value is "10"</b>).
     */
    public static final String DEFNumInit = "10";
    /** 
     * Default value for the minimum number of 
     * clusters (<b>current value is "2"</b>).
     */
    public static final String DEFMinInitClusters = "2";
    /** 
     * Default value for the maximum number of 
     * clusters (<b>current value is "10"</b>).
     */
    public static final String DEFMaxInitClusters = "10";
    /** 
     * Default value for the maximum number of 
     * iterations of iterative sequence mining + clustering 
     * (for each random initialization) (<b>current value is "10"</b>).
     */
    public static final String DEFMaxIterations = "10";
    /** 
     * Default value for the minimum number of sequences in a cluster for candidate 
     * pattern generation step (i.e., for applying sequential pattern mining across sequences in 
     * the cluster) (<b>current value is "5"</b>).
     */
    public static final String DEFMinClusterSize = "5";
    
    // Parameters for candidate pattern generation during each clustering iteration
    // (clustering part below)
    protected Boolean writeValues = true;
    
    /**
     * These mining, DTIPS and sorting settings are fixed in code and not read from the
     * configuration.
     */
    protected Integer numPtrnFeatures = 10;
    protected Double spmMinSupport    = 0.5;
    protected Integer spmMinGap       = 0;
    protected Integer spmMaxGap       = 1;

    protected Integer dtipsNumBins      = 1;
    protected Double  dtipsHistWinSize  = 0.0;
    protected String  dtipsWithinSeq    = "TRUE";
    protected String  dtipsMDKey        = "DTIPS_InfoGain";

    protected String  sortMDKey         = "DTIPS_InfoGain";
    protected String  sortDescending    = "TRUE";

    // Storage for current set of differential patterns
    protected SeqPatResults curPatterns = null;
    
    // XMeans clustering parameters / variables 
    protected String  clusterClass              = "weka.clusterers.XMeans";
    protected String  clusterNormByLen          = "FALSE";
    protected String clusterSaveClusters        = "TRUE";
    
    protected Integer clusterMaxIter            = 10;
    protected Integer clusterMaxKMIter          = 100;
    protected Integer clusterMaxKMChildIter     = 100;
    protected Double clusterBinTrueVal          = 1.0;
    protected Double clusterCutOffFactor        = 0.5;
    protected String clusterDistanceFunction    = "\"weka.core.EuclideanDistance -R first-last\"";
    /**
     * clusterRandSeed goes to X-Means through -S. initPartRandSeed drives the random initial
     * partitions.
     */
    protected long clusterRandSeed              = 47502546L;
    
    protected long initPartRandSeed             = 608716281L;

    Writer evalWriter = null;


	public ClusterIterativeDTIPS()
    {
        super();

        inPort = new ModuleInputPort(this, "Dataset", Dataset.class, true);
        inPorts.add(inPort);

        outPortDS = new ModuleOutputPort(this, "Clusters", DSPartition.class);
        outPorts.add(outPortDS);

        outPortPat = new ModuleOutputPort(this, "Patterns", SeqPatResults.class);
        outPorts.add(outPortPat);
    }





	@Override
	public String getDescription()
	{
		String des = "The "+this.getDefName()+" module";
		des += " iteratively employs sequence mining (to identify the most ";
		des += "differential patterns by i-frequency across clusters) and";
        des += " clustering (using X-Means to determine ";
		des += "the number and content of clusters) based on the frequency ";
		des += "of the differential patterns for each sequence ";
		des += "(i.e., for clustering, each instance is a sequence from the dataset ";
		des += "and each feature is defined as the i-frequency of one of the ";
		des += "differential patterns in the sequence).";
		return des;
	}



	@Override
	public OptionsExt getConfigOpts()
	{
		// Get defined configuration options
		return ClusterIterativeDTIPS.makeConfigOpts();
	}



    public static OptionsExt makeConfigOpts()
    {
    	OptionsExt optionList = new OptionsExt();
    	
		//numInits
        OptionBuilderExt.withLongOpt(PARAMStrNumInit);
        OptionBuilderExt.withDescription("Number of random initializations for iterative sequence mining + clustering.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("INTEGER");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault(DEFNumInit);
        optionList.addOption(OptionBuilderExt.create());


		//minInitClusters
        OptionBuilderExt.withLongOpt(PARAMStrMinInitClusters);
        OptionBuilderExt.withDescription("Minimum number of clusters.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("INTEGER");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault(DEFMinInitClusters);
        optionList.addOption(OptionBuilderExt.create());

		//maxInitClusters
        OptionBuilderExt.withLongOpt(PARAMStrMaxInitClusters);
        OptionBuilderExt.withDescription("Maximum number of clusters.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("INTEGER");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault(DEFMaxInitClusters);
        optionList.addOption(OptionBuilderExt.create());



		//maxIterations
        OptionBuilderExt.withLongOpt(PARAMStrMaxIterations);
        OptionBuilderExt.withDescription("Maximum number of iterations of iterative sequence mining + clustering (for each random initialization).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("INTEGER");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault(DEFMaxIterations);
        optionList.addOption(OptionBuilderExt.create());



		//minClusterSize
        OptionBuilderExt.withLongOpt(PARAMStrMinClusterSize);
        OptionBuilderExt.withDescription("Minimum number of sequences in a cluster for candidate pattern " +
        										"generation step (i.e., for applying sequential pattern mining " +
        										"across sequences in the cluster).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("INTEGER");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault(DEFMinClusterSize);
        // Minimum cluster size must be greater than 2
        Constraint<String> conMinClusterSize = new GreaterThanStrNumConstraint<Integer>(2);
        OptionBuilderExt.withConstraint(conMinClusterSize);
        optionList.addOption(OptionBuilderExt.create());
    	
        return optionList;
    }


	@Override
	public void setConfig(Configuration config)
	{
		this.config = config;

		paramStr = "Iterative sequence mining + clustering Parameters: ";

		// getInteger with a null default leaves the field null when the key is absent. calcResults
		// unboxes numInits, maxInitClusters, maxIterations and minClusterSize, so these must all
		// be set before it runs.
		numInits = config.getInteger(PARAMStrNumInit, null);
		paramStr += "Num Inits = "+numInits+"; ";

		minInitClusters = config.getInteger(PARAMStrMinInitClusters, null);
		paramStr += "Min Initial Clusters = "+minInitClusters+"; ";

		maxInitClusters = config.getInteger(PARAMStrMaxInitClusters, null);
		paramStr += "Max Initial Clusters = "+maxInitClusters+"; ";

		maxIterations = config.getInteger(PARAMStrMaxIterations, null);
		paramStr += "Max Iterations = "+maxIterations+"; ";
		
		minClusterSize = config.getInteger(PARAMStrMinClusterSize, null);
		paramStr += "Min Cluster Size for SPM = "+minClusterSize+"; ";
	}


	public DSPartition calcResults(Dataset ds, Configuration config)
							throws ELLATECException, IOException
    {
		// With a null config, the configuration set earlier is kept.
		if(config!=null)
		{
	    	// First set the configuration
	    	this.setConfig(config);
		}
    	
    	return calcResults(ds);
    }



	
	/**
	 * Finds a set of clusters from the sequences within
	 * the given dataset by iteratively employing sequence mining to identify 
	 * 		differential sequence patterns then clustering using XMeans.
	 * 
	 * @param ds - the dataset
	 * 
	 * @return the set of clusters from the sequences
	 * within the given dataset as a DSPartition
	 * 
	 * @throws ELLATECException - if an error occurred when running this module 
	 * @throws IOException - if intermediate results could not be written
	 */
	public DSPartition calcResults(Dataset ds)
				throws ELLATECException, IOException
	{
		// Post error if no configuration was set
		if (config == null)
			throw new ELLATECException("ERROR in "+getName()+
										"("+getDefName()+") module : "+
										" No configuration set.");
	
		Debug.println("Calculating sequence clusters for the given dataset \""+ds.getName()+".", Debug.normalLevel);

        // Create SPM initialization parameter/values
        Map<String, String> spmProps = new HashMap<String, String>();      	

        spmProps.put("spm.minsupport", ""+spmMinSupport);
        spmProps.put("spm.mingap", ""+spmMinGap);
        spmProps.put("spm.maxgap", ""+spmMaxGap);
        spmProps.put("spm.ifreq.calculate", "FALSE");
        
        // Create DTIPS initialization parameter/values
        Map<String, String> dtipsProps = new HashMap<String, String>();      	

        dtipsProps.put("ig.timedsm.numbins", ""+dtipsNumBins);
        dtipsProps.put("ig.timedsm.history.winsize", ""+dtipsHistWinSize);
        dtipsProps.put("ig.timedsm.withinseq", ""+dtipsWithinSeq);
        dtipsProps.put("ig.timedsm.igkey", ""+dtipsMDKey);

        // Create DTIPS result sorting initialization parameter/values
        Map<String, String> sortProps = new HashMap<String, String>();      	

        sortProps.put("sort.result.mdkey", ""+sortMDKey);
        sortProps.put("sort.result.maxresults", ""+numPtrnFeatures);
        sortProps.put("sort.result.order.descending", ""+sortDescending);
        
        // Create attribute-based clustering initialization parameter/values
        Map<String, String> clustProps = new HashMap<String, String>();      	

        String clusterOptsStr = "";
        clusterOptsStr += " -I "+clusterMaxIter;
        clusterOptsStr += " -M "+clusterMaxKMIter;
        clusterOptsStr += " -J "+clusterMaxKMChildIter;
        // -L and -H bound the number of clusters X-Means may choose to between minInitClusters and
        // maxInitClusters. The upper bound is the same value used for the random start.
        clusterOptsStr += " -L "+minInitClusters;
        clusterOptsStr += " -H "+maxInitClusters;
        clusterOptsStr += " -B "+clusterBinTrueVal;
        clusterOptsStr += " -C "+clusterCutOffFactor;
        // The distance function is quoted so that it stays one option token together with its own
        // -R range.
        clusterOptsStr += " -D "+clusterDistanceFunction;
        clusterOptsStr += " -S "+clusterRandSeed;
        
        clustProps.put("cluster.byptrn.weka.class", ""+clusterClass);
        clustProps.put("cluster.byptrn.weka.options", clusterOptsStr);
        clustProps.put("cluster.byptrn.normalizeByLength", ""+clusterNormByLen);
        clustProps.put("cluster.byptrn.out.saveclusters", ""+clusterSaveClusters);
        
        // Create attribute selection options strings
        String attrEvalOptsStr = "";
        // J48 is scored by accuracy (-E acc) in 5-fold cross-validation (-F 5) with seed 1.
        // Options after "--" go to J48 itself: confidence 0.25 and at least 2 instances per leaf.
        attrEvalOptsStr = "-B weka.classifiers.trees.J48 -F 5 -T 0.01 -R 1 -E acc -- -C 0.25 -M 2";
        
        String attrSearchOptsStr = "";
        // A threshold of minus Double.MAX_VALUE and -N -1 impose no threshold or count limit.
        // -num-slots 8 lets the search evaluate subsets in up to 8 threads.
        attrSearchOptsStr = "-T -1.7976931348623157E308 -N -1 -num-slots 8";
        

        // The fixed seed makes the random initial partitions repeat across runs. The
        // initializations still differ from each other because they all draw from this one stream.
        Random rand = new Random(initPartRandSeed);
        
        // Keep track of time taken for clustering algorithm
		long startTime = System.currentTimeMillis();
		
		// Loop over the random initializations
		int curInit = 0;
		
		DSPartition resultPart = new DSPartition(ds);
		DSPartition curPartition = null;

		SeqPatResults curPtrns = null; 
		
		int numPart = 0;
        // Each initialization overwrites resultPart and curPatterns. The returned partition and
        // the patterns placed on the Patterns port therefore come from the last initialization.
        for(curInit = 0; curInit < numInits; curInit++)
        {
        	// Randomize starting point for clustering
    		curPartition = new DSPartition(ds);
    		numPart = maxInitClusters;
    		
    		for(Sequence curSeq : ds)
    		{
    			// Each sequence gets a uniformly drawn label from RandPart0 up to
    			// RandPart(maxInitClusters - 1). With 4 sequences and the default of 10, at most 4
    			// labels are used.
    			Integer curPart = rand.nextInt(numPart);
    			
    			curPartition.addToPartition(curSeq.getID(), "RandPart"+curPart.toString());
    		}

            curPtrns = new SeqPatResults("TempCurPatterns", "", "");

            // Selected pattern sets from the earlier iterations of this initialization
            ArrayList<SeqPatResults> lastPtrns = new ArrayList<SeqPatResults>();

            // Loop over the sequence mining + clustering iterations
            int curIter = 0;
            curIter = 0;
            // At the top of each pass, lastPtrns.size() equals curIter, because each completed
            // pass adds exactly one set and then increments curIter.
            while(curIter < maxIterations)
            {
        		Debug.println("Partitions at start of clustering iteration "+curIter, 1);
        		Map<String,Dataset> tempPartsBegin = curPartition.getAllPartitions();
        		for(String curPartStr : tempPartsBegin.keySet())
        		{
        			Dataset curDS = tempPartsBegin.get(curPartStr);
        			
        			String outStr = "Partition "+curPartStr+": ";
        			
        			for(Sequence curSeq : curDS)
        			{
        				outStr += curSeq.getName()+", ";
        			}

        			Debug.println(outStr, 1);
        		}
            	
            	// Calculate candidate sequence patterns using the current set of partitions/clusters
            	curPtrns = getCandidatePtrns(curPartition, spmProps);
            		
            	// The candidate set is empty when every cluster was below minClusterSize or mining
            	// found nothing.
            	if(curPtrns==null || curPtrns.size() <= 0)
            	{
                    Debug.println("Iterative sequence mining and clustering "+
    						  	  "ended during iteration "+(curIter+1)+
    						  	  " due to no candidate patterns generated "+
    						  	  "during sequence mining phase (usually "+
    						  	  "because all clusters were smaller than "+
    						  	  "minimum size for sequence mining).", Debug.quietLevel);

                    // lastPtrns holds one entry per completed iteration, so index curIter - 1 is
                    // the set whose clustering produced curPartition, and the returned patterns
                    // still match the partition. In the first iteration there is no such set, so
                    // curPtrns stays null or empty and curPartition is still the random start.
                    if(curIter > 0)
                    	curPtrns = lastPtrns.get(curIter - 1);
                    
                    break;
            	}

	            	// Calculate sequence attributes for ALL candidate patterns
	                Debug.println("Calculating sequence attributes for ALL candidate patterns.", 1);
	        		wekaDSWrapper curDSWrap = new wekaDSWrapper(curPartition);
	        		
	        		// Calc sequence features of this class based on the current pattern set 
	        		boolean tempNormByLen = false;
	        		// Accepts "TRUE" or "1" in any case. Any other value means no length
	        		// normalization.
	        		if(clusterNormByLen.equalsIgnoreCase("TRUE") || clusterNormByLen.equalsIgnoreCase("1"))
	        			tempNormByLen = true;
	        		
	        		Instances curWekaData = curDSWrap.calcPtrnFeatures(curPtrns, tempNormByLen, null);
	        		
	        		// Save instances without selection
	        		BufferedWriter instWriter;
	        		// Writes one file per init and iteration in the working directory, e.g.
	        		// results_clusterInit0Iter2_all_pattern_instances.arff. A rerun overwrites
	        		// these files.
	        		instWriter = new BufferedWriter(new FileWriter("results_clusterInit"+curInit+"Iter"+curIter+"_all_pattern_instances.arff"));
	        		try
	        		{
	        			instWriter.write(curWekaData.toString());
	        		}
	        		finally
	        		{
	        			instWriter.close();
	        		}
	        		
	        		String attrSelEvalFilename = "results_clusterInit"+curInit+"Iter"+curIter+"_feature_evaluation.txt";
	        		
	        		// Only candidates whose features the wrapper evaluator selects are kept. An
	        		// empty result ends the iterations below.
	        		curPtrns = getSelectedPtrns(curDSWrap, 
	        									attrEvalOptsStr, attrSearchOptsStr, 
	        									attrSelEvalFilename);

	            	if(curPtrns==null || curPtrns.size() == 0)
	            	{
	                    Debug.println("Iterative sequence mining and clustering "+
	    						  	  "ended during iteration "+(curIter+1)+
	    						  	  " due to no candidate patterns generated "+
	    						  	  "during the pattern selection phase "+
	    						  	  "because no patterns were chosen to "+
	    						  	  "represent data.", Debug.quietLevel);
	
	                    // As above, fall back to the set that produced the current partition. In
	                    // the first iteration the random partition is kept with an empty pattern
	                    // set.
	                    if(curIter > 0)
	                    	curPtrns = lastPtrns.get(curIter - 1);
	                    
	                    break;
	            	}
	            	else if(curIter > 0)
	            	{
	            		// Stop once the selected patterns match those of any earlier iteration
	            		boolean foundPtrnMatch = false;
	            		// Every earlier set is compared, not just the last one, so a cycle through
	            		// two or more pattern sets also ends the loop. The break comes before
	            		// adding and clustering, so curPartition stays the result of the preceding
	            		// clustering.
	            		for(SeqPatResults otherPtrns : lastPtrns)
	            		{
	            			if(curPtrns.equivPatterns(otherPtrns))
	            				foundPtrnMatch = true;
	            		}

	            		if(foundPtrnMatch)
	            		{
		                    Debug.println("Iterative sequence mining and clustering "+
								  	  "ended during iteration "+(curIter+1)+
								  	  " because the set of differential patterns "+
								  	  "generated in this iteration was the same "+
								  	  "as in the previous iteration.", Debug.quietLevel);

		                    break;
	            		}
	            	}

	            	lastPtrns.add(curPtrns);

	            	
	        		// Calculate attribute-based sequence clusters using the current set of patterns
	                DataModule clusterMod = null;
	                String clusterModName = "Cluster_for_"+getName();
            
	                // clustProps is reused across iterations. This put replaces the basename so
	                // each init and iteration writes its own cluster files, e.g.
	                // "results_clusterInit0Iter2".
	                clustProps.put("cluster.byptrn.out.basename", "results_clusterInit"+curInit+"Iter"+curIter);
	                
	                try
	                {
	                	// getConfig() must return a CombinedConfiguration or this cast throws. A
	                	// fresh module is built each iteration from the current clustProps.
	                	clusterMod = createDataModule("ClusterByPat", clusterModName, clustProps, (CombinedConfiguration) getConfig());
	                }
	                catch (ConfigurationException e)
	                {
	                	 e.printStackTrace();
	                	 throw new ELLATECException("ERROR: Configuration exception occurred when creating ResultSort module: "+e.getMessage());
	                }
	
	        		// Port names are the module name, a dot, then the port name, so they depend on
	        		// the clusterModName set above.
	        		clusterMod.getPortByName(clusterModName+"."+"Dataset").setData(curPartition.getFullDataset());
	        		clusterMod.getPortByName(clusterModName+"."+"Patterns").setData(curPtrns);
	        		clusterMod.run();
	        		
	            	// The new clusters replace curPartition and are the ones mined for patterns in
	            	// the next iteration.
	            	curPartition = (DSPartition) clusterMod.getDefOutPort().getData();

	            	
	        		Debug.println("Partitions after clustering iteration "+curIter, 1);
	        		Map<String,Dataset> tempPartsEnd = curPartition.getAllPartitions();
	        		for(String curPartStr : tempPartsEnd.keySet())
	        		{
	        			Dataset curDS = tempPartsEnd.get(curPartStr);
	        			
	        			String outStr = "Partition "+curPartStr+": ";
	        			
	        			for(Sequence curSeq : curDS)
	        			{
	        				outStr += curSeq.getName()+", ";
	        			}
	
	        			Debug.println(outStr, 1);
	        		}
	        
	            curIter++;
            }

            Debug.println("Number of iterations (for sequence mining + clustering): "+curIter, Debug.quietLevel);
            
            resultPart = curPartition;
            curPatterns = curPtrns;
        }
		
        long endTime = System.currentTimeMillis();
        Debug.println("Iterative Sequence Mining and Clustering Total Time: "+(endTime - startTime)+"ms.", Debug.quietLevel);

		return resultPart;
	}



	/**
	 * Calculates candidate sequence patterns using the current set of partitions/clusters
	 * 
	 * @param curPartition - the current set of partitions/clusters
	 * @param spmProps - a Map of the configuration properties for sequence pattern mining
	 * 
	 * @return A SeqPatResults instance holding all of the discovered candidate sequential patterns
	 * 
	 * @throws ELLATECException - if an error occurred while creating the SPM module
	 */
	protected SeqPatResults getCandidatePtrns(DSPartition curPartition, Map<String,String> spmProps)
								throws ELLATECException
	{
		SeqPatResults curPtrns = new SeqPatResults("TempPatterns", "", "");
		
		// Add discovered differential patterns to list of candidate patterns
		Map<String,Dataset> parts = curPartition.getAllPartitions();
		
		for(Dataset curDS : parts.values())
		{
			// Clusters below minClusterSize are not mined; the option's constraint requires a
			// value above 2. If every cluster is that small, the result stays empty and
			// calcResults stops.
			if(curDS.size() < minClusterSize)
				continue;
			
        	// Create sequence mining sub-module
            DataModule spmMod = null;
            String spmModName = "SPM_for_"+getName();
            try
            {
            	// A new SPM module is created for each cluster and mines only that cluster's
            	// sequences.
            	spmMod = createDataModule("SeqPatternMine", spmModName, spmProps, (CombinedConfiguration) getConfig());
            }
            catch (ConfigurationException e)
            {
            	 e.printStackTrace();
            	 throw new ELLATECException("ERROR: Configuration exception occurred when creating SPM module: "+e.getMessage());
            }
    		spmMod.getDefInPort().setData(curDS);
            spmMod.run();
    		SeqPatResults tempPtrns = (SeqPatResults) spmMod.getDefOutPort().getData();

			// Patterns from every cluster large enough to mine are merged into one candidate set.
			curPtrns.merge(tempPtrns);
		}
		
		return curPtrns;
	}



	/**
	 * Selects the best subset of candidate pattern features using wrapper-based
	 * attribute selection, and writes the selection results to a file if enabled.
	 * 
	 * @param tempDSWrap - the Weka wrapper holding the pattern features of each sequence
	 * @param attrEvalOptsStr - the options for the attribute subset evaluator
	 * @param attrSearchOptsStr - the options for the attribute search method
	 * @param evalFilename - the file to write the selection results to
	 * 
	 * @return A SeqPatResults instance holding the selected patterns
	 * 
	 * @throws IOException - if the selection results could not be written
	 */
	protected SeqPatResults getSelectedPtrns(wekaDSWrapper tempDSWrap, 
												String attrEvalOptsStr, String attrSearchOptsStr, 
												String evalFilename)
								throws IOException
	{
		Debug.println("Calculating best pattern feature subset from candidate patterns.", Debug.quietLevel);
		// This empty set is returned as is when selection throws, so a failure reaches calcResults
		// as "no patterns chosen".
		SeqPatResults curPtrns = new SeqPatResults("TempPatterns", "", "");
		
		Instances tempWData = tempDSWrap.getWekaDS();

		DSPartition curPartition = tempDSWrap.getDSPartition();
		
		// Set Attribute evaluator and search method
		AttributeSelection attsel = new AttributeSelection();
		
		WrapperSubsetEval    eval    = new WrapperSubsetEval();
	    GreedyStepwise       search  = new GreedyStepwise();

	    try
	    {
	    	eval.setOptions(Utils.splitOptions(attrEvalOptsStr));	    	
	    	search.setOptions(Utils.splitOptions(attrSearchOptsStr));
	    }
	    catch (Exception e1)
	    {
			Debug.println("WARNING:  Could not set options for pattern feature selection.", Debug.quietLevel);

			e1.printStackTrace();
	    }
	    // This is set after setOptions, so the search runs forward whatever the options string
	    // says.
	    search.setSearchBackwards(false);

	    attsel.setEvaluator(eval);
	    attsel.setSearch(search);
	    
		String curAttrSelResultsStr = "";
		try
		{	 	
		    // Add a StringToNominal filter so the Instances have "real" 
		    //    nominal attributes that can be dealt with
		    String[] strNomFilterOpts = new String[2];
		    strNomFilterOpts[0] = "-R";
		    strNomFilterOpts[1] = tempDSWrap.getWekaAttrIndex(tempDSWrap.getSeqPartAttr())+""; 

		    StringToNominal strNomFilter = new StringToNominal();
		    strNomFilter.setOptions(strNomFilterOpts);
		    
		    strNomFilter.setInputFormat(tempWData);
		    
		    // Add a ClassAssigner filter so the Instances know the class
		    // attribute for feature evaluation
		    String[] classFilterOpts = new String[2];
		    classFilterOpts[0] = "-C";
		    classFilterOpts[1] = tempDSWrap.getWekaAttrIndex(tempDSWrap.getSeqPartAttr())+""; 

		    ClassAssigner classFilter = new ClassAssigner();
		    classFilter.setOptions(classFilterOpts);
		    
		    classFilter.setInputFormat(tempWData);
	
		    // Add a RemoveType filter so String attributes will not be included
		    // in pattern feature selection
		    String[] remStrFilterOpts = new String[2];
		    remStrFilterOpts[0] = "-T";
		    remStrFilterOpts[1] = "string"; 

		    RemoveType remStrFilter = new RemoveType();
		    remStrFilter.setOptions(remStrFilterOpts);
		    
		    remStrFilter.setInputFormat(tempWData);

		    // Apply Filters to data
		    Filter[] filters = new Filter[3];
		    filters[0] = strNomFilter;
		    filters[1] = classFilter;
		    filters[2] = remStrFilter;

		    MultiFilter comboFilter = new MultiFilter();
		    comboFilter.setFilters(filters);
		    
		    comboFilter.setInputFormat(tempWData);

		    Instances filteredTempWData = Filter.useFilter(tempWData, comboFilter);

			
			attsel.SelectAttributes(filteredTempWData);
			
			int[] indices = attsel.selectedAttributes();
			
			curPtrns = new SeqPatResults(curPartition.getFullDataset().getName()+"_SelectedPatterns", "", "");
			
			for(int curAttrInd : indices)
			{
				// Indices refer to filteredTempWData, not tempWData, because RemoveType drops the
				// string attributes and shifts positions. Weka also appends the class index to
				// selectedAttributes, so the partition label attribute shows up here and is
				// skipped below without a warning.
				Attribute curAttr = filteredTempWData.attribute(curAttrInd);
				
				SeqPattern curPtrn = tempDSWrap.getPtrnFromAttr( curAttr );
				
				if(curPtrn==null)
				{
					if(!curAttr.name().equals(tempDSWrap.getSeqPartAttr().name()))
					{
						Debug.println("WARNING: NO pattern could be found "+
									"corresponding to the attribute: "+
									filteredTempWData.attribute(curAttrInd), 1);
					}
					continue;
				}
				
				Debug.println("Added pattern feature: "+curPtrn.toString()+" ("+filteredTempWData.attribute(curAttrInd)+")", 1);
				
				curPtrns.addResult(curPtrn);
			}
			
			curAttrSelResultsStr = attsel.toResultsString();

			Debug.println("Pattern feature selection results: "+curAttrSelResultsStr, 1);
		}
		catch (Exception e)
		{
			Debug.println("WARNING:  Could not execute pattern feature selection.", Debug.quietLevel);

			e.printStackTrace();
		}
		
		// The file is written even when selection failed; it then holds only the heading and an
		// empty result string.
		try
		{
			if ( writeValues )
			{
				evalWriter = new BufferedWriter(new FileWriter(evalFilename));
				evalWriter.write("Pattern feature selection results: ");
				evalWriter.write(System.getProperty("line.separator"));
				evalWriter.write(curAttrSelResultsStr);
				evalWriter.write(System.getProperty("line.separator"));
			}
		}
		finally
		{
			// evalWriter is a field, so it is closed and cleared after each call.
			if( evalWriter != null )
			{
				evalWriter.close();
				evalWriter = null;
			}
		}
	
		return curPtrns;
	}

	  
    /**
     * Creates a module of the given class, configured with the given properties
     * combined with the experiment configuration and the module's default options.
     *
     * @param  className the module class name, for example EventCount.
     * @param  modName the name to give the module, or null to keep its default name
     * @param  properties the module-specific configuration properties
     * @param  expConfig the experiment-wide configuration
     * @return The module created.
     * @throws ConfigurationException, ELLATECException
     */
    protected DataModule createDataModule(String className, String modName, 
    									  Map<String, String> properties,
    									  CombinedConfiguration expConfig
    									 ) throws ConfigurationException, ELLATECException
    {
    	DataModule module = null;

        Debug.println("Loading module: " + className, Debug.verboseLevel);
        
        try
        {
            module = ExpModuleFactory.createModByClass(className);

            if(modName != null)
            {
                module.setName(modName);
            }
            
            CombinedConfiguration config;

            //Add disposable configuration to module's module-specific configuration info
            CombinedConfiguration modConfig = new CombinedConfiguration();
            // Defaults are built from the created module's own option list, so each sub-module
            // gets its own defaults.
            OptionDefaultsConfiguration defaultsConfig = new OptionDefaultsConfiguration();

            // Copy the given properties into the module-specific configuration
            for(String curName : properties.keySet())
            {
            	String curVal = properties.get(curName);
            	
            	modConfig.setProperty(curName, curVal);
            }
            
            defaultsConfig.addOptions(module.getConfigOpts());

            // Create a top-level disposable configuration for the modules to use.
            config = new CombinedConfiguration();
            
            // Only add module-specific configuration info if it exists
            if(modConfig != null)
            	config.addConfiguration(modConfig, "CurrentModuleConfig");

            // Add the experiment-wide configuration
            config.addConfiguration(expConfig, "ExperimentConfig");
            // Add defaults configuration
            config.addConfiguration(defaultsConfig, "ModuleDefaultsConfig");
            
            try
            {
            	// Configuration failures only log a warning, and the module is still returned.
            	module.setConfig(config);
            }
            catch (Exception ex)
            {
                Debug.println("WARNING:  Module \"" + module.getName() + "\" could not be correctly configured.  "
                			 +"If you are only getting help information on a module or experiment you can probably ignore this."
                			 +"  If you are running an experiment, this module may not have its parameters correctly configured,"
                			 +" which will cause unpredictable output.", Debug.quietLevel);
            }
        }
        catch (ClassCastException ex)
        {
            // On a ClassCastException only this message is printed, and the returned module is
            // null.
            System.err.println(ex + " - for module " + className
                               + ": Data module class in experiment must implement the org.ellatec.common.DataModule interface.");
        }

	    return module;
    }

    
	@Override
	protected void resetState()
	{

	}



	@Override
	protected Boolean runAlg() throws ELLATECException
	{
		if (!(checkInputs()))
		{
			Debug.println("WARNING Cancelling execution of "+getName()+"("+getDefName()+") module.", Debug.quietLevel);
			return false;
		}
		
		try
		{
			Dataset ds = (Dataset) inPort.getData();
			DSPartition results = calcResults(ds);
			outPortDS.setData(results);
			// curPatterns holds the patterns of the last initialization, matching the partition
			// from calcResults.
			outPortPat.setData(curPatterns);
		}
		catch (IOException e)
		{
			Debug.println("WARNING "+getName()+"("+getDefName()+") module threw an IOException while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}
		catch (ELLATECException e)
		{
			Debug.println("WARNING "+getName()+"("+getDefName()+") module threw a ELLATECException while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}		

		if (!(checkOutputs()))
		{
			return false;
		}
		return true;
	}



	@Override
	public ModuleInputPort getDefInPort()
	{
		return inPort;
	}



	@Override
    public ModuleOutputPort getDefOutPort()
	{
		// The partition port is the default output; patterns are reachable only through
		// outPortPat.
		return outPortDS;		
	}
	
}
