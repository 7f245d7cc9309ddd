package org.ellatec.app.module;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.config.ConfigHelper;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.segment.DataPointFactory;
import org.ellatec.segment.DataPointFactoryImpl;
import org.ellatec.segment.SegmentFactory;
import org.ellatec.segment.SegmentFactoryLineR2;
import org.ellatec.segment.SegmentFactoryLineSSE;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsConstraint;
import org.ellatec.util.constraint.OrConstraint;

/**
 * Base class for segmentation calculations, with common configuration options making. Keeps
 * parameter variables; does not make segments (derived classes will use these parameters in doing
 * that).
 */
public abstract class SegmentCalcBase extends AbstractDataModule {

	/**
	 * Events which will become data points. To use all events, set the
	 * PARAMPointsAllEventsFlag flag, which overrides this list.
	 */
	public static final String PARAMPointsEvents = "segment.points.events";
	/**
	 * When this flag is true, initFactories ignores the points list and makes every event a data
	 * point.
	 */
	public static final String PARAMPointsAllEventsFlag = "segment.points.use_all_events";

	/**
	 * Events which will count toward the x-value in a sequence of Events. If nothing is selected,
	 * only points themselves count toward x value. Also has a "use all" flag for counting every
	 * event toward the x-value.
	 */
	public static final String PARAMXvalueEvents = "segment.xvalue.events";
	/**
	 * This flag is consulted only when the points list is in effect, i.e. the points list is
	 * non-null and the points flag is false.
	 */
	public static final String PARAMXvalueAllEventsFlag = "segment.xvalue.use_all_events";

	/** Algorithm name. */
	public static final String PARAMAlgorithm = "segment.algorithm";

	/** Error metric name. */
	public static final String PARAMErrorMetric = "segment.error.metric";

	/** Error threshold. */
	public static final String PARAMErrorThreshold = "segment.error.threshold";

	/**
	 * Unique key for event metadata (to get value for Y when creating data points from a sequence).
	 */
	public static final String PARAMYvalueKey = "segment.yvalue.key";

	
	// --------------------
	// Variables from config.
	// --------------------
		
	
	/**
	 * Events to become data points, represented by a list of their event marks. To include all
	 * events just set the "use all events" flag.
	 * 
	 * Note: If null, then all events can be data points.
	 */
	protected List<String> pointsEvents = null;

	
	/**
	 * Flag to use all Events as points (overrides above event list).
	 */
	protected Boolean pointsAllEventsFlag = false;

	
	/**
	 * Additional events which count toward an Event's X-value in a sequence (these are all
	 * non-data point elements of the alphabet) when creating data points from a sequence of Events.
	 * If null, points themselves should be the only sequence elements which count toward X.
	 */
	protected List<String> xvalueEvents = null;
	
	
	/**
	 * Flag to use all Events in X-value calculation (overrides above event list).
	 */
	protected Boolean xvalueAllEventsFlag = false;


	/** Segmentation algorithm. */
	protected String algorithm = null;

	
	/** Segmentation error metric. */
	protected String errorMetric = null;

	
	/** Segmentation error threshold. */
	protected Double errorThreshold = null;

	
	/** Event metadata to use for Y-value when creating data points from sequences. */
	protected String yvalueKey = null;

	
	/** 
	 * Error metric: sum of squared errors.
	 */
	protected static String ERROR_METRIC_SSE = "sse";		
	
	
	/**
	 * Error metric: R^2. 
	 */
	protected static String ERROR_METRIC_R2 = "r2";		
	

	/**
	 * Algorithm name 1: Bottom-up piecewise approximation merge algorithm.
	 */
	protected static String ALGORITHM_MERGE = "merge";

	
	/**
	 * Algorithm name 2: Top-down piecewise approximation split algorithm.
	 */
	protected static String ALGORITHM_SPLIT = "split";
	

	// --------------------
	// Variables for helping internal functions, etc.
	// --------------------


	SegmentFactory sFactory = null;
	/**
	 * Both factories stay null until initFactories succeeds; resetState is what normally calls it.
	 */
	DataPointFactory pFactory = null;
	
	/**
	 * Rebuilt from scratch by each setConfig call and printed at the start of segmentData.
	 */
	protected String paramStr = null;		// for printing information about which parameters are being used


	// --------------------
	// CONFIGURATION
	// --------------------

