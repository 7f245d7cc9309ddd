/*
 * Reorders a SeqPatResults set by a numeric metadata value per pattern and outputs a new set
 * holding deep copies of the patterns and clones of their metadata. setConfig reads the options
 * into fields and builds paramStr, which sort appends to the output set's general description.
 * sort throws if no configuration has been set. It groups patterns by distinct value in a
 * MultiValueMap, sorts the values (reversed for descending) and emits whole groups, so the
 * optional result limit is checked only between groups. runAlg takes the set from the "In" port,
 * sorts it and places the copy on the "Out" port.
 */
package org.ellatec.app.module;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ResultSort extends AbstractDataModule
{

	/**
	 * Built once when the class loads; getConfigOpts builds a fresh option set on every call
	 * instead of returning this field.
	 */
	public static OptionsExt runOpts = makeRunOpts();

	public static final String PARAMStrMDKey = "sort.result.mdkey";
	public static final String PARAMStrDescending = "sort.result.order.descending";
	public static final String PARAMStrMaxResults = "sort.result.maxresults";
	public static final String PARAMStrDefSortVal = "sort.result.default.sortvalue";
	public static final String PARAMStrRSName = "filter.result.out.name";

	protected ModuleInputPort inPort;

	protected ModuleOutputPort outPort;

	protected String paramStr = null;
	public static final String DEFStrParamSep = "; ";

	public static final String DEFMDKey = "SSupport";
	public static final String DEFDefSortVal = "0.0";

	protected String orderKey = null;
	protected Boolean sortDesc = true;
	protected Double defSortVal = null;
	protected String rsName = null;

	protected Boolean limitResults = false;
	protected Integer maxResults = null;

	/**
	 * Each of the five options is assembled by a run of static OptionBuilderExt calls that ends in
	 * create(), whose result is added to o, so each block's calls belong together.
	 */
	public static OptionsExt makeRunOpts()
	{

		OptionsExt o = new OptionsExt();

		OptionBuilderExt.withLongOpt(PARAMStrMDKey);
		OptionBuilderExt
				.withDescription("Metadata key for determining value by which to sort results.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFMDKey);
		o.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrDescending);
		OptionBuilderExt
				.withDescription("Flag for whether to sort patterns in descending order (i.e., high to low values of specified metadata) if TRUE.  If FALSE, sort patterns in ascending order (i.e., low to high values).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(Boolean.TRUE.toString());
		o.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrDefSortVal);
		OptionBuilderExt
				.withDescription("Default value to use in sorting results if no value is found for specified metadata key.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DECIMAL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFDefSortVal);
		o.addOption(OptionBuilderExt.create());

		// No default is given here, so an absent value reaches setConfig as null and turns the
		// limit off.
		OptionBuilderExt.withLongOpt(PARAMStrMaxResults);
		OptionBuilderExt
				.withDescription("(Approximate) limit on number of patterns to keep in sorted order. No limit used if not specified.  NOTE: More results than this limit value may be kept if multiple patterns have the same metadata value.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("INTEGER");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		o.addOption(OptionBuilderExt.create());

		// Also has no default; setConfig turns a blank value into null, and sort then keeps the
		// input set's short name.
		OptionBuilderExt.withLongOpt(PARAMStrRSName);
		OptionBuilderExt
				.withDescription("Result set name for output (filtered) result set (defaults to same as input result set if none provided).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("NAME");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		o.addOption(OptionBuilderExt.create());

		return o;

	}

	public ResultSort()
	{

		super();

		inPort = new ModuleInputPort(this, "In", SeqPatResults.class);
		inPorts.add(inPort);

		outPort = new ModuleOutputPort(this, "Out", SeqPatResults.class);
		outPorts.add(outPort);

	}

	@Override
	public OptionsExt getConfigOpts()
	{
		return makeRunOpts();
	}

	@Override
	public void setConfig(Configuration config)
	{

		this.config = config;

		paramStr = "Result Set Sorting Parameters: ";

		rsName = config.getString(PARAMStrRSName, null);
		// Blank or whitespace-only names count as absent, so sort keeps the input set's short
		// name.
		if (rsName == null || rsName.trim().isEmpty())
			rsName = null;

		orderKey = config.getString(PARAMStrMDKey, null);
		paramStr += "  MD key for ordering results = " + orderKey + DEFStrParamSep;
		sortDesc = config.getBoolean(PARAMStrDescending, true);
		paramStr += "  Flag whether to sort descending (vs. ascending) = " + sortDesc
				+ DEFStrParamSep;
		// May stay null when the key is absent; sort then falls back to 0.0.
		defSortVal = config.getDouble(PARAMStrDefSortVal, null);
		paramStr += "  Default value for sort (if no MD value found) = " + defSortVal
				+ DEFStrParamSep;
		maxResults = config.getInteger(PARAMStrMaxResults, null);
		// A missing or negative limit turns limiting off and only a real limit is recorded in
		// paramStr; a limit of 0 is kept, and sort then stops before the first group, giving an
		// empty set.
		if (maxResults == null || maxResults < 0)
		{
			limitResults = false;
			maxResults = Integer.MAX_VALUE;
		}
		else
		{
			limitResults = true;
			paramStr += "  (Approximate) maximum number of results = " + maxResults
					+ DEFStrParamSep;
		}

	}

	/**
	 * A null config keeps whatever configuration was set before.
	 */
	public SeqPatResults sort(Configuration config, SeqPatResults rs) throws ELLATECException
	{
		if (config != null)
			setConfig(config);
		return sort(rs);
	}

	public SeqPatResults sort(SeqPatResults rs) throws ELLATECException
	{

		// The config field is set only through setConfig, so calling this before any configuration
		// fails here.
		if (config == null)
			throw new ELLATECException("ERROR in " + getName() + "(" + getDefName()
					+ ") module procedure filter():  No configuration set.");

		// Chains this module's parameters onto the input's description, so repeated processing
		// steps accumulate in order.
		String outGenDes = rs.getGenDescription() + DEFStrParamSep + paramStr;
		String outShortName = rs.getShortName();
		if (rsName != null)
		{
			outShortName = rsName;
		}
		// The output starts empty and gets its name and description before any results are added.
		SeqPatResults outRS = rs.emptyCopy();
		outRS.setShortName(outShortName);
		outRS.setGenDescription(outGenDes);

		// Any exception here is printed and rethrown, so no partial result set is passed on.
		try
		{ // Sort results

			Debug.println("Sorting result set \"" + rs.getShortName() + "\" with " + rs.size()
					+ " results by metadata key: " + orderKey, Debug.normalLevel);

			// Sort to ordered vector of values
			Vector<Double> mdValues = new Vector<Double>();
			MultiValueMap seqMap = new MultiValueMap();
			Iterator<SeqPattern> it = rs.iterator();
			Double defMDVal = (defSortVal != null) ? defSortVal : 0.0;
			while (it.hasNext())
			{
				SeqPattern curPattern = it.next();
				// A pattern with no metadata, or without the key, gets the default value and so
				// sorts together with patterns whose real value equals it.
				Double curVal = defMDVal;
				MetaData curMD = rs.getResultFeatures(curPattern);
				if (curMD != null)
				{
					curVal = curMD.getValDbl(orderKey);
					if (curVal == null)
						curVal = defMDVal;
				}
				// Keeps mdValues free of duplicates so each group is emitted once; e.g. values
				// 0.5, 0.2, 0.5 give mdValues [0.5, 0.2] and seqMap 0.5→[p1, p3], 0.2→[p2].
				if (!mdValues.contains(curVal))
				{
					mdValues.add(curVal);
				}
				seqMap.put(curVal, curPattern);
			}
			// Sorts ascending, then reverses for descending order: [0.2, 0.5] becomes [0.5, 0.2].
			// Patterns inside one group keep the order in which they were put into the map.
			Collections.sort(mdValues);
			if (sortDesc)
			{
				Collections.reverse(mdValues);
			}

			// Add sequences to sorted result set (by order in values vector)
			int allPat = 0;
			pat: for (int pat = 0; pat < mdValues.size(); pat++)
			{
				// The limit is checked before each group, not per pattern. With maxResults 2 and
				// groups of sizes 1 and 3, allPat is 1 before the second group, so that group is
				// added too and 4 results are output.
				if (limitResults && allPat >= maxResults)
				{
					break pat;
				}
				// Unboxed here and boxed again for the lookup; Double keys match by numeric value,
				// so the group is found.
				double curVal = mdValues.get(pat);
				@SuppressWarnings("unchecked")
				List<SeqPattern> curSeqPL = (List<SeqPattern>) seqMap.get(curVal);
				for (int sP = 0; sP < curSeqPL.size(); sP++)
				{
					SeqPattern curPattern = curSeqPL.get(sP);
					MetaData curMD = rs.getResultFeatures(curPattern);
					// Cloning the metadata and deep-copying the pattern keeps the output set from
					// sharing objects with the input set.
					if (curMD != null)
						curMD = curMD.clone();
					Debug.println("Adding result " + curPattern.toString() + "(Features: " + curMD
							+ ")", Debug.superverboseLevel);
					outRS.addResult(curPattern.deepCopy(), curMD);
				}
				allPat += curSeqPL.size();
			}

		}
		catch (Exception e)
		{
			// Catches every exception, including unchecked ones, and rethrows only its message
			// inside a new ELLATECException.
			System.err.println("ERROR in " + getName() + "(" + getDefName()
					+ ") module procedure sort():  General ELLATEC error while sorting result set: "
					+ e.getMessage());
			throw new ELLATECException("ERROR in " + getName() + "(" + getDefName()
					+ ") module procedure sort():  General ELLATEC error while sorting result set: "
					+ e.getMessage());
		}

		Debug.println("Sorted result set \"" + outRS.getShortName() + "\" contains "
				+ outRS.size() + " results.", Debug.normalLevel);

		return outRS;

	}

	@Override
	protected void resetState()
	{
		// This module does not need any extra state actions
	}

	/**
	 * Returns false if the input check fails or sort throws; otherwise returns the result of
	 * checkOutputs.
	 */
	@Override
	protected Boolean runAlg() throws ELLATECException
	{

		// Check inputs
		if (!checkInputs())
		{
			Debug.println("WARNING Cancelling execution of " + getName() + "(" + getDefName()
					+ ") module.", Debug.quietLevel);
			return false;
		}

		// Get data
		try
		{
			// The cast relies on the input port having been declared for SeqPatResults in the
			// constructor.
			SeqPatResults rs = (SeqPatResults) inPort.getData();
			SeqPatResults outRS = sort(rs);
			outPort.setData(outRS);

		}
		catch (ELLATECException e)
		{
			Debug.println("WARNING " + getName() + "(" + getDefName()
					+ ") module threw a ELLATECException while attempting to transform data",
					Debug.quietLevel);
			e.printStackTrace();
			return false;
		}

		// Check outputs
        return checkOutputs();
	}

	@Override
	public ModuleInputPort getDefInPort()
	{
		return inPort;
	}

	@Override
	public ModuleOutputPort getDefOutPort()
	{
		return outPort;
	}

}
