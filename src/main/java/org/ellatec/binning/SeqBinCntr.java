package org.ellatec.binning;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * This calculates various things from a bin of FreqSubSeqs. This can be in the form of a vector of Sequences, where this "bins" in different segments of the Sequence.
 * Or a sequence can be looped handing different segments of the Sequence.
 *
 */
public class SeqBinCntr {
	public SeqBinCntr() {

	}

	/**
	 * Get the <u>intra-</u>sequence frequency of a SeqPattern over a Vector of SubseqBins. To get the frequency across all Sequences, see getSFreq.
	 * @param seqBins A Vector of SubseqBins
	 * @param curSeqP A SeqPattern to count
	 * @return The frequency(s) in a Vector
	 * @throws ELLATECException
	 */
	public static Vector<Double> getIFreq(Vector<SubseqBin> seqBins, SeqPattern curSeqP) throws ELLATECException {
		// One entry per bin, in bin order. Each count comes from SubseqBin.getIFreq, so it
		// includes matches that start in the bin and run into the events after it.
		Vector<Double> bins = new Vector<Double>();
		for (SubseqBin curBin : seqBins) {
			int curFreq = curBin.getIFreq(curSeqP);
			bins.add(new Double(curFreq));
		}
		return bins;
	}

	/**
	 *Get the <u>inter-</u>sequence frequency of a SeqPattern over a Vector of Sequence Bins, i.e. the number of Sequences in each bin that contain the pattern.
	 * @param seqBins a Vector of Sequences
	 * @param curSeqP SeqPattern to count
	 * @return The frequency(s) in a Vector
	 * @throws ELLATECException
	 */
	public static Vector<Double> getSFreq(Vector<Vector<Sequence>> seqBins, SeqPattern curSeqP) throws ELLATECException {
		Vector<Double> bins = new Vector<Double>();
		// A sequence adds 1 however many times the pattern occurs in it, so each entry is a count
		// of sequences, not of occurrences.
		for (Vector<Sequence> curBin : seqBins) {
			int curFreq = 0;
			for (Sequence curSeq : curBin) {
				if (curSeqP.isContainedIn(curSeq)) {
					curFreq++;
				}
			}
			bins.add(new Double(curFreq));
		}
		return bins;
	}

	/**
	 *Get the <u>intra-</u> frequency of a SeqPattern over a Sequences Vector of Sequence Bins. To get the frequency across all Sequences, see getSFreq.
	 * @param seqBins a Vector of Sequences
	 * @param curSeqP SeqPattern to count
	 * @return The frequency(s) in a Vector
	 * @throws ELLATECException
	 */
	public static Vector<Double> getIFreqSeqBins(Vector<Vector<Sequence>> seqBins, SeqPattern curSeqP) throws ELLATECException {
		Vector<Double> bins = new Vector<Double>();
		for (Vector<Sequence> curBin : seqBins) {
			int curFreq = 0;
			for (Sequence curSeq : curBin) {
				// Unlike getSFreq, every occurrence counts here: a sequence holding the pattern
				// twice adds 2.
				curFreq += curSeqP.calcIntraSeqFreq(curSeq);
			}
			bins.add(new Double(curFreq));
		}
		return bins;
	}

	/**
	 * Get the <u>intra-</u> frequency normalized by the bin size of a SeqPattern over a Vector of FreqSubSeqBins. To get the frequency across all Sequences, see getSFreq.
	 * This is the same as the frequency / number of events in sequence
	 * @param seqBins a Vector of FreqSubSeqBins
	 * @param curSeqP SeqPattern to count
	 * @return The frequency(s) in a Vector
	 * @throws ELLATECException
	 */
	public static Vector<Double> getIFreqNorm(Vector<SubseqBin> seqBins, SeqPattern curSeqP) throws ELLATECException {
		// The divisor is SubseqBin.length(), which includes the history events. For example, 3
		// matches in a 12-event bin give 0.25. An empty bin or a zero count gives 0 rather than
		// NaN.
		return divideBins(getIFreq(seqBins, curSeqP), getSubseqBinSizes(seqBins), true);
	}

	/**
	 * Get the <u>inter-</u> frequency normalized by the bin size of a SeqPattern over a Vector of Sequence Bins. To get the frequency across all Sequences, see getSFreq.
	 * Normalized here means to divide the frequency by the number of Sequences
	 * @param seqBins a Vector of Sequences
	 * @param curSeqP SeqPattern to count
	 * @return The frequency(s) in a Vector
	 * @throws ELLATECException
	 */
	public static Vector<Double> getSFreqNorm(Vector<Vector<Sequence>> seqBins, SeqPattern curSeqP) throws ELLATECException {
		// The result is the fraction of sequences in each bin that contain the pattern. An empty
		// bin gives 0.
		return divideBins(getSFreq(seqBins, curSeqP), getSeqBinSizes(seqBins), true);
	}

