/*
 * Turns a list of numbers arriving on a single input port into a binned chart image written to a
 * file. makeConfigOpts declares the out.bingraph.* keys, and setConfig copies each key into a
 * field that runAlg later reads, so setConfig must run before runAlg. runAlg copies the input into
 * a Double-only list and hands it, with the bin increment, to BinGrapher. It then applies the
 * title, label, font and color settings and saves the chart at the configured width and height.
 * The module has no output port.
 */
package org.ellatec.app.module;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.viz.BinGrapher;

/**
 * Module for outputing bin graphs
 */
public class OutBinGraph extends AbstractDataModule {

    /**
     * Sole input port, created in the constructor; runAlg reads its data as a list of Double
     * values.
     */
    protected ModuleInputPort inPort;
    
    /**
     * makeConfigOpts declares these key names and setConfig reads them, so both sides use the same
     * string only as long as both go through these constants.
     */
    public final static String PARAMStrOutFileStr = "out.bingraph.filename";
    public final static String PARAMStrWidth = "out.bingraph.width";
    public final static String PARAMStrHeight = "out.bingraph.height";
    public final static String PARAMStrChartTitle = "out.bingraph.charttitle";
    public final static String PARAMStrChartTitleFontSize = "out.bingraph.charttitle.fontsize";
    public final static String PARAMStrXAxisLabel = "out.bingraph.xaxislabel";
    public final static String PARAMStrYAxisLabel = "out.bingraph.yaxislabel";
    public final static String PARAMStrAxisLabelFontSize = "out.bingraph.axislabel.fontsize";
    public final static String PARAMStrLegendKey = "out.bingraph.legendkey";
    public final static String PARAMStrBackgroundColor = "out.bingraph.backgroundcolor";
    public final static String PARAMStrGridlineColor = "out.bingraph.gridlinecolor";
    public final static String PARAMStrSeriesColor = "out.bingraph.seriescolor";
    public final static String PARAMStrBinIncrement = "out.bingraph.binincrement";
    
    /**
     * Raw file name from config; the chart is saved through outFile, not through this string.
     */
    protected String outFileStr = null;
    protected File outFile;
    
    protected int width;
    protected int height;
    
    protected String chartTitle;
    protected float chartTitleFontSize;
    protected String xAxisLabel;
    protected String yAxisLabel;
    protected float axisLabelFontSize;
    protected String legendKey;
    /**
     * Color settings stay strings until runAlg decodes them with Color.decode; null means
     * BinGrapher's own paint is left in place.
     */
    protected String backgroundColor;
    protected String gridlineColor;
    protected String seriesColor;
    /**
     * Bin step passed straight to the BinGrapher constructor; it is read with getInt, so it must
     * be an integer.
     */
    protected int binIncrement;
        
