package org.ellatec.app.module;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.cli.Option;
import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.ConfigHelper;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.ColorUtils;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EmptyConstraint;
import org.ellatec.util.constraint.parsing.ConstraintGrammarLexer;
import org.ellatec.util.constraint.parsing.ConstraintGrammarParser;
import org.ellatec.viz.HeatChart;

/**
 * Takes in the data and multiple patterns, and produces heat maps for each over the data
 */
public class ResultHeatMapOut extends AbstractDataModule {
	
    /**
     * Input port accepting the Sequence Dataset 
     */
    protected ModuleInputPort inPort;
    protected ModuleInputPort inPort_Pat;
    
    HeatChart map;
    
    public static final String PARAMNumBins = "heat.out.numbins";
    public static final String PARAMStepSize = "heat.out.stepsize";
    public static final String PARAMHistoryWinSizeRel = "heat.out.history.winsize";
    public static final String PARAMStrOutcome = "heat.out.outcome";
    public static final String PARAMStrCons = "heat.out.constraints";
    public static final String PARAMStrKeys = "heat.out.keys";
    
    
    public static final String PARAMNumPats = "heat.out.numpats"; // Number of patterns to include
    public static final String PARAMMinSeqLength = "heat.out.minseqlen";
    public static final String PARAMMinToInclude = "heat.out.mintoinc";
    public static final String PARAMWithinSeq = "heat.out.withinseq";
    
    public static final String PARAMStrKey = "heat.out.keyname";
    public static final String PARAMStrHeatOut = "heat.out.heatname";
    public static final String PARAMStrHeatOutMod = "heat.out.heatnamemod";
	
	public static final String PARAMStrHighColor = "heat.out.highcolor";
    public static final String PARAMStrLowColor = "heat.out.lowcolor";
	/**
     * Default number of bins 
     */
	public static final String DEFNumBins = "10";
	/**
     * Default relative size of the history window 
     */
	public static final String DEFHistoryWinSizeRel = "0.5";
    /**
     * Default number of patterns 
     */
	public static final String DEFNumPats = "20";
	/**
     * Default Sequence Length 
     */
	public static final String DEFSeqLen = "0";
	/**
     * Default minimum number to have a map made 
     */
	public static final String DEFMinInc = "0";
    /**
     * Default modifier for the heat map name 
     */
	public static final String DEFOutMod = "";
	
    protected Integer numTotalBins = null;
    protected Integer stepSize = null;
    protected Double histWinSizeRel = null;
    protected Integer numPats = null;
    protected Integer minSeqLen = null;
    protected Integer minInc = null;
    protected String heatFileStr = null;
    protected String heatFileStrMod = null;
    protected Boolean withinSeq = false;
    protected String outcomeStr = null;
    protected String keyStr = null;
    protected Boolean flatmap = false;
    protected Color highColor = null;
	protected Color lowColor = null;
    
    
    protected String paramStr = "";
    protected List<Constraint<MetaData>> Cons = null;
    protected List<String> Keys = null;
    protected LinkedHashMap<String,Integer> outcomes = new LinkedHashMap<String,Integer>();
    