	/**
	 * Makes the configuration options common to all segmentation calculations, with default values
	 * where appropriate.
	 * 
	 * @return Common configuration options with default values.
	 */
	public static OptionsExt makeConfigOpts() {
		// Returns a fresh set on every call, so callers may add options to it without changing
		// later results.
		OptionsExt options = new OptionsExt();

		OptionBuilderExt.withLongOpt( SegmentCalcBase.PARAMPointsEvents );
		OptionBuilderExt.withDescription( "Which events to include as data points." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "LIST" );
		OptionBuilderExt.isRequired( false );					// value may be empty to indicate "all"
		OptionBuilderExt.isPrimary( true );
		options.addOption( OptionBuilderExt.create() );
	
		OptionBuilderExt.withLongOpt( SegmentCalcBase.PARAMPointsAllEventsFlag );
		OptionBuilderExt.withDescription( "Flag ('TRUE' OR 'FALSE') determining whether to use all events as data points (OVERRIDES " + SegmentCalcBase.PARAMPointsEvents + " list)." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "FLAG" );
		// Required but defaulted to FALSE, so an unset flag reads as false.
		OptionBuilderExt.isRequired( true );					
		OptionBuilderExt.isPrimary( true );
		OptionBuilderExt.withDefault( "FALSE" );
		options.addOption( OptionBuilderExt.create() );

		OptionBuilderExt.withLongOpt( SegmentCalcBase.PARAMXvalueEvents );
		OptionBuilderExt.withDescription( "Which events to count toward the x-value when creating data points from a sequence." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "LIST" );
		OptionBuilderExt.isRequired( false );					// value may be empty when points are the only things counting toward a point's x-value
		OptionBuilderExt.isPrimary( true );
		options.addOption( OptionBuilderExt.create() );

		OptionBuilderExt.withLongOpt( SegmentCalcBase.PARAMXvalueAllEventsFlag );
		OptionBuilderExt.withDescription( "Flag ('TRUE' OR 'FALSE') determining whether to use all events to count toward the x-value when creating data points (OVERRIDES " + SegmentCalcBase.PARAMXvalueEvents + " list)." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "FLAG" );
		OptionBuilderExt.isRequired( true );					
		OptionBuilderExt.isPrimary( true );
		OptionBuilderExt.withDefault( "FALSE" );
		options.addOption( OptionBuilderExt.create() );

		OptionBuilderExt.withLongOpt( SegmentCalcBase.PARAMAlgorithm );
		OptionBuilderExt.withDescription( "The algorithm (bottom up merge or top down split) to run. (ALG = '" + SegmentCalcBase.ALGORITHM_MERGE + "' OR '" + SegmentCalcBase.ALGORITHM_SPLIT + "')" );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "ALG" );
		// Only the two algorithm names are accepted here; segmentData throws for any other value
		// that gets through.
		Constraint<String> conAlg = new OrConstraint<String>(new EqualsConstraint( SegmentCalcBase.ALGORITHM_MERGE ), new EqualsConstraint( SegmentCalcBase.ALGORITHM_SPLIT ) );
		OptionBuilderExt.isRequired( true );					
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault( SegmentCalcBase.ALGORITHM_MERGE );
		OptionBuilderExt.withConstraint( conAlg );
		options.addOption( OptionBuilderExt.create() );

