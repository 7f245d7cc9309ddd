/*
 * Turns learning-environment log files into a Dataset of Sequences, one Sequence per subject per
 * unit, in which each mapped action by a user becomes an Event holding a named Item.
 * makeConfigOpts declares the options and setConfig copies them into fields; readData must come
 * after setConfig, and runAlg calls readData and publishes the result on the single output port.
 * Inside readData, a tab-separated map from action class to item name is loaded first, and a
 * DataManager then loads each subject's coherence-graph action list for each unit. The action loop
 * tracks session start and accumulated session time, builds metadata and marks for each action,
 * and picks an item name from the first constraint that accepts that metadata. At the end,
 * per-unit action metrics are written to CSV files and read marks are optionally folded into item
 * values.
 */
package org.ellatec.app.module;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.configuration.Configuration;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.ellatec.bettysbrain.util.SSDefActionMetrics;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.ConfigHelper;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EmptyConstraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;
import org.ellatec.util.constraint.parsing.ConstraintGrammarLexer;
import org.ellatec.util.constraint.parsing.ConstraintGrammarParser;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.analysis.simself01.Functions;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractAction;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractCausalLinkEditAction;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractFlowlineAction;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractViewAction;
import org.belritia.caile.analysis.simself01.coherence.models.AppExitedAction;
import org.belritia.caile.analysis.simself01.coherence.models.AppStartedAction;
import org.belritia.caile.analysis.simself01.coherence.models.CausalQuizTakenAction;
import org.belritia.caile.analysis.simself01.coherence.models.DeleteCausalEntityAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineAddActivityToStepAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineAddContentToActivityAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineAddSRLProcessToActivityAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineAddStepAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineDeleteActivityFromStepAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineDeleteContentFromActivityAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineDeleteSRLProcessFromActivityAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineDeleteStepAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineMoveActivityAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineMoveContentAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineMoveSRLProcessAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineMoveStepAction;
import org.belritia.caile.analysis.simself01.coherence.models.RequestConversationAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewCausalQuizAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewPageAction;
import org.belritia.caile.analysis.simself01.models.DataManager;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;

/**
 * Source module with no input port and one output port. Every setting lives in fields filled by
 * setConfig, and readData reads them each time it runs, so a new configuration only takes effect
 * through setConfig.
 */
public class SSExtractSeqLogs extends AbstractDataModule{
	
	/**
	 * Created and registered in the constructor; runAlg sets the extracted Dataset on it only when
	 * extraction succeeded.
	 */
	protected ModuleOutputPort outPort;

	//Parameters
	public static final String PARAMLogDirStr = "in.BB.logs.directory";
	/**
	 * Passed with the log directory to the DataManager constructor in readData.
	 */
	public static final String PARAMResourcesDirStr = "in.BB.logs.directory.resources";
	/**
	 * Copied into tutorialDirStr by setConfig.
	 */
	public static final String PARAMTutorialDirStr = "in.BB.logs.directory.tutorials";
	/**
	 * Holds offering names or prefixes; each entry is looked up with getUnitsStartingWith, and
	 * units are processed in list order.
	 */
	public static final String PARAMUnitOfferingList = "in.BB.logs.units";
	/**
	 * File names for subject, unit and preference data, plus the key-value store file prefix;
	 * setConfig copies each into its matching field.
	 */
	public static final String PARAMSubjFileStr = "in.BB.logs.filename.subjects";
	public static final String PARAMUnitFileStr = "in.BB.logs.filename.units";
	public static final String PARAMPrefFileStr = "in.BB.logs.filename.preferences";
	public static final String PARAMKVStoreFilePrefixStr = "in.BB.logs.filePrefix.KVStore";
	/**
	 * Read by setConfig with a default of false into useSimSelfAct.
	 */
	public static final String PARAMUseSimSelfActions = "in.BB.logs.actions.use_simself";
	/**
	 * When true, flowline actions get planActType, planActComp, planActItem and, where present,
	 * parent and old-parent metadata before the item lookup, so constraints in the action map can
	 * test them.
	 */
	public static final String PARAMPlanMeta = "in.BB.logs.include_planning_meta";
	/**
	 * Metadata keys under which each item stores the action object, its duration in milliseconds,
	 * and the actor's role.
	 */
	public static final String PARAMStrActionMetaKey = "in.BB.logs.action_meta_key";
	public static final String PARAMStrTimeMetaKey = "in.BB.logs.time_meta_key";
	public static final String PARAMStrActorMetaKey = "in.BB.logs.actor_meta_key";
	/**
	 * Mark keys for effectiveness, support and contradiction; setConfig reads each with a default
	 * of null, and a null effectiveness or support key turns that step off in readData.
	 */
	public static final String PARAMStrEffectivenessMarkKey = "in.BB.logs.effectiveness_mark_key";
	public static final String PARAMStrSupportedMarkKey = "in.BB.logs.supported_mark_key";
	public static final String PARAMStrContradictedMarkKey = "in.BB.logs.contradicted_mark_key";
	/**
	 * Parsed as milliseconds into a Joda Duration and passed with the minimum read time to
	 * Functions.isSupported for every mapped action.
	 */
	public static final String PARAMStrSupportedWindow = "in.BB.logs.supported_window";
	public static final String PARAMStrSupportedMinReadTime = "in.BB.logs.supported_min_read_time";
	/**
	 * The keys below use the meta.bb.readinfo prefix rather than in.BB.logs, but they are read
	 * from the same Configuration in setConfig.
	 */
	public static final String PARAMStrMarkKeyPrevRead = "meta.bb.readinfo.mark_key";
	/**
	 * Only when this flag is true are the reread marks folded into item values at the end of
	 * readData; otherwise the marks stay as marks.
	 */
	public static final String PARAMStrPrevReadApplyMarkFlag = "meta.bb.readinfo.applymark";
	/**
	 * Minimum read duration in milliseconds before a page counts as read; see DEFAULTIntTimeThresh
	 * for how a short read affects later reads.
	 */
	public static final String PARAMStrTimeThresh = "meta.bb.readinfo.time_thresh";
	public static final String PARAMStrMarkReadFirst = "meta.bb.readinfo.mark_first_suffix";
	public static final String PARAMStrMarkReadRepeat = "meta.bb.readinfo.mark_repeat_suffix";
	public static final String PARAMStrMarkReadUnknown = "meta.bb.readinfo.mark_unknown_suffix";
	/**
	 * Controls whether the page id of each read goes into item metadata under the page metadata
	 * key.
	 */
	public static final String PARAMStrPageMetaFlag = "meta.bb.readinfo.add_page_meta";
	public static final String PARAMStrPageMetaKey = "meta.bb.readinfo.page_meta_key";
	/**
	 * Joined between an item value and a mark suffix when applyItemMarks folds the reread mark
	 * into values.
	 */
	public static final String PARAMStrMarkDelim = "meta.bb.readinfo.mark_delim";
	/**
	 * The file has one mapping per line: class name, a tab, item name, and optionally a tab and a
	 * constraint expression.
	 */
	public static final String PARAMStrDBmap = "in.BB.logs.actionmap.filename";	//mapping from action classes to item names (and constraints on action metadata that must match in addition to the action class)
	
