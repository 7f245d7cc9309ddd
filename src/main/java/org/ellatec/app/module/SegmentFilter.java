/*
 * Splits each sequence of an input dataset into straight-line pieces and keeps only the pieces
 * whose slope, R^2 and X-span fall inside optional inclusive bounds. Each kept piece is written to
 * a new dataset as its own named subsequence. runAlg reads the dataset from the input port, passes
 * it to segmentData to get segments per sequence key, passes those segments to filterSegments, and
 * sets the result on the output port. setConfig must run before runAlg, because it fills the
 * flags, bounds and parameter string that both steps read.
 */
package org.ellatec.app.module;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.segment.BottomUpMerge;
import org.ellatec.segment.DataPoint;
import org.ellatec.segment.Line;
import org.ellatec.segment.LineErrorR2;
import org.ellatec.segment.LineSegment;
import org.ellatec.segment.Segment;
import org.ellatec.segment.TopDownSplit;
import org.ellatec.util.constraint.AndConstraint;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.LessThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

/**
 * The algorithm name, error threshold and factories that segmentData uses are inherited, and this
 * class never assigns them.
 */
public class SegmentFilter extends SegmentCalcBase {
	
	/**
	 * Both ports carry a Dataset. They are created in the constructor and read and written only
	 * through these fields.
	 */
	protected ModuleInputPort inPort = null;
	protected ModuleOutputPort outPort = null;

	/**
	 * Constants (Strings):  Param Names  
	 */	
	// Parameter string
	public static final String PARAMStrSlopeDSName          = "segment.filter.dsname";	
	/**
	 * Each flag turns one test on or off. The matching min and max keys give inclusive bounds, and
	 * a key left unset means no limit on that side.
	 */
	public static final String PARAMStrSlopeFilterFlag     = "segment.filter.byslope";	
	public static final String PARAMStrSlopeMin            = "segment.filter.slope.min";	
	public static final String PARAMStrSlopeMax            = "segment.filter.slope.max";
	public static final String PARAMStrR2FilterFlag        = "segment.filter.byr2";	
	public static final String PARAMStrR2Min               = "segment.filter.r2.min";	
	public static final String PARAMStrR2Max               = "segment.filter.r2.max";	
	public static final String PARAMStrXSpanFilterFlag     = "segment.filter.byxspan";	
	public static final String PARAMStrXSpanMin            = "segment.filter.xspan.min";	
	public static final String PARAMStrXSpanMax            = "segment.filter.xspan.max";	

	/**
	 * Global Objects 
	 */
	protected String   dsName         = null;
	/**
	 * setConfig fills these fields. A null bound is open on that side, and a false flag skips its
	 * test whatever its bounds are.
	 */
	protected Boolean  filterSlope    = false;
	protected Double   slopeMin       = null;
	protected Double   slopeMax       = null;
	protected Boolean  filterR2       = false;
	protected Double   r2Min          = null;
	protected Double   r2Max          = null;
	protected Boolean  filterXSpan    = false;
	protected Double   xSpanMin       = null;
	protected Double   xSpanMax       = null;
	
	
	// Default constructor
	public SegmentFilter () {
		
		// The ports go into the inherited port lists and are also kept in fields, so runAlg and
		// the getDef methods use the same objects.
		inPort= new ModuleInputPort(this, "In", Dataset.class);
		inPorts.add(inPort);
		outPort= new ModuleOutputPort(this, "Out", Dataset.class);
		outPorts.add(outPort);		
	}	
	

