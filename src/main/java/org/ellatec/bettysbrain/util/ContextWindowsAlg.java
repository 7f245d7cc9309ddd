/*
 * Loads action sequences from a database, adds each event's time to the next event and a map
 * score, and splits the map-score curve into line segments by bottom-up merging. It then cuts each
 * sequence into context windows, which are runs of counted events that share a topic. A window
 * closes at a startup action, at a counted event whose topics leave out its topic, or at the end
 * of the sequence. main must add time_to_next before run, because run skips events whose interval
 * is zero and adds the intervals up. The results per sequence go to one CSV file and to one PNG
 * chart per sequence, with the segments drawn on top.
 */
package org.ellatec.bettysbrain.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.ellatec.app.module.BBExtractSeqDB;
import org.ellatec.app.module.BBMetaMapScore;
import org.ellatec.app.module.MetaTimeInterval;
import org.ellatec.bettysbrain.util.action.Action;
import org.ellatec.bettysbrain.util.action.ActionStartup;
import org.ellatec.bettysbrain.util.map.MapScorerCorrectMinusRest;
import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.CSVWriter;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.segment.BottomUpMerge;
import org.ellatec.segment.DataPointFactory;
import org.ellatec.segment.DataPointFactoryImpl;
import org.ellatec.segment.LineSegment;
import org.ellatec.segment.Segment;
import org.ellatec.segment.SegmentFactory;
import org.ellatec.segment.SegmentFactoryLineSSE;
import org.ellatec.viz.XYChartOptions;

public class ContextWindowsAlg {
	
	/**
	 * Metadata key that the scoring module writes the map score under and that the data point
	 * factory reads back, so the two stay in step.
	 */
	private final static String mapScoreMetadataKey = "map_score";
	
	/**
	 * args[0] is the database password. A single Configuration collects the properties for every
	 * module, so the modules that run later also see the keys set earlier.
	 */
	public static void main(String[] args) throws ELLATECException, IOException {
		// configuration for Dataset
		Configuration config = new BaseConfiguration();
		BBExtractSeqDB module = new BBExtractSeqDB();
		config.addProperty("in.db.hostname","localhost");
		config.addProperty("in.db.username","root");
		config.addProperty("in.db.password",args[0]);
		config.addProperty("in.db.database_name","wems_201205");
		config.addProperty("in.db.queries.filename","setup/BB.SQL_queries.default.txt");
		config.addProperty("in.db.queries.version","wems_201205");
		config.addProperty("in.db.bb.eventmap.filename","config/TAG/Exp-ML_2012-2D/BB.action_map.wems_201205 - ContextWindow.txt");
		config.addProperty("in.db.bb.source_type","actions");
		config.addProperty("in.db.bb.include_subject_metadata","TRUE");
		config.addProperty("in.db.bb.get_action_metadata","TRUE");
		module.setConfig(config);
		Dataset ds = module.getData();
		MetaTimeInterval timeModule = new MetaTimeInterval();
		// With an across-session value of 0, any event given an interval of 0 is skipped later in
		// run(Sequence), so it neither opens, extends nor closes a window.
		config.addProperty("meta.timeinterval.meta_key","time_to_next");
		config.addProperty("meta.timeinterval.score_across_session","TRUE");
		config.addProperty("meta.timeinterval.across_session_val","0");
		timeModule.transformData(ds, config);
		
		List<String> eventsToMapScore = ImmutableList.of("LINKADD", "LINKREM", "LINKCHG");
		BBMetaMapScore scoreModule = new BBMetaMapScore();
		config.addProperty("meta.bb.mapscore.meta_key.score", mapScoreMetadataKey);
		config.addProperty("meta.bb.mapscore.meta_key.score_change", "map_score_change");
		config.addProperty("meta.bb.mapscore.mark_key", mapScoreMetadataKey);
		config.addProperty("meta.bb.mapscore.items", Joiner.on(",").join(eventsToMapScore));
		config.addProperty("meta.bb.mapscore.setmark", "FALSE");
		config.addProperty("meta.bb.mapscore.applymark", "FALSE");
		config.addProperty("meta.bb.mapscore.scorer", MapScorerCorrectMinusRest.class.getName());
		
		// The scoring module reads the dataset from its default input port, and later steps read
		// the score from metadata under mapScoreMetadataKey.
		scoreModule.getDefInPort().setData(ds);
		scoreModule.run(config);
		
		DataPointFactory pointFactory = new DataPointFactoryImpl(
				ImmutableSet.copyOf(eventsToMapScore), true, mapScoreMetadataKey);
		SegmentFactory segmentFactory = new SegmentFactoryLineSSE();
		double threshold = 4.0;
		BottomUpMerge merger = new BottomUpMerge(segmentFactory, pointFactory);
		// Segments keyed by sequence; chartsWithMapScore looks them up by seq.getName(), so every
		// sequence name needs an entry here.
		Map<String, List<Segment>> segmentsMap = merger.run(ds, threshold);
		
		ContextWindowsAlg alg = new ContextWindowsAlg("action");
		List<ContextWindowResults> resultsList = alg.run(ds);
		writeToFile(resultsList);
		chartsWithMapScore(resultsList, segmentsMap);
		System.out.println("DONE "+new Date());
	}
	
