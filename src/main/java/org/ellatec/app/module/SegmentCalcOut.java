package org.ellatec.app.module;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.ConfigHelper;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.segment.BottomUpMerge;
import org.ellatec.segment.Segment;
import org.ellatec.segment.SegmentUtils;
import org.ellatec.segment.TopDownSplit;

/**
 * Takes the Dataset in its input and performs a piecewise linear approximation (using either the
 * bottom-up merge algorithm or the top-down split algorithm) such that the approximation of each
 * subsequence of the Dataset has an error less than an externally specified threshold.
 * 
 * The results are written to file and, optionally, charted.
 */
public class SegmentCalcOut extends SegmentCalcBase {
	
	/** Input port holding the Dataset to segment. */
	protected ModuleInputPort inPort;


	// --------------------
	// Variables from config.
	// --------------------


	/**
	 * Charts flag and parameters for generating/saving segmentation chart files.
	 */
	public static final String PARAMChartsFlag = "segment.charts.include";
	/**
	 * The base name and directory are read only when the charts flag is true; otherwise both stay
	 * null.
	 */
	public static final String PARAMChartsBase = "segment.charts.basefilename";
	public static final String PARAMChartsDirectory = "segment.charts.directory";
	
	
	/** Segmentation results filename. */
	public static final String PARAMOutFileStr = "segment.out.filename";

	
	/** Parameters for formatting the string (CSV) output. */
	public static final String PARAMColDelimiter = "segment.out.col_delim";
	public static final String PARAMEventDelimiter = "segment.out.event_delim";
	public static final String PARAMItemDelimiter = "segment.out.item_delim";
	/**
	 * This flag controls whether the mark delimiter and mark keys are read at all.
	 */
	public static final String PARAMIncludeMarks = "segment.out.includemarks";
	public static final String PARAMMarkDelimiter = "segment.out.mark_delim";
	public static final String PARAMMarkKeys = "segment.out.mark_keys";
	/**
	 * This flag controls whether the metadata delimiter and metadata keys are read at all.
	 */
	public static final String PARAMIncludeMeta = "segment.out.includemeta";
	public static final String PARAMMetaDelimiter = "segment.out.meta_delim";
	public static final String PARAMMetaKeys = "segment.out.meta_keys";
	/**
	 * An absent value becomes an empty pattern, which formats every timestamp as an empty string.
	 */
	public static final String PARAMDateFormat = "segment.out.date_format";


	/**
	 * Base filename for segmentation charts. 
	 */
	protected String chartsBase = null;

	/**
	 * Directory for segmentation charts (null if charts are not made).
	 */
	protected String chartsDirectory = null;
	
	/**
	 * Filename for file to which to print segmentation results.
	 */
	protected String outFileStr = null;

	/**
	 * Sequence file format parameters for delimiters.
	 */
	protected String colDelimiter = null;
	protected String eventDelimiter = null;
	protected String itemDelimiter = null;
	/**
	 * The mark and metadata fields below stay null when their include flag is false.
	 */
	protected String markDelimiter = null;
	protected String[] markKeys = null;
	protected String metadataDelimiter = null;
	protected String[] metadataKeys = null;

	
	/**
	 * Format for outputting timestamp of Events (if empty, then don't include).
	 */
	protected DateFormat dateFormat = null;		


	// --------------------
	// CONFIGURATION
	// --------------------

