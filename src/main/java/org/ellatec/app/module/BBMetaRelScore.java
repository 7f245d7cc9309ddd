/*
 * Reads a Dataset from the input port, computes relevance scores for items or topics over a window
 * of preceding actions with RelevanceScore, and can mark items high or low relevance by a fixed
 * threshold or by the sequence average. It can then append those marks to item values before
 * passing the Dataset to the output port. makeConfigOpts declares the accepted options, and
 * setConfig copies them into fields and builds a summary string. transformData depends on
 * setConfig having run first, either directly or through its two-argument overload. runAlg wraps
 * transformData with input and output checks and turns its exceptions into a false result.
 */
package org.ellatec.app.module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.ellatec.bettysbrain.util.action.RelevanceScore;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.ConfigHelper;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsConstraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

/**
 * The protected fields below are filled only by setConfig and read by transformData, so they keep
 * their values from one run to the next.
 */
public class BBMetaRelScore extends AbstractDataModule {

	protected ModuleInputPort inPort;		// input port definition
	protected ModuleOutputPort outPort;		// output port definition

	/**
	 * These keys are used both to declare options in makeConfigOpts and to read values in
	 * setConfig, so renaming one changes what configuration files must contain.
	 */
	public static final String PARAMStrRelevanceType = "meta.bb.relscore.type"; 				//type of related object to use
	public static final String PARAMStrRelMetaKey = "meta.bb.relscore.meta_key"; 					//key for relevance score metadata
	public static final String PARAMStrWindow = "meta.bb.relscore.window"; 							//window to use in determining relevance score
	public static final String PARAMStrRelMarkKey = "meta.bb.relscore.mark_key"; 					//key for relevance score mark
	public static final String PARAMStrMax = "meta.bb.relscore.max";								//max relevance score
	public static final String PARAMStrMarkThreshFlag = "meta.bb.relscore.setmark_bythresh"; 		//flag whether to mark items by threshold
	public static final String PARAMStrMarkAvgThreshFlag = "meta.bb.relscore.setmark_byavgthresh"; 	//flag whether to mark items by average threshold
	public static final String PARAMStrApplyMarkFlag = "meta.bb.relscore.applymark"; 				//flag whether to apply marks to items
	public static final String PARAMStrMarkHi = "meta.bb.relscore.mark_hi_suffix"; 					//suffix to mark relevant item with
	public static final String PARAMStrMarkLo = "meta.bb.relscore.mark_lo_suffix"; 					//suffix to mark irrelevant item with
	public static final String PARAMStrMarkThresh = "meta.bb.relscore.mark_thresh"; 				//HI/LO threshold value
	public static final String PARAMStrMarkDelim = "meta.bb.relscore.mark_delim"; 					//string to use as delim for item and mark
	public static final String PARAMStrSeqMetaKey = "meta.bb.relscore.seq_meta_key"; 				//key string for the metadata 	(i.e. average relevance score)
	public static final String PARAMStrItems = "meta.bb.relscore.items"; 							//list of item types (value string) to calculate rel score on
	
	//enumerated vals:
	public static final String 	PARAMStrRelevanceType_VAL_topic = "topic", 	//related object type	
							   	PARAMStrRelevanceType_VAL_path_link_concept = "item";
														
