package org.ellatec.segment;

import java.util.List;

/**
 * Creates a Segment that starts and ends at a specific Data Point
 * @see {@link Segment}, {@link DataPoint}
 */
public interface SegmentFactory {
	Segment make(DataPoint point1, DataPoint point2);
	/**
	 * Accepts any number of points, including none. BottomUpMerge uses it for sequences too short
	 * to segment.
	 */
	Segment make(List<DataPoint> points);
}