		OptionBuilderExt.withLongOpt( SegmentCalcBase.PARAMErrorMetric );
		OptionBuilderExt.withDescription( "The metric to use when calculating the error of a segment. (FUNCTION = '" + SegmentCalcBase.ERROR_METRIC_SSE + "' OR '" + SegmentCalcBase.ERROR_METRIC_R2 + "')" );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "FUNCTION" );
		// Only the two metric names are accepted here; initFactories throws for any other value
		// that gets through.
		Constraint<String> conErrorMetric = new OrConstraint<String>(new EqualsConstraint( SegmentCalcBase.ERROR_METRIC_SSE ), new EqualsConstraint( SegmentCalcBase.ERROR_METRIC_R2 ) );
		OptionBuilderExt.isRequired( true );					
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault( SegmentCalcBase.ERROR_METRIC_SSE );
		OptionBuilderExt.withConstraint( conErrorMetric );
		options.addOption( OptionBuilderExt.create() );

		// No default here, so the threshold must come from the configuration; a missing value
		// leaves errorThreshold null.
		OptionBuilderExt.withLongOpt( SegmentCalcBase.PARAMErrorThreshold );
		OptionBuilderExt.withDescription( "Error threshold: every segment will have an error less than or equal to this maximum error." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "MAX_ERROR" );
		OptionBuilderExt.isRequired( true );					
		OptionBuilderExt.isPrimary( true );
		options.addOption( OptionBuilderExt.create() );

		OptionBuilderExt.withLongOpt( SegmentCalcBase.PARAMYvalueKey );
		OptionBuilderExt.withDescription( "Event metadata (identified by key string) to use for the Y-value of a data point." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "KEY" );
		OptionBuilderExt.isRequired( true );					
		OptionBuilderExt.isPrimary( true );
		options.addOption( OptionBuilderExt.create() );

		return options;
	}

	
	/**
	 * Returns the common segmentation configuration options.
	 */
	@Override
	public OptionsExt getConfigOpts() { 
		// Static builder, so each call gets a separate options object that SegmentCalcOut can
		// extend.
		return SegmentCalcBase.makeConfigOpts();
	}

	
	/**
	 * Sets segmentation parameters from the configuration.
	 * @see org.ellatec.common.AbstractDataModule#setConfig(org.apache.commons.configuration.Configuration)
	 */
	@Override
	public void setConfig(Configuration config) {
		this.config = config;

		// Reassigned rather than appended to, so repeated setConfig calls do not pile up text.
		paramStr = "Linear segmentation parameters: ";

		// Set events to segment.
		pointsEvents = config.getList( SegmentCalcBase.PARAMPointsEvents, null );
		// An empty list becomes null, because initFactories treats only null (or the all-events
		// flag) as "every event is a point".
		if ( ConfigHelper.isEmpty( pointsEvents ) ) {
			pointsEvents = null;
		}
		
		// Defaults to false when the key is absent, which matches the option default.
		pointsAllEventsFlag = config.getBoolean( SegmentCalcBase.PARAMPointsAllEventsFlag, false );
		
		xvalueEvents = config.getList( SegmentCalcBase.PARAMXvalueEvents, null );
		// Same normalization as the points list: an empty x-value list becomes null, meaning only
		// points count toward x.
		if ( ConfigHelper.isEmpty( xvalueEvents ) ) {	
			xvalueEvents = null;
		}

		xvalueAllEventsFlag = config.getBoolean( SegmentCalcBase.PARAMXvalueAllEventsFlag, false );
			
		// Set algorithm and error metric used during segmentation.
		algorithm = config.getString( SegmentCalcBase.PARAMAlgorithm, null );
		// Not validated here; initFactories rejects an unknown metric when the factories are
		// rebuilt.
		errorMetric = config.getString( SegmentCalcBase.PARAMErrorMetric, null );

		// Set the error threshold during segmentation.
		errorThreshold = config.getDouble( SegmentCalcBase.PARAMErrorThreshold, null );
	
		// Set event metadata key to use a data point's Y-value.
		yvalueKey = config.getString( SegmentCalcBase.PARAMYvalueKey, null );

		// Reset parameter string with updated values.
		paramStr += "Algorithm = " + algorithm + "; " +
			"Error metric = " + errorMetric + "; " +
			"Error threshold = " + errorThreshold + "; " +
			"Y-value metadata key = " + yvalueKey + "; ";
	}

	
	// --------------------
	// "MANAGEMENT" functions
	// --------------------

	
	/**
	 * Resets state by reinitializing the segment and data point factories.
	 */
	@Override
	protected void resetState() {
		// A failure is only logged, so the factories keep whatever values they had before, which
		// is null if they were never built.
		try {
			initFactories();
		} catch ( ELLATECException e ) {
			Debug.println( "WARNING: SegmentCalcBase was unable to initialize factories (for line sgements and data points): " + e.getMessage(), Debug.normalLevel );
		}
	}

	
	/**
	 * Creates the segment factory (from the error metric) and the data point factory (from the
	 * point and x-value event settings).
	 * 
	 * @throws ELLATECException if the error metric is invalid.
	 */
	public void initFactories() throws ELLATECException {
		// Initialize the segment factory.
		if ( SegmentCalcBase.ERROR_METRIC_SSE.equalsIgnoreCase( errorMetric ) ) {
			// The match ignores case, so "SSE" works too; a null metric matches neither branch and
			// reaches the throw.
			sFactory = new SegmentFactoryLineSSE();
		} else if ( SegmentCalcBase.ERROR_METRIC_R2.equalsIgnoreCase( errorMetric ) ) {
			sFactory = new SegmentFactoryLineR2();
		} else {
			// The metric is checked before the point factory is built, so an invalid metric leaves
			// both factories unchanged.
			throw new ELLATECException( "ERROR in SegmentCalcBase.initFactories(): " + errorMetric + " is an invalid error metric." );
		}
		
		// Initialize the data point factory.
		if ( pointsAllEventsFlag || pointsEvents == null ) {		// no point ID's specified or all point ID's flag true --> all events are data points
			// Both x-value settings are ignored in this branch. In the other branches the lists
			// are copied into new HashSets, so duplicate marks collapse.
			pFactory = new DataPointFactoryImpl( yvalueKey );

		} else {
			// "Points" elements specified. Arguments to DataPointFactoryImpl depend on circumstances.
			if ( xvalueAllEventsFlag ) { 
				// "Use all X value items" flag set --> no need to concern ourselves with an exhaustive list of a point's items.
				pFactory = new DataPointFactoryImpl( new HashSet<String>( pointsEvents ), true, yvalueKey );
			} else if ( xvalueEvents == null || xvalueEvents.isEmpty() ) {
				// No X value items specified, so just pass points list and false-for-"include all" flag.
				pFactory = new DataPointFactoryImpl( new HashSet<String>( pointsEvents ), false, yvalueKey );
			} else {
				// Points elements and X-value items both specified --> pass the whole shebang to factory. 
				pFactory = new DataPointFactoryImpl( new HashSet<String>( pointsEvents ), new HashSet<String>( xvalueEvents ), yvalueKey );
			}
		}
	}

}
