/*
 * Labels each item of a Dataset as a first, repeat or unknown read of a page, judged from a
 * read-action object stored in the item's metadata. setConfig must run first: it fills the fields
 * that transformData reads, and transformData refuses to run without a configuration. runAlg takes
 * the Dataset from the input port, passes it through transformData and puts the same, now changed,
 * object on the output port. The page set used to tell first from repeat reads lives only inside
 * one sequence, so no read history carries across sequences or across runs.
 */
package org.ellatec.app.module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.ellatec.bettysbrain.util.action.ActionRead;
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
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

/**
 * Pipeline module with one Dataset input and one Dataset output; the options declared in
 * makeConfigOpts are read in setConfig.
 */
public class BBMetaReadInfo extends AbstractDataModule {

	// Declare input and output variables.
	protected ModuleInputPort inPort;
	protected ModuleOutputPort outPort;

	// Keys for parameters related to Betty's Brain data conversion.
	public static final String PARAMStrItems = "meta.bb.readinfo.items";
	public static final String PARAMStrMarkKey = "meta.bb.readinfo.mark_key";
	public static final String PARAMStrApplyMarkFlag = "meta.bb.readinfo.applymark";
	public static final String PARAMStrActionMetaKey = "meta.bb.readinfo.action_meta_key";
	public static final String PARAMStrTimeMetaKey = "meta.bb.readinfo.time_meta_key";
	public static final String PARAMStrTimeThresh = "meta.bb.readinfo.time_thresh";
	public static final String PARAMStrMarkFirst = "meta.bb.readinfo.mark_first_suffix";
	public static final String PARAMStrMarkRepeat = "meta.bb.readinfo.mark_repeat_suffix";
	public static final String PARAMStrMarkUnknown = "meta.bb.readinfo.mark_unknown_suffix";
	public static final String PARAMStrPageMetaFlag = "meta.bb.readinfo.add_page_meta";
	public static final String PARAMStrPageMetaKey = "meta.bb.readinfo.page_meta_key";
	public static final String PARAMStrMarkDelim = "meta.bb.readinfo.mark_delim";

	public static final String DEFAULTStrPageMetaKey = "resources_page";
	/**
	 * Fallback used by setConfig only when the configuration holds no threshold; it differs from
	 * the "5000" default declared for the option in makeConfigOpts.
	 */
	public static final Integer DEFAULTIntTimeThresh = 0;
	public static final String DEFAULTStrTimeMetaKey = "time_to_next";

	// Variables related to Betty's Brain data conversion.
	protected List<String> items = null;
	/**
	 * Mark key under which every visited item gets one of the three suffixes; applyItemMarks is
	 * also given only this key.
	 */
	protected String markKey = null;
	/**
	 * When true, the marks are folded into item values after marking, which changes the values
	 * later modules see.
	 */
	protected Boolean applyMarkFlag = false;
	protected String actionMetaKey = null;
	protected String timeMetaKey = null;
	/**
	 * A first visit counts toward later repeat marks only if its time metadata is at least this
	 * value, or is missing.
	 */
	protected Integer timeThresh = null;
	protected String markSuffixFirst = null;
	protected String markSuffixRepeat = null;
	protected String markSuffixUnknown = null;
	protected Boolean pageFlag = false;
	protected String pageMetaKey = null;
	/**
	 * Joins an item value and its mark suffix when marks are applied; setConfig falls back to an
	 * empty string.
	 */
	protected String markDelim = "";
	
	/**
	 * Summary of the active settings, rebuilt by each setConfig call and printed at normal debug
	 * level by transformData.
	 */
	protected String paramStr = "";

