package org.ellatec.app.module;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.configuration.Configuration;
import org.joda.time.Duration;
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
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractCausalLinkEditAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractViewAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteEntityAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.QuizTakenAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.RequestConversationAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedQuestionsAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewPageAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;

/**
 * Module with no input port and one output port that builds a Dataset from CAILE log files. It
 * makes one Sequence per subject and unit, and each kept action becomes one Event whose item name
 * comes from the action mapping file.
 */
public class BBExtractSeqLogs extends AbstractDataModule {

	protected ModuleOutputPort outPort;

	/**
	 * Key string to specify the directory from which to read files
	 */
	public static final String PARAMLogDirStr = "in.BB.logs.directory";

	/**
	 * Key string to specify the directory from which to read Betty's Brain resource files
	 */
	public static final String PARAMResourcesDirStr = "in.BB.logs.directory.resources";

	/**
	 * Key string to specify the directory from which to read Betty's Brain tutorial problem files
	 */
	public static final String PARAMTutorialDirStr = "in.BB.logs.directory.tutorials";

	/**
	 * Key string for the list of units from which to use log files
	 */
	public static final String PARAMUnitOfferingList = "in.BB.logs.units";

	/**
	 * Key string for the file containing subject names/IDs
	 */
	public static final String PARAMSubjFileStr = "in.BB.logs.filename.subjects";

	/**
	 * Key string for the file containing unit names/IDs
	 */
	public static final String PARAMUnitFileStr = "in.BB.logs.filename.units";

	/**
	 * Key string for the file containing preference names/IDs
	 */
	public static final String PARAMPrefFileStr = "in.BB.logs.filename.preferences";

	/**
	 * Key string for the prefix for each subject file containing key-value store data
	 */
	public static final String PARAMKVStoreFilePrefixStr = "in.BB.logs.filePrefix.KVStore";

	/**
	 * Key string for the action metadata key
	 */
	public static final String PARAMStrActionMetaKey = "in.BB.logs.action_meta_key";

	/**
	 * Key string for the duration metadata key
	 */
	public static final String PARAMStrTimeMetaKey = "in.BB.logs.time_meta_key";

	/**
	 * Key string for the actor metadata key
	 */
	public static final String PARAMStrActorMetaKey = "in.BB.logs.actor_meta_key";

	/**
	 * Key string for the effectiveness mark key
	 */
	public static final String PARAMStrEffectivenessMarkKey = "in.BB.logs.effectiveness_mark_key";

	/**
	 * Key string for the supported mark key
	 */
	public static final String PARAMStrSupportedMarkKey = "in.BB.logs.supported_mark_key";

	/**
	 * Key string for the contradicted mark key
	 */
	public static final String PARAMStrContradictedMarkKey = "in.BB.logs.contradicted_mark_key";

	/**
	 * Key string for the time window (in milliseconds) for calculating support
	 */
	public static final String PARAMStrSupportedWindow = "in.BB.logs.supported_window";

	/**
	 * Key string for minimum time for "previous" actions to count toward support
	 */
	public static final String PARAMStrSupportedMinReadTime = "in.BB.logs.supported_min_read_time";

	/**
	 * Key string for the reread mark key
	 */
	public static final String PARAMStrMarkKeyPrevRead = "meta.bb.readinfo.mark_key";

	/**
	 * Key string for whether to apply reread mark to action item (or just add as metadata)
	 */
	public static final String PARAMStrPrevReadApplyMarkFlag = "meta.bb.readinfo.applymark";

	/**
	 * Key string integer for time threshold
	 */
	public static final String PARAMStrTimeThresh = "meta.bb.readinfo.time_thresh";

	/**
	 * Key string for the suffix denoting a first read
	 */
	public static final String PARAMStrMarkReadFirst = "meta.bb.readinfo.mark_first_suffix";

	/**
	 * Key string for the suffix denoting a repeat read
	 */
	public static final String PARAMStrMarkReadRepeat = "meta.bb.readinfo.mark_repeat_suffix";

	/**
	 * Key string for the suffix denoting an unknown read (e.g., because no page info)
	 */
	public static final String PARAMStrMarkReadUnknown = "meta.bb.readinfo.mark_unknown_suffix";

	/**
	 * Key string for whether to add information for which page was accessed for read actions
	 */
	public static final String PARAMStrPageMetaFlag = "meta.bb.readinfo.add_page_meta";

	/**
	 * Key string for key to use to mark/indicate which page was accessed for each read action
	 */
	public static final String PARAMStrPageMetaKey = "meta.bb.readinfo.page_meta_key";

	/**
	 * Key string for delimiter to use to separate a mark suffix from the base item
	 */
	public static final String PARAMStrMarkDelim = "meta.bb.readinfo.mark_delim";

	/**
	 * Key string for the action mapping file (action classes to item names)
	 */
	public static final String PARAMStrDBmap = "in.BB.logs.actionmap.filename";

	/**
	 * Default log file directory
	 */
	public static final String DEFAULTLogDirStr = "data";

	/**
	 * Default directory from which to read Betty's Brain resource files
	 */
	public static final String DEFAULTResourcesDirStr = "data/content";

	/**
	 * Default directory from which to read Betty's Brain tutorial problem files
	 */
	public static final String DEFAULTTutorialDirStr = "data/tutorial-problems";

	/**
	 * Default action metadata key
	 */
	public static final String DEFAULTStrActionMetaKey = "action";

	/**
	 * Default time metadata key
	 */
	public static final String DEFAULTStrTimeMetaKey = "time_to_next";

	/**
	 * Default actor metadata key
	 */
	public static final String DEFAULTStrActorMetaKey = "actor";

	/**
	 * Default effectiveness mark key
	 */
	public static final String DEFAULTStrEffectivenessMarkKey = "MDA_effectiveness";