	// configuration values
	protected String relType;		// type of related object to use (items or topics)
	protected String relMetaKey = null; 	// key for relevance score metadata
	/**
	 * Passed straight to the RelevanceScore constructor; it is null when the key is missing from
	 * the configuration.
	 */
	protected Integer window = null; 		// window (num of actions) to use in determining relevance score
	protected String relMarkKey = null; 	// key for relevance score mark
	protected Integer max = null;			// max relevance score
	protected boolean markFlag = false; 		// flag whether to mark items by threshold
	protected boolean markByAvgFlag = false; 	// flag whether to mark items by average threshold
	protected boolean applyMarkFlag = false; 	// flag whether to apply marks to items
	protected String markSuffixHi = null; 	// suffix to mark relevant item with
	protected String markSuffixLo = null; 	// suffix to mark irrelevant item with
	/**
	 * Read on every setConfig call but used only by threshold marking, i.e. when markFlag is true.
	 */
	protected Double markThresh = null; 	// HI/LO threshold value
	/**
	 * setConfig overwrites this; its own fallback is also the empty string, which applies only
	 * when the key is absent, not the option's declared default.
	 */
	protected String markDelim = ""; 		// string to use as delim for item and mark
	protected String seqMetaKey; 			// key string for the metadata (i.e. average relevance score)
	/**
	 * setConfig stores null rather than an empty list, and null is what reaches RelevanceScore and
	 * applyItemMarks.
	 */
	protected List<String> items = null; 	// list of item types (val string) to calculate rel score on

	//printing:
	protected String paramStr = ""; //string containing module parameter values
		