	/**
	 * Get the <u>intra-</u> frequency of a SeqPattern over a List of Vectors of FreqSubSeqBins, summed across the Vectors. To get the frequency across all Sequences, see getSFreq.
	 * @param seqBins a Vector of FreqSubSeqBins
	 * @param curSeqP SeqPattern to count
	 * @return The frequency(s) in a Vector that has a Sequence's frequency's across all the bins of the Vector
	 * @throws ELLATECException
	 */
	public static Vector<Double> getIFreq(List<Vector<SubseqBin>> seqBins, SeqPattern curSeqP) throws ELLATECException {
		ArrayList<Vector<Double>> freqBins = new ArrayList<Vector<Double>>();
		for (Vector<SubseqBin> curBins : seqBins) {
			// The vectors are summed by bin index. A shorter vector adds nothing to the bins it
			// doesn't reach.
			Vector<Double> curCnt = getIFreq(curBins, curSeqP);
			freqBins.add(curCnt);
		}
		return sumBins(freqBins);
	}

	/**
	 * Get the <u>intra-</u> frequency normalized by the bin size of a SeqPattern over a List of Vectors of FreqSubSeqBins. To get the frequency across all Sequences, see getSFreq.
	 * The normalized frequencies are summed per bin and divided by the number of Vectors
	 * @param seqBins a Vector of FreqSubSeqBins
	 * @param curSeqP SeqPattern to count
	 * @return The frequency(s) in a Vector that has a Sequence's frequency's across all the bins of the Vector
	 * @throws ELLATECException
	 */
	public static Vector<Double> getIFreqNorm(List<Vector<SubseqBin>> seqBins, SeqPattern curSeqP) throws ELLATECException {
		ArrayList<Vector<Double>> freqBins = new ArrayList<Vector<Double>>();
		for (Vector<SubseqBin> curBins : seqBins) {
			Vector<Double> curCnt = getIFreqNorm(curBins, curSeqP);
			freqBins.add(curCnt);
		}
		Vector<Double> sum = sumBins(freqBins);
		// The divisor is the number of vectors, even for bin indices that only some vectors reach.
		// For example, 0.2 and 0.4 at index 0 average to 0.3. If only one of two vectors has an
		// index 3 value of 0.6, the result there is 0.3.
		return divideBins(sum, new Double(seqBins.size()), true);
	}

	/**
	 * Get length of each bin in Vector of bins
	 * @param seqBins a Vector of FreqSubSeqBins
	 * @return The length(s) in a Vector
	 * @throws ELLATECException
	 */
	public static Vector<Double> getSubseqBinSizes(Vector<SubseqBin> seqBins) throws ELLATECException {
		Vector<Double> bins = new Vector<Double>();
		for (SubseqBin curBin : seqBins) {
			int curSize = curBin.length();
			bins.add(new Double(curSize));
		}
		return bins;
	}

	/**
	 * Get number of sequences in each bin in Vector of bins
	 * @param seqBins a Vector of Vector of sequences
	 * @return The #Sequences in each bin in a Vector
	 * @throws ELLATECException
	 */
	public static Vector<Double> getSeqBinSizes(Vector<Vector<Sequence>> seqBins) throws ELLATECException {
		Vector<Double> bins = new Vector<Double>();
		for (Vector<Sequence> curBin : seqBins) {
			bins.add(new Double(curBin.size()));
		}
		return bins;
	}

	/**
	 * Get total number of events in each bin in Vector of bins
	 * @param seqBins a Vector of Vector of sequences
	 * @return The #Events in each bin in a Vector
	 * @throws ELLATECException
	 */
	public static Vector<Double> getSeqBinTotalEvents(Vector<Vector<Sequence>> seqBins) throws ELLATECException {
		Vector<Double> bins = new Vector<Double>();
		for (Vector<Sequence> curBin : seqBins) {
			// The accumulator is a Double, so totals are returned as doubles like the other size
			// vectors.
			Double numEv = Double.valueOf(0);
			for (Sequence curSeq : curBin) {
				numEv += curSeq.size();
			}
			bins.add(numEv);
		}
		return bins;
	}

	/**
	 * Get length of each bin in Vector of bins, but summed across bins
	 * @param seqBins a Vector of Vector of SubseqBins
	 * @return "The length(s) in a Vector" is the total sum of length
	 * @throws ELLATECException
	 */
	public static Vector<Double> getTotalBinSizes(List<Vector<SubseqBin>> seqBins) throws ELLATECException {
		ArrayList<Vector<Double>> freqBins = new ArrayList<Vector<Double>>();
		for (Vector<SubseqBin> curBins : seqBins) {
			Vector<Double> curCnt = getSubseqBinSizes(curBins);
			freqBins.add(curCnt);
		}
		// The lengths are summed by bin index across the vectors and include each bin's history
		// events.
		return sumBins(freqBins);
	}


	/**
	 * Sum bins across vectors. The vectors are treated like offsets such that sumBins([1,2,3],[0,1]) -> [1,3,3]
	 * @param bins Vector of Vector of bins
	 * @return The Vector that is the sum of above
	 */
	public static Vector<Double> sumBins(List<Vector<Double>> bins) {
		Vector<Double> aggBins = new Vector<Double>();
		for (Vector<Double> curBins : bins) {
			// setSize pads with nulls, which the null check below treats as 0. The result is as
			// long as the longest input.
			if (aggBins.size() < curBins.size()) {
				aggBins.setSize(curBins.size());
			}
			for (int curV = 0; curV < curBins.size(); curV++) {
				Double curVal = curBins.get(curV);
				Double aggVal = aggBins.get(curV);
				if (aggVal == null) {
					aggVal = 0.0;
				}
				// Entries of curBins must not be null, because the addition unboxes them.
				aggBins.set(curV, curVal + aggVal);
			}
		}
		return aggBins;
	}

