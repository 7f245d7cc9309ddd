package org.ellatec.app.module;

import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration.Configuration;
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

public class MetaTimeInterval extends AbstractDataModule
{
	protected ModuleInputPort inPort;  // dataset to be transformed/filtered
	protected ModuleOutputPort outPort;  // transformed/filtered dataset
	
	public static final String PARAMStrMetaKey = "meta.timeinterval.meta_key";
	public static final String PARAMStrItemsToScore = "meta.timeinterval.score_items";
	public static final String PARAMStrItemsToComp = "meta.timeinterval.compare_items";
	public static final String PARAMStrBackwardFlag = "meta.timeinterval.do_backward_comp";
	public static final String PARAMStrCrossSessionFlag = "meta.timeinterval.score_across_session";
	public static final String PARAMStrCrossSessionVal = "meta.timeinterval.across_session_val";

	public static final String DEFStrMetaKey = "time_to_next";
	public static final String DEFStrCrossSessionVal = "-1";
	
	protected String metaKey = null;  // string key for storing time interval score in Metadata in event(s)
	protected List<String> itemsToScore = null;  // values of the items to which the score should be assigned
	protected List<String> itemsToComp = null;  // values of the items with which time interval calculation should be made
	protected Boolean doBack = false;  // whether the comparison is made backwards (i.e., scores everything based on comparison with previous comparison item time interval) or forwards (default)
	protected Boolean crossSession = false;  // whether or not to assign a default value if the comparison item does not occur within the same session as the item to score
	protected Integer crossSessionDefault = null;  // default value to assign if the comparison item does not occur in the same session as the item to score
	
	protected String paramStr = null;  // string containing all parameter settings
	
	
	//{{{ public static OptionsExt makeConfigOpts()
	/**
	* Retrieves configuration OptionsExt, which is needed for
	* knowing which configuration parameters this module needs.
	* @return configuration OptionsExt
	*/
	public static OptionsExt makeConfigOpts( )
	{
		// Each block below sets up one option on the static builder and then calls create(). The
		// calls of a block must stay together and before their create().
		OptionsExt opts = new OptionsExt( );

		OptionBuilderExt.withLongOpt( PARAMStrMetaKey );
		OptionBuilderExt.withDescription( "Key string for time interval score metadata." );
		OptionBuilderExt.hasArg( );
		OptionBuilderExt.withArgName( "KEY" );
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( true );
		OptionBuilderExt.withDefault( DEFStrMetaKey );
		opts.addOption( OptionBuilderExt.create( ) );

		OptionBuilderExt.withLongOpt( PARAMStrItemsToScore );
		OptionBuilderExt.withDescription( "List of item types (by item value string) for which to calculate time interval score. NOTE:  ALL items used if no value provided.");
		OptionBuilderExt.hasArg( );
		OptionBuilderExt.withArgName( "LIST" );
		OptionBuilderExt.isRequired( false );
		OptionBuilderExt.isPrimary( true );
		opts.addOption( OptionBuilderExt.create( ) );

		OptionBuilderExt.withLongOpt( PARAMStrItemsToComp );
		OptionBuilderExt.withDescription( "List of item types (by item value string) that mark the other side of the interval from the item(s) to score (can be the same as the item(s) to score).  NOTE:  ALL items used if no value provided." );
		OptionBuilderExt.hasArg( );
		OptionBuilderExt.withArgName( "LIST" );
		OptionBuilderExt.isRequired( false );
		OptionBuilderExt.isPrimary( true );
		opts.addOption( OptionBuilderExt.create( ) );

		OptionBuilderExt.withLongOpt( PARAMStrBackwardFlag );
		OptionBuilderExt.withDescription( "Flag (\"TRUE\" OR \"FALSE\") for whether to calculate time interval to previous comparison item (backwards) if TRUE, instead of default to next comparison item (forwards) if FALSE." );
		OptionBuilderExt.hasArg( );
		OptionBuilderExt.withArgName( "FLAG" );
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault( "FALSE" );
		opts.addOption( OptionBuilderExt.create( ) );

		OptionBuilderExt.withLongOpt( PARAMStrCrossSessionFlag );
		OptionBuilderExt.withDescription( "Flag (\"TRUE\" OR \"FALSE\") for whether to assign a default value when the comparison crosses a session boundary (if TRUE), or else to not assign a value (if FALSE)." );
		OptionBuilderExt.hasArg( );
		OptionBuilderExt.withArgName( "FLAG" );
		OptionBuilderExt.isRequired( true );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault( "FALSE" );
		opts.addOption( OptionBuilderExt.create( ) );

		OptionBuilderExt.withLongOpt( PARAMStrCrossSessionVal );
		OptionBuilderExt.withDescription( "Default (integer) value to assign when the comparison crosses a session boundary (only valid when meta.timeinterval.score_across_session is TRUE)." );
		OptionBuilderExt.hasArg( );
		OptionBuilderExt.withArgName( "VALUE" );
		OptionBuilderExt.isRequired( false );
		OptionBuilderExt.isPrimary( false );
		OptionBuilderExt.withDefault( DEFStrCrossSessionVal );
		opts.addOption( OptionBuilderExt.create( ) );

		return opts;
	}
	//}}}
	
	
	//{{{ public MetaTimeInterval()
	/**
	* Creates and initializes ports for this module.
	*/
	public MetaTimeInterval()
	{
		super();

		inPort = new ModuleInputPort( this, "In", Dataset.class );
		inPorts.add( inPort );

		outPort = new ModuleOutputPort( this, "Out", Dataset.class );
		outPorts.add( outPort );
	}
	//}}}

	
	//{{{ public OptionsExt getConfigOpts()
	/**
	* Retrieves configuration OptionsExt, which is needed for
	* knowing which configuration parameters this module needs.
	* @return configuration OptionsExt
	*/
	@Override
	public OptionsExt getConfigOpts( )
	{
		return makeConfigOpts( );
	}
	//}}}

	
	