	//Defaults (if applicable)
	public static final String DEFAULTLogDirStr = "data";
	/**
	 * Defaults used when the directory options are absent; they are relative paths, so they
	 * resolve against the process working directory.
	 */
	public static final String DEFAULTResourcesDirStr = "data/content";
	public static final String DEFAULTTutorialDirStr = "data/tutorial-problems";
	/**
	 * Default metadata keys; time_to_next holds each action's duration in milliseconds.
	 */
	public static final String DEFAULTStrActionMetaKey = "action";
	public static final String DEFAULTStrTimeMetaKey = "time_to_next";
	public static final String DEFAULTStrActorMetaKey = "actor";
	/**
	 * Default mark keys for effectiveness, support and contradiction.
	 */
	public static final String DEFAULTStrEffectivenessMarkKey = "MDA_effectiveness";
	public static final String DEFAULTStrSupportedMarkKey = "MDA_supported";
	public static final String DEFAULTStrContradictedMarkKey = "MDA_contradicted";
	/**
	 * 120000 ms = 2 min
	 */
	public static final String DEFAULTStrSupportedWindow = "120000"; // milliseconds (2 min) 
	/**
	 * Minimum read duration in milliseconds for support calculations.
	 */
	public static final String DEFAULTStrSupportedMinReadTime = "5000"; // 5 seconds
	/**
	 * Fixed mark values. A supported check always yields SUP or UNSUP, while effectiveness yields
	 * EFF, INEFF or no mark at all.
	 */
	public static final String DEFAULTStrMarkSupported = "SUP";
	public static final String DEFAULTStrMarkUnsupported = "UNSUP";
	public static final String DEFAULTStrMarkContradicted = "CONTRA";
	public static final String DEFAULTStrMarkUncontradicted = "UNCONTRA";
	public static final String DEFAULTStrMarkEffective = "EFF";
	public static final String DEFAULTStrMarkIneffective = "INEFF";
	/**
	 * Default key for the first/repeat/unknown read mark.
	 */
	public static final String DEFAULTStrMarkKeyPrevRead = "reread";
	/**
	 * Example with the 5000 ms default: a 3000 ms read of page P is marked first but P is not
	 * recorded, so a later 6000 ms read is marked first again and records P, and any read after
	 * that is marked repeat.
	 */
	public static final Integer DEFAULTIntTimeThresh = 5000; // 5 seconds
	/**
	 * String form of the threshold, needed because option defaults are strings.
	 */
	public static final String DEFAULTStrTimeThresh = DEFAULTIntTimeThresh.toString();
	/**
	 * Default suffixes for first, repeat and unknown reads; unknown means the read has no page id.
	 */
	public static final String DEFAULTStrMarkReadFirst = "FRST";
	public static final String DEFAULTStrMarkReadRepeat = "REPT";
	public static final String DEFAULTStrMarkReadUnknown = "UNKN";
	/**
	 * Default metadata key for the page id; setConfig falls back to it when page metadata is on
	 * but the configured key is blank.
	 */
	public static final String DEFAULTStrPageMetaKey = "resources_page";
	/**
	 * Default delimiter; for example, value Read with suffix FRST would become Read-FRST when
	 * marks are applied.
	 */
	public static final String DEFAULTStrMarkDelim = "-";
	
	/**
	 * Path separator constant; readData does not build paths with it.
	 */
	public static final String DEFDirectoryJoinStr = "/";
	/**
	 * Stored in upper case because readData upper-cases each actor role before the lookup, so
	 * roles "user" and "User" both match.
	 */
	public static final HashSet<String> DEFSetActors = Sets.newHashSet("user".toUpperCase());
	/**
	 * Metadata key for milliseconds spent in the unit: the current session so far plus all earlier
	 * closed sessions.
	 */
	public static final String DEFMetaKeyTimeInUnit = "timeOnSystem";
	/**
	 * Fixed metadata and mark keys for view triggers, quiz type, quiz scores, read origin, read
	 * activity, conversation addressee, causal link object and planning details; setConfig copies
	 * some of them into fields, and readData uses the rest directly.
	 */
	public static final String DEFMetaKeyViewFrom = "viewFrom";
	public static final String DEFMarkKeyViewFrom = "viewFrom";
	public static final String DEFMarkKeyViewTabSwitch = "isTabSwitch";
	public static final String DEFMetaKeyQuizType = "quizType";
	public static final String DEFMarkKeyQuizType = "quizType";
	public static final String DEFMetaKeyQuizPercCorr = "percCorr";
	public static final String DEFMetaKeyQuizPercIncorr = "percIncorr";
	public static final String DEFMetaKeyReadFrom = "readFrom";
	public static final String DEFMarkKeyReadFrom = "readFrom";
	public static final String DEFMetaKeyReadActivity = "activityName";
	public static final String DEFMetaKeyConvoAgent = "addressee";
	public static final String DEFMetaKeyActObject = "actionObject";
	public static final String DEFMetaKeyPlanActType = "planActType";
	public static final String DEFMetaKeyPlanActComp = "planActComp";
	public static final String DEFMetaKeyPlanActItem = "planActItem";
	public static final String DEFMetaKeyPlanActParentItem = "planActParentItem";
	public static final String DEFMetaKeyPlanActOldParentItem = "planActOldParentItem";
	
	/**
	 * Values for the tab-switch mark, which every view action gets: the true value for a
	 * TAB_SWITCH trigger, the false value for any other trigger.
	 */
	public static final String DEFAULTStrMarkViewTabSwitchTrue = "TabSwitch";
	public static final String DEFAULTStrMarkViewTabSwitchFalse = "NO_TabSwitch";
	
	//Regular expressions for file reading
	public static String mapColDelimRX = "[\\t]";
	/**
	 * Matched against the trimmed line, so a line starting with # or // after leading whitespace
	 * is skipped; mapColDelimRX splits the other lines on single tabs.
	 */
	public static String commentLineRX = "\\s*(#|//).*";
	
	
	/** Parameter values **/
	//Processing control values
	protected String logDirStr;
	/**
	 * Fields below are set by setConfig and read by readData; most are null until setConfig runs.
	 */
	protected String resourcesDirStr;
	protected String tutorialDirStr;
	/**
	 * Null means all units from the DataManager; otherwise it holds the unit prefixes in the order
	 * given.
	 */
	protected List<String> offeringNames;
	/**
	 * Set by setConfig to DEFSetActors; only actions whose upper-cased actor role is in it become
	 * items.
	 */
	protected Set<String> actorNames;
	protected String subjFileStr;
	protected String unitFileStr;
	protected String prefFileStr;
	/**
	 * Prefix for key-value store files.
	 */
	protected String kvStoreFilePrefixStr;
	/**
	 * Rows are simple action class names, columns are metadata constraints, and values are item
	 * names. readData replaces the whole table on each run, so edits to the map file take effect
	 * on the next readData call.
	 */
	protected Table<String, Constraint<MetaData>, String> actClassToItem = HashBasedTable.create();
	/**
	 * setConfig fills both flags from getBoolean with a default of false.
	 */
	protected Boolean useSimSelfAct;
	protected Boolean inclPlanMeta;
	/**
	 * Metadata keys used for every mapped action; a null time or actor key skips that entry.
	 */
	protected String actionMetaKey = null;
	protected String timeMetaKey = null;
	protected String actorMetaKey = null;
	/**
	 * Not configurable: set to DEFMetaKeyTimeInUnit, so every mapped item gets a time-in-unit
	 * value.
	 */
	protected String timeInUnitMetaKey = DEFMetaKeyTimeInUnit;
	protected String effectivenessMarkKey = null;
	protected String supportedMarkKey = null;
	protected String contradictedMarkKey = null;
	/**
	 * Joda Durations built from milliseconds in setConfig and handed to Functions.isSupported.
	 */
	protected Duration supportWindow = null;
	protected Duration supportMinReadTime = null;
	/**
	 * Default is blank; setConfig reads it with a blank fallback.
	 */
	protected String markDelim = "";
	/**
	 * Key under which ViewPageAction items receive FRST, REPT or UNKN style marks.
	 */
	protected String prevReadMarkKey = null;
	protected Boolean applyPrevReadMarkFlag = false;
	/**
	 * Compared against the action duration in milliseconds to decide whether a page enters
	 * readPages.
	 */
	protected Integer timeThresh = null;
	protected String markSuffixReadFirst = null;
	protected String markSuffixReadRepeat = null;
	protected String markSuffixReadUnknown = null;
	/**
	 * When true, every read with a non-blank page id stores that page id in metadata under
	 * pageMetaKey.
	 */
	protected Boolean pageFlag = false;
	protected String pageMetaKey = null;
	/**
	 * The remaining keys are fixed to DEF constants in setConfig rather than read from options.
	 */
	protected String readActivityMetaKey = null;
	protected String readFromMetaKey = null;
	protected String readFromMarkKey = null;
	protected String viewFromMetaKey = null;
	protected String viewFromMarkKey = null;
	protected String viewTabSwitchMarkKey = null;
	protected String quizTypeMetaKey = null;
	protected String quizTypeMarkKey = null;
	protected String convoAgentMetaKey = null;
	/**
	 * Path of the action map file; null when the option is missing.
	 */
	protected String actionMapFileStr = null;
	
