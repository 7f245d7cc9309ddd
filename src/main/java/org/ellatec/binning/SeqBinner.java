package org.ellatec.binning;

import java.util.Iterator;
import java.util.Vector;

import org.ellatec.data.Dataset;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * This bins a set of sequences. The difference between this and SubseqBins, is that you can break a set of sequences into
 * bins of Sequences within a set of sequences. SubseqBins is used to break sequences up into subsequent history bins.
 */
public class SeqBinner {
	/**
	 * Block labels collected while binning, returned by getXMarks
	 */
	protected Vector<String> stringFlag = null;
	/**
	 * Constructor
	 */
	public SeqBinner() {
		stringFlag = new Vector<String>();
	}
	/**
	 * Computes bins from a dictionary
	 * 
	 * @param data
	 *            Dictionary to split into bins
	 * @param stepSize
	 *            Step size, minimum size of bins
	 * @param histWinSizeRel
	 *            Relative size of the window providing the sequence history of
	 *            each event. Must satisfy 0 <= histWinSizeRel <= 1
	 * @param blockMDKey
	 *            Metadata strValue key that identifies blocks within which to
	 *            bin, e.g. "Parameter"
	 * @return The vector of bin objects.
	 * @throws ELLATECException
	 *             When there is a problem accessing the metadata.
	 * 
	 */
	public Vector<Vector<Sequence>> getBins(Dataset data, int stepSize,
			double histWinSizeRel, String blockMDKey) throws ELLATECException {
		// The labels are reset on every call, so getXMarks reflects only the latest binning.
		stringFlag = new Vector<String>();
		int stepLen = stepSize;
		// For example, stepSize 10 and histWinSizeRel 0.5 give histLen 5 and binSize 15.
		Integer histLen = Integer
				.valueOf((int) Math.ceil(stepLen * histWinSizeRel));
		int binSize = stepLen + histLen.intValue();
		int windSize = stepLen;
		String lastBlock = "";
		boolean firstBlock = true;

		Iterator<Sequence> jDataIter = data.iterator();

		Vector<Vector<Sequence>> seqBins = new Vector<Vector<Sequence>>();
		Vector<Sequence> curBin = new Vector<Sequence>();
		while (jDataIter.hasNext()) {
			Sequence curDSeq = jDataIter.next();
			String curBlock = "";
			// With a null key every sequence has block "", so the block-change branches never
			// fire.
			if (blockMDKey != null) {
				curBlock = curDSeq.getMetadata().getValStr(blockMDKey);
			}

			// The fullness check runs before the new sequence is added. A full bin is therefore
			// only emitted when a further sequence arrives; otherwise it leaves through the final
			// step below.
			if (curBin.size() == binSize) {
				// A clone is stored because curBin is changed in place right after.
				seqBins.add((Vector<Sequence>) curBin.clone());

				if (lastBlock.equals(curBlock)) {
					// Still in the same block, so let's shift over stepSize
					// elements.
					stringFlag.add("");
					// Dropping stepLen sequences keeps the last histLen as overlap history. With
					// binSize 15, 5 sequences stay and the next bin is emitted after 10 more.
					for (int i = 0; i < windSize; i++) {
						curBin.removeElementAt(0);
					}
				} else {
					// Oops - we're in a different block. Let's just put what we
					// can
					// in the bin. This could look weird lower down the line if
					// we
					// do sub-binning since the event could move across the
					// window
					// to a different block
					stringFlag.add("");
					// A block change adds an empty label for the emitted bin, then the new block's
					// name. The new bin starts with no history from the old block.
					stringFlag.add(curBlock);
					lastBlock = curBlock;
					// Now, reset curBin, b/c it's not referenced anymore
					curBin = new Vector<Sequence>();
				}

				// Return to adding data to the end of the curBin
				curBin.add(curDSeq);
			} else {
				// curBin is not at size yet.
				// Check to see if this is a new flag...
				if (!firstBlock && !lastBlock.equals(curBlock)) {
					// A new block, but not the first - so the curBin we have we
					// must add
					// to the curBins...
					stringFlag.add(curBlock);
					lastBlock = curBlock;

					// When a block ends early, the bin is emitted shorter than binSize, and no
					// history carries into the next block.
					seqBins.add((Vector<Sequence>) curBin.clone());
					curBin = new Vector<Sequence>();
					curBin.add(curDSeq);
				} else {
					// firstBlock means no block has been seen yet, so the first block's label is
					// added only once, even when its value is "".
					if (firstBlock) {
						// Set the parameter info on the first run through
						firstBlock = false;
						lastBlock = curBlock;
						stringFlag.add(curBlock);
					}
					// No complications - just keep building the segment
					curBin.add(curDSeq);
				}

			}

		}
		// Any leftover sequences form a final bin, which may hold fewer than binSize sequences.
		if (curBin.size() > 0) {
			// Add the last bin - unfortunately, this could be < binSize
			// A possible correction would be to change the next to last to the
			// size of the
			// last bin plus the stepSize
			stringFlag.add("");
			seqBins.add((Vector<Sequence>) curBin.clone());
		}

		return seqBins;
	}

