package org.ellatec.segment;

import java.util.List;

/**
 * Creates and initiates the parts needed to create a line segment from
 * 2 DataPoints.
 * @see SegmentFactory#make(DataPoint, DataPoint)
 */
public class SegmentFactoryLineSSE implements SegmentFactory {
	/**
	 * Merge cost is SSE, in squared y units, and tends to grow with point count. One calculator
	 * and one error object are shared by every segment made here.
	 */
	private LineCalcRegression lineCalc;
	private LineErrorSSE lineError;
	
	public SegmentFactoryLineSSE() {
		this.lineCalc = new LineCalcRegression();
		this.lineError = new LineErrorSSE();
	}
	
	@Override
	public LineSegment make(DataPoint point1, DataPoint point2) {
		return new LineSegment(lineCalc,lineError,point1, point2);
	}

	@Override
	public LineSegment make(List<DataPoint> points) {
		return new LineSegment(lineCalc, lineError, points);
	}

}
