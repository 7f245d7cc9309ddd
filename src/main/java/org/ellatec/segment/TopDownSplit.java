package org.ellatec.segment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.ellatec.data.Dataset;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;

/**
 * Top-down segmentation: each segment is split at its cheapest point until every piece has error
 * at most maxError or only two points.
 */
public class TopDownSplit {
	
	private final SegmentFactory segmentFactory;
	private final DataPointFactory pointFactory;

	public TopDownSplit(SegmentFactory segmentFactory, DataPointFactory pointFactory) {
		this.segmentFactory = segmentFactory;
		this.pointFactory = pointFactory;
	}
	
	// Creates the first segment covering all data points; at least 3 points are required.
	private Segment initial_segment(List<DataPoint> listOfPoints) {
		if (listOfPoints.size() < 3) {
			throw new IllegalArgumentException("The sequence has less than 3 events available as data points.");
		} 
		return segmentFactory.make(listOfPoints);
	}
		
	@Deprecated
	public List<Segment> old_top_down_split(Segment segment, double maxError) {
		
		List<DataPoint> points = segment.getPoints();
		List<Segment> seg_ts = new ArrayList<Segment>();

		// Consider if segment consists of exactly two data points
		if (points.size() <= 2) { 
			seg_ts.add(segment);
			return seg_ts;
		}
		
		double best_so_far = Double.POSITIVE_INFINITY; 
		int breakpoint = -1; 

		for (int i = 1; i <= points.size() - 2; i++) {
			double improvement_in_approximation = improvement_splitting_here(points, i);
			if (improvement_in_approximation < best_so_far) {
				breakpoint = i; 
				best_so_far = improvement_in_approximation;
			}
		}

		Segment rightSegment = segment.split(breakpoint);
		
		// Process left segment
		if (segment.getError() > maxError) {
			seg_ts.addAll(old_top_down_split(segment, maxError));
		} else {
			seg_ts.add(segment);
		}

		// Process right segment
		if (rightSegment.getError() > maxError) {
			seg_ts.addAll(old_top_down_split(rightSegment, maxError));
		} else {
			seg_ts.add(rightSegment);
		}
		
		return seg_ts;
	}
	
	private List<Segment> split(Segment segment, double maxError) {
		
		// Two points cannot be split, since both sides need at least two points and they share the
		// boundary point. The returned list is fixed-size.
		if (segment.getError() <= maxError || segment.getPoints().size() <= 2) { 
			return Arrays.asList(segment); // single segment
		}

		// Left and right share the boundary point: after each move, left ends where right begins.
		// With points p0..p3 the candidates are {p0,p1}|{p1,p2,p3} and {p0,p1,p2}|{p2,p3}.
		// LinkedList keeps the repeated remove(0) cheap.
		List<DataPoint> left_points = new LinkedList<DataPoint>();
		List<DataPoint> right_points = new LinkedList<DataPoint>(segment.getPoints());
		
		// At least one data point on both sides of split, to avoid empty segments
		left_points.add(right_points.get(0));

		
		Segment best_left = null, best_right = null; 
		double best_so_far = Double.POSITIVE_INFINITY; 
		
		while (right_points.size() > 2) { // At least one data point on both sides of split, to avoid empty segments

			// Move a data point from right side to left side, simulating a split
			right_points.remove(0);
			left_points.add(right_points.get(0));
		
			Segment l = segmentFactory.make(left_points); 
			Segment r = segmentFactory.make(right_points); 
			
			double improvement_in_approximation = l.getError() + r.getError();
			// The strict comparison keeps the earliest split on ties.
			if (improvement_in_approximation < best_so_far) {
				best_left = l; 
				best_right = r;
				best_so_far = improvement_in_approximation;
			}
		}
		
		// recurse
		List<Segment> seg_ts_left = split(best_left, maxError);
		// Each half has fewer points than its parent, so the recursion ends.
		List<Segment> seg_ts_right = split(best_right, maxError);
		
		ArrayList<Segment> seg_ts = new ArrayList<Segment>(seg_ts_left.size() + seg_ts_right.size());
		seg_ts.addAll(seg_ts_left);
		seg_ts.addAll(seg_ts_right);
		
		return seg_ts;
	}
	
	/**
	 * Not supported; always throws.
	 * 
	 * @param T A sorted list of DataPoints
	 * @param i The position of the DataPoint to split at
	 */
	private double improvement_splitting_here(List<DataPoint> T, int i) {
		throw new UnsupportedOperationException();
	}
	
	public Map<String, List<Segment>> run(Dataset dataset, double maxError) {
				
		// LinkedHashMap keeps the dataset's sequence order in the result.
		Map<String, List<Segment>> map = new LinkedHashMap<String, List<Segment>>();	

		for (Sequence seq : dataset) {
			List<Segment> segs = run(seq, maxError);
			if (segs != null) {
				map.put(seq.getName(), segs);
			}
		}
		
		return map;
	}
	
	public List<Segment> run(Sequence sequence, double maxError) {
		
		List<DataPoint> points = pointFactory.createPoints(sequence);
		
		Segment seg = null;
		try {
			// Sequences with fewer than three points are not split; they get one segment over all
			// their points.
			seg = initial_segment(points);
		} catch (IllegalArgumentException e) {
			// Too few points to split: warn and return a single segment over all points
			Debug.println("WARNING: TopDownSplit segmentation could not create initial segment for sequence " + 
						   sequence.getName() + ": " + e.getMessage(), Debug.quietLevel);
			List<Segment> singleSeg = new ArrayList<Segment>();
			singleSeg.add(segmentFactory.make(points));
			return singleSeg;
		}
		
		return split(seg, maxError);
	}
	
	@Override
	public String toString(){
		return "TopDownSplit: SegmentFactory = " + segmentFactory.toString() + "; DataPointFactory = " + pointFactory.toString();
	}
}