	//{{{ public void setConfig(Configuration config)
	/**
	*  Sets configuration parameters.
	*  @param config Configuration object to be used for configuring this class
	*/
	@Override
	public void setConfig(Configuration config)
	{
		// Kept so that transformData(Dataset) can check that a configuration was set.
		this.config = config;
		
		// This is built only for the debug output in transformData.
		paramStr = "Time Interval Scoring Parameters:  ";

		metaKey = config.getString(PARAMStrMetaKey, null);
		paramStr += "MetadataKey = " + metaKey + ";  ";
		
		// Empty lists are stored as null because the checks below treat null as "all items".
		itemsToScore = config.getList(PARAMStrItemsToScore, null);
		if (ConfigHelper.isEmpty(itemsToScore))
			itemsToScore = null;
		paramStr += "ItemsToScore = " + itemsToScore + ";  ";
		
		itemsToComp = config.getList(PARAMStrItemsToComp, null);
		if (ConfigHelper.isEmpty(itemsToComp))
			itemsToComp = null;
		paramStr += "ItemsToComp = " + itemsToComp + ";  ";
		
		doBack = config.getBoolean(PARAMStrBackwardFlag, false);
		paramStr += "DoBackwards = " + doBack + ";  ";

		crossSession = config.getBoolean(PARAMStrCrossSessionFlag, false);
		paramStr += "ScoreCrossSession = " + crossSession + ";  ";
		
		// If the key is absent this stays null. That null is what gets stored when crossSession is
		// TRUE.
		crossSessionDefault = config.getInteger(PARAMStrCrossSessionVal, null);
		paramStr += "CrossSessionValue = " + crossSessionDefault + ";  ";
	}
	//}}}

	
	//{{{ public Dataset transformData(Dataset data, Configuration config)
	/**
	* Calculates time intervals (grouped by session) between Items of given values in the given Dataset.
	* @param data Dataset to be modified.
	* @param config Configuration object to be used for configuring this class
	* @return the modified Dataset.
	* @throws ELLATECException
	* @throws IOException
	 */
	public Dataset transformData(Dataset data, Configuration config) throws ELLATECException,IOException
	{
		// A null config keeps the settings from the last setConfig call.
		if (config != null)
			setConfig(config);
		
		return transformData(data);
	}
	//}}}

	
	//{{{ public Dataset transformData(Dataset data)
	/**
	* Calculates time intervals (grouped by session) between Items/Events of given values/filters in the given Dataset.
	* @param data Dataset to be modified.
	* @return the modified Dataset.
	* @throws ELLATECException
	* @throws IOException
	 */
	public Dataset transformData(Dataset data) throws ELLATECException,IOException
	{
		// setConfig must run before this, because metaKey and the item lists come from it.
		if (config == null)
			throw new ELLATECException("ERROR in MetaTimeInterval.transformData():  No configuration set."); 
		
		Debug.println("Calculating time interval (Item) meta-data.", Debug.normalLevel);
		Debug.println(paramStr, Debug.normalLevel);

		// cycle through all sequences
		for (Sequence curSeq : data)
		{
			// curComp is reset for each sequence, so an interval never spans two sequences.
			Event curComp = null;  // set no current comparison event on this sequence yet
			
			// cycle through all events in the sequence
			// iterate forward
			if (doBack)
			{
				// Walking forward leaves curComp on the most recent earlier comparison event,
				// which is the backward interval. Each event is scored before it can become
				// curComp. An event that matches both lists is therefore measured against another
				// event, not itself, so it does not get 0.
				for (Event curEvent : curSeq)
				{
					// copy the event's session timestamp and offset onto its items
					addMDStrToMatching(curEvent, null, "session_timestamp", curEvent.getMetadata().getToStr("session_timestamp"));
					// Passing null copies these values onto every item, not only the scored ones.
					addMDIntToMatching(curEvent, null, "timestamp_offset", curEvent.getMetadata().getInt("timestamp_offset"));

					// score this event if it has an item to be scored
					if (checkScore(curEvent))
						doScore(curEvent, curComp);
					
					// save this event as the last comparison event if it is one
					if (checkComp(curEvent))
						curComp = curEvent;
				}
			}
			// iterate backwards
			else
			{
				// Walking from the last event to the first leaves curComp on the nearest later
				// comparison event, which is the forward interval. Scoring again comes before
				// updating curComp, for the same reason as in the forward walk.
				for (int index = curSeq.size()-1; index >= 0; index--)
				{
					Event curEvent = curSeq.getEventByIndex(index);
					
					// copy the event's session timestamp and offset onto its items
					addMDStrToMatching(curEvent, null, "session_timestamp", curEvent.getMetadata().getToStr("session_timestamp"));
					addMDIntToMatching(curEvent, null, "timestamp_offset", curEvent.getMetadata().getInt("timestamp_offset"));

					// score this event if it has an item to be scored
					if (checkScore(curEvent))
						doScore(curEvent, curComp);
					
					// save this event as the last comparison event if it is one
					if (checkComp(curEvent))
						curComp = curEvent;
				}
			}
		}
		

		// The dataset is changed in place, and the same object is returned.
		return data;
	}
	//}}}
	
	
	//{{{ protected void doScore(Event scoreEv, Event compEv) throws ELLATECException
	protected void doScore(Event scoreEv, Event compEv) throws ELLATECException
	{
		// Writes the interval into metaKey on the matching items of scoreEv. compEv may be null.
		if (scoreEv == null)
			return;
		
		// make sure that the comparison event is in the same session
		if ((compEv != null) && (scoreEv.getMetadata().getToStr("session_timestamp").equals(compEv.getMetadata().getToStr("session_timestamp")))) 
		{
			// Forward scores are next minus current and backward scores are current minus
			// previous, so both are non-negative for events in offset order. For example, a scored
			// offset of 120 with a next comparison at 300 gives 180, and with a previous
			// comparison at 45 gives 75.
			Integer score = null; 
			if (doBack)
				score = scoreEv.getMetadata().getInt("timestamp_offset") - compEv.getMetadata().getInt("timestamp_offset");
			else
				score = compEv.getMetadata().getInt("timestamp_offset") - scoreEv.getMetadata().getInt("timestamp_offset");
			
			// store the score in the specified metadata key
			addMDIntToMatching(scoreEv, itemsToScore, metaKey, score);
		}
		// otherwise, default to configured behavior for crossing session boundary
		else 
		{
			// This branch is reached when no comparison event has been seen yet in this sequence
			// or when the sessions differ. If crossSession is FALSE, the items keep whatever value
			// they had under metaKey.
			if (crossSession)
				addMDIntToMatching(scoreEv, itemsToScore, metaKey, crossSessionDefault);	
		}
	}
	//}}}
	
	
	//{{{ protected void addMDIntToMatching(Event ev, List<String> itemVals, String key, Integer val)
	protected void addMDIntToMatching(Event ev, List<String> itemVals, String key, Integer val) throws ELLATECException
	{
		// A null itemVals matches every item in the event.
		for (Item curItem : ev)
			if ((itemVals == null) || itemVals.contains(curItem.getValue()))
				curItem.getMetadata().put(key, val);
	}
	//}}}

	
	//{{{ protected void addMDStrToMatching(Event ev, List<String> itemVals, String key, String val)
	protected void addMDStrToMatching(Event ev, List<String> itemVals, String key, String val) throws ELLATECException
	{
		for (Item curItem : ev)
			if ((itemVals == null) || itemVals.contains(curItem.getValue()))
				curItem.getMetadata().put(key, val);
	}
	//}}}

	
	//{{{ protected boolean checkScore(Event ev)
	protected boolean checkScore(Event ev)
	{
		// A null list means every event is scored. setConfig turns an empty list into null, so an
		// empty setting also selects all items.
		if (itemsToScore == null)
			return (true);
		
		boolean check = false;
		for(Item checkItem : ev)
			if (itemsToScore.contains(checkItem.getValue()))
				check = true;
				
		return (check);
	}
	//}}}

	
	//{{{ protected boolean checkComp(Event ev)
	protected boolean checkComp(Event ev)
	{
		// As in checkScore, a null or empty list makes every event a comparison event.
		if (itemsToComp == null)
			return (true);
		
		boolean check = false;
		for(Item checkItem : ev)
			if (itemsToComp.contains(checkItem.getValue()))
				check = true;
				
		return (check);
	}
	//}}}

	
	//{{{  protected void resetState()
	/**
	* Resets this modules state, should be called just before this module is run.
	*/
	@Override
	protected void resetState( )
	{
		// no state to reset
	}
	//}}}


