/*
 * Ranks sequence patterns by how well their binned occurrence separates two or more classes of
 * sequences, and stores an information-gain score for each pattern in a copy of the pattern
 * results. runAlg builds a DSPartition from the input ports, or takes one directly, and passes it
 * to calcMeasure. calcMeasure walks the patterns and calls calcIG for each one, which combines
 * class entropy from calcEntropy, bin-conditional entropy from calcEntConditional and an optional
 * normalization factor. Bins are taken either within each sequence or across the ordered sequences
 * of the full dataset, chosen by withinSeq. The binning fields are filled by setConfig, which must
 * therefore run before calcMeasure; when enabled, bin counts go to a CSV file through a writer
 * that exists only while calcMeasure runs.
 */
package org.ellatec.app.module;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.configuration.Configuration;
import org.ellatec.binning.SeqBinCntr;
import org.ellatec.binning.SeqBinner;
import org.ellatec.binning.SubseqBin;
import org.ellatec.binning.SubseqBinner;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.DSPartition;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * EllaTec Information Gain (based on temporal distance separation measure) module:
 * 
 * Multi-Group (D)TIPS  Information Gain (IG-DTIPS) based on the temporal 
 * Distance Separation Measure (DSM) used in Detecting Temporal Interaction 
 * Patterns (DTIPS) to separate 2+ classes of sequences.  Can be applied to 
 * patterns in term of location within an single sequence (e.g., identifying the 
 * top 5 patterns that correlate most strongly with specific locations within the 
 * sequence in question) or location across a series of sequences (e.g., 
 * identifying the top 5 patterns that correlate most strongly with when/where 
 * those sequences turn up).
 * 
 */
public class IGGroupsTemporal extends AbstractDataModule{

	/**
	 * Full dataset input; runAlg only reads it when no partition arrives on inPortDSPart.
	 */
	protected ModuleInputPort inPortDS;
	protected ModuleInputPort inPortPat;
	/**
	 * The constructor fills this with DEFMaxSubsets ports named Subset1 upward, and each connected
	 * port becomes one class.
	 */
	protected ArrayList<ModuleInputPort> inPortSubsets = new ArrayList<ModuleInputPort>();
	/**
	 * When this port carries data it takes precedence over the dataset and subset ports.
	 */
	protected ModuleInputPort inPortDSPart;
	protected ModuleOutputPort outPort;

	/**
	 * Read only by the constructor, so it sets how many subset ports each new instance gets (10 as
	 * declared).
	 */
	protected static int DEFMaxSubsets = 10;

	/**
	 * Configuration keys read by setConfig and documented by makeConfigOpts.
	 */
	public static final String PARAMNumBins = "ig.timedsm.numbins";
	/**
	 * When set, step size wins over the bin count in both binning methods, because
	 * getBinsWithinSeq and getBinsAcrossSeq test stepSize first.
	 */
	public static final String PARAMStepSize = "ig.timedsm.stepsize";
	/**
	 * Read as a double and passed unchanged to both binners as histWinSizeRel.
	 */
	public static final String PARAMHistoryWinSizeRel = "ig.timedsm.history.winsize";
	/**
	 * A missing or negative value means every pattern is scored; otherwise only the first N in
	 * iteration order are.
	 */
	public static final String PARAMMaxPats = "ig.timedsm.maxpatterns";
	public static final String PARAMWithinSeq = "ig.timedsm.withinseq";
	public static final String PARAMStrSortKey = "ig.timedsm.seqsort.key";
	/**
	 * Passed unchanged to SeqBinner as its grouping key, so it only affects across-sequence bins.
	 */
	public static final String PARAMStrGroupKey = "ig.timedsm.seqtimegroup.key";
	/**
	 * When true, calcMeasure opens the CSV file that writeHdr and writeBins fill.
	 */
	public static final String PARAMStrWriteFile = "ig.timedsm.savebins";
	/**
	 * Metadata key under which each pattern's score is stored in the output results.
	 */
	public static final String PARAMStrIGKey = "ig.timedsm.igkey";
	
	//defaults
	public static final String DEFNumBins = "5";
	public static final String DEFHistoryWinSizeRel = "0.0";
	public static final String DEFMinInc = "0";
	public static final String DEFKeyIG = "DTIPS_InfoGain";
	public static final String DEFOutFilenameBase = "results_DTIPS_InfoGain";
	
	/**
	 * Summary of the active parameters, rebuilt by setConfig and appended to the result set's
	 * description.
	 */
	protected String paramStr = null;
	/**
	 * Bin count used when stepSize is null; calcIGBestNumBins overwrites it temporarily while
	 * scanning bin counts and restores it afterwards.
	 */
	protected Integer numTotalBins = null;
	protected Integer stepSize = null;
	protected Double histWinSizeRel = null;
	protected Integer minInc = null;
	protected String seqSortKey = null;
	protected String seqGroupKey = null;
	protected Boolean withinSeq = null;
	/**
	 * limitResults and maxResults are always set together by setConfig, so the loop in calcMeasure
	 * can test both without null checks.
	 */
	protected Boolean limitResults = null;
	protected Integer maxResults = null;
	protected String keyIGStr = null;
	protected Boolean writeValues = null;
	protected String colDelim = ",";
	protected Boolean calcBestNumBins = false;	//use with written outputs - calculates each pattern's info gain based on different #s of bins, writes all IG figures to file
	
	/**
	 * setConfig never assigns this, so NONE (a factor of 1) applies unless a caller sets it
	 * directly.
	 */
	protected IGNormType norm = IGNormType.NONE;	//normalization technique for info gain calculation
	/**
	 * minNumBins and maxNumBins bound an inclusive scan: with 1 and 20, calcIGBestNumBins
	 * evaluates calcIG twenty times per pattern.
	 */
	protected Integer minNumBins = 1;	//minimum number of bins for calculating best number of bins
	protected Integer maxNumBins = 20;	//maximum number of bins for calculating best number of bins
	
	/**
	 * Null except between the open and the close in calcMeasure; writeHdr and writeBins do nothing
	 * while it is null, so their calls inside the calculation methods only produce output during a
	 * calcMeasure run with writeValues set.
	 */
	Writer writer = null;
	
