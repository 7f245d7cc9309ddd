package org.ellatec.segment;

import java.util.List;

/**
 * Determines how an Errors should be calculated
 * Methods included getError
 * @see {@link Line}, {@link Segment}, {@link LineCalc}
 */
public interface LineError {
	/**
	 * Lower means a better fit, and BottomUpMerge merges the cheapest pair first.
	 */
	public double getError(List<DataPoint> points, Line line);
}
