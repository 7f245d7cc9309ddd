package org.ellatec.seqmine.mdml;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;

import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;

/**
 * Functions G and Gi generating direct specialisations of sequences
 *
 */
public class Generate {
	private Taxonomy tax;
	private String delimiter;

	/**
	 * Kept per instance and only ever increased, so names produced by genAll stay unique across
	 * calls on the same Generate.
	 */
	private int counter = 0;

	public Generate(Taxonomy tax) {
		this.tax = tax;
		this.delimiter = tax.getDimensionSeparator();
	}

	/**
	 * Method generatates all new sequences from sequence seq derived from seq by replacing one element with its direct descendants.
	 * 
	 * @param seq Generalized sequence
	 * @return All sequences derived from seq by providing one direct specialization of each element of seq
	 */
	public List<Sequence> genAll(Sequence seq) {
		// Specializes every dimension of every item of every event by one level with no rho
		// restriction, so the same sequence can be produced from different parents.
		List<Event> events = ImmutableList.copyOf(seq);
		List<Sequence> generated = Lists.newLinkedList();

		//For every event
		for (ListIterator<Event> iter = events.listIterator(); iter.hasNext(); ){
			int index = iter.nextIndex();
			Event originalEvent = iter.next();

			//generate all descendants of the event
			for (Event genEv : genAll(originalEvent)) {

				//replace the original event for the new one by creating the copy of the seq
				List<Event> copyEvents = Lists.newArrayList(events);	//TODO: can we avoid a copy?
				copyEvents.set(index, genEv);

				//TODO: more sensible IDs needed
				Sequence newSeq = new Sequence(String.valueOf(++counter));

				//set events of the new sequence
				for (Event copy : copyEvents) {
					newSeq.addEvent(copy);
				}

				generated.add(newSeq);
			}
		}

		return generated;
	}

	private List<Event> genAll(Event ev) {
		List<Item> items = ImmutableList.copyOf(ev);
		List<Event> generated = Lists.newLinkedList();

		//for every item
		for (ListIterator<Item> iter = items.listIterator(); iter.hasNext(); ) {
			int index = iter.nextIndex();
			Item originalItem = iter.next();

			//generate all descendants of the item
			for (Item genItem : genAll(originalItem)) {

				//replace the original item for the new one by creating copy of the items
				List<Item> copyItems = Lists.newArrayList(items);	//TODO: can we avoid a copy
				copyItems.set(index, genItem);

				// Generated events get an empty timestamp.
				Event newEv = new Event("");

				//set items of the new event
				for (Item copy : copyItems) {
					newEv.addItem(copy);
				}

				generated.add(newEv);
			}
		}

		return generated;
	}

	private List<Item> genAll(Item item) {
		List<Item> generated = Lists.newLinkedList();
		// Yields one item per direct child in each dimension, e.g. "USA-food" gives LA, NY and
		// Chicago, then sweet and salted: 5 items.
		Map<String, HNode> map = tax.itemToNodes(item.getDimensions());

		//TODO: what about generalisation of the root itself, probably ALLLL item

		//generate all descandants
		for (Entry<String,HNode> entry : map.entrySet()) {
			//generate specialized item for every direct child
			for (HNode child : entry.getValue().children()) {
				LinkedHashMap<String, String> copy = Maps.newLinkedHashMap(item.getDimensions());
				copy.put(entry.getKey(), child.getName());
				generated.add(Item.newMultiDimensionalItem(delimiter, copy));
			}
		}

		return generated;
	}