	/**
	 * Selects the divisor for information gain: NONE divides by 1, QUINLAN by the entropy of the
	 * bin and occurrence split over the full dataset, and DEMANTARAS by the joint entropy of bin,
	 * occurrence and class.
	 */
	public enum IGNormType {
		NONE("None"),
		QUINLAN("Quinlan"),
		DEMANTARAS("deMantaras");
		
		private String name;
		
		private IGNormType(String name) {
			this.name = name;
		}
		
	}
	
	/**
	 * Generate a EllaTec-format options object for this module that documents
	 * the configuration options to the module, including default values and 
	 * usage strings. 
	 *  
	 * @return Valid EllaTec options object representing configurations
	 * for this module.
	 */
	public static OptionsExt makeConfigOpts() {
		// Each block below sets attributes on the static builder and ends with create(), so the
		// calls for one option are not interleaved with another's.
		OptionsExt configOpts = new OptionsExt();
		
		//Secondary sort key
		OptionBuilderExt.withLongOpt(IGGroupsTemporal.PARAMStrSortKey);
		OptionBuilderExt.withDescription("The sequence metadata key to use in sorting sequences " +
				"in the dataset (i.e., in calculating bins, sequences will be ordered by the " +
				"corresponding metadata).  Only applicable for across sequence calculations.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEYNAME");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		configOpts.addOption(OptionBuilderExt.create());
		
		//time-division key
		OptionBuilderExt.withLongOpt(IGGroupsTemporal.PARAMStrGroupKey);
		OptionBuilderExt.withDescription("The sequence metadata key that defines groupings along " +
				"the x (time) axis for which bins will not cross boundaries (i.e., in calculating " +
				"bins, any time the value of the given metadata changes, a new bin will be started).  " +
				"Only applicable for across sequence calculations.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEYNAME");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		configOpts.addOption(OptionBuilderExt.create());
		
		//Number of bins
		OptionBuilderExt.withLongOpt(IGGroupsTemporal.PARAMNumBins);
		OptionBuilderExt.withDescription("Number of bins to create (determines step size for binning).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("BINS");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(IGGroupsTemporal.DEFNumBins);
		configOpts.addOption(OptionBuilderExt.create());
		
		//Step size
		OptionBuilderExt.withLongOpt(IGGroupsTemporal.PARAMStepSize);
		OptionBuilderExt.withDescription("Step size for binning:  Number of new elements (events or sequences) " +
				"included in each bin. NOTE: Overrides " + IGGroupsTemporal.PARAMNumBins + "parameter.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STEP");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		configOpts.addOption(OptionBuilderExt.create());
		
		//History window
		OptionBuilderExt.withLongOpt(IGGroupsTemporal.PARAMHistoryWinSizeRel);
		OptionBuilderExt.withDescription("History window for smoothing of heat values across bins: " +
				"Number of elements (events or sequences) from previous bin to include in current " +
				"bin, as percentage [0,1] of step size.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("PERCENT");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(IGGroupsTemporal.DEFHistoryWinSizeRel);
		configOpts.addOption(OptionBuilderExt.create());
		
		//Number of patterns/heatmaps
		OptionBuilderExt.withLongOpt(IGGroupsTemporal.PARAMMaxPats);
		OptionBuilderExt.withDescription("Limit on number of patterns (by ordering within result set) " +
				"for which to produce a heatmap. No limit used if not specified.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INTEGER");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		configOpts.addOption(OptionBuilderExt.create());
		
		//within vs across sequences
		OptionBuilderExt.withLongOpt(IGGroupsTemporal.PARAMWithinSeq);
		OptionBuilderExt.withDescription("Flag for whether x-axis corresponds to location within sequence " +
				"(if true), or else x-axis corresponds to location across a series of sequences (if false)");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("TRUE");
		configOpts.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(IGGroupsTemporal.PARAMStrWriteFile);
		OptionBuilderExt.withDescription("Flag for whether to write bin value data to a file.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("Flag");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");
		configOpts.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(IGGroupsTemporal.PARAMStrIGKey);
		OptionBuilderExt.withDescription("The metadata key to use for associating calculated information gain values with results");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEYNAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(IGGroupsTemporal.DEFKeyIG);
		configOpts.addOption(OptionBuilderExt.create());
		
		return configOpts;
	}

	/**
	 * Constructor
	 */
	public IGGroupsTemporal() {
		//add in ports
		inPortDS = new ModuleInputPort(this, "Dataset", Dataset.class, false);
		// Ports are registered in a fixed order: dataset, patterns, the subset ports, then
		// partition; only the patterns port is created with the true flag.
		inPorts.add(inPortDS);

		inPortPat = new ModuleInputPort(this, "Patterns", SeqPatResults.class, true);
		inPorts.add(inPortPat);

		for (int i=1; i <= DEFMaxSubsets; i++) {
			String curName = "Subset" + i;
			ModuleInputPort curPort = new ModuleInputPort(this, curName, Dataset.class, false);
			inPortSubsets.add(curPort);
			inPorts.add(curPort);
		}
		inPortDSPart = new ModuleInputPort(this, "Partition", DSPartition.class, false);
		inPorts.add(inPortDSPart);

		outPort = new ModuleOutputPort(this, "RankedPatterns", SeqPatResults.class);
		outPorts.add(outPort);
	}
	
	@Override
	public OptionsExt getConfigOpts() {
		return makeConfigOpts();
	}

	@Override
	public void setConfig(Configuration config) {
		// Stores config for the null check in calcMeasure, then restarts paramStr so that repeated
		// calls do not pile up text.
		this.config = config;
		
		paramStr = "Information Gain (Temporal DSM) Parameters: ";

		// numTotalBins and stepSize both stay null when their keys are absent; binning later
		// throws if both are null.
		numTotalBins = config.getInteger(PARAMNumBins, null);
		if (numTotalBins != null) {
			String paramStr = this.paramStr;
			this.paramStr = paramStr + "Number of bins = " + numTotalBins + "; ";
		}
		
		stepSize = config.getInteger(PARAMStepSize, null);
		if (stepSize != null) {
			String paramStr = this.paramStr;
			this.paramStr = paramStr + "Bin step size = " + stepSize + "; ";
		}
		
		// Stays null when the key is missing, and that null goes straight to the binners.
		histWinSizeRel = config.getDouble(PARAMHistoryWinSizeRel, null);
		String paramStr = this.paramStr;
		this.paramStr = paramStr + "  History % = " + histWinSizeRel + "; ";
		
		maxResults = config.getInteger(PARAMMaxPats, null);
		// The MAX_VALUE fallback keeps maxResults a usable number even though limitResults already
		// skips the check.
		if (maxResults == null || maxResults < 0) {
			limitResults = false;
			maxResults = Integer.MAX_VALUE;
		}else {
			limitResults = true;
			paramStr = this.paramStr;
			this.paramStr = paramStr + "  Maximum number of patterns/heatmaps = " + maxResults + "; ";
		}
		
		//group key
		seqGroupKey = config.getString(PARAMStrGroupKey, null);
		paramStr = this.paramStr;
		this.paramStr = paramStr + "  MD key defining X-axis breaks/groups = " + seqGroupKey + "; ";
		
		// Defaults to across-sequence mode when the key is absent.
		withinSeq = config.getBoolean(PARAMWithinSeq, false);
		String paramStr2 = this.paramStr;
		this.paramStr = paramStr2 + "  Calculated Within (vs. Across) Sequences = " + withinSeq + "; ";
		
		seqSortKey = config.getString(PARAMStrSortKey, null);
		if (seqSortKey != null) {
			String paramStr3 = this.paramStr;
			this.paramStr = paramStr3 + "  MD key for ordering sequences = " + seqSortKey + "; ";
		}
		
		// Stays null if unset; calcMeasure uses it as the key for every pattern's score.
		keyIGStr = config.getString(PARAMStrIGKey, null);
		
		writeValues = config.getBoolean(PARAMStrWriteFile, false);
		
	}
	
	public SeqPatResults calcMeasure(SeqPatResults patterns, DSPartition dsPart, Configuration config) throws ELLATECException, IOException {
		// A null config keeps whatever setConfig stored earlier; the two-argument version still
		// fails if no configuration was ever set.
		if(config != null) {
			setConfig(config);
		}
		return calcMeasure(patterns, dsPart);
	}
	

	/**
	 * Calculate multi-group DSM measure
	 * @param patterns
	 * @param dsPart
	 * @return Results with measured D-TIPS separation values
	 * @throws ELLATECException
	 */
	public SeqPatResults calcMeasure(SeqPatResults patterns, DSPartition dsPart) throws ELLATECException, IOException {
		// Without a configuration the binning fields and the score key would all be unset.
		if (this.config == null) {
			throw new ELLATECException("ERROR in " + getName() + "(" + getDefName() + ") module:  No configuration set.");
		}
		
		//get datasets
		Dataset ds = dsPart.getFullDataset();
		// The subsets are only used for the log line here; each calculation method re-reads the
		// partitions itself.
		ArrayList<Dataset> subsets = new ArrayList<Dataset>(dsPart.getAllPartitions().values());
		
		Debug.println("Calculating D-TIPS Information Gain measure for the given set of patterns \"" + patterns.getShortName() + 
				"\" and dataset \"" + ds.getName() + "\" with " + subsets.size() + " subsets.", Debug.normalLevel);

		//start new results set
		SeqPatResults gainSet = patterns.deepCopy();
		gainSet.clear();
		gainSet.setGenDescription(patterns.getGenDescription() + "; " + paramStr);
		
		//generate bins across sequences
		Vector<Vector<Sequence>> binsAcross = new Vector<Vector<Sequence>>();
		// These bins only size the CSV header; calcEntConditional and the normalization methods
		// rebin on every call.
		if (!withinSeq) {
			binsAcross = getBinsAcrossSeq(ds);
		}
		
		//check limit on number of patterns
		int patNum = 0;

		//write file if needed
		if (writeValues) {
			//Create File
			String filename = IGGroupsTemporal.DEFOutFilenameBase + "-" + ds.getName() + "-igtdsm_bins.csv";
			// The name is relative, so the file is created in the working directory, and
			// FileWriter truncates any existing file of that name.
			writer = new BufferedWriter(new FileWriter(filename));
			
			// Header width prefers the configured bin count, then the number of across-sequence
			// bins; within-sequence mode without a count gets a single placeholder column.
			if(numTotalBins != null) {
				writeHdr(numTotalBins);
			}else if(!withinSeq) {
				writeHdr(binsAcross.size());
			}else {
				writeHdr(null);
			}
		}
		
		Debug.printPrefix(Debug.quietLevel);
		//calculate measure for each pattern
		Debug.print("Calculating info gain for each pattern:", Debug.quietLevel);
		for (SeqPattern curPattern : patterns) {
			// patNum counts processed patterns, so with a limit of 5 only the first five are
			// scored; the rest are left out of gainSet rather than scored zero.
			if (limitResults && patNum >= maxResults) {
				break;
			}
			Debug.println("Pattern: " + curPattern.toString(), Debug.verboseLevel);
			
			Double infoGain = new Double(0);
			// setConfig never sets calcBestNumBins, so the single-count path runs unless a caller
			// changes the field.
			if (calcBestNumBins) {
				infoGain = calcIGBestNumBins(curPattern, dsPart);
			}else {
				infoGain = calcIG(curPattern, dsPart);
			}
			
			//update results object
			MetaData dData = patterns.getResultFeatures(curPattern);
			dData.put(keyIGStr, infoGain);
			
			gainSet.addResult(curPattern, dData);
			
			patNum++;
			Debug.print(".", Debug.quietLevel);
		}
		Debug.println(Debug.quietLevel);
		
		//Close Writer
		if(writer != null) {
			// Resetting to null after closing keeps later writeBins calls, outside calcMeasure,
			// from touching a closed stream.
			writer.close();
			writer = null;
		}
		
		return gainSet;
	}
	
	/**
	 * Scans every bin count from minNumBins to maxNumBins by overwriting numTotalBins and
	 * rerunning calcIG, then returns the highest score. The scan only changes the binning when
	 * stepSize is null, since both binning methods use stepSize first.
	 */
	protected Double calcIGBestNumBins(SeqPattern pattern, DSPartition dsPart) {
		Double bestIG = new Double(0);
		int bestNumBins = 1;
		Integer origNumBins = numTotalBins;
		Vector<Double> igValsByBin = new Vector<Double>();
		
		for (int curNumBins = minNumBins; curNumBins <= maxNumBins; curNumBins++) {
			numTotalBins = curNumBins;
			Double curIG = calcIG(pattern, dsPart);
			// The strict comparison keeps the smallest count on ties; if no count scores above 0,
			// bestNumBins stays 1 and 0 is returned.
			if (curIG > bestIG) {
				bestIG = curIG;
				bestNumBins = curNumBins;
			}
			igValsByBin.add(curIG);
		}
		
		//write to file
		Vector<Double> bestIGVector = new Vector<Double>();
		// The row holds the best count as a double followed by its score, for example [4.0, 0.31].
		bestIGVector.add(new Double(bestNumBins));
		bestIGVector.add(bestIG);
		// Write failures are printed and ignored so that the score is still returned.
		try {
			writeBins(bestIGVector, "Best Number of Bins for IG", "Best num bins = " + bestNumBins + "; Best IG = " + bestIG, pattern, dsPart.getFullDataset());
			writeBins(igValsByBin, "IG By Bin Size", "", pattern, dsPart.getFullDataset());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//reset bin values
		numTotalBins = origNumBins;
		
		return bestIG;
	}
	
	/**
	 * Calculate Information Gain for a given pattern and bin set
	 * @param pattern
	 * @param dsPart
	 * @return Normalized information gain
	 */
	protected Double calcIG(SeqPattern pattern, DSPartition dsPart) {
		//Get total entropy of system
		Double entAll = calcEntropy(dsPart);
		
		//Get conditional entropy of each bin
		Double entCond = calcEntConditional(pattern, dsPart);
		
		//Calculate normalization factor
		Double normFactor = calcNormFactor(norm, pattern, dsPart); 
		
		//Calculate information gain
		Double igVal = (entAll - entCond)/normFactor;
		
		String binString = "Pattern = " + pattern.toStr("", "", ";", " -> ");
		binString = binString + ";  Num bins = " + numTotalBins;
		binString = binString + ";  H = " + entAll;
		binString = binString + ";  HCond = " + entCond;
		binString = binString + ";  IG = " + (entAll - entCond);
		binString = binString + ";  Norm factor = " + normFactor;
		binString = binString + ";  Norm IG = " + igVal;
		
		return igVal;
	}
	
	/**
	 * Computes the entropy of the class given bin and occurrence: for each bin, the class entropy
	 * inside its occurrence cell and inside its non-occurrence cell, each weighted by that cell's
	 * share of all data.
	 */
	protected Double calcEntConditional(SeqPattern pattern, DSPartition dsPart) {
		Double ent = new Double(0);
		try {
			
			//get binned dataset(s)
			Vector<Vector<Sequence>> binsAcross = new Vector<Vector<Sequence>>();
			// Across mode bins the full dataset once and then filters those bins per class, so
			// every class shares the same bin boundaries.
			if (!withinSeq) {
				binsAcross = getBinsAcrossSeq(dsPart.getFullDataset());
			}
			ArrayList<Dataset> subsets = new ArrayList<Dataset>(dsPart.getAllPartitions().values());
			
			//get occurrence values for each class
			ArrayList<Vector<Double>> occurByClass = new ArrayList<Vector<Double>>(subsets.size());
			ArrayList<Vector<Double>> nonOccurByClass = new ArrayList<Vector<Double>>(subsets.size());
			ArrayList<Vector<Double>> binsizeByClass = new ArrayList<Vector<Double>>(subsets.size());
			int matchCount = 0;
			//DSM separation method
			for (int c=0; c < subsets.size(); c++) {
				Dataset curData = subsets.get(c);
				
				//WITHIN SEQ: track total elements or seqs 
				//-Get binmatches for in-seq cases
				//ACROSS SEQ: track total seqs that contain hit vs don't at each interval
				//-intersection:  convert bins to datasets - find # seqs with patmatches and # seqs w/o in each set
				Vector<Double> occurCounts = null;
				Vector<Double> binCounts = null;
				//occurrence counts
				if (withinSeq) {
					List<Vector<SubseqBin>> binsIn = getBinsWithinSeq(curData);
					occurCounts = getBinValuesWithinSeq(binsIn, pattern);
					binCounts = SeqBinCntr.getTotalBinSizes(binsIn);
				}else {
					Vector<Vector<Sequence>> filteredBinsAcross = filterBinsByDS(binsAcross, curData);
					occurCounts = getBinValuesAcrossSeq(filteredBinsAcross, pattern);
					binCounts = SeqBinCntr.getSeqBinSizes(filteredBinsAcross);
				}
				occurByClass.add(occurCounts);
				binsizeByClass.add(binCounts);
				
				//non occurrence counts
				Vector<Double> nonOccurCounts = SeqBinCntr.subtractBins(binCounts, occurCounts);
				nonOccurByClass.add(nonOccurCounts);
				Debug.println("    Bin values: " + occurCounts, Debug.verboseLevel);
				//Write to file
				writeBins(occurCounts, "Occurrence Counts", "Conditional Entropy for IG", pattern, curData);
				writeBins(binCounts, "Bin Sizes", "Conditional Entropy for IG", pattern, curData);
				
				//number of hits
				matchCount = matchCount + ((int) Math.round(SeqBinCntr.sumAcrossBins(occurCounts)));
				Debug.println("    Total matches: " + matchCount, Debug.verboseLevel);
			}
			
			// These are element-wise sums over classes; in across mode every class vector has the
			// same length because filterBinsByDS keeps empty bins.
			Vector<Double> occurTotal = SeqBinCntr.sumBins(occurByClass);
			Vector<Double> binsizeTotal = SeqBinCntr.sumBins(binsizeByClass);
			Vector<Double> nonOccurTotal = SeqBinCntr.sumBins(nonOccurByClass);
			
			//for each bin
			Double numDataTotal = SeqBinCntr.sumAcrossBins(binsizeTotal);
			int numBins = occurTotal.size();
			for (int b=0; b < numBins; b++) {
				Double numOccurTotal = occurTotal.get(b);
				Double numNonOccurTotal = nonOccurTotal.get(b);
				// Example with two classes and one bin: A has 3 matches in 5, B has 1 in 5, giving
				// 4 occurrences, 6 non-occurrences and 10 data, so the weights are 0.4 and 0.6.
				// The occurrence cell has class shares 0.75 and 0.25, entropy 0.811, weighted
				// 0.325; the non-occurrence cell has 1/3 and 2/3, entropy 0.918, weighted 0.551;
				// HCond ≈ 0.876.
				Double pBinOccur = new Double(numOccurTotal/numDataTotal);
				Double pBinNonOccur = new Double(numNonOccurTotal/numDataTotal);
				
				//for each class
				for (int c=0; c < subsets.size(); c++) {
					Double numOccurClass = occurByClass.get(c).get(b);			
					Double pOccur = new Double(numOccurClass/numOccurTotal);
					// An empty cell would give 0/0 = NaN, so the share is forced to 0 and its term
					// is skipped below.
					if(numOccurTotal == 0) {
						pOccur = 0.0;
					}
					if(pOccur != 0 && pOccur != null && pOccur != Double.NaN && 
							pBinOccur != null && pBinOccur != Double.NaN) {
						// Dividing by log(2) turns the natural log into bits.
						ent = ent - (pBinOccur * pOccur * Math.log(pOccur)/Math.log(2));
					}
					
					//Non occurrence
					Double numNonOccurClass = nonOccurByClass.get(c).get(b);			
					Double pNonOccur = new Double(numNonOccurClass/numNonOccurTotal);
					if(numNonOccurTotal == 0) {
						pNonOccur = 0.0;
					}
					if(pNonOccur != 0 && pNonOccur != null && pNonOccur != Double.NaN && 
							pBinNonOccur != null && pBinNonOccur != Double.NaN) {
						ent = ent - (pBinNonOccur * pNonOccur * Math.log(pNonOccur)/Math.log(2));
					}
				}
			}
			return ent;
		} catch (ELLATECException e) {
			// Binning or writing errors are printed and turned into the unchecked exception below,
			// so calcIG never receives a partial sum.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new IllegalStateException("ERROR in IGGroupsTemporal:  Conditional entropy could not be calculated.");
	}
	
	/**
	 * Calculate total entropy of this disjoint partition of datasets 
	 * @param dsPart
	 * @return Entropy of this multi-partition
	 */
	protected Double calcEntropy(DSPartition dsPart) {
		ArrayList<Dataset> subsets = new ArrayList<Dataset>();
		try {
			// If the partitions cannot be read, subsets stays empty and the result is 0.
			subsets = new ArrayList<Dataset>(dsPart.getAllPartitions().values());
		} catch (ELLATECException e1) {
		}
		
		//total number of values
		Double numTotal = 0.0;
		
		//create holder vectors
		ArrayList<Double> numByClass = new ArrayList<Double>(subsets.size()); //num for each class
		
		//if within sequence, get values
		if (withinSeq) {
			for (int c=0; c < subsets.size(); c++) {
				//number of data items
				Dataset curClass = subsets.get(c);
				Double numCurClass = 0.0;
				for (Sequence curSeq : curClass) {
					numCurClass = numCurClass + curSeq.size();
				}
				numByClass.add(numCurClass);
				numTotal = numTotal + numCurClass;
			}
		}else { //else, count num seqs for each class
			for (int c=0; c < subsets.size(); c++) {
				//number of data items
				Dataset curClass = subsets.get(c);
				Double numCurClass = new Double(curClass.size());
				numByClass.add(numCurClass);
				numTotal = numTotal + numCurClass;
			} 
		}
		
		//for each class
		Double ent = new Double(0);
		for (int c=0; c < subsets.size(); c++) {
			Double numCurClass = numByClass.get(c);			
			Double p = new Double(numCurClass/numTotal);
			ent = ent - (p * Math.log(p)/Math.log(2));
		}
		return ent;
	}
	
	
	/**
	 * Dispatches on normType; only the Quinlan and de Mantaras paths use the pattern and the
	 * partition.
	 */
	protected Double calcNormFactor(IGNormType normType, SeqPattern pattern, DSPartition dsPart) {
		Double factor = new Double(1.0);
		
		switch(normType) {
		case NONE:
			factor = 1.0;
			break;
		case QUINLAN:
			factor = calcQuinlanNormFactor(pattern, dsPart);
			break;
		case DEMANTARAS:
			factor = calcDeMantarasNormFactor(pattern, dsPart);
			break;
		default:
			Debug.println("Unknown information gain normalization type; using no normalization.", Debug.normalLevel);
			break;
		}
		
		return factor;
	}
	
	/**
	 * Split information of the pattern over the full dataset with classes ignored: entropy over
	 * the cells formed by each bin's occurrence and non-occurrence.
	 */
	protected Double calcQuinlanNormFactor(SeqPattern pattern, DSPartition dsPart) {
		Dataset ds = dsPart.getFullDataset();
		Double factor = new Double(0);
		try {
			
			//get binned dataset(s)
			Vector<Vector<Sequence>> binsAcross = new Vector<Vector<Sequence>>();
			if (!withinSeq) {
				binsAcross = getBinsAcrossSeq(ds);
			}
			
			int matchCount = 0;
			//split information is computed over the full dataset only
			Dataset curData = ds;
			
			//WITHIN SEQ: track total elements or seqs 
			//-Get binmatches for in-seq cases
			//ACROSS SEQ: track total seqs that contain hit vs don't at each interval
			//-intersection:  convert bins to datasets - find # seqs with patmatches and # seqs w/o in each set
			Vector<Double> occurCounts = null;
			Vector<Double> binCounts = null;
			if (withinSeq) {
				List<Vector<SubseqBin>> binsIn = getBinsWithinSeq(curData);
				occurCounts = getBinValuesWithinSeq(binsIn, pattern);
				binCounts = SeqBinCntr.getTotalBinSizes(binsIn);
			}else {
				Vector<Vector<Sequence>> filteredBinsAcross = filterBinsByDS(binsAcross, curData);
				occurCounts = getBinValuesAcrossSeq(filteredBinsAcross, pattern);
				binCounts = SeqBinCntr.getSeqBinSizes(filteredBinsAcross);
			}
			
			//non occurrence counts
			Vector<Double> nonOccurCounts = SeqBinCntr.subtractBins(binCounts, occurCounts);
			Debug.println("    Bin values for normalization factor calculation: " + occurCounts, Debug.verboseLevel);
			//Write to file
			writeBins(occurCounts, "Occurrence Counts", "Quinlan Normalization factor calculation", pattern, curData);
			writeBins(binCounts, "Bin Sizes", "Quinlan Normalization factor calculation", pattern, curData);
			
			//number of hits
			matchCount = matchCount + ((int) Math.round(SeqBinCntr.sumAcrossBins(occurCounts)));
			Debug.println("    Total matches: " + matchCount, Debug.verboseLevel);
				
			//all data
			Vector<Double> occurTotal = occurCounts;
			Vector<Double> binsizeTotal = binCounts;
			Vector<Double> nonOccurTotal = nonOccurCounts;
			
			//for each bin
			Double numDataTotal = SeqBinCntr.sumAcrossBins(binsizeTotal);
			int numBins = occurTotal.size();
			for (int b=0; b < numBins; b++) {
				Double numOccurTotal = occurTotal.get(b);
				Double numNonOccurTotal = nonOccurTotal.get(b);
				// Example: one bin with 4 matches in 10 gives -(0.4·log2 0.4 + 0.6·log2 0.6) ≈
				// 0.971.
				Double pBinOccur = new Double(numOccurTotal/numDataTotal);
				Double pBinNonOccur = new Double(numNonOccurTotal/numDataTotal);
				// When the dataset is empty the divisions give NaN, so both shares are forced to 0
				// and the factor stays 0.
				if (numDataTotal == 0) {
					pBinOccur = 0.0;
					pBinNonOccur = 0.0;
				}
				if(pBinOccur != 0 && pBinOccur != null && pBinOccur != Double.NaN) {
					factor = factor - (pBinOccur * Math.log(pBinOccur)/Math.log(2));
				}
				if(pBinNonOccur != 0 && pBinNonOccur != null && pBinNonOccur != Double.NaN) {
					factor = factor - (pBinNonOccur * Math.log(pBinNonOccur)/Math.log(2));
				}
			}
		}catch (ELLATECException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//check for illegal values
		if (factor == 0) {
			Debug.println("ERROR calculating Quinlan information gain normalization factor (factor value was 0); using no normalization " +
					"(factor value of 1) instead.", Debug.normalLevel);
			return 1.0;
		}else if(factor < 0) {
			Debug.println("ERROR calculating Quinlan information gain normalization factor (factor value was negative); using no normalization " +
					"(factor value of 1) instead.", Debug.normalLevel);
			return 1.0;
		}
		
		return factor;
	}
	
	/**
	 * Joint entropy over class, bin and occurrence cells, each cell's count divided by all data of
	 * all classes.
	 */
	protected Double calcDeMantarasNormFactor(SeqPattern pattern, DSPartition dsPart) {
		Dataset ds = dsPart.getFullDataset();
		ArrayList<Dataset> subsets = new ArrayList<Dataset>();
		try {
			// A failed read leaves subsets empty, so the factor stays 0 and the fallback below
			// returns 1.0.
			subsets = new ArrayList<Dataset>(dsPart.getAllPartitions().values());
		} catch (ELLATECException e1) {
		}
		Double factor = new Double(0);
		try {
			
			//get binned dataset(s)
			Vector<Vector<Sequence>> binsAcross = new Vector<Vector<Sequence>>();
			if (!withinSeq) {
				binsAcross = getBinsAcrossSeq(ds);
			}
			
			//get occurrence values for each class
			ArrayList<Vector<Double>> occurByClass = new ArrayList<Vector<Double>>(subsets.size());
			ArrayList<Vector<Double>> nonOccurByClass = new ArrayList<Vector<Double>>(subsets.size());
			ArrayList<Vector<Double>> binsizeByClass = new ArrayList<Vector<Double>>(subsets.size());
			int matchCount = 0;
			//DSM separation method
			for (int c=0; c < subsets.size(); c++) {
				Dataset curData = subsets.get(c);
				
				//WITHIN SEQ: track total elements or seqs 
				//-Get binmatches for in-seq cases
				//ACROSS SEQ: track total seqs that contain hit vs don't at each interval
				//-intersection:  convert bins to datasets - find # seqs with patmatches and # seqs w/o in each set
				Vector<Double> occurCounts = null;
				Vector<Double> binCounts = null;
				if (withinSeq) {
					List<Vector<SubseqBin>> binsIn = getBinsWithinSeq(curData);
					occurCounts = getBinValuesWithinSeq(binsIn, pattern);
					binCounts = SeqBinCntr.getTotalBinSizes(binsIn);
				}else {
					Vector<Vector<Sequence>> filteredBinsAcross = filterBinsByDS(binsAcross, curData);
					occurCounts = getBinValuesAcrossSeq(filteredBinsAcross, pattern);
					binCounts = SeqBinCntr.getSeqBinSizes(filteredBinsAcross);
				}
				occurByClass.add(occurCounts);
				binsizeByClass.add(binCounts);
				
				//non occurrence counts
				Vector<Double> nonOccurCounts = SeqBinCntr.subtractBins(binCounts, occurCounts);
				nonOccurByClass.add(nonOccurCounts);
				Debug.println("    Bin values for normalization factor calculation: " + occurCounts, Debug.verboseLevel);
				//Write to file
				writeBins(occurCounts, "Occurrence Counts", "de Mantaras Normalization factor calculation", pattern, curData);
				writeBins(binCounts, "Bin Sizes", "de Mantaras Normalization factor calculation", pattern, curData);
				
				//number of hits
				matchCount = matchCount + ((int) Math.round(SeqBinCntr.sumAcrossBins(occurCounts)));
				Debug.println("    Total matches: " + matchCount, Debug.verboseLevel);
			}
			
			Vector<Double> occurTotal = SeqBinCntr.sumBins(occurByClass);
			Vector<Double> binsizeTotal = SeqBinCntr.sumBins(binsizeByClass);
			Vector<Double> nonOccurTotal = SeqBinCntr.sumBins(nonOccurByClass);
			
			//for each bin
			Double numDataTotal = SeqBinCntr.sumAcrossBins(binsizeTotal);
			int numBins = occurTotal.size();
			for (int b=0; b < numBins; b++) {
				Double numOccurTotal = occurTotal.get(b);
				Double numNonOccurTotal = nonOccurTotal.get(b);
				Double pBinOccur = new Double(numOccurTotal/numDataTotal);
				Double pBinNonOccur = new Double(numNonOccurTotal/numDataTotal);
				
				//for each class
				for (int c=0; c < subsets.size(); c++) {
					Double numOccurClass = occurByClass.get(c).get(b);			
					// With the calcEntConditional example, the cells hold 3, 1, 2 and 4 of 10,
					// giving ≈ 0.521 + 0.332 + 0.464 + 0.529 ≈ 1.846.
					Double pOccur = new Double(numOccurClass/numDataTotal);
					if(pOccur != 0 && pOccur != null && pOccur != Double.NaN) {
						factor = factor - (pOccur * Math.log(pOccur)/Math.log(2));
					}
					
					//Non occurrence
					Double numNonOccurClass = nonOccurByClass.get(c).get(b);			
					Double pNonOccur = new Double(numNonOccurClass/numDataTotal);
					if(pNonOccur != 0 && pNonOccur != null && pNonOccur != Double.NaN) {
						factor = factor - (pNonOccur * Math.log(pNonOccur)/Math.log(2));
					}
				}
			}
		}catch (ELLATECException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//check for illegal values
		if (factor == 0) {
			Debug.println("ERROR calculating de Mantaras information gain normalization factor (factor value was 0); using no normalization " +
					"(factor value of 1) instead.", Debug.normalLevel);
			return 1.0;
		}else if(factor < 0) {
			Debug.println("ERROR calculating de Mantaras information gain normalization factor (factor value was negative); using no normalization " +
					"(factor value of 1) instead.", Debug.normalLevel);
			return 1.0;
		}
		
		return factor;
	}
	
	/**
	 * Writes one header row: five fixed columns, then "Bin 1" to "Bin N" (three columns for N = 3)
	 * or a single "Bins:" column when numBins is null.
	 */
	protected void writeHdr(Integer numBins) throws IOException {
		if (writer == null) {
			//not initialized, return
			return;
		}
		
		writer.write("Pattern");
		writer.write(colDelim + "Dataset");
		writer.write(colDelim + "Type of Bin Values");
		writer.write(colDelim + "Calculation");
		writer.write(colDelim + "Number of Bins");
		
		if (numBins != null) {
			for (int i=0; i < numBins; i++) {
				int binNum = i+1;
				writer.write(colDelim + "Bin " + binNum);
			}
		}else {
			writer.write(colDelim + "Bins:");
		}
		// Uses the platform line separator, the same one writeBins uses.
		writer.write(System.getProperty("line.separator"));
	}
	
	/**
	 * Writes one row in the header's column order; the fifth column is the vector's own length, so
	 * rows from calcIGBestNumBins (two values, or one per scanned count) can be wider or narrower
	 * than the header.
	 */
	protected void writeBins(Vector<Double> values, String valType, String calcType, SeqPattern pat, Dataset data) throws IOException {
		if (writer == null) {
			//not initialized, return
			return;
		}
		
		//Output to file: Pattern, dataset, value type, calculation, bin count, bin values
		writer.write(pat.toStr("", "", ":", " -> "));
		writer.write(colDelim + data.getName());
		writer.write(colDelim + valType);
		writer.write(colDelim + calcType);
		writer.write(colDelim + values.size());
		
		for (Double curVal : values) {
			writer.write(colDelim + curVal);
		}
		
		writer.write(System.getProperty("line.separator"));
	}
	
	private String[] getDSNames(List<Dataset> datasets) {
		String[] names = new String[datasets.size()];
		
		int i = 0;
		for (Dataset curDS : datasets) {
			names[i] = curDS.getName();
			i++;
		}
		
		return names;
	}
	
	@Override
	protected void resetState() {
		
	}


	/**
	 * Per-bin occurrence counts of the pattern over every sequence's within-sequence bins,
	 * computed by SeqBinCntr.getIFreq.
	 */
	protected Vector<Double> getBinValuesWithinSeq(List<Vector<SubseqBin>> binsIn, SeqPattern curPattern) throws ELLATECException {
		Vector<Double> occurrenceCounts = SeqBinCntr.getIFreq(binsIn, curPattern);
		return occurrenceCounts;
	}

	/**
	 * calcEntConditional pairs these counts with getSeqBinSizes, so each bin's count is set
	 * against the number of sequences in that bin.
	 */
	protected Vector<Double> getBinValuesAcrossSeq(Vector<Vector<Sequence>> binsAcross, SeqPattern curPattern) throws ELLATECException{
		//Count occurrences
		Vector<Double> occurrenceCounts = SeqBinCntr.getSFreq(binsAcross, curPattern);
		return occurrenceCounts;
	}

	protected Vector<Double> getBinValuesAcrossSeqIFreq(Vector<Vector<Sequence>> binsAcross, SeqPattern curPattern) throws ELLATECException{
		//Count occurrences
		Vector<Double> occurrenceCounts = SeqBinCntr.getIFreqSeqBins(binsAcross, curPattern);
		return occurrenceCounts;
	}

	/**
	 * Keeps the sequences of the bin that the dataset contains, in the bin's order.
	 */
	protected Vector<Sequence> filterBinByDS(Vector<Sequence> bin, Dataset data) {
		Vector<Sequence> newBin = new Vector<Sequence>();
		for (Sequence curSeq : bin) {
			if (data.contains(curSeq)) {
				newBin.add(curSeq);
			}
		}
		return newBin;
	}
	
	/**
	 * Adds every filtered bin, empty ones included, so each class ends up with the same number of
	 * bins in the same positions as the unfiltered bins.
	 */
	protected Vector<Vector<Sequence>> filterBinsByDS(Vector<Vector<Sequence>> bins, Dataset data) {
		Vector<Vector<Sequence>> filteredBinsAcross = new Vector<Vector<Sequence>>();
		for (Vector<Sequence> curBin : bins) {
			Vector<Sequence> filteredBin = filterBinByDS(curBin, data);
			filteredBinsAcross.add(filteredBin);
		}
		return filteredBinsAcross;
	}
	
	/**
	 * Returns one bin vector per sequence in dataset iteration order; stepSize is used first,
	 * otherwise numTotalBins, and with neither set it throws.
	 */
	protected List<Vector<SubseqBin>> getBinsWithinSeq(Dataset data) throws ELLATECException{
		//Generate bins for all sequences in dataset:  sequence i corresponds to vector index i
		//Within-sequence bins ~ score at each location
		List<Vector<SubseqBin>> binsIn = new ArrayList<Vector<SubseqBin>>();
		SubseqBinner binner = new SubseqBinner();
		for (Sequence curSeq : data) {
			//Bin location
			Vector<SubseqBin> curBins = null;
			if (stepSize != null) {
				curBins = binner.getBins(curSeq, stepSize, histWinSizeRel);
			}else if (numTotalBins != null) {
				curBins = binner.getNBins(curSeq, numTotalBins, histWinSizeRel);
			}else {
				throw new ELLATECException("ERROR in IGGroupsTemporal:  Either number of bins (" + IGGroupsTemporal.PARAMNumBins + " parameter) " +
						"or step size (" + IGGroupsTemporal.PARAMStepSize + " parameter) must be set.");
			}
			binsIn.add(curBins);
		}
		return binsIn;
	}

	/**
	 * Generate bins for all sequences in dataset:  all sequences are included in each vector
	 * Across-sequences bins ~ occurrence rate at each location (across sequences), as defined by group boundaries
	 * and optional secondary ordering key
	 * @param data
	 */
	protected Vector<Vector<Sequence>> getBinsAcrossSeq(Dataset data) throws ELLATECException {
		Vector<Vector<Sequence>> binsAcross = new Vector<Vector<Sequence>>();
		
		Dataset ds = data;
		// Sorting a deep copy leaves the caller's dataset order untouched; an empty key is treated
		// like no key.
		if (seqSortKey != null && !seqSortKey.isEmpty()) {
			ds = data.deepCopy();
			ds.sortByMD(seqSortKey, 0.0, false);
		}
		SeqBinner binner = new SeqBinner();
		if (stepSize != null) {
			// The same step size or bin count precedence as getBinsWithinSeq applies, with
			// seqGroupKey passed to the binner in both cases.
			binsAcross = binner.getBins(ds, stepSize, histWinSizeRel, seqGroupKey);
		}else if (numTotalBins != null) {
			binsAcross = binner.getNBins(ds, numTotalBins, histWinSizeRel, seqGroupKey);
		}else {
			throw new ELLATECException("ERROR in IGGroupsTemporal.getBinsAcrossSeq():  Either number of bins (" + IGGroupsTemporal.PARAMNumBins + " parameter) " +
					"or step size (" + IGGroupsTemporal.PARAMStepSize + " parameter) must be set.");
		}
		return binsAcross;
	}
	

	
	@Override
	/**
	 * Main processing
	 */
	protected Boolean runAlg() throws ELLATECException {
		// check inputs
		if (!checkInputs()) {
			Debug.println("WARNING Cancelling execution of " + getName() + "(" + getDefName() + ") module.", Debug.quietLevel);
			return false;
		}

		//input, parameters
		try {
			
			//get classes, subsets
			DSPartition dsPart = null;
			// Without a partition, one is built from the full dataset; each connected subset port
			// becomes a class named Subset<n>-<dataset name>, where n counts only connected ports,
			// so Subset3 alone becomes Subset1-….
			if (!inPortDSPart.hasData()) {
				Dataset ds = (Dataset) inPortDS.getData();
				List<Dataset> subsets = new ArrayList<Dataset>();
				for (ModuleInputPort curPort : inPortSubsets) {
					if(curPort != null && curPort.hasData()) {
						Dataset curSubset = (Dataset) curPort.getData();
						subsets.add(curSubset);
					}
				}
				// With no subsets, the full dataset is the only class, which gives class entropy 0
				// and conditional entropy 0, so every pattern scores 0.
				if (subsets.isEmpty()) {
					subsets.add(ds);
				}
				int subsetCnt = 1;
				dsPart = new DSPartition(ds);
				for (Dataset curDS : subsets) {
					String partName = "Subset"+subsetCnt+ "-" + curDS.getName();
					for (Sequence curSeq : curDS) {
					   // Membership is recorded by sequence ID against the full dataset given to
					   // the DSPartition constructor.
					   dsPart.addToPartition(curSeq.getID(), partName);
					}
					subsetCnt++;
				}
			}else {
				dsPart = (DSPartition) inPortDSPart.getData();
			}

			//get patterns
			SeqPatResults patterns = (SeqPatResults) inPortPat.getData();

			//run separation algorithm on patterns
			SeqPatResults results = calcMeasure(patterns, dsPart);

			// The output is only set when calcMeasure returns normally.
			outPort.setData(results);

		} catch (IOException e) {
			// Both checked exceptions are logged and end the module with false, leaving outPort
			// unset.
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw an IOException while " +
					"attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		} catch (ELLATECException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw a ELLATECException while " +
					"attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}
		
		// check outputs
		if (!checkOutputs()) {
			return false;
		}

		return true;
	}

	@Override
	public ModuleInputPort getDefInPort() {
		// No input port is designated as the default.
		return null;
	}

	@Override
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}



}
