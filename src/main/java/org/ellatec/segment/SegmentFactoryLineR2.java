/*
 * Builds LineSegments that all share one regression line calculator and one R squared error
 * scorer, so merge costs are residual variation over total variation.
 */
package org.ellatec.segment;

import java.util.List;

public class SegmentFactoryLineR2 implements SegmentFactory {
	
	private LineCalcRegression lineCalc;
	private LineErrorR2 lineError;
	
	public SegmentFactoryLineR2() {
		this.lineCalc = new LineCalcRegression();
		this.lineError = new LineErrorR2();
	}

	@Override
	public LineSegment make(DataPoint point1, DataPoint point2) {
		return new LineSegment(lineCalc, lineError, point1, point2);
	}
	@Override
	public LineSegment make(List<DataPoint> points) {
		return new LineSegment(lineCalc, lineError, points);
	}

}
