package org.ellatec.binning;

import java.util.List;
import java.util.Vector;

import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;

/**
 * Set of individual bins
 */
public class SubseqBinner {

	/**
	 * @param binSet
	 *            The set of individual bins
	 * @return The largest number of bins in any of the Vectors
	 */
	public static int maxNumBins(List<Vector<SubseqBin>> binSet) {
		// An empty list gives 0.
		int max = 0;

		for (Vector<SubseqBin> curBins : binSet) {
			if (curBins.size() > max) {
				max = curBins.size();
			}
		}

		return max;
	}

	/**
	 * Constructor (no-op)
	 */
	public SubseqBinner() {

	}

	/**
	 * Splits a sequence into bins of stepSize events, each with its history.
	 * 
	 * @param seq
	 *            Input sequence to bin
	 * @param stepSize
	 *            Step size, minimum size of bins
	 * @param histWinSizeRel
	 *            Relative size of the window providing the sequence history of
	 *            each event. Must satisfy 0 <= histWinSizeRel <= 1
	 * @return The vector of bins
	 */
	public Vector<SubseqBin> getBins(Sequence seq, int stepSize,
			double histWinSizeRel) {
		// History length, the same for every bin
		Integer histLen = Integer.valueOf((int) Math.ceil(stepSize
				* histWinSizeRel));
		// For example, 25 events, stepSize 10 and histWinSizeRel 0.5 give histLen 5 and 3 bins:
		// [0,9], [5,19] and [15,24], where the last end is clamped from 29. An empty sequence
		// gives no bins.
		int numBins = (int) Math.ceil((double) seq.size()
				/ (double) stepSize);

		// Set the bins
		Vector<SubseqBin> bins = new Vector<SubseqBin>(numBins);

		SubseqBin seqBin;
		int start, end;
		Sequence subSeq, remainder;
		// Loop through each bin...
		for (int bin = 0; bin < numBins; bin++) {
			// Gets sub-sequence including the history before it
			start = bin * stepSize - histLen.intValue();
			if (start < 0) {
				// This starts before the sequence, so get as much as we can
				start = 0;
			}
			end = (bin + 1) * stepSize - 1;// Subtract 1 b/c this is the last
											// index
			if (end >= seq.size()) {
				// It's past the end - let's just get as much as we can
				end = seq.size() - 1;
			}
			if (end < 0) {
				end = 0;
			}
			// Both indices are inclusive, since end is the last index taken.
			subSeq = seq.subSequence(start, end);

			// Add the rest of the sequence
			remainder = new Sequence(seq.getName() + "_remainder");
			// The last bin has no events after it, so it keeps the empty remainder.
			if (end < seq.size() - 1) {
				remainder = seq.subSequence(end + 1, seq.size() - 1);
			}

			// Build the bin
			seqBin = new SubseqBin(subSeq, remainder, histLen.intValue());

			bins.add(seqBin);
		}
		return bins;
	}

	/**
	 * Splits a sequence into numTotalBins bins, each with its history.
	 * 
	 * @param seq
	 *            Input sequence to bin
	 * @param numTotalBins
	 *            Number of frequency bins
	 * @param histWinSizeRel
	 *            Relative size of the window providing the sequence history of
	 *            each event. Must satisfy 0 <= histWinSizeRel <= 1
	 * @return The vector of bins
	 */
	public Vector<SubseqBin> getNBins(Sequence seq, int numTotalBins,
			double histWinSizeRel) {
		// Set the bins
		Vector<SubseqBin> bins = new Vector<SubseqBin>(numTotalBins);

		SubseqBin seqBin;
		int start, end;
		Sequence subSeq, remainder;

		int seqLen = seq.size();
		// Loop through each bin...
		for (int i = 0; i < numTotalBins; i++) {
			// Ceiling division spreads the events without gaps. For example, 10 events in 4 bins
			// give [0,2], [3,4], [5,7] and [8,9].
			start = (int) Math.ceil(i * (double) seqLen
					/ (double) numTotalBins);
			end = (int) Math
					.ceil((i + 1) * (double) seqLen / (double) numTotalBins) - 1;
			// This clamp only applies when the sequence is empty.
			if (end < 0) {
				end = 0;
			}
			Debug.println("Bin " + i + " start = ceiling(" + (double) i * seqLen
					/ numTotalBins + ") = " + start + "; end = ceiling("
					+ (double) (i + 1) * seqLen / numTotalBins + ") - 1 = " + end,
					Debug.superverboseLevel);

			// Gets the history window size
			int histLen = (int) Math
					.ceil((end - start + 1) * histWinSizeRel);

			// Gets sub-sequence including the history before it
			start = start - histLen;
			// Unlike getBins, the history is sized from this bin's own event count. For example, 3
			// events at 0.5 give 2 history events.
			if (start < 0) {
				// This starts before the sequence, so get as much as we can
				start = 0;
			}
			subSeq = seq.subSequence(start, end);

			// Add the rest of the sequence
			remainder = new Sequence(seq.getName() + "_remainder");
			if (end < seq.size() - 1) {
				remainder = seq.subSequence(end + 1, seq.size() - 1);
			}

			// Build the bin
			seqBin = new SubseqBin(subSeq, remainder, histLen);

			bins.add(seqBin);
		}
		return bins;
	}
}