	// Construct option set (for help/command line)
	@SuppressWarnings("rawtypes")
	public static OptionsExt makeConfigOpts(){

		// Each option is built with a run of static builder calls that ends in create(). The
		// attributes set in that run belong to that option, so the runs must not interleave.
		OptionsExt opts = new OptionsExt();
		
		// Value range constraints:  [0, 1] and >= 0
		Constraint conPosDec = new AndConstraint(new OrConstraint(new GreaterThanStrNumConstraint(0.0d), new EqualsStrNumConstraint(0.0d)),
				new OrConstraint(new LessThanStrNumConstraint(1.0d), new EqualsStrNumConstraint(1.0d)));		
		// Each constraint is strict, so equality is added with an OR to make the bounds inclusive.
		// conPosDec is used for the R^2 bounds and conDec for the X-span bounds. The slope bounds
		// get no constraint, so negative slopes are accepted.
		Constraint conDec = new OrConstraint(new GreaterThanStrNumConstraint(0.0d), new EqualsStrNumConstraint(0.0d));		
				
		// =========================
		// Output Dataset
		// =========================
		OptionBuilderExt.withLongOpt(PARAMStrSlopeDSName);
		OptionBuilderExt.withDescription("Name for output dataset of filtered segment sequences.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("NAME");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		opts.addOption(OptionBuilderExt.create());
		
		// =========================
		// Slope
		// =========================
		OptionBuilderExt.withLongOpt(PARAMStrSlopeFilterFlag);
		OptionBuilderExt.withDescription("Flag ('TRUE' OR 'FALSE') determining whether to filter segments based on slope.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("TRUE");			
		opts.addOption(OptionBuilderExt.create());
		
		// Default unbounded (infinite)
		OptionBuilderExt.withLongOpt(PARAMStrSlopeMin);
		OptionBuilderExt.withDescription("Minimum (inclusive) slope for segment filtering (applicable if parameter " 
				+ PARAMStrSlopeFilterFlag + " is TRUE).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DECIMAL");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		opts.addOption(OptionBuilderExt.create());	
		
		OptionBuilderExt.withLongOpt(PARAMStrSlopeMax);
		OptionBuilderExt.withDescription("Maximum (inclusive) slope for segment filtering (applicable if parameter " 
				+ PARAMStrSlopeFilterFlag + " is TRUE).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DECIMAL");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		opts.addOption(OptionBuilderExt.create());		
		
		// =========================
		// R^2
		// =========================
		OptionBuilderExt.withLongOpt(PARAMStrR2FilterFlag);
		OptionBuilderExt.withDescription("Flag ('TRUE' OR 'FALSE') determining whether to filter segments based on R^2 value.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");			
		opts.addOption(OptionBuilderExt.create());
		
		// Default unbounded (infinite)
		OptionBuilderExt.withLongOpt(PARAMStrR2Min);
		OptionBuilderExt.withDescription("Minimum (inclusive) R^2 for segment filtering (applicable if parameter " 
				+ PARAMStrR2FilterFlag + " is TRUE).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DECIMAL");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		// The R^2 that filterSegments compares is 1 minus a fit error, so a bound outside [0, 1]
		// is rejected when the option is validated.
		OptionBuilderExt.withConstraint(conPosDec);
		opts.addOption(OptionBuilderExt.create());	
		
		OptionBuilderExt.withLongOpt(PARAMStrR2Max);
		OptionBuilderExt.withDescription("Maximum (inclusive) R^2 for segment filtering (applicable if parameter " 
				+ PARAMStrR2FilterFlag + " is TRUE).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DECIMAL");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withConstraint(conPosDec);
		opts.addOption(OptionBuilderExt.create());		
		
		// =========================
		// Segment Length (X Span)
		// =========================
		OptionBuilderExt.withLongOpt(PARAMStrXSpanFilterFlag);
		OptionBuilderExt.withDescription("Flag ('TRUE' OR 'FALSE') determining whether to filter segments " +
				"based on X-span (length in X-dimension).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");			
		opts.addOption(OptionBuilderExt.create());
		
		// Default unbounded (infinite)
		OptionBuilderExt.withLongOpt(PARAMStrXSpanMin);
		OptionBuilderExt.withDescription("Minimum (inclusive) X-span for segment filtering (applicable if parameter " 
				+ PARAMStrXSpanFilterFlag + " is TRUE).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DECIMAL");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withConstraint(conDec);
		opts.addOption(OptionBuilderExt.create());	
		
		OptionBuilderExt.withLongOpt(PARAMStrXSpanMax);
		OptionBuilderExt.withDescription("Maximum (inclusive) X-span for segment filtering (applicable if parameter " 
				+ PARAMStrXSpanFilterFlag + " is TRUE).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DECIMAL");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withConstraint(conDec);
		opts.addOption(OptionBuilderExt.create());			

		return opts;
	}
	

	/**
	 * Get configuration parameters (added to those of SegmentCalcBase.getConfigOpts()).
	 */	
	@Override
	public OptionsExt getConfigOpts() {
		// The base set comes first and this module's filter options are added to it, so help and
		// validation cover both sets.
		OptionsExt opts = super.getConfigOpts();
		OptionsExt newOpts = makeConfigOpts();
		opts.addOptions(newOpts);
		return opts;
	} // getConfigOpts()
	

	/**
	 * Apply the configuration and build the parameter string.
	 * 
	 * @param config
	 */	
	@Override
	public void setConfig(Configuration config) {
		// The base configuration is applied first because its paramStr is extended below rather
		// than replaced.
		super.setConfig(config);

		this.config = config;
		
		this.paramStr = paramStr + Debug.newline() + Debug.getPrefix() + "Segment filtering parameters: ";

		// Slope
		this.dsName          = config.getString(PARAMStrSlopeDSName, null);
		// A missing flag reads as false and a missing bound as null, so an absent key turns a test
		// off or leaves one side of it open.
		this.filterSlope     = config.getBoolean(PARAMStrSlopeFilterFlag, false);
		this.slopeMin        = config.getDouble(PARAMStrSlopeMin, null);
		this.slopeMax        = config.getDouble(PARAMStrSlopeMax, null);
		
		// R2
		this.filterR2        = config.getBoolean(PARAMStrR2FilterFlag, false);
		this.r2Min           = config.getDouble(PARAMStrR2Min, null);
		this.r2Max           = config.getDouble(PARAMStrR2Max, null);
		
		// Segment Length
		this.filterXSpan     = config.getBoolean(PARAMStrXSpanFilterFlag, false);
		this.xSpanMin        = config.getDouble(PARAMStrXSpanMin, null);
		this.xSpanMax        = config.getDouble(PARAMStrXSpanMax, null);
		
		// Create list of filter ranges for parameter string
		if (this.filterSlope) {
			this.paramStr = this.paramStr + "Slope min = " + this.slopeMin + "; " +
					"Slope max = " + this.slopeMax + "; ";
		}

		if (this.filterR2) {
			this.paramStr = this.paramStr + "R^2 min = " + this.r2Min + "; " +
					"R^2 max = " + this.r2Max + "; ";
		}

		if (this.filterXSpan) {
			this.paramStr = this.paramStr + "X-span min = " + this.xSpanMin + "; " +
					"X-span max = " + this.xSpanMax + "; ";
		}
	} // setConfig()

	
	@Override
	protected void resetState(){
		// This class adds no state of its own to reset.
		super.resetState();
	}	
	
	/**
	 * Calculate the linear segments of each sequence in the dataset with the configured algorithm.
	 * 
	 * @param dataset
	 * @return map of sequence key to its segments
	 * @throws IOException 
	 * @throws ELLATECException if the algorithm is invalid
	 */	
	
	public Map<String, List<Segment>> segmentData(Dataset dataset) throws ELLATECException, IOException {
		Debug.println("Calculating and filtering (map score) linear segment subsequences.", Debug.normalLevel);
		Debug.println(this.paramStr, Debug.normalLevel);

		Map<String, List<Segment>> map_segments = null;

		/* Calculate segments for each S-T sequence in the dataset. */
		if (SegmentCalcOut.ALGORITHM_MERGE.equalsIgnoreCase(this.algorithm)) {
			BottomUpMerge merger = new BottomUpMerge(this.sFactory, this.pFactory);
			map_segments = merger.run(dataset, this.errorThreshold.doubleValue());}
		else if (SegmentCalcOut.ALGORITHM_SPLIT.equalsIgnoreCase(this.algorithm)) {
			TopDownSplit splitter = new TopDownSplit(this.sFactory, this.pFactory);
			map_segments = splitter.run(dataset, this.errorThreshold.doubleValue());
		}
		else {
			throw new ELLATECException("ERROR in SegmentFilter.segmentData: " + this.algorithm + " is an invalid segment algorithm.");
		}

		return map_segments;
	} // End of:  segmentData()

	
	/**
	 * Evaluates the filter criteria and returns a dataset containing only those segment
	 * subsequences that passed the evaluations (from segment start to end, inclusive).
	 * 
	 * @param segMap
	 * @param origDS
	 * @return filtered dataset
	 */	
	public Dataset filterSegments(Map<String, List<Segment>> segMap, Dataset origDS) {
		
		// The output is a fresh dataset, and the kept pieces are cut from the input sequences by
		// subSequence.
		Dataset filterDS = new Dataset();
		
		// Set dataset name
		if (this.dsName == null || this.dsName.length() == 0) {
			// An unset or empty name falls back to the input name plus a suffix; for example, an
			// input named "Run1" gives "Run1_Segments".
			String name = origDS.getName() + "_Segments";
			filterDS.setName(name);
		}
		else {
			filterDS.setName(this.dsName);
		}
		
		// Map Iterator
		for (Map.Entry<String, List<Segment>> segs : segMap.entrySet()) {			

			// Current segment
			String curKey          = segs.getKey();         
			// The segment map's key is used to find the original sequence, which the kept
			// subsequences are cut from below.
			Sequence curSeq        = origDS.getSequence(curKey);  
			
			// Set segment number
			Integer curSegNum = 1;
			
			// List Iterator
			for (Segment seg : segs.getValue()) {      
				
				// The tests need start and end points and a fitted line, which are read through
				// LineSegment.
				LineSegment curSeg = (LineSegment) seg;
				
				// Evaluation context
				Boolean filterFlag = true;   // False if fails filter
				// These stay null unless the segment has more than one point.
				DataPoint start    = null;
				DataPoint end      = null;
				Line line          = null;				

				// Calculate filtered parameters if segment has more than one point
				if (curSeg.getPoints().size() > 1) {

					// Each enabled test can only clear filterFlag and never set it back. A segment
					// therefore survives only if it passes every enabled test.
					start = curSeg.getStartPoint();
					end   = curSeg.getEndPoint();
					line  = curSeg.getLine();

					// Check line parameters and filtering flags (unset bound = unbounded)
					if (this.filterSlope && !((this.slopeMin == null || this.slopeMin <= line.getSlope())
							&& (this.slopeMax == null || line.getSlope() <= this.slopeMax))) {
						filterFlag = false;
					}

					// R^2 taken to be 1 minus the LineErrorR2 error
					LineErrorR2 r2Calc = new LineErrorR2();
					// The R^2 value is computed even when filterR2 is false. For example, a
					// LineErrorR2 error of 0.2 gives an R^2 of 0.8, which passes an r2Min of 0.75.
					Double r2 = 1.0 - r2Calc.getError(curSeg.getPoints(), line);

					if (this.filterR2 && !((this.r2Min == null || this.r2Min <= r2)
							&& (this.r2Max == null || r2 <= this.r2Max))) {
						filterFlag = false;					
					}

					// For example, a start X of 3 and an end X of 10 give a span of 7, which fails
					// an xSpanMax of 5.
					Double xspan = end.getX() - start.getX();
					
					if (this.filterXSpan && !((this.xSpanMin == null || this.xSpanMin <= xspan)
							&& (this.xSpanMax == null || xspan <= this.xSpanMax))) {
						filterFlag = false;					
					}
				}
				else {  // If only one data point, by definition fails filter
					// Segments with zero or one point are always dropped, even when every flag is
					// false.
					filterFlag = false;
				}

				// Save subsequence if meets filter
				if (filterFlag) {
					
					// The events held by the start and end points mark where the cut is made in
					// the original sequence.
					Event startEv = curSeg.getStartPoint().getEvent();
					Event endEv   = curSeg.getEndPoint().getEvent();
				
					Sequence curSubseq = curSeq.subSequence(startEv, endEv);
					// curSegNum counts every segment, rejected ones included, so a name gives the
					// segment's position. If segment 2 of "A" fails, the kept pieces are "A_Seg1"
					// and "A_Seg3".
					curSubseq.setName(curKey + "_Seg" + curSegNum);  
					
					try {
						// If the add fails because of a duplicate name or ID, only a warning is
						// logged. That piece is skipped and the loop goes on with the rest.
						filterDS.addSequence(curSubseq);
					} catch (ELLATECException e) {
						Debug.println("WARNING: Unexpected error (duplicate sequence name or ID) when attempting to add (sub)sequence \"" +
								curSubseq.getName() + "\" to filtered dataset in SegmentFilter module.", Debug.normalLevel);
					}
				}
				
				// Increment segment number
				curSegNum = curSegNum + 1;	
			} // End of:  List Iterator
		} // End of:  Map Iterator
		
		return filterDS;
	} // End of:  filterSegments()
	
	
	@Override
	protected Boolean runAlg() throws ELLATECException {

		// Check input port i/o status   
		if (!checkInputs()) {
			// If the inputs are not ready, the module returns false without running or setting the
			// output port.
			Debug.println("WARNING Cancelling execution of " + getName() + "(" + getDefName() + ") module.", Debug.quietLevel);
			return false;
		}

		try {
			// Calculate and filter segments
			Dataset ds = (Dataset) inPort.getData();			
			// The same input dataset both supplies the sequences to segment and serves as the
			// source that the kept subsequences are cut from.
			Dataset outData = filterSegments(segmentData(ds), ds);
			outPort.setData(outData);
		} catch (IOException e) {
			// An IOException or an ELLATECException, including the one for an invalid algorithm
			// name, is logged with its stack trace. The module then returns false, leaving the
			// output port unset.
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw an IOException while attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;			
		} catch (ELLATECException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw a ELLATECException while attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}

		// Validate module outputs
		if (!checkOutputs())
			return false;

		// The module reports success only after the output check has passed.
		return true;
	}
	
	/**
	 * The default ports are the In and Out ports created in the constructor.
	 */
	@Override
	public ModuleInputPort           getDefInPort       ()                   { return inPort; }		

	@Override
	public ModuleOutputPort          getDefOutPort       ()                  { return outPort; }		

}  // End of:  SegmentFilter.java
