/*
 * Applies title, axis-label, legend, colour and font settings to a JFreeChart that was built
 * elsewhere and has an XYPlot, then optionally saves it as a PNG. Options are created with from;
 * each setter changes the wrapped chart in place and returns this, so calls can be chained. The
 * default methods group several setters into one call.
 */
package org.ellatec.viz;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.Paint;
import java.io.File;
import java.io.IOException;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class XYChartOptions {
	private final JFreeChart chart;

	/**
	 * Checked up front so that every later getXYPlot call works on an XYPlot.
	 */
	private XYChartOptions(JFreeChart chart) {
		checkArgument(chart.getPlot() instanceof XYPlot, "Options can only be set if the chart uses an XYPlot.");
		this.chart = chart;
	}

	public static XYChartOptions from(JFreeChart chart) {
		return new XYChartOptions(chart);
	}

	public XYChartOptions setDefaultBackgroundColors() {
		this.setBackgroundPaint(Color.WHITE);
		this.setGridlinePaint(Color.DARK_GRAY);
		return this;
	}

	/**
	 * A chart may have no title, so the title size is set only when a title exists; otherwise
	 * setChartTitleFontSize would read a null title.
	 */
	public XYChartOptions setDefaultFontSizes() {
		if (this.chart.getTitle() != null) {
			this.setChartTitleFontSize(18);
		}
		this.setAxisLabelFontSize(18);
		return this;
	}

	/**
	 * Does the same as setDefaultBackgroundColors and setDefaultFontSizes together, and also draws
	 * the first series in black.
	 */
	public XYChartOptions setDefaultOptions() {
		this.setBackgroundPaint(Color.WHITE);
		this.setGridlinePaint(Color.DARK_GRAY);
		this.setSeriesPaint(Color.BLACK);
		if (this.chart.getTitle() != null) {
			this.setChartTitleFontSize(18);
		}
		this.setAxisLabelFontSize(18);
		return this;
	}

	public XYChartOptions setChartTitle(String title) {
		this.chart.setTitle(title);
		return this;
	}

	/**
	 * A size of 0 leaves the font unchanged, and a negative size is rejected. The chart must
	 * already have a title.
	 */
	public XYChartOptions setChartTitleFontSize(float size) {
		checkArgument(size >= 0);
		if (size != 0) {
			TextTitle title = this.chart.getTitle();
			title.setFont(title.getFont().deriveFont(size));
		}
		return this;
	}

	public XYChartOptions setXAxisLabel(String label) {
		this.chart.getXYPlot().getDomainAxis().setLabel(label);
		return this;
	}

	public XYChartOptions setYAxisLabel(String label) {
		this.chart.getXYPlot().getRangeAxis().setLabel(label);
		return this;
	}

	/**
	 * Resizes only the primary x-axis label, but every y-axis label. A chart with two range axes
	 * gets both y labels resized.
	 */
	public XYChartOptions setAxisLabelFontSize(float size) {
		checkArgument(size >= 0);
		if (size != 0) {
			XYPlot plot = this.chart.getXYPlot();
			ValueAxis axis = plot.getDomainAxis();
			axis.setLabelFont(axis.getLabelFont().deriveFont(size));
			int length = plot.getRangeAxisCount();
			for (int i = 0; i < length; i++) {
				axis = plot.getRangeAxis(i);
				axis.setLabelFont(axis.getLabelFont().deriveFont(size));
			}
			return this;
		}
		return this;
	}

	/**
	 * A null or empty key hides the legend. Any other key renames series 0 of dataset 0 and shows
	 * the legend. Both branches need the chart to have a legend, and the second needs dataset 0 to
	 * be an XYSeriesCollection.
	 */
	public XYChartOptions setSeriesKey(String key) {
		if (Strings.isNullOrEmpty(key)) {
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

	public XYChartOptions setBackgroundPaint(Paint paint) {
		checkNotNull(paint);
		this.chart.getXYPlot().setBackgroundPaint(paint);
		return this;
	}

	public XYChartOptions setGridlinePaint(Paint paint) {
		checkNotNull(paint);
		this.chart.getXYPlot().setDomainGridlinePaint(paint);
		this.chart.getXYPlot().setRangeGridlinePaint(paint);
		return this;
	}

	public XYChartOptions setSeriesPaint(Paint paint) {
		checkNotNull(paint);
		this.chart.getXYPlot().getRenderer().setSeriesPaint(0, paint);
		return this;
	}

	/**
	 * Works the same way as BinGrapher.save: "out" is saved as "out.png", and a name that already
	 * ends in ".png" is used as given.
	 */
	public void saveToPNG(File filename, int width, int height) throws IOException {
		File file = filename;
		if (!file.getName().endsWith(".png")) {
			file = new File(file.getPath() + ".png");
		}
		ChartUtilities.saveChartAsPNG(file, this.chart, width, height);
	}

}