	private static void chartsWithMapScore(List<ContextWindowResults> resultsList,
			Map<String, List<Segment>> segmentsMap
			) throws IOException {
		File chartDir = new File("charts");
		chartDir.mkdirs();
		for (ContextWindowResults results : resultsList) {
			String title = results.id+" - Grade "+results.grade+" - "+results.condition;
			String id = results.id;
			JFreeChart chart = ChartFactory.createScatterPlot(title, "Event Number in Sequence", null,
					null, PlotOrientation.VERTICAL, true, true, false);
			// Window data takes dataset and axis indexes 0 and 1, so the segments use 2 and 3 to
			// avoid replacing them.
			results.addToChart(chart, 0, 1);
			for (Segment segment : segmentsMap.get(results.id)) {
				((LineSegment) segment).addToChart(chart,2,3);
			}
			XYChartOptions options = XYChartOptions.from(chart).setDefaultFontSizes();
			options.saveToPNG(new File(chartDir, id+".png"), 800, 600);
		}
	}
	
	private static void writeToFile(List<ContextWindowResults> resultsList) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The header is written once, then each sequence adds one line in dataset order.
		sb.append(ContextWindowResults.HEADER);
		for (ContextWindowResults results : resultsList) {
			sb.append(results.getCsvResults());
		}
		Files.write(sb, new File("Context Windows.csv"), Charsets.UTF_8);
	}
	
	/**
	 * Only a size hint for the topic set; an event with more topics still works.
	 */
	private static final int NUMBER_DISTINCT_TOPICS = 5;
	/**
	 * Metadata key under which each item stores its Action.
	 */
	private final String actionKey;
	
	public ContextWindowsAlg(String actionKey) {
		this.actionKey = Preconditions.checkNotNull(actionKey);
	}
	
	/**
	 * Gives one result per sequence in dataset order, even when a sequence yields no windows.
	 */
	public List<ContextWindowResults> run(Dataset ds){
		List<ContextWindowResults> allResults = Lists.newArrayList();
		for (Sequence seq : ds) {
			List<ContextWindow> list = run(seq);
			ContextWindowResults window;
			window = new ContextWindowResults(seq.getName(), seq.getMetadata().getToStr("grade"),
					seq.getMetadata().getToStr("condition"), list);
			allResults.add(window);
		}
		return allResults;
	}
	
	/**
	 * When map is a filtered view from Maps.filterKeys, clear() also removes those entries from
	 * the backing map, so this is how run closes windows and stops tracking them.
	 */
	private void moveWindowsToList(List<ContextWindow> windows, Map<String, ContextWindow> map) {
		for (Map.Entry<String, ContextWindow> entry : map.entrySet()) {
			windows.add(entry.getValue());
		}
		map.clear();
	}
	
	/**
	 * Example: e1 {A}, e2 {A,B}, e3 {B}, e4 startup. e1 opens A (first 1). e2 extends A and opens
	 * B (first 2). e3 closes A with 2 actions (1..2) and extends B. e4 closes B with 2 actions
	 * (2..3). The list is ordered by closing time, and windows closed together come in HashMap
	 * order.
	 */
	List<ContextWindow> run(Sequence seq) {
		List<ContextWindow> windows = Lists.newArrayList();
		Map<String, ContextWindow> windowTopics = Maps.newHashMap();
		// Numbers start at 1 and count every event, the skipped ones too, so a window's event
		// numbers can have gaps.
		int eventNumber = 0;
		for (Event event : seq) {
			eventNumber++;
			if (startupAction(event)) {
				moveWindowsToList(windows, windowTopics);
				continue;
			}
			Set<String> eventTopics = getTopics(event);
			// An event with no topic or a zero interval is ignored entirely, so it neither opens,
			// extends nor closes a window.
			if (eventTopics.isEmpty() || getTimeToNext(event) == 0) continue;
			
			Map<String, ContextWindow> windowsToRemove;
			// A live view of the open windows whose topic this event lacks; moving them closes
			// them before the event extends the others.
			windowsToRemove = Maps.filterKeys(windowTopics, Predicates.not(Predicates.in(eventTopics)));
			moveWindowsToList(windows, windowsToRemove);
			for (String eventTopic : eventTopics) {
				ContextWindow window = windowTopics.get(eventTopic);
				if (window == null) {
					// A new window records the current event as its first, and the addAction below
					// sets it as its last.
					window = new ContextWindow(eventTopic, eventNumber, event);
					windowTopics.put(eventTopic, window);
				}
				window.addAction(event, eventNumber);
			}
		}
		// Windows still open at the end of the sequence are closed here.
		moveWindowsToList(windows, windowTopics);
		return windows;
	}
	
	/**
	 * True if any item of the event holds an ActionStartup; a missing action fails instanceof and
	 * counts as false.
	 */
	private boolean startupAction(Event event) {
		for (Item item : event) {
			Action action = (Action) item.getMetadata().getObj(actionKey);
			if (action instanceof ActionStartup) {
				return true;
			}
		}
		return false;
	}
	
	@VisibleForTesting
	Set<String> getTopics(Event event) {
		Set<String> topics = Sets.newHashSetWithExpectedSize(NUMBER_DISTINCT_TOPICS);
		for (Item item : event) {
			Action action = (Action) item.getMetadata().getObj(actionKey);
			topics.addAll(action.getTopics());
		}
		topics.remove("Between Topics");
		return topics;
	}
	
	/**
	 * Reads time_to_next from the first item only, and needs the event to have at least one item.
	 */
	private static int getTimeToNext(Event event) {
		int time = 0;
		Item item = event.iterator().next();
		time = item.getMetadata().getValInt("time_to_next");
		return time;
	}
	
	/**
	 * Tracks one topic over the consecutive counted events that carry it.
	 */
	public static class ContextWindow {
		final String topic;
		final int firstEventNumber;
		int numberActions = 0;
		/**
		 * Sum of time_to_next over the window's events; the output divides it by 1000 for seconds,
		 * so it is treated as milliseconds.
		 */
		long sumInterval = 0;
		int lastEventNumber;
		
		public ContextWindow(String topic, int firstEventNumber, Event event) {
			this.topic = topic;
			this.firstEventNumber = firstEventNumber;
		}
		
		/**
		 * Example: events 3, 4 and 6 with intervals 2000, 1500 and 500 give numberActions 3,
		 * sumInterval 4000 and lastEventNumber 6.
		 */
		private void addAction(Event event, int eventNumber) {
			numberActions++;
			sumInterval += getTimeToNext(event);
			lastEventNumber = eventNumber;
		}
		
		@Override
		public String toString() {
			return Objects.toStringHelper(this)
					.add("topic", topic)
					.add("numberActions", numberActions)
					.add("sumTime", sumInterval)
					.add("lastEventNumber",lastEventNumber)
					.toString();
		}
	}
	
	/**
	 * Holds one sequence's windows together with the sequence's name, grade and condition
	 * metadata.
	 */
	public static class ContextWindowResults {
		String id;
		String grade;
		String condition;
		List<ContextWindow> windows;
		
		public ContextWindowResults(String id, String grade, String condition,
				List<ContextWindow> windows) {
			this.id = Preconditions.checkNotNull(id);
			this.grade = Preconditions.checkNotNull(grade);
			this.condition = Preconditions.checkNotNull(condition);
			this.windows = Preconditions.checkNotNull(windows);
		}
		
		/**
		 * The column order matches getCsvResults.
		 */
		public static final String HEADER = CSVWriter.create()
				.writeValue("ID", "Grade", "Condition", "Number of Windows",
						"Avg window size", "Avg window time (s)")
				.endLine();
		
		/**
		 * Example: windows of 2 and 4 actions with sums of 3000 and 5000 give 3.00 and 4.00. With
		 * no windows both averages are 0/0, so NaN, which DecimalFormat prints with its NaN
		 * symbol.
		 */
		public String getCsvResults() {
			String csv = CSVWriter.create()
					.write(id, grade, condition, windows.size(),
							FORMAT.format(averageSize(windows)), FORMAT.format(averageTime(windows)))
					.endLine();
			return csv;
		}
		/**
		 * Comma grouping and exactly two decimals, so 1234.5 becomes 1,234.50.
		 */
		private static final DecimalFormat FORMAT = new DecimalFormat("#,##0.00");
		
		/**
		 * Groups the windows by topic and writes one line per topic, with the count and averages
		 * over only that topic's windows.
		 */
		String getCsvResultsByTopic() {
			ListMultimap<String, ContextWindow> byTopic = ArrayListMultimap.create();
			for (ContextWindow window : windows) {
				byTopic.put(window.topic, window);
			}
			CSVWriter csv = CSVWriter.create();
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Collection<ContextWindow>> entry : byTopic.asMap().entrySet()) {
				String topic = entry.getKey();
				Collection<ContextWindow> windows = entry.getValue();
				sb.append(csv.write(id, grade, condition, topic, windows.size(),
						FORMAT.format(averageSize(windows)),FORMAT.format(averageTime(windows)))
						.endLine());
			}
			return sb.toString();
		}
		
		/**
		 * Average actions per window. The sum is an int, while the division is done in double.
		 */
		private static double averageSize(Collection<ContextWindow> windows) {
			int sum = 0;
			for (ContextWindow window : windows) sum += window.numberActions;
			double average = (double) sum / windows.size();
			return average;
		}
		
		private static double averageTime(Collection<ContextWindow> windows) {
			long sum = 0;
			for (ContextWindow window : windows) {
				long difference = window.sumInterval;
				sum += difference;
			}
			// Mean interval sum per window, converted from milliseconds to seconds.
			double average = ((double) sum/windows.size())/1000.0;
			return average;
		}
		
		/**
		 * Draws each window as a flat step from its first to its last event number at its value.
		 * The null point added first breaks the line, so adjacent windows are not joined. The
		 * series are built without sorting, so insertion order keeps each step intact.
		 */
		public void addToChart(JFreeChart chart, int actionDatasetIndex, int timeDatasetIndex) {
			Preconditions.checkArgument(chart.getPlot() instanceof XYPlot,
					"Can only add to a chart that uses XYPlot.");
			
			XYSeries actionSeries = new XYSeries("Number of Actions in Context Window", false);
			XYSeries timeSeries = new XYSeries("Length of time in Context Window", false);
			for (ContextWindow window : windows) {
				actionSeries.add(window.firstEventNumber, null);
				actionSeries.add(window.firstEventNumber, window.numberActions);
				actionSeries.add(window.lastEventNumber, window.numberActions);
				
				double timeInS = window.sumInterval/1000.0;
				
				timeSeries.add(window.firstEventNumber, null);
				timeSeries.add(window.firstEventNumber, timeInS);
				timeSeries.add(window.lastEventNumber, timeInS);
			}
			
			XYSeriesCollection actionDataset = new XYSeriesCollection(actionSeries);
			XYSeriesCollection timeDataset = new XYSeriesCollection(timeSeries);
			
			XYPlot plot = chart.getXYPlot();
			
			// Log scales need positive values, and the action counts are always at least 1.
			LogAxis actionAxis = new LogAxis("Actions");
			actionAxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
			plot.setRangeAxis(actionDatasetIndex, actionAxis);
			plot.setRangeAxisLocation(actionDatasetIndex, AxisLocation.TOP_OR_LEFT);
			// Each dataset index maps to the axis with the same index, so callers must pass
			// indexes that no other dataset or axis on the plot uses.
			plot.mapDatasetToRangeAxis(actionDatasetIndex, actionDatasetIndex);
			plot.setDataset(actionDatasetIndex, actionDataset);
			plot.setRenderer(actionDatasetIndex, new XYLineAndShapeRenderer(true, true));
			
			LogAxis timeAxis = new LogAxis("Time (s)");
			timeAxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
			plot.setRangeAxis(timeDatasetIndex, timeAxis);
			plot.setRangeAxisLocation(timeDatasetIndex, AxisLocation.BOTTOM_OR_RIGHT);
			plot.mapDatasetToRangeAxis(timeDatasetIndex, timeDatasetIndex);
			plot.setDataset(timeDatasetIndex, timeDataset);
			plot.setRenderer(timeDatasetIndex, new XYLineAndShapeRenderer(true, true));
		}
		
		/**
		 * Writes a 600x600 PNG named after the id into dir, with the window series only and no
		 * map-score segments.
		 */
		public void saveToChartInDir(File dir) throws IOException {
			String title = id;
			String id = this.id;
			JFreeChart chart = ChartFactory.createScatterPlot(title, "Event Number in Sequence", null,
					null, PlotOrientation.VERTICAL, true, true, false);
			
			addToChart(chart, 0, 1);
			
			XYChartOptions options = XYChartOptions.from(chart).setDefaultBackgroundColors().setDefaultFontSizes();
			options.saveToPNG(new File(dir, id+".png"), 600, 600);
		}
	}
}
