package org.ellatec.app.module;

import be.ac.ulg.montefiore.run.jahmm.Hmm;
import be.ac.ulg.montefiore.run.jahmm.draw.GenericHmmDrawerDot;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.configuration.Configuration;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.ellatec.binning.SeqBinCntr;
import org.ellatec.binning.SubseqBin;
import org.ellatec.binning.SubseqBinner;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.hmm.HmmIn;
import org.ellatec.hmm.HmmLearn;
import org.ellatec.hmm.ObservationString;
import org.ellatec.hmm.OpdfString;
import org.ellatec.util.constraint.AndConstraint;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.LessThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

/**
 * A class for creating no frills graphs for visualizing the distribution
 * of state transitions, where sequences are chunked into a user specified
 * number of bins and displayed using a bar graph for every type of state transition pair 
 * 
 */

public class StateTransGraph extends AbstractDataModule {
	/**
	 * The input port for this module (a Dataset)
	 */
	protected ModuleInputPort inPortDS;
	
	//setConfig final variables
	//hmm flag
	public static final String PARAMHmm = "state.graph.hmm";
	//max states
	public static final String PARAMMaxStates = "state.graph.maxstates";
	//repeat how many times the HMM is generated with the maxstates
	public static final String PARAMRepeat = "state.graph.repeat";
	//how many iterations of the learning algorithm to believe reached convergence
	public static final String PARAMNbIter = "state.graph.nb_iterations";
	public static final String PARAMYLabel = "state.graph.ylabel";
	//the total # of bins
	public static final String PARAMNumBins = "state.graph.numbins";
	//Percentage [0, 1] of step size to use for history window size -- i.e., 
	//number of elements from previous bin to include in current bin
	public static final String PARAMHistoryWinSizeRel = "state.graph.history.winsize";
	//minimum % occurrence to include the bin in the graph
	public static final String PARAMMinToInclude = "state.graph.mintoinc";
	//A boolean indicating whether to divide bin values by bin size, or not
	public static final String PARAMNormalized = "state.graph.normalized";
	//A boolean indicating whether to calculate bin values as percentage in row (summed across bins), or not
	public static final String PARAMPercentage = "state.graph.binvalues.aspercentage";
	//The name of the graph
	public static final String PARAMStrName = "state.graph.name";
	//Flag for whether to write the bin values to a file
	public static final String PARAMStrWriteFile = "state.graph.savebins";
	//A string representing the output directory
	public static final String PARAMDirectory = "state.graph.directory";

	//Default arguments for the HMM and graph
	public static final String DEFMaxStates = "10";
	public static final String DEFStrRepeat = "10";
	public static final String DEFStrNbIter = "10";
	public static final String DEFGraphName = "State Transition Probability over Time";
	public static final String DEFYLabel = "State Transition Probability";

	
	//Default arguments for binning
	public static final String DEFNumBins = "10";
	/**
	 * 0.5 includes half a step's worth of elements from the previous bin in each bin.
	 */
	public static final String DEFHistoryWinSizeRel = "0.5";
	/**
	 * Interpreted as a percentage: 10 hides bars whose value is below 0.1.
	 */
	public static final String DEFMinInc = "10";

	//paramStr used for debugging messages (includes config var values)
	protected String paramStr;
	// whether to model HMM or not
	protected Boolean hmmp;
	//maximum allowed number of hidden states
	protected Integer numMaxStates;
	//number of times to repeat generation of a random hmm with this many states
	protected Integer repeat;
	//number of iterations of the learning algorithm to converge on
	protected Integer nbIter;
	protected String ylabel;
	//The number of bins to create
	protected Integer numTotalBins;
	//% [0, 1] of step size to use for the history window, as number of elements (events/sequences)
	//from previous bin to include in current bin
	protected Double histWinSizeRel;
	//minimum % to include in graph
	protected Integer minInc;
	//A string representing name for output files and graphs
	protected String stateFileStr;
	//Boolean indicating whether to normalize the bin count/occurrence frequencies by the bin sizes,
	//or use the occurrence frequencies
	protected Boolean doNormalized;
	//Boolean indicating whether to calculate a % of the bin values per pattern,
	//summed across bins
	protected Boolean doPercentage;
	//A string storing the subdirectory name for output
	protected String directory;
	//A boolean indicating whether to write data values to a file (or not)
	protected Boolean writeValues;

