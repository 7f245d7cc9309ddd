package org.ellatec.segment;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;

public class DataPointFactoryImpl implements DataPointFactory {
	/**
	 * A null includeItemValues includes every event. A null incrementItemValues lets every skipped
	 * event advance x, and an empty set lets none.
	 */
	protected final Set<String> includeItemValues;
	protected final Set<String> incrementItemValues;
	protected final String metadataKey;
	
	/**
	 * Include every event, no match required
	 */
	public DataPointFactoryImpl(String metadataKey) {
		this.includeItemValues = null;
		this.incrementItemValues = null;
		this.metadataKey = Preconditions.checkNotNull(metadataKey);
	}
	
	/**
	 * Only events with an item matching the given values will be included.
	 * If incrementEveryEvent is true, the xValue is incremented for every event, otherwise only for included events.
	 */
	public DataPointFactoryImpl(Set<String> itemValues, boolean incrementEveryEvent, String metadataKey) {
		this.includeItemValues = new HashSet<String>(itemValues);

		// The empty set means skipped events never advance x, while null means every skipped event
		// does.
		if (incrementEveryEvent) {
			this.incrementItemValues = null;
		} else {
			this.incrementItemValues = Collections.emptySet();
		}
		this.metadataKey = Preconditions.checkNotNull(metadataKey);
	}

	/**
	 * Only events with an item matching includeItemValues will be included.<br>
	 * Events with an item matching incrementItemValues will increment the xValue even if not included.
	 */
	public DataPointFactoryImpl(Set<String> includeItemValues, Set<String> incrementItemValues, String metadataKey) {
		this.includeItemValues = new HashSet<String>(includeItemValues);
		this.incrementItemValues = new HashSet<String>(incrementItemValues);
		this.metadataKey = Preconditions.checkNotNull(metadataKey);
	}
	
	
	@Override
	public ArrayList<DataPoint> createPoints(Sequence sequence) {
		ArrayList<DataPoint> list = new ArrayList<DataPoint>();
		
		// x starts at 1 for the first counted event. For example, events A included, B skipped but
		// incrementing and C included give x = 1 and 3; without the increment they give 1 and 2.
		int x = 0;
		
		for (Event event : sequence) {
			if (includeEvent(event)) {
				x++;
				list.add(new DataPoint(x, event, metadataKey));
			} else if (increment(event)) {
				x++;
			}
		}
		
		return list;
	}

	/**
	 * An event matches when any one of its item values is in the set.
	 */
	protected boolean includeEvent(Event e) {
		if (includeItemValues == null)
			return true;
		for (Item item : e) {
			if (includeItemValues.contains(item.getValue()))
				return true;
		}
		return false;
	}

	protected boolean increment(Event e) {
		if (incrementItemValues == null)
			return true;
		for (Item item : e) {
			if (incrementItemValues.contains(item.getValue()))
				return true;
		}
		return false;
	}
}