	/**
	 * Makes the configuration options common to this implementation of segmentation calculations with
	 * default values where appropriate.
	 * 
	 * @return Common configuration options with default values.
	 */
	public static OptionsExt makeConfigOpts() {
		// These options hold only the output settings; getConfigOpts merges them with the common
		// segmentation options.
		OptionsExt options = new OptionsExt();

		// Determine whether to output charts of the segmentation.
		OptionBuilderExt.withLongOpt( PARAMChartsFlag );
		OptionBuilderExt.withDescription( "Flag ('TRUE' or 'FALSE') whether to create and output charts of the data points and segments." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "FLAG" );
		// Required but defaulted to FALSE, so charts are off unless they are asked for.
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( true );
		OptionBuilderExt.withDefault( "FALSE" );
		options.addOption( OptionBuilderExt.create() );
		
		// Base filename for charts.
		OptionBuilderExt.withLongOpt( PARAMChartsBase );
		OptionBuilderExt.withDescription( "The base string for every chart filename." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "STRING" );
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault( "chart" );
		options.addOption( OptionBuilderExt.create() );

		// Directory in which to save charts.
		OptionBuilderExt.withLongOpt( PARAMChartsDirectory );
		OptionBuilderExt.withDescription( "The subdirectory to use for output charts." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "DIR" );
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault( "charts" );
		options.addOption( OptionBuilderExt.create() );

		// Filename for segment sequence data.
		OptionBuilderExt.withLongOpt( PARAMOutFileStr );
		OptionBuilderExt.withDescription( "The name of the file to which to write segment subsequence data." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "FILENAME" );
		OptionBuilderExt.isRequired( true );					
		OptionBuilderExt.isPrimary( true );
		OptionBuilderExt.withDefault( "results_segment_seq.csv" );
		options.addOption( OptionBuilderExt.create() );

		// Column delimiter (the comma for CSV).
		OptionBuilderExt.withLongOpt( PARAMColDelimiter );
		OptionBuilderExt.withDescription( "Delimiter between columns in output file (separating Sequence, name, and its metadata)." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "DELIMITER" );
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault( "," );
		options.addOption( OptionBuilderExt.create() );

		// Event delimiter (separates Events within an Event sequence).
		OptionBuilderExt.withLongOpt( PARAMEventDelimiter );
		OptionBuilderExt.withDescription( "Delimiter between events in a sequence string (in output file)." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "DELIMITER" );
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault( ";" );
		options.addOption( OptionBuilderExt.create() );

		// Item delimiter (separates items within an Event string).
		OptionBuilderExt.withLongOpt( PARAMItemDelimiter );
		OptionBuilderExt.withDescription( "Delimiter between items in an event string (in output file)." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "DELIMITER" );
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault( ":" );
		options.addOption( OptionBuilderExt.create() );

		// Include marks in Item string (name and value).
		OptionBuilderExt.withLongOpt( PARAMIncludeMarks );
		OptionBuilderExt.withDescription( "Flag ('TRUE' or 'FALSE') whether to include marks in item value string (in output file)." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "FLAG" );
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault( "FALSE" );
		options.addOption( OptionBuilderExt.create() );

		// Mark delimiter (separates name/value and marks which follow).
		OptionBuilderExt.withLongOpt( PARAMMarkDelimiter );
		OptionBuilderExt.withDescription( "Delimiter between Item name/value (base string) and markup string(s) (in output file)." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "DELIMITER" );
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault( "-" );
		options.addOption( OptionBuilderExt.create() );

		// Specifies which marks to include.
		OptionBuilderExt.withLongOpt( PARAMMarkKeys );
		OptionBuilderExt.withDescription( "The key strings indicating which marks to include for items in the sequence string (in output file)." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "KEYS" );
		// Optional with no default; an absent or empty key list is stored as null in setConfig.
		OptionBuilderExt.isRequired( false );
		OptionBuilderExt.isPrimary( false );
		options.addOption( OptionBuilderExt.create() );

		// Include metadata in Item string (name and value).
		OptionBuilderExt.withLongOpt( PARAMIncludeMeta );
		OptionBuilderExt.withDescription( "Flag ('TRUE' or 'FALSE') whether to include item metadata (in output file)." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "FLAG" );
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault( "FALSE" );
		options.addOption( OptionBuilderExt.create() );

		// Metadata delimiter.
		OptionBuilderExt.withLongOpt( PARAMMetaDelimiter );
		OptionBuilderExt.withDescription( "Delimiter between pieces of Metadata in sequence string (in output file)." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "DELIMITER" );
		// Not required, but it still falls back to "|" when metadata is included without a
		// delimiter.
		OptionBuilderExt.isRequired( false );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault( "|" );
		options.addOption( OptionBuilderExt.create() );

		// Keys indicating what kind of metadata to include in output file.
		OptionBuilderExt.withLongOpt( PARAMMetaKeys );
		OptionBuilderExt.withDescription( "The key strings indicating which item metadata to include for items in the sequence string (in output file)." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "KEYS" );
		OptionBuilderExt.isRequired( false );
		OptionBuilderExt.isPrimary( false );
		options.addOption( OptionBuilderExt.create() );

		// Date format.
		OptionBuilderExt.withLongOpt( PARAMDateFormat );
		OptionBuilderExt.withDescription( "How to display the timestamp of an Event, including start and end delimiters. If empty, will not output timestamp." );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName( "DATE_FORMAT" );
		// Optional; setConfig passes an empty pattern when this is absent.
		OptionBuilderExt.isRequired( false );					
		OptionBuilderExt.isPrimary( false );
		options.addOption( OptionBuilderExt.create() );

		return options;
	}

	
	/**
	 * Initializes names and types for ports.
	 */
	public SegmentCalcOut() {
		// The single input port, typed to Dataset; runAlg reads the data from it.
		inPort = new ModuleInputPort( this, "In", Dataset.class ); 
		inPorts.add( inPort );
	}


