package org.ellatec.viz;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.imageio.ImageIO;

/**
 * A heat map: a grid of cells, one per value, each coloured between the low value colour (for
 * the smallest value) and the high value colour (for the largest value) in proportion to its
 * value. Rows are the rows of the value array, drawn top to bottom; columns are drawn left to
 * right. Title, axis labels, tick labels for both axes and an optional key with the minimum and
 * maximum values are drawn around the grid, and the chart is saved as an image file.
 */
public class HeatChart {

	private static final int CELL_WIDTH = 30;
	private static final int CELL_HEIGHT = 30;
	private static final int MARGIN = 10;
	private static final int KEY_WIDTH = 20;

	private final double[][] zValues;
	private final double min;
	private final double max;

	private String title = null;
	private Object[] xValues = null;
	private Object[] yValues = null;
	private String xAxisLabel = null;
	private String yAxisLabel = null;
	private Color highValueColour = Color.BLACK;
	private Color lowValueColour = Color.WHITE;
	private boolean showKey = false;
	private int keyPrecision = 2;
	private boolean keyAsPercent = false;
	private String keyMinLabel = null;
	private String keyMaxLabel = null;

	private final Font titleFont = new Font(Font.SANS_SERIF, Font.BOLD, 16);
	private final Font labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	private final Font tickFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);

	/**
	 * @param zValues the values; rows may differ in length, missing cells are left blank
	 */
	public HeatChart(double[][] zValues) {
		this.zValues = zValues;
		double lo = Double.POSITIVE_INFINITY;
		double hi = Double.NEGATIVE_INFINITY;
		for (double[] row : zValues) {
			for (double val : row) {
				if (Double.isNaN(val)) {continue;}
				lo = Math.min(lo, val);
				hi = Math.max(hi, val);
			}
		}
		if (lo > hi) {lo = 0; hi = 0;}
		min = lo;
		max = hi;
	}

	public void setTitle(String title) {this.title = title;}
	public void setXValues(Object[] xValues) {this.xValues = xValues;}
	public void setYValues(Object[] yValues) {this.yValues = yValues;}
	public void setXAxisLabel(String xAxisLabel) {this.xAxisLabel = xAxisLabel;}
	public void setYAxisLabel(String yAxisLabel) {this.yAxisLabel = yAxisLabel;}
	public void setHighValueColour(Color highValueColour) {this.highValueColour = highValueColour;}
	public void setLowValueColour(Color lowValueColour) {this.lowValueColour = lowValueColour;}
	public void setShowKey(boolean showKey) {this.showKey = showKey;}
	/** @param keyPrecision number of digits after the decimal point in the key labels */
	public void setKeyPrecision(int keyPrecision) {this.keyPrecision = keyPrecision;}
	/** @param keyAsPercent true shows the key values (fractions) as percentages */
	public void setKeyAsPercent(boolean keyAsPercent) {this.keyAsPercent = keyAsPercent;}

	/**
	 * Makes the labels of the key from the smallest and largest value, with the set precision,
	 * as percentages when asked.
	 */
	public void calcKeyLabels() {
		keyMinLabel = keyLabel(min);
		keyMaxLabel = keyLabel(max);
	}

	private String keyLabel(double val) {
		if (keyAsPercent) {
			return BigDecimal.valueOf(val * 100).setScale(keyPrecision, RoundingMode.HALF_UP).toPlainString() + "%";
		}
		return BigDecimal.valueOf(val).setScale(keyPrecision, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * The colour of a value: linear between the low and the high value colour.
	 */
	private Color getCellColour(double val) {
		double frac = (max > min) ? (val - min) / (max - min) : 0.0;
		return blend(frac);
	}

	private Color blend(double frac) {
		int r = (int) Math.round(lowValueColour.getRed() + frac * (highValueColour.getRed() - lowValueColour.getRed()));
		int g = (int) Math.round(lowValueColour.getGreen() + frac * (highValueColour.getGreen() - lowValueColour.getGreen()));
		int b = (int) Math.round(lowValueColour.getBlue() + frac * (highValueColour.getBlue() - lowValueColour.getBlue()));
		return new Color(r, g, b);
	}

	/**
	 * Draws the chart and saves it; the image format is taken from the file extension (png
	 * when there is none).
	 */
	public void saveToFile(File outputFile) throws IOException {
		String name = outputFile.getName();
		int dot = name.lastIndexOf('.');
		String format = (dot < 0) ? "png" : name.substring(dot + 1).toLowerCase();
		BufferedImage image = getChartImage();
		if (!ImageIO.write(image, format, outputFile)) {
			throw new IOException("No image writer for format '" + format + "': " + outputFile);
		}
	}

	/**
	 * Draws the chart.
	 */
	private BufferedImage getChartImage() {
		if (showKey && keyMinLabel == null) {calcKeyLabels();}
		int rows = zValues.length;
		int cols = 0;
		for (double[] row : zValues) {cols = Math.max(cols, row.length);}

		// Measure the text with a scratch image first.
		Graphics2D m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics titleFm = m.getFontMetrics(titleFont);
		FontMetrics labelFm = m.getFontMetrics(labelFont);
		FontMetrics tickFm = m.getFontMetrics(tickFont);
		int yTickWidth = maxWidth(tickFm, yValues);
		int xTickWidth = maxWidth(tickFm, xValues);
		int keyLabelWidth = showKey ? Math.max(tickFm.stringWidth(keyMinLabel), tickFm.stringWidth(keyMaxLabel)) : 0;
		m.dispose();

		int titleHeight = isSet(title) ? titleFm.getHeight() + MARGIN : 0;
		int yLabelWidth = isSet(yAxisLabel) ? labelFm.getHeight() + MARGIN : 0;
		int xLabelHeight = isSet(xAxisLabel) ? labelFm.getHeight() + MARGIN : 0;
		// Cells grow so the grid is at least as wide as the title and the x-axis label and at
		// least as high as the y-axis label.
		int textWidth = Math.max(isSet(title) ? titleFm.stringWidth(title) : 0,
				isSet(xAxisLabel) ? labelFm.stringWidth(xAxisLabel) : 0);
		int cellWidth = Math.max(CELL_WIDTH, (textWidth + Math.max(cols, 1) - 1) / Math.max(cols, 1));
		int textHeight = isSet(yAxisLabel) ? labelFm.stringWidth(yAxisLabel) : 0;
		int cellHeight = Math.max(CELL_HEIGHT, (textHeight + Math.max(rows, 1) - 1) / Math.max(rows, 1));
		int gridWidth = Math.max(cols, 1) * cellWidth;
		int gridHeight = Math.max(rows, 1) * cellHeight;
		int gridLeft = MARGIN + yLabelWidth + yTickWidth + (yTickWidth > 0 ? 5 : 0);
		int gridTop = MARGIN + titleHeight;
		int keyArea = showKey ? MARGIN * 2 + KEY_WIDTH + 5 + keyLabelWidth : 0;
		int width = gridLeft + gridWidth + keyArea + MARGIN;
		int height = gridTop + gridHeight + 5 + xTickWidth + xLabelHeight + MARGIN;

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);

		if (isSet(title)) {
			g.setFont(titleFont);
			g.drawString(title, (width - titleFm.stringWidth(title)) / 2, MARGIN + titleFm.getAscent());
		}

		// Cells
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < zValues[r].length; c++) {
				if (Double.isNaN(zValues[r][c])) {continue;}
				g.setColor(getCellColour(zValues[r][c]));
				g.fillRect(gridLeft + c * cellWidth, gridTop + r * cellHeight, cellWidth, cellHeight);
			}
		}
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(1));
		g.drawRect(gridLeft, gridTop, gridWidth, gridHeight);

		// Y tick labels, right aligned left of the rows
		g.setFont(tickFont);
		if (yValues != null) {
			for (int r = 0; r < Math.min(rows, yValues.length); r++) {
				String s = String.valueOf(yValues[r]);
				g.drawString(s, gridLeft - 5 - tickFm.stringWidth(s),
						gridTop + r * cellHeight + (cellHeight + tickFm.getAscent()) / 2);
			}
		}
		// X tick labels, turned to read upwards under the columns
		if (xValues != null) {
			AffineTransform saved = g.getTransform();
			for (int c = 0; c < Math.min(cols, xValues.length); c++) {
				String s = String.valueOf(xValues[c]);
				int x = gridLeft + c * cellWidth + (cellWidth + tickFm.getAscent()) / 2;
				int y = gridTop + gridHeight + 5 + tickFm.stringWidth(s);
				g.setTransform(saved);
				g.rotate(-Math.PI / 2, x, y);
				g.drawString(s, x, y);
			}
			g.setTransform(saved);
		}

		// Axis labels
		g.setFont(labelFont);
		if (isSet(xAxisLabel)) {
			g.drawString(xAxisLabel, gridLeft + (gridWidth - labelFm.stringWidth(xAxisLabel)) / 2,
					height - MARGIN - labelFm.getDescent());
		}
		if (isSet(yAxisLabel)) {
			AffineTransform saved = g.getTransform();
			int x = MARGIN + labelFm.getAscent();
			int y = gridTop + (gridHeight + labelFm.stringWidth(yAxisLabel)) / 2;
			g.rotate(-Math.PI / 2, x, y);
			g.drawString(yAxisLabel, x, y);
			g.setTransform(saved);
		}

		// Key: a colour bar from the high value (top) to the low value (bottom)
		if (showKey) {
			int keyLeft = gridLeft + gridWidth + MARGIN * 2;
			for (int y = 0; y < gridHeight; y++) {
				g.setColor(blend(1.0 - (double) y / Math.max(gridHeight - 1, 1)));
				g.drawLine(keyLeft, gridTop + y, keyLeft + KEY_WIDTH, gridTop + y);
			}
			g.setColor(Color.BLACK);
			g.drawRect(keyLeft, gridTop, KEY_WIDTH, gridHeight);
			g.setFont(tickFont);
			g.drawString(keyMaxLabel, keyLeft + KEY_WIDTH + 5, gridTop + tickFm.getAscent());
			g.drawString(keyMinLabel, keyLeft + KEY_WIDTH + 5, gridTop + gridHeight);
		}
		g.dispose();
		return image;
	}

	private static boolean isSet(String s) {
		return s != null && !s.isEmpty();
	}

	private static int maxWidth(FontMetrics fm, Object[] values) {
		int w = 0;
		if (values != null) {
			for (Object v : values) {w = Math.max(w, fm.stringWidth(String.valueOf(v)));}
		}
		return w;
	}
}