	/**
	 * Human-readable summary of the main parameters, rebuilt from scratch on each setConfig call.
	 */
	protected String paramStr = "";

	/** Make configuration options. **/
	
	public static OptionsExt makeConfigOpts() {
		// Every option is added to this object in turn, and it is returned at the end.
		OptionsExt conf = new OptionsExt();

		// Accepts numeric strings greater than or equal to zero: "0" passes through the equals
		// branch, "120000" through the greater-than branch, and "-1" fails both. It is attached to
		// the support window, the minimum read time and the read threshold.
		Constraint<String> conGTEZero = new OrConstraint<String>(
				new GreaterThanStrNumConstraint(0), new EqualsStrNumConstraint(0)
			);
		
		// Required, but it has a default, so an absent value still resolves to the data directory.
		OptionBuilderExt.withLongOpt(PARAMLogDirStr);
		OptionBuilderExt.withDescription("The directory from which to read CAILE log files.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DIRECTORY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFAULTLogDirStr);
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMResourcesDirStr);
		OptionBuilderExt.withDescription("The directory from which to read Betty's Brain resources.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DIRECTORY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFAULTResourcesDirStr);
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMTutorialDirStr);
		OptionBuilderExt.withDescription("The directory from which to read Betty's Brain tutorial problems.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DIRECTORY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFAULTTutorialDirStr);
		conf.addOption(OptionBuilderExt.create());

		// Neither required nor defaulted, so when it is absent setConfig gets an empty list and
		// sets offeringNames to null, meaning all units.
		OptionBuilderExt.withLongOpt(PARAMUnitOfferingList);
		OptionBuilderExt.withDescription("A list of the units (by offering names or offering name prefixes) from which to extract " +
				"actions (in the specified order of units) into sequences. " +
				"NOTE:  Sequences will be extracted for ALL available units in an unknown order if no list provided."
				);
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("LIST");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMSubjFileStr);
		OptionBuilderExt.withDescription("The file containing subjects data.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILENAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("subjects.csv");
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMUnitFileStr);
		OptionBuilderExt.withDescription("The file containing units data.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILENAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("units.csv");
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMPrefFileStr);
		OptionBuilderExt.withDescription("The file containing preferences data.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILENAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("prefs.csv");
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMKVStoreFilePrefixStr);
		OptionBuilderExt.withDescription("The file prefix for files containing key-value store data.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("PREFIX");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("store-");
		conf.addOption(OptionBuilderExt.create());
		
		// Flag options take "TRUE" or "FALSE" strings, which setConfig reads back with getBoolean.
		OptionBuilderExt.withLongOpt(PARAMUseSimSelfActions);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to use SimSelf actions (if true) instead " +
				"of Betty's Brain actions (if false).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMPlanMeta);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to include detailed metadata for SimSelf planning actions.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrActionMetaKey);
		OptionBuilderExt.withDescription("Key string for action metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrActionMetaKey);
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrTimeMetaKey);
		OptionBuilderExt.withDescription("Key string for duration metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrTimeMetaKey);
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrActorMetaKey);
		OptionBuilderExt.withDescription("Key string for actor (e.g., user and/or agent names) metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrActorMetaKey);
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrEffectivenessMarkKey);
		OptionBuilderExt.withDescription("Key string for action effectiveness mark.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrEffectivenessMarkKey);
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrSupportedMarkKey);
		OptionBuilderExt.withDescription("Key string for action supported mark.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrSupportedMarkKey);
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrContradictedMarkKey);
		OptionBuilderExt.withDescription("Key string for action contradicted mark.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrContradictedMarkKey);
		conf.addOption(OptionBuilderExt.create());
		
		// The conGTEZero constraint rejects negative windows; the value is in milliseconds.
		OptionBuilderExt.withLongOpt(PARAMStrSupportedWindow);
		OptionBuilderExt.withDescription("Time window (in milliseconds) for calculating action support.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INTEGER");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFAULTStrSupportedWindow);
		OptionBuilderExt.withConstraint(conGTEZero);
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrSupportedMinReadTime);
		OptionBuilderExt.withDescription("Minimum time (in milliseconds) that a reading action must last before it can be counted toward " +
				"support of a subsequent action.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INTEGER");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFAULTStrSupportedMinReadTime);
		OptionBuilderExt.withConstraint(conGTEZero);
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkKeyPrevRead);
		OptionBuilderExt.withDescription("Key string for read (first/repeat) info mark.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrMarkKeyPrevRead);
		conf.addOption(OptionBuilderExt.create());
		
		// Off by default, so read marks stay separate from item values unless this is set.
		OptionBuilderExt.withLongOpt(PARAMStrPrevReadApplyMarkFlag);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to apply first/repeat/unknown marks to read actions " +
				"(NOTE: this changes the type/value of items when mark is applied).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");
		conf.addOption(OptionBuilderExt.create());
		
		// Validated as zero or more; a threshold of 0 records every page on its first read, so any
		// second read is a repeat.
		OptionBuilderExt.withLongOpt(PARAMStrTimeThresh);
		OptionBuilderExt.withDescription("Minimum time (integer >= 0) of read action to count page as having been read (measured in milliseconds).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INTEGER");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrTimeThresh);
		OptionBuilderExt.withConstraint(conGTEZero);
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkReadFirst);
		OptionBuilderExt.withDescription("Suffix to add to Item value for first time reading a page.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SUFFIX");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrMarkReadFirst);
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkReadRepeat);
		OptionBuilderExt.withDescription("Suffix to add to Item value for repeat read of a page.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SUFFIX");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrMarkReadRepeat);
		conf.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkReadUnknown);
		OptionBuilderExt.withDescription("Suffix to add to Item value for unknown (whether first vs. repeat) read (e.g., because no page info available).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SUFFIX");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrMarkReadUnknown);
		conf.addOption(OptionBuilderExt.create());
		
		// Defaults to TRUE here and in setConfig, so page ids go into metadata unless turned off.
		OptionBuilderExt.withLongOpt(PARAMStrPageMetaFlag);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to add metadata for which page was accessed " +
				"for each read action.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("TRUE");
		conf.addOption(OptionBuilderExt.create());
		
		// Optional; a blank value is replaced with DEFAULTStrPageMetaKey while the page flag is
		// true.
		OptionBuilderExt.withLongOpt(PARAMStrPageMetaKey);
		OptionBuilderExt.withDescription("Key string to add page metadata (used if " + PARAMStrPageMetaFlag + " is set to TRUE).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrPageMetaKey);
		conf.addOption(OptionBuilderExt.create());
		
		// Only used when marks are applied at the end of readData; the description warns against
		// doubling a delimiter that the suffixes already contain.
		OptionBuilderExt.withLongOpt(PARAMStrMarkDelim);
		OptionBuilderExt.withDescription("Delimiter string to use between item value (or previous mark suffix) and a mark suffix " +
				"(only applies when \"" + PARAMStrPrevReadApplyMarkFlag + "\" parameter is TRUE)." +
				"  NOTE: If mark suffixes already include a delimiter this parameter should be left blank.");
		
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STRING");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrMarkDelim);
		conf.addOption(OptionBuilderExt.create());
		
		// Required and has no default; readData opens this path directly, so a missing file fails
		// the whole run.
		OptionBuilderExt.withLongOpt(PARAMStrDBmap);
		OptionBuilderExt.withDescription("Input FILE containing mapping from action classes to item names.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		conf.addOption(OptionBuilderExt.create());

		// Returned fresh on each call, so changes to one returned set do not carry over to later
		// calls.
		return conf;
	}
	
	
	/**
	 * Creates the output port named "Out", typed for Dataset, and adds it to the inherited port
	 * list so the framework can find it.
	 */
	public SSExtractSeqLogs(){
		super();
		outPort = new ModuleOutputPort(this, "Out", Dataset.class);
		outPorts.add(outPort);
	}
	
	/**
	 * Delegates to the static builder, so every call returns a new option set.
	 */
	@Override
	public OptionsExt getConfigOpts() {
		return makeConfigOpts();
	}

	/**
	 * Copies every option into a field and builds paramStr. It must run before readData(), which
	 * throws if no configuration has been stored.
	 */
	@Override
	public void setConfig(Configuration config){
		// Stored first because readData() checks this field to decide whether configuration has
		// happened.
		this.config = config;
		
		paramStr = "BBExtractSeqLogs Parameters:  ";
		
		logDirStr = config.getString(PARAMLogDirStr);
		paramStr += "Log directory = " + logDirStr;
		resourcesDirStr = config.getString(PARAMResourcesDirStr);
		tutorialDirStr = config.getString(PARAMTutorialDirStr);
		// May come back null or empty; ConfigHelper.isEmpty covers both, and either case means all
		// units.
		List<String> unitStrList = config.getList(PARAMUnitOfferingList);
		if(ConfigHelper.isEmpty(unitStrList))
		{
			offeringNames = null;
			paramStr += "Units = [All units]";
		}
		else
		{
			// Copied into a new list so that the field does not share the configuration's list.
			offeringNames = Lists.newArrayList(unitStrList);
			paramStr += "Units = " + offeringNames.toString();
		}
		
		// Defaults to null; read_action_map would then be handed a null path.
		actionMapFileStr = config.getString(PARAMStrDBmap, null);
		paramStr += "Action mapping = " + actionMapFileStr;

		subjFileStr = config.getString(PARAMSubjFileStr);
		unitFileStr = config.getString(PARAMUnitFileStr);
		prefFileStr = config.getString(PARAMPrefFileStr);
		kvStoreFilePrefixStr = config.getString(PARAMKVStoreFilePrefixStr);
		
		useSimSelfAct = config.getBoolean(PARAMUseSimSelfActions,false);
		inclPlanMeta = config.getBoolean(PARAMPlanMeta, false);
		timeMetaKey = config.getString(PARAMStrTimeMetaKey, DEFAULTStrTimeMetaKey);
		actionMetaKey = config.getString(PARAMStrActionMetaKey, DEFAULTStrActionMetaKey);
		actorMetaKey = config.getString(PARAMStrActorMetaKey, DEFAULTStrActorMetaKey);
		effectivenessMarkKey = config.getString(PARAMStrEffectivenessMarkKey, null);
		supportedMarkKey = config.getString(PARAMStrSupportedMarkKey, null);
		contradictedMarkKey = config.getString(PARAMStrContradictedMarkKey, null);
		// getInt defaults to 0, giving a zero-length window if the option is missing; for example,
		// "120000" becomes a 2-minute Duration.
		supportWindow = new Duration(config.getInt(PARAMStrSupportedWindow, 0));
		supportMinReadTime = new Duration(config.getInt(PARAMStrSupportedMinReadTime, 0));
		prevReadMarkKey = config.getString(PARAMStrMarkKeyPrevRead, null);
		paramStr += "Reread mark key = " + prevReadMarkKey + ";  ";
		applyPrevReadMarkFlag = config.getBoolean(PARAMStrPrevReadApplyMarkFlag, false);
		// Unlike the window options, this falls back to the 5000 ms constant rather than zero.
		timeThresh = config.getInteger(PARAMStrTimeThresh, DEFAULTIntTimeThresh);
		paramStr += "TimeThresh = " + timeThresh + ";  ";
		markSuffixReadFirst = config.getString(PARAMStrMarkReadFirst, null);
		markSuffixReadRepeat = config.getString(PARAMStrMarkReadRepeat, null);
		markSuffixReadUnknown = config.getString(PARAMStrMarkReadUnknown, null);
		pageFlag = config.getBoolean(PARAMStrPageMetaFlag, true);
		pageMetaKey = config.getString(PARAMStrPageMetaKey, DEFAULTStrPageMetaKey);
		// Page metadata with a blank key would be useless, so the default key is restored; when
		// the flag is false, a blank key is left as is.
		if(pageFlag && (pageMetaKey == null || pageMetaKey.isEmpty()))
			pageMetaKey = DEFAULTStrPageMetaKey;
		markDelim = config.getString(PARAMStrMarkDelim, "");

		// The actor filter is not configurable: only roles equal to USER, ignoring case, pass.
		actorNames = DEFSetActors;
		
		// View, read, quiz and conversation keys are fixed constants assigned on every setConfig
		// call.
		viewFromMetaKey = DEFMetaKeyViewFrom;
		viewFromMarkKey = DEFMarkKeyViewFrom;
		viewTabSwitchMarkKey = DEFMarkKeyViewTabSwitch;
		readFromMetaKey = DEFMetaKeyReadFrom;
		readFromMarkKey = DEFMarkKeyReadFrom;
		readActivityMetaKey = DEFMetaKeyReadActivity;
		quizTypeMetaKey = DEFMetaKeyQuizType;
		quizTypeMarkKey = DEFMarkKeyQuizType;
		convoAgentMetaKey = DEFMetaKeyConvoAgent;
	}
	
	/** Helper method to configure and read BB data via file & directory structure. **/
	public Dataset readData(Configuration config) throws ELLATECException, IOException, XMLStreamException
	{
		// A null argument keeps whatever configuration was set before, then reads with it.
		if(config != null)
			setConfig(config);
		// Delegates to the no-argument form, which does the actual extraction.
		return readData();
	}
	
	/** Helper method to read (and transform) BBData into sequences. **/
	public Dataset readData() throws ELLATECException, IOException, XMLStreamException
	{
		// Precondition: setConfig must have run; otherwise no fields are filled and the call stops
		// here.
		if(config == null)
			 throw new ELLATECException("ERROR in " + getName() + "(" + getDefName() + ") module:  No configuration set.");
		Debug.println("Reading dataset from CAILE log files.",Debug.quietLevel);

		// Collects one Sequence per subject per unit, including subjects whose sequence ends up
		// empty.
		Dataset ds = new Dataset();
		// The first set holds classes with no row in the action map; the second holds classes
		// whose row exists but whose constraints all rejected some action. Both are printed after
		// all units.
		HashSet<String> ignoredActClasses = Sets.newHashSet();
		HashSet<String> ignoredActByMDClasses = Sets.newHashSet();
		
		//Read and parse mapping of action classes to Item names
		actClassToItem = read_action_map(actionMapFileStr, mapColDelimRX, commentLineRX);
		
		// One metrics object per unit, keyed by offering name. The action map is read just above
		// and outside the try, so its IOException or ELLATECException reaches the caller
		// unwrapped, and a null path makes FileReader throw NullPointerException before any line
		// is read.
		HashMap<String, SSDefActionMetrics> unitActMetrics = Maps.newHashMap();
		
		try{
			// Loads units and subjects from the log and resources directories; it also holds
			// coherenceGraph and actionListPositions, which loadCoherenceGraph replaces for each
			// subject below.
			DataManager data = new DataManager(logDirStr,resourcesDirStr);
			
			ArrayList<Unit> unitList = Lists.newArrayList();
			// With a list, units are gathered prefix by prefix in list order; without one, all
			// units are taken in the order the DataManager gives.
			if(offeringNames != null)
			{
				for(String curUnitPrefix: offeringNames)
				{
					unitList.addAll(data.getUnitsStartingWith(curUnitPrefix));
				}
			}
			else
				unitList.addAll(data.getUnits());
			if(unitList == null)
				unitList = Lists.newArrayList();
				
			//Read the coherence graph actions of all subjects for each unit
			for(Unit u: unitList) {
				// Selects the coherence-graph store for this unit; the same key then picks which
				// subjects are processed.
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
				Debug.println("Extracting actions for unit \"" + u.offeringName + "\"",Debug.quietLevel);
				Debug.println("Processing unit " + u.name, 1);
				// Every action of every subject in the unit is recorded here, including actions
				// later dropped by the map or the actor filter.
				SSDefActionMetrics curActMetrics = new SSDefActionMetrics("unit", u.offeringName);
				unitActMetrics.put(u.offeringName, curActMetrics);
				// For each subject, loadCoherenceGraph must run before the action loop, because
				// the loop reads data.coherenceGraph and data.actionListPositions from that call.
				for(Subject s: data.getSubjectsWithStoreKey("default.coherence-graph"))
				{
					Debug.println("Processing subject " + s.subjectId, 1);
					data.loadCoherenceGraph(u,s);
					// For example, subject s12 in offering unitA gives the sequence name
					// s12__unitA.
					String curSeqName = s.subjectId + "__" + u.offeringName;
					Sequence curSeq = new Sequence(curSeqName);
					MetaData curSeqMD = curSeq.getMetadata();
					// The Sequence may start without metadata, so a MetaData object is created and
					// attached before the four identifying keys are stored.
					if(curSeqMD == null){
						curSeqMD = new MetaData();
						curSeq.setMetadata(curSeqMD);
					}
					curSeqMD.put("subject_id", s.subjectId);
					curSeqMD.put("user_id", s.subjectId);
					curSeqMD.put("unit_name", u.name);
					curSeqMD.put("offering_name", u.offeringName);
					Debug.println(Debug.superverboseLevel);
					Debug.println(Debug.superverboseLevel);
					Debug.println(Debug.superverboseLevel);
					Debug.println("Subject = " + curSeqName, Debug.superverboseLevel);
					Debug.println(Debug.superverboseLevel);
					
					// Reset for each subject and unit, so a page read in one unit is still a first
					// read in the next.
					HashSet<String> readPages = new HashSet<String>();//pages already read

					// lastCountedAct is the most recent action added to the sequence and is used
					// to cut off sessions that never exited; curSessionStart is null while no
					// session is open; timePrevSessions sums closed sessions.
					AbstractAction lastAct = null;
					AbstractAction lastCountedAct = null;
					Event curEv;
					Event lastEv = null;
					Item curItem;
					Item lastItem = null;
					DateTime curSessionStart = null;
					Duration timePrevSessions = new Duration(0);
					// Starts at -1 and is incremented at the top of the loop, so the first action
					// has index 0, matching positions in data.coherenceGraph.
					int actCntr = -1;
					for(AbstractAction curAct: data.coherenceGraph){
						actCntr++;
						// Session actions are not skipped after this bookkeeping, so they also go
						// through the map lookup and can become items.
						if(curAct instanceof AppStartedAction){
							AppStartedAction startAct = (AppStartedAction)curAct;
							// A second start with no exit in between: the open session is closed
							// at the last included action rather than at the new start.
							if(curSessionStart != null)
							{
								Duration sinceLastStart = new Duration(curSessionStart,startAct.getStartTime());
								if(lastCountedAct != null)
								{
									// Example: session started at 10:00, last included action at
									// 10:20, new start at 11:00, so 20 minutes are added, not 60.
									// If that action predates curSessionStart, the negative span
									// is clamped to zero.
									DateTime curSessionEnd = lastCountedAct.getStartTime();
									Duration sessionTime = new Duration(curSessionStart, curSessionEnd);
									if(sessionTime.isShorterThan(new Duration(0)))
										sessionTime = new Duration(0);
									timePrevSessions = timePrevSessions.plus(sessionTime);
									Debug.println("WARNING: New AppStartedAction encountered without AppExitedAction for previous session. "
											+"Cutting off previous session time at last action included in sequence. "
											+"Time since previous AppStartedAction is " + sinceLastStart.getStandardMinutes() + " minutes. "
											+"Total time in unit is " + timePrevSessions.getStandardMinutes() + " minutes.",Debug.normalLevel);
								}
								else
									Debug.println("WARNING: New AppStartedAction encountered without AppExitedAction for previous session. "
											+"No previous actions included in sequence, so resetting session start time. "
											+"Time since previous AppStartedAction is " + sinceLastStart.getStandardMinutes() + " minutes.",Debug.normalLevel);
							}
							// Opens the new session; later actions measure time in unit from here.
							curSessionStart = startAct.getStartTime();
						}
						if(curAct instanceof AppExitedAction){
							// An exit closes the open session and adds its length; an exit with no
							// open session only logs a warning and changes no totals.
							if(curSessionStart != null)
							{
							AppExitedAction exitAct = (AppExitedAction)curAct;
							DateTime curSessionEnd = exitAct.getStartTime();
							Duration sessionTime = new Duration(curSessionStart, curSessionEnd);
							// Negative spans from out-of-order timestamps add nothing; the total
							// never goes down.
							if(sessionTime.isShorterThan(new Duration(0)))
							{
								Debug.println("WARNING: Calculated negative session time of " + sessionTime.getStandardMinutes() + " minutes; " +
										"not changing current time in unit of " + timePrevSessions.getStandardMinutes() + " minutes.",Debug.normalLevel);
								sessionTime = new Duration(0);
							}
							timePrevSessions = timePrevSessions.plus(sessionTime);
							// Marks the session closed, so actions before the next start get a
							// time in unit of -1.
							curSessionStart = null;
							}
							else
								Debug.println("WARNING: New AppExitedAction encountered before an AppStartedAction for session.",Debug.normalLevel);
						}
						
						curActMetrics.addAction(s.subjectId, u.offeringName, curAct);
						
						
						// The simple class name is the row key into the action map, so the map
						// file must use simple names without a package.
						String curActClassName = curAct.getClass().getSimpleName();
						// A consistency check only: a missing or mismatched index is logged but
						// does not change which actions are processed.
						Integer curActIndex = data.actionListPositions.get(curAct.getId());
						if(curActIndex == null)
							Debug.println("WARNING: Could not find action index for: "
									+ " Action class = " + curActClassName + "   ;  Action counter = " + actCntr, Debug.normalLevel);
						else if(curActIndex != actCntr)
							Debug.println("WARNING: Action index from data manager (" + curActIndex + ") did not match " +
									"action counter (" + actCntr + ") for: Action class = " + curActClassName, Debug.quietLevel);

						
						// Guava's row() returns an empty map for an unknown class, which the check
						// below treats as unmapped.
						Map<Constraint<MetaData>, String> itemMap = actClassToItem.row(curActClassName);
						
						//If there are no matches for the current action, then skip it
						if(itemMap == null || itemMap.isEmpty())
						{
							Debug.println("IGNORED Action class = " + curActClassName + "   ;  Actor = " + curAct.getActor().getRole(),Debug.superverboseLevel);
							ignoredActClasses.add(curActClassName);
							lastAct = curAct;
							continue;
						}
						
						String curActor = curAct.getActor().getRole();
						// Actions by other roles, such as agents, are dropped after the map check,
						// so they are not counted in the ignored class report.
						if(!actorNames.contains(curActor.toUpperCase()))
						{
							Debug.println("IGNORED Actor = " + curActor + "   ;  Action class = " + curActClassName, Debug.superverboseLevel);
							lastAct = curAct;
							continue;
						}
						
						//Add current action to sequence
						curEv = new Event(curAct.getStartTime().toDate());
						curItem = new Item("TEMPITEMNAME");
						MetaData curMD = curItem.getMetadata();
						Item extraItem = null;
						MetaData extraMD = null;
						
						//Add metadata
						curMD.put(actionMetaKey, curAct);
						// Durations are in milliseconds; intValue keeps the low 32 bits, so only
						// values up to Integer.MAX_VALUE survive unchanged.
						Long time = curAct.getDuration().getMillis();
						if(timeMetaKey != null)
							curMD.put(timeMetaKey, time.intValue());
						// Example: 30 minutes of earlier sessions and a session started at 10:00
						// give an action at 10:05 the value 2,100,000. With no open session the
						// value stays -1.
						Long timeInUnitLong = -1L;//default value in case there is no AppStartedAction in previous actions
						if(curSessionStart != null)
						{
							Duration timeInUnit = new Duration(curSessionStart, curAct.getStartTime());
							timeInUnit = timeInUnit.plus(timePrevSessions);
							timeInUnitLong = timeInUnit.getMillis();
						}
						if(timeInUnitMetaKey != null)
							curMD.put(timeInUnitMetaKey, timeInUnitLong.intValue());
						if(actorMetaKey != null)
							curMD.put(actorMetaKey, curActor);
						// Only EFFECTIVE and INEFFECTIVE produce a mark; any other value leaves
						// both the metadata key and the mark absent.
						if(effectivenessMarkKey != null)
						{
							String effMark = "";
							if(curAct.getEffectiveness() == AbstractAction.Effectiveness.EFFECTIVE)
								effMark = DEFAULTStrMarkEffective;
							else if(curAct.getEffectiveness() == AbstractAction.Effectiveness.INEFFECTIVE)
								effMark = DEFAULTStrMarkIneffective;
							if(!effMark.isEmpty())
							{
								curMD.put(effectivenessMarkKey, effMark);
								curItem.putMark(effectivenessMarkKey, effMark);
							}
						}
						// Every mapped action gets SUP or UNSUP. isSupported receives the full
						// action list and this action's index together with the window and minimum
						// read time.
						if(supportedMarkKey != null){
							String supMark = "";
							if(Functions.isSupported(data.coherenceGraph, actCntr, curAct, supportWindow, supportMinReadTime))
								supMark = DEFAULTStrMarkSupported;
							else
								supMark = DEFAULTStrMarkUnsupported;
							curMD.put(supportedMarkKey, supMark);
							curItem.putMark(supportedMarkKey, supMark);
						}
						
						//For AbstractViewActions, put info regarding where a View action came from to metadata
						if(curAct instanceof AbstractViewAction){
							AbstractViewAction viewAct = (AbstractViewAction)curAct;
							AbstractViewAction.Trigger curTrig = viewAct.getTrigger();
							curMD.put(viewFromMetaKey, curTrig.toString());
							curItem.putMark(viewFromMarkKey, curTrig.toString());
							if(curTrig == AbstractViewAction.Trigger.TAB_SWITCH)
								curItem.putMark(viewTabSwitchMarkKey, DEFAULTStrMarkViewTabSwitchTrue);
							else
								curItem.putMark(viewTabSwitchMarkKey, DEFAULTStrMarkViewTabSwitchFalse);
						}
						
						//If we have a page read action, possibly append repeated reading mark to item
						if(curAct instanceof ViewPageAction){
							ViewPageAction readAct = (ViewPageAction)curAct;
							String page = readAct.getPageId();
							String activityName = readAct.getActivityName();
							// A read with no page id gets the unknown suffix, stores no page
							// metadata and never enters readPages.
							if(page == null || page.isEmpty()){
								curItem.putMark(prevReadMarkKey, markSuffixReadUnknown);
							}
							else{
								if(pageFlag)
									curMD.put(pageMetaKey, page);
								// The page is added to readPages only when the read lasts at least
								// timeThresh, so short reads leave the next read marked as first.
								if(readPages.contains(page))
									curItem.putMark(prevReadMarkKey, markSuffixReadRepeat);
								else{
									if(time == null || time >= timeThresh)
										readPages.add(page);
									curItem.putMark(prevReadMarkKey, markSuffixReadFirst);
								}
							}
							// Stored for every page read, even when the page id is blank.
							curMD.put(readActivityMetaKey, activityName);
							AbstractViewAction.Trigger trig = readAct.getTrigger();
							// The read origin is set only for TAB_SWITCH and SELECTION_CHANGE. A
							// selection change records the finer change-selection trigger instead
							// of the generic one, and other triggers leave the origin unset.
							if(trig == AbstractViewAction.Trigger.TAB_SWITCH)
							{
								curMD.put(readFromMetaKey, trig.toString());
								curItem.putMark(readFromMarkKey, trig.toString());
							}
							else if(trig == AbstractViewAction.Trigger.SELECTION_CHANGE)
							{
								ViewPageAction.ChangeSelectionTrigger selTrig = readAct.getChangeSelectionTrigger();
								curMD.put(readFromMetaKey, selTrig.toString());
								curItem.putMark(readFromMarkKey, selTrig.toString());
							}
						}
						
						//If we have a causal quiz taken action, put quiz type in metadata
						if(curAct instanceof CausalQuizTakenAction)
						{
							// Quiz type is stored as both metadata and a mark, so constraints can
							// select on it and it also shows as a mark on the item.
							CausalQuizTakenAction quizAct = (CausalQuizTakenAction)curAct;
							QuizData.QuizType quizType = quizAct.quiz.getQuizType();
							curMD.put(quizTypeMetaKey, quizType.toString());
							curItem.putMark(quizTypeMarkKey, quizType.toString());
						}
						
						//If we have a request conversation action, put agent type in metadata
						if(curAct instanceof RequestConversationAction)
						{
							// The addressee's role is stored in metadata only; no mark is set.
							RequestConversationAction convoAct = (RequestConversationAction)curAct;
							String agent = convoAct.getAddressee().getRole();
							curMD.put(convoAgentMetaKey, agent);
						}
						
						//If we have a view causal quiz action, report information about quiz
						if(curAct instanceof ViewCausalQuizAction)
						{
							// Example: 3 CORRECT, 1 INCORRECT, 1 RIGHT_SO_FAR and 0 other answers
							// give a total of 5, percCorr 0.6 and percIncorr 0.2. Right-so-far and
							// other grades count only in the denominator.
							ViewCausalQuizAction quesViewAct = (ViewCausalQuizAction)curAct;
							int numCorr = 0;
							int numRightSoFar = 0;
							int numIncorr = 0;
							int numOther = 0;
							for(GradedAnswer curAns: quesViewAct.getQuiz().getGradedAnswers())
							{
								GradedAnswer.Grade curGrade = curAns.getGrade();
								switch(curGrade)
								{
								case CORRECT:
									numCorr++;
									break;
								case INCORRECT:
									numIncorr++;
									break;
								case RIGHT_SO_FAR:
									numRightSoFar++;
									break;
								default:
									numOther++;
									break;
								}//END switch
							}//END for each graded answer
							int totalQuestions = numCorr + numIncorr + numRightSoFar + numOther;
							double percCorr = 0.0;
							// With no graded answers both percentages stay 0.0 rather than
							// dividing by zero.
							if(totalQuestions != 0)
								percCorr = ((double)numCorr) / totalQuestions;
							double percIncorr = 0.0;
							if(totalQuestions != 0)
								percIncorr = ((double)numIncorr) / totalQuestions;
							curMD.put(DEFMetaKeyQuizPercCorr, percCorr);
							curMD.put(DEFMetaKeyQuizPercIncorr, percIncorr);
						
						}//END IF ViewCausalQuizAction
						
						if(curAct instanceof AbstractCausalLinkEditAction)
						{
							// The edited link is stored as a source-sign-target string built by
							// getCanonicalName.
							AbstractCausalLinkEditAction clEditAct = (AbstractCausalLinkEditAction)curAct;
							CausalLink link = clEditAct.getLink();
							curMD.put(DEFMetaKeyActObject, getCanonicalName(link));
						}
						
						// Deleting an entity that also removed links adds one extra item to the
						// same event, however many links went.
						if(curAct instanceof DeleteCausalEntityAction)
						{
							DeleteCausalEntityAction concDelAct = (DeleteCausalEntityAction)curAct;
							List<CausalLink> delLinks = concDelAct.getDeletedLinks();
							if(delLinks != null && delLinks.size() > 0)
							{
								//Get item name for link deletion action
								String linkRemName = null;
								// Name for the extra item: the first value in the
								// DeleteCausalLinkAction row, taken without checking any
								// constraint. If that row is absent, no extra item is made.
								Map<Constraint<MetaData>, String> linkRemItemMap = actClassToItem.row("DeleteCausalLinkAction");
								if(linkRemItemMap != null && !linkRemItemMap.isEmpty())
									linkRemName = linkRemItemMap.values().iterator().next();
								if(linkRemName != null)//should not be necessary, but just in case
								{
									// The extra item copies duration, actor, effectiveness and
									// support from the entity deletion, but has no time in unit,
									// no action object and no metadata match.
									extraItem = new Item(linkRemName);
									extraMD = extraItem.getMetadata();
									if(timeMetaKey != null)
										extraMD.put(timeMetaKey, time.intValue());
									if(actorMetaKey != null)
										extraMD.put(actorMetaKey, curActor);
									if(effectivenessMarkKey != null)
									{
										String effMark = "";
										if(curAct.getEffectiveness() == AbstractAction.Effectiveness.EFFECTIVE)
											effMark = DEFAULTStrMarkEffective;
										else if(curAct.getEffectiveness() == AbstractAction.Effectiveness.INEFFECTIVE)
											effMark = DEFAULTStrMarkIneffective;
										if(!effMark.isEmpty())
										{
											extraMD.put(effectivenessMarkKey, effMark);
											extraItem.putMark(effectivenessMarkKey, effMark);
										}
									}
									if(supportedMarkKey != null){
										String supMark = "";
										if(Functions.isSupported(data.coherenceGraph, actCntr, curAct, supportWindow, supportMinReadTime))
											supMark = DEFAULTStrMarkSupported;
										else
											supMark = DEFAULTStrMarkUnsupported;
										extraMD.put(supportedMarkKey, supMark);
										extraItem.putMark(supportedMarkKey, supMark);
									}
								}//END IF Item for deletion action was found
							}//END IF there is at least one deleted link for this action
						}//END IF DeleteCausalEntityAction
						
						//Check if we are using planning metadata and, if so, look for those metadata fields
						if(inclPlanMeta && curAct instanceof AbstractFlowlineAction)
						{
							if(curAct instanceof FlowlineAddActivityToStepAction){
								curMD.put(DEFMetaKeyPlanActType, "Add");
								curMD.put(DEFMetaKeyPlanActComp, "Activity");
								FlowlineAddActivityToStepAction planAct = (FlowlineAddActivityToStepAction)curAct;
								String item = planAct.flowlineActivity.getActivity().getName();
								curMD.put(DEFMetaKeyPlanActItem, item);
							}
							if(curAct instanceof FlowlineAddContentToActivityAction){
								curMD.put(DEFMetaKeyPlanActType, "Add");
								curMD.put(DEFMetaKeyPlanActComp, "Content");
								FlowlineAddContentToActivityAction planAct = (FlowlineAddContentToActivityAction)curAct;
								String item = planAct.content.getId();
								curMD.put(DEFMetaKeyPlanActItem, item);
								String parent = planAct.readingActivity.getActivity().getName();
								curMD.put(DEFMetaKeyPlanActParentItem, parent);
							}
							if(curAct instanceof FlowlineAddSRLProcessToActivityAction){
								curMD.put(DEFMetaKeyPlanActType, "Add");
								curMD.put(DEFMetaKeyPlanActComp, "Process");
								FlowlineAddSRLProcessToActivityAction planAct = (FlowlineAddSRLProcessToActivityAction)curAct;
								String item = planAct.srlProcess.getSrl();
								curMD.put(DEFMetaKeyPlanActItem, item);
								String parent = planAct.flowlineActivity.getActivity().getName();
								curMD.put(DEFMetaKeyPlanActParentItem, parent);
							}
							if(curAct instanceof FlowlineAddStepAction){
								curMD.put(DEFMetaKeyPlanActType, "Add");
								curMD.put(DEFMetaKeyPlanActComp, "Step");
								FlowlineAddStepAction planAct = (FlowlineAddStepAction)curAct;
								String item = Integer.toString(planAct.stepIndex);
								curMD.put(DEFMetaKeyPlanActItem, item);
							}
							if(curAct instanceof FlowlineDeleteActivityFromStepAction){
								curMD.put(DEFMetaKeyPlanActType, "Delete");
								curMD.put(DEFMetaKeyPlanActComp, "Activity");
								FlowlineDeleteActivityFromStepAction planAct = (FlowlineDeleteActivityFromStepAction)curAct;
								String item = planAct.deletedActivity.getActivity().getName();
								curMD.put(DEFMetaKeyPlanActItem, item);
							}
							if(curAct instanceof FlowlineDeleteContentFromActivityAction){
								curMD.put(DEFMetaKeyPlanActType, "Delete");
								curMD.put(DEFMetaKeyPlanActComp, "Content");
								FlowlineDeleteContentFromActivityAction planAct = (FlowlineDeleteContentFromActivityAction)curAct;
								String item = planAct.deletedContent.getId();
								curMD.put(DEFMetaKeyPlanActItem, item);
								String parent = planAct.readingActivity.getActivity().getName();
								curMD.put(DEFMetaKeyPlanActParentItem, parent);
							}
							if(curAct instanceof FlowlineDeleteSRLProcessFromActivityAction){
								curMD.put(DEFMetaKeyPlanActType, "Delete");
								curMD.put(DEFMetaKeyPlanActComp, "Process");
								FlowlineDeleteSRLProcessFromActivityAction planAct = (FlowlineDeleteSRLProcessFromActivityAction)curAct;
								String item = planAct.deletedSrlProcess.getSrl();
								curMD.put(DEFMetaKeyPlanActItem, item);
								String parent = planAct.flowlineActivity.getActivity().getName();
								curMD.put(DEFMetaKeyPlanActParentItem, parent);
							}
							if(curAct instanceof FlowlineDeleteStepAction){
								curMD.put(DEFMetaKeyPlanActType, "Delete");
								curMD.put(DEFMetaKeyPlanActComp, "Step");
								FlowlineDeleteStepAction planAct = (FlowlineDeleteStepAction)curAct;
								String item = Integer.toString(planAct.deletedStepIndex);
								curMD.put(DEFMetaKeyPlanActItem, item);
							}
							if(curAct instanceof FlowlineMoveActivityAction){
								curMD.put(DEFMetaKeyPlanActType, "Move");
								curMD.put(DEFMetaKeyPlanActComp, "Activity");
								FlowlineMoveActivityAction planAct = (FlowlineMoveActivityAction)curAct;
								String item = planAct.activity.getActivity().getName();
								curMD.put(DEFMetaKeyPlanActItem, item);
							}
							if(curAct instanceof FlowlineMoveContentAction){
								curMD.put(DEFMetaKeyPlanActType, "Move");
								curMD.put(DEFMetaKeyPlanActComp, "Content");
								FlowlineMoveContentAction planAct = (FlowlineMoveContentAction)curAct;
								String item = planAct.content.getId();
								curMD.put(DEFMetaKeyPlanActItem, item);
								String parent = planAct.newActivity.getActivity().getName();
								curMD.put(DEFMetaKeyPlanActParentItem, parent);
								String oldParent = planAct.oldActivity.getActivity().getName();
								curMD.put(DEFMetaKeyPlanActOldParentItem, oldParent);
							}
							if(curAct instanceof FlowlineMoveSRLProcessAction){
								curMD.put(DEFMetaKeyPlanActType, "Move");
								curMD.put(DEFMetaKeyPlanActComp, "Process");
								FlowlineMoveSRLProcessAction planAct = (FlowlineMoveSRLProcessAction)curAct;
								String item = planAct.srlProcess.getSrl();
								curMD.put(DEFMetaKeyPlanActItem, item);
								String parent = planAct.newActivity.getActivity().getName();
								curMD.put(DEFMetaKeyPlanActParentItem, parent);
								String oldParent = planAct.oldActivity.getActivity().getName();
								curMD.put(DEFMetaKeyPlanActOldParentItem, oldParent);
							}
							// For a moved step, the new index is the item and the old index is
							// stored as the old parent.
							if(curAct instanceof FlowlineMoveStepAction){
								curMD.put(DEFMetaKeyPlanActType, "Move");
								curMD.put(DEFMetaKeyPlanActComp, "Step");
								FlowlineMoveStepAction planAct = (FlowlineMoveStepAction)curAct;
								String item = Integer.toString(planAct.newStepIndex);
								curMD.put(DEFMetaKeyPlanActItem, item);
								String oldParent = Integer.toString(planAct.oldStepIndex);
								curMD.put(DEFMetaKeyPlanActOldParentItem, oldParent);
							}
						}//END IF check for planning metadata
						
						//Find item name to use for curAct
						String curItemName = null;
						for(Map.Entry<Constraint<MetaData>, String> curEntry: itemMap.entrySet())
						{
							if(curEntry.getKey().check(curMD)){
								curItemName = curEntry.getValue();
								break;
							}
						}
						
						//If no valid item name was found, skip action
						if(curItemName == null)
						{
							Debug.println("IGNORED Action (no metadata match) = " + curActClassName + "   ;  Actor = " + curAct.getActor().getRole(),Debug.superverboseLevel);
							ignoredActByMDClasses.add(curActClassName);
							continue;
						}
						
						// Replaces the placeholder name with the mapped item name.
						curItem.setValue(curItemName,false);
						Debug.println("Adding action to sequence: "
								+ " Action class = " + curActClassName + "   ;  Item name = " + curItem.getValue()
								+ "    ;   Item MD = " + curItem.getMetadata().toString(), Debug.superverboseLevel);
						// The main item comes first and any extra link-deletion item shares the
						// same Event and timestamp.
						curEv.addItem(curItem);
						if(extraItem != null)
							curEv.addItem(extraItem);
						curSeq.addEvent(curEv);
						lastEv = curEv;
						lastItem = curItem;
						lastAct = curAct;
						// Now the latest included action, used if the next start arrives with no
						// exit.
						lastCountedAct = curAct;
					}
					
					// Added even when no action passed the filters, so each subject processed in
					// each unit yields a Sequence.
					ds.addSequence(curSeq);
				}
			}//END for each unit
			
			// Each unit's metrics go to their own CSV and to a shared each-unit CSV, and are then
			// summed into the total file; the paths are relative to the working directory.
			SSDefActionMetrics totalMetrics  = new SSDefActionMetrics();
			for(String curUnit: unitActMetrics.keySet()) {
				SSDefActionMetrics curMetrics = unitActMetrics.get(curUnit);
				curMetrics.toFile("results_ActionMetrics_"+curUnit+ ".csv", ",", true);
				curMetrics.toFile("results_ActionMetrics_EachUnit.csv", ",", true);
				totalMetrics.addAll(curMetrics);
			}
			totalMetrics.toFile("results_ActionMetrics_Total.csv", ",", true);
			
			// Lists, once each, the classes that had no mapping.
			if(ignoredActClasses != null && !ignoredActClasses.isEmpty())
			{
				Debug.printPrefix(Debug.normalLevel);
				Debug.print("IGNORED Action classes =  ",Debug.normalLevel);
				for(String curClass: ignoredActClasses)
					Debug.print(curClass + ", ",Debug.normalLevel);
				Debug.println(Debug.normalLevel);
			}
			// Lists classes that had mappings but were dropped at least once because no constraint
			// accepted the metadata.
			if(ignoredActByMDClasses != null && !ignoredActByMDClasses.isEmpty())
			{
				Debug.printPrefix(Debug.normalLevel);
				Debug.print("Action classes that were ignored in cases where there was no metadata match =  ",Debug.normalLevel);
				for(String curClass: ignoredActByMDClasses)
					Debug.print(curClass + ", ",Debug.normalLevel);
				Debug.println(Debug.normalLevel);
			}
			// Per the option description, this folds the reread mark into item values with
			// markDelim; for example, an item Read with mark FRST and delimiter - would become
			// Read-FRST.
			if(applyPrevReadMarkFlag)
			{
				ArrayList<String> markList = new ArrayList<String>();
				markList.add(prevReadMarkKey);
				ds.applyItemMarks(markList, null, markDelim);
			}
			System.out.println("Analysis Complete");
			return ds;
		}catch(Exception e){
			e.printStackTrace();
			throw new ELLATECException("ERROR in " + getName() + "(" + getDefName() + ") module:  Could not extract sequences from CAILE log files: " + e.toString());
		}
	}
	
	
	/* *** Helper Methods *** */
	
	/** Read action class to Item mapping from file. **/
	protected Table<String, Constraint<MetaData>, String> read_action_map(String inFileStr, String delimiterRegex, String commentRegex) throws ELLATECException, IOException{
		// Reads the map file line by line. Blank and comment lines are skipped, and other lines
		// need at least two tab-separated columns: class name, item name and an optional
		// constraint.
		String aLine;
		// Opened before the try, so a missing file throws before the finally exists to close
		// anything.
		BufferedReader reader = new BufferedReader(new FileReader(inFileStr));
		
		Table<String, Constraint<MetaData>, String>actions = HashBasedTable.create();
		
		try {
			for(aLine = reader.readLine(); aLine != null; aLine = reader.readLine())
			{
				// Trimming first also strips trailing tabs, so a line with an empty third column
				// ends up with two columns.
				aLine = aLine.trim();
				String[] columns = aLine.split(delimiterRegex, -1);//negative limit will have all columns even if the last one is blank
				// Checked on the trimmed line, so indented comments are skipped too.
				if(aLine.isEmpty() || aLine.matches(commentRegex))
				{}//ignore comment lines and blank lines
				else if(columns.length >= 2)
				{
					String className = columns[0].trim();
					String itemName = columns[1].trim();
					// Without a constraint column, or with a blank one, the mapping accepts every
					// action of the class.
					Constraint<MetaData> mdCon = new EmptyConstraint<MetaData>(); // default is empty constraint (i.e., where everything is accepted)
					if(columns.length >= 3)
					{
						String conStr = columns[2].trim();
						if(conStr != null && !conStr.isEmpty())
						{
							//Parse constraint using ANTLR grammar
							try{
								// Parses the expression with the ANTLR-generated lexer and parser;
								// expr() returns the Constraint object.
								ANTLRStringStream input = new ANTLRStringStream(conStr);
								ConstraintGrammarLexer lexer = new ConstraintGrammarLexer(input);
								CommonTokenStream tokens = new CommonTokenStream(lexer);
								ConstraintGrammarParser parser = new ConstraintGrammarParser(tokens);
								mdCon = parser.expr();
							}
							catch(RecognitionException e)
							{
								Debug.println("WARNING in " + getName() + "(" + getDefName() + ") module:  Could not parse metadata constraint "
										+ "(" + conStr + "), so constraint is being ignored; message: " + e.getMessage(), Debug.quietLevel);
							}
							catch(Exception e)
							{
								Debug.println("WARNING in " + getName() + "(" + getDefName() + ") module:  Could not parse metadata constraint "
										+ "(" + conStr + "), so constraint is being ignored; message: " + e.getMessage(), Debug.quietLevel);
							}
						}
					}
					// Columns after the third are ignored.
					actions.put(className, mdCon, itemName);
				}
				else if(columns.length < 2)
					throw new ELLATECException("Error reading action class to item file (" + inFileStr + ")"
							+ " - an action mapping does not contain the 2 required columns: " + aLine);
			}	
			return actions;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
}
	
	/**
	 * Example: a link from Rain to Flood whose sign string is + gives Rain-[+]->Flood.
	 */
	protected String getCanonicalName(CausalLink link)
	{
		String name = "";
		name = name + link.getSource().getName();
		name = name + "-[";
		name = name + link.getSign().toSignString();
		name = name + "]->";
		name = name + link.getTarget().getName();
		return name;
	}
	
	/**
	 * Nothing to reset: readData rebuilds the table, the dataset and the per-subject state on each
	 * call.
	 */
	@Override
	protected void resetState() {}

	/**
	 * Returns false when inputs fail the check or extraction throws; the output port is set only
	 * on success, and checkOutputs decides the final result.
	 */
	@Override
	protected Boolean runAlg() throws ELLATECException {
		// This module declares no input port, so the check depends only on the inherited logic.
		if(!checkInputs())
		{
			Debug.println("WARNING Cancelling execution of " + getName() + "(" + getDefName() + ") module.", Debug.quietLevel);
			return false;
		}
		try{
			// readData reports extraction errors as an ELLATECException; reading the action map
			// can also throw an IOException.
			Dataset outData = readData();
		outPort.setData(outData);
		}catch(IOException e)
		{
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw an IOException while attempting to transform data",Debug.quietLevel);
			e.printStackTrace();
			return false;
		}catch (XMLStreamException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw an XMLStreamException while attempting to transform data",Debug.quietLevel);
			e.printStackTrace();
			return false;
		} catch (ELLATECException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw a ELLATECException while attempting to transform data",Debug.quietLevel);
			e.printStackTrace();
			return false;
		}
		if(!checkOutputs())
			return false;
		return true;
	}

	/**
	 * Source module: there is no input port, so it returns null.
	 */
	@Override
	public ModuleInputPort getDefInPort() {
		return null;
	}

	/**
	 * The one output port, created in the constructor.
	 */
	@Override
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}
}