	//Delimeter for columns (for writing to file)
	protected String colDelim = ",";

    //an HMM is created
    Hmm<ObservationString> hmm = null;
    //helper class used to access some relevant information
    HmmIn helper = null;

    //random number generator
	Random r = new Random( new Date().getTime() );
	//maximum attempts for generating a random HMM
	public static Integer TRY = 200;
	
	//dataset for the sequences indicating the most likely HMM state sequences
	Dataset stateSeqs = null;
	//set of possible states (created from the state sequences)
	Set<String> states = null;
	//hashmap used to store the bin values of each state transition for the graph
	HashMap<String, Vector<Double>> pbValues = null;
	
	//writer for writing bin values to a file (as csv); only set/created if writeValues flag is true
    Writer writer = null;

	public static OptionsExt makeConfigOpts() {
		//List of possible Options for this module
		OptionsExt options = new OptionsExt();

		OptionBuilderExt.withLongOpt(PARAMHmm);
		OptionBuilderExt.withDescription("Flag for whether to model HMM or not.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("TRUE");
		options.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMMaxStates);
		OptionBuilderExt.withDescription("The maximum allowed number of states in the Hidden Markov Model.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("MAXSTATES");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFMaxStates);
		options.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMRepeat);
		OptionBuilderExt.withDescription("Number of times to generate a random HMM of size x; upper limit of 200 set by static param TRY");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("REPEAT");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFStrRepeat);
	    //The value must lie within [1, 200]
	    Constraint<String> conTries = 
	    	new AndConstraint<String>(
	    		new OrConstraint(  new GreaterThanStrNumConstraint(Integer.valueOf(1)), 
	    						   new EqualsStrNumConstraint(Integer.valueOf(1))), 
	    		new OrConstraint( new LessThanStrNumConstraint(Integer.valueOf(200)), 
						   	   	  new EqualsStrNumConstraint(Integer.valueOf(200))) 
	    	);
		// The repeat value must lie in [1, 200]. That upper bound equals TRY, which also caps the
		// attempts per state count in hmmGen.
		OptionBuilderExt.withConstraint(conTries);
		options.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMNbIter);
		OptionBuilderExt.withDescription("Number of iterations to run baum-welch learning algorithm");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("ITER");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFStrNbIter);
		options.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrName);
		OptionBuilderExt.withDescription("The name to append to the state graph and bin-values file.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("GRAPHNAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);  
		OptionBuilderExt.withDefault(DEFGraphName);
		options.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMYLabel);
		OptionBuilderExt.withDescription("The name to label the y-axis in the graph.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("YAXISLABEL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);  
		OptionBuilderExt.withDefault(DEFYLabel);
		options.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMNumBins);
		OptionBuilderExt.withDescription("Number of bins to create.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("BINS");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFNumBins);
		options.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMHistoryWinSizeRel);
		OptionBuilderExt.withDescription("History window for smoothing of heat values across bins: Number of elements (events or sequences) from previous bin to include" +
				" in current bin, as percentage [0,1] of step size.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("PERCENT");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFHistoryWinSizeRel);
		options.addOption(OptionBuilderExt.create());
			
		OptionBuilderExt.withLongOpt(PARAMMinToInclude);
		OptionBuilderExt.withDescription("Minimum occurrence (%) for state transition to display in graph");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("MININCL");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFMinInc);
		options.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMNormalized);
		OptionBuilderExt.withDescription("Flag for whether to normalize the frequences in the bins by the size of bins (if true), or use raw frequencies (if false)"); 
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("TRUE");
		options.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMPercentage);
		OptionBuilderExt.withDescription("Flag for whether to convert values in the bins to percentages (of total value summed across bins)" +
				" for each row (i.e., for each provided subset of sequences).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");
		options.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrWriteFile);
		OptionBuilderExt.withDescription("Flag for whether to write bin value data to a file.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("Flag");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("TRUE");
		options.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMDirectory);
		OptionBuilderExt.withDescription("The subdirectory to use for output heatmaps.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DIR");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("heatmaps");
		options.addOption(OptionBuilderExt.create());

		return options;
	}

	/**
	 * Default module constructor
	 */
	public StateTransGraph() {
		//The name of the input port should correspond to the name of the parameter in the file
		this.inPortDS = new ModuleInputPort(this, "Dataset", Dataset.class, true);

		this.inPorts.add(this.inPortDS);
	}

	/**
	 * @see org.ellatec.common.Module#getConfigOpts()
	 */
	@Override
	public OptionsExt getConfigOpts() {
		// A new options set is built on every call.
		return makeConfigOpts();
	}

	@Override
	public void setConfig(Configuration config) {
		this.config = config;
		
		paramStr = "State Graph Generation Parameters: ";

		// A missing flag turns the HMM step off rather than on.
		hmmp = config.getBoolean(PARAMHmm, false);
		
		// These have no fallback in this method. hmmGen, the graph loops and binning unbox them,
		// so the keys must be present when those steps run.
		numMaxStates = config.getInteger(PARAMMaxStates, null);
		repeat = config.getInteger(PARAMRepeat, null);
		nbIter = config.getInteger(PARAMNbIter, null);
		ylabel = config.getString(PARAMYLabel, "");
		paramStr += "Max number of states = " + numMaxStates + "; ";

        numTotalBins = config.getInteger(PARAMNumBins, null);
		paramStr += "Number of bins = " + numTotalBins + "; ";

		histWinSizeRel = config.getDouble(PARAMHistoryWinSizeRel, null); 
		paramStr += "  History % = " + histWinSizeRel + "; ";
		
		minInc = config.getInteger(PARAMMinToInclude,  null);
		paramStr += "  Min occurrence to display bin in graph = " + minInc + "; ";
		
        stateFileStr = config.getString(PARAMStrName, "");
		
		doNormalized = config.getBoolean(PARAMNormalized, false);
		paramStr += "  Normalize frequencies = " + doNormalized + "; ";

		doPercentage = config.getBoolean(PARAMPercentage, false);
		paramStr += "  Percentage values = " + doPercentage + "; ";
		
		writeValues = config.getBoolean(PARAMStrWriteFile, false);
		
		directory = config.getString(PARAMDirectory, null);

	}
	
	/**
	 * generate HMM
	 * @param ds dataset to use
	 */
	
	@SuppressWarnings("unchecked")
	public void hmmGen(Dataset ds) {
		// Any failure is only logged, and hmm keeps whatever had been selected before it, possibly
		// null.
		try {
            //preprocess dataset
			helper = new HmmIn(ds);
			
			HashMap<Integer, Double> avgBIC = new HashMap<Integer, Double>();
			HashMap<Integer, Hmm<ObservationString>> bestHmms = new HashMap<Integer, Hmm<ObservationString>>();
			for (int i = 1; i <= numMaxStates; ++i) {
				Hmm<ObservationString> localBest = null;
				double bicSum = 0;
				int success = 0;
				// At most TRY attempts per state count, stopping early once repeat valid models
				// exist. With repeat 10, a size that never yields a valid model still costs 200
				// training runs.
				for (int j = 0; j < TRY && success < repeat; ++j) {
					Hmm<ObservationString> tmp = randHmm(i);
					tmp = train(tmp);
					// Only models that pass isValid count toward the average and can become the
					// best of this size.
					if (isValid(tmp)) {
                        ++success;
						bicSum += bic(tmp);
						if (localBest == null ||
							bic(tmp) < bic(localBest)) {
							localBest = tmp;
						}
					}
				}
				// The average is over successful runs only. A size with no valid run records null
				// instead of a score.
				if (success != 0) {
					avgBIC.put(i, bicSum/success);
				} else {
					avgBIC.put(i, null);
				}
				bestHmms.put(i, localBest);
				// The model kept overall is the lowest-BIC model of the state count whose average
				// BIC is lowest so far, compared against the average recorded for the current
				// model's state count.
				if (hmm == null ||
					(avgBIC.get(i) != null && avgBIC.get(i) < avgBIC.get(hmm.nbStates()))) {
					hmm = localBest;
				}
			}
		} catch (Exception e) {
			Debug.println("WARNING HmmInit module threw an Exception while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
		}
	}

    /**
     * rand() wrapper. generate double sums to 1
     * @return an array of length nb, sums to 1
     */
    private double[] randgen(int nb) {
        double[] rand = new double[nb];
        double total = 0;
        for (int i = 0; i < nb; ++i) {
            //arbitrarily use a range that's not close to 0
            double tmp = r.nextDouble() + 0.1;
            rand[i] = tmp;
            total += tmp;
        }
        // Dividing by the total makes the entries sum to 1. For example, raw values 0.3 and 0.9
        // become 0.25 and 0.75. Because every raw value is at least 0.1, no entry is 0. nb of 0
        // yields an empty array.
        for (int i = 0; i < nb; ++i) {
            rand[i] /= total;
        }
        return rand;
    }

	/**
	 * @param nbStates number of states in HMM
	 * @return new random HMM
	 */
	private Hmm<ObservationString> randHmm(Integer nbStates) {
         double[] initState = null;
         double[][] stateTransition = new double[nbStates][nbStates];
         ArrayList<OpdfString> obDistrib = null;
        
         initState = randgen(nbStates);
         for (int i = 0; i < nbStates; ++i) {
             // Each row is its own distribution, so every state's outgoing transition
             // probabilities sum to 1.
             stateTransition[i] = randgen(nbStates);
         }
         obDistrib = new ArrayList<OpdfString>();
         for (int i = 0; i < nbStates; ++i) {
             // Each state gets a separate random emission distribution, sized to the number of
             // distinct values held by helper.
             obDistrib.add(new OpdfString(helper.getValues(), randgen(helper.getValues().size())));
         }
        
         return new Hmm<ObservationString>(initState, stateTransition, obDistrib);
	}

    /**
     * Train HMM using Baum-Welch algorithm.
     * @param hmm HMM to train
     * @return trained HMM
     */
    private Hmm<ObservationString> train(Hmm<ObservationString> hmm) {
            // Runs nbIter Baum-Welch iterations over the preprocessed sequences held by helper, so
            // helper must be set first.
            HmmLearn learner = new HmmLearn(hmm, nbIter, helper.getSeqs());
            return learner.getLearnedHmm();
    }

    /**
     * checks if given trained HMM is valid.
     * @param hmm Hmm to check
     * @return true if valid; false otherwise
     */
    private boolean isValid(Hmm<ObservationString> hmm) {
        // Only the initial and transition probabilities are checked for NaN; emission
        // distributions are not inspected.
        for (int i = 0; i < hmm.nbStates(); ++i) {
            if (Double.isNaN(hmm.getPi(i))) {
                return false;
            }
            for (int j = 0; j < hmm.nbStates(); ++j) {
                    if (Double.isNaN(hmm.getAij(i, j))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Given a HMM, compute Bayesian Information Criterion
     * bic=-2ln(P)+k*ln(N)
     * Where k is derived from the number of states and observation values,
     * and N is the total number of observations
     * @param hmm given HMM
     * @return BIC score
     */
    private double bic(Hmm<ObservationString> hmm) {
            // sum of log probabilities over all non-empty sequences
            int N = 0;
            double p = 0;

            for (ArrayList<ObservationString> seq : helper.getSeqs()) {
                    // N counts observations of every sequence, while empty sequences are skipped
                    // for the likelihood. If all sequences are empty, N is 0 and Math.log(0) is
                    // negative infinity.
                    N += seq.size();
                    if (seq.isEmpty()) {
                            continue;
                    }
                    // p is a sum of natural-log probabilities, at most 0, so -2p is non-negative.
                    p += hmm.lnProbability(seq);
            }
            // -2ln(P) + k*ln(N)
            return (-2 * p  +
                            ( (hmm.nbStates() * (helper.getValues().size() - 1) + hmm.nbStates()*hmm.nbStates()) * Math.log(N))
                    );
    }

    /**
     * Draw HMM as a .dot file and render it to PNG by running dot
     */
	void hmmDraw() {
		String name = "StateTransGraph_HMM";
		try {
			(new GenericHmmDrawerDot()).write(hmm, name.concat(".dot"));
			// "dot" is looked up on the executable search path.
			String[] command = { "dot", "-Tpng", name + ".dot", "-o", name + ".png" };
			Runtime runtime = Runtime.getRuntime();
			Process proc = runtime.exec(command);
			// Waiting lets dot finish writing the PNG before the process handle is destroyed.
			// Errors here are only logged, so graphing still goes ahead.
			proc.waitFor();
			proc.destroy();
		} catch (Exception e) {
			Debug.println("WARNING HmmDraw threw an Exception while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
		}
	}

	/** 
	 * Use HMM to generate most likely state sequence
	 * @param ds given dataset
	 * @throws ELLATECException
	 */
	public void findStateSeqs(Dataset ds) throws ELLATECException {
		this.stateSeqs = new Dataset();
		for (Sequence seq : ds) {
			List<ObservationString> oSeq = new ArrayList<ObservationString>();
			for (Event evt : seq) {
				oSeq.add(new ObservationString(evt.toString()));
			}
			// Finds the most likely hidden state path for this sequence with the Viterbi
			// algorithm.
			int[] stateSeq = hmm.mostLikelyStateSequence(oSeq);
			String str = "";
			if (stateSeq.length > 0) {
				str = "" + stateSeq[0];
			}
			// Joins state indices with ';'; for example, states 0, 2, 2 give "0;2;2".
			for (int i = 1; i < stateSeq.length; ++i) {
				str += ";" + stateSeq[i];
			}
			// Sequences with no states are dropped, so stateSeqs can hold fewer sequences than the
			// input.
			if (str.length() > 0) {
				this.stateSeqs.addSequence(new Sequence(seq.getName(), str, ";", ",", null, null));
			}
		}
	}
	
    /**
     * Output state transition graphs
     * @throws IOException
     * @throws ELLATECException
     */
    @SuppressWarnings("unchecked")
	public void outputGraph() throws ELLATECException, IOException {
    	//generate all possible state "sequences"
    	this.states = new HashSet<String>();    	
    	// The distinct event strings across all state sequences are the states, whether they come
    	// from the HMM or directly from the input.
    	for (Sequence curr : this.stateSeqs) {
    		for (Event ev : curr) {
    			this.states.add(ev.toString());
    		}
    	}
    	
    	SeqPatResults patterns = new SeqPatResults(this.stateFileStr, "All possible length 2 permutations of events in the dataset.",
    									"Most likely HMM state sequences/sequences");
    	
    	// All ordered pairs, including self transitions, become patterns. For example, 3 states
    	// give 9 patterns.
    	for (String sone : this.states) {
    		for (String stwo : this.states) {
    			patterns.addResult(new SeqPattern(new Sequence("", sone + ";" + stwo, ";", ",", null, null), 0, 0));
    		}
    	}
    	
    	outputGraph(this.states, patterns);
    }
    
    /**
     * Given a specified set of sequences and a set of state "sequences" 
     * (for graphs for distributions of state transitions), create the state graphs
     * @param rstates
     * @param patterns
     * @throws ELLATECException
     * @throws IOException
     */
	public void outputGraph(Set<String> rstates, SeqPatResults patterns) throws ELLATECException, IOException {
		//Check to make sure configuration parameters have been validly set
		if (this.config == null) {
			// setConfig must run first, because every option used below comes from it.
			throw new ELLATECException("ERROR in StateTransGraph.outputHeatMap():  No configuration set.");
		}	
		
		// The given set replaces this.states, and stateGraphs draws one chart per member.
		this.states = rstates;
		Debug.println("Building state transition graphs for the given set of patterns \"" + patterns.getShortName() + 
									"\" and dataset \"" + this.stateSeqs.getName(), Debug.normalLevel); 
		 
		File dir = null;
		if ((this.directory != null) && (!this.directory.isEmpty())) {
			dir = new File(this.directory);
			dir.mkdir();
		}
		
		try {
		// The values file is named after the graph name. Its header has one column per configured
		// bin, matching the rows from writeBins.
		if (this.writeValues) {
			this.writer = new BufferedWriter(new FileWriter(new File(dir, stateFileStr + "_bins.csv")));
			writeHdr(this.numTotalBins);
		}

		//maps each state transition to its vector of bin values
		this.pbValues = new HashMap<String, Vector<Double>>();
		
		//for all of the possible patterns
		for (SeqPattern curPattern : patterns) {
			Debug.println("Pattern: " + curPattern.toString(), Debug.verboseLevel);

			int matchCount = 0;
			
			Vector<Double> transCounts = null; 
			Vector<Double> occurrenceCounts = null;
			Vector<Double> binCounts = null;
			Vector<Double> percentValues = null;
			
			List<Vector<SubseqBin>> binsIn = getBinsWithinSeq(this.stateSeqs);
						
			occurrenceCounts = getBinValuesWithinSeq(binsIn, curPattern);
				
			binCounts = SeqBinCntr.getTotalBinSizes(binsIn);
			
			// Chooses the series that is graphed. Raw occurrence counts are still written to the
			// file either way.
			if (this.doNormalized) {
				transCounts = SeqBinCntr.getIFreqNorm(binsIn, curPattern);    							
			}
			else {
				transCounts = occurrenceCounts;
			}
			 
			Debug.println("    Bin values: " + occurrenceCounts, Debug.verboseLevel);
			writeBins(occurrenceCounts, "Occurrence Counts", curPattern, this.stateSeqs);
			writeBins(	binCounts, "Bin Sizes", curPattern, this.stateSeqs);
			if (this.doNormalized) {
				Debug.println("    Norm freq" + transCounts, Debug.verboseLevel);
				writeBins(transCounts, "Normalized Occurrence", curPattern, this.stateSeqs);
			}
			
			// matchCount is used only for the debug message.
			matchCount += (int)Math.round(SeqBinCntr.sumAcrossBins(occurrenceCounts));
			Debug.println("    Total matches: " + matchCount, Debug.verboseLevel);

			// Each bin is divided by the row total across bins, and the result replaces the values
			// that are graphed.
			if (this.doPercentage) {
				percentValues = SeqBinCntr.divideBins(transCounts, SeqBinCntr.sumAcrossBins(transCounts), true);
				transCounts = percentValues;
				writeBins(percentValues, "Percent Occurrence", curPattern, this.stateSeqs);
			}
			
			writeBins(transCounts, "TransitionValues", curPattern, this.stateSeqs);
			
			//make hash of this.states to vec of bins
			this.pbValues.put(curPattern.toStr("", "", ",", ";"), transCounts);
		}
		
		//now make the bar-graph
		stateGraphs();
		} finally {
			// Cleared so writeHdr and writeBins do nothing until outputGraph opens a new writer.
			if (this.writer != null) {
				this.writer.close();
				this.writer = null;
			}
		}
	}
	
	 /**
	  * Draws one bar chart per state, saved as stateFileStr_state. It needs pbValues filled by
	  * outputGraph first.
	  */
	 public void stateGraphs() { 
		for (String state : this.states) {
			DefaultCategoryDataset jdata = new DefaultCategoryDataset(); 
			for (String other : this.states) {
				for (int i = 0; i < this.numTotalBins; i++) {
					// minInc is a percentage, so the default 10 becomes a threshold of 0.1.
					float min = this.minInc;
					min /= 100.0;
					
					//incoming transitions above the axis, outgoing transitions below it
					jdata.setValue((double) this.pbValues.get(other + ";" + state).get(i), other , (i + 1) + "");
					// Outgoing transitions (state to other) are negated into a separate "_down"
					// series, so they hang below the axis.
					jdata.setValue(-1.0 * (double) this.pbValues.get(state + ";" + other).get(i), other + "_down", (i + 1) + "");
					// setValue with the same row and column keys replaces the bar, so values under
					// the threshold are drawn as 0. The test uses the positive value even for the
					// negated series.
					if (this.pbValues.get(other + ";" + state).get(i) < min) {
						jdata.setValue((double) 0, other , (i + 1) + "");
					}
					if (this.pbValues.get(state + ";" + other).get(i) < min) {
						jdata.setValue((double) 0, other + "_down" , (i + 1) + "");
					}
				}
			}
				
			JFreeChart chart = ChartFactory.createBarChart(
					stateFileStr,
			    "Time",               // Domain axis label
			    ylabel,              // Range axis label
			    jdata,               // Category Plot Data
			    PlotOrientation.VERTICAL, //Plot Orientation
			    true,                 // Show legend
			    true,                 // Use tooltips
			    false                 // Configure chart to generate URLs?
			    );
			
			CategoryPlot plot = chart.getCategoryPlot();
			BarRenderer barRenderer = (BarRenderer) plot.getRenderer();
			CategoryItemRenderer renderer =  barRenderer;
				
			HashMap<String, Integer> stateSeries = new HashMap<String, Integer>();
			
			// Legend item i is taken to be series i, which holds while every series is shown in
			// the legend.
			LegendItemCollection collection = renderer.getLegendItems();
			for (int i = 0; i < collection.getItemCount(); i++) {
				stateSeries.put(collection.get(i).getLabel(), i);
			}

			//give each "_down" series the colour of its matching series and hide it from the legend
			for (int i = 0; i < collection.getItemCount(); i++) {
				String str = collection.get(i).getLabel() + "_down";
				
				if (stateSeries.containsKey(str)) {
					int series = stateSeries.get(str);
					// Colour must be copied after the chart exists, because the renderer assigns
					// series paints itself.
					renderer.setSeriesPaint(series, renderer.getSeriesPaint(i));
					renderer.setSeriesVisibleInLegend(series, false, false);
				}
			}
		    ChartRenderingInfo info = null;
			try {
				info = new ChartRenderingInfo(new StandardEntityCollection());
				// The image is rendered only to fix the 750x600 size for saving. A failure for one
				// state is printed and the next state is still drawn.
				BufferedImage chartImage = chart.createBufferedImage(750, 600, info);
				File f = new File((this.directory != null && !this.directory.isEmpty()) ? this.directory : null, stateFileStr + "_" + state + ".png");
				ChartUtilities.saveChartAsPNG(f, chart, chartImage.getWidth(), chartImage.getHeight());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Write the header line of the bin values file
	 * @param numBins
	 * @throws IOException
	 */
	protected void writeHdr(Integer numBins) throws IOException {	
		if (this.writer == null) {
			return;
		}
		
		this.writer.write("Pattern");
		this.writer.write(this.colDelim + "Dataset");
		this.writer.write(this.colDelim + "Type of Bin Values");
		// Without a bin count, the header ends in a single "Bins:" column. With 2 bins, the header
		// reads Pattern,Dataset,Type of Bin Values,Bin 1,Bin 2.
		if (numBins != null) {
			for (int i = 0; i < numBins; i++) {
				int binNum = i + 1;
				this.writer.write(this.colDelim + "Bin " + binNum);
			}
		} else {
			this.writer.write(this.colDelim + "Bins:");
		}
		this.writer.write(System.getProperty("line.separator"));
	}	
	
	/**
	 * Write one line of bin values to the bin values file
	 * @param values
	 * @param valType
	 * @param pat
	 * @param data
	 * @throws IOException
	 */
	protected void writeBins(Vector<Double> values, String valType, SeqPattern pat, Dataset data) throws IOException {	
		if (this.writer == null) {
			return;
		}
		
		// Each row has the pattern, dataset name and value type, then one column per bin value,
		// following writeHdr's layout.
		this.writer.write(pat.toStr("", "", ":", " -> "));
		this.writer.write(this.colDelim + data.getName());
		this.writer.write(this.colDelim + valType);
		for (Double curVal : values) {
			this.writer.write(this.colDelim + curVal);
		}
		this.writer.write(System.getProperty("line.separator"));
	}	
	
	protected Vector<Double> getBinValuesWithinSeq(List<Vector<SubseqBin>> binsIn, SeqPattern curPattern) throws ELLATECException {
		Vector<Double> occurrenceCounts; 
			occurrenceCounts = SeqBinCntr.getIFreq(binsIn, curPattern);
		return occurrenceCounts;
	}
	
	/**
	 * Split each sequence of the dataset into bins
	 * @param data
	 * @return the bins of each sequence
	 * @throws ELLATECException
	 */
	protected List<Vector<SubseqBin>> getBinsWithinSeq(Dataset data) throws ELLATECException  {
		// Holds one vector of bins per sequence, in the dataset's iteration order.
		List<Vector<SubseqBin>> binsIn = new ArrayList<Vector<SubseqBin>>(); //consists of m bins for each of n seqs
	
		SubseqBinner binner = new SubseqBinner();
	
		//Create the set of bins for each sequence
		for( Sequence curSeq : data ) {
			Vector<SubseqBin> curBins = null;
				// Each sequence is split into numTotalBins bins, with histWinSizeRel passed
				// through as the history window fraction.
				curBins = binner.getNBins(curSeq, this.numTotalBins, this.histWinSizeRel);
			binsIn.add(curBins);
		}
	
		return binsIn;
	}

	@Override
	protected void resetState() {
		//Reset all working variables
		//File output such as writer is closed and set to null directly in outputGraph()
		this.hmm = null;
		this.helper = null;
	    this.stateSeqs = null;
	    this.states = null;
	    this.pbValues = null;
	}

	@Override
	protected Boolean runAlg() {
		if( ! this.checkInputs() ) {
			Debug.println("WARNING Cancelling execution of " + this.getName() + "(" + this.getDefName() + ") module.", Debug.quietLevel);
			return false;
		}

		try {
			Dataset ds = (Dataset) this.inPortDS.getData();
			if (this.hmmp) {
				//create HMM, draw HMM, and find sequences of the most likely state transitions
				hmmGen(ds);
				if (hmm == null) {
					throw new ELLATECException("ERROR in StateTransGraph.runAlg():  No valid HMM could be generated.");
				}
				// The HMM is drawn before state sequences are computed; both steps need hmm to be
				// non-null.
				hmmDraw();
				findStateSeqs(ds);
			
			} else {
				// Without an HMM, each input event is itself treated as a state.
				this.stateSeqs = ds;
			}
			//then draw the graphs
			outputGraph();
			
		} catch (IOException e) {
			Debug.println("WARNING " +  this.getName() + "(" + this.getDefName() + ") module " +
					"threw an IOException while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		
		} catch (ELLATECException e) {			
			Debug.println("WARNING " + this.getName() + "(" + this.getDefName() + ") module " +
					"threw a ELLATECException while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		} 
		//All good if get here
		
		//Check to ensure that outputs are valid and return result of that check
		if (! this.checkOutputs() )
			return false;

		//normal output
		return true;
	}

	/**
	 * This is a visualization module; it has no default input port.
	 */
	@Override
	public ModuleInputPort getDefInPort() {
		return null;
	}

	/** This is a visualization module, and as such there is no output port (the visualization is saved to a file).
	 * @see org.ellatec.common.AbstractDataModule#getDefOutPort()
	 */
	@Override
	public ModuleOutputPort getDefOutPort() {
		return null;
	}

}
