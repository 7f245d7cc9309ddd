package org.ellatec.data;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.seqmine.common.SpecialVal;

/**
 * Holds a pattern sequence with the allowed gap range between its events. It matches the pattern
 * against sequences by regex and keeps per-sequence match statistics and support.
 */
public class SeqPattern{

	// for final pattern matching, loading into database, etc.
	protected Sequence pattern;
	protected int minGap;
	protected int maxGap;
	protected boolean defIFreqOverlapMatches=false;	// default to not allow overlapping matches in same sequence
	
	protected Integer supportAbs=null;
	protected Float supportRel=null;
	protected DescriptiveStatistics intraStats=null;
	
	// default event separator
	static public char DEFEventSep=';';	// also specify default event separator
	// default item separator
	static public char DEFItemSep=':';		// specify default item separator
	public SeqPattern(Sequence patternSeq, int minGapSize, int maxGapSize) {
		// Copied so later changes to the caller's Sequence leave this pattern unchanged.
		pattern = patternSeq.deepCopy();
		minGap=minGapSize;
		maxGap=maxGapSize;
		supportAbs = null;
		supportRel = null;
		intraStats=null;
		defIFreqOverlapMatches=false;
		return;
	}
	public SeqPattern(Sequence patternSeq, int minGapSize, int maxGapSize, boolean iFreqOverlapMatches) {
		pattern = patternSeq.deepCopy();
		minGap=minGapSize;
		maxGap=maxGapSize;
		supportAbs = null;
		supportRel = null;
		intraStats=null;
		defIFreqOverlapMatches=iFreqOverlapMatches;
		return;
	}
	public SeqPattern(SeqPattern other) {
		pattern = other.pattern.deepCopy();
		intraStats=null;
		if (other.intraStats!=null) {
			intraStats = other.intraStats.copy();
		}
		minGap = other.minGap;
		maxGap = other.maxGap;
		supportAbs = other.supportAbs;
		supportRel = other.supportRel;
		defIFreqOverlapMatches = other.defIFreqOverlapMatches;
	}


	
	
	public SeqPattern deepCopy() {
		return new SeqPattern(this);
	}
	

	
	protected String matcherString(Sequence seq) {		
		// Must use the same separators that toRegex is given, or the regex boundaries never line
		// up with events.
		return seq.toSPAMSeq().toStr("", "", String.valueOf(DEFItemSep), String.valueOf(DEFEventSep));
	}
	
	

	public void calcIntraStats(List<Sequence> seqs, boolean updateSSup, boolean normBySeqLen) {
		calcIntraStats(seqs, updateSSup, normBySeqLen, defIFreqOverlapMatches);
		return;
	}

	public void calcIntraStats(List<Sequence> seqs, boolean updateSSup, boolean normBySeqLen, boolean allowOverlap) {
		Pattern rxPat = Pattern.compile(this.toRegex(DEFEventSep, DEFItemSep));

		// initialize statistics profiling object
		intraStats=new DescriptiveStatistics();
		
		int sSupport = 0;
		for (Sequence curSeq : seqs) {
			int iSupport = calcIntraSeqFreq(curSeq, rxPat, allowOverlap);
			double iVal = iSupport;
			if (normBySeqLen) {
				// Example: 3 matches in a sequence of size 12 give 0.25. A sequence of size 0 has
				// no matches and gives 0.0/0, which is NaN.
				iVal = (double)iSupport/curSeq.size();
			}
			intraStats.addValue(iVal);
			// Sequence support counts sequences with at least one match, whatever the
			// normalization.
			if (iSupport > 0) {
				sSupport++;
			}
		}
		
		if (updateSSup) {
			this.supportAbs = sSupport;
			// Example: 3 of 12 sequences matching gives 0.25. An empty list gives 0/0.0f, which is
			// NaN.
			float newSupportRel = (float)sSupport/seqs.size();			
			this.supportRel = newSupportRel;
		}
		return;
	}
	

	
	
	protected int calcIntraSeqFreq(Sequence seq, Pattern rxPat, boolean allowOverlap) {
		// build string to perform regex matching on
		String inSeqStr = matcherString(seq);

		Debug.printPrefix(Debug.superverboseLevel);
		Debug.print("Seq " + seq.getName() + ": -- ", Debug.superverboseLevel);
		Matcher m = rxPat.matcher(inSeqStr);
		int freq = 0;
		if (!allowOverlap){
			// Each find resumes after the previous match, so counted matches share no events. The
			// unconsumed trailing separator still lets an adjacent occurrence be found.
			while (m.find()) {
				freq++;
				Debug.print(m.group() + " -- ", Debug.superverboseLevel);
			}			
		}
		else {
			boolean found = m.find();
			while (found) {
				freq++;
				Debug.print(m.group() + " -- ", Debug.superverboseLevel);
				// A match not at offset 0 starts on its separator, so start+1 is the first
				// character of its first event. The next match must start at a later separator and
				// may share events with this one. For a then b with an unbounded gap, "a;a;b"
				// counts 1 without overlap and 2 with it.
				found=m.find(m.start()+1); // restart matching at start+1 to allow overlapping matches
			}
		}
				
		Debug.print(" " + freq + "\n", Debug.superverboseLevel);
		
		return freq;
	}
	protected int calcIntraSeqFreq(Sequence seq, Pattern rxPat) {
		return calcIntraSeqFreq(seq, rxPat, defIFreqOverlapMatches);
	}
	public int calcIntraSeqFreq(Sequence seq, boolean allowOverlap) {
		Pattern rxPat = Pattern.compile(this.toRegex(DEFEventSep, DEFItemSep));
		return calcIntraSeqFreq(seq, rxPat, allowOverlap);
	}
	public int calcIntraSeqFreq(Sequence seq) {
		return calcIntraSeqFreq(seq, defIFreqOverlapMatches);
	}
	
