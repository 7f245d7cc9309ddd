package org.ellatec.segment;

import java.util.List;

import org.ellatec.data.Sequence;

/**
 * Creates Data Points suitable for the metadata value from an event collection
 * @see {@link DataPoint}
 */
public interface DataPointFactory {
	/**
	 * BottomUpMerge treats neighbours in the returned list as adjacent points.
	 */
	List<DataPoint> createPoints(Sequence sequence);
}