	//{{{ protected Boolean runAlg() throws ELLATECException
	/**
	* Calculates time intervals (grouped by session) between Items of given values in the given Dataset.
	* @return true if the module ran successfully, false otherwise
	* @throws ELLATECException
	*/
	@Override
	protected Boolean runAlg( ) throws ELLATECException
	{
		// can't run without inputs
		if ( ! checkInputs( ) ) 
		{
			Debug.println( "WARNING Cancelling execution of " + getName( ) + "(" + getDefName( ) + ") module.", Debug.quietLevel );
			return false;
		}
		
		// get the input data and transform it
		try
		{
			// The output port is set only when the transform succeeds. On an exception runAlg
			// returns false and leaves the output as it was.
			Dataset ds = (Dataset) inPort.getData( );
			Dataset outData = transformData(ds);
			outPort.setData(outData);
		}
		catch(ELLATECException e)
		{
			Debug.println( "WARNING " + getName( ) + "(" + getDefName( ) + ") module threw a ELLATECException while attempting to transform data", Debug.quietLevel );
			e.printStackTrace( );
			return false;
		}
		catch(IOException e)
		{
			Debug.println( "WARNING " + getName( ) + "(" + getDefName( ) + ") module threw an IOException while attempting to transform data", Debug.quietLevel );
			e.printStackTrace( );
			return false;
		}

		// check outputs
		if ( ! checkOutputs( ) )
			return false;

		return true;
	}
	//}}}


	//{{{  public ModuleInputPort getDefInPort()
	/** 
	 * Gets the (default) port that accepts the input for this module.
	 * @return The (default) input ModuleInputPort.
	 */
	@Override
	public ModuleInputPort getDefInPort( )
	{
		return inPort;
	}
	//}}}


	//{{{  public ModuleOutputPort getDefOutPort()
	/** 
	 * Gets the (default) port that gives the output for this module.
	 * @return The (default) output ModuleOutputPort.
	 */
	@Override
	public ModuleOutputPort getDefOutPort( )
	{
		return outPort;
	}
	//}}}

}
