/*
 * Counts how often a hierarchical, possibly multi-dimensional pattern occurs in sequences by
 * regular expression matching. toRegex turns the stored pattern sequence into a regex using the
 * taxonomy, matcherString renders each data sequence as a string in the matching format, and
 * calcIntraSeqFreq runs the compiled regex over that string. The other matching entry points throw
 * UnsupportedOperationException, so every count goes through calcIntraStats or calcIntraSeqFreq
 * with a compiled pattern.
 */
package org.ellatec.seqmine.mdml;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;

/**
 * Sequence pattern whose items are hierarchical and may span multiple
 * dimensions, matched against sequences with the help of a {@link Taxonomy}.
 */
public class HierarchicalSeqPattern extends SeqPattern {

	/**Separator signs between item dimensions. Default: "-" */
	public static final String DEFDimSep = "-";

	/** Separator signs between levels. Default: "/" */
	public static final String DEFLevelSep = "/";

	/**
	 * The pattern sequence given to the constructor; toRegex builds the expression from it.
	 */
	private Sequence seq;
	/**
	 * Used both for the pattern regex and for the matcher strings, so the two sides encode item
	 * hierarchies the same way.
	 */
	private Taxonomy tax;

	public HierarchicalSeqPattern(Sequence s, int minGapSize, int maxGapSize,
			Taxonomy tax) {
		super(s, minGapSize, maxGapSize);
		this.seq = s;
		this.tax = tax;
	}

	@Override
	public SeqPattern deepCopy() {
		throw new UnsupportedOperationException("Method not yet implemented.");
	}

	@Override
	public void calcIntraStats(List<Sequence> seqs, boolean updateSSup,
			boolean normBySeqLen) {
		// Compiled once per call and reused for every sequence. The per-sequence value is the
		// match count, or that count divided by the sequence size; 3 matches in a sequence of size
		// 12 gives 0.25.
		Pattern rxPat = Pattern.compile(toRegex(DEFEventSep, DEFItemSep));
		intraStats = new DescriptiveStatistics();
		int sSupport = 0;
		for (Sequence curSeq : seqs) {
			int iSupport = calcIntraSeqFreq(curSeq, rxPat);
			double iVal = iSupport;
			if (normBySeqLen)
				iVal = (double) iSupport / curSeq.size();
			intraStats.addValue(iVal);
			// Sequence support counts sequences with at least one match; 2 of 5 gives supportAbs 2
			// and supportRel 0.4, while an empty list makes supportRel NaN.
			if (iSupport > 0)
				sSupport++;
		}
		if (updateSSup) {
			supportAbs = sSupport;
			supportRel = (float) sSupport / seqs.size();
		}

	}

	@Override
	protected int calcIntraSeqFreq(Sequence seq, Pattern rxPat) {
		String inSeqStr = matcherString(seq);
		Debug.printPrefix(Debug.superverboseLevel);
		Debug.print("Seq " + seq.getName() + ": -- ", Debug.superverboseLevel);
		Matcher m = rxPat.matcher(inSeqStr);
		int freq = 0;
		// Each find resumes after the previous match, so only non-overlapping occurrences are
		// counted, scanning left to right.
		while (m.find()) {
			freq++;
			Debug.print(m.group() + " -- ", Debug.superverboseLevel);
		}
		Debug.print(" " + freq + "\n", Debug.superverboseLevel);
		return freq;
	}

	@Override
	public int calcIntraSeqFreq(Sequence seq) {
		throw new UnsupportedOperationException(
				"Method should not be called.");
	}

	@Override
	protected Double calcIntraSeqLoc(Sequence s, Pattern rxPat) {
		throw new UnsupportedOperationException(
				"Method should not be called.");
	}

	@Override
	public Double calcIntraSeqLoc(Sequence s) {
		throw new UnsupportedOperationException(
				"Method should not be called.");
	}

	@Override
	public boolean isContainedIn(Sequence s) {
		throw new UnsupportedOperationException(
				"Method should not be called.");
	}

	@Override
	public List<Integer> getMatchIndices(Sequence s2) {
		throw new UnsupportedOperationException(
				"Method should not be called.");
	}
	
	@Override
	public String toRegex(char eventSep, char itemSep) {
		String regex = seq.toRegexPattern(eventSep, itemSep, minGap, maxGap, tax, "-", "/");
		return regex;
    }
	
	@Override
	protected String matcherString(Sequence seq) {
		// Always uses the default event and item separators, so its output lines up with toRegex
		// only when toRegex gets DEFEventSep and DEFItemSep, as calcIntraStats does.
		String matcherStr = seq.toRegexMatcher(String.valueOf(DEFEventSep), String.valueOf(DEFItemSep), tax, "-", "/");
		return matcherStr;
	}
	
}
