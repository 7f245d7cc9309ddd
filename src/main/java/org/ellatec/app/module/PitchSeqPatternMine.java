/*
 * Mines frequent sequential patterns from a Dataset, writes every mined pattern with its
 * statistics to a delimited text file, and saves heat charts showing how often the highest-support
 * multi-element patterns occur across consecutive bins of 50 sequences. setConfig fills the
 * parameter fields and the paramStr summary, which analyzeData and formatPatterns then read, so
 * configuration must be set before analysis runs. In a module chain, runAlg takes the Dataset from
 * the single input port and calls analyzeData. The module has no output port, so its results exist
 * only as the written files.
 */
package org.ellatec.app.module;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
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
import org.ellatec.viz.HeatChart;

public class PitchSeqPatternMine extends AbstractDataModule {
	/**
	 * Holds the most recently drawn chart; each pattern in the top-support loop replaces it just
	 * before saving.
	 */
	HeatChart map;

	// name of the configuration parameters
	public static final String PARAMStrMinSupport = "spm.minsupport";
	public static final String PARAMStrMinGap = "spm.mingap";
	public static final String PARAMStrMaxGap = "spm.maxgap";
	public static final String PARAMStrRegEx = "spm.regex";
	public static final String PARAMStrOutFileStr = "spm.out.filename";
	public static final String PARAMStrHeatOut = "spm.out.heatname";
	public static final String PARAMStrColDelimiter = "spm.out.col_delim";
	public static final String PARAMStrNormalize = "dsm.ifreq.normalize";

	// default config values
	public static final String DEFStrMinSupport = "0.8";
	public static final String DEFStrMinGap = "0";
	public static final String DEFStrMaxGap = "0";
	public static final String DEFStrRegEx = ".*";

	// Arguments from the config file
	protected Double minSup = null;
	protected Integer minGap = null, maxGap = null;
	protected String regexStr = null;
	protected String outFileStr = null, heatFileStr = null;
	protected String outColDelim = null;
	protected boolean doNormalize = false;

	// String of parameters to print to Debug and output
	protected String paramStr = null;

	// input port
	protected ModuleInputPort inPort;

