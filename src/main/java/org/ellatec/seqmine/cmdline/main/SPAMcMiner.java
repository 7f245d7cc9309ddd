package org.ellatec.seqmine.cmdline.main;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.spam.regex.Definition;
import org.ellatec.seqmine.spam.regex.RegexException;
import org.ellatec.seqmine.spam.regex.SequenceRegex;
import org.ellatec.seqmine.spam.tree.Restrictor;
import org.ellatec.seqmine.spam.tree.Statistics;
import org.ellatec.seqmine.spam.tree.Tree;
import org.ellatec.seqmine.spam.tree.TreeNode;
import org.ellatec.seqmine.spam.tree.TreeNodeList;

/**
 * The SPAMcMiner uses the SPAM algorithm (Sequential Pattern Mining using A Bitmap Representation)
 * to search and construct a prefix tree for all frequent sequences
 */
public final class SPAMcMiner implements SeqMiner {
	
	/** Converter for internal spam data format to format used by the seqmine project */
	private SpamDataConversion converter;
	/** List containing all sequences in the dataset used to generate the patterns */
	private List<Sequence> sequences;
	
	/**
	 * Searches and constructs a prefix tree for all frequent sequences, calculating intra-sequence statistics
	 * @param dataset The dataset the patterns are calculated on
	 * @param minSup Minimum support required for a pattern to count as frequent
	 * @param minGap Minimum gap allowed to count as frequent
	 * @param maxGap Maximum gap allowed to count as frequent
	 * @param regexStr String representation of the regular expression describing allowed patterns
	 * @param normBySeqLen Should the intra-support be normalized by sequence length
	 * @return Set of found frequent sequential patterns
	 * @throws RegexException Thrown if the regular expression is invalid
	 * @throws ELLATECException Thrown if the input is invalid
	 * @throws IOException Thrown if the input is invalid
	 */
	@Override
	public Set<SeqPattern> calcFreqPatterns(Dataset dataset, float minSup, int minGap, int maxGap, String regexStr, boolean normBySeqLen) throws RegexException, ELLATECException, IOException {
		// Defaults: intra-sequence statistics are calculated and overlapping occurrences are not
		// counted.
		return calcFreqPatterns(dataset, minSup, minGap, maxGap, regexStr, normBySeqLen, true, false);
	}
	
	/**
	 * Searches and constructs a prefix tree for all frequent sequences
	 * @param dataset The dataset the patterns are calculated on
	 * @param minSup Minimum support required for a pattern to count as frequent
	 * @param minGap Minimum gap allowed to count as frequent
	 * @param maxGap Maximum gap allowed to count as frequent
	 * @param regexStr String representation of the regular expression describing allowed patterns
	 * @param normBySeqLen Should the intra-support be normalized by sequence length
	 * @param calcIntraStats Should the intra-sequence (i-support and s-support) statistics be calculated
	 * @return Set of found frequent sequential patterns
	 * @throws RegexException Thrown if the regular expression is invalid
	 * @throws ELLATECException Thrown if the input is invalid
	 * @throws IOException Thrown if the input is invalid
	 */
	@Override
	public Set<SeqPattern> calcFreqPatterns(Dataset dataset, float minSup, int minGap, int maxGap, String regexStr, boolean normBySeqLen, boolean calcIntraStats) throws RegexException, ELLATECException, IOException {
		// Overlapping occurrences are not counted unless the full overload is used.
		return calcFreqPatterns(dataset, minSup, minGap, maxGap, regexStr, normBySeqLen, calcIntraStats, false);
	}
	
	/**
	 * Searches and constructs a prefix tree for all frequent sequences
	 * @param dataset The dataset the patterns are calculated on
	 * @param minSup Minimum support required for a pattern to count as frequent
	 * @param minGap Minimum gap allowed to count as frequent
	 * @param maxGap Maximum gap allowed to count as frequent
	 * @param regexStr String representation of the regular expression describing allowed patterns
	 * @param normBySeqLen Should the intra-support be normalized by sequence length
	 * @param calcIntraStats Should the intra-sequence (i-support and s-support) statistics be calculated
	 * @param allowIntraOverlap Should intra support be calculated allowing overlapping
	 * @return Set of found frequent sequential patterns
	 * @throws RegexException Thrown if the regular expression is invalid
	 * @throws ELLATECException Thrown if the input is invalid
	 * @throws IOException Thrown if the input is invalid
	 */
	@Override
	public Set<SeqPattern> calcFreqPatterns(Dataset dataset, float minSup, int minGap, int maxGap, String regexStr, boolean normBySeqLen,
			boolean calcIntraStats, boolean allowIntraOverlap) throws RegexException, ELLATECException, IOException {
		// Both converter and sequences are overwritten on every call and later read by
		// getPatterns, so they must be set before calcFreqPatternsOld runs.
		final org.ellatec.seqmine.spam.data.Dataset spamDs = new org.ellatec.seqmine.spam.data.Dataset();
		spamDs.load(dataset);
		converter = new SpamDataConversion(dataset.getTaxonomy());
		// The original ELLATEC sequences, not the SPAM copies, are what intra statistics are
		// computed on.
		this.sequences = ImmutableList.copyOf(dataset);
		Set<SeqPattern> patterns = calcFreqPatternsOld(spamDs, minSup, minGap, maxGap, regexStr, normBySeqLen, calcIntraStats, allowIntraOverlap);
		return patterns;
	}
	
