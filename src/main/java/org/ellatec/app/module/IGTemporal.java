package org.ellatec.app.module;

import java.io.IOException;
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
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Information Gain calculator that uses subsequence binning to calculate the Information Gain value of a pattern in relation to the dataset over and within sequences.
 */
public class IGTemporal extends AbstractDataModule {

	// For interface
	protected ModuleInputPort inPortDS, inPortPat;
	/**
	 * Inputs are a dataset and the patterns found in it; the output is a new result set carrying
	 * each pattern's gain under keyIGStr.
	 */
	protected ModuleOutputPort outPort;

	// type of temporal binning to be processed
	public static final String PARAMNumBins = "pattern.igmeta.numbins"; // optional parameter; determines step size according to binning scheme
																		 // for number total time (or sequence) steps)
	public static final String PARAMStepSize = "pattern.igmeta.stepsize"; // optional parameter; step size for time steps
	/**
	 * Fraction in [0,1] of the step size. By the option's description, 0.3 with a step size of 10
	 * carries 3 elements of the previous bin into the next one.
	 */
	public static final String PARAMHistoryWinSizeRel = "pattern.igmeta.history.winsize"; // relative number of elements (events or sequences) to
																							// keep of previous time step
	public static final String PARAMWithinSeq = "pattern.igmeta.withinseq"; // whether x-axis corresponds to location within sequence (if "TRUE") or
																			// across a series of sequences (if "FALSE")
	public static final String PARAMStrKey = "pattern.igmeta.seqtimegroup.key"; // sequence metadata key whose value changes start new bins
																				 // (across sequence calculations only)

	public static final String PARAMStrIGKey = "pattern.igmeta.igkey"; // metadata key for information gain results

	// Default values
	public static final String DEFNumBins = "5"; // default number of bins
	public static final String DEFHistoryWinSizeRel = "0.0"; // default: keep no elements (events or sequences) of previous time step
	public static final String DEFKeyIG = "TIPS_InfoGain";

	// parameters set on a per-call basis
	protected Integer numTotalBins = null;
	/**
	 * Null means not configured. When both this and numTotalBins are set, rankIG bins by step
	 * size.
	 */
	protected Integer stepSize = null;
	protected Double histWinSizeRel = null;
	/**
	 * The false here only holds until setConfig, which reads the key with a default of true, so an
	 * absent key means within-sequence binning.
	 */
	protected Boolean withinSeq = false;
	protected String keyGrpStr = null;
	protected String keyIGStr = null;

	protected String paramStr = null;
	public static final String DEFStrParamSep = "; ";

	// Some statistics on the results
	protected Vector<String> stringFlag = new Vector<String>(); // vector of flags to print out
	/**
	 * Overwritten for every pattern in across-sequence mode, so after rankIG it holds only the
	 * last pattern's rounded total. Within-sequence mode never sets it.
	 */
	protected int matchCount = 0; // number of matches of the current pattern across all bins (across sequence calculations)

	/***	CONSTRUCTORS / INITIALIZATION	***/

