package org.ellatec.app.module;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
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
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Annotates each pattern with its observed probability, the probability predicted by chaining
 * observed conditional probabilities of shorter subsequences, and their ratio. The input results
 * are left untouched, and annotated copies go into a new result set.
 */
public class PatternTransitionAnalysis extends AbstractDataModule {
	
	public static OptionsExt runOpts = makeRunOpts();

	// Options for analysis
	public static final String PARAMStrFreqMDKey = "transition.analysis.freq.mdkey";
	public static final String PARAMStrMDKey = "transition.analysis.comp.mdkey";
	public static final String PARAMStrIndMDKey = "transition.analysis.indendentprob.mdkey";
	public static final String PARAMStrActMDKey = "transition.analysis.actualprob.mdkey";
	public static final String PARAMStrPrevEvs = "transition.analysis.randommodel.memory.numevents";
	public static final String PARAMStrIncCond = "transition.analysis.randommodel.doincremental";
	
	// Input, output ports
	protected ModuleInputPort inPort;
	protected ModuleInputPort inPortDS;
	protected ModuleOutputPort outPort;

	protected String paramStr = null;
	
	public static final String DEFStrParamSep = "; ";
	
	// Defaults
	public static final String DEFFreqMDKey = SeqPatResults.DEFIFreqKey;
	public static final String DEFMDKey = "Lift";
	public static final String DEFIndMDKey = "TransProbForIndependent";
	public static final String DEFActMDKey = "TransProbActual";
	public static final String DEFPrevEvs = "0";
	public static final String DEFIncCond = "false";
	
	protected String freqKey = null;
	protected String compKey = null;
	protected String indKey = null;
	protected String actKey = null;
	protected Integer prevEvs = null;
	protected Boolean doIncCond = false;
	
