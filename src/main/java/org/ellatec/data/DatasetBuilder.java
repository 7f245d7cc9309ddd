/*
 * Builds a Dataset step by step, remembering the current sequence, event and item so that each
 * call attaches to the most recent parent. Calls must go in order: choose a sequence, then
 * newEvent, then newItem or newMultidimensionalItem, all separated by the separator given to
 * create.
 */
package org.ellatec.data;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.mdml.Taxonomy;

public class DatasetBuilder {
	
	private Taxonomy tax;
	private String dimensionSeparator;
	private int counter = 1;
	
	private Dataset data;
	private Sequence seq;
	private Event ev;
	private Item item;
	
	private DatasetBuilder(){}

	public static DatasetBuilder create(Taxonomy tax, String dimensionSeparator) {
		DatasetBuilder b = new DatasetBuilder();
		b.tax = tax;
		b.dimensionSeparator = dimensionSeparator;
		b.data = new Dataset(tax,null, "Dataset");
		return b;
	}
	
	public Sequence createSequence() {
		// Auto names run "1", "2", and so on. If a sequence with that name already exists, it
		// becomes current instead of a new one being made.
		String name = String.valueOf(counter++);
		return getOrCreateSequence(name);
	}

	public Sequence getOrCreateSequence(String name) {
		try {
			seq = data.getSequence(name);
			if(seq == null) {
				seq = new Sequence(name, null);
				data.addSequence(seq);				
			}
			return seq;
		} catch (ELLATECException impossible) { // as all ids are unique
			throw new Error(impossible);
		}
	}

	public Event newEvent(Date timestamp) {

		if (seq == null) {
			// newEvent needs a current sequence. The item methods likewise need a prior newEvent,
			// or they fail with a NullPointerException.
			throw new IllegalStateException();
		}
		
		ev = new Event(timestamp, null);
		seq.addEvent(ev);
		return ev;
	}

	public Item newItem(String action) {
		LinkedHashMap<String, String> map = Maps.newLinkedHashMap();
		// A single-dimension item stores the action under the taxonomy's primary key.
		map.put(tax.getPrimaryKey(), action);
		item = Item.newMultiDimensionalItem(dimensionSeparator, map);
		ev.addItem(item);
		return item;
	}

	public Item newMultidimensionalItem(Map<String, String> map) {
		item = Item.newMultiDimensionalItem(dimensionSeparator, map);
		ev.addItem(item);
		return item;
	}
	
	public Dataset build() {
		// Returns the live dataset, not a copy, so later builder calls keep changing it.
		return data;
	}

}
