/*
 * Builds a JFreeChart XY line chart, with a marker at each point, from a list of bin values and
 * keeps it for further styling. Each constructor turns its input into a one-series dataset, builds
 * the chart from it and applies the default colours. The increment constructor also sets the
 * x-axis tick sizes. Every setter changes the stored chart in place and returns this, so calls can
 * be chained. build returns that same chart object, so setters called later still change it.
 */
package org.ellatec.viz;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;

public class BinGrapher {
	private JFreeChart chart;
	
	/**
	 * Twenty values from Random.nextDouble, each in [0.0, 1.0), used as demo data by main.
	 */
	public static List<Double> createRandom() {
		List<Double> list = Lists.newArrayListWithCapacity(20);
		Random random = new Random();
		for(int i = 0; i < 20; i++) {
			list.add(random.nextDouble());
		}
		return list;
	}
	
	public static void main(String[] args) throws IOException {
		ApplicationFrame frame = new ApplicationFrame("frame");
		
		// With increment 100, the 20 values are plotted at x = 100, 200, ..., 2000.
		BinGrapher grapher = new BinGrapher(createRandom(), 100);
	
		// The title has to be set before its font size, because the chart is created without a
		// title and setChartTitleFontSize reads the current title.
		grapher.setChartTitle("Chart Title");
		grapher.setChartTitleFontSize(30);
		grapher.setXAxisLabel("X Axis");
		grapher.setYAxisLabel("Y Axis");
		grapher.setAxisLabelFontSize(30);
		grapher.setSeriesKey(null);
		
		ChartPanel chartPanel = new ChartPanel(grapher.build());
		chartPanel.setPreferredSize(new Dimension(600, 570));
		frame.setContentPane(chartPanel);
		frame.pack();
		RefineryUtilities.centerFrameOnScreen(frame);
		frame.setVisible(true);
		
	}

	public BinGrapher(List<Double> binValues, int increment) {
		this.chart = this.createChart(this.createDataset(binValues, increment));
		this.setXTickUnits(increment);
		this.setDefaultColors();
	}
	
	/**
	 * Pairs binValues[i] (y) with categories[i] (x), so both lists must have the same size. No x
	 * tick units are set here, so the x axis keeps its default ticks.
	 */
	public BinGrapher(List<? extends Number> binValues, List<? extends Number> categories) {
		this.chart = this.createChart(this.createDataset(binValues, categories));
		this.setDefaultColors();
	}
	
	private XYDataset createDataset(List<? extends Number> binValues, List<? extends Number> categories) {
		checkArgument(binValues.size() == categories.size());
		
		XYSeries series = new XYSeries("Series1");	
		ListIterator<? extends Number> catIter = categories.listIterator();
		ListIterator<? extends Number> freqIter = binValues.listIterator();
		
		while(freqIter.hasNext())
		{
			// The sizes were checked above, so catIter always has an element here.
			Number freq = freqIter.next(), category = catIter.next();
			series.add(category, freq);
		}
		
		XYDataset dataset = new XYSeriesCollection(series);
		return dataset;
	}
	
	/**
	 * The first bin sits at x = increment, not 0. For example, increment 5 and values [a, b, c]
	 * give the points (5, a), (10, b), (15, c).
	 */
	private XYDataset createDataset(List<Double> binValues, int increment) {
		checkNotNull(binValues);
		
		XYSeries series = new XYSeries("Series1");	
		int category = increment;
		
		for(Double freq : binValues)
		{
			series.add(category, freq);
			category += increment;
		}
		
		XYDataset dataset = new XYSeriesCollection(series);
		return dataset;
	}

	private JFreeChart createChart(XYDataset dataset) {
		
		// Arguments in order: no title, empty axis labels, vertical orientation, legend, tooltips,
		// no URLs. The legend is created so that setSeriesKey can show it later.
		JFreeChart chart = ChartFactory.createXYLineChart(
			null,
			"",
			"",
			dataset,
			PlotOrientation.VERTICAL,
			true,
			true, 
			false
		);
		
		// Hidden by default; it only becomes visible when setSeriesKey gets a non-empty key.
		chart.getLegend().setVisible(false);
		((XYLineAndShapeRenderer)chart.getXYPlot().getRenderer()).setBaseShapesVisible(true);
	
		// Tick sizes the y axis can choose from when it picks its ticks automatically. Each size
		// is paired with a decimal format.
		TickUnits units = new TickUnits();
		units.add(new NumberTickUnit(0.05d, new DecimalFormat("0.00")));
		units.add(new NumberTickUnit(0.1d,  new DecimalFormat("0.0")));
		units.add(new NumberTickUnit(0.2d,  new DecimalFormat("0.0")));
		units.add(new NumberTickUnit(0.3d,  new DecimalFormat("0.0")));
		
		NumberAxis axis = (NumberAxis) chart.getXYPlot().getRangeAxis();
		axis.setStandardTickUnits(units);
		
		return chart;
	}
	
