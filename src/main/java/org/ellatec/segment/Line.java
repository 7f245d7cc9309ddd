package org.ellatec.segment;

/**
 * Simple line class composed by a slope/intercept tuple.
 * @see {@link Segment}
 */
public class Line {
	protected final double slope;
	protected final double intercept;
	
	public Line(double slope, double intercept) {
		this.slope = slope;
		this.intercept = intercept;
	}
	
	/**
	 * Returns the y position using x value: y = mx + b
	 */
	public double calculateY(double xValue) {
		return slope * xValue + intercept;
	}

	public double getSlope() {
		return slope;
	}
	
	public double getYIntercept() {
		return intercept;
	}
	/**
	 * The short form is only the slope, which LineSegment writes to its slope column.
	 */
	public String toStr(boolean verbose) {
		if (verbose) {
			return "Line: slope = " + slope + "; intercept = " + intercept;		
		} else {
			return Double.toString(slope);
		}
	}
	@Override
	public String toString() {
		return toStr(true);		
	}

}