	/**
	 * Generalisation of the sequence.
	 * 
	 * Method generate all sequences derived from 'seq' by replacing one element of 'seq' by its direct specializations with index >=rho, where 'rho' is the maximal index of 'seq'
	 * for which the element 'seq[rho]' is different from any root node.
	 * Linear number of sequences are generated
	 */
	public List<Sequence> gen(Sequence seq) {
		//1. find rho
		List<Event> events = ImmutableList.copyOf(seq);
		int rho = 0;

		// rho is the last event that is not entirely root, or 0 when all are. Events before rho
		// stay fixed, so each specialization is reached along only one path.
		for (ListIterator<Event> iter = events.listIterator(events.size()); iter.hasPrevious(); ) {
			int index = iter.previousIndex();
			Event event = iter.previous();

			if (!isRoot(event)) {
				rho = index;
				break;
			}
		}


		List<Sequence> generated = Lists.newLinkedList();

		//2. linearly generate specialized events in the events of index
		ListIterator<Event> iter = events.listIterator(rho);
		while (iter.hasNext()) {
			int index = iter.nextIndex();
			Event originalEvent = iter.next();


			int genIndex = -1;

			//generate specialized events for every direct child
			for (Event genEv : gen(originalEvent)) {

				genIndex++;
				List<Event> copyEvents = Lists.newArrayList(events);	//TODO: can we avoid a copy
				copyEvents.set(index, genEv);

				// The name encodes the event index and the child ordinal, e.g. "s_e2g0" for the
				// first specialization of event 2 in sequence "s".
				Sequence newSeq = new Sequence(seq.getName() + "_e" + index + "g" + genIndex, null);

				//set events of the new sequence
				for (Event copy : copyEvents) {
					newSeq.addEvent(copy);
				}

				generated.add(newSeq);
			}
		}

		return generated;
	}


	/**
	 * Generalisation of the event.
	 * 
	 * Method generate all events derived from 'ev' by replacing one item of 'ev' by its direct specializations with index >=rho, where 'rho' is the maximal index of 'ev'
	 * for which the item 'ev[rho]' is different from any root node.
	 * Linear number of events are generated
	 */
	private List<Event> gen(Event ev) {
		//1. find rho
		List<Item> items = ImmutableList.copyOf(ev);
		int rho = 0;

		for (ListIterator<Item> iter = items.listIterator(items.size()); iter.hasPrevious(); ) {
			int index = iter.previousIndex();
			Item item = iter.previous();

			if (!isRoot(item)) {
				rho = index;
				break;
			}
		}


		List<Event> generated = Lists.newLinkedList();

		//2. linearly generate specialized items in the items of index
		ListIterator<Item> iter = items.listIterator(rho);
		while (iter.hasNext()) {
			int index = iter.nextIndex();
			Item originalItem = iter.next();


			//generate specialized items for every direct child
			for (Item genItem : gen(originalItem)) {

				List<Item> copyItems = Lists.newArrayList(items);	//TODO: can we avoid a copy
				copyItems.set(index, genItem);

				Event newEv = new Event("");

				//set items of the new event
				for (Item copy : copyItems) {
					newEv.addItem(copy);
				}

				generated.add(newEv);
			}
		}

		return generated;
	}

	/**
	 * An event with no items, or an item with no dimensions, counts as root.
	 */
	private boolean isRoot(Event event){
		for (Item item : event) {
			if (!isRoot(item)) return false;
		}
		return true;
	}

	private boolean isRoot(Item item) {
		for (Entry<String, String> entry : item.getDimensions().entrySet()) {
			HNode node = tax.getNode(entry.getKey(), entry.getValue());
			if (!node.isRoot()) return false;
		}
		return true;
	}

	private List<Item> gen(Item item) {
		Map<String, HNode> map = tax.itemToNodes(item.getDimensions());
		List<Entry<String, HNode>> dimensions = ImmutableList.copyOf(map.entrySet());

		int rho = 0;

		// The same rho rule applied per dimension: "ALL_loc-food" has rho 1 and yields only
		// ALL_loc-sweet and ALL_loc-salted, while "ALL_loc-ALL_prod" yields five items (USA, EU,
		// food, drink, drug).
		for (ListIterator<Entry<String, HNode>> iter = dimensions.listIterator(dimensions.size()); iter.previousIndex() >= 0; ) {
			int index = iter.previousIndex();
			Entry<String, HNode> entry = iter.previous();
			HNode node = entry.getValue();

			if (!node.isRoot()) {
				rho = index;
				break;
			}
		}

		List<Item> generated = Lists.newLinkedList();

		for (int i = rho; i < dimensions.size(); ++i) {
			Entry<String, HNode> entry = dimensions.get(i);

			//generate specialized item for every direct child
			for (HNode child : entry.getValue().children()) {
				// The copy keeps the item's dimension order, and only the specialized key changes.
				LinkedHashMap<String, String> copy = Maps.newLinkedHashMap(item.getDimensions());
				copy.put(entry.getKey(), child.getName());
				generated.add(Item.newMultiDimensionalItem(delimiter, copy));
			}
		}

		return generated;
	}
}