	/**
	 * Returns the common segmentation options together with the output options of this class.
	 * 
	 * @see SegmentCalcBase#getConfigOpts()
	 */
	@Override
	public OptionsExt getConfigOpts() {
		// The base class builds a new set on each call, so adding the output options here does not
		// alter the base options.
		OptionsExt opts = super.getConfigOpts();
		opts.addOptions( makeConfigOpts() );
		return opts;
	}

	
	/**
	 * Use config options to find output filename and segmentation parameters.
	 * 
	 * @see org.ellatec.app.module.SegmentCalcBase#setConfig(org.apache.commons.configuration.Configuration)
	 */
	@Override
	public void setConfig(Configuration config) {
		// Calls the base first, so the common parameters and paramStr are current before the
		// output settings are read.
		super.setConfig( config ) ;
		this.config = config;

		// Set filenames for results.
		chartsBase = null;
		// Both values are cleared before the flag check, so a previous configuration's values
		// cannot survive when charts are now off. A null directory is what turns charts off in
		// segmentData.
		chartsDirectory = null;
		if ( config.getBoolean( SegmentCalcOut.PARAMChartsFlag, false ) ) {
			chartsBase = config.getString( SegmentCalcOut.PARAMChartsBase, null );
			chartsDirectory = config.getString( SegmentCalcOut.PARAMChartsDirectory, null );
		} 
		outFileStr = config.getString( SegmentCalcOut.PARAMOutFileStr, null );
		
		// Set format for sequence-like output.
		colDelimiter = config.getString( SegmentCalcOut.PARAMColDelimiter, null );
		eventDelimiter = config.getString( SegmentCalcOut.PARAMEventDelimiter, null );
		itemDelimiter = config.getString( SegmentCalcOut.PARAMItemDelimiter, null );
		// Cleared first for the same reason: with marks excluded, both mark values must be null.
		markDelimiter = null;
		markKeys = null;
		if ( config.getBoolean( SegmentCalcOut.PARAMIncludeMarks, false ) ) {
			markDelimiter = config.getString( SegmentCalcOut.PARAMMarkDelimiter, null );
			markKeys = config.getStringArray( SegmentCalcOut.PARAMMarkKeys );
			// An empty key array is stored as null, the same as when marks are excluded.
			if ( ConfigHelper.isEmpty( markKeys ) ) {
				markKeys = null;
			}
		} 
		// Cleared first so that with metadata excluded, both metadata values are null.
		metadataDelimiter = null;
		metadataKeys = null;
		if ( config.getBoolean( SegmentCalcOut.PARAMIncludeMeta, false ) ) {
			metadataDelimiter = config.getString( SegmentCalcOut.PARAMMetaDelimiter, null );
			metadataKeys = config.getStringArray( SegmentCalcOut.PARAMMetaKeys );
			// An empty metadata key array is stored as null.
			if ( ConfigHelper.isEmpty( metadataKeys ) ) {
				metadataKeys = null;
			}
		} 
		// Never null after setConfig. An empty pattern yields empty timestamps, and an invalid
		// pattern makes SimpleDateFormat throw IllegalArgumentException out of setConfig.
		dateFormat = new SimpleDateFormat( config.getString( SegmentCalcOut.PARAMDateFormat, "" ) );
	}

	
	/**
	 * Resets local state.
	 */
	@Override
	protected void resetState() {
		// Only the base reset is needed; it rebuilds both factories from the current
		// configuration.
		super.resetState();
	}

	
	// --------------------
	// Segment (main) functions.
	// --------------------