	/**
	 * Each option is built by a run of static builder calls that ends in create(), so one option's
	 * settings must be finished before the next option's calls begin.
	 */
	public static OptionsExt makeConfigOpts() {
		OptionsExt outOpts = new OptionsExt();

		OptionBuilderExt.withLongOpt(PARAMStrMinSupport);
		OptionBuilderExt.withDescription("Minimum support (VALUE=[0,1]).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("VALUE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFStrMinSupport);
		// Accepts values in [0,1] as (>0 or =0) and (<1 or =1); for example "0.8" passes both
		// halves, while "1.2" fails the second.
		Constraint<String> conSup = new AndConstraint<String>(new OrConstraint<String>(new GreaterThanStrNumConstraint(0.0), new EqualsStrNumConstraint(0.0)),
														new OrConstraint<String>(new LessThanStrNumConstraint(1.0), new EqualsStrNumConstraint(1.0)));
		OptionBuilderExt.withConstraint(conSup);
		outOpts.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrMinGap);
		OptionBuilderExt.withDescription("Minimum gap between events in pattern (VALUE=[0,maxgap]).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("VALUE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFStrMinGap);
		// Accepts 0 or any larger value.
		Constraint<String> conMinGap = new OrConstraint<String>(new GreaterThanStrNumConstraint(0), new EqualsStrNumConstraint(0));
		OptionBuilderExt.withConstraint(conMinGap);
		outOpts.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrMaxGap);
		OptionBuilderExt.withDescription("Maximum gap between events in pattern (VALUE=[mingap,infinity], NOTE: Use "+SpecialVal.infGapVal+" for infinity / no max).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("VALUE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFStrMaxGap);
		// Accepts either the special infinite-gap value or any value of 0 or more.
		Constraint<String> conMaxGap = new OrConstraint<String>(new EqualsStrNumConstraint(SpecialVal.infGapVal),
														new OrConstraint<String>(new GreaterThanStrNumConstraint(0), new EqualsStrNumConstraint(0)));
		OptionBuilderExt.withConstraint(conMaxGap);
		outOpts.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrRegEx);
		OptionBuilderExt.withDescription("Regular expression constraint on patterns.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("REGEX");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFStrRegEx);
		outOpts.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrOutFileStr);
		OptionBuilderExt.withDescription("The name of the file to which to write sequence data.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILENAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("results_spm_pitch.csv");
		outOpts.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrHeatOut);
		OptionBuilderExt.withDescription("The name to append to the heat map.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("HEATNAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		// No default is set for this option, so the chart file prefix comes only from the
		// configuration.
		outOpts.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrColDelimiter);
		OptionBuilderExt.withDescription("Delimiter between columns in output file (separating Sequence, name, and its metadata).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DELIMITER");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(",");
		outOpts.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrNormalize);
		OptionBuilderExt.withDescription("Flag for whether to normalize all i-frequency calculations by sequence length.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("FALSE");
		outOpts.addOption(OptionBuilderExt.create());
		
		return outOpts;
	}

	/**
	 * Registers one input port named "In" that takes a Dataset; no output port is created.
	 */
	public PitchSeqPatternMine() {
		inPort = new ModuleInputPort(this, "In", Dataset.class);
		inPorts.add(inPort);
	}

	@Override
	public OptionsExt getConfigOpts() {
		return makeConfigOpts();
	}

	/**
	 * Reads every parameter and appends each value to paramStr, which later heads the output file;
	 * analyzeData depends on these fields being set here first.
	 */
	@Override
	public void setConfig( Configuration config ) {
		this.config = config;

		paramStr = "Sequential Pattern Mining Parameters:";

		minSup = config.getDouble(PARAMStrMinSupport, null);
		paramStr += "  MinSupport = " + minSup;

		minGap = config.getInteger(PARAMStrMinGap, null);
		paramStr += ";  MinGap = " + minGap;

		maxGap = config.getInteger(PARAMStrMaxGap, null);
		paramStr += ";  MaxGap = " + maxGap;

		regexStr = config.getString(PARAMStrRegEx, null);
		paramStr += ";  RegEx = " + regexStr;

		doNormalize = config.getBoolean(PARAMStrNormalize, false);
		paramStr += " Normalize by sequence length? = " + doNormalize + "; ";

		outColDelim = config.getString(PARAMStrColDelimiter, null);

		outFileStr = config.getString(PARAMStrOutFileStr, null);
		
		heatFileStr = config.getString(PARAMStrHeatOut, null);

	}

	/**
	 * A null config keeps whatever configuration was set earlier.
	 */
	public void analyzeData( Dataset data, Configuration config ) throws ELLATECException, IOException {
		if ( config != null )
			setConfig(config);
		analyzeData(data);
	}

	/**
	 * Mines the patterns, labels the time bins by year, draws one chart per top-support pattern,
	 * then writes all patterns to outFileStr.
	 */
	public void analyzeData( Dataset data ) throws ELLATECException, IOException {
		if ( config == null )
			throw new ELLATECException("ERROR in SeqPatternMine.analyzeData():  No configuration set.");

		Debug.println("Performing sequential pattern mining and saving results to file: \"" + outFileStr + "\".", Debug.normalLevel);
		Debug.println(paramStr, Debug.quietLevel);

		// Perform the mining
		SPAMcMiner sm = new SPAMcMiner();
		Set<SeqPattern> patterns;
		try {
			// A bad regular expression surfaces here and is rethrown as a ELLATECException.
			patterns = sm.calcFreqPatterns(data, minSup.floatValue(), minGap, maxGap, regexStr, doNormalize);
		} catch (RegexException e) {
			e.printStackTrace();
			throw new ELLATECException("RegexException during SPM on dataset: " + e.getMessage());
		}
		// bin the sequences in order, binsize sequences per bin
		int binsize = 50; //amount of sequences in each bin
		// Integer division plus one, so 120 sequences give 3 bins (0-49, 50-99, 100-119), and
		// exactly 100 give 3 bins with the last one empty.
		int bins = (data.size()/binsize)+1; //number of bins 
		double[][] heatData = new double[1][bins]; //matrix that holds the datapoints (frequency score for each time bin)
		Iterator<Sequence> jDataIter = data.iterator(); 
		
		
		//array which stores the heat map text labels
		String [] heatAxis = new String[bins];
		// Year of the previous sequence; the empty value means no sequence has been seen yet.
		String year = "";
		
		//set all the values in the matrix to 0 and all labels to empty
		for(int i=0; i<bins; i++){
			heatData[0][i] =0; //set value to 0
			heatAxis[i] = "";
		}
		int atB = 0;
		while (jDataIter.hasNext()){
			// Sequences are assigned to bins in iteration order; for example, index 73 falls in
			// bin 1.
			int curBin = atB/binsize;
			Sequence curDSeq = jDataIter.next();
			String curYear = curDSeq.getMetadata().getInt("YR").toString();
			// The first sequence labels its bin with its own year.
			if (year == ""){
				heatAxis[curBin] = curYear;
				year = curYear;
			} else if (!curYear.equals(year)){
				if (heatAxis[curBin] == ""){ //check if the bin already has values
					heatAxis[curBin] = year + "/" + curYear;
					year = curYear;
				} else { //if the bin has a value then append the new year
					heatAxis[curBin] = heatAxis[curBin] + "/" + curYear;
					year = curYear;
				}
			}

			atB++;
		}
	

		// collect the support of every pattern with more than one element
		Vector<Float> support = new Vector<Float>();
		// The map is keyed by support value and holds every pattern with that support.
		// The support list keeps every duplicate, and the top-20 loop takes each pattern out of
		// the map as it is drawn.
		HashMap<Float, Vector<SeqPattern>> seqMap = new HashMap<Float, Vector<SeqPattern>>();
		// Only patterns with more than one element are ranked; a missing relative support is
		// treated as 0.
		for ( SeqPattern curPattern : patterns ) {
			//add support and pattern to sort
			 Sequence curSeq = curPattern.getPatternSequence();
			 if (curSeq.size() > 1) { //more than one element
				 Float curSup = curPattern.getSupportRel();
				 if (curSup == null) { curSup = new Float(0); }
				 support.add(curSup);
				 if (!seqMap.containsKey(curSup)) { seqMap.put(curSup, new Vector<SeqPattern>()); }
				 seqMap.get(curSup).add(curPattern);
			 }
		}

		//sort all the values		
		Collections.sort(support);
		Collections.reverse(support);
		
		//loop through the top values
		for (int pat=0; (pat<20 && pat < support.size()); pat++){
			for(int i=0; i<bins; i++)
				heatData[0][i] = 0; //reset values to 0
			
			float curSup = support.get(pat);
			// The support list holds one entry per pattern added to the map, so each repeated
			// support value removes a different pattern from the same vector and never finds it
			// empty.
			SeqPattern curSeqP = seqMap.get(curSup).remove(0);
			Iterator<Sequence> seqIter = data.iterator();
			int batter = 0;
			while (seqIter.hasNext()){
				Sequence nSeq = seqIter.next();
				// Counts, per bin, the sequences that contain this pattern, using the same
				// index-to-bin rule as the labelling pass.
				if (curSeqP.isContainedIn(nSeq)){
					int curBin = batter/binsize; //determine the current bin in the data set
					heatData[0][curBin]=heatData[0][curBin]+1;
				}
				batter++;
			}
			
			map = new HeatChart(heatData);
			map.setTitle(curSeqP.toString());
			map.setXValues(heatAxis);
			map.setXAxisLabel("Occurence Over Time");
			map.setYAxisLabel("The Pattern");
			map.setHighValueColour(Color.RED);
			map.setLowValueColour(Color.GREEN);
			// With heatFileStr "run1" and pat 0, the file is "run1_pattern0heat-chart.png".
			map.saveToFile(new File(heatFileStr+"_pattern" + String.valueOf(pat) + "heat-chart.png"));
		}

		// print out the resulting patterns
		String outStr = formatPatterns(patterns, " -> ", outColDelim);

		// FileWriter replaces any existing file of that name.
		PrintWriter writer = new PrintWriter(new FileWriter(outFileStr));
		writer.print(outStr);
		writer.close();
	}

	/**
	 * Builds the whole file text: the paramStr line, a header row, then one row per pattern. Each
	 * pattern is rendered with braces, "|" and elSep, and its columns are separated by infoSep.
	 */
	protected String formatPatterns(Set<SeqPattern> patterns, String elSep, String infoSep) {
		String outStr = "";

		outStr += paramStr + "\n";

		// variable names
		outStr += "Pattern";
		outStr += infoSep + "I-Support (I-Frequency Mean)";
		outStr += infoSep + "I-Frequency Std Dev";
		outStr += infoSep + "I-Frequency Total";
		outStr += infoSep + "S-Frequency Total";
		outStr += infoSep + "S-Support (S-Frequency %)";
		outStr += "\n";

		for ( SeqPattern curPat : patterns ) {
			outStr += curPat.toStr("{", "}", "|", elSep);

			DescriptiveStatistics stats = curPat.getIntraStats();
			// Without intra statistics, three bare separators keep the later columns aligned; with
			// "," this yields ",,," before the S-frequency fields.
			if ( stats != null ) {
				outStr += infoSep + stats.getMean();
				outStr += infoSep + stats.getStandardDeviation();
				outStr += infoSep + stats.getSum();
			} else {
				outStr += infoSep + infoSep + infoSep;
			}

			// The S-frequency total comes from the absolute support, and the S-support percentage
			// comes from the relative support.
			outStr += infoSep + curPat.getSupportAbs();
			outStr += infoSep + curPat.getSupportRel();

			outStr += "\n";
		}

		return outStr;
	}

	/*
	 * Start of methods dealing with use as a module in chains
	 */
	@Override
	protected void resetState() {
		// nothing to check for, as SeqPatternMine does not set its inputs/outputs itself
	}

	@Override
	protected Boolean runAlg() throws ELLATECException {
		// Returns false without analysing when the inputs fail their check.
		if ( !checkInputs() ) {
			Debug.println("WARNING Cancelling execution of " + getName() + "(" + getDefName() + ") module.", Debug.quietLevel);
			return false;
		}

		try {
			// The port was declared with Dataset.class, so the cast matches the data type that
			// port accepts.
			Dataset ds = (Dataset)inPort.getData();
			analyzeData(ds);
		} catch (IOException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName()
					+ ") module threw an IOException while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		} catch (ELLATECException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName()
					+ ") module threw a ELLATECException while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}

		if ( !checkOutputs() )
			return false;

		return true;
	}

	@Override
	public ModuleInputPort getDefInPort() {
		return inPort;
	}

	@Override
	public ModuleOutputPort getDefOutPort() {
		// The module produces files only, so there is no default output port.
		return null;
	}
}