	public static OptionsExt makeRunOpts() {
		OptionsExt opts = new OptionsExt();
		
		OptionBuilderExt.withLongOpt(PARAMStrFreqMDKey);
		OptionBuilderExt.withDescription("Metadata key to use in getting frequency values.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFFreqMDKey);
		opts.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMDKey);
		OptionBuilderExt.withDescription("Metadata key for saving comparison of transition probabilities.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFMDKey);
		opts.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrIndMDKey);
		OptionBuilderExt.withDescription("Metadata key for saving transition probability for independent model.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFIndMDKey);
		opts.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrActMDKey);
		OptionBuilderExt.withDescription("Metadata key for saving actual transition probability.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFActMDKey);
		opts.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrPrevEvs);
		OptionBuilderExt.withDescription("Number of previous events to consider in calculating conditional probabilities from observed data for the random model.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("NUMBER");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFPrevEvs);
		opts.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrIncCond);
		OptionBuilderExt.withDescription("Flag for whether to use incremental random model where probability of a pattern length k uses conditional probability for each subsequent event based on previous (k-2) events.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFIncCond);
		opts.addOption(OptionBuilderExt.create());
		
		return opts;
	}

	public PatternTransitionAnalysis() {
		inPort = new ModuleInputPort(this, "Patterns", SeqPatResults.class);
		this.inPorts.add(inPort);
				
		inPortDS = new ModuleInputPort(this, "Dataset", Dataset.class);
		this.inPorts.add(inPortDS);
		
		outPort = new ModuleOutputPort(this, "Out", SeqPatResults.class);
		this.outPorts.add(outPort);
	}

	@Override
	public OptionsExt getConfigOpts() { return makeRunOpts(); }

	@Override
	public void setConfig(Configuration config) {
		this.config = config;
		
		paramStr = "";
		
		// An absent key yields the matching DEF constant.
		freqKey = config.getString(PARAMStrFreqMDKey, DEFFreqMDKey);
		compKey = config.getString(PARAMStrMDKey, DEFMDKey);
    	indKey = config.getString(PARAMStrIndMDKey, DEFIndMDKey);
    	actKey = config.getString(PARAMStrActMDKey, DEFActMDKey);
    	prevEvs = config.getInteger(PARAMStrPrevEvs, Integer.valueOf(DEFPrevEvs));
    	doIncCond = config.getBoolean(PARAMStrIncCond, Boolean.valueOf(DEFIncCond));
	}
	
	public SeqPatResults analyze(Configuration config, SeqPatResults rs, Dataset ds) throws ELLATECException {
		// A null config keeps whatever setConfig stored earlier.
		if(config != null) setConfig(config);
		return analyze(rs, ds);
	}
	
	public SeqPatResults analyze(SeqPatResults rs, Dataset ds) throws ELLATECException {
        if(config == null) throw new ELLATECException("ERROR in " + this.getName() + "(" + this.getDefName() + ") module procedure analyze():  No configuration set.");
        
        // get other output stuff from rs
		String outGenDes = rs.getGenDescription();
		String outShortName = rs.getShortName();
    	
    	// make new results set so changes to metadata don't affect rs
    	// make empty copy that will have same parameters, etc.
    	SeqPatResults outRS = rs.emptyCopy();
    	
    	outRS.setShortName(outShortName);
    	outRS.setGenDescription(outGenDes);
    	
    	
    	// Any exception in this block is passed to the caller as an ELLATECException.
    	try {
    		Debug.println("Analyzing result set \"" + rs.getShortName() + "\" with " + rs.size() + " results.", Debug.normalLevel);
    		    		
    		// extension length is 1; subsequence length follows the configured memory
    		int subSeqLen = prevEvs + 1;
    		// Each window of prevEvs + 1 events predicts its last event from the events before it,
    		// so prevEvs 1 gives windows of 2.
    		int seqExtLen = 1;
    		
    		// loop through the patterns
    		for(SeqPattern curPattern : rs) {
    			MetaData curMD = rs.getResultFeatures(curPattern);
    			if(curMD != null) curMD = curMD.clone(); // make a copy

    			// if doing incremental, set subsequence length from pattern length
    			if(doIncCond)
    				subSeqLen = Math.max(curPattern.length() - 1, 1);
    			
    			Debug.println("Found " + curPattern.length() + "-length pattern: " + curPattern.toString() + "(Features: " + curMD + ")", Debug.superverboseLevel);

    			// only check lift if it is there
    			if(curMD != null) {
    				// get subsequences and then check them for significance
    				Sequence curSeq = curPattern.getPatternSequence();
    				// For pattern A B C with prevEvs 1, the windows are AB and BC, so randProb
    				// becomes P(A) * P(B|A) * P(C|B). With prevEvs 0 the first base is empty
    				// (probability 1.0), so each factor reduces to a single-event probability. In
    				// incremental mode, A B C D gets windows ABC and BCD, giving P(AB) * P(C|AB) *
    				// P(D|BC).
    				List<Sequence> subSeqs = this.getSubSequences(curSeq, subSeqLen);
    				
    				// first do the first one uniquely
    				Double randProb = subSeqs.isEmpty() ? null : this.calcObsProb(ds, rs, this.getSeqBase(subSeqs.get(0), seqExtLen), curPattern.getMinGap(), curPattern.getMaxGap());
    				
    				// then do the rest by looping through them
    				for(Sequence curSubSeq : subSeqs) {
    					if(randProb == null) break;
    					Debug.println("    Subsequence (" + curSubSeq.toString() + ") with base (" + this.getSeqBase(curSubSeq, seqExtLen).toString() + ") and ext (" + this.getSeqExt(curSubSeq, seqExtLen).toString() + ")", Debug.superverboseLevel);
    					// Every window, the first included, contributes the conditional
    					// probability of its last event given the events before it.
    					Double condProb = this.calcObsCondProb(ds, rs, this.getSeqBase(curSubSeq, seqExtLen), this.getSeqExt(curSubSeq, seqExtLen), curPattern.getMinGap(), curPattern.getMaxGap());
    					randProb = (condProb == null) ? null : randProb * condProb;
    				}
    				
    				// calculate actual probability of the finding the pattern
    				Double patProb = this.calcObsProb(ds, rs, curSeq, curPattern.getMinGap(), curPattern.getMaxGap());
    				
    				// compare and record results, unless a probability could not be found
    				if(randProb != null && patProb != null) {
    					Double lift = patProb / randProb;
    					
    					Debug.println("Lift: " + lift, Debug.superverboseLevel);

    					// record
    					curMD.put(actKey, patProb);
    					curMD.put(indKey, randProb);
    					// A lift above 1 means the pattern is observed more often than the chained
    					// model predicts.
    					curMD.put(compKey, lift);
    				}
    			} // if curMD != null
    			
    			Debug.println("Adding result " + curPattern.toString() + "(Features: " + curMD + ")", Debug.superverboseLevel);
    			
    			// curMD is a clone, so the writes above never touch the metadata object held by
    			// rs. The pattern is also copied rather than shared.
    			outRS.addResult(curPattern.deepCopy(), curMD);
    		} // for(SeqPattern curPattern : rs)
    		
    	} catch (Exception e) {
    		throw new ELLATECException("ERROR in " + this.getName() + "(" + this.getDefName() + ") module procedure analyze():  General ELLATEC error while analyzing result set: " + e.getMessage());
    	}
    	
		Debug.println("Analyzed result set \"" + outRS.getShortName() + "\" contains " + outRS.size() + " results.", Debug.normalLevel);

    	return outRS;
	} // end analyze()
	
	/**
	 * Returns all but the last extLen events, so A B C with extLen 1 gives A B. A sequence of
	 * extLen or fewer events gives an empty base.
	 */
	Sequence getSeqBase(Sequence fullSeq, int extLen) {
		Sequence seq = new Sequence("base_seq_in-" + fullSeq.getName());
		
		for(int i=0; i<fullSeq.size()-extLen; i++) {
			seq.addEvent(fullSeq.getEventByIndex(i));
		}
		
		return seq;
	}

	/**
	 * Returns the last extLen events, so A B C with extLen 1 gives C.
	 */
	Sequence getSeqExt(Sequence fullSeq, int extLen) {
		Sequence seq = new Sequence("ext_seq_in-" + fullSeq.getName());
		
		for(int i=fullSeq.size()-extLen; i<fullSeq.size(); i++) {
			seq.addEvent(fullSeq.getEventByIndex(i));
		}
		
		return seq;
	}
	
	/**
	 * Probability is the frequency stored under freqKey divided by the start positions in ds;
	 * frequency 6 over 30 positions gives 0.2. An empty sequence gives 1.0, so it is neutral as a
	 * product factor. The result is null when the pattern is absent from rs, has no frequency, or
	 * fits nowhere in ds.
	 */
	Double calcObsProb(Dataset ds, SeqPatResults rs, Sequence seq, int minGap, int maxGap) {
		// case where base seq is of zero length
		if(seq.size() == 0)
			return 1.0;
		
		// get frequency of subsequence as measured above
		SeqPattern seqPat = new SeqPattern(seq, minGap, maxGap, true);
		MetaData baseMD = rs.getResultFeatures(seqPat);
		if(baseMD == null)
			return null;
		Double baseFreq = baseMD.getValDbl(freqKey);
		
		int numPos = this.calcNumPossiblePositions(ds, seqPat);
		
		// sanity check
		if(baseFreq == null || numPos <= 0)
			return null;

		// else, calculate it
		Double baseProb = baseFreq / numPos;
		
		return baseProb;
	}

	/**
	 * Estimates P(ext | base). The base probability is turned into an expected base count over the
	 * positions where the longer sequence fits, because that sequence has fewer start positions.
	 * For example, P(base) 0.2 over 25 positions gives 5 expected bases, and a full frequency of 3
	 * gives 0.6.
	 */
	Double calcObsCondProb(Dataset ds, SeqPatResults rs, Sequence baseSeq, Sequence extSeq, int minGap, int maxGap) {
		// make base plus ext big sequence
		Sequence fullSeq = new Sequence(baseSeq.getName() + "_PLUS_" + extSeq.getName());
		
		for(Event curEv : baseSeq) {
			fullSeq.addEvent(curEv);
		}
		for(Event curEv : extSeq) {
			fullSeq.addEvent(curEv);
		}
		
		SeqPattern fullSeqPat = new SeqPattern(fullSeq, minGap, maxGap, true);
		
		// get probability of the base
		Double baseProb = this.calcObsProb(ds, rs, baseSeq, minGap, maxGap);

		int numPos = this.calcNumPossiblePositions(ds, fullSeqPat);
		
		// sanity check
		if(baseProb == null || numPos <= 0)
			return null;
		
		// get frequency implied by probability of the base given number of chances
		Double baseFreq = baseProb * numPos;
		
		// calculate the conditional, based on frequency of both the base and the extension
		MetaData fullMD = rs.getResultFeatures(fullSeqPat);
		if(fullMD == null)
			return null;
		Double fullFreq = fullMD.getValDbl(freqKey);
		if(fullFreq == null)
			return null;
		
		// fullFreq and baseFreq as calculated above should be of the same "scale", so division should be sensible
		Double condProb = fullFreq / baseFreq;
		
		// clamp values above 1.0, with a warning
		if(condProb > 1.0) {
			// The estimate divides two separately measured counts, so it can leave [0, 1]. It is
			// clamped to stay a valid probability.
			Debug.println("WARNING: Calculated conditional probability of sequence continuation with \"" + extSeq.toString() + "\" given \"" + baseSeq.toString() + "\" based on observations in dataset \"" + ds.getName() + "\" is " + condProb + ", so resetting to 1.0.", Debug.quietLevel);
			condProb = 1.0;			
		}
		
		// clamp values below 0.0, with a warning
		if(condProb < 0.0) {
			Debug.println("WARNING: Calculated conditional probability of sequence continuation with \"" + extSeq.toString() + "\" given \"" + baseSeq.toString() + "\" based on observations in dataset \"" + ds.getName() + "\" is " + condProb + ", so resetting to 0.0.", Debug.quietLevel);
			condProb = 0.0;			
		}
		
		return condProb;
	}
	
	/**
	 * Counts the start positions in all sequences of ds where the pattern's minimum span fits.
	 */
	int calcNumPossiblePositions(Dataset ds, SeqPattern seq) {
		// add up number of possible positions of the sequence as implied by minimum gap
		// that can start at given sequence (min size + potential gaps)
		int numPos = 0;
		// Each of the length - 1 gaps adds minGap events. Length 3 with minGap 1 spans 5 events,
		// so a 10-event sequence offers 6 positions, and shorter sequences add none. maxGap is not
		// considered.
		int extraLen = seq.getMinGap() * (seq.length() - 1); // amount of pattern length by gap requirements
		int patLen = seq.length() + extraLen;
		
		for(Sequence curSeq : ds) {
			int curLen = curSeq.size();
			int curPos = curLen - patLen + 1;
			if(curPos > 0) numPos += curPos;
		}
		
		return numPos;
	}
	
	/**
	 * Builds sliding windows of subLength consecutive events: A B C D with length 2 gives AB, BC,
	 * CD. The list is empty when seq is shorter than subLength.
	 */
	List<Sequence> getSubSequences(Sequence seq, int subLength) {
		// quick sanity check for sizes
		int numSubSeqs = seq.size() - subLength + 1;
		if(numSubSeqs < 1)
			return new ArrayList<Sequence>();
		
		// will return ArrayList of sequences
		ArrayList<Sequence> subSeqs = new ArrayList<Sequence>(numSubSeqs);
		
		// build the sub-sequences
		for(int i=0; i<numSubSeqs; i++) {
			Sequence curSeq = new Sequence(seq.getName() + "_subsequence_" + Integer.toString(i) + "_oflength_" + Integer.toString(subLength));
			subSeqs.add(curSeq);
		}
				
		// put the events in (loop through events, then subsequences)
		int cnt = 0;
		
		for(Event curEv : seq) {
			// first/last sub-sequences this event could be in
			int minSubSeq = Math.max(0, cnt - subLength + 1);
			int maxSubSeq = Math.min(numSubSeqs - 1, cnt);
			
			for(int subSeqInd = minSubSeq; subSeqInd <= maxSubSeq; subSeqInd++) {
				Sequence curSubSeq = subSeqs.get(subSeqInd);
				curSubSeq.addEvent(curEv);
			}
			
			cnt++;
		}
		
		return subSeqs;
	}

	@Override
	protected void resetState() {
		// This class has no state to reset.
	}

	@Override
	protected Boolean runAlg() throws ELLATECException {
		if(!checkInputs()) {
			Debug.println("WARNING Cancelling execution of " + this.getName() + "(" + this.getDefName() + ") module.", Debug.quietLevel);
			return false;
		}
		
		try {
			SeqPatResults rs = (SeqPatResults)inPort.getData();
			Dataset ds = (Dataset)inPortDS.getData();
			
			SeqPatResults outRS = this.analyze(rs, ds);
			outPort.setData(outRS);
		} catch(ELLATECException e) {
			Debug.println("WARNING " + this.getName() + "(" + this.getDefName() + ") module threw a ELLATECException while attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}
		
		if(!checkOutputs()) return false;
		return true;
	}

	@Override
	public ModuleInputPort getDefInPort() {
		// Neither of the two inputs is designated as the default.
		return null;
	}

	@Override
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}

}
