package org.ellatec.segment;

import java.text.DateFormat;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.ellatec.data.Sequence;

/**
 * Representation of a segment.&nbsp; An implementation of this class for a line would hold the points,
 * and the functions to find line segments, find line, and find error.
 * @see {@link DataPoint}, {@link Sequence}
 */
public interface Segment extends Iterable<DataPoint> {
	public Segment deepCopy();
	
	public double getError();
	/**
	 * Cost of the segment that merging with other would produce. BottomUpMerge compares this value
	 * against maxError.
	 */
	public double getMergeError(Segment other);
	
	/**
	 * Merges the other segment into this one.
	 */
	public void merge(Segment other);
	@Deprecated
	/**
	 * Splits this segment into 2 segments. Returns the rear portion starting with the point at index (Inclusive)
	 * This segment will retain points up to and including index.
	 * @param index point index to split on
	 * @return a rear portion of this segment, starting at the index point
	 */
	public Segment split(int index);
	
	
	/**
	 * LineSegment returns its live point list, sorted by x.
	 */
	public List<DataPoint> getPoints();
	
	public JFreeChart makeChart(String title);
	public void addToChart(JFreeChart chart, int pointDatasetIndex, int segmentDatasetIndex);

	public String toStrHeader(String colDelimiter);
	public String toStr(Sequence sequence, String colDelimiter,
			String eventDelimiter, String itemDelimiter,
			DateFormat dateFormat, String markDelimiter, String[] markKeys,
			String metadataDelimiter, String[] metadataKeys);
	
	/**
	 * LineSegment returns null from both end-point getters when it holds no points.
	 */
	public DataPoint getStartPoint();
	public DataPoint getEndPoint();
}
