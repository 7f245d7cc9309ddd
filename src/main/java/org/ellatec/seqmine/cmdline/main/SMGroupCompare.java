package org.ellatec.seqmine.cmdline.main;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.SeqPatternComp;

/**
 * Compares two sets of sequential patterns and finds common and exclusive patterns
 */
public class SMGroupCompare {

	/**
	 * Compares two Sets of SeqPatterns and finds common and exclusive SeqPatterns
	 * @param pat1 The first set of SeqPatterns
	 * @param pat2 The second set of SeqPatterns
	 * @param seqs1 The sequences of the first dataset to calculate intra-sequence stats on
	 * @param seqs2 The sequences of the second dataset to calculate intra-sequence stats on
	 * @param name1 Name of the first dataset
	 * @param name2 Name of the second dataset
	 * @param normBySeqLen Should the intra-support be normalized by sequence length
	 * @return Set of resulting SeqPatternComps
	 */
	public static Set<SeqPatternComp> compare(Set<SeqPattern> pat1, Set<SeqPattern> pat2, Dataset seqs1, Dataset seqs2, String name1, String name2, boolean normBySeqLen) {
		// Patterns are keyed by their string form, so two patterns that print the same are treated
		// as one; within one set the later one in iteration order replaces the earlier.
		LinkedHashSet<SeqPatternComp> comps = new LinkedHashSet<>();
		HashMap<String,SeqPattern> p1 = new HashMap<>();
		HashMap<String,SeqPattern> p2 = new HashMap<>();
		for(SeqPattern pp1 : pat1) {
			p1.put(pp1.toString(), pp1);
		}
		for(SeqPattern pp2 : pat2) {
			p2.put(pp2.toString(), pp2);
		}
		// Split the keys into those in both sets, those only in the first and those only in the
		// second, so every pattern ends up in exactly one comparison.
		final Set<String> overlap = new LinkedHashSet<>(p1.keySet());
		overlap.retainAll(p2.keySet());
		final Set<String> left = new LinkedHashSet<>(p1.keySet());
		left.removeAll(p2.keySet());
		final Set<String> right = new LinkedHashSet<>(p2.keySet());
		right.removeAll(p1.keySet());
		for(String l : overlap) {
			SeqPattern ptrn1 = p1.get(l);
			// This sets intra statistics on the caller's SeqPattern objects, not on copies.
			ptrn1.calcIntraStats(ImmutableList.copyOf(seqs1), true, normBySeqLen);
			SeqPattern ptrn2 = p2.get(l);
			ptrn2.calcIntraStats(ImmutableList.copyOf(seqs2), true, normBySeqLen);
			SeqPatternComp curComp = new SeqPatternComp(ptrn1, ptrn2, name1, name2);
			comps.add(curComp);
		}
		for(String l : left) {
			SeqPattern ptrn1 = p1.get(l);
			ptrn1.calcIntraStats(ImmutableList.copyOf(seqs1), true, normBySeqLen);
			// A pattern found only in the first set is rebuilt with the same sequence and gaps so
			// its stats can be measured on the second dataset; the flags mark which side it came
			// from.
			SeqPattern ptrn2 = new SeqPattern(ptrn1.getPatternSequence(), ptrn1.getMinGap(), ptrn1.getMaxGap());
			ptrn2.calcIntraStats(ImmutableList.copyOf(seqs2), true, normBySeqLen);
			SeqPatternComp curComp = new SeqPatternComp(ptrn1, ptrn2, name1, name2, true, false);
			comps.add(curComp);
		}
		for(String r : right) {
			SeqPattern ptrn2 = p2.get(r);
			ptrn2.calcIntraStats(ImmutableList.copyOf(seqs2), true, normBySeqLen);
			SeqPattern ptrn1 = new SeqPattern(ptrn2.getPatternSequence(), ptrn2.getMinGap(), ptrn2.getMaxGap());
			ptrn1.calcIntraStats(ImmutableList.copyOf(seqs1), true, normBySeqLen);
			SeqPatternComp curComp = new SeqPatternComp(ptrn1, ptrn2, name1, name2, false, true);
			comps.add(curComp);
		}
		return comps;
	}
	
}