	/**
	 * Default supported mark key
	 */
	public static final String DEFAULTStrSupportedMarkKey = "MDA_supported";

	/**
	 * Default contradicted mark key
	 */
	public static final String DEFAULTStrContradictedMarkKey = "MDA_contradicted";

	/**
	 * Default support window time (in milliseconds)
	 */
	public static final String DEFAULTStrSupportedWindow = "120000";

	/**
	 * Default minimum time for "previous" actions to count toward support (in milliseconds)
	 */
	public static final String DEFAULTStrSupportedMinReadTime = "5000";

	/**
	 * Default support mark suffix
	 */
	public static final String DEFAULTStrMarkSupported = "SUP";

	/**
	 * Default no-support mark suffix
	 */
	public static final String DEFAULTStrMarkUnsupported = "UNSUP";

	/**
	 * Default contradicted mark suffix
	 */
	public static final String DEFAULTStrMarkContradicted = "CONTRA";

	/**
	 * Default uncontradicted mark suffix
	 */
	public static final String DEFAULTStrMarkUncontradicted = "UNCONTRA";

	/**
	 * Default effective mark suffix
	 */
	public static final String DEFAULTStrMarkEffective = "EFF";

	/**
	 * Default ineffective (i.e., non-effective) mark suffix
	 */
	public static final String DEFAULTStrMarkIneffective = "INEFF";

	/**
	 * Default key string for whether read is first read of a page
	 */
	public static final String DEFAULTStrMarkKeyPrevRead = "reread";

	/**
	 * Default time (in milliseconds) to use when reading/viewing a page for it to count as a first time read
	 */
	public static final Integer DEFAULTIntTimeThresh = 5000;

	/**
	 * Default integer string build from DEFAULTIntTimeThresh
	 */
	public static final String DEFAULTStrTimeThresh = DEFAULTIntTimeThresh + "";

	/**
	 * Default suffix to add to Item name for first time reading a page
	 */
	public static final String DEFAULTStrMarkReadFirst = "FRST";

	/**
	 * Default suffix to add to Item name for repeat reading of a page
	 */
	public static final String DEFAULTStrMarkReadRepeat = "REPT";

	/**
	 * Default suffix to add to Item name for unknown (e.g., because no page info) read
	 */
	public static final String DEFAULTStrMarkReadUnknown = "UNKN";

	/**
	 * Default key string to add to metadata to indicate which page was accessed
	 */
	public static final String DEFAULTStrPageMetaKey = "resources_page";

	/**
	 * Default delimiter string to use to separate the base item (or previous mark suffix) from a mark suffix
	 */
	public static final String DEFAULTStrMarkDelim = "-";

	/**
	 * Default string to use when joining directory names
	 */
	public static final String DEFDirectoryJoinStr = "/";

	/**
	 * Default hashset of strings for actor names to include
	 */
	public static final HashSet<String> DEFSetActors = Sets.newHashSet("user".toUpperCase());

	// Constants for metadata and mark keys:
	public static final String DEFMetaKeyViewFrom = "viewFrom";
	/**
	 * Several meta keys and mark keys share the same string, so the value appears under the same
	 * name in both the metadata and the marks.
	 */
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
	public static final String DEFAULTStrMarkViewTabSwitchTrue = "TabSwitch";
	public static final String DEFAULTStrMarkViewTabSwitchFalse = "NO_TabSwitch";

	/**
	 * Columns in the action mapping file are split on tabs only. A line with no tab has one column
	 * and makes read_action_map throw.
	 */
	public static String mapColDelimRX = "[\\t]";
	/**
	 * Matched against the trimmed line, so lines starting with "#" or "//" are skipped even when
	 * indented.
	 */
	public static String commentLineRX = "\\s*(#|//).*";

	/**
	 * Directory from which to read log files
	 */
	protected String logDirStr;

	/**
	 * Directory from which to read Betty's Brain resource files
	 */
	protected String resourcesDirStr;

	/**
	 * Directory from which to read Betty's Brain tutorial problem files
	 */
	protected String tutorialDirStr;

	/**
	 * String list of offering names to use for extraction
	 */
	protected List<String> offeringNames;

	/**
	 * Set of actor names to include (strings -- typically uppercase)
	 */
	protected Set<String> actorNames;

	/**
	 * Subject file name
	 */
	protected String subjFileStr;

	/**
	 * Unit file name
	 */
	protected String unitFileStr;

	/**
	 * Preferences file name
	 */
	protected String prefFileStr;

	/**
	 * KVStore files name prefix
	 */
	protected String kvStoreFilePrefixStr;

	/**
	 * Table for representing mappings from action class names to item names IF A PARTICULAR constraint on the metadata map is fulfilled.
	 */
	protected Table<String, Constraint<MetaData>, String> actClassToItem = HashBasedTable.create();

	/**
	 * Key string for the action metadata key
	 */
	protected String actionMetaKey = null;

	/**
	 * Key string for the duration metadata key
	 */
	protected String timeMetaKey = null;

	/**
	 * Key string for the actor metadata key
	 */
	protected String actorMetaKey = null;

	/**
	 * Key string for the effectiveness mark key
	 */
	protected String effectivenessMarkKey = null;

	/**
	 * Key string for the supported mark key
	 */
	protected String supportedMarkKey = null;

	/**
	 * Key string for the contradicted mark key
	 */
	protected String contradictedMarkKey = null;

	/**
	 * Time window (in milliseconds) for calculating support
	 */
	protected Duration supportWindow = null;

	/**
	 * Minimum time for "previous" actions to count toward support
	 */
	protected Duration supportMinReadTime = null;

