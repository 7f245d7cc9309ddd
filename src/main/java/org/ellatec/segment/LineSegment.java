/*
 * Models a segment as a list of data points fitted by a straight line, where the line is
 * recomputed by the LineCalc on demand and scored by the LineError. Points are kept sorted by x
 * after every construction and merge. Merging with the next segment drops this segment's last
 * point, because adjacent segments built from consecutive point pairs share their boundary point.
 * The same points can also be plotted into a JFreeChart XYPlot and written as a delimited text row
 * with the matching subsequence.
 */
package org.ellatec.segment;

import com.google.common.base.Preconditions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.ellatec.data.Sequence;

/**
 * Implements the Segment interface using Line entities.&nbsp;This
 * class holds the points, and the LineCalculator and LineError objects that are
 * used to find segments, find line, and find error. Requires 2 initial points to start
 * @see {@link Segment}, {@link DataPoint}, {@link LineCalc}, {@link LineError}
 */
public class LineSegment implements Segment {
	/**
	 * Sorted ascending by x; getPoints hands out this live list, so outside edits bypass the
	 * sorting.
	 */
	protected final ArrayList<DataPoint> points;
	protected final LineCalc lineCalc;
	protected final LineError lineError;
	
	
	/**
	 * Argument order does not matter: sortPoints puts the smaller x first, so the start and end
	 * points follow x.
	 */
	public LineSegment(LineCalc lineCalc, LineError lineError, DataPoint point1, DataPoint point2) {
		points = new ArrayList<DataPoint>();
		points.add(point1);
		points.add(point2);
		sortPoints();
		this.lineCalc = lineCalc;		
		this.lineError = lineError;
	}

	public LineSegment(LineCalc lineCalc, LineError lineError, List<DataPoint> points) {
		this.lineCalc = lineCalc;		
		this.lineError = lineError;
		// Copying keeps later changes to the caller's list out of this segment, and split relies
		// on it to detach its subList.
		this.points = new ArrayList<DataPoint>(points);
		sortPoints();
	}
	
	/**
	 * Points are copied one by one via deepCopy, while lineCalc and lineError are shared with the
	 * original.
	 */
	protected LineSegment(LineSegment other) {
		points = new ArrayList<DataPoint>( other.points.size());
		for (DataPoint point : other.points) {
			points.add(point.deepCopy());
		}
		this.sortPoints();
		lineCalc	= other.lineCalc;
		lineError	= other.lineError;
	}
	
	@Override
	public LineSegment deepCopy() {
		return new LineSegment(this);
	}
	
	
	///// Ability to display on a chart
	private void setupChart(JFreeChart chart, int pointDatasetIndex, int segmentDatasetIndex) {
		XYPlot plot = chart.getXYPlot();

		// Axis, renderers and empty series are installed only when either index is unfilled, so
		// repeated calls for many segments append to the same series.
		if (plot.getDataset(pointDatasetIndex) == null || plot.getDataset(segmentDatasetIndex) == null) {
			
			NumberAxis pointAxis	= new NumberAxis("Map Score");
			pointAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			
			plot.setRangeAxis(pointDatasetIndex, pointAxis);
			plot.setRangeAxisLocation(pointDatasetIndex, AxisLocation.TOP_OR_LEFT);
			plot.mapDatasetToRangeAxis(pointDatasetIndex, pointDatasetIndex);
			plot.setRenderer(pointDatasetIndex, new XYLineAndShapeRenderer(false, true));
			plot.setDataset(pointDatasetIndex, new XYSeriesCollection(new XYSeries("Map Score")));


			// Mapping the segment dataset onto the point axis keeps fitted lines on the same scale
			// as the points.
			plot.mapDatasetToRangeAxis(segmentDatasetIndex, pointDatasetIndex);
			plot.setRenderer(segmentDatasetIndex, new XYLineAndShapeRenderer(true, false));
			plot.setDataset(segmentDatasetIndex, new XYSeriesCollection(new XYSeries("Segments")));
		}
	}
	
	
	@Override
	public void addToChart(JFreeChart chart, int pointDatasetIndex, int segmentDatasetIndex) {
		Preconditions.checkArgument(chart.getPlot() instanceof XYPlot, "Can only add to a chart that uses XYPlot.");
		setupChart(chart, pointDatasetIndex, segmentDatasetIndex);
		if (this.points.isEmpty()) {
			return;
		}

		XYPlot plot = chart.getXYPlot();
		// Assumes both indexes hold an XYSeriesCollection, which setupChart guarantees only for
		// indexes it filled. An empty segment adds nothing.
		XYSeries pointSeries = ((XYSeriesCollection) plot.getDataset(pointDatasetIndex)).getSeries(0);

		for (DataPoint point : this.points) {
			pointSeries.add(point.getX(), point.getY());
		}


		XYSeries lineSeries = ((XYSeriesCollection) plot.getDataset(segmentDatasetIndex)).getSeries(0);

		// The points list is non-empty here, so the regression returns a Line rather than null.
		Line line = lineCalc.getLine(this.points);

		// null y value breaks the line so segments are not joined
		lineSeries.add(this.points.get(0).getX(), null);

		// Two points of the fitted line, at the first and last x, are enough to draw it as a
		// straight piece.
		lineSeries.add(this.points.get(0).getX(), line.calculateY(this.points.get(0).getX()));
		lineSeries.add(this.points.get(this.points.size() - 1).getX(), line.calculateY(this.points.get(this.points.size() - 1).getX()));
	}
	