	/**
	 * X ticks are whole multiples of the bin spacing. For example, increment 100 allows tick steps
	 * of 100, 200, 300, 400 or 500, so ticks fall on bin positions.
	 */
	private void setXTickUnits(int increment) {
		TickUnits units = new TickUnits();
		units.add(new NumberTickUnit(increment));
		units.add(new NumberTickUnit(increment*2));
		units.add(new NumberTickUnit(increment*3));
		units.add(new NumberTickUnit(increment*4));
		units.add(new NumberTickUnit(increment*5));
		
		NumberAxis axis = (NumberAxis) chart.getXYPlot().getDomainAxis();
		axis.setStandardTickUnits(units);
	}
	
	/**
	 * Runs after chart has been assigned, because each setter it calls works on that chart.
	 */
	private void setDefaultColors() {
		this.setBackgroundPaint(Color.WHITE);
		this.setGridlinePaint(Color.DARK_GRAY);
		this.setSeriesPaint(Color.BLACK);
	}

	public BinGrapher setChartTitle(String title) {
		this.chart.setTitle(title);
		return this;
	}
	
	/**
	 * A size of 0 leaves the font unchanged, and a negative size is rejected. The chart needs a
	 * title already, because getTitle() is read directly. deriveFont keeps the font's family and
	 * style.
	 */
	public BinGrapher setChartTitleFontSize(float size) {
		checkArgument(size >= 0);
		if(size != 0) {
			TextTitle title = this.chart.getTitle();
			title.setFont(title.getFont().deriveFont(size));
		}
		return this;
	}
	
	public BinGrapher setXAxisLabel(String label) {
		this.chart.getXYPlot().getDomainAxis().setLabel(label);
		return this;
	}
	
	public BinGrapher setYAxisLabel(String label) {
		this.chart.getXYPlot().getRangeAxis().setLabel(label);
		return this;
	}
	
	/**
	 * Gives the x-axis and y-axis labels the same size. A size of 0 changes nothing.
	 */
	public BinGrapher setAxisLabelFontSize(float size) {
		checkArgument(size >= 0);
		if(size != 0) {
			XYPlot plot = this.chart.getXYPlot();
			ValueAxis axis = plot.getDomainAxis();
			axis.setLabelFont(axis.getLabelFont().deriveFont(size));
			axis = plot.getRangeAxis();
			axis.setLabelFont(axis.getLabelFont().deriveFont(size));
		}
		return this;
	}
	
	/**
	 * A null or empty key only hides the legend. Any other key renames the chart's single series
	 * and shows the legend with that name.
	 */
	public BinGrapher setSeriesKey(String key) {
		if(Strings.isNullOrEmpty(key)) {
			this.chart.getLegend().setVisible(false);
		} else {
			XYPlot plot = this.chart.getXYPlot();
			XYSeriesCollection dataset = (XYSeriesCollection) plot.getDataset(0);
			XYSeries series = dataset.getSeries(0); 
			series.setKey(key);
			this.chart.getLegend().setVisible(true);
		}
		
		return this;
	}
	
	public BinGrapher setBackgroundPaint(Paint paint) {
		checkNotNull(paint);
		this.chart.getXYPlot().setBackgroundPaint(paint);
		return this;
	}
	
	public BinGrapher setGridlinePaint(Paint paint) {
		checkNotNull(paint);
		this.chart.getXYPlot().setDomainGridlinePaint(paint);
		this.chart.getXYPlot().setRangeGridlinePaint(paint);
		return this;
	}
	
	public BinGrapher setSeriesPaint(Paint paint) {
		checkNotNull(paint);
		this.chart.getXYPlot().getRenderer().setSeriesPaint(0, paint);
		return this;
	}

	public JFreeChart build() {
		return this.chart;
	}
	
	/**
	 * Adds ".png" when the name lacks it: "chart" becomes "chart.png". The check is
	 * case-sensitive, so "chart.PNG" becomes "chart.PNG.png".
	 */
	public void save(File filename, int width, int height) throws IOException {
		if(!filename.getName().endsWith(".png")) filename = new File(filename.getPath() + ".png");
		ChartUtilities.saveChartAsPNG(filename, this.chart, width, height);
	}

}