	/**
	 * Delimiter to use between a base item name and a mark suffix
	 */
	protected String markDelim = "";

	/**
	 * Key string for the reread mark key
	 */
	protected String prevReadMarkKey = null;

	/**
	 * Flag for whether to apply "prevReadMark" to item value or just add as meta data
	 */
	protected Boolean applyPrevReadMarkFlag = false;

	/**
	 * Time (in milliseconds) to use when reading/viewing a page for it to count as a first time read
	 */
	protected Integer timeThresh = null;

	/**
	 * Suffix to add to Item name for first time reading a page
	 */
	protected String markSuffixReadFirst = null;

	/**
	 * Suffix to add to Item name for repeat reading of a page
	 */
	protected String markSuffixReadRepeat = null;

	/**
	 * Suffix to add to Item name for unknown (e.g., because no page info) read
	 */
	protected String markSuffixReadUnknown = null;

	/**
	 * Flag for whether to add information for which page was accessed for read actions
	 */
	protected Boolean pageFlag = false;

	/**
	 * Key string for key to use to add to metadata map to indicate which page was accessed
	 */
	protected String pageMetaKey = null;

	/**
	 * Key string for key to use to indicate activity name for read events when applicable
	 */
	protected String readActivityMetaKey = null;

	/**
	 * Metadata key string for the ViewPageAction readFrom field (only applies for ViewPageAction events)
	 */
	protected String readFromMetaKey = null;

	/**
	 * Mark key string for the ViewPageAction readFrom field (only applies for ViewPageAction events)
	 */
	protected String readFromMarkKey = null;

	/**
	 * Metadata key string for ViewAction viewFrom field (only applies for ViewAction events)
	 */
	protected String viewFromMetaKey = null;

	/**
	 * Mark key string for ViewAction viewFrom field (only applies for ViewAction events)
	 */
	protected String viewFromMarkKey = null;

	/**
	 * Mark key string for whether a ViewAction was for a tab switch action (only applies for ViewAction events)
	 */
	protected String viewTabSwitchMarkKey = null;

	protected String quizTypeMetaKey = null;
	protected String quizTypeMarkKey = null;

	/**
	 * Metadata key string for RequestConversationAction addressee field (only applies for RequestConversationAction events)
	 */
	protected String convoAgentMetaKey = null;

	/**
	 * Input configuration property giving file containing mapping from action classes to item names.
	 */
	protected String actionMapFileStr = null;

	/**
	 * Configuration parameter/options string
	 */
	protected String paramStr = "";