	/**
	 * Calculates the median match location of the pattern in sequence seq,
	 * relative to the length of the sequence's match string.
	 * @param seq
	 * @param rxPat
	 * @return
	 */
	protected Double calcIntraSeqLoc(Sequence seq, Pattern rxPat) {
		// build string to perform regex matching on
		String inSeqStr = matcherString(seq);

		Debug.printPrefix(Debug.superverboseLevel);
		Debug.print("Seq " + seq.getID() + ": -- ", Debug.superverboseLevel);
		Matcher m = rxPat.matcher(inSeqStr);
		DescriptiveStatistics stats = new DescriptiveStatistics();

		while (m.find()) {			
			// Offsets are character positions in the match string, not event indices. For matches
			// not at offset 0 they point at the leading separator.
			stats.addValue(m.start());
			Debug.print(m.group() + " @ " + m.start() + " -- ", Debug.superverboseLevel);
		}
		
		Double median = stats.getPercentile(50);
		// Dividing by the string length maps the median offset into [0, 1).
		Double medianPercent = median / inSeqStr.length();
		
		Debug.print("Median location: " + median + "; Median percent location: " + medianPercent + "\n", Debug.superverboseLevel);
		
		return medianPercent;
	}
	public Double calcIntraSeqLoc(Sequence seq) {
		Pattern rxPat = Pattern.compile(this.toRegex(DEFEventSep, DEFItemSep));
		return calcIntraSeqLoc(seq, rxPat);
	}
	
	
	public boolean isContainedIn(Sequence seq) {
		Pattern rxPat = Pattern.compile(this.toRegex(DEFEventSep, DEFItemSep));

		// build string to perform regex matching on
		String inSeqStr = matcherString(seq);

		Debug.printPrefix(Debug.superverboseLevel);
		Debug.print("Seq " + seq.getID() + ": ", Debug.superverboseLevel);
		Matcher m = rxPat.matcher(inSeqStr);
		if (m.find()) {
			Debug.println("MATCHED pattern at: " + m.group(), Debug.superverboseLevel);
			return true;
		}
		else {
			Debug.println(" -- ", Debug.superverboseLevel);
			return false;
		}
	}
	
	
	
	
	public List<Integer> getMatchIndices(Sequence seq) {
		List<Integer> indices = new ArrayList<Integer>();
		Pattern rxPat = Pattern.compile(this.toRegex(DEFEventSep, DEFItemSep));

		// build string to perform regex matching on
		String inSeqStr = matcherString(seq);

		Debug.printPrefix(Debug.superverboseLevel);
		Debug.print("Seq " + seq.getID() + ": ", Debug.superverboseLevel);
		Matcher m = rxPat.matcher(inSeqStr);
		while (m.find()) {
			// Character offsets, not event indices. For matches not at offset 0 they point at the
			// leading separator.
			indices.add(m.start());
			Debug.print(m.group() + " @ " + m.start() + " -- ", Debug.superverboseLevel);
		}
		Debug.println(" -- ", Debug.superverboseLevel);
		
		return indices;
	}
	
	
	
	
	
	// get methods
	public DescriptiveStatistics getIntraStats() {
		return intraStats;
	}
	
	
	
	public Sequence getPatternSequence() {
		// Returns the held sequence itself, so changes made through it alter this pattern and the
		// regexes built from it.
		return pattern;
	}
	
	
	
	
	
	