	/**
	 * Calculates the set of frequent sequential patterns according to the given parameters
	 * @param dataSet Input dataset
	 * @param minSup Minimum support required for a pattern to count as frequent
	 * @param minGap Minimum gap allowed to count as frequent
	 * @param maxGap Maximum gap allowed to count as frequent
	 * @param regexStr String representation of the allowed pattern structures
	 * @param normBySeqLen Should the intra-support be normalized by sequence length
	 * @param calcIntraStats Should the i-support and s-support frequencies be calculated
	 * @param allowIntraOverlap Should intra support be calculated allowing overlapping
	 * @return Set with frequent sequential patterns
	 * @throws RegexException Thrown if the regular expression is invalid
	 */
	private Set<SeqPattern> calcFreqPatternsOld(final org.ellatec.seqmine.spam.data.Dataset dataSet, final float minSup,
			final int minGap, final int maxGap, final String regexStr, final boolean normBySeqLen, final boolean calcIntraStats, final boolean allowIntraOverlap) throws RegexException {
		// create definition of the alphabet
		Definition alphabet = new Definition();
		// clone() returns Object, hence the unchecked cast; the loop works on this copy rather
		// than the dataset's own list.
		@SuppressWarnings("unchecked")
		final ArrayList<String> dsItems = (ArrayList<String>) dataSet.getItems().clone();
		// Insertion-ordered set of every item, used below as the members of the "." wildcard;
		// duplicates in the item list collapse here.
		final LinkedHashSet<String> allItems = new LinkedHashSet<>();
		for (String str : dsItems) {
			alphabet.addDef(str);
			allItems.add(str);
		}
		// "." can only be defined after the loop, once allItems holds the full alphabet.
		alphabet.addDef(".", allItems);
		// Compile before the tree uses the regex; an invalid expression fails here with
		// RegexException.
		SequenceRegex sr = new SequenceRegex(regexStr, alphabet);
		sr.compile();
		
		// build the tree
		Tree tree = new Tree(dataSet, minSup, new Restrictor(minGap, maxGap), sr);
		// The tree must be built before its statistics or root are read.
		tree.build();
		Statistics stat = tree.getStat();
		Debug.println("Tree built in " + stat.timeTaken() + "ms", Debug.normalLevel);
		
		// Collect all nodes (patterns) and convert them into L-Seqmine Patterns
		long startTime = System.currentTimeMillis();
		// Progress output: a prefix here, one dot per visited node in getPatterns, and the line
		// closed after the walk.
		if(calcIntraStats) {
			Debug.printPrefix(Debug.quietLevel);
			Debug.print("Calculating intra-sequence frequency: ", Debug.quietLevel);
		}
		Set<SeqPattern> patterns = new LinkedHashSet<>();
		// The walk starts at the root; nodes with an empty sequence produce no pattern, so the
		// result holds only non-empty patterns in depth-first order.
		getPatterns(tree.getRoot(), minGap, maxGap, patterns, normBySeqLen, calcIntraStats, allowIntraOverlap);
		long endTime = System.currentTimeMillis();
		if(calcIntraStats) {
			Debug.println(Debug.quietLevel);
			Debug.println("Intra-sequence frequencies calculated in " + (endTime-startTime) + "ms.", Debug.normalLevel);
		}
		return patterns;
	}
	
	// walks the tree depth-first and adds a pattern for every node with a non-empty sequence
	private void getPatterns(TreeNode n, int minGap, int maxGap, Set<SeqPattern> patterns, boolean normBySeqLen, boolean calcIntraStats, boolean allowIntraOverlap) {
		final org.ellatec.seqmine.spam.data.Sequence curSeq = n.getSeq();
		// One dot per node visited, including nodes that yield no pattern.
		if(calcIntraStats) Debug.print(".", Debug.quietLevel);
		// An empty sequence, such as the root's, is skipped but its children are still visited.
		if (curSeq.length() > 0) {
			// The gaps come from the caller's parameters, not from the tree node.
			final SeqPattern curPat = new SeqPattern(converter.convertSpamSeqToEllatecSeq(curSeq), minGap, maxGap, allowIntraOverlap);
			Debug.println("Current Pattern: " + curPat.toStr("{", "}", " : ", " -> "), Debug.verboseLevel);
			Debug.println("Pattern RegEx: " + curPat.toRegex(';',':'), Debug.verboseLevel);
			// Absolute and relative support come straight from the tree node; only the intra
			// statistics are recomputed.
			curPat.setSupportAbs(n.getAbsSup());
			curPat.setSupportRel(n.getRelSup());
			Debug.println("Stats for Pattern: " + curPat.toStr("{", "}", ",", " -> "), Debug.verboseLevel);
			if(calcIntraStats) {
				curPat.calcIntraStats(sequences, true, normBySeqLen, allowIntraOverlap);
				Debug.println("I-Frequency: " + curPat.getIntraStats().getSum() + ";  S-Support: " + curPat.getSupportAbs(), Debug.verboseLevel);
			} else {
				Debug.println("S-Support: " + curPat.getSupportAbs(), Debug.verboseLevel);
			}
			Debug.println(Debug.verboseLevel);
			patterns.add(curPat);
		}
		TreeNodeList children = n.getChildrenNodes();
		// Reset the child iterator before walking it; recursion depth grows with pattern length.
		children.initIter();
		while (children.hasNext()) {
			getPatterns(children.next(), minGap, maxGap, patterns, normBySeqLen, calcIntraStats, allowIntraOverlap);
		}
	}
}
