package org.ellatec.seqmine.cmdline.main;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.ellatec.data.DatasetBuilder;
import org.ellatec.data.Sequence;
import org.ellatec.seqmine.mdml.Taxonomy;
import org.ellatec.seqmine.spam.data.Itemset;

/**
 * Converts the internal structures used by SPAM into the ELLATEC data structures
 */
class SpamDataConversion {

	private final Taxonomy tax;
	private DatasetBuilder builder;
	private Splitter splitter;
	private List<String> dimensionKeys;

	/**
	 * Creates a new SpamDataConversion from an existing ELLATEC Taxonomy
	 * @param taxonomy The existing ELLATEC taxonomy
	 */
	public SpamDataConversion(@SuppressWarnings("hiding") final Taxonomy taxonomy) {
		this.tax = Preconditions.checkNotNull(taxonomy);
		builder = DatasetBuilder.create(tax, tax.getDimensionSeparator());
		dimensionKeys = ImmutableList.copyOf(tax.getDimensionKeys());
		// The limit keeps the split to at most one part per dimension, so the last dimension keeps
		// any extra separators and the index below never passes dimensionKeys.
		splitter = Splitter.on(tax.getDimensionSeparator())
				.limit(dimensionKeys.size());
	}

	/**
	 * Converts a SPAM sequence to a ELLATEC Sequence
	 * @param spamSeq SPAM sequence to be converted
	 * @return ELLATEC sequence without any element specifier
	 */
	public Sequence convertSpamSeqToEllatecSeq(
			final org.ellatec.seqmine.spam.data.Sequence spamSeq) {
		Sequence seq = builder.createSequence();
		final List<Itemset> spamItemsets = spamSeq.getSeq();
		for (Itemset spamItemset : spamItemsets) {
			// Each SPAM itemset becomes a new event with no element specifier.
			builder.newEvent(null);
			final List<String> spamItems = spamItemset.getItems();
			for (final String spamItem : spamItems) {
				final Map<String, String> map = Maps.newLinkedHashMap();
				int index = 0;
				// An item with fewer parts than dimensions leaves the later dimensions out of the
				// map.
				for (final String nodeStr : splitter.split(spamItem)) {
					final String dimension = dimensionKeys.get(index);
					map.put(dimension, nodeStr);
					++index;
				}
				builder.newMultidimensionalItem(map);
			}
		}
		return seq;
	}

}