	/**
	 * Each group of static OptionBuilderExt calls sets up the option that the following create()
	 * returns, so one option's calls must not be mixed in with another's.
	 */
	public static OptionsExt makeConfigOpts() {
		OptionsExt ext = new OptionsExt();

		OptionBuilderExt.withLongOpt(PARAMStrItems);
		OptionBuilderExt.withDescription("List of item types (by item value string) for which to add read info.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("LIST");
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( true );
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrMarkKey);
		OptionBuilderExt.withDescription("Key string for read (first/repeat) info mark.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault("reread");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrApplyMarkFlag);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to apply first/repeat/unknown read marks (NOTE: this changes the type/value of items when mark is applied).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault("FALSE");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrActionMetaKey);
		OptionBuilderExt.withDescription("Key string to find action metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault("action");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrTimeMetaKey);
		OptionBuilderExt.withDescription("Key string to find time (length of read) metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault("time");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrTimeThresh);
		OptionBuilderExt.withDescription("Minimum time (integer >= 0) of read action to count page as having been read (usually measured in milliseconds).");
		OptionBuilderExt.isRequired( false );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INTEGER");
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault("5000");
		// Accepts only values greater than zero or equal to zero, so a negative threshold fails
		// the constraint.
		Constraint<String> conMax = new OrConstraint<String>( new GreaterThanStrNumConstraint(Integer.valueOf(0)), new EqualsStrNumConstraint(Integer.valueOf(0)) );
		OptionBuilderExt.withConstraint(conMax);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrMarkFirst);
		OptionBuilderExt.withDescription("Suffix to add to Item value for first time reading a page.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SUFFIX");
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault("FRST");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrMarkRepeat);
		OptionBuilderExt.withDescription("Suffix to add to Item value for repeat read of a page.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SUFFIX");
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault("REPT");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrMarkUnknown);
		OptionBuilderExt.withDescription("Suffix to add to Item value for unknown (whether first vs. repeat) read (e.g., because no page info available).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SUFFIX");
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault("UNKN");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrPageMetaFlag);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to add metadata for which page was accessed for each read action.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault("TRUE");
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrPageMetaKey);
		OptionBuilderExt.withDescription("Key string to add page metadata (used if " + PARAMStrPageMetaFlag + " is set to TRUE).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired( false );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault(DEFAULTStrPageMetaKey);
		ext.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrMarkDelim);
		OptionBuilderExt.withDescription("Delimiter string to use between item value (or previous mark suffix) and a mark suffix (only applies when \"" + PARAMStrApplyMarkFlag + "\" parameter is TRUE).  NOTE: If mark suffixes already include a delimiter this parameter should be left blank.");
		OptionBuilderExt.isRequired( false );
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STRING");
		OptionBuilderExt.isRequired( false );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault("-");
		ext.addOption(OptionBuilderExt.create());

		return ext;
	}

	/**
	 * Registers the ports in the inherited port lists, so the framework can find them as well as
	 * through getDefInPort and getDefOutPort.
	 */
	public BBMetaReadInfo() {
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
	public void setConfig(Configuration config) {

		this.config = config;
		
		paramStr = "Read Info Calculation Parameters:  ";

		// Items to calculate read info marks.
		items = config.getList(PARAMStrItems);
		// An empty list stays empty, and transformData treats that as "mark every item", not "mark
		// none".
		if (ConfigHelper.isEmpty(items))
			items = new ArrayList<>();
		paramStr += "Items = " + items.toString() + ";  ";

		// Mark key to use for read info.
		markKey = config.getString(PARAMStrMarkKey, null);
		paramStr += "MarkKey = " + markKey + ";  ";

		// Flag for whether to apply the read info marks (also changes item type and value).
		applyMarkFlag = config.getBoolean(PARAMStrApplyMarkFlag, false);

		// Metadata from which to extract action info.
		actionMetaKey = config.getString(PARAMStrActionMetaKey, null);

		// Metadata from which to extract time info.
		timeMetaKey = config.getString(PARAMStrTimeMetaKey, DEFAULTStrTimeMetaKey);
		paramStr += "TimeMetaKey = " + timeMetaKey + ";  ";

		// Minimum time spent on a page for the page to count as read.
		timeThresh = config.getInteger(PARAMStrTimeThresh, DEFAULTIntTimeThresh);
		paramStr += "TimeThresh = " + timeThresh + ";  ";

		// Suffix to use for marking first time reads.
		markSuffixFirst = config.getString(PARAMStrMarkFirst, null);

		// Suffix to use for marking repeat reads.
		markSuffixRepeat = config.getString(PARAMStrMarkRepeat, null);

		// Suffix to use for marking reads when unsure if first or repeat.
		markSuffixUnknown = config.getString(PARAMStrMarkUnknown, null);

		// Flag for whether to add page metadata for the read accessed.
		pageFlag = config.getBoolean(PARAMStrPageMetaFlag, false);
		pageMetaKey = config.getString(PARAMStrPageMetaKey, DEFAULTStrPageMetaKey);
		// With page metadata turned on, an empty or missing key falls back to "resources_page" so
		// the page is never stored under an empty key.
		if (pageFlag && ((pageMetaKey == null) || pageMetaKey.isEmpty())) {
			pageMetaKey = DEFAULTStrPageMetaKey;			
		}

		// Delimiter to use when applying marks to items.
		markDelim = config.getString(PARAMStrMarkDelim, "");

	}

	/*
	 * This will transform a data set using an alternate configuration.
	 */
	public Dataset transformData(Dataset data, Configuration config) throws ELLATECException, IOException {

		// A null configuration keeps whatever setConfig stored before; the call below still fails
		// if none was ever set.
		if (config != null) {
			setConfig(config);
		}
		return transformData(data);

	}

	public Dataset transformData(Dataset data) throws ELLATECException, IOException {

		// Checks the inherited config field, so setConfig or the two-argument transformData must
		// have been called first.
		if (config == null)
			throw new ELLATECException("ERROR in BBMetaReadInfo.transformData():  No configuration set.");

		Debug.println("Calculating first vs. repeat of pages for resource read actions.", Debug.quietLevel);
		Debug.println(paramStr, Debug.normalLevel);

		for (Sequence curSeq : data) {
			// Fresh for each sequence: a page read in one sequence still gets a first mark the
			// first time it is read in the next.
			HashSet<String> readPages = new HashSet<String>();

			for (Event curEv : curSeq) {
				for (Item curItem : curEv) {
					// Items whose value is not in the configured list are left without any mark or
					// page metadata.
					if (!items.isEmpty() && !items.contains(curItem.getValue()))
						continue;

					Object tempObj = curItem.getMetadata().getObj(actionMetaKey);
					// A null or non-ActionRead value fails this test and falls to the unknown
					// branch, which also logs it at level 1.
					if (tempObj instanceof ActionRead) {
						ActionRead act = (ActionRead) tempObj;
						String page = act.getPage();
						if ((page != null) && !page.isEmpty()) {
							// Add page metadata, if flag is set.
							if (pageFlag) {
								// Written before marking, so it is recorded on first, repeat and
								// short reads alike.
								curItem.getMetadata().put(pageMetaKey, page);
							}

							// Set read info marks.
							if (readPages.contains(page)) {
								// Repeat means an earlier read of this page in the same sequence
								// met the time threshold.
								curItem.putMark(markKey, markSuffixRepeat);
							} else {
								// Example with threshold 5000: a first read of page p taking 3000
								// is marked first but not recorded, a second read taking 6000 is
								// also marked first and records p, and a third read is marked
								// repeat.
								Integer time = curItem.getMetadata().getValInt(timeMetaKey);
								// Only count the page as read if enough time
								// was spent on it (or no time is known).
								if ((time == null) || (time >= timeThresh))
									readPages.add(page);
								curItem.putMark(markKey, markSuffixFirst);
							}
						} else {
							// An ActionRead with a null or empty page cannot be matched against
							// earlier reads, so it gets the unknown suffix.
							curItem.putMark(markKey, markSuffixUnknown);
						}
					} else {
						if (tempObj == null)
							Debug.println("Null action. Action metadata key: " + actionMetaKey, 1);
						else
							Debug.println("Action: " + tempObj.toString(), 1);
						// No read action available.
						curItem.putMark(markKey, markSuffixUnknown);
					}
				}
			}
		}

		// Change item type/value for first/repeat read.
		if (applyMarkFlag) {
			// Only the read mark key is passed, together with the same item filter and delimiter,
			// so no other marks on the items are folded in.
			ArrayList<String> markList = new ArrayList<String>();
			markList.add(markKey);
			data.applyItemMarks(markList, items, markDelim);
		}

		// The input Dataset is changed in place and returned, not copied.
		return data;
	}

	/**
	 * Nothing to reset: the page set is local to transformData, and the cached settings belong to
	 * the configuration.
	 */
	@Override
	protected void resetState() {

	}

	/**
	 * Returns false if the input or output checks fail, or if transformData throws; those
	 * exceptions are printed and then swallowed, not rethrown.
	 */
	@Override
	protected Boolean runAlg() throws ELLATECException {

		if (!checkInputs()) {
			Debug.println("WARNING Cancelling execution of " + this.getName() + "(" + this.getDefName() + ") module.", Debug.quietLevel);
			return false;
		}

		try {
			// Get the data.
			Dataset ds = (Dataset) inPort.getData();

			// Transform data.
			Dataset outData = transformData(ds);

			// Set output data.
			outPort.setData(outData);

		} catch (ELLATECException e) {
			Debug.println("WARNING " + this.getName() + "(" + this.getDefName() + ") module threw a ELLATECException while attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Debug.println("WARNING " + this.getName() + "(" + this.getDefName() + ") module threw an IOException while attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}

		if (!checkOutputs())
			return false;

		return true;
	}

	/**
	 * The same port objects built in the constructor, which runAlg reads from and writes to.
	 */
	@Override
	public ModuleInputPort getDefInPort() {
		return inPort;
	}

	@Override
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}

}
