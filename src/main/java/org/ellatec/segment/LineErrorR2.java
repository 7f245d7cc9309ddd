package org.ellatec.segment;

import java.util.List;

/**
 * Uses positional data from segments, and other stats needed for error calculations to get
 * R2 Error
 * @see {@link LineError}, {@link Segment}, {@link LineSegment}, {@link DataPoint}, {@link Line}
 */
public class LineErrorR2 implements LineError {
	/**
	 * Returns SSE/SST, which is 1 - R², so 0 is a perfect fit. Constant y makes SST zero, and the
	 * result is then 0 if the line fits exactly, otherwise 1.
	 */
	@Override
	public double getError(List<DataPoint> points, Line line) {
		double ss_error = 0;
		double y_total = 0;
		
		for (DataPoint point : points) {
			double y_hat = line.calculateY(point.getX());
			double diff = point.getY() - y_hat;
			ss_error += diff*diff;
			y_total += point.getY();
		}
		
		double y_bar = y_total / points.size();
		double ss_total = 0;
		for (DataPoint point : points) {
			double diff = point.getY() - y_bar;
			ss_total += diff*diff;
		}
		
		double r2 = ss_error / ss_total;
		if (ss_total == 0) {
			if (ss_error == 0) {
				r2 = 0;
			} else {
				r2 = 1;
			}
		}
		return r2;
	}
}