    /**
     * Create the config options data strucutre
     * 
     * @return An Options object with the configuration options for this class
     */
    @SuppressWarnings("static-access")
    public static OptionsExt makeConfigOpts() {
        // Each block sets an option's properties through static OptionBuilderExt calls and ends
        // with create() before addOption, so one option's calls must stay together and finish
        // before the next option begins.
        OptionsExt result = new OptionsExt();

        // OUTPUT FILE
        OptionBuilderExt.withLongOpt(PARAMStrOutFileStr);
        OptionBuilderExt.withDescription("The name of the file to save the chart to.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FILENAME");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        // Four options are marked required: output file, width, height and bin increment. Each of
        // them also carries a default: chart.png, 600, 600 and 1.
        OptionBuilderExt.withDefault("chart.png");
        result.addOption(OptionBuilderExt.create());
        
                
        // WIDTH 
        OptionBuilderExt.withLongOpt(PARAMStrWidth);
        OptionBuilderExt.withDescription("Width of the image in pixels.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("INT");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault("600");
        result.addOption(OptionBuilderExt.create());
        

        // HEIGHT 
        OptionBuilderExt.withLongOpt(PARAMStrHeight);
        OptionBuilderExt.withDescription("Height of the image in pixels.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("INT");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault("600");
        result.addOption(OptionBuilderExt.create());


        // CHARTTITLE
        OptionBuilderExt.withLongOpt(PARAMStrChartTitle);
        OptionBuilderExt.withDescription("Title of the chart. Do not use to have no chart title.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("STR");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        result.addOption(OptionBuilderExt.create());

        // CHARTTITLE FONT SIZE
        OptionBuilderExt.withLongOpt(PARAMStrChartTitleFontSize);
        OptionBuilderExt.withDescription("Chart title's font size.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLOAT");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        // Font sizes default to 0 here, matching the 0 fallback in setConfig, so an absent size
        // reaches BinGrapher as 0.
        OptionBuilderExt.withDefault("0");
        result.addOption(OptionBuilderExt.create());


        // X AXIS LABEL
        OptionBuilderExt.withLongOpt(PARAMStrXAxisLabel);
        OptionBuilderExt.withDescription("Label for the chart's x-axis.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("STR");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        result.addOption(OptionBuilderExt.create());


        // Y AXIS LABEL
        OptionBuilderExt.withLongOpt(PARAMStrYAxisLabel);
        OptionBuilderExt.withDescription("Label for the chart's y-axis.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("STR");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        result.addOption(OptionBuilderExt.create());

        
        // AXIS LABEL FONT SIZE
        OptionBuilderExt.withLongOpt(PARAMStrAxisLabelFontSize);
        OptionBuilderExt.withDescription("The font size fo the axis labels.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLOAT");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault("0");
        result.addOption(OptionBuilderExt.create());

        
        // LEGEND KEY
        OptionBuilderExt.withLongOpt(PARAMStrLegendKey);
        OptionBuilderExt.withDescription("The legend key. Do not use to have no legend.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("STR");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        result.addOption(OptionBuilderExt.create());

        
        // BACKGROUND COLOR
        OptionBuilderExt.withLongOpt(PARAMStrBackgroundColor);
        // Integer.decode also accepts a # prefix, so #FF0000 and 0xFF0000 both give pure red.
        OptionBuilderExt.withDescription("The background color of the chart, in a format accepted by Integer.decode(String), such as 0xFFFFFF.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("COLOR");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        result.addOption(OptionBuilderExt.create());
        
        
        // GRIDLINE COLOR
        OptionBuilderExt.withLongOpt(PARAMStrGridlineColor);
        OptionBuilderExt.withDescription("The gridline color of the chart, in a format accepted by Integer.decode(String), such as 0xFFFFFF.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("COLOR");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        result.addOption(OptionBuilderExt.create());
        
        // SERIES COLOR
        OptionBuilderExt.withLongOpt(PARAMStrSeriesColor);
        OptionBuilderExt.withDescription("The color of the series line and shape in the chart, in a format accepted by Integer.decode(String), such as 0xFFFFFF.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("COLOR");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        result.addOption(OptionBuilderExt.create());
        
        // BIN INCREMENT
        OptionBuilderExt.withLongOpt(PARAMStrBinIncrement);
        OptionBuilderExt.withDescription("The increment/step value between each bin.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("INT");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(false);
        OptionBuilderExt.withDefault("1");
        result.addOption(OptionBuilderExt.create());
        
        return result;        
    }
    
    /**
     * Constructor
     */
    public OutBinGraph() {
        // Register the only input port, named In and typed List, in the inherited inPorts list;
        // getDefInPort returns this same port.
        inPort = new ModuleInputPort(this,"In",List.class);
        inPorts.add(inPort);
    }
    
    /**
     * Get a new config opts object
     * 
     * @return An OptionExt object with the config options
     */
    public OptionsExt getConfigOpts() {
        return makeConfigOpts();
    }
    
    /**
     * Set the config
     * 
     * @param config The config for this class
     */
    public void setConfig(Configuration config) {
        // Keep the configuration in the inherited field, then copy every key into the fields
        // runAlg uses.
        this.config = config;
        
        // Output file
        this.outFileStr = config.getString(OutBinGraph.PARAMStrOutFileStr,null);
        // getString returns null for a missing key unless the configuration is set to throw, and
        // new File(null) then throws NullPointerException.
        this.outFile = new File(config.getString(OutBinGraph.PARAMStrOutFileStr));   
        
        // Dimensions
        this.width = config.getInt(OutBinGraph.PARAMStrWidth);
        // getInt with no default throws NoSuchElementException for an absent key and
        // ConversionException for a non-integer value, so width and height must both be present.
        this.height = config.getInt(OutBinGraph.PARAMStrHeight);
        
        // Chart title
        this.chartTitle = config.getString(OutBinGraph.PARAMStrChartTitle,null);
        // Absent optional keys give null strings and 0 sizes; runAlg passes the null strings to
        // the BinGrapher setters unconditionally, unlike the colors.
        this.chartTitleFontSize = config.getFloat(OutBinGraph.PARAMStrChartTitleFontSize,0);
        
        // X axis label
        this.xAxisLabel = config.getString(OutBinGraph.PARAMStrXAxisLabel,null);
        
        // Y axis label
        this.yAxisLabel = config.getString(OutBinGraph.PARAMStrYAxisLabel,null);        
        
        // Axis label font sizes
        this.axisLabelFontSize = config.getFloat(OutBinGraph.PARAMStrAxisLabelFontSize,0);
        
        // Legend key
        this.legendKey = config.getString(OutBinGraph.PARAMStrLegendKey,null);
        
        // Background color
        this.backgroundColor = config.getString(OutBinGraph.PARAMStrBackgroundColor,null);
        
        // Gridline color
        this.gridlineColor = config.getString(OutBinGraph.PARAMStrGridlineColor,null);
        
        // Series color
        this.seriesColor = config.getString(OutBinGraph.PARAMStrSeriesColor,null);
        
        // Bin increments
        this.binIncrement = config.getInt(OutBinGraph.PARAMStrBinIncrement);
    }
    
    /**
     * Reset the state of the class
     */
    protected void resetState() {
    }
    

    /**
     * Run the module algorithm
     * 
     * @return True if successful
     */
    protected Boolean runAlg() throws ELLATECException {
        try {  
            // The port is typed only as List, so element types are not checked until the copy
            // below.
            List<Double> tempList =  (List<Double>) inPort.getData();
            List<Double> utilizations = Collections.checkedList(new ArrayList<Double>(),Double.class); // Allow only double objects
            // addAll into the checked list throws ClassCastException at the first element that is
            // not a Double, so a list of Integer values fails here before any chart is built.
            utilizations.addAll(tempList);
            BinGrapher bg = new BinGrapher(utilizations,binIncrement); 
            
            bg.setChartTitle(chartTitle);
            bg.setChartTitleFontSize(chartTitleFontSize);
            bg.setXAxisLabel(xAxisLabel);
            bg.setYAxisLabel(yAxisLabel);
            bg.setAxisLabelFontSize(axisLabelFontSize);
            bg.setSeriesKey(legendKey);
            // Colors are set only when configured. Color.decode turns 0xFFFFFF into white, and a
            // malformed string throws NumberFormatException, which the IOException handler below
            // does not catch.
            if(backgroundColor != null)
                bg.setBackgroundPaint(Color.decode(backgroundColor));
            if(gridlineColor != null)
                bg.setGridlinePaint(Color.decode(gridlineColor));
            if(seriesColor != null)
                bg.setSeriesPaint(Color.decode(seriesColor));
            
            bg.save(this.outFile,this.width,this.height);
            
        } catch (IOException e) {
            // The failure is logged at quiet level with the module's name and definition name, and
            // runAlg returns false without reaching checkOutputs.
            Debug.println("WARNING "+getName()+"("+getDefName()+") module threw an IOException while attempting to save data",Debug.quietLevel);
            e.printStackTrace();
            return false;
        }
        
        // Even after a successful save, the result is false if checkOutputs fails.
        if(!checkOutputs()) return false;

        return true;
    }
    
    public ModuleInputPort getDefInPort() {
        return inPort;
    }

    /**
     * The module produces no output, so there is no default output port.
     */
    public ModuleOutputPort getDefOutPort() {
        return null;
    }
    
}