	@Override
	public JFreeChart makeChart(String title) {	
		JFreeChart chart = ChartFactory.createScatterPlot(title, "Action Number", null, null, PlotOrientation.VERTICAL, true, true, false);
		
		return chart;
	}

	
	
	/**
	 * Returns the error amount a line fits the points
	 */
	@Override
	public double getError() {
		// The line is refitted on every call, so the cost grows with the number of points.
		return lineError.getError(points,  lineCalc.getLine(this.points));
	}
	
	public Line getLine() {
		return lineCalc.getLine(this.points);
	}
	
	@Override
	public double getMergeError(Segment that) {
		// Example: this holds (1,a),(2,b) and that holds (2,b),(3,c); the copy drops (2,b) before
		// appending, giving (1,a),(2,b),(3,c) so the shared boundary point is fitted once. An
		// empty point list makes remove throw.
		ArrayList<DataPoint> merged_points = new ArrayList<DataPoint>(this.points.size() + that.getPoints().size());
		merged_points.addAll(this.points);
		merged_points.remove(merged_points.size() - 1);
		merged_points.addAll(that.getPoints());
		Line line = this.lineCalc.getLine(merged_points);
		return this.lineError.getError(merged_points, line);
	}
	@Override
	public List<DataPoint> getPoints() {
		return this.points;
	}
	
	@Override
	public DataPoint getStartPoint() {
		if (points.isEmpty()) {
			return null;
		}
		return points.get(0);
	}
	
	@Override
	public DataPoint getEndPoint() {
		if (points.isEmpty()) {
			return null;
		}
		return points.get(points.size()-1);
	}
	
	@Override
	public void merge(Segment other) {
		// Same boundary rule as getMergeError, but applied in place: this segment grows and the
		// other segment's list is left as it was.
		this.points.remove(this.points.size() - 1);
		this.points.addAll(other.getPoints());
		sortPoints();
	}
	
	private void sortPoints() {
		Collections.sort(this.points);
	}
	
	@Deprecated
	@Override
	public Segment split(int index) {/* Inclusive of point with index split */
		// The constructor copies the subList, so clearing from index plus one onward leaves the
		// point at index in both segments.
		LineSegment segment = new LineSegment(lineCalc, lineError, points.subList(index, points.size()));
		points.subList(index + 1, points.size()).clear();
		
		return segment;
	}
	@Override
	public String toStrHeader(String colDelimiter) {
		return "Start session time" + colDelimiter
				+ "Start offset time" + colDelimiter
				+ "End session time" + colDelimiter
				+ "End offset time" + colDelimiter
				+ "Slope" + colDelimiter
				+ "Number of points" + colDelimiter
				+ "SSE" + colDelimiter 
				+ "R^2" + colDelimiter
				+ "Sub-Sequence";
	}

	/**
	 * Builds the row start timestamp, end timestamp, slope, point count, SSE and R squared, each
	 * followed by the delimiter except the last.
	 */
	private String toStr(String colDelimiter) {
		if (points.isEmpty()) {
			return "EMPTY SEGMENT";
		}
		final DataPoint first = points.get(0);
		final DataPoint last = points.get(points.size() - 1); 

		Line line = lineCalc.getLine(this);
		StringBuilder str = new StringBuilder();
		str.append(first.toStr());
		str.append(colDelimiter);
		str.append(last.toStr());
		str.append(colDelimiter);
		str.append(line.toStr(false));
		str.append(colDelimiter);
		str.append(points.size());
		str.append(colDelimiter);
		str.append(new LineErrorSSE().getError(points, line));
		str.append(colDelimiter);
		// LineErrorR2 returns the residual sum of squares over the total sum of squares, so one
		// minus it is the R squared of the fit; flat data scores 1 when fitted exactly.
		str.append(1-new LineErrorR2().getError(points, line));
		
		return str.toString();
	}
	
	@Override
	public String toStr(Sequence sequence, String colDelimiter,
			String eventDelimiter, String itemDelimiter,
			DateFormat dateFormat, String markDelimiter, String[] markKeys,
			String metadataDelimiter, String[] metadataKeys) {
		
		if (points.isEmpty()) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(this.toStr(colDelimiter));
		sb.append(colDelimiter);
		// The subsequence runs from the start point's event to the end point's event, so the row
		// shows the events the segment covers.
		Sequence subseq = sequence.subSequence(this.getStartPoint().getEvent(), this.getEndPoint().getEvent());
		sb.append(subseq.toStr(colDelimiter, eventDelimiter, itemDelimiter, dateFormat, new ArrayList<String>(), markDelimiter, markKeys , metadataDelimiter, metadataKeys));

		
		return sb.toString();
	}
	
	/**
	 * Returns the line calculator, the line error and the data points of this segment.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LineSegment: LineCalc = ");
		sb.append(lineCalc.toString());
		sb.append("; LineError = ");
		sb.append(lineError.toString());
		sb.append("; DataPoints = [");
		boolean first = true;
		for (DataPoint point : points) {
			if (first) {
				first = false;
			} else {
				sb.append(" ");
			}
			sb.append(point.toString());
		}
		sb.append("]");
		return sb.toString();
	}
	
	@Override
	public Iterator<DataPoint> iterator() {
		// Read-only iteration: removing through this iterator throws, unlike edits through
		// getPoints.
		return Collections.unmodifiableList(this.points).iterator();
	}

}
