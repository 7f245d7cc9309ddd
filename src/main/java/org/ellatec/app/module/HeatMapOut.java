package org.ellatec.app.module;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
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
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.CollectionHelper;
import org.ellatec.datatools.utils.ColorUtils;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.viz.HeatChart;

public class HeatMapOut extends AbstractDataModule {

	// FIELDS =========================================================================================================

	/** Port for input dataset. */
	protected ModuleInputPort inPortDS;
	/** Port for input patterns. */
	protected ModuleInputPort inPortPat;
	/** Ports for input dataset subsets. */
	protected ArrayList<ModuleInputPort> inPortSubsets = new ArrayList<ModuleInputPort>();
	/** Default number of subset ports. */
	protected static int DEFMaxSubsets = 10;


	// Integer parameters
	/** Name of number of bins parameter. */
	public static final String PARAMNumBins = "heat.out.numbins";
	/** Name of bin step size parameter. */
	public static final String PARAMStepSize = "heat.out.stepsize";
	/** Amount of history to record:  Size of window to include from previous bin, as percentage of bin size. */
	public static final String PARAMHistoryWinSizeRel = "heat.out.history.winsize";
	/** Name of max heatmaps/patterns parameter. */
	public static final String PARAMMaxPats = "heat.out.maxpatterns";
	/** Min pattern freq for outputting heatmap. */
	public static final String PARAMMinToInclude = "heat.out.mintoinc";
	// Boolean parameters
	/** True if printing heatmap within sequence length, false if using sequence order/indexing or key value as X-axis. */
	public static final String PARAMWithinSeq = "heat.out.withinseq";
	/** True if normalizing value in each bin by bin size. */
	public static final String PARAMNormalized = "heat.out.normalized";
	/** True if converting bin values to percentages of the sum (over whole row, for all bins). */
	public static final String PARAMPercentage = "heat.out.binvalues.aspercentage";
	// String parameters
	/** Sequence metadata key for sorting sequences (for across sequence calculations). */
	public static final String PARAMStrSortKey = "heat.out.seqsort.key";
	/** Sequence metadata key defining groups, across which bins will not be shared (for across sequence calculations). */
	public static final String PARAMStrGroupKey = "heat.out.seqtimegroup.key";
	/** Name of heat map output. */
	public static final String PARAMStrHeatOut = "heat.out.heatname";
	/** Write heat values to file. */
	public static final String PARAMStrWriteFile = "heat.out.savebins";
	/** Name of high color param. */
	public static final String PARAMStrHighColor = "heat.out.highcolor";
	/** Name of low color param. */
	public static final String PARAMStrLowColor = "heat.out.lowcolor";
	/** Directory name to which to output heat map images. */
	public static final String PARAMDirectory = "heat.out.directory";
	/** Number of digits after the decimal point used to round off min and max heat values in color key. */
	public static final String PARAMKeyPrecision = "heat.out.chartkey.precision";
	/** Number of digits after the decimal point used to round off average occurrence (i-support) of each group (dataset). */
	public static final String PARAMISupPrecision = "heat.out.groupisup.precision";
	/** Flag for whether to show average occurrence (i-support) of each group (dataset) in the heatmap y-axis labels. */
	public static final String PARAMISupShow = "heat.out.groupisup.show";
	/** Flag for whether to output pattern string in heatmap filename. */
	public static final String PARAMDoPtrnFilename = "heat.out.filename.pattern";
	
	// Default parameter values
	/** Default number of bins to divide dataset into. */
	public static final String DEFNumBins = "10";
	/** Default history window size:  Amount of history (as % of bin size) to include, by defaut --0% */
	public static final String DEFHistoryWinSizeRel = "0.0";
	/** Min number of events for pattern output as heatmap by default --0. */
	public static final String DEFMinInc = "0";
	/** Default color for high heat. */
	public static final String DEFHighColor = "#213737";
	/** Default color for low heat. */
	public static final String DEFLowColor = "White";
	/** Number of digits after the decimal point used to round off min and max heat values in color key. */
	public static final String DEFKeyPrecision = "2";
	/** Default number of digits after the decimal point used to round off average occurrence (i-support) of each group (dataset). */
	public static final String DEFISupPrecision = "1";
	
	/** Maximum number of pattern name characters (sequentially) to use in output filename. */
	public static final int MAXPtrnNameStrLen = 25;
	
