package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Sets;

import java.awt.Color;
import java.io.File;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractCausalLinkEditAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeCausalLinkLabelAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteEntityAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.modules.causalmap_quiz.util.MapScorer;

/**
 * For each subject in the climate-change and thermo units, plots the map score after every
 * link-changing edit as dots split by support, joins them with a line, and saves one PNG per
 * subject.
 */
public class PrintMapScoreLineGraphs {

	/**
	 * 1000 * 60 * 5 = 300,000 ms, i.e. five minutes.
	 */
	public static Duration supportWindow = new Duration(1000 * 60 * 5);		//time within which an edit must be bookended by page views or crits to be considered "supported"
	/**
	 * 1000 * 10 = 10,000 ms, i.e. ten seconds.
	 */
	public static Duration minReadTime = new Duration(1000 * 10);			//the user must spend at least this long between crits for any page views to count as an attempt to read the materials

	public static void main(String[] args) {
		try {
			//create data manager, load structures (subjects, units)
			DataManager data = new DataManager("data", "content", "tutorial-problems");

			//iterate over the units in which we are interested
			for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) { //TODO: Change "climate-change" and "thermo" to "climate-change-bb50" and "thermo-bb50" when we are using data from the 'real' study.
				// This key must match the one used to pick subjects below, or no subject is found.
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));

				//iterate over the subjects that have coherence graphs for the current unit
				for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
					//load the coherence graph for the current unit
					data.loadCoherenceGraph(u, s);

					//print the subject that is being processed and the name of the output file
					if (u.name.startsWith("climate-change")) {
						System.out.println("\tprocessing subject: " + s.subjectId + ". Results will be saved in {project-root}/climate change - " + s.subjectId + ".png");
					} else {
						System.out.println("\tprocessing subject: " + s.subjectId + ". Results will be saved in {project-root}/thermoregulation - " + s.subjectId + ".png");
					}


					XYSeries supportedDots = new XYSeries("supported edits (120s)");
					XYSeries unsupportedDots = new XYSeries("unsupported edits (120s)");
					XYSeries mapScore = new XYSeries("map score");

					// Edits are numbered from 1. After the loop this is one past the last plotted
					// edit, which sets the upper end of the x axis.
					int editNum = 1;

					//score the map after each link edit (other than label changes) and each deletion that removed links
					for (int i = 0; i < data.coherenceGraph.size(); i++) {
						AbstractAction a = data.coherenceGraph.get(i);

						// Label changes are link edits too, but they are left out, so they neither
						// add a point nor advance the edit number.
						if (AbstractCausalLinkEditAction.class.isInstance(a) && !ChangeCausalLinkLabelAction.class.isInstance(a)) {
							AbstractCausalLinkEditAction action = (AbstractCausalLinkEditAction) a;
							int score = MapScorer.scoreCausalMap(action.getResultingMap(), data.findExpertMapByLessonName(u.lessonName));

							if (Functions.isSupported(data.coherenceGraph, i, action, supportWindow, minReadTime)){
								supportedDots.add(editNum, score);
							} else {
								unsupportedDots.add(editNum, score);
							}
							// Every scored edit goes into the line, whether supported or not, so
							// the line passes through both dot series.
							mapScore.add(editNum, score);
							editNum++;
						} else if (DeleteEntityAction.class.isInstance(a)) {
							DeleteEntityAction action = (DeleteEntityAction) a;
							// A deletion that removed no links gets no point and no edit number.
							if (action.getDeletedLinks().size() > 0) {
								int score = MapScorer.scoreCausalMap(action.getResultingMap(), data.findExpertMapByLessonName(u.lessonName));

								if (Functions.isSupported(data.coherenceGraph, i, action, supportWindow, minReadTime)){
									supportedDots.add(editNum, score);
								} else {
									unsupportedDots.add(editNum, score);
								}
								mapScore.add(editNum, score);
								editNum++;
							}
						}
					}

					XYSeriesCollection dataSetDots = new XYSeriesCollection();
					// Unsupported is added first, so it is series 0 and takes the first default
					// colour and legend slot.
					dataSetDots.addSeries(unsupportedDots);
					dataSetDots.addSeries(supportedDots);

					JFreeChart chart = ChartFactory.createXYLineChart(
							"Map Edit Data for " + s.subjectId + " working on " + u.name,
							"Edit Number",
							"Map Score After Edit (correct links - incorrect links)",
							dataSetDots,
							PlotOrientation.VERTICAL,
							true,
							true,
							false
					);

					//make the background of the image pure white
					chart.setBackgroundPaint(Color.white);
					//get the plot of the graph so that we can do extra styling
					XYPlot plot = chart.getXYPlot();
					//make the background of the plot pure white
					plot.setBackgroundPaint(Color.white);
					//add in the data for the lines that we want to be drawn
					plot.setDataset(1, new XYSeriesCollection(mapScore));
					//the renderer that draws the edit dots
					plot.setRenderer(0, new XYLineAndShapeRenderer(false, true));

					//the renderer that draws the line
					plot.setRenderer(1, new XYLineAndShapeRenderer(true, false));
					// Series 0 of the line renderer is the map score line.
					plot.getRenderer(1).setSeriesPaint(0, Color.black);

					plot.setDomainGridlinesVisible(false);
					plot.setDomainMinorGridlinesVisible(false);
					plot.setDomainCrosshairVisible(false);
					plot.setDomainCrosshairLockedOnData(false);
					plot.setDomainZeroBaselineVisible(true);

					plot.setRangeGridlinesVisible(true);
					plot.setRangeMinorGridlinesVisible(false);
					plot.setRangeCrosshairVisible(false);
					plot.setRangeCrosshairLockedOnData(false);
					plot.setRangeZeroBaselineVisible(true);

					plot.setRangeGridlinePaint(Color.gray);

					// Both casts hold because createXYLineChart builds number axes.
					NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
					rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

					NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
					// With no scored edits this is 0 to 1, and the chart is empty.
					domainAxis.setRange(0, editNum);
					domainAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

					if (u.name.startsWith("climate-change")) {
						// Files go in the working directory. Every unit not starting with
						// "climate-change" is named thermoregulation, so two units with the same
						// prefix overwrite a subject's file.
						ChartUtilities.saveChartAsPNG(new File("climate change - " + s.subjectId + ".png"), chart, 1024, 768);
					} else {
						ChartUtilities.saveChartAsPNG(new File("thermoregulation - " + s.subjectId + ".png"), chart, 1024, 768);
					}
				}

				System.out.println("***Analysis of " + u.name + " complete***");
			}

			System.out.println("Analysis Complete");
		} catch (Exception e) {
			// Any exception ends the whole run, so no later subject or unit gets a chart.
			e.printStackTrace();
		}
	}
}
