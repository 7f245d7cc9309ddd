package org.ellatec.segment;

import java.util.List;

/**
 * Uses positional data from segments and other stats needed for error calulcations to get
 * SSE Error
 * @see {@link LineError}, {@link DataPoint}, {@link Segment}, {@link Line}, {@link LineSegment}
 */
public class LineErrorSSE implements LineError {
	/**
	 * Sum of squared y residuals, and 0 for no points. For example, (1,1) and (2,3) against y = x
	 * give 0 + 1 = 1.
	 */
	@Override
	public double getError(List<DataPoint> points, Line line) {
		double error = 0;
		for (DataPoint point : points) {
			double yHat = line.calculateY(point.getX());
			double diff = point.getY() - yHat;
			error += diff*diff;
		}
		return error;
	}
}