	// LOCAL VARIABLES:
	/** Label for displayed input dataset occurrence (i-support). */
	protected String iSupLabel = "Avg Occur";
	/** File extension for image files */
	protected String fileExt = ".png";
	/** Extra metadata to add to the heatmap. */
	protected String paramStr = null;
	/** Total number of bins to divide dataset into. */
	protected Integer numTotalBins = null;
	/** Number of new elements (events or sequences) included in each bin (overrides numTotalBins). */
	protected Integer stepSize = null;
	/** History window size:  Number of elements from previous bin to include. */
	protected Double histWinSizeRel = null;
	/** Min total match frequency for outputting pattern heatmap. */
	protected Integer minInc = null;
	/** Name of the file where the heat map is located. */
	protected String heatFileStr = null;
	/** Sequence metadata key for sorting sequences (for across sequence calculations). */
	protected String seqSortKey = null;
	/** Sequence metadata key defining groups, across which bins will not be shared (for across sequence calculations). */
	protected String seqGroupKey = null;
	/** True if printing heatmap within sequence length, false if using sequence order/indexing or key value as X-axis. */
	protected Boolean withinSeq = null;
	/** True if normalizing value in each bin by bin size. */
	protected Boolean doNormalized = null;
	/** True if converting bin values to percentages of the sum (over whole row, for all bins). */
	protected Boolean doPercentage = null;
	/** Color for high heat. */
	protected Color highColor = null;
	/** Color for low heat. */
	protected Color lowColor = null;
	/** Directory name to which to output heat map images. */
	protected String directory = null;
	/** True if limiting number of heatmap outputs to maxResults. */
	protected Boolean limitResults = null;
	/** Maximum number of heatmaps/patterns to output. */
	protected Integer maxResults = null;
	/** True if writing bin values to file. */
	protected Boolean writeValues = null;
	/** Delimiter for columns (fields). */
	protected String colDelim = ",";
	/** Number of digits after the decimal point used to round off min and max heat values in color key. */
	protected Integer keyPrecision = null;
	/** Number of digits after the decimal point used to round off occurrence (i-support values) of each group (dataset). */
	protected Integer iSupPrecision = null;
	/** Flag for whether to show group (dataset) i-support values. */
	protected Boolean showISup = null;
	/** Flag for whether to include pattern text in output heatmap filename. */
	protected Boolean doPtrnFilename = null;

	// TEMPORARY LOCAL VARIABLES (FOR CURRENT RESULT):
	/** Labels for the heat map X axis. */
	String[] heatAxis = null;
	/** Heat chart for the given pattern. */
	HeatChart map = null;
	/** File writer for bin values. */
	Writer writer = null;

	// ================================================================================================================
	// CONSTRUCTOR:
	// ================================================================================================================
	/**
	 * Required constructor for use in module plugging mechanism
	 */
	public HeatMapOut() {
		// The dataset and pattern ports are required. The ports are added to inPorts in creation
		// order: dataset, patterns, then Subset1 to Subset10.
		inPortDS = new ModuleInputPort(this, "Dataset", Dataset.class, true);
		inPorts.add(inPortDS);
		inPortPat = new ModuleInputPort(this, "Patterns", SeqPatResults.class, true);
		inPorts.add(inPortPat);
		// initialize the input ports
		for (int i = 1; i <= DEFMaxSubsets; i++) {
			String curName = "Subset" + i;
			ModuleInputPort curPort = new ModuleInputPort(this, curName, Dataset.class, false);
			inPortSubsets.add(curPort);
			inPorts.add(curPort);
		}
	}



	@Override
	public String getDescription() {
		String des = "The " + getDefName() + " module";
		des += " produces a heatmap of the frequency of occurrence"
			+ " for each provided sequential pattern in a dataset (or multiple subsets of a dataset) as:" 
			+ " 1) frequency over time *within* the sequences of the dataset OR" 
			+ " 2) *across* sequences of the dataset that are ordered by time or any other metadata value of the sequences.";
		return des;
	}

	@Override
	public OptionsExt getConfigOpts() {
		return makeConfigOpts();
	}


