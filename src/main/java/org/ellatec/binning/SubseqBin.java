package org.ellatec.binning;

import java.util.List;

import org.ellatec.data.Event;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * A bin of frequency SubSeqs. The historical is split off from the actual sub sequence.
 */
public class SubseqBin {
	/**
	 * Sequence subSeq The main sub-sequence for this bin
	 */
	Sequence subSeq = null;
	/**
	 * Sequence remainSeq The remaining sequence to get counts for history
	 */
	Sequence remainSeq = null;
	/**
	 * int histLen How long the history is.
	 */
	int histLen = 0;

	/**
	 * Builds the frequency bin
	 * 
	 * @param seq
	 *            Sequence that contains history and the main sub-sequence
	 * @param remainder
	 *            This is the rest of the sequence
	 * @param histLen
	 *            This is how long the history is
	 */
	public SubseqBin(Sequence seq, Sequence remainder, int histLen) {
		subSeq = seq;
		remainSeq = remainder;
		this.histLen = histLen;
	}

	/**
	 * In-/intra-sequence frequency of this SeqPattern calculated from the bin.
	 * Matches may extend into the events following the bin.
	 * 
	 * 
	 * @param curSeqP
	 *            SeqPattern to calculate frequency for
	 * @return In-sequence frequency of SeqPattern curSeqP
	 * @throws ELLATECException
	 *             Same exceptions as {@link SeqPattern#calcIntraSeqFreq},
	 *             usually in case of invalid tree
	 */
	public Integer getIFreq(SeqPattern curSeqP) throws ELLATECException {
		// How far past the bin a match starting inside it could reach,
		// given the pattern length and its maximum gap
		int pLen = curSeqP.getPatternSequence().size();
		int gap = curSeqP.getMaxGap();
		// This is (pLen - 1) * (1 + gap). For example, a 3-event pattern with max gap 2 can reach
		// 2 + 2*2 = 6 events past the bin.
		int forwLen = pLen - 1 + (pLen - 1) * gap;

		// Create a full sequence up to the forward range
		Sequence seq = new Sequence(subSeq.getName());
		// Events go into a new Sequence, so subSeq itself is never extended by the look-ahead.
		for (Event curEv : subSeq) {
			seq.addEvent(curEv);
		}
		for (int i = 0; i < forwLen && i < remainSeq.size(); i++) {
			seq.addEvent(remainSeq.getEventByIndex(i));
		}

		// Count the matches based on the indices (so we can tell if they are in
		// or outside of the window!)
		List<Integer> matches = curSeqP.getMatchIndices(seq);

		// Only matches starting inside the sub-sequence are counted. Its
		// length, as a string, is the bound on the match index
		int subSeqLen = subSeq.toSPAMSeq().toStr("", "",
				SeqPattern.DEFItemSep + "",
				SeqPattern.DEFEventSep + "").length();
		// The bound covers all of subSeq, including its leading history events, so matches
		// starting in the history are counted too.
		int count = 0;
		for (Integer match : matches) {
			if (match < subSeqLen) {
				count++;
			}
		}

		Debug.println("" + subSeq.getName() + " \"" + seq.toString()
				+ "\" with pattern " + curSeqP.toString() + " matches: "
				+ count, Debug.superverboseLevel);

		return count;
	}

	/**
	 * Get the length of the sub-sequence
	 * 
	 * @return the length of the sub-sequence
	 */
	public int length() {
		return subSeq.size();
	}

	/**
	 * Get the length of the history window
	 * 
	 * @return the length of history leading up to the sub-sequence
	 */
	public int historyLength() {
		// This is the nominal history length. A bin at the start of the sequence may hold fewer
		// history events than this.
		return histLen;
	}
}
