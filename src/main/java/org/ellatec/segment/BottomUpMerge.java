package org.ellatec.segment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.ellatec.data.Dataset;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;

/**
 * Implements the Greedy Bottom-Up Merge algorithm from "Segmenting Time Series: A Survey and Novel Approach".
 * Initial segments are built from each pair of adjacent data points.
 * The merge cost of every pair of adjacent segments is computed, then the
 * pair with the cheapest cost is merged repeatedly until the cheapest cost
 * exceeds the max error or only one segment is left.
 * @see {@link DataPointFactory}
 * @see Segment
 */
public class BottomUpMerge {
	private final SegmentFactory segmentFactory;
	private final DataPointFactory pointFactory;
	
	public BottomUpMerge(SegmentFactory segmentFactory, DataPointFactory pointFactory) {
		this.segmentFactory = segmentFactory;
		this.pointFactory = pointFactory;
	}
	
	/**
	 * Builds n-1 two-point segments from n points. Neighbours share their boundary point, which
	 * LineSegment.merge and getMergeError rely on. For example, points p1..p4 give [p1,p2],
	 * [p2,p3] and [p3,p4].
	 */
	private LinkedList<Segment> initial_segments(List<DataPoint> listOfPoints) {
		// Three points give two segments, the fewest for which a merge cost exists.
		if (listOfPoints.size() < 3) {
			throw new IllegalArgumentException("The sequence has less than 3 events available as data points.");
		}
		
		LinkedList<Segment> seg_ts = new LinkedList<Segment>();
		ListIterator<DataPoint> iter = listOfPoints.listIterator(0);
		DataPoint p1 = iter.next();
		while (iter.hasNext()) {
			DataPoint p2 = iter.next();
			
			Segment segment = segmentFactory.make(p1, p2);
			seg_ts.add(segment);

			p1 = p2;
		}
		return seg_ts;
	}

	/**
	 * Keys each segment except the last to the cost of merging it with its right neighbour; the
	 * last segment has no entry. Insertion follows list order and later puts reuse existing keys,
	 * so findMinCost breaks ties toward the leftmost pair.
	 */
	private static LinkedHashMap<Segment, Double> initial_costs(List<Segment> seg_ts) {	
		LinkedHashMap<Segment, Double> mergeError = new LinkedHashMap<Segment, Double>(seg_ts.size());
		ListIterator<Segment> iter = seg_ts.listIterator();
		
		Segment seg1 = iter.next();
		while (iter.nextIndex() < seg_ts.size()) {
			Segment seg2 = iter.next();
			
			mergeError.put(seg1, seg1.getMergeError(seg2));
			
			seg1 = seg2;
		}
		
		return mergeError;
	}
	
	/**
	 * Every pass keeps this rule: mergeError holds exactly one entry per segment except the last.
	 * It is therefore never empty while two or more segments remain.
	 */
	private static void merge(List<Segment> seg_ts, Map<Segment, Double> mergeError, double maxError) {
		while (seg_ts.size() > 1) {
			Segment min_seg = findMinCost(mergeError);//find min segment
			double min_merge_error = mergeError.get(min_seg);//find min cost
			
			// A cost equal to maxError is still merged.
			if (min_merge_error > maxError) {//If min merge error is greater than the maxError, break
				break;
			}

			Segment previous_seg = null;//segment before min_seg, if any
			// Segments are matched by identity. LineSegment keeps Object's equals and hashCode, so
			// growing a key's points does not disturb the map.
			ListIterator<Segment> iter = seg_ts.listIterator();
			while (iter.hasNext()) {//Iterate through those
				Segment current_seg = iter.next();
				if (current_seg == min_seg) {
					break;
				}
				previous_seg = current_seg;
			}
			if (!iter.hasNext()) {
				throw new NoSuchElementException("Error: No second Segment to merge.");
			}
			// The right neighbour is absorbed, and previous() then returns that same neighbour.
			// Both the map removal and iter.remove() act on it, and this order must hold because
			// remove() drops the element last returned by next or previous.
			min_seg.merge(iter.next());//merge those two in seg_ts
			mergeError.remove(iter.previous());//removes the cost of the second of the two from mergeError
			iter.remove();//removes the merged segment
			
			// The cursor now sits before the segment after the absorbed one. If there is none,
			// min_seg is now last and must lose its entry to keep the rule.
			if (iter.hasNext()) {
				mergeError.put(min_seg, min_seg.getMergeError(iter.next()));//recompute costs for new segment
			}
			else {
				mergeError.remove(min_seg);
			}
			// The left neighbour's cost depends on min_seg's points, which just changed.
			if (previous_seg != null) {
				mergeError.put(previous_seg, previous_seg.getMergeError(min_seg));//recompute costs for previous segment
			}
		}
	}
	

	private static Segment findMinCost(Map<Segment, Double> mergeError) {
		Iterator<Map.Entry<Segment, Double>> iter = mergeError.entrySet().iterator();
		Map.Entry<Segment, Double> min_cost = iter.next();
		while (iter.hasNext()) {
			Map.Entry<Segment, Double> current = iter.next();
			if (current.getValue() < min_cost.getValue()) {
				min_cost = current;
			}
		}
		
		return min_cost.getKey();
	}
	/**
	 * Runs the algorithm on the dataset
	 */
	public LinkedHashMap<String, List<Segment>> run(Dataset dataset, double maxError) {
		// Keyed by sequence name, so a later sequence with the same name replaces an earlier one.
		LinkedHashMap<String, List<Segment>> map = new LinkedHashMap<String, List<Segment>>();
		
		for (Sequence seq : dataset) {
			List<Segment> segs = run(seq, maxError);
			if (segs != null) {
				map.put(seq.getName(), segs);
			}
		}
		
		return map;
	}
	/**
	 * Runs the algorithm on the sequence and returns the resulting list of segments
	 */
	public List<Segment> run(Sequence sequence, double maxError) {
		Debug.println("Merging segments for sequence: " + sequence.getName(), Debug.verboseLevel);
		
		List<Segment> seg_ts = null;
		List<DataPoint> points = pointFactory.createPoints(sequence);
		
		// With fewer than three points the result is one segment holding all of them, which may
		// mean one point or none.
		try {
			seg_ts = initial_segments(points);
		} catch (IllegalArgumentException e) {
			Debug.println("WARNING: BottomUpMerge segmentation could not create initial segments for sequence " + sequence.getName() + ": " + e.getMessage(), Debug.normalLevel);
			seg_ts = new ArrayList<Segment>();
			seg_ts.add(segmentFactory.make(points));
			return seg_ts;
		}
		
		Map<Segment, Double> mergeError = initial_costs(seg_ts);
		
		merge(seg_ts, mergeError, maxError);
		
		return seg_ts;
	}
	
	@Override
	public String toString() {
		return "BottomUpMerge: SegmentFactory = " + segmentFactory.toString() + "; DataPointFactory = " + pointFactory.toString();
	}	
}
