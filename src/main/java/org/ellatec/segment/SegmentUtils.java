/*
 * Turns the segment lists a segmenter produces, keyed by sequence name, into PNG charts, delimited
 * text, or labels on the dataset's events. Charting goes through toChart, where the first segment
 * builds the chart and every segment adds its points and line to the same two renderer indices.
 * makeCharts and experimentWithErrors both save those charts. toFile hands all formatting to
 * toStr. markDataset writes an INC, DEC or SAME label under the shared segment metadata key into
 * each event that a line segment covers.
 */
package org.ellatec.segment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.ELLATECException;

public class SegmentUtils {

	/**
	 * Metadata key under which markDataset stores each event's slope label.
	 */
	public static final String METADATA_KEY_SEGMENT = "segment"; 

	/**
	 * The list must hold at least one segment, since the first one creates the chart that every
	 * segment, itself included, then adds its points and line to.
	 */
	private static JFreeChart toChart(String title, List<Segment> seg_ts) {
	
		JFreeChart chart = null;
	
		int pointDatasetIndex = 0;
		int segmentDatasetIndex = 1;
	
		for (Segment segment : seg_ts) {
			if (chart == null) {
				chart = segment.makeChart(title);
			}
			segment.addToChart(chart, pointDatasetIndex, segmentDatasetIndex);
		}
	
		chart.getXYPlot().getRenderer(pointDatasetIndex).setSeriesPaint(0, ChartColor.LIGHT_BLUE);
		chart.getXYPlot().getRenderer(segmentDatasetIndex).setSeriesPaint(0, ChartColor.LIGHT_RED);
	
		return chart;
	
	}

	/**
	 * Writes one 800 by 800 PNG per map entry, named after the key. mkdir creates only the last
	 * path level and its result is ignored, so an existing directory is reused.
	 */
	public static void makeCharts(Map<String, List<Segment>> map, String directory) throws IOException {
	
		File dir = new File(directory);
		dir.mkdir();
	
		for (Map.Entry<String, List<Segment>> entry : map.entrySet()) {
			JFreeChart chart = toChart(entry.getKey(), entry.getValue());
			ChartUtilities.saveChartAsPNG(new File(dir, entry.getKey() + ".png"), chart, 800, 800);
		}
	}

	public static void experimentWithErrors(Dataset dataset) throws ELLATECException, IOException {
	
		File dir = new File("charts");
		dir.mkdir();
	
		DecimalFormat df = new DecimalFormat("0.00");
		// Runs bottom-up merging at error limits 0.0, 0.5, up to 8.0, which is seventeen runs; the
		// 8.1 bound leaves room so 8.0 is still included.
		for (double max_error = 0.0; max_error <= 8.1; max_error += 0.5) {
	
			SegmentFactory sFactory = new SegmentFactoryLineSSE();
			HashSet<String> itemValues = new HashSet<String>(); itemValues.add("EDIT");
			DataPointFactory pFactory = new DataPointFactoryImpl(itemValues, false, "bbmap_score");
			BottomUpMerge segmenter = new BottomUpMerge(sFactory, pFactory);
			Map<String, List<Segment>> map = segmenter.run(dataset, max_error);
	
			for (Map.Entry<String, List<Segment>> entry : map.entrySet()) {
				// For example, key s1 at limit 2.5 gives the image name s1_BUM_SSE_2.50.
				String imgName = entry.getKey() + "_BUM_SSE_" + df.format(max_error);
				JFreeChart chart = toChart(imgName, entry.getValue());
				ChartUtilities.saveChartAsPNG(new File(dir, imgName + ".png"), chart, 800, 800);
			}
		}
	}

	public static void toFile(String outFileStr,
			Map<String, List<Segment>> map,
			Dataset dataset,
			String colDelimiter,
			String eventDelimiter, String itemDelimiter,
			DateFormat dateFormat,
			String markDelimiter, String[] markKeys,
			String metadataDelimiter, String[] metadataKeys) throws IOException {
	
		BufferedWriter writer = new BufferedWriter(new FileWriter(outFileStr));
		try {
			writer.write(toStr(map, dataset, colDelimiter,
						eventDelimiter, itemDelimiter, dateFormat,
						markDelimiter, markKeys,
						metadataDelimiter, metadataKeys));
		} finally {
		    writer.close();
		}
	}

	public static String toStr(Map<String, List<Segment>> map,
			Dataset dataset,
			String colDelimiter,
			String eventDelimiter, String itemDelimiter,
			DateFormat dateFormat,
			String markDelimiter, String[] markKeys,
			String metadataDelimiter, String[] metadataKeys) {
	
		StringBuilder sb = new StringBuilder();
		boolean first = true;
	
		for (Map.Entry<String, List<Segment>> entry : map.entrySet()) {
	
			Sequence sequence = dataset.getSequence(entry.getKey());
	
			for (Segment segment : entry.getValue()) {
	
				// The header comes only from the first segment seen, so all segments are expected
				// to share one column layout. Each row is preceded by a line separator, so there
				// is no trailing newline, and an empty map yields an empty string.
				if (first) {
					first = false;
					sb.append("UserID").append(colDelimiter);
					sb.append(segment.toStrHeader(colDelimiter));
				} 
	
				sb.append(System.getProperty("line.separator"));
				sb.append(entry.getKey());
				sb.append(colDelimiter);
				sb.append(segment.toStr(sequence, colDelimiter,
						eventDelimiter, itemDelimiter, dateFormat,
						markDelimiter, markKeys,
						metadataDelimiter, metadataKeys));
			}
		}
	
		return sb.toString();
	}

	/*
	 * The following labels will be applied to events in the parameter map,
	 * based on the slope of the segment line they belong to:
	 * 
	 * 		INC  - slope above minIncreaseSlope
	 * 		DEC  - slope below -minIncreaseSlope
	 * 		SAME - otherwise
	 */
	public static void markDataset(Map<String, List<LineSegment>> map, Dataset dataset, double minIncreaseSlope) throws ELLATECException {
		
		// insert metadata into dataset based on map
		
		for (Map.Entry<String, List<LineSegment>> entry : map.entrySet()) {
	
			Sequence sequence = dataset.getSequence(entry.getKey());
	
			for (LineSegment segment : entry.getValue()) {
				
				Line line = segment.getLine();
				// Segments without a start point are skipped, since the event range below needs
				// both ends.
				if (segment.getStartPoint() == null) {
					continue;
				}
				Sequence subSeq = sequence.subSequence(segment.getStartPoint().getEvent(), segment.getEndPoint().getEvent());
	
				for (Event event : subSeq) {
					
					// With minIncreaseSlope 0.1, a slope of 0.3 gives INC, -0.3 gives DEC, and
					// exactly 0.1 or -0.1 gives SAME, because both tests are strict.
					if (line.getSlope() > minIncreaseSlope) {
						event.getMetadata().put(METADATA_KEY_SEGMENT, "INC");
					} else if (line.getSlope() < -1.0 * minIncreaseSlope) {
						event.getMetadata().put(METADATA_KEY_SEGMENT, "DEC");
					} else {
						event.getMetadata().put(METADATA_KEY_SEGMENT, "SAME");
					}
				}
			}
		}
	 }
}