	/**
	 * Create options specific to BBMetaRelScore(module) using the config file  
	 * @return extended options for BBMetaRelScore(module)
	 */
	public static OptionsExt makeConfigOpts()
	{
		// Each option is described by a run of static OptionBuilderExt calls and then produced by
		// create(), so every block must end with create() before the next block starts.
		OptionsExt ext = new OptionsExt();
		Constraint<String> thisCon;
		
		OptionBuilderExt.withLongOpt(PARAMStrRelevanceType);
		OptionBuilderExt.withDescription("Which related objects to use in determining relevance. (TYPE=\"item\" OR \"topic\".)");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("TYPE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(PARAMStrRelevanceType_VAL_path_link_concept);
		// Accepts only "item" or "topic"; transformData later compares the value ignoring case.
		thisCon = new OrConstraint<String>(new EqualsConstraint(PARAMStrRelevanceType_VAL_path_link_concept),
										   new EqualsConstraint(PARAMStrRelevanceType_VAL_topic));
		OptionBuilderExt.withConstraint(thisCon);
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrRelMetaKey);
		OptionBuilderExt.withDescription("Key string for relevance score metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("rel_score");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrWindow);
		OptionBuilderExt.withDescription("Window (integer > 0) of previous actions to use in calculating relevance score.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("WINDOW");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("3");
		// The string must parse as a number greater than zero, e.g. "3" passes and "0" fails.
		thisCon = new GreaterThanStrNumConstraint<Integer>(0);
		OptionBuilderExt.withConstraint(thisCon);
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrRelMarkKey);
		OptionBuilderExt.withDescription("Key string for the relevance score mark of an item.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("rel_score");
		ext.addOption(OptionBuilderExt.create());		
		
		OptionBuilderExt.withLongOpt(PARAMStrMax);
		OptionBuilderExt.withDescription("Maximum (integer > 0) relevance score. Each action's relevance score is limited to this value, if parameter is set.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INTEGER");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("1");
		thisCon = new GreaterThanStrNumConstraint<Integer>(0);
		OptionBuilderExt.withConstraint(thisCon);
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkThreshFlag);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to mark Items as high/low relevance based on a given threshold.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("TRUE");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkAvgThreshFlag);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to mark Items as high/low relevance based on average relevance score.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("FALSE");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrApplyMarkFlag);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to apply high/low relevance marks (NOTE: this changes the type/value of items when mark is applied).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("FALSE");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkHi);
		OptionBuilderExt.withDescription("Suffix to add to Item value for high relevance (used if marking).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SUFFIX");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("Rel");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkLo);
		OptionBuilderExt.withDescription("Suffix to add to Item value for low relevance (used if marking).");		
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SUFFIX");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("Irr");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkThresh);
		OptionBuilderExt.withDescription("Threshold for marking Items in the Dataset as high relevance if their relevance score >= THRESH. Others marked as low relevance. " +
										 "(NOTE: Only applicable when \"" + PARAMStrMarkThreshFlag + "\" parameter is TRUE.)");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("THRESH");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("1");
		// Two constraints joined by OR allow any non-negative value: "0" passes through the equals
		// branch, "0.5" through the greater-than branch, and "-1" fails both.
		thisCon = new OrConstraint<String>(new GreaterThanStrNumConstraint<Float>(0f),
										   new EqualsStrNumConstraint<Float>(0f));
		OptionBuilderExt.withConstraint(thisCon);
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkDelim);
		OptionBuilderExt.withDescription("Delimiter string to use between item value (or previous mark suffix) and a mark suffix (only applies when \"" 
										 + PARAMStrApplyMarkFlag + "\" parameter is TRUE).  " +
										 "NOTE: If mark suffixes already include a delimiter this parameter should be left blank.");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STRING");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("-");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrSeqMetaKey);
		OptionBuilderExt.withDescription("Key string for the metadata: the average relevance score of a sequence.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("Average Relevance Score");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrItems);
		OptionBuilderExt.withDescription("List of item types (by item value string) for which to calculate relevance score. NOTE:  ALL items used if no value provided.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("LIST");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		// No default is declared here, so when the key is absent setConfig gets a null list.
		ext.addOption(OptionBuilderExt.create());
		
		return ext;
	}
	
	/**
	 * Default constructor sets up input/output port definitions.
	 */
	public BBMetaRelScore() {

		// Both ports carry Dataset and are registered in the inherited port lists; runAlg reads
		// from inPort and writes to outPort.
		inPort = new ModuleInputPort(this, "In", Dataset.class);
		inPorts.add(inPort);

		outPort = new ModuleOutputPort(this, "Out", Dataset.class);
		outPorts.add(outPort);
	}

	@Override
	public OptionsExt getConfigOpts() {
		return makeConfigOpts();
	}
	
	@Override
	public void setConfig(Configuration config)
	{
		// Storing the configuration in the inherited field is what lets transformData(Dataset)
		// pass its null check.
		this.config = config;		
		StringBuilder sb = new StringBuilder();		
		
		sb.append("Relevance Scoring Parameters:  ");
		
		relType = config.getString(PARAMStrRelevanceType);
		sb.append("Relevance Type = ").append(relType);
		
		relMetaKey = config.getString(PARAMStrRelMetaKey);
		sb.append(";  Relevance Metadata Key = ").append(relMetaKey);
		
		// With a null default, a missing key gives a null Integer rather than an exception.
		window = config.getInteger(PARAMStrWindow, null);
		sb.append(";  Window = ").append(window);
		
		relMarkKey = config.getString(PARAMStrRelMarkKey);
		sb.append(";  Relevance Mark Key = ").append(relMarkKey);
		
		max = config.getInteger(PARAMStrMax, null);
		sb.append(";  Max = ").append(max);
		
		markFlag = config.getBoolean(PARAMStrMarkThreshFlag, false);
		markByAvgFlag = config.getBoolean(PARAMStrMarkAvgThreshFlag, false);
		applyMarkFlag = config.getBoolean(PARAMStrApplyMarkFlag, false);
		
		// Applying marks needs a mark computed by one of the two marking modes. For example,
		// apply=TRUE, thresh=FALSE, avg=FALSE ends with applyMarkFlag false.
		if(applyMarkFlag && !markFlag && !markByAvgFlag) {
			applyMarkFlag = false;
		}
		
		markSuffixHi = config.getString(PARAMStrMarkHi, null);
		markSuffixLo = config.getString(PARAMStrMarkLo, null);
		
		// The threshold is added to the summary only when threshold marking is on.
		markThresh = config.getDouble(PARAMStrMarkThresh, null);		
		if(markFlag) {
			sb.append(";  Mark Threshold = ").append(markThresh);
		}
				
		markDelim = config.getString(PARAMStrMarkDelim, "");
		
		seqMetaKey = config.getString(PARAMStrSeqMetaKey);		
		sb.append(";  Sequence Metadata Key = ").append(seqMetaKey);
		
		items = config.getList(PARAMStrItems, null);
		// Either a missing or an empty list leaves items null, and only a non-empty list is
		// mentioned in the summary.
		if(ConfigHelper.isEmpty(items)) {
			items = null;
		} else {
			sb.append("; For Items = ").append(items);
		}
		
		// The summary is printed at normal debug level on each transformData call.
		paramStr = sb.toString();
	}
	
	/*
	 * This is the actual transformation of the data.
	 */
	public Dataset transformData(Dataset data, Configuration config)
	throws ELLATECException, IOException
	{
		// A null config keeps whatever configuration was set before, then delegates to the
		// one-argument form.
		if (config != null) setConfig(config);
		return transformData(data);
	}
	
	/*
	 * This is the actual transformation of the data.
	 */
	public Dataset transformData(Dataset data)
	throws ELLATECException, IOException
	{
		// Fails fast when setConfig has never been called, since the fields would still hold their
		// initial values.
		if (config == null) throw new ELLATECException("ERROR in BBMetaRelScore.transformData():  No configuration set.");
		
		Debug.println("Calculating relevance score.", Debug.quietLevel);
		Debug.println(paramStr, Debug.normalLevel);
		
		// A new calculator is built on each call with the configured window, so no scoring state
		// carries over between calls.
		RelevanceScore calc = new RelevanceScore(window);
		
		//if related to items
		if(relType.equalsIgnoreCase(PARAMStrRelevanceType_VAL_path_link_concept)) {
			// The item branch passes seqMetaKey, under which the sequence average is stored, while
			// the topic branch passes relMarkKey in that position instead.
			calc.calc_rel_score(data, max, relMetaKey, seqMetaKey, items);
			
		//if related to topics	
		} else if(relType.equalsIgnoreCase(PARAMStrRelevanceType_VAL_topic)) {
			calc.calculateTopicRelevanceScore(data, max, relMetaKey, relMarkKey, items);
		}
							
		// Threshold marking takes precedence: with both flags true, only mark_rel_score runs and
		// the average-based marking is skipped.
		if(markFlag) {
			RelevanceScore.mark_rel_score(data, markThresh, relMetaKey, relMarkKey);
		} else if(markByAvgFlag) {
			// Marks items against the per-sequence average stored under seqMetaKey rather than
			// against a fixed number.
			RelevanceScore.mark_rel_score_by_avg(data, seqMetaKey, relMetaKey, relMarkKey);
		}
		
		//apply marks to item values
		if(applyMarkFlag && (markFlag || markByAvgFlag)) {
			// applyItemMarks takes a list of mark keys; only the one mark written above under
			// relMarkKey is applied, restricted by items and joined with markDelim.
			ArrayList<String> markList = new ArrayList<String>();
			markList.add(relMarkKey);
			data.applyItemMarks(markList, items, markDelim);
		}
		
		// Returns the same Dataset reference that was passed in, after the calls above have run on
		// it.
		return data;
	}

	/**
	 * The configuration fields are deliberately left alone here; only setConfig changes them.
	 */
	@Override
	protected void resetState() {
		// none to do for this module
	}

	/**
	 * Gets the data from the input port, calculates relevance scores on it
	 * and passes the result on to the output port.
	 */
	@Override
	protected Boolean runAlg() throws ELLATECException {
		// When the input check fails, the method returns before touching either port, so no output
		// is produced.
		if(!checkInputs()) {
			Debug.println("WARNING Cancelling execution of " + getName() + "(" + getDefName() + ") module.", Debug.quietLevel);
			return false;
		}

		try {
			// The cast relies on the input port having been declared with Dataset in the
			// constructor.
			Dataset ds = (Dataset) inPort.getData();
			Dataset outData = transformData(ds);			
			outPort.setData(outData);
		} catch (ELLATECException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw a ELLATECException while attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw an IOException while attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}

		// The output is checked only after it has been set, so a false result here still leaves
		// the data on the output port.
		if(!checkOutputs()) {
			return false;
		}

		return true;
	}

	@Override
	public ModuleInputPort getDefInPort() {
		return inPort;
	}

	@Override
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}
}
