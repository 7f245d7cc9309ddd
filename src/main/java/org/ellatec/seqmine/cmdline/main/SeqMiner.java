/*
 * Declares the contract for mining frequent sequential patterns from a Dataset, as three overloads
 * that each add one option flag.
 */
package org.ellatec.seqmine.cmdline.main;

import java.io.IOException;
import java.util.Set;

import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPattern;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.spam.regex.RegexException;

/**
 * Interface for sequential pattern miners
 */
public interface SeqMiner {

	/**
	 * SPAMcMiner passes this form on to the full one with calcIntraStats true and
	 * allowIntraOverlap false.
	 */
	public Set<SeqPattern> calcFreqPatterns(Dataset dataSet, float minSup, int minGap, int maxGap, String regexStr, boolean normBySeqLen) throws RegexException, ELLATECException, IOException;

	/**
	 * SPAMcMiner passes this form on with allowIntraOverlap false.
	 */
	Set<SeqPattern> calcFreqPatterns(Dataset dataset, float minSup, int minGap, int maxGap, String regexStr,
			boolean normBySeqLen, boolean calcIntraStats) throws RegexException, ELLATECException, IOException;
	
	/**
	 * SPAMcMiner mines on a SPAM copy of the dataset but computes intra statistics on the original
	 * sequences.
	 */
	public Set<SeqPattern> calcFreqPatterns(Dataset dataSet, float minSup, int minGap, int maxGap, String regexStr, boolean normBySeqLen,
			boolean calcIntraStats, boolean allowIntraOverlap) throws RegexException, ELLATECException, IOException;
}