	/**
	 * Segments the given Dataset with the configured algorithm, writes the segments to the output
	 * file and, if a charts directory is set, saves charts of them.
	 * 
	 * @param dataset The structured data to segment.
	 * 
	 * @throws ELLATECException if the algorithm is invalid.
	 * @throws IOException
	 */
	public void segmentData(Dataset dataset) throws ELLATECException, IOException {
		// Create linear segments.
		Debug.println( "Calculating (map score) linear segments.", Debug.normalLevel );
		Debug.println( paramStr, Debug.normalLevel );									// print the basic parameter settings for this algorithm run
		Map<String, List<Segment>> map_segments = null;
		// The name comparison ignores case; a null algorithm matches neither branch and throws.
		if ( SegmentCalcBase.ALGORITHM_MERGE.equalsIgnoreCase(this.algorithm) ) {
			// The factories are whatever the last successful initFactories left, so they may be
			// null if it never succeeded.
			BottomUpMerge merger = new BottomUpMerge( sFactory, pFactory );
			map_segments = merger.run( dataset, this.errorThreshold ); 
		} else if ( SegmentCalcBase.ALGORITHM_SPLIT.equalsIgnoreCase(this.algorithm) ) {
			TopDownSplit splitter = new TopDownSplit( sFactory, pFactory);
			map_segments = splitter.run( dataset, this.errorThreshold ); 
		} else {
			// Thrown before anything is written, so an invalid algorithm produces no output file
			// and no charts.
			throw new ELLATECException("ERROR in SegmentCalc.segmentData: " + this.algorithm + " is an invalid segment algorithm." );
		}

		// Print segmentation information.
		Debug.println( "Saving segments to file: \"" + outFileStr + "\".", Debug.normalLevel );
		// The results file is written before any charts are made. Delimiters and keys that were
		// disabled are passed through as null.
		SegmentUtils.toFile( outFileStr, map_segments, dataset, colDelimiter, eventDelimiter, itemDelimiter, dateFormat, markDelimiter, markKeys, metadataDelimiter, metadataKeys );
		
		// Null unless the charts flag was true when the configuration was set.
		if ( chartsDirectory != null ) {
			Debug.println( "Saving charts to directory: \"" + chartsDirectory + "\".", Debug.normalLevel );
			SegmentUtils.makeCharts( map_segments, chartsDirectory );
		}

	}		// segmentData()

	
	/**
	 * Runs this algorithm on the Dataset in the input port.
	 */
	@Override
	protected Boolean runAlg() throws ELLATECException {
		// With failed input checks, the module returns false without segmenting.
		if (!checkInputs()) {
			Debug.println("WARNING Cancelling execution of " + getName() + "("
					+ getDefName() + ") module.", Debug.quietLevel);
			return false;
		}
		
		// Both checked exceptions are logged and turned into a false result instead of being
		// propagated.
		try {
			// Calculate segments and output them to file.
			Dataset ds = (Dataset)inPort.getData();
			segmentData(ds);
		} catch (IOException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw an IOException while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		} catch (ELLATECException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw a ELLATECException while attempting to analyze data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}
		
		// Output checks run only after the file (and any charts) have been written.
		if (!checkOutputs()) {
			return false;
		}
		
		return true;
	}	// runAlg()


	/**
	 * Returns the input port.
	 */
	@Override
	public ModuleInputPort getDefInPort() {
		return inPort;
	}

	
	/**
	 * This module has no output port.
	 */
	@Override
	public ModuleOutputPort getDefOutPort() {
		// Null because this module writes to files and has no output port.
		return null;
	}
	
}