	/** Creates a specification of accepted configuration options. */
	public static OptionsExt makeConfigOpts() {
		OptionsExt c = new OptionsExt();
		OptionBuilderExt.withLongOpt(PARAMStrHeatOut);
		OptionBuilderExt.withDescription("The name to append to the heat map.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("HEATNAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrSortKey);
		OptionBuilderExt.withDescription("The sequence metadata key to use in sorting sequences in the dataset" 
				+ " (i.e., in calculating bins, sequences will be ordered by the corresponding metadata)." 
				+ "  Only applicable for across sequence calculations.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEYNAME");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrGroupKey);
		OptionBuilderExt.withDescription("The sequence metadata key that defines groupings along the x (time) axis for which" 
				+ " bins will not cross boundaries (i.e., in calculating bins, any time the value of the given metadata" 
				+ " changes, a new bin will be started).  Only applicable for across sequence calculations.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEYNAME");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMNumBins);
		OptionBuilderExt.withDescription("Number of bins to create (determines step size for binning).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("BINS");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFNumBins);
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStepSize);
		OptionBuilderExt.withDescription("Step size for binning: "  
				+ " Number of new elements (events or sequences) included in each bin." 
				+ " NOTE: Overrides " + PARAMNumBins + "parameter.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STEP");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMHistoryWinSizeRel);
		OptionBuilderExt.withDescription("History window for smoothing of heat values across bins:" 
				+ " Number of elements (events or sequences) from previous bin to include in current bin, as percentage [0,1] of step size.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("PERCENT");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFHistoryWinSizeRel);
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMMaxPats);
		OptionBuilderExt.withDescription("Limit on number of patterns (by ordering within result set) for which to produce a heatmap." 
				+ " No limit used if not specified.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INTEGER");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMMinToInclude);
		OptionBuilderExt.withDescription("Minimum Number of Matches in the data to Produce the Heat Map");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("MATCHES");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFMinInc);
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMWithinSeq);
		OptionBuilderExt.withDescription("Flag for whether x-axis corresponds to location within sequence (if true)," 
				+ " or else x-axis corresponds to location across a series of sequences (if false)");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("TRUE");
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMNormalized);
		OptionBuilderExt.withDescription("Flag for whether to normalize the frequences in the bins" 
				+ " by the size of bins (if true), or use raw frequencies (if false)");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("FALSE");
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMPercentage);
		OptionBuilderExt.withDescription("Flag for whether to convert values in the bins to percentages" 
				+ " (of total value summed across bins) for each row (i.e., for each provided subset of sequences).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrHighColor);
		OptionBuilderExt.withDescription("Color to use for high heat (as HTML color name, hex value, or CSS-style RGB string).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COLOR");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFHighColor);
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrLowColor);
		OptionBuilderExt.withDescription("Color to use for low heat (as HTML color name, hex value, or CSS-style RGB string).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COLOR");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFLowColor);
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrWriteFile);
		OptionBuilderExt.withDescription("Flag for whether to write bin value data to a file.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMDirectory);
		OptionBuilderExt.withDescription("The subdirectory to use for output heatmaps.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DIR");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("heatmaps");
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMKeyPrecision);
		OptionBuilderExt.withDescription("Precision (number of digits after decimal point to round to) of high/low values in chart key.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INTEGER");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFKeyPrecision);
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMISupPrecision);
		OptionBuilderExt.withDescription("Precision (number of digits after decimal point to round to)" 
				+ " for group (input dataset) i-support (average occurrence).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INTEGER");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFISupPrecision);
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMISupShow);
		OptionBuilderExt.withDescription("Flag for whether to show i-support (average occurrence)" 
				+ " for each group (input dataset) in y-axis labels.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("TRUE");
		c.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMDoPtrnFilename);
		OptionBuilderExt.withDescription("Flag for whether to save heatmaps with pattern name in filename (if TRUE)," 
				+ " or else (if FALSE) just pattern number.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("TRUE");
		c.addOption(OptionBuilderExt.create());
		
		return c;
	}

	@Override
	public void setConfig(Configuration config) {
		this.config = config;

		paramStr = "Heatmap Generation Parameters: ";

		// A null default lets an absent option be told apart from a set one; stepSize relies on
		// this to override numTotalBins.
		numTotalBins = config.getInteger(HeatMapOut.PARAMNumBins,null);
		if (numTotalBins!=null) paramStr += "Number of bins = " + numTotalBins + "; ";

		stepSize = config.getInteger(HeatMapOut.PARAMStepSize,null);
		if (stepSize!=null) paramStr += "Bin step size = " + stepSize + "; ";

		// The history window is a fraction in [0,1] of the step size, e.g. 0.5 with step size 10
		// takes 5 elements from the previous bin.
		histWinSizeRel = config.getDouble(HeatMapOut.PARAMHistoryWinSizeRel,null);
		paramStr += "  History % = " + histWinSizeRel + "; ";
		
		maxResults = config.getInteger(HeatMapOut.PARAMMaxPats,null);
		// A negative or missing limit means no limit. maxResults is then set to Integer.MAX_VALUE
		// so later comparisons need no null check.
		if( (maxResults != null) && (maxResults >= 0) ) {
			limitResults = true;
			paramStr += "  Maximum number of patterns/heatmaps = " + maxResults + "; ";
		}
		else {
			limitResults = false;
			maxResults = Integer.MAX_VALUE;
		}

		minInc = config.getInteger(HeatMapOut.PARAMMinToInclude,null);
		paramStr += "  Min pattern total frequency to include = " + minInc + "; ";

		seqGroupKey = config.getString(HeatMapOut.PARAMStrGroupKey,null);
		paramStr += "  MD key defining X-axis breaks/groups = " + seqGroupKey + "; ";

		heatFileStr = config.getString(HeatMapOut.PARAMStrHeatOut,"");
		
		withinSeq = config.getBoolean(HeatMapOut.PARAMWithinSeq,false);
		paramStr += "  Calculated Within (vs. Across) Sequences = " + withinSeq + "; ";

		doNormalized = config.getBoolean(HeatMapOut.PARAMNormalized,false);
		paramStr += "  Normalize frequencies = " + doNormalized + "; ";

		doPercentage = config.getBoolean(HeatMapOut.PARAMPercentage,false);
		paramStr += "  Percentage values = " + doPercentage + "; ";
		
		highColor = ColorUtils.getColor(config.getString(HeatMapOut.PARAMStrHighColor,"RED"));
		lowColor = ColorUtils.getColor(config.getString(HeatMapOut.PARAMStrLowColor,"LIME"));

		writeValues = config.getBoolean(HeatMapOut.PARAMStrWriteFile, false);

		directory = config.getString(HeatMapOut.PARAMDirectory,null);
		
		seqSortKey = config.getString(HeatMapOut.PARAMStrSortKey,null);
		// The sort key is only listed in the parameter summary when it is set.
		if(seqSortKey != null)
			paramStr += "  MD key for ordering sequences = " + seqSortKey + "; ";
		
		keyPrecision = config.getInteger(HeatMapOut.PARAMKeyPrecision,null);
		
		iSupPrecision = config.getInteger(HeatMapOut.PARAMISupPrecision,null);
		showISup = config.getBoolean(HeatMapOut.PARAMISupShow,true);
		
		doPtrnFilename = config.getBoolean(HeatMapOut.PARAMDoPtrnFilename,true);
	} // setConfig()

	

	/**
	 * Create heatmap plots of each pattern for each subset, based on set parameters.
	 * Can be used manually without path and plugin framework.
	 * 
	 * @param patterns	Patterns for which to plot heat maps
	 * @param ds	Master dataset from which subsets are drawn
	 * @param subsets	Subsets of sequences for which to plot heat maps for each
	 * 
	 * @throws ELLATECException on invalid or missing params
	 * @throws IOException 
	 */
	public void outputHeatMap(SeqPatResults patterns, Dataset ds, List<Dataset> subsets, Configuration config) throws ELLATECException, IOException {
		// A null config keeps whatever configuration was set earlier.
		if(config != null)
			setConfig(config);
		outputHeatMap(patterns, ds, subsets);
	}
	
	/**
	 * Create heatmap plots of each pattern for each subset, based on set parameters.
	 * Can be used manually without path and plugin framework.
	 * @throws IOException 
	 */
	public void outputHeatMap(SeqPatResults patterns, Dataset ds, List<Dataset> subsets) 
	throws ELLATECException, IOException {
		// The configuration comes either from the framework or from the four-argument overload.
		// Without it, every field read below would still be null.
		if (config == null) {
			throw new ELLATECException("ERROR in HeatMapOut.outputHeatMap():  No configuration set.");
		}
		Debug.println("Building heatmaps for the given set of patterns \"" 
			+ patterns.getShortName() + "\" and dataset \"" + ds.getName() + "\" with " 
			+ subsets.size()	+ " subsets.", Debug.normalLevel);

		// Set directory for saving files
		File dir = null;
		if (directory != null && !directory.isEmpty()) {
			dir = new File(directory);
			// Only the last directory level is created and the result is not checked. With no
			// directory set, dir stays null and new File(null, name) resolves the file against the
			// working directory.
			dir.mkdir();
		}

		// Across-sequence bins are built once from the master dataset and then filtered per
		// subset, so every row shares the same bin boundaries and x-axis labels. Within-sequence
		// bins are rebuilt per subset instead.
		Vector<Vector<Sequence>> binsAcross = new Vector<Vector<Sequence>>();
		if (!withinSeq) {
			binsAcross = getBinsAcrossSeq(ds);
		}
		
		/** Pattern number (counting from 0). */
		int patNum = 0;
		// writeHdr and writeBins do nothing while writer is null, so opening it here is the only
		// switch for value output.
		if(writeValues) {
			// The values file is written to the working directory, not to the heatmap directory,
			// and one file holds the rows for all patterns and subsets.
			writer = new BufferedWriter(new FileWriter("results_HMBins-" + heatFileStr + ".csv"));
			// The header gets one column per bin only when the count is known up front.
			// Within-sequence binning by step size can give a different count per sequence, so a
			// single "Bins:" column is written instead.
			if (!withinSeq) {
				writeHdr(binsAcross.size());
			}
			else if (stepSize == null && numTotalBins != null) {
				writeHdr(numTotalBins);
			}
			else {
				writeHdr(null);
			}
		}

		// Loop through the patterns, computing bin values for each subset
		try {
		for (SeqPattern curPattern : patterns) {
			// The limit counts patterns examined, not heatmaps written: patNum also advances for
			// patterns skipped by minInc, so with maxResults 5 only the first five patterns are
			// tried, even if just two of them pass.
			if(limitResults && (patNum >= maxResults)) {
				break;
			}
			Debug.println("Pattern: " + curPattern.toString(), Debug.verboseLevel);
			Vector<Vector<Double>> vector2D = new Vector<Vector<Double>>();
			int matchCount = 0;
			for (Dataset curData : subsets) {
				Vector<Double> heatCounts = null;
				Vector<Double> occurrenceCounts = null;
				Vector<Double> binCounts = null;
				Vector<Double> percentValues = null;
				if (withinSeq) {
					// Each call overwrites heatAxis, so with several subsets the x-axis labels
					// come from the last subset binned.
					List<Vector<SubseqBin>> binsIn = getBinsWithinSeq(curData);
					occurrenceCounts = getBinValuesWithinSeq(binsIn,curPattern);
					binCounts = SeqBinCntr.getTotalBinSizes(binsIn);
					if (doNormalized) {
						heatCounts = SeqBinCntr.getIFreqNorm(binsIn,curPattern);
					}
					else {
						heatCounts = occurrenceCounts;
					}
				}
				else {
					// Keeping only this subset's sequences in each shared bin leaves the bin count
					// unchanged. A bin with no sequences from the subset stays in place as an
					// empty bin.
					Vector<Vector<Sequence>> filteredBinsAcross = filterBinsByDS(binsAcross,curData);
					occurrenceCounts = getBinValuesAcrossSeq(filteredBinsAcross,curPattern);
					binCounts = SeqBinCntr.getSeqBinSizes(filteredBinsAcross);
					if (doNormalized) {
						// Normalization divides each bin's occurrence count by that bin's size
						// after filtering to this subset.
						heatCounts = SeqBinCntr.divideBins(occurrenceCounts,binCounts,true);
					}
					else {
						heatCounts = occurrenceCounts;
					}
				}
				Debug.println("    Bin values: " + occurrenceCounts, Debug.verboseLevel);
				writeBins(occurrenceCounts,"Occurrence Counts",curPattern,curData);
				writeBins(binCounts,"Bin Sizes",curPattern,curData);
				if (doNormalized) {
					Debug.println("    Norm freq" + heatCounts, Debug.verboseLevel);
					writeBins(heatCounts,"Normalized Occurrence",curPattern,curData);
				}
				// Each subset's total is rounded before it is added, so the threshold compares
				// against the sum of per-subset rounded counts. Raw occurrence counts are used
				// here, never normalized or percentage values.
				matchCount += (int) Math.round(SeqBinCntr.sumAcrossBins(occurrenceCounts));
				Debug.println("    Total matches: " + matchCount, Debug.verboseLevel);
				if (doPercentage) {
					// Percentages are taken over this row only, so each subset's values are scaled
					// against its own total rather than the total over all subsets.
					percentValues = SeqBinCntr.divideBins(heatCounts, SeqBinCntr.sumAcrossBins(heatCounts),true);
					heatCounts = percentValues;
					writeBins(percentValues,"Percent Occurrence",curPattern,curData);
				}
				writeBins(heatCounts,"HeatValues",curPattern,curData);
				vector2D.add(heatCounts);
			} // for curSub

			// With no minimum set, every pattern gets a heatmap. Otherwise a pattern needs at
			// least minInc matches summed over all subsets.
			if (minInc == null || matchCount >= minInc) {
				// Create the output chart
				double[][] heatData = CollectionHelper.toArray(vector2D,0.0);
				map = new HeatChart(heatData);
				map.setTitle(curPattern.toStr("", "", ",", " -> "));
				map.setXValues(heatAxis);
				map.setXAxisLabel("Time");
				// Y labels follow the order of subsets, which matches the row order of vector2D.
				map.setYValues(getDSNames(subsets,curPattern));

				map.setYAxisLabel("");
				map.setHighValueColour(highColor);
				map.setLowValueColour(lowColor);
				map.setShowKey(true);
				map.setKeyPrecision(keyPrecision); 

				if (doPercentage) {
					map.setKeyAsPercent(true);
				}
				
				// Across-sequence normalized values are shown in the key as percentages, the same
				// as when percentage output is on.
				if (!withinSeq && doNormalized) {
					map.setKeyAsPercent(true);
				}
				
				// Key labels are computed after the precision and percent settings so that both
				// take effect.
				map.calcKeyLabels();
				
				String ptrnName = "";
				if(doPtrnFilename) {
					// Filenames use "." and "--" as separators, unlike the " -> " used in the
					// chart title.
					ptrnName = "-" + curPattern.toStr("", "", ".", "--");
					if(ptrnName.length() > MAXPtrnNameStrLen) {
						// Names longer than MAXPtrnNameStrLen are cut to their first
						// MAXPtrnNameStrLen-1 characters, so a 30-character name keeps 24, the
						// leading "-" included.
						ptrnName = ptrnName.substring(0, MAXPtrnNameStrLen-1);
					}
				}
				// Pattern numbers count from 1 over every pattern looked at, so skipped patterns
				// leave gaps; for example heatFileStr "run", no pattern text and the third pattern
				// gives "run-ptrn3.png".
				String hmFilename = heatFileStr + ptrnName + "-ptrn" + (patNum + 1) + fileExt;
				// Save the chart as an image
				map.saveToFile(new File(dir, hmFilename));
			}
			patNum++;
		} // for curPattern
		} finally {
		// The writer is cleared so a later call with writing turned off does not write to a closed
		// stream.
		if(writer != null) {
			writer.close();
			writer = null;
		}
		}
	} // outputHeatMap()

	/** Write data frame header to file, if output file/writer is set. */
	protected void writeHdr(Integer numBins) throws IOException {
		if(writer == null)
			return;
		
		writer.write("Pattern");
		writer.write(colDelim + "Dataset");
		writer.write(colDelim + "Type of Bin Values");
		if (numBins != null) {
			// Bin columns are numbered from 1, e.g. 3 bins give "Bin 1", "Bin 2", "Bin 3".
			for (int i=0; i<numBins; i++) {
				writer.write(colDelim + "Bin " + (i+1));
			}
		}
		else {
			writer.write(colDelim + "Bins:");
		}
		// Line ends follow the platform separator, not a fixed newline.
		writer.write(System.getProperty("line.separator"));
	}

	/** Write data frame line with data values to file. */
	protected void writeBins(Vector<Double> values, String valType, SeqPattern pat, Dataset data) throws IOException {
				
		if(writer == null)
			return;

		// The pattern text here uses ":" and " -> " as separators, unlike the chart title and the
		// filename.
		writer.write(pat.toStr("", "", ":", " -> "));
		
		writer.write(colDelim + data.getName());
		writer.write(colDelim + valType);
		for (Double curVal : values) {
			// Values are written via string concatenation, so Double.toString formatting applies,
			// such as 1.0E-4 for very small values.
			writer.write(colDelim + curVal);
		}
		writer.write(System.getProperty("line.separator"));
	}
	
	private String[] getDSNames(List<Dataset> datasets, SeqPattern pattern) {
		String[] names = new String[datasets.size()];
		int i=0;
		for (Dataset curDS: datasets) {
			String name = curDS.getName();
			if(showISup){
				// Calculate dataset i-support from the pattern's statistics on this dataset
				SeqPattern tempPat = pattern.deepCopy();
				tempPat.calcAllStats(curDS);
				Double meanIFreq = tempPat.getIntraStats().getMean();
				String format = "##0";
				// iSupPrecision is unboxed here, so it must be set whenever showISup is true.
				// Precision 2 gives the format "##0.00" and 0 gives "##0", with no decimal point.
				if(iSupPrecision > 0) {
					format += ".";
					for(int j=0; j<iSupPrecision; j++) {
						format += "0";
					}
				}
				DecimalFormat myFormatter = new DecimalFormat(format);
				name += " (" + iSupLabel + ": " + myFormatter.format(meanIFreq) + ")";
			}
			names[i] = name;
			i++;
		}
		return names;
	}
	
	/** Retrieve bins with sequence match values over time within a sequence for a given pattern. */
	protected Vector<Double> getBinValuesWithinSeq(List<Vector<SubseqBin>> binsIn, 
			SeqPattern curPattern) throws ELLATECException {
		Vector<Double> occurrenceCounts = SeqBinCntr.getIFreq(binsIn, curPattern);
		return occurrenceCounts;
	}
	/** Retrieve bins with sequence match values over sequences within a dataset for a given pattern. */
	@Deprecated
	protected Vector<Double> getBinValuesAcrossSeq(Vector<Vector<Sequence>> binsAcross, 
			Dataset data, SeqPattern curPattern) throws ELLATECException {
		// This overload filters internally. The two-argument version below expects bins already
		// filtered to a subset.
		Vector<Vector<Sequence>> filteredBinsAcross = filterBinsByDS(binsAcross,data);
		Vector<Double> occurrenceCounts = SeqBinCntr.getSFreq(filteredBinsAcross, curPattern);
		return occurrenceCounts;
	}
	/** Retrieve bins with sequence match values over sequences within a dataset for a given pattern. */
	protected Vector<Double> getBinValuesAcrossSeq(
			Vector<Vector<Sequence>> binsAcross, SeqPattern curPattern)
			throws ELLATECException {
		Vector<Double> occurrenceCounts = SeqBinCntr.getSFreq(binsAcross, curPattern);
		return occurrenceCounts;
	}

	/**
	 * Filter a bin by a given dataset (of which the bin elements are a subset).
	 * @param bin	The bin whose elements should be filtered
	 * @param data	The dataset to filter against
	 * @return	The new bin with only elements of the original bin also belonging to the given dataset
	 */
	protected Vector<Sequence> filterBinByDS(Vector<Sequence> bin, Dataset data) {
		Vector<Sequence> newBin = new Vector<Sequence>();
		// Sequences are kept in their original bin order. Membership follows Dataset.contains.
		for (Sequence curSeq : bin) {
			if (data.contains(curSeq))
				newBin.add(curSeq);
		}
		return newBin;
	}// filterBinByDS()


	/**
	 * Filter a set of bins by a given dataset (of which the elements of bins are assumed to be a subset).
	 * @param bins	The bins whose sequences should be filtered
	 * @param data	The dataset to filter against
	 * @return	The new bins with only elements of the original bins also belonging to the given dataset
	 */
	protected Vector<Vector<Sequence>> filterBinsByDS(Vector<Vector<Sequence>> bins, Dataset data) {
		Vector<Vector<Sequence>> filteredBinsAcross = new Vector<Vector<Sequence>>();
		for (Vector<Sequence> curBin : bins) {
			Vector<Sequence> filteredBin = filterBinByDS(curBin,data);
			filteredBinsAcross.add(filteredBin);
		}// for curBin
		return filteredBinsAcross;
	}// filterBinsByDS()
	
	
	/** 
	 * Calculate subsequence (within-sequence) bins for given dataset. 
	 * @return Generated bins for each sequence in the dataset.  Also sets heatAxis as side effect.
	 */
	protected List<Vector<SubseqBin>> getBinsWithinSeq(Dataset data) throws ELLATECException {
		List<Vector<SubseqBin>> binsIn = new ArrayList<Vector<SubseqBin>>();
		SubseqBinner binner = new SubseqBinner();
		for (Sequence curSeq : data) {
			Vector<SubseqBin> curBins = null;
			// stepSize wins over numTotalBins when both are set, as the option description states.
			// The same rule applies in getBinsAcrossSeq.
			if(stepSize != null)
				curBins = binner.getBins(curSeq, stepSize, histWinSizeRel);
			else if(numTotalBins != null)
				curBins = binner.getNBins(curSeq, numTotalBins, histWinSizeRel);
			else
				throw new ELLATECException("ERROR in HeatMapOut:  Either number of bins (" + HeatMapOut.PARAMNumBins
				+ " parameter) or step size (" + HeatMapOut.PARAMStepSize 
				+ " parameter) must be set.");
			binsIn.add(curBins);
		}// for curSeq
		// Set a blank X axis label for each bin (using the largest bin count of any sequence)
		int curNumBins = SubseqBinner.maxNumBins(binsIn);
		heatAxis = new String[curNumBins];
		for (int i = 0; i < curNumBins; i++)
			heatAxis[i] = "";
		return binsIn;
	}// getBinsWithinSeq()

	/** 
	 * Calculate cross-sequence bins for given dataset (optionally sorted by metadata first). 
	 * @return Generated bins of sequences from the dataset.  Also sets heatAxis as side effect.
	 */
	protected Vector<Vector<Sequence>> getBinsAcrossSeq(Dataset data) throws ELLATECException {
		Vector<Vector<Sequence>> binsAcross = new Vector<Vector<Sequence>>();
		Dataset ds = data;
		if (seqSortKey != null && !seqSortKey.isEmpty()) {
			// Sort entire dataset by the given metadata key before binning
			ds = data.deepCopy();
			ds.sortByMD(seqSortKey, 0.0, false);
		}
		SeqBinner binner = new SeqBinner();

		if(stepSize != null)
			binsAcross = binner.getBins(ds, stepSize, histWinSizeRel, seqGroupKey);
		else if(numTotalBins != null)
			binsAcross = binner.getNBins(ds, numTotalBins, histWinSizeRel, seqGroupKey);
		else
			throw new ELLATECException("ERROR in HeatMapOut.getBinsAcrossSeq():  Either number of bins (" + HeatMapOut.PARAMNumBins
					+ " parameter) or step size (" + HeatMapOut.PARAMStepSize 
					+ " parameter) must be set.");
		// The marks are read from the same binner after binning. There must be at least as many
		// marks as bins, or the label loop below fails.
		Vector<String> stringFlag = binner.getXMarks();

		// Set X axis labels from the binner's marks
		int curNumBins = binsAcross.size();
		heatAxis = new String[curNumBins];
		for (int i = 0; i < curNumBins; i++) {
			heatAxis[i] = stringFlag.get(i);
		}
		return binsAcross;
	}// getBinsAcrossSeq()


	// ---------------------
	// Module Port Framework
	// ---------------------

	@Override
	protected void resetState() {
		// Only the per-result chart state is cleared. The writer is managed by outputHeatMap
		// itself.
		heatAxis = null;
		map = null;
	}

	/**
	 * Main method for this module. Called by the modules framework.
	 * 
	 * Runs the HeatMap output class
	 */
	@Override
	protected Boolean runAlg() throws ELLATECException {
		if (!checkInputs()) {
			Debug.println("WARNING Cancelling execution of " + getName()
					+ "(" + getDefName() + ") module.", Debug.quietLevel);
			return false;
		}
		// Subset ports are optional, so only ports that already hold data are read. The dataset
		// and pattern ports are required.
		try { // Call to test for whether the subset ports have data yet:
			Dataset ds = (Dataset) inPortDS.getData();
			List<Dataset> subsets = new ArrayList<Dataset>();
			for(ModuleInputPort curPort : inPortSubsets) {
				if(curPort != null && curPort.hasData()) {
					Dataset curSubset = (Dataset) curPort.getData();
					subsets.add(curSubset);
				}
			}
			// If no subsets, then just use original dataset
			if(subsets.isEmpty())
				subsets.add(ds);
			SeqPatResults patterns = (SeqPatResults) inPortPat.getData();
			outputHeatMap(patterns,ds,subsets);
		} catch (IOException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw an IOException while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}
		catch (ELLATECException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw a ELLATECException while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}
		if (!checkOutputs()) return false;
		return true;
	}


	@Override
	public ModuleInputPort getDefInPort() {
		// This module has no default input or output port. It only writes files.
		return null;
	}


	@Override
	public ModuleOutputPort getDefOutPort() {
		return null;
	}

}