    protected Vector<String> stringFlag = new Vector<String>();
    protected int matchCount = 0;  // Reset per pattern in outputHeatMap, incremented while counting bins

    
    /**
     * Method to retrieve the configuration definitions of this module.
     * 
     * @return Set of configuration options for this module.
     */
    @SuppressWarnings("static-access")
	public static OptionsExt makeConfigOpts(){
        OptionsExt opts = new OptionsExt();
        Option opt;
        
        opt = OptionBuilderExt.withLongOpt(PARAMStrHeatOut)
        	.withDescription("The name to append to the heat map.")
        	.hasArg()
        	.withArgName("HEATNAME")
        	.isRequired(true)
        	.isPrimary(true).create();
        opts.addOption(opt);
        
        opt = OptionBuilderExt.withLongOpt(PARAMStrHeatOutMod)
    		.withDescription("The modifier to append to the heat map name.")
    		.hasArg()
    		.withArgName("HEATNAMEMOD")
    		.isRequired(true)  
    		.isPrimary(true)
    		.withDefault(DEFOutMod)
    		.create();
        opts.addOption(opt);
        
        opt = OptionBuilderExt.withLongOpt(PARAMStrCons)
			.withDescription("Ordered list of constraints for splitting the results into outcomes.")
			.hasArg()
			.withArgName("CONLIST")
			.isRequired(true)
			.isPrimary(true)
			.create();
        opts.addOption(opt);
        
        opt = OptionBuilderExt.withLongOpt(PARAMStrKeys)
        	.withDescription("Ordered list of key strings for for which bin, the order here determines the outcomes of the maps")
        	.hasArg()
        	.withArgName("BINLIST")
        	.isRequired(true)
			.isPrimary(true)
        	.create();
		opts.addOption(opt);
        
        opt = OptionBuilderExt.withLongOpt(PARAMStrOutcome)
        	.withDescription("The key that currently is used to map the constraints for the bins")
        	.hasArg()
        	.withArgName("KEYNAME")
        	.isRequired(true)
			.isPrimary(true)
        	.create();
		opts.addOption(opt);
	
		opt = OptionBuilderExt.withLongOpt(PARAMStrKey)
			.withDescription("The key that currently is used to build the axis from sequence metadata, values is an integer")
			.hasArg()
			.withArgName("KEYNAME")
			.isRequired(true)
			.isPrimary(true)
			.create();
		opts.addOption(opt);
		
        opt = OptionBuilderExt.withLongOpt(PARAMNumBins)
                 .withDescription("Number of bins to create (determines step size for binning).")
                 .hasArg()
                 .withArgName("BINS")
                 .isRequired(false)
                 .isPrimary(true)
                 .withDefault(DEFNumBins)
                 .create();
        opts.addOption(opt);
        
        // Not required, since numTotalBins is used when this is absent.
        opt = OptionBuilderExt.withLongOpt(PARAMStepSize)
                 .withDescription("Step size for binning:  Number of new elements (events or sequences) included in each bin."
                         + " NOTE: Overrides " + PARAMNumBins + "parameter.") 
                 .hasArg()
                 .withArgName("STEP")
                 .isRequired(false)
                 .isPrimary(false)
                 .create();
        opts.addOption(opt);

        opt = OptionBuilderExt.withLongOpt(PARAMHistoryWinSizeRel)
                 .withDescription("History window for smoothing of heat values across bins: "
                         + "Number of elements (events or sequences) from previous bin to include in current bin, as percentage [0,1] of step size.")
                 .hasArg()
                 .withArgName("PERCENT")
                 .isRequired(true)
                 .isPrimary(true)
                 .withDefault(DEFHistoryWinSizeRel)
                 .create();
        opts.addOption(opt);
        
        
        opt = OptionBuilderExt.withLongOpt(PARAMNumPats)
	        .withDescription("Number of Patterns to Include")
	        .hasArg()
	        .withArgName("NUMPATS")
	        .isRequired(true)
	        .isPrimary(true)
	        .withDefault(DEFNumPats)
	        .create();
		opts.addOption(opt);
        
        
        opt = OptionBuilderExt.withLongOpt(PARAMMinSeqLength)
	        .withDescription("Minimum Sequence Length to Include")
	        .hasArg()
	    	.withArgName("MINSEQLEN")
	    	.isRequired(true)
			.isPrimary(true)
			.withDefault(DEFSeqLen)
	        .create();
		opts.addOption(opt);
		
		opt = OptionBuilderExt.withLongOpt(PARAMMinToInclude)
	        .withDescription("Minimum Number of Matches in the data to Produce the Heat Map")
	        .hasArg()
	    	.withArgName("MINTOINC")
	    	.isRequired(true)
			.isPrimary(true)
			.withDefault(DEFMinInc)
	        .create();
		opts.addOption(opt);
		
		opt = OptionBuilderExt.withLongOpt(PARAMStrHighColor)
			.withDescription("Color to use for high heat (as HTML color name, hex value, or CSS-style RGB string).")
			.hasArg()
			.withArgName("COLOR")
			.isRequired(true)
			.isPrimary(false)
			.withDefault("RED")
			.create();
		opts.addOption(opt);
		
		opt = OptionBuilderExt.withLongOpt(PARAMStrLowColor)
			.withDescription("Color to use for low heat (as HTML color name, hex value, or CSS-style RGB string).")
			.hasArg()
			.withArgName("COLOR")
			.isRequired(true)
			.isPrimary(false)
			.withDefault("LIME")
			.create();
		opts.addOption(opt);
		
        return opts;
    }
	