	/**
	 * Sum bins across vectors. Overloader of above
	 * @param binsA Vector of bins
	 * @param binsB another Vector
	 * @return The Vector that is the sum of above
	 */
	public static Vector<Double> sumBins(Vector<Double> binsA, Vector<Double> binsB) {
		ArrayList<Vector<Double>> binList = new ArrayList<Vector<Double>>(2);
		binList.add(binsA);
		binList.add(binsB);
		return sumBins(binList);
	}


	/**
	 * Subtract bins. Subtract a bins from another bin. This doesn't check if any of the bins values are negative afterwards
	 * @param bins bins to subtract from
	 * @param subtractBins subtract this from bins
	 * @return The Vector that is the difference of above
	 */
	public static Vector<Double> subtractBins(Vector<Double> bins, Vector<Double> subtractBins) {
		// The negation runs without zeroing, so values pass through unchanged. The result has the
		// length of the longer input. For example, [5,3] minus [1] gives [4,3], and [1] minus
		// [5,3] gives [-4,-3].
		return sumBins(bins, multiplyBins(subtractBins, -1.0, false));
	}

	/**
	 * Sum across the dimensions of the bins. Give it a vector of Doubles, and it adds them all together.
	 * @param bins Vector of Frequencies
	 * @return The Sum of everything
	 */
	public static Double sumAcrossBins(Vector<Double> bins) {
		// An empty vector sums to 0.0.
		Double sum = Double.valueOf(0);
		for (Double curVal : bins) {
			sum += curVal;
		}
		return sum;
	}

	/**
	 * Divide bins across vectors Related to sumBins
	 * @param binNum Vector of bins
	 * @param binDenom Vector of another Vector
	 * @param noValueToZero Calculations that result in no value or infinity are set to zero
	 * @return The Vector that is the quotient of above, or null if the sizes differ
	 */
	public static Vector<Double> divideBins(Vector<Double> binNum, Vector<Double> binDenom, boolean noValueToZero) {
		// Callers in this class pass a numerator and denominator built from the same bins, so
		// their sizes match and this null is not reached from them.
		if (binNum.size() != binDenom.size()) {
			//Dimensions don't match!
			return null;
		}
		Vector<Double> aggBins = new Vector<Double>();
		for (int i = 0; i < binNum.size();i++) {
			// Both entries are unboxed, so they must not be null. Without noValueToZero, x/0 gives
			// an infinity and 0/0 gives NaN, following IEEE 754 double arithmetic.
			Double val = binNum.get(i) / binDenom.get(i);
			// With the flag set, a zero numerator or a zero denominator always yields 0.
			if (noValueToZero && (binNum.get(i) == 0 || binDenom.get(i) == 0 || val == null || val == Double.NaN || val == Double.NEGATIVE_INFINITY || val == Double.POSITIVE_INFINITY)) {
				aggBins.add(Double.valueOf(0.0));
			} else {
				aggBins.add(val);
			}
		}
		return aggBins;
	}

	/**
	 * Divide bins across vectors Related to sumBins
	 * @param binNum Vector of bins
	 * @param denom Double
	 * @param noValueToZero Calculations that result in no value or infinity are set to zero
	 * @return The Vector
	 */
	public static Vector<Double> divideBins(Vector<Double> binNum, Double denom, boolean noValueToZero) {
		Vector<Double> aggBins = new Vector<Double>();
		for (Double curVal : binNum) {
			Double val = curVal / denom;
			// Same rule as the vector form: with the flag set, a zero value or a zero denominator
			// gives 0. An empty binNum gives an empty result.
			if (noValueToZero && (curVal == 0 || denom == 0 || val == null || val == Double.NaN || val == Double.NEGATIVE_INFINITY || val == Double.POSITIVE_INFINITY)) {
				aggBins.add(Double.valueOf(0.0));
			} else {
				aggBins.add(val);
			}
		}
		return aggBins;
	}

	/**
	 * Multiplies a bin
	 * @param bins Vector of bins
	 * @param multiplier Double
	 * @param noValueToZero Calculations that result in no value are set to zero
	 * @return The Vector
	 */
	public static Vector<Double> multiplyBins(Vector<Double> bins, Double multiplier, boolean noValueToZero) {
		Vector<Double> aggBins = new Vector<Double>();
		for (Double curVal : bins) {
			// The entries and the multiplier are unboxed, so they must not be null.
			Double val = curVal * multiplier;
			if (noValueToZero && (val == null || val == Double.NaN || curVal == null || curVal == Double.NaN)) {
				aggBins.add(Double.valueOf(0.0));
			} else {
				aggBins.add(val);
			}
		}
		return aggBins;
	}
}