	/**
	 * Computes bins from a dictionary
	 * 
	 * @param data
	 *            Dictionary to split into bins
	 * @param numTotalBins
	 *            Number of frequency bins
	 * @param histWinSizeRel
	 *            Relative size of the window providing the sequence history of
	 *            each event. Must satisfy 0 <= histWinSizeRel <= 1
	 * @param blockMDKey
	 *            Metadata strValue key that identifies blocks within which to
	 *            bin, e.g. "Parameter"
	 * @return The vector of bin objects.
	 * @throws ELLATECException
	 *             When there is a problem accessing the metadata.
	 * 
	 */
	public Vector<Vector<Sequence>> getNBins(Dataset data, int numTotalBins,
			double histWinSizeRel, String blockMDKey) throws ELLATECException {
		stringFlag = new Vector<String>();
		// The step is chosen so about numTotalBins steps cover the data. For example, 95 sequences
		// and 10 bins give stepLen 10. The history overlap and block breaks mean the returned bin
		// count can differ from numTotalBins.
		int stepLen = (int) Math.ceil((double) data.size() / numTotalBins);
		
		Integer histLen = Integer
				.valueOf((int) Math.ceil(stepLen * histWinSizeRel));
		int binSize = stepLen + histLen.intValue();
		int windSize = stepLen;
		String lastBlock = "";
		boolean firstBlock = true;

		Iterator<Sequence> jDataIter = data.iterator();

		Vector<Vector<Sequence>> seqBins = new Vector<Vector<Sequence>>();
		Vector<Sequence> curBin = new Vector<Sequence>();
		while (jDataIter.hasNext()) {
			Sequence curDSeq = jDataIter.next();
			String curBlock = "";
			if (blockMDKey != null) {
				curBlock = curDSeq.getMetadata().getValStr(blockMDKey);
			}

			if (curBin.size() == binSize) {
				seqBins.add((Vector<Sequence>) curBin.clone());

				if (lastBlock.equals(curBlock)) {
					// Still in the same block, so let's shift over stepSize
					// elements.
					stringFlag.add("");
					for (int i = 0; i < windSize; i++) {
						curBin.removeElementAt(0);
					}
				} else {
					// Oops - we're in a different block. Let's just put what we
					// can
					// in the bin. This could look weird lower down the line if
					// we
					// do sub-binning since the event could move across the
					// window
					// to a different block
					stringFlag.add("");
					stringFlag.add(curBlock);
					lastBlock = curBlock;
					// Now, reset curBin, b/c it's not referenced anymore
					curBin = new Vector<Sequence>();
				}

				// Return to adding data to the end of the curBin
				curBin.add(curDSeq);
			} else {
				// curBin is not at size yet.
				// Check to see if this is a new flag...
				if (!firstBlock && !lastBlock.equals(curBlock)) {
					// A new block, but not the first - so the curBin we have we
					// must add
					// to the curBins...
					stringFlag.add(curBlock);
					lastBlock = curBlock;

					seqBins.add((Vector<Sequence>) curBin.clone());
					curBin = new Vector<Sequence>();
					curBin.add(curDSeq);
				} else {
					if (firstBlock) {
						// Set the parameter info on the first run through
						firstBlock = false;
						lastBlock = curBlock;
						stringFlag.add(curBlock);
					}
					// No complications - just keep building the segment
					curBin.add(curDSeq);
				}

			}

		}
		if (curBin.size() > 0) {
			// Add the last bin - unfortunately, this could be < binSize
			// A possible correction would be to change the next to last to the
			// size of the
			// last bin plus the stepSize
			stringFlag.add("");
			seqBins.add((Vector<Sequence>) curBin.clone());
		}

		return seqBins;
	}
	/**
	 * The xMarks and what to put under zero.
	 * @return the xMarks
	 */
	public Vector<String> getXMarks() {
		// A copy is returned, so callers cannot change the stored labels.
		Vector<String> xMarks = new Vector<String>(stringFlag);
		return xMarks;
	}
}