	/**
	 * Builds the option set. Every integer option in milliseconds is constrained to be >= 0 by
	 * OR-ing "greater than 0" with "equal to 0".
	 */
	public static OptionsExt makeConfigOpts() {
		OptionsExt ext = new OptionsExt();
		// Get a "greater than or equal to 0" constraint from an "or" of "greater than 0" and "equal to 0":
		Constraint<String> conGTEZero =
				new OrConstraint<String>(new GreaterThanStrNumConstraint(0), new EqualsStrNumConstraint(0));

		OptionBuilderExt.withLongOpt(PARAMLogDirStr);
		OptionBuilderExt.withDescription("The directory from which to read CAILE log files.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DIRECTORY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFAULTLogDirStr);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMResourcesDirStr);
		OptionBuilderExt.withDescription("The directory from which to read Betty's Brain resources.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DIRECTORY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFAULTResourcesDirStr);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMTutorialDirStr);
		OptionBuilderExt.withDescription("The directory from which to read Betty's Brain tutorial problems.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DIRECTORY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFAULTTutorialDirStr);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMUnitOfferingList);
		OptionBuilderExt
				.withDescription("A list of the units (by offering names or offering name prefixes) from which to extract actions (in the specified order of units) into sequences. NOTE:  Sequences will be extracted for ALL available units in an unknown order if no list provided.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("LIST");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMSubjFileStr);
		OptionBuilderExt.withDescription("The file containing subjects data.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILENAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("subjects.csv");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMUnitFileStr);
		OptionBuilderExt.withDescription("The file containing units data.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILENAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("units.csv");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMPrefFileStr);
		OptionBuilderExt.withDescription("The file containing preferences data.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILENAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("prefs.csv");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMKVStoreFilePrefixStr);
		OptionBuilderExt.withDescription("The file prefix for files containing key-value store data.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("PREFIX");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("store-");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrActionMetaKey);
		OptionBuilderExt.withDescription("Key string for action metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrActionMetaKey);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrTimeMetaKey);
		OptionBuilderExt.withDescription("Key string for duration metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrTimeMetaKey);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrActorMetaKey);
		OptionBuilderExt.withDescription("Key string for actor (e.g., user and/or agent names) metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrActorMetaKey);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrEffectivenessMarkKey);
		OptionBuilderExt.withDescription("Key string for action effectiveness mark.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrEffectivenessMarkKey);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrSupportedMarkKey);
		OptionBuilderExt.withDescription("Key string for action supported mark.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrSupportedMarkKey);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrContradictedMarkKey);
		OptionBuilderExt.withDescription("Key string for action contradicted mark.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrContradictedMarkKey);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrSupportedWindow);
		OptionBuilderExt
				.withDescription("Time window (in milliseconds) for calculating action support.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INTEGER");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFAULTStrSupportedWindow);
		OptionBuilderExt.withConstraint(conGTEZero);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrSupportedMinReadTime);
		OptionBuilderExt
				.withDescription("Minimum time (in milliseconds) that a reading action must last before it can be counted toward support of a subsequent action.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INTEGER");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFAULTStrSupportedMinReadTime);
		OptionBuilderExt.withConstraint(conGTEZero);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrMarkKeyPrevRead);
		OptionBuilderExt.withDescription("Key string for read (first/repeat) info mark.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrMarkKeyPrevRead);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrPrevReadApplyMarkFlag);
		OptionBuilderExt
				.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to apply first/repeat/unknown marks to read actions (NOTE: this changes the type/value of items when mark is applied).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrTimeThresh);
		OptionBuilderExt
				.withDescription("Minimum time (integer >= 0) of read action to count page as having been read (measured in milliseconds).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INTEGER");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrTimeThresh);
		OptionBuilderExt.withConstraint(conGTEZero);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrMarkReadFirst);
		OptionBuilderExt.withDescription("Suffix to add to Item value for first time reading a page.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SUFFIX");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrMarkReadFirst);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrMarkReadRepeat);
		OptionBuilderExt.withDescription("Suffix to add to Item value for repeat read of a page.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SUFFIX");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrMarkReadRepeat);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrMarkReadUnknown);
		OptionBuilderExt
				.withDescription("Suffix to add to Item value for unknown (whether first vs. repeat) read (e.g., because no page info available).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SUFFIX");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrMarkReadUnknown);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrPageMetaFlag);
		OptionBuilderExt
				.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to add metadata for which page was accessed for each read action.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("TRUE");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrPageMetaKey);
		OptionBuilderExt
				.withDescription("Key string to add page metadata (used if "
						+ PARAMStrPageMetaFlag + " is set to TRUE).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrPageMetaKey);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrMarkDelim);
		OptionBuilderExt
				.withDescription("Delimiter string to use between item value (or previous mark suffix) and a mark suffix (only applies when \""
						+ PARAMStrPrevReadApplyMarkFlag
						+ "\" parameter is TRUE).  NOTE: If mark suffixes already include a delimiter this parameter should be left blank.");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STRING");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFAULTStrMarkDelim);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrDBmap);
		OptionBuilderExt.withDescription("Input FILE containing mapping from action classes to item names.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		// Required with no default, so a run must always name a mapping file.
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		ext.addOption(OptionBuilderExt.create());

		return ext;
	}

	// Constructor:
	public BBExtractSeqLogs() {
		super();

		this.outPort = new ModuleOutputPort(this, "Out", Dataset.class);
		outPorts.add(outPort);
	}

	/**
	 * Override to return the options for this object type.
	 */
	@Override
	public OptionsExt getConfigOpts() {
		return BBExtractSeqLogs.makeConfigOpts();
	}

	@Override
	public void setConfig(Configuration config) {
		// Reads all options into fields. The view, read, quiz and conversation keys and the actor
		// set are fixed constants and cannot be set by configuration.
		this.config = config;

		// Build parameter description string
		this.paramStr = "BBExtractSeqLogs Parameters:  ";
		logDirStr = config.getString(PARAMLogDirStr);
		paramStr += "Log directory = " + logDirStr;

		resourcesDirStr = config.getString(PARAMResourcesDirStr);
		tutorialDirStr = config.getString(PARAMTutorialDirStr);

		// An empty or missing unit list leaves offeringNames null, which readData takes to mean
		// all units in DataManager order.
		List<String> unitStrList = config.getList(PARAMUnitOfferingList);
		if (ConfigHelper.isEmpty(unitStrList)) {
			this.offeringNames = null;
			paramStr += "Units = [All units]";
		}
		else {
			this.offeringNames = Lists.newArrayList(unitStrList);
			paramStr += "Units = " + this.offeringNames.toString();
		}

		this.actionMapFileStr = config.getString(PARAMStrDBmap, null);
		paramStr += "Action mapping = " + this.actionMapFileStr;

		subjFileStr = config.getString(PARAMSubjFileStr);
		unitFileStr = config.getString(PARAMUnitFileStr);
		prefFileStr = config.getString(PARAMPrefFileStr);
		kvStoreFilePrefixStr = config.getString(PARAMKVStoreFilePrefixStr);

		timeMetaKey = config.getString(PARAMStrTimeMetaKey, DEFAULTStrTimeMetaKey);
		actionMetaKey = config.getString(PARAMStrActionMetaKey, DEFAULTStrActionMetaKey);
		actorMetaKey = config.getString(PARAMStrActorMetaKey, DEFAULTStrActorMetaKey);
		effectivenessMarkKey = config.getString(PARAMStrEffectivenessMarkKey, null);
		supportedMarkKey = config.getString(PARAMStrSupportedMarkKey, null);
		contradictedMarkKey = config.getString(PARAMStrContradictedMarkKey, null);
		// A missing value gives a zero-length window. Both durations are read as int milliseconds.
		supportWindow = new Duration(config.getInt(PARAMStrSupportedWindow, 0));
		supportMinReadTime = new Duration(config.getInt(PARAMStrSupportedMinReadTime, 0));

		prevReadMarkKey = config.getString(PARAMStrMarkKeyPrevRead, null);
		paramStr += "Reread mark key = " + prevReadMarkKey + ";  ";

		applyPrevReadMarkFlag = config.getBoolean(PARAMStrPrevReadApplyMarkFlag, false);
		timeThresh = config.getInteger(PARAMStrTimeThresh, DEFAULTIntTimeThresh);

		paramStr += "TimeThresh = " + timeThresh + ";  ";

		markSuffixReadFirst = config.getString(PARAMStrMarkReadFirst, null);
		markSuffixReadRepeat = config.getString(PARAMStrMarkReadRepeat, null);
		markSuffixReadUnknown = config.getString(PARAMStrMarkReadUnknown, null);
		pageFlag = config.getBoolean(PARAMStrPageMetaFlag, true);
		pageMetaKey = config.getString(PARAMStrPageMetaKey, DEFAULTStrPageMetaKey);
		// When page metadata is on, a blank key falls back to the default, so page ids never land
		// under an empty key.
		if (pageFlag && (pageMetaKey == null || pageMetaKey.isEmpty())) {
			pageMetaKey = DEFAULTStrPageMetaKey;
		}
		markDelim = config.getString(PARAMStrMarkDelim, "");

		actorNames = DEFSetActors;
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

	/**
	 * A null config keeps whatever configuration was set before. readData() then throws if none
	 * was ever set.
	 */
	public Dataset readData(Configuration config) throws ELLATECException, IOException, XMLStreamException {
		if (config != null) {
			this.setConfig(config);
		}
		return readData();
	}

	/**
	 * Reads data from files (logDirStr; resourcesDirStr; tutorialDirStr) into output sequences
	 */
	public Dataset readData() throws ELLATECException, IOException, XMLStreamException {
		if (config == null) {
			throw new ELLATECException("ERROR in " + getName() + "(" + getDefName()
					+ ") module:  No configuration set.");
		}

		Debug.println("Reading dataset from CAILE log files.", Debug.quietLevel);
		Dataset ds = new Dataset();

		HashSet<String> ignoredActClasses = Sets.newHashSet();
		HashSet<String> ignoredActByMDClasses = Sets.newHashSet();

		// Runs before the try block, so a missing or malformed mapping file propagates out of
		// readData instead of being caught below.
		this.actClassToItem = read_action_map(this.actionMapFileStr, mapColDelimRX, commentLineRX);

		// Any exception from here on is printed and passed to the caller as an
		// ELLATECException.
		try {
			DataManager data = new DataManager(logDirStr, resourcesDirStr, tutorialDirStr);

			ArrayList<Unit> unitList = Lists.newArrayList();
			if (this.offeringNames != null) {
				// Each entry is a prefix. A unit matching two prefixes is added once per prefix
				// and is extracted again under the same sequence name.
				for (String curUnitPrefix : offeringNames) {
					unitList.addAll(data.getUnitsStartingWith(curUnitPrefix));
				}
			}
			else {
				unitList.addAll(data.getUnits());
			}
			if (unitList == null) {
				unitList = Lists.newArrayList();
			}

			for (Unit u : unitList) {
				// The unit store is loaded with only the coherence-graph key. Only subjects with
				// that key get a sequence.
				data.setUnitStore(u,
						Sets.newHashSet("default.coherence-graph"));

				Debug.println("Extracting actions for unit \"" + u.offeringName
								+ "\"", Debug.quietLevel);

				for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
					data.loadCoherenceGraph(u, s);

					// Sequence name is subject id, two underscores, then offering name, e.g.
					// subject 17 in unit U1 gives "17__U1".
					String curSeqName = s.subjectId + "__" + u.offeringName;
					Sequence curSeq = new Sequence(curSeqName);
					MetaData curSeqMD = curSeq.getMetadata();
					if (curSeqMD == null) {
						curSeqMD = new MetaData();
						curSeq.setMetadata(curSeqMD);
					}
					curSeqMD.put("subject_id", s.subjectId);
					curSeqMD.put("user_id", s.subjectId);
					curSeqMD.put("offering_name", u.offeringName);

					Debug.println(Debug.superverboseLevel);
					Debug.println(Debug.superverboseLevel);
					Debug.println(Debug.superverboseLevel);

					Debug.println("Subject = " + curSeqName, Debug.superverboseLevel);
					Debug.println(Debug.superverboseLevel);

					// Read history is reset for each subject and unit, so first and repeat marks
					// never carry across sequences.
					HashSet<String> readPages = new HashSet<String>();
					AbstractAction lastAct = null;
					Event lastEv = null;
					Item lastItem = null;

					// Counts every action in coherenceGraph, including ignored ones. It therefore
					// stays the action's index in that list, which isSupported needs.
					int actCntr = -1;
					for (AbstractAction curAct : data.coherenceGraph) {
						actCntr++;
						String curActClassName = curAct.getClass().getSimpleName();

						// This cross-check with the data manager's positions only warns.
						// Extraction goes on using actCntr.
						Integer curActIndex = data.actionListPositions.get(curAct.getId());
						if (curActIndex == null) {
							Debug.println("WARNING: Could not find action index for: "
											+ " Action class = "
											+ curActClassName
											+ "   ;  Action counter = " + actCntr,
									Debug.normalLevel);
						}
						else if (curActIndex != actCntr) {
							Debug.println("WARNING: Action index from data manager ("
											+ curActIndex
											+ ") did not match action counter ("
											+ actCntr
											+ ") for: Action class = "
											+ curActClassName,
									Debug.quietLevel);
						}
						Map<Constraint<MetaData>, String> itemMap =
								actClassToItem.row(curActClassName);

						// Classes with no row in the mapping file are dropped and listed once at
						// the end.
						if ((itemMap == null) || itemMap.isEmpty()) {
							Debug.println("IGNORED Action class = "
											+ curActClassName
											+ "   ;  Actor = "
											+ curAct.getActor().getRole(),
									Debug.superverboseLevel);
							ignoredActClasses.add(curActClassName);
							continue;
						}
						else {
							String curActor = curAct.getActor().getRole();
							// Actor roles are upper-cased before lookup, so "user", "User" and
							// "USER" all match the default actor set.
							if (!actorNames.contains(curActor.toUpperCase())) {
								Debug.println("IGNORED Actor = " + curActor
										+ "   ;  Action class = "
										+ curActClassName, Debug.superverboseLevel);
								continue;
							}

							Event curEv = new Event(curAct.getStartTime().toDate());
							Item curItem = new Item("TEMPITEMNAME");
							MetaData curMD = curItem.getMetadata();
							Item extraItem = null;
							MetaData extraMD = null;

							// The whole action object goes into metadata, so mapping constraints
							// and later modules can reach it through actionMetaKey.
							curMD.put(actionMetaKey, curAct);
							Long time = curAct.getDuration().getMillis();
							if (timeMetaKey != null) {
								// Duration in milliseconds is narrowed to int. Durations above
								// Integer.MAX_VALUE ms (about 24.8 days) wrap.
								curMD.put(timeMetaKey, time.intValue());
							}

							if (actorMetaKey != null) {
								curMD.put(actorMetaKey, curActor);
							}

							// Only EFFECTIVE and INEFFECTIVE produce a mark. Any other
							// effectiveness leaves both the mark and the metadata absent.
							if (effectivenessMarkKey != null) {
								String effMark = "";
								if (curAct.getEffectiveness() == AbstractAction.Effectiveness.EFFECTIVE) {
									effMark = DEFAULTStrMarkEffective;
								}
								else if (curAct.getEffectiveness() == AbstractAction.Effectiveness.INEFFECTIVE) {
									effMark = DEFAULTStrMarkIneffective;
								}

								if (!effMark.isEmpty()) {
									curMD.put(effectivenessMarkKey, effMark);
									curItem.putMark(effectivenessMarkKey, effMark);
								}
							}

							// When the key is configured, every kept action gets either SUP or
							// UNSUP. The window and the minimum read time both come from
							// configuration.
							if (supportedMarkKey != null) {
								String supMark = "";
								// Takes actCntr, the position in coherenceGraph, not the data
								// manager index checked above.
								if (Functions.isSupported(data.coherenceGraph, actCntr,
										curAct, supportWindow, supportMinReadTime)) {
									supMark = DEFAULTStrMarkSupported;
								}
								else {
									supMark = DEFAULTStrMarkUnsupported;
								}
								curMD.put(supportedMarkKey, supMark);
								curItem.putMark(supportedMarkKey, supMark);
							}

							if (curAct instanceof AbstractViewAction) {
								AbstractViewAction viewAct = (AbstractViewAction) curAct;
								AbstractViewAction.Trigger curTrig = viewAct.getTrigger();
								curMD.put(this.viewFromMetaKey, curTrig.toString());
								curItem.putMark(this.viewFromMarkKey, curTrig.toString());
								if (curTrig == AbstractViewAction.Trigger.TAB_SWITCH) {
									curItem.putMark(this.viewTabSwitchMarkKey,
											DEFAULTStrMarkViewTabSwitchTrue);
								}
								else {
									curItem.putMark(this.viewTabSwitchMarkKey,
											DEFAULTStrMarkViewTabSwitchFalse);
								}
							}

							if (curAct instanceof ViewPageAction) {
								ViewPageAction readAct = (ViewPageAction) curAct;
								String page = readAct.getPageId();
								String activityName = readAct.getActivityName();
								// A null or empty page id gets the unknown mark, adds no page
								// metadata and does not touch the read history.
								if ((page != null) && !page.isEmpty()) {
									if (this.pageFlag) {
										curMD.put(this.pageMetaKey, page);
									}
									// A page counts as read only after a read that lasted at least
									// timeThresh.
									if (readPages.contains(page)) {
										curItem.putMark(this.prevReadMarkKey,
												markSuffixReadRepeat);
									}
									else {
										// Short reads are still marked first but are not recorded.
										// With the default 5000 ms, reads of 3000 ms, 8000 ms and
										// 2000 ms of one page are marked first, first, repeat.
										if ((time == null) || (time >= timeThresh)) {
											readPages.add(page);
										}
										curItem.putMark(this.prevReadMarkKey,
												markSuffixReadFirst);
									}
								}
								else {
									curItem.putMark(this.prevReadMarkKey, markSuffixReadUnknown);
								}
								// Stored even when the activity name is null.
								curMD.put(this.readActivityMetaKey, activityName);

								// readTrigger stuff:
								AbstractViewAction.Trigger trig = readAct.getTrigger();
								// readFrom is set only for tab switches and selection changes.
								// Other triggers leave both the metadata and the mark absent.
								if (trig == AbstractViewAction.Trigger.TAB_SWITCH) {
									curMD.put(readFromMetaKey, trig.toString());
									curItem.putMark(readFromMarkKey, trig.toString());
								}
								else if (trig == AbstractViewAction.Trigger.SELECTION_CHANGE) {
									ViewPageAction.ChangeSelectionTrigger selTrig =
											readAct.getChangeSelectionTrigger();
									curMD.put(readFromMetaKey, selTrig.toString());
									curItem.putMark(readFromMarkKey, selTrig.toString());
								}
							}

							if (curAct instanceof QuizTakenAction) {
								QuizTakenAction quizAct = (QuizTakenAction) curAct;
								QuizData.QuizType quizType = quizAct.quiz.getQuizType();
								curMD.put(this.quizTypeMetaKey, quizType.toString());
								curItem.putMark(this.quizTypeMarkKey, quizType.toString());
							}

							if (curAct instanceof RequestConversationAction) {
								RequestConversationAction convoAct =
										(RequestConversationAction) curAct;
								String agent = convoAct.getAddressee().getRole();
								curMD.put(this.convoAgentMetaKey, agent);
							}

							// Graded-question views that are not quizzes are dropped here. They
							// are not added to the sequence and are not listed among the ignored
							// classes.
							if (curAct instanceof ViewGradedQuestionsAction) {
								ViewGradedQuestionsAction quesViewAct =
										(ViewGradedQuestionsAction) curAct;
								if (!quesViewAct.isQuiz) {
									continue;
								}

								int numCorr = 0;
								int numRightSoFar = 0;
								int numIncorr = 0;
								int numOther = 0;
								for (GradedAnswer curAns : quesViewAct.gradedAnswers) {
									GradedAnswer.Grade curGrade = curAns.getGrade();
									switch (curGrade) {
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
									}
								}

								// RIGHT_SO_FAR and other grades count only toward the total. For 3
								// correct, 1 incorrect and 1 right-so-far, percCorr is 0.6 and
								// percIncorr is 0.2. With no answers both stay 0.
								int totalQuestions = numCorr + numIncorr + numRightSoFar + numOther;

								double percCorr = 0;
								if (totalQuestions != 0) {
									percCorr = numCorr / ((double) totalQuestions);
								}
								double percIncorr = 0;
								if (totalQuestions != 0) {
									percIncorr = numIncorr / ((double) totalQuestions);
								}

								curMD.put(DEFMetaKeyQuizPercCorr, percCorr);
								curMD.put(DEFMetaKeyQuizPercIncorr, percIncorr);
							}

							if (curAct instanceof AbstractCausalLinkEditAction) {
								AbstractCausalLinkEditAction clEditAct =
										(AbstractCausalLinkEditAction) curAct;
								CausalLink link = clEditAct.getLink();
								// Stored as "Source-[sign]->Target", built by getCanonicalName.
								curMD.put(DEFMetaKeyActObject, getCanonicalName(link));
							}

							// Deleting an entity that removed links adds a second item to the same
							// event, named from the DeleteCausalLinkAction row of the mapping.
							// Only the links' presence matters, not their count.
							if (curAct instanceof DeleteEntityAction) {
								DeleteEntityAction concDelAct = (DeleteEntityAction) curAct;
								List<CausalLink> delLinks = concDelAct.getDeletedLinks();
								if ((delLinks != null) && (delLinks.size() > 0)) {

									// Add extra link deletion item:
									String linkRemName = null;
									Map<Constraint<MetaData>, String> linkRemItemMap =
											actClassToItem.row("DeleteCausalLinkAction");
									if ((linkRemItemMap != null) && !linkRemItemMap.isEmpty()) {
										// Takes any one value of that row without checking its
										// constraint. With several rows for
										// DeleteCausalLinkAction, which name is chosen is not set
										// by file order.
										linkRemName = linkRemItemMap.values().iterator().next();
									}

									if (linkRemName != null) {
										// The extra item copies time, actor, effectiveness and
										// support from the deleting action but gets no action
										// metadata key. Its name is set directly, with no
										// constraint match.
										extraItem = new Item(linkRemName);
										extraMD = extraItem.getMetadata();

										if (timeMetaKey != null) {
											extraMD.put(timeMetaKey, time.intValue());
										}

										if (actorMetaKey != null) {
											extraMD.put(actorMetaKey, curActor);
										}

										if (effectivenessMarkKey != null) {
											String effMark = "";
											if (curAct.getEffectiveness() == AbstractAction.Effectiveness.EFFECTIVE) {
												effMark = DEFAULTStrMarkEffective;
											}
											else if (curAct.getEffectiveness() == AbstractAction.Effectiveness.INEFFECTIVE) {
												effMark = DEFAULTStrMarkIneffective;
											}

											if (!effMark.isEmpty()) {
												extraMD.put(effectivenessMarkKey, effMark);
												extraItem.putMark(effectivenessMarkKey, effMark);
											}
										}

										if (supportedMarkKey != null) {
											String supMark = "";
											if (Functions.isSupported(
													data.coherenceGraph, actCntr, curAct,
													supportWindow, supportMinReadTime)) {
												supMark = DEFAULTStrMarkSupported;
											}
											else {
												supMark = DEFAULTStrMarkUnsupported;
											}
											extraMD.put(supportedMarkKey, supMark);
											extraItem.putMark(supportedMarkKey, supMark);
										}
									}
								}
							}

							// Put item based on metadata matching:
							String curItemName = null;
							// Matching runs after all metadata above is filled in, so constraints
							// in the mapping file can test any of those keys. Reordering this
							// block before them would change which items match.
							for (Map.Entry<Constraint<MetaData>, String> curEntry : itemMap
									.entrySet()) {
								// The row map comes from a HashBasedTable, so constraints are not
								// tried in file order. When several constraints match, the chosen
								// name does not follow file position.
								if (curEntry.getKey().check(curMD)) {
									curItemName = curEntry.getValue();
									break;
								}
							}

							// An action of a mapped class whose metadata matches no constraint is
							// dropped together with any extra deletion item.
							if (curItemName == null) {
								Debug.println("IGNORED Action (no metadata match) = "
										+ curActClassName + "   ;  Actor = "
										+ curAct.getActor().getRole(), Debug.superverboseLevel);
								ignoredActByMDClasses.add(curActClassName);
								continue;
							}
							// Use the item name of the first matching constraint:
							curItem.setValue(curItemName, false);

							Debug.println(
									"Adding action to sequence: " + " Action class = "
											+ curActClassName + "   ;  Item name = "
											+ curItem.getValue() + "    ;   Item MD = "
											+ curItem.getMetadata().toString(),
									Debug.superverboseLevel);
							curEv.addItem(curItem);
							if (extraItem != null) {
								curEv.addItem(extraItem);
							}
							curSeq.addEvent(curEv);
							lastEv = curEv;
							lastItem = curItem;
							lastAct = curAct;
						}
					}

					// Added even when no action was kept, so a subject with a coherence graph
					// always has a sequence, possibly an empty one.
					ds.addSequence(curSeq);
				}
			}

			// Print out list of ignored action classes:
			if ((ignoredActClasses != null) && !ignoredActClasses.isEmpty()) {
				Debug.printPrefix(Debug.normalLevel);
				Debug.print("IGNORED Action classes =  ", Debug.normalLevel);
				for (String curClass : ignoredActClasses) {
					Debug.print(curClass + ", ", Debug.normalLevel);
				}
				Debug.println(Debug.normalLevel);
			}
			if ((ignoredActByMDClasses != null) && !ignoredActByMDClasses.isEmpty()) {
				Debug.printPrefix(Debug.normalLevel);
				Debug.print(
						"Action classes that were ignored in cases where there was no metadata match =  ",
						Debug.normalLevel);
				for (String curClass : ignoredActByMDClasses) {
					Debug.print(curClass + ", ", Debug.normalLevel);
				}
				Debug.println(Debug.normalLevel);
			}

			// Applied once over the whole dataset after extraction. Item names used for matching
			// are therefore always the base names from the mapping file.
			if (this.applyPrevReadMarkFlag) {
				ArrayList<String> markList = new ArrayList<String>();
				markList.add(this.prevReadMarkKey);
				// Only the read mark is applied to item values. The effectiveness, support, view
				// and quiz marks stay as marks.
				ds.applyItemMarks(markList, null, this.markDelim);
			}
			
			System.out.println("Analysis Complete");

		} catch (Exception e) {
			e.printStackTrace();
			throw new ELLATECException("ERROR in " + getName() + "(" + getDefName()
					+ ") module:  Could not extract sequences from log files: " + e.getMessage());
		}

		return ds;
	}

	/**
	 * Reads the mapping from action class names (and optional metadata constraints) to item names from a
	 * delimited file, skipping empty and comment lines.
	 */
	protected Table<String, Constraint<MetaData>, String> read_action_map(String inFileStr,
			String delimiterRegex, String commentRegex) throws ELLATECException, IOException {
		// A missing file fails here, before the table is created, and the error reaches the
		// caller.
		BufferedReader reader = new BufferedReader(new FileReader(inFileStr));
		Table<String, Constraint<MetaData>, String> actions =
				HashBasedTable.create();

		try {
			String aLine = reader.readLine();

			while (aLine != null) {
				aLine = aLine.trim();

				// The limit of -1 keeps trailing empty columns, so "Class<TAB>Item<TAB>" gives
				// three columns with an empty constraint.
				String[] columns = aLine.split(delimiterRegex, -1);

				if (!aLine.isEmpty() && !aLine.matches(commentRegex)) {
					if (columns.length >= 2) {

						String className = columns[0].trim();
						String itemName = columns[1].trim();
						// Lines without a constraint column, or with an empty one, map the class
						// unconditionally.
						Constraint<MetaData> mdCon = new EmptyConstraint<MetaData>();
						if (columns.length >= 3) {
							String conStr = columns[2].trim();
							if ((conStr != null) && !conStr.isEmpty()) {
								try {
									ANTLRStringStream input = new ANTLRStringStream(conStr);
									ConstraintGrammarLexer lexer = new ConstraintGrammarLexer(input);
									CommonTokenStream tokens = new CommonTokenStream(lexer);
									ConstraintGrammarParser parser = new ConstraintGrammarParser(
											tokens);
									mdCon = (Constraint<MetaData>) parser.expr();
								} catch (RecognitionException e) {
									Debug.println("WARNING in " + this.getName() + "("
													+ this.getDefName()
													+ ") module:  Could not parse metadata constraint ("
													+ conStr
													+ "), so constraint is being ignored; message: "
													+ e.getMessage(),
											Debug.quietLevel);
								} catch (Exception e) {
									Debug.println("WARNING in " + this.getName() + "("
													+ this.getDefName()
													+ ") module:  Could not parse metadata constraint ("
													+ conStr
													+ "), so constraint is being ignored; message: "
													+ e.getMessage(),
											Debug.quietLevel);
								}
							}
						}

						// A later line with the same class and an equal constraint replaces the
						// earlier item name.
						actions.put(className, mdCon, itemName);
					}
					else {
						// Reached only for lines with fewer than two columns, so this test always
						// holds.
						if (columns.length < 2) {
							throw new ELLATECException(
									"Error reading action class to item file ("
											+ inFileStr
											+ ") - an action mapping does not contain the 2 "
											+ "required columns: " + aLine);
						}
					}
				}
				aLine = reader.readLine();
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		return actions;
	}

	/**
	 * Builds "source-[sign]->target" from the link's endpoint names and the sign's sign string.
	 */
	protected String getCanonicalName(CausalLink link) {
		String name = "";
		name += link.getSource().getName();
		name += "-[";
		name += link.getSign().toSignString();
		name += "]->";
		name += link.getTarget().getName();

		return name;
	}

	@Override
	protected void resetState() {
	}

	/**
	 * Output is set only when readData returns. A mapping-file failure or an extraction error
	 * inside readData returns false.
	 */
	@Override
	protected Boolean runAlg() throws ELLATECException {
		if (!checkInputs()) {
			Debug.println("WARNING Cancelling execution of "
							+ getName() + "(" + getDefName() + ") module.",
							Debug.quietLevel);
			return false;
		}

		try {
			Dataset outData = readData();
			outPort.setData(outData);
		} catch (IOException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName()
							+ ") module threw an IOException while attempting to transform data",
					Debug.quietLevel);
			e.printStackTrace();
			return false;
		} catch (XMLStreamException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName()
							+ ") module threw an XMLStreamException while attempting to transform data",
					Debug.quietLevel);
			e.printStackTrace();
			return false;
		} catch (ELLATECException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName()
							+ ") module threw a ELLATECException while attempting to transform data",
					Debug.quietLevel);
			e.printStackTrace();
			return false;
		}

		if (!checkOutputs())
			return false;

		return true;
	}

	@Override
	public ModuleInputPort getDefInPort() {
		// This module reads files rather than upstream data, so it has no input port.
		return null;
	}

	@Override
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}

}