	/**
		Constructs configuration parameters needed for this module.
	 */
	public static OptionsExt makeConfigOpts() {
		OptionsExt moduleOpts = new OptionsExt();
		//Seq grouping key
		OptionBuilderExt.withLongOpt(IGTemporal.PARAMStrKey);
		OptionBuilderExt.withDescription("The sequence metadata key that defines groupings along the x (time) axis for which bins will not cross "
			+ "boundaries (i.e., in calculating bins, any time the value of the given metadata changes, a new bin will be started).  Only "
			+ "applicable for across sequence calculations.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEYNAME");
		// Marked required even though rankIG reads the key only in across-sequence mode.
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		moduleOpts.addOption(OptionBuilderExt.create());
		//Number of bins
		OptionBuilderExt.withLongOpt(IGTemporal.PARAMNumBins);
		OptionBuilderExt.withDescription("Number of bins to create (determines step size for binning).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("BINS");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(IGTemporal.DEFNumBins);
		moduleOpts.addOption(OptionBuilderExt.create());
		//Explicit step size
		OptionBuilderExt.withLongOpt(IGTemporal.PARAMStepSize);
		// Matches rankIG, which checks step size before the number of bins.
		OptionBuilderExt.withDescription("Step size for binning:  Number of new elements (events or sequences) included in each bin. NOTE: Overrides "
			+ IGTemporal.PARAMNumBins + "parameter.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STEP");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		moduleOpts.addOption(OptionBuilderExt.create());
		//Percent size of history window
		OptionBuilderExt.withLongOpt(IGTemporal.PARAMHistoryWinSizeRel);
		OptionBuilderExt.withDescription("History window for smoothing of heat values across bins: Number of elements (events or sequences) from "
			+ "previous bin to include in current bin, as percentage [0,1] of step size.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("PERCENT");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(IGTemporal.DEFHistoryWinSizeRel);
		moduleOpts.addOption(OptionBuilderExt.create());
		//Whether to calculate within (or across) sequences
		OptionBuilderExt.withLongOpt(IGTemporal.PARAMWithinSeq);
		OptionBuilderExt.withDescription("Flag for whether x-axis corresponds to location within sequence (if true), or else x-axis corresponds to " +
			"location across a series of sequences (if false)");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("TRUE");
		moduleOpts.addOption(OptionBuilderExt.create());
		//Key for saving results
		OptionBuilderExt.withLongOpt(IGTemporal.PARAMStrIGKey);
		OptionBuilderExt.withDescription("The metadata key to use for associating calculated information gain values with results");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEYNAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(IGTemporal.DEFKeyIG);
		moduleOpts.addOption(OptionBuilderExt.create());
		return moduleOpts;
	}

	/**
		Creates interface associated with this module.
	 */
	public IGTemporal() {
		// setup input ports
		this.inPortDS = new ModuleInputPort(this, "Dataset", Dataset.class);
		inPorts.add(inPortDS);
		this.inPortPat = new ModuleInputPort(this, "Patterns", SeqPatResults.class);
		inPorts.add(inPortPat);
		// setup output ports
		this.outPort = new ModuleOutputPort(this, "RankedPatterns", SeqPatResults.class);
		outPorts.add(outPort);
	}

	/***	CONFIGURATION	***/

	/**
	 * Returns the option set associated with this module.
	 * <p>Overrides method in {@link AbstractModule}.</p>
	 * @return The option set associated with this module.
	 */
	public OptionsExt getConfigOpts() {
		return makeConfigOpts();
	}

	/**
	 *  Used to set the configuration parameters for processing
	 * <p>Overrides method in {@link AbstractModule}.</p>
	 * @param config The provided configuration.
	 */
	public void setConfig(Configuration config) {
		// get configuration
		this.config = config;
		paramStr = "Information Gain by Binning Over Time Parameters: ";
		// get bin information
		numTotalBins = config.getInteger(PARAMNumBins, null);
		if (numTotalBins != null) paramStr += "Number of bins = " + numTotalBins + DEFStrParamSep;
		stepSize = config.getInteger(PARAMStepSize, null);
		if (stepSize != null) paramStr += "Bin step size = " + stepSize + DEFStrParamSep;
		// get history size information
		histWinSizeRel = config.getDouble(PARAMHistoryWinSizeRel, null);
		// Appended even when the value is null, unlike the two bin settings above.
		paramStr += "  History % = " + histWinSizeRel + DEFStrParamSep;
		// get grouping information
		keyGrpStr = config.getString(PARAMStrKey, null);
		// get type of calculation information
		withinSeq = config.getBoolean(PARAMWithinSeq, true);
		paramStr += "  Calculated Within (vs. Across) Sequences = " + withinSeq + DEFStrParamSep;
		// get key value for result output
		keyIGStr = config.getString(PARAMStrIGKey, null);
	}

	/***	INFORMATION GAIN CALCULATION METHODS	***/

	/** Ranks patterns by assigning a Information Gain value (along x-axis of time or across multiple sequences determined by subsequence binning
	 *  relative to the class information, which here is assumed to be the presence / absence of a given pattern and calculated within (or across depending in settings) sequences.
	 *  <p>Sets the given configuration (if not null) and then calls {@link #rankIG(SeqPatResults, Dataset)}; the ranked results are not returned.</p>
	 * @param patterns The list of patterns to process.
	 * @param data The dataset containing these patterns.
	 * @param config The configuration to use during this run, or null to keep the current one.
	 * @throws IOException If there are problems accessing data.
	 * @throws ELLATECException If no configuration is set or neither number of bins nor step size is set.
	 */
	public void rankIG(SeqPatResults patterns, Dataset data, Configuration config) throws ELLATECException, IOException {
		// A null config keeps whatever setConfig stored last. rankIG still throws if none was ever
		// set.
		if (config != null) setConfig(config);
		rankIG(patterns, data);
	}

	/** Ranks patterns by assigning a Information Gain value (along x-axis of time or across multiple sequences determined by subsequence binning
	 *  relative to the class information, which here is assumed to be the presence / absence of a given pattern and calculated within (or across depending in settings) sequences.
	 * @param patterns The list of patterns to process.
	 * @param data The dataset containing these patterns.
	 * @return A copy of patterns with the Information Gain value of each pattern added to its metadata under the configured key.
	 * @throws IOException If there are problems accessing data.
	 * @throws ELLATECException If no configuration is set or neither number of bins nor step size is set.
	 */
	@SuppressWarnings("unchecked")
	public SeqPatResults rankIG(SeqPatResults patterns, Dataset data) throws ELLATECException, IOException {
		double informationGain;
		Vector<Double> occurrenceCounts, binCounts;

		// checks
		if (config == null) throw new ELLATECException("ERROR in IGTemporal.rankIG():  No configuration set.");

		Debug.println("Calculating the Information Gain of Patterns in \"" + data.getName() + "\".", Debug.normalLevel);

		// create result container
		SeqPatResults gainSet = patterns.deepCopy();
		gainSet.clear();
		gainSet.setGenDescription(patterns.getGenDescription() + "; " + paramStr);

		// bin data according to parameters:  using across sequence binning vector<Sequence>
		List<Vector<SubseqBin>> binsIn = new ArrayList<Vector<SubseqBin>>();
		Vector<Vector<Sequence>> binsAcross = new Vector<Vector<Sequence>>();
		// Within-sequence mode keeps a separate bin vector per sequence. Across-sequence mode bins
		// whole sequences, and keyGrpStr limits where bins may span.
		if (withinSeq) {
			// bin each sequence individually
			SubseqBinner binner = new SubseqBinner();
			for (Sequence curSeq : data) {
				Vector<SubseqBin> curBins = null;
				// Step size is tested first, so it wins over the number of bins.
				if (stepSize != null) {
					curBins = binner.getBins(curSeq, stepSize, histWinSizeRel);
				} else if (numTotalBins != null) {
					curBins = binner.getNBins(curSeq, numTotalBins, histWinSizeRel);
				} else {
					// Thrown inside the loop, so an empty dataset never reaches it and yields an
					// empty binsIn instead of an error.
					throw new ELLATECException(
							"ERROR in IGTemporal.rankIG():  Either number of bins (" + PARAMNumBins + " parameter) or step size (" + PARAMStepSize + " parameter) must be set.");
				}
				binsIn.add(curBins);
			}
		} else {
			SeqBinner binner = new SeqBinner();
			// Same precedence as the within-sequence branch.
			if (stepSize != null) {
				binsAcross = binner.getBins(data, stepSize, histWinSizeRel, keyGrpStr);
			} else if (numTotalBins != null) {
				binsAcross = binner.getNBins(data, numTotalBins, histWinSizeRel, keyGrpStr);
			} else {
				throw new ELLATECException(
						"ERROR in IGTemporal.rankIG():  Either number of bins (" + PARAMNumBins + " parameter) or step size (" + PARAMStepSize + " parameter) must be set.");
			}
		}

		// parse seqpat, adding each pattern's Info Gain value as metadata to the duplicate
		Debug.printPrefix(Debug.quietLevel);
		Debug.print("Calculating info gain for each pattern:", Debug.quietLevel);
		for (SeqPattern curPattern : patterns) {
			informationGain = 0.0;
			occurrenceCounts = null;
			binCounts = null;
			if (withinSeq) {
				occurrenceCounts = SeqBinCntr.getIFreq(binsIn, curPattern);
				binCounts = SeqBinCntr.getTotalBinSizes(binsIn);
				// calculate information gain in order to add to result set metadata
				informationGain = calcIG(occurrenceCounts, binCounts);
			} else {
				occurrenceCounts = SeqBinCntr.getSFreq(binsAcross, curPattern);
				binCounts = SeqBinCntr.getSeqBinSizes(binsAcross);
				matchCount = (int) Math.round(SeqBinCntr.sumAcrossBins(occurrenceCounts));
				// calculate information gain in order to add to result set metadata
				informationGain = calcIG(occurrenceCounts, binCounts);
			}
			// The gain is stored under keyIGStr in the metadata the input set returns for this
			// pattern, then added to the result with it.
			MetaData dData = patterns.getResultFeatures(curPattern);
			dData.put(keyIGStr, informationGain);
			gainSet.addResult(curPattern, dData); // adds the pattern with its metadata to the result set
			Debug.print(".", Debug.quietLevel);
		}
		Debug.println(Debug.quietLevel);
		return gainSet;
	}

	/** Calculates information gain given class counts. 
		@param occurrenceCount Counts of pattern occurrences per bin.
		@param binCounts Counts of elements per bin.
	*/
	protected double calcIG(Vector<Double> occurrenceCount, Vector<Double> binCounts) {
		// Gain in bits = H(bins) - [P(occ)*H(bins|occ) + P(non)*H(bins|non)]. Example: bins [4,4]
		// with occurrences [4,0] give 1 - (0 + 0) = 1, and occurrences [2,2] give 1 - (0.5 + 0.5)
		// = 0. Both vectors are walked by the same index and must hold at least binCounts.size()
		// entries. Each occurrence count is taken to be at most its bin count, since the
		// non-occurrence part uses their difference.
		double totalData = 0d, totalOccurence = 0d, totalNonOccurence = 0d, totalEnt = 0d, occurEnt = 0d, notEnt = 0d;
		double totalGain = 0d;
		// calculate total amount of data and total number of occurrences
		for (int i = 0; i < binCounts.size(); i++) {
			totalData += binCounts.get(i);
			totalOccurence += occurrenceCount.get(i);
		}
		totalNonOccurence = totalData - totalOccurence;

		// calculate entropy of the distribution of data over bins
		for (int i = 0; i < binCounts.size(); i++) {
			// relative size of bin * log base 2(relative size of bin)
			totalEnt += (binCounts.get(i) / totalData) * (Math.log(binCounts.get(i) / totalData) / Math.log(2d));
		}
		// The sum of p*log2(p) is not positive, so negating it gives the entropy.
		totalEnt *= -1d;

		// calculate the entropy of the sequence within the class
		//for holds/occurence
		for (int i = 0; i < binCounts.size(); i++) {
			// Skipping zero counts applies the 0*log(0) = 0 convention. Without the skip, Java
			// gives 0 * -Infinity = NaN.
			if (occurrenceCount.get(i) > 0d)
				occurEnt += (occurrenceCount.get(i) / totalOccurence) * (Math.log(occurrenceCount.get(i) / totalOccurence) / Math.log(2d));
		}
		// Weighted by the share of elements that are occurrences.
		occurEnt = -1d * (totalOccurence / totalData) * occurEnt;
		//for no
		for (int i = 0; i < binCounts.size(); i++) {
			// Comparing doubleValue() compares the numbers, where != on two Double objects would
			// compare references. Equal counts mean the bin has no non-occurrences, so the term is
			// skipped for the same NaN reason as above.
			if (binCounts.get(i).doubleValue() != occurrenceCount.get(i).doubleValue())
				notEnt += ((binCounts.get(i) - occurrenceCount.get(i)) / totalNonOccurence) * (Math.log((binCounts.get(i) - occurrenceCount.get(i)) / totalNonOccurence) / Math.log(2));
		}
		// Weighted by the share of elements that are non-occurrences.
		notEnt = -1d * (totalNonOccurence / totalData) * notEnt;

		//total gain= total entropy-(holds Entropy+no hold Entropy)
		totalGain = totalEnt - (occurEnt + notEnt);
		return totalGain;
	}

	/***	ELLATEC MODULE METHODS	***/

	/**
	  Resets the result flags and the match count.
	 */
	protected void resetState() {
		// A new vector replaces the old one instead of clearing it, so any previously handed-out
		// reference keeps its contents.
		stringFlag = new Vector<String>();
		matchCount = 0;
	}

	/**
	 * Called when module is run.  Will succeed if the inputs and outputs
	 * are present and match the expected class types, and the patterns
	 * can be ranked.
	 * <p>Implements method in {@link AbstractModule}.</p>
	 * @return Whether runAlg () completed successfully.
	 */
	protected Boolean runAlg() throws ELLATECException {
		// Both exception types are logged and turned into false, so a failed ranking shows up as
		// an unsuccessful run instead of propagating.
		if (!checkInputs()) {
			Debug.println("WARNING Cancelling execution of " + this.getName() + "(" + getDefName() + ") module.", Debug.quietLevel);
			return (false);
		}
		try {
			Dataset ds = (Dataset) inPortDS.getData();
			SeqPatResults patterns = (SeqPatResults) inPortPat.getData();
			SeqPatResults results = rankIG(patterns, ds);
			outPort.setData(results);
		} catch (IOException e) {
			Debug.println("WARNING " + this.getName() + "(" + getDefName() + ") module threw an IOException while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return (false);
		} catch (ELLATECException e) {
			Debug.println("WARNING " + this.getName() + "(" + getDefName() + ") module threw a ELLATECException while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return (false);
		}
		if (!checkOutputs()) return (false);
		return (true);
	}

	public ModuleInputPort getDefInPort() {
		return null;
	}

	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}
}
