package org.ellatec.segment;

import java.util.List;

/**
 * Simple interface:
 * <ul>
 * <li>Create line
 * <li>Calc line
 * </ul>
 * @see {@link Line}, {@link LineError}, {@link Segment}
 */
public interface LineCalc {
	/**
	 * LineCalcRegression returns null when the points are empty.
	 */
	public Line getLine(Segment points);
	public Line getLine(List<DataPoint> points);
}
