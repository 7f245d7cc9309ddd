/*
 * Decides whether one sequence is at least as specific as another. Events are compared position by
 * position, the items of two events under every ordering of the general event's items, and each
 * dimension of an item against the taxonomy's nodes. Sequences or events of different sizes never
 * match. The taxonomy is the only state, used to turn dimension values into nodes.
 */
package org.ellatec.seqmine.mdml;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;

public class SpecificityRelation {
	private final Taxonomy tax;

	public SpecificityRelation(Taxonomy tax) {
		this.tax = tax;
	}

	public boolean isMoreSpecificThanOrEqualTo(Sequence specific, Sequence general) {

		// Equal event counts let both iterators advance together, so genEvIter.next() never runs
		// past the end.
		if (specific.size() != general.size()) return false;
		Iterator<Event> specEvIter = specific.iterator();
		Iterator<Event> genEvIter = general.iterator();
		while (specEvIter.hasNext()) {
			Event specEv = specEvIter.next();
			Event genEv = genEvIter.next();
			if (!isMoreSpecificThanOrEqualTo(specEv, genEv)) {
				return false;
			}
		}

		return true;
	}

	public boolean isMoreSpecificThanOrEqualTo(Event specific, Event general) {
		if (specific.size() != general.size()) return false;

		// try to match each item in 'specific' with one in 'general'
		Collection<List<Item>> generalPerm = Collections2.permutations(ImmutableList.copyOf(general));
		// An event of n items can try up to n! orderings, e.g. 24 for 4 items; the first ordering
		// in which every pair matches returns true, and equal sizes make both item iterators end
		// together.
		for (List<Item> generalList : generalPerm) {
			Iterator<Item> genIter = generalList.iterator();
			Iterator<Item> specIter = specific.iterator();

			boolean found = true;
			while (genIter.hasNext() && specIter.hasNext()) {
				Item genItem = genIter.next();
				Item specItem = specIter.next();

				if (!isMoreSpecificThanOrEqualTo(specItem, genItem)) {
					found = false;
					break;
				}
			}

			if (found) return true;
		}

		return false;
	}

	public boolean isMoreSpecificThanOrEqualTo(Item specific, Item general) {
		return isMoreSpecificThanOrEqualTo(tax.itemToNodes(specific.getDimensions()), tax.itemToNodes(general.getDimensions()));
	}

	/**
	 * Only the dimensions of specific are checked, so a dimension present only in general is
	 * ignored and an empty specific map yields true.
	 */
	static boolean isMoreSpecificThanOrEqualTo(Map<String, HNode> specific, Map<String, HNode> general) {
		for (Map.Entry<String, HNode> entry : specific.entrySet()) {
			HNode specNode = entry.getValue();
			if (! specNode.isMoreSpecificThanOrEqualTo(general.get(entry.getKey()))) {
				return false;
			}
		}
		return true;
	}
	

}