	/**
	 * Builds a regex matching this pattern, with the allowed gaps between events,
	 * in a string of events separated by eventSep.
	 * @param eventSep
	 * @param itemSep
	 * @return
	 */
	public String toRegex(char eventSep, char itemSep) {
	    String metaChars = "([{\\^$|)?*+.";
	    StringBuilder sb = new StringBuilder();
	    
	    Sequence ptrnSeq = pattern;
	    
	    //if eventSep is a special character (ie: . or |), escape with a backslash
	    String eventSepRx = eventSep+"";
	    // Separators listed in metaChars get a backslash so they are taken literally, both in the
	    // regex and inside the character class.
	    if (metaChars.indexOf( eventSep ) >= 0)
	    	eventSepRx = "\\"+eventSep;
	
	    // Each repetition skips one whole event plus its separator, so the quantifier counts the
	    // events skipped between consecutive pattern events. The trailing ? makes it lazy, so the
	    // fewest skips are tried first. With minGap 1 and maxGap 2, "a;x;b" matches a then b, but
	    // "a;b" does not.
	    String gapStr = "(?:[^"+eventSepRx+"]*?"+eventSepRx+"){" + minGap + ",";
	    // The infinite-gap marker drops the upper bound and leaves an open {minGap,}? range.
	    if (maxGap != SpecialVal.infGapVal)
	    	gapStr += maxGap;
	    gapStr += "}?";
	
	    //Firstly, build pattern string
	    sb.append("(?:");
        boolean isBeginning = true;
        for (Event curEv : ptrnSeq) {
        	if (!isBeginning)
        		sb.append(eventSepRx + gapStr);
        	isBeginning = false;
        	sb.append( curEv.toRegex(eventSep, itemSep) );
        } // end of main loop
        sb.append(")");
        String ptrnStr = sb.toString();
	
	    //Secondly, add boundaries pattern string
        return "(^|"+eventSepRx+")" + ptrnStr + "(?="+eventSepRx+"|$)";
	}

	

	
	
	
	@Override
	public String toString() {	    
        String seqStr = "(";
        // An empty pattern prints as "(-)". Events {a b} and {c} print as "({a b};{c})".
        if (pattern.size() == 0)
        	seqStr += "-";
        else
        	seqStr += toStr("{", "}", " ", ";");
        seqStr += ")";
        return seqStr;		
	}
	public String toUniqueString() {
        String seqStr = "(";
        if (pattern.size() == 0)
        	seqStr += "-";
        else
        	seqStr+=toStr("{", "}", " ", ";");
        seqStr += ")";
        return seqStr;		
	}

	
	
	
	
	
	/**
	 * 
	 * @param itemsGrpLeft - String to prepend to each group of items
	 * @param itemsGrpRight - String to append (after) to each group of items
	 * @param itemSep - String to separate adjacent items within an item group (event)
	 * @param elSep - String to separate adjacent elements (events), representing a temporal gap between the elements (events).
	 * @return
	 */
	public String toStr(String itemsGrpLeft, String itemsGrpRight, String itemSep, String elSep) {
		StringBuilder sb = new StringBuilder();
		
		// iterate through all ordered events (Elements) in the sequence pattern
		Iterator<Event> seqIter = this.pattern.iterator();
		while (seqIter.hasNext()) {
			Event items = seqIter.next();
			Iterator<Item> itemIter = items.iterator();
			sb.append(itemsGrpLeft);
			// iterate through the set of items in the sequence pattern element
			while (itemIter.hasNext()) {
				Item item = itemIter.next();
				sb.append(item.getValue());
				if (itemIter.hasNext()) {
					sb.append(itemSep);
				}
			}
			sb.append(itemsGrpRight);
			if (seqIter.hasNext()) {
				sb.append(elSep);
			}
		}
		
		return sb.toString();
	}

	public Integer getSupportAbs() {
		return supportAbs;
	}
	public void setSupportAbs(int newSupportAbs) {
		// Warns only when replacing an earlier, different value. The new value is stored either
		// way.
		if (supportAbs != null  &&  !(newSupportAbs == supportAbs)) {
			Debug.println("WARNING: Changing absolute support value from (" + supportAbs + ") to (" + newSupportAbs + ")", Debug.normalLevel);
		}
		this.supportAbs = newSupportAbs;
		return;
	}
	
	
	
	
	
	
	
	
	
	

	public Float getSupportRel() {
		return supportRel;
	}
	
	
	
	public void setSupportRel(float newSupportRel) {
		// Warns only when the new value differs from the stored one by more than about 0.1%.
		// Replacing 0.5 with 0.5004 stays silent. The new value is stored either way.
		if ( supportRel != null  &&  !(newSupportRel*.999 <= supportRel && newSupportRel*1.001 >= supportRel) ) {
			Debug.println("WARNING: Changing relative support value from (" + supportRel + ") to (" + newSupportRel + ")", Debug.normalLevel);
		}
		this.supportRel = newSupportRel;
	}
	
	
	
	
	

	/**
	 * Return pattern minimum gap.
	 * @return pattern minimum gap.
	 */
	public int getMinGap() {
		return minGap;
	}


	/**
	 * Return pattern maximum gap.
	 * @return pattern maximum gap.
	 */
	public int getMaxGap() {
		return maxGap;
	}


	/**
	 * Get pattern length, defined as the number of event/Elements in the pattern
	 * @return pattern length, defined as the number of event/Elements in the pattern
	 */
	public int length() {
		if (pattern == null )
			return 0;
		else
			return pattern.size();
	}

	
	
	
	public void calcAllStats(Dataset data) {
		calcAllStats(data, false, defIFreqOverlapMatches);
		return;
	}
	
	/**
	 * 
	 * @param data
	 * @param normBySeqLen
	 * @param allowOverlap
	 */
	public void calcAllStats(Dataset data, boolean normBySeqLen, boolean allowOverlap) {
		// Always updates support. ImmutableList.copyOf rejects null elements with a
		// NullPointerException.
		calcIntraStats(ImmutableList.copyOf(data), true, normBySeqLen, allowOverlap);
		return;
	}

}