    public ResultHeatMapOut(){
        super();
        
        // Init input port to accept a dataset the pattern and produce graphs.
        this.inPort = new ModuleInputPort(this, "Dataset", Dataset.class);
        this.inPorts.add(this.inPort);
        
        // Pattern Repository Object
        this.inPort_Pat = new ModuleInputPort(this, "Patterns", SeqPatResults.class);
        this.inPorts.add(this.inPort_Pat);
        
    }
    
    @Override
    public OptionsExt getConfigOpts(){
        return makeConfigOpts();
    }
    
    @Override
    public void setConfig(Configuration config){
        this.config = config;
        
        this.numTotalBins = config.getInteger(PARAMNumBins, null);
        this.stepSize = config.getInteger(PARAMStepSize, null);
        this.histWinSizeRel = config.getDouble(PARAMHistoryWinSizeRel, null);
        
        this.numPats = config.getInteger(PARAMNumPats, null);
        this.minSeqLen = config.getInteger(PARAMMinSeqLength, null);
        this.minInc = config.getInteger(PARAMMinToInclude, null);
        
        this.outcomeStr = config.getString(PARAMStrOutcome, null);
        this.keyStr = config.getString(PARAMStrKey, null);
        this.heatFileStr = config.getString(PARAMStrHeatOut, null);
        this.heatFileStrMod = config.getString(PARAMStrHeatOutMod, null);
        this.withinSeq = config.getBoolean(PARAMWithinSeq, false);
        
        this.highColor = ColorUtils.getColor(config.getString(PARAMStrHighColor, "RED"));
    	this.lowColor = ColorUtils.getColor(config.getString(PARAMStrLowColor, "LIME"));
        
        
        List<String> metaConStrs = config.getList(PARAMStrCons, null);
        paramStr += "MetadataConstraints = " + metaConStrs + ";  ";
        
        // Parse metadata constraints; unparsable ones stay empty constraints
        this.Cons = new ArrayList<Constraint<MetaData>>();
        if (metaConStrs != null) {
            for (String conStr : metaConStrs) {
            	org.ellatec.util.constraint.Constraint<MetaData> curCon = new EmptyConstraint<MetaData>();
                // Null, empty and single-space strings are not parsed and leave an
                // EmptyConstraint.
                if (conStr != null && !conStr.isEmpty() && !conStr.equals(" ")) {
                    Debug.println("Constraint String to parse: " + conStr, Debug.verboseLevel);
                    try {
                        ANTLRStringStream input = new ANTLRStringStream(conStr);
                        ConstraintGrammarLexer lexer = new ConstraintGrammarLexer(input);
                        CommonTokenStream conStream = new CommonTokenStream(lexer);
                        ConstraintGrammarParser conParse = new ConstraintGrammarParser(conStream);
                        curCon = conParse.expr();
                    } catch (RecognitionException e) {
                        e.printStackTrace();
                        System.err.println("WARNING in ResultHeatMapOut:  Could not parse metadata constraint (" + conStr + 
                                "), so it is being skipped; message: " + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.err.println("WARNING in ResultHeatMapOut:  Could not parse metadata constraint (" + conStr + 
                                "), so it is being skipped; message: " + e.getMessage());
                    }
                }
                // A blank or unparsable constraint is still added as an EmptyConstraint, so every
                // constraint keeps the position that pairs it with its key.
                this.Cons.add(curCon);
            }
        } else {
            System.err.println("WARNING in ResultHeatMapOut:  No metadata constraints found.");
        }
        this.Keys = config.getList(PARAMStrKeys, null);
        this.outcomes.clear();
        if (ConfigHelper.isEmpty(this.Keys)) {
		   	System.err.println("WARNING in ResultHeatMapOut:  No keys for the bins found in configuration.");
		   	this.Keys = new ArrayList<String>();
		} else{
			int idx = 0;
			for( String curKey : this.Keys ){
				if( !this.outcomes.containsKey(curKey) ){
					// Each distinct key gets a row index in order of first appearance, and the
					// LinkedHashMap keeps that order for the Y axis labels. For example, keys A,
					// B, A give A=0 and B=1.
					this.outcomes.put(curKey, idx );
					idx += 1;
				}
			}
		}

        this.paramStr += "MarkKeys = " + this.Keys + ";  ";
        
    }
    
	
    public void outputHeatMap(SeqPatResults patterns, Dataset data, Configuration config) throws ELLATECException, IOException {
        if (config != null) {
            // A non-null config replaces the current settings before drawing; with null, the
            // settings from the last setConfig call are used.
            setConfig(config);
        }
        outputHeatMap(patterns, data);
    }
	
    public void outputHeatMap(SeqPatResults patterns, Dataset data) throws ELLATECException, IOException {
    	
		// Ensure configuration not null
		if (this.config == null) {
		    throw new ELLATECException("ERROR in HeatMapOut.outputHeatMap():  No configuration set.");
		}
		
		Debug.println("Building Heatmaps Broken Down by Outcome for a given set of patterns and the data.", Debug.normalLevel);
		
		
		// Build the bins using across all the sequences.
		this.stringFlag = new Vector<String>();
		Vector<Vector<Sequence>> seqBins = new Vector<Vector<Sequence>>();

		if(! this.withinSeq )
			seqBins = this.getBinsAcrossSeq(data);
		
	    // Group the patterns by support and sort the supports in descending order
	    Vector<Float> support = new Vector<Float>();
	    MultiMap seqMap = new MultiHashMap();
	    for (SeqPattern curPattern : patterns) {
	        Sequence curSeq = curPattern.getPatternSequence();
	        if (curSeq.size() >= this.minSeqLen) {
	        	// Patterns are grouped under their relative support, and the distinct supports are
	        	// then sorted so the highest-support groups are drawn first. Patterns shorter than
	        	// minSeqLen are left out.
	        	if (!support.contains(curPattern.getSupportRel())) {
	        		support.add(curPattern.getSupportRel());
	        	}
	        	seqMap.put(curPattern.getSupportRel(), curPattern);
	        }
	    }
	    Collections.sort(support);
	    Collections.reverse(support);
	    
	    int mapNum = 0;
	    int allPat = 0;
	    // numPats is checked only between support groups, so a group of patterns with equal
	    // support is always taken whole and the total can exceed numPats.
	    for(int pat = 0; allPat < this.numPats && pat < support.size(); pat++){
	    	float curSup = support.get(pat);
	    	@SuppressWarnings("unchecked")
			List<SeqPattern> curSeqPL = (List<SeqPattern>) seqMap.get(curSup);
	    	for(int sP = 0; sP < curSeqPL.size(); sP++,allPat++){
		        SeqPattern curSeqP = curSeqPL.get(sP);
		        // matchCount is per pattern; the bin counting methods add to it, and minInc is
		        // tested against it below.
		        this.matchCount = 0;
		        double[][] heatData = null;
		        String[] heatAxis = null;
		        
		        if(this.withinSeq){
		        	heatData = this.getBinCountWithinSeq(data,curSeqP);
		        	int curNumBins = (heatData == null) ? 0 : (heatData[0]).length;
		        	heatAxis = new String[curNumBins];
		        	for(int i = 0; i < curNumBins; i++){
		        		heatAxis[i] = ""; // For now nothing
		        	}
		        }
		        else{
		        	heatData = this.getBinCountAcrossSeq(seqBins,curSeqP);
		        	int curNumBins = seqBins.size();
		        	heatAxis = new String[curNumBins];
		        	for(int i = 0; i < curNumBins; i++){
		        		// Labels come from stringFlag, which getBinsAcrossSeq fills with a key
		        		// where a new key run starts and with empty strings elsewhere.
		        		heatAxis[i] = this.stringFlag.get(i);
		        	}
		        }
		        // Patterns with fewer matches than minInc are skipped. Skipped patterns don't
		        // advance mapNum, so file numbers stay consecutive over the maps actually written.
		        if(heatData == null || ( this.minInc != null && this.matchCount < this.minInc )){
		        	continue;
		        }
	
	            this.map = new HeatChart(heatData);
	            this.map.setTitle(curSeqP.toString());
	            this.map.setXValues(heatAxis);
	            this.map.setXAxisLabel(this.stepSize + " Blocks Over Time");
	            this.map.setYAxisLabel("Outcomes");
	            this.map.setYValues(this.outcomes.keySet().toArray());
	            this.map.setHighValueColour(this.highColor);
	            this.map.setLowValueColour(this.lowColor);
	            // Example: heat name "out" with an empty modifier gives
	            // "out_pattern0heat-chart.png" for the first map.
	            map.saveToFile(new File(this.heatFileStr + this.heatFileStrMod + "_pattern" + String.valueOf(mapNum) + "heat-chart.png"));
		       
	            
	            mapNum += 1;
	    	}
	    }
    }
    
    protected double[][] getBinCountWithinSeq(Dataset data, SeqPattern curSeqP) throws ELLATECException {
        double[][] heatData = null;
        for(Sequence curSeq : data){
            // Check steps for binning
            int stepLen = 1;
            // When set, stepSize takes precedence over numTotalBins.
            if (this.stepSize != null) {
                stepLen = this.stepSize;
            } else {
                if (this.numTotalBins == null) {
                    throw new ELLATECException("ERROR in HeatMapOut.outputHeatMap():  Either number of bins (" 
                            + ResultHeatMapOut.PARAMNumBins + " parameter) or step size ("
                            + ResultHeatMapOut.PARAMStepSize + " parameter) must be set.");
                }

                // Calculate the step length from set number of bins and latest sequence
                // Round up to next highest integer (i.e. use ceiling of division result).
                // Using ceil may result in a smaller number of bins than previously but avoids
                // an additional bin with few or no events in it.
                stepLen = (int) Math.ceil((double) curSeq.size() / this.numTotalBins);
            }


            // Calculate the length of the history window
            Integer histLen = (int) Math.ceil(stepLen * this.histWinSizeRel);
            // The step length is worked out per sequence, so with numTotalBins each sequence gets
            // about that many bins whatever its length. For example, 25 events and 10 bins give
            // stepLen 3, histLen ceil(1.5) = 2 and ceil(25/3) = 9 bins.
            Vector<Double> curSeqCnt = this.getBinCount(curSeq, curSeqP, stepLen, histLen);
            // Bins are summed position by position across sequences. When a sequence yields more
            // bins than seen so far, the array grows to that length and carries over the earlier
            // sums. The result has a single row and stays null when the data holds no sequences.
            if (heatData == null || (heatData[0]).length < curSeqCnt.size()) {
                double[][] tempData = new double[1][curSeqCnt.size()];
                for (int curV = 0; curV < curSeqCnt.size(); curV++) {
                    tempData[0][curV] = curSeqCnt.get(curV);
                    if (heatData != null && curV < heatData[0].length) {
                        tempData[0][curV] += heatData[0][curV];
                    }
                }
                heatData = tempData.clone();
            }
            else{
                for(int curV = 0; curV < curSeqCnt.size(); curV++){
                    heatData[0][curV] += curSeqCnt.get(curV);
                }
            }
        }
        return heatData;
    }

	 
	 
    /**
     * Counts the pattern matches of a sequence per bin, as share of each bin's width.
     * 
     * @param seq sequence to search
     * @param curSeqP pattern to match
     * @param stepLen number of new events per bin
     * @param histLen number of events from the previous bin included in a bin
     * @return heat value per bin
     */
    protected Vector<Double> getBinCount(Sequence seq, SeqPattern curSeqP, int stepLen, int histLen){
	    	
    	// Determine how many bins we need.
	    int numBins = 1;
	    // One bin per stepLen events, and the last bin may be short: 10 events with stepLen 4 give
	    // 3 bins.
	    numBins = (int) Math.ceil(((double) seq.size() / stepLen));
	
	    // Create our return vector:
	    Vector<Double> heatData = new Vector<Double>(numBins);
	    for (int i = 0; i < numBins; i++) {
	        heatData.add(0d);
	    }

	    // Get our match indices.
	    List<Integer> strMatchIndices = curSeqP.getMatchIndices(seq);
	    // With no match, the zero-filled vector is returned without scaling. matchCount grows by
	    // the number of events marked as matching.
	    if (!strMatchIndices.isEmpty()) {
	        // Convert our string match indices into event matches (indices).
	        List<Integer> evMatchIndices = getEvMatchIndices(strMatchIndices, seq);
	        this.matchCount += evMatchIndices.size();
            // Sort each match into our heat data list.
            for (Integer index : evMatchIndices) {
                // Determine which bins we should write to for this value.
                int minBin = (int) Math.ceil(((double) index + 1) / stepLen - 1);
                // An event at index idx is counted in its own bin and in every later bin whose
                // history window reaches back to it. Example with stepLen 4 and histLen 2: idx 6
                // gives minBin ceil(7/4 - 1) = 1 and maxBin floor(8/4) = 2, because bin 2 covers
                // events 6 to 11 including its history.
                int maxBin = (int) Math.floor(((double) index + histLen) / stepLen);

                // Write to bins, incrementing existing value.
                for (int curBin = minBin; curBin <= maxBin && curBin < heatData.size(); curBin++) {
                    heatData.set(curBin, heatData.get(curBin) + 1);
                }
            }
	            
            // Convert our heat data from raw counts to percentages.
            for (int curBin = 0; curBin < numBins; curBin++) {
                // Determine how big this bin is.
                int binStart = curBin * stepLen - histLen;
                if (binStart < 0) {
                    binStart = 0;
                }
                int binEnd = (curBin + 1) * stepLen - 1;
                if (binEnd >= seq.size()) {
                    binEnd = seq.size() - 1;
                }
                // The width includes the history events and is clamped at both ends, since the
                // first bin has no history and the last one stops at the sequence end. Example
                // with stepLen 4, histLen 2 and 10 events: bin 2 spans events 6 to 9, width 4.
                // Each event is marked at most once, so the value is the share of the bin's events
                // that match.
                int binWidth = (binEnd - binStart + 1);

                // Convert heat data to percentage based on our bin width.
                heatData.set(curBin, heatData.get(curBin) / binWidth);
            }

            // return
            return heatData;
		}
		return heatData;
    }
    
    /**
     * Converts a set of indices where a string match to an equivalent
     * list of indices indicating events that match the string.
     *  @param strMatchIndices string indices of the matches
     *  @param seq sequence the matches were found in
     *  @return indices of the matching events
     */
    private List<Integer> getEvMatchIndices(List<Integer> strMatchIndices, Sequence seq) {
        // Create our list to return:
        List<Integer> eventIDs = new ArrayList<Integer>();

        // Initialize counting parameters:
        Integer eventID = -1;
        int lengthSoFar = 0; //the length of the sequence counted so far
        int matIDX = 0;   
        // Reads the first offset without a check, so the list must not be empty; getBinCount calls
        // this only after its isEmpty test.
        Integer curIDX = strMatchIndices.get(matIDX);
        boolean notDone = true;

        // Iterate over sequence.  Mark events with matches until no more matches.
        for (Event curEv : seq) {
            eventID++;
            lengthSoFar = lengthSoFar + curEv.toString().length();
            // strMatchIndices are character offsets into the concatenated toString() of the
            // events, taken in ascending order. An event is marked once the running length passes
            // the current offset, and at most one offset is consumed per event. Example: for
            // events "ab" and "cde" with offset 3, the length is 2 after "ab" and 5 > 3 after
            // "cde", so event 1 is marked.
            if ((lengthSoFar) > (curIDX) && notDone) {
                eventIDs.add(eventID);
                if (matIDX + 1 < strMatchIndices.size()) {
                    matIDX++;
                    curIDX = strMatchIndices.get(matIDX);
                }
                else {
                    notDone = false;
                }
            }
        }
        return eventIDs;
    }
    
    /**
     * Builds bins of sequences across the dataset and records in stringFlag the
     * key markers that label the bins.
     * @param data dataset to split into bins
     * @return the bins of sequences
     * @throws ELLATECException if neither number of bins nor step size is set
     * @throws IOException
     */
    protected Vector<Vector<Sequence>> getBinsAcrossSeq(Dataset data) throws ELLATECException, IOException {
		// Check steps for binning
		int stepLen = 1;
		// When set, stepSize overrides numTotalBins; one of the two must be set.
		if (this.stepSize != null) {
		    stepLen = this.stepSize;
		} 
		else {
		    if (this.numTotalBins == null) {
		    	throw new ELLATECException("ERROR in HeatMapOut.outputHeatMap():  Either number of bins (" 
		    			+ ResultHeatMapOut.PARAMNumBins + " parameter) or step size ("
		    			+ ResultHeatMapOut.PARAMStepSize + " parameter) must be set.");
		    }
	
		    // Calculate the step length from set number of bins and the dataset size
		    // Round up to next highest integer (i.e. use ceiling of division result).
		    // Using ceil may result in a smaller number of bins than previously but avoids
		    // an additional bin with few or no events in it.
		    stepLen = (int) Math.ceil((double) data.size() / this.numTotalBins);
		}

		// Calculate the length of the history window
		Integer histLen = (int) Math.ceil(stepLen * this.histWinSizeRel);
		
		// Example: 95 sequences and 10 bins give stepLen ceil(9.5) = 10; with the default relative
		// window 0.5, histLen is 5 and binSize 15.
		int binSize = stepLen + histLen;
		int windSize = stepLen;
		String recentKey = "";
		Iterator<Sequence> dataIter = data.iterator();
		Vector<Vector<Sequence>> seqBins = new Vector<Vector<Sequence>>();
		Vector<Sequence> curBin = new Vector<Sequence>();
		while(dataIter.hasNext()){
			Sequence curDSeq = dataIter.next();
			String curKey = curDSeq.getMetadata().getStr(this.keyStr);
			// Fullness is checked before the current sequence is added, so the sequence that finds
			// the bin full goes into the next bin. A full bin holds stepLen new sequences plus
			// histLen kept from the previous bin; for example, stepLen 10 and histLen 5 give 15.
			if( curBin.size() == binSize ){
				seqBins.add((Vector<Sequence>) curBin.clone() );
				if( recentKey.equals(curKey) ){
					this.stringFlag.add("");
					// Dropping the oldest windSize sequences keeps the last histLen as history for
					// the next bin, so neighbouring bins overlap by histLen sequences while the
					// key stays the same.
					for(int i=0; i<windSize; i++){
						curBin.removeElementAt(0);
					}
				}
				else{
					this.stringFlag.add(curKey);
					recentKey = curKey;
					// On a key change the history is discarded, so no bin mixes sequences of two
					// key values.
					curBin = new Vector<Sequence>();
				}
				curBin.add(curDSeq);
			}
			else if( !recentKey.equals(curKey) && !recentKey.equals("")){ // key changed: close the current bin and start a new one
				this.stringFlag.add(curKey);
				recentKey = curKey;
				seqBins.add((Vector<Sequence>) curBin.clone() );
				curBin = new Vector<Sequence>();
				curBin.add(curDSeq);
			}
			else{
				if( recentKey.equals("") ){
					recentKey = curKey;
					this.stringFlag.add(curKey);
				}
				curBin.add(curDSeq);
			}
		}
		// The trailing partial bin is kept, however few sequences it holds.
		if( curBin.size() > 0 ){
			this.stringFlag.add("");
			seqBins.add((Vector<Sequence>) curBin.clone() );
		}
		
		return seqBins;
    }
    
    protected double[][] getBinCountAcrossSeq(Vector<Vector<Sequence>> seqBins, SeqPattern curSeqP){
    	// Get the number of bins
    	int bins = seqBins.size();
    	// Create the matrix with entries for each key mark for each bin which are set to 0
    	double[][] heatData = new double[ this.outcomes.keySet().size()][bins];
    	// Counts constraint hits, so one sequence can add more than one.
    	int numMatches = 0;
    	for(int j = 0; j < this.outcomes.keySet().size(); j++){
	    	for(int i = 0; i < bins; i++){
	    		heatData[j][i] = 0.0;
	    	}
    	}
    	
    	for(int binV=0; binV < bins; binV++){
    		Vector<Sequence> curBin = seqBins.get(binV);
    		for(int cSeq = 0; cSeq < curBin.size(); cSeq++){
    			// Does the Pattern occur in the sequence
    			 if (curSeqP.isContainedIn(curBin.get(cSeq))) {
    				 // Now if exists check Metadata constraints to derive the counts
    				 for(int conNum=0; conNum < this.Cons.size(); conNum++){
    					 org.ellatec.util.constraint.Constraint<MetaData> curCon = this.Cons.get(conNum);
    					 // Check if condition is met for current constraint.
                         if (curCon.check(curBin.get(cSeq).getMetadata())) {
                        	 // Increment the heat count to the current bin.
                        	 String curMarkKey = this.Keys.get(conNum);
                        	 // Cons and Keys are paired by position: constraint i adds to the row
                        	 // of Keys.get(i), so Keys needs at least as many entries as Cons. A
                        	 // sequence can satisfy several constraints and is then counted once
                        	 // in each of their rows. Repeated keys share one row.
                        	 heatData[this.outcomes.get(curMarkKey)][binV] += 1.0;
                        	 numMatches++;
                         } 
    				 }
    			 }
    		}
    	}
    	
    	// Increment the number of matches found for the pattern in the different groups
    	 this.matchCount += numMatches;
    	 return heatData;
    }

    @Override
    protected void resetState() {
    }

    @Override
    protected Boolean runAlg() throws ELLATECException {
        // Get pertinent inputs
        if (! this.checkInputs()) {
            Debug.println("WARNING Cancelling execution of " + this.getName() + "(" + this.getDefName() + ") module.", Debug.quietLevel);
            // Returns false instead of throwing when inputs are missing or drawing fails, so the
            // failure is only logged.
            return false;
        }
        try {
            Dataset ds = (Dataset) this.inPort.getData();
            SeqPatResults patterns = (SeqPatResults) this.inPort_Pat.getData();
            outputHeatMap(patterns, ds);
        }catch (IOException e) {
            Debug.println("WARNING " + this.getName() + "(" + this.getDefName() + ") module threw an IOException" +
            		" while attempting to analyze data",Debug.quietLevel);
            e.printStackTrace();
            return false;
        } catch (ELLATECException e) {
        	Debug.println("WARNING " + this.getName() + "(" + this.getDefName() + ") module threw a ELLATECException" +
            " while attempting to analyze data",Debug.quietLevel);
            e.printStackTrace();
            return false;
		}
        
        if(! this.checkOutputs() ){return false;} 
        return true;
    }

    @Override
    public ModuleInputPort getDefInPort() {
        return this.inPort;
    }

	@Override
	public ModuleOutputPort getDefOutPort() {
		// No output port: the module's only result is the PNG files written by outputHeatMap.
		return null;
	}
   
}
