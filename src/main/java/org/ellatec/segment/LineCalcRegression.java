/*
 * Fits a least-squares line to points with Apache Commons Math SimpleRegression: each overload
 * adds every point's x and y to a fresh regression and wraps the slope and intercept in a Line.
 */
package org.ellatec.segment;

import java.util.List;

import org.apache.commons.math.stat.regression.SimpleRegression;

/**
 * The line calculator is a simple linear regression
 * @see {@link Line}, {@link LineCalc}
 */
public class LineCalcRegression implements LineCalc {
	@Override
	public Line getLine(Segment points) {
		// An empty input yields null rather than a Line, so callers must check before use.
		if (!points.iterator().hasNext()) {
			return null;
		}
		SimpleRegression regression = new SimpleRegression();
		for (DataPoint point : points) {
			regression.addData(point.getX(), point.getY());
		}
		return new Line(regression.getSlope(), regression.getIntercept());
	}

	@Override
	public Line getLine(List<DataPoint> points) {
		if (points.isEmpty()) {
			return null;
		}
		SimpleRegression regression = new SimpleRegression();
		for (DataPoint point : points) {
			regression.addData(point.getX(), point.getY());
		}
		return new Line(regression.getSlope(), regression.getIntercept());
	}
}
